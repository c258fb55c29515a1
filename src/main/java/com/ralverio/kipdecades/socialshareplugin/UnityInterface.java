package com.ralverio.kipdecades.socialshareplugin;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

/**
 * Encapsulates the core functionality of the plugin
 * which is needed for interaction with Unity
 */
public class UnityInterface
{
	
	// Unity callback information
	private static final String ABORT_RESULT_CODE = "ABORT";
	/**
	 * Sent on completion because the chooser gives no result back, so success is never confirmed.
	 */
	private static final String UNKNOWN_RESULT_CODE = "UNKNOWN";
	/**
	 * UnitySendMessage finds its target by name. This must match the receiving GameObject in the
	 * Unity scene, and CALLBACK_METHOD must name a method on it. A rename on either side stops
	 * callbacks from arriving.
	 */
	private static final String CALLBACK_GAME_OBJECT = "SocialSharePluginReceiver";
	private static final String CALLBACK_METHOD = "OnShareCompleted";
	
	
	
	/**
	 * Shares an image along with the given text caption
	 * @param mainActivity The hosting activity in unity
	 * @param zImageBytes            Jpeg image byte array
	 * @param zCaptionText           Description of the image to serve as share text
	 * @param zEmailSubjectText      Subject text to use for email subject title
	 * @param zChooserInstructions   prompt displayed when the android share activity loads
	 * @param zFailedToastText       Message displayed when the share fails
	 */
	public static void ShareImageWithCaption( Activity mainActivity
														  , byte[] zImageBytes
														  , String zCaptionText
														  , String zEmailSubjectText
														  , String zChooserInstructions
														  , String zFailedToastText)
	{
		Helper.DebugLog("Android - Share Image with Caption");
		// mainActivity must be non-null, since setClass and startActivity below both need it.
		Helper.DebugLog("Passed mainActivity, is it null? " + (mainActivity==null) );
		
		// Start the share activity to run our code (will also generate and cache a new image file)
		Intent intent = CreateSocialShareActivityIntent( zImageBytes
															   , zCaptionText
															   , zEmailSubjectText
															   , zChooserInstructions
															   , zFailedToastText
														   );
		// setClass makes the intent explicit, so this class is started regardless of the
		// IDENTIFIER action. It still must be declared as an activity in the manifest.
		intent.setClass( mainActivity, SocialShareActivity.class );
		
		// Start the activity
		Helper.DebugLog("Starting SocialShare Activity");
		// The image bytes travel inside the intent's Binder transaction, which is limited to about
		// 1 MB, so an oversized image makes this start fail.
		mainActivity.startActivity(intent);
	}
	
	
	
	/**
	 * Shares text
	 * @param mainActivity The hosting activity in unity
	 * @param zCaptionText           Text to share
	 * @param zEmailSubjectText      Subject text to use for email subject title
	 * @param zChooserInstructions   prompt displayed when the android share activity loads
	 * @param zFailedToastText       Message displayed when the share fails
	 */
	public static void ShareCaptionOnly( Activity mainActivity
														  , String zCaptionText
														  , String zEmailSubjectText
														  , String zChooserInstructions
														  , String zFailedToastText)
	{
		Helper.DebugLog("Android - Share Caption Only");
		Helper.DebugLog("Passed mainActivity, is it null? " + (mainActivity==null) );
		
		// Start the text-only share activity to run our code
		Intent intent = CreateSocialShareActivityIntent( zCaptionText
															   , zEmailSubjectText
															   , zChooserInstructions
															   , zFailedToastText
														   );
		intent.setClass( mainActivity, SocialShareActivityNoImage.class );
		
		// Start the activity
		Helper.DebugLog("Starting SocialShare Activity");
		mainActivity.startActivity(intent);
	}
	
	
	
