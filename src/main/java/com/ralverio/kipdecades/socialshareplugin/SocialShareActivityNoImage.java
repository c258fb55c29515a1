package com.ralverio.kipdecades.socialshareplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Provides a temporary activity which will apply all relevant flags to ensure
 * the new android share screen pops up as normal
 */
public class SocialShareActivityNoImage extends Activity
{
	// Intent data extras
	public static final String EXTRA_CAPTION_TEXT            = "com.ralverio.kipdecades.socialshareplugin.CAPTION_TEXT";
	/**
	 * Same key strings as in SocialShareActivity, so both activities read their extras under
	 * identical names.
	 */
	public static final String EXTRA_EMAIL_SUBJECT_TEXT      = "com.ralverio.kipdecades.socialshareplugin.EMAIL_SUBJECT_TEXT";
	public static final String EXTRA_CHOOSER_INSTRUCTIONS    = "com.ralverio.kipdecades.socialshareplugin.CHOOSER_INSTRUCTIONS";
	public static final String EXTRA_FAILED_TOAST_TEXT       = "com.ralverio.kipdecades.socialshareplugin.FAILED_TOAST_TEXT";
	
	// Identifier
	public static final String IDENTIFIER = "com.ralverio.kipdecades.socialshareplugin.SOCIAL_SHARE_ACTIVITY_NO_IMAGE";
	
	// Loaded data
	private String chooserInstructions;
	private String failedToastText;
	private String captionText;
	private String emailSubjectText;
	
	// Fallback text for the case where no failure toast text was passed
	private static final String FALLBACK_FAILED_TOAST_TEXT = "Sharing failed.";

	
	@Override
	protected void onCreate(Bundle zSavedInstanceState)
	{
		super.onCreate(zSavedInstanceState);
		
		Helper.DebugLog("Android Share Activity onCreate");
		
		// Attempt to retrieve the provided resources from the Unity activity
		Bundle b = getIntent().getExtras();
		// With no extras, the failure toast shows, the activity finishes and Unity receives ABORT.
		if ( b == null )
		{
			// Failure, close this activity
			Helper.DebugLogError( "Error: Empty bundle received in SocialShareActivity" );
			HandleFailure();
		}
		else
		{
			// Load the data proffered by the intent
			chooserInstructions = b.getString( EXTRA_CHOOSER_INSTRUCTIONS );
			failedToastText = b.getString( EXTRA_FAILED_TOAST_TEXT );
			captionText = b.getString( EXTRA_CAPTION_TEXT );
			emailSubjectText = b.getString( EXTRA_EMAIL_SUBJECT_TEXT );
			
			// Share the text via android's generic share intent-based feature
			ShareToOtherApps();
			
			// Return to Unity
			HandleCompletion();
		}
	}
	
	
	
	/**
	 * Creates a new android ACTION_SEND intent, which will surface all
	 * generic text-based share actions to the user
	 * @param zCaptionText   Text to share
	 * @param zEmailSubjectText   Email subject header
	 * @return New intent
	 */
	private static Intent CreateActionSendIntent( String zCaptionText
													  , String zEmailSubjectText )
	{
		Helper.DebugLog("Generate ACTION_SEND intent for send action");
		
		// Prepare the send intent
		Intent newIntent = new Intent(Intent.ACTION_SEND);
		newIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
		
		// Set type to plain text so data will be offered to flexible apps
		newIntent.setType( "text/plain" );
		
		// Append the description into the email text body
		newIntent.putExtra( Intent.EXTRA_TEXT, zCaptionText );
		
		// Used by email apps as the subject line.
		newIntent.putExtra(Intent.EXTRA_SUBJECT, zEmailSubjectText);
		
		// Grant read permission
		newIntent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
		
		// Must follow setFlags, which discards every flag set before it.
		Helper.ApplyActivityFlagToSendIntent(newIntent);
		
		return newIntent;
	}
	
	
	
	/**
	 * Shares text to android apps offering to accept it
	 */
	private void ShareToOtherApps()
	{
		// Perform the share on the UI thread
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Prepare the send intent
				Intent thisIntent = CreateActionSendIntent( captionText, emailSubjectText );
				
				// Grant read permission
				thisIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
				
				Helper.DebugLog("About to execute the chooser");
				// The intent is ACTION_SEND with text/plain, so the chooser lists every app that
				// accepts shared text.
				startActivity(Intent.createChooser( thisIntent, chooserInstructions));
			}
		});
	}
	
	
	
	/**
	 * Indicate through logs and call back to unity that
	 * a completion action has occurred
	 */
	private void HandleCompletion()
	{
		Helper.DebugLog("Handling share completion result");
		
		// Close
		finish();
		
		// Return to unity code
		UnityInterface.ReportCompletionToUnity();
	}
	
	
	
	/**
	 * Indicate through logs and callback to unity that
	 * a failure has occurred and this activity should exit
	 */
	private void HandleFailure()
	{
		Helper.DebugLog("Handling failed share result");
		
		ShowFailureMessage();
		
		// Close
		finish();
		
		// Return to unity code
		UnityInterface.ReportAbortToUnity();
	}
	
	
	
	/**
	 * Display the failure message in a toast on the main thread
	 */
	private void ShowFailureMessage()
	{
		// If the passed toast text was null or empty
		if ( TextUtils.isEmpty( failedToastText ) )
		{
			// Null or empty toast text falls back to the fixed message.
			Helper.ShowToast( this, FALLBACK_FAILED_TOAST_TEXT );
		}
		else
		{
			Helper.ShowToast( this, failedToastText );
		}
	}
}