	/**
	 * Configure logging to native log
	 * @param zLog Enable or disable native log
	 */
	public static void SetLogEnabled(boolean zLog)
	{
		// Process-wide; applies to every later DebugLog call from any activity in this plugin.
		Helper.SetLogEnabled(zLog);
	}
	
	
	
	/**
	 * Helper which creates launch intent for starting the standalone share activity
	 * @param zImageBytes            Jpeg image byte array
	 * @param zCaptionText           Description of the image to serve as share text
	 * @param zEmailSubjectText      Subject text to use for email subject title
	 * @param zChooserInstructions   prompt displayed when the android share activity loads
	 * @param zFailedToastText       Message displayed when the share fails
	 * @return The resulting intent
	 */
	private static Intent CreateSocialShareActivityIntent( byte[] zImageBytes
															, String zCaptionText
															, String zEmailSubjectText
															, String zChooserInstructions
															, String zFailedToastText )
	{
		// Create a new intent to start the SocialShare activity
		Intent newIntent = new Intent( SocialShareActivity.IDENTIFIER );
		
		// Allows reading data from this URI
		newIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
		
		// Bundle the information needed by the activity
		newIntent.putExtra( SocialShareActivity.EXTRA_IMAGE_BYTES, zImageBytes );
		newIntent.putExtra( SocialShareActivity.EXTRA_CAPTION_TEXT, zCaptionText );
		newIntent.putExtra( SocialShareActivity.EXTRA_EMAIL_SUBJECT_TEXT, zEmailSubjectText );
		newIntent.putExtra( SocialShareActivity.EXTRA_CHOOSER_INSTRUCTIONS, zChooserInstructions );
		newIntent.putExtra( SocialShareActivity.EXTRA_FAILED_TOAST_TEXT, zFailedToastText );
		
		
		return newIntent;
	}
	
	
	
	/**
	 * Helper which creates launch intent for starting the standalone share activity
	 * With no image
	 * @param zCaptionText           Text to share
	 * @param zEmailSubjectText      Subject text to use for email subject title
	 * @param zChooserInstructions   prompt displayed when the android share activity loads
	 * @param zFailedToastText       Message displayed when the share fails
	 * @return The resulting intent
	 */
	private static Intent CreateSocialShareActivityIntent( String zCaptionText
															, String zEmailSubjectText
															, String zChooserInstructions
															, String zFailedToastText )
	{
		// Create a new intent to start the SocialShare activity
		Intent newIntent = new Intent( SocialShareActivityNoImage.IDENTIFIER );
		
		// Bundle the information needed by the activity
		newIntent.putExtra( SocialShareActivityNoImage.EXTRA_CAPTION_TEXT, zCaptionText );
		// These keys share their string values with SocialShareActivity's, though only
		// SocialShareActivityNoImage reads this intent.
		newIntent.putExtra( SocialShareActivityNoImage.EXTRA_EMAIL_SUBJECT_TEXT, zEmailSubjectText );
		newIntent.putExtra( SocialShareActivityNoImage.EXTRA_CHOOSER_INSTRUCTIONS, zChooserInstructions );
		newIntent.putExtra( SocialShareActivityNoImage.EXTRA_FAILED_TOAST_TEXT, zFailedToastText );
		
		// Return the newly constructed intent
		return newIntent;
	}
	
	
	
	/**
	 * Used by the module to indicate to Unity that an
	 * android share task completed
	 */
	public static void ReportCompletionToUnity()
	{
		// Return to Unity
		UnityPlayer.UnitySendMessage(CALLBACK_GAME_OBJECT, CALLBACK_METHOD, UNKNOWN_RESULT_CODE );
	}
	
	
	
	/**
	 * Used by the module to indicate to Unity that an
	 * android share task failed
	 */
	public static void ReportAbortToUnity()
	{
		// Sent on every failure path: missing extras, or an image that could not be saved.
		UnityPlayer.UnitySendMessage(CALLBACK_GAME_OBJECT, CALLBACK_METHOD, ABORT_RESULT_CODE );
	}
}
