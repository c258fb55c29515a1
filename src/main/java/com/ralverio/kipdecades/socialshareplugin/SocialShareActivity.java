package com.ralverio.kipdecades.socialshareplugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Provides a temporary activity which will apply all relevant flags to ensure
 * the new android share screen pops up as normal
 */
public class SocialShareActivity extends Activity
{
	// Intent data extras
	public static final String EXTRA_IMAGE_BYTES             = "com.ralverio.kipdecades.socialshareplugin.IMAGE_BYTES";
	public static final String EXTRA_CAPTION_TEXT            = "com.ralverio.kipdecades.socialshareplugin.CAPTION_TEXT";
	public static final String EXTRA_EMAIL_SUBJECT_TEXT      = "com.ralverio.kipdecades.socialshareplugin.EMAIL_SUBJECT_TEXT";
	public static final String EXTRA_CHOOSER_INSTRUCTIONS    = "com.ralverio.kipdecades.socialshareplugin.CHOOSER_INSTRUCTIONS";
	public static final String EXTRA_FAILED_TOAST_TEXT       = "com.ralverio.kipdecades.socialshareplugin.FAILED_TOAST_TEXT";
	
	// Identifier
	public static final String IDENTIFIER = "com.ralverio.kipdecades.socialshareplugin.SOCIAL_SHARE_ACTIVITY";
	
	// Provider identifier
	public static final String FILE_PROVIDER_IDENTIFIER = "com.ralverio.kipdecades.socialshareplugin.sharefileprovider";
	
	// Cache directory file handling
	public static final String TEMPORARY_SHARE_IMAGE_FILENAME_PREFIX = "ShareImage";
	/**
	 * Upper bound on ShareImage files kept in the external cache, counting the one about to be
	 * written.
	 */
	private static final int   MAX_NUM_CACHED_IMAGES = 10;
	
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
		// Without extras nothing can be shared: the failure toast shows, the activity finishes and
		// Unity receives ABORT.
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
			
			// Extract the image data as a bitmap
			byte[] imageBytes = b.getByteArray(EXTRA_IMAGE_BYTES);
			// Undecodable bytes give a null bitmap. SaveBitmapToFile then fails inside its own try
			// and returns false, which leads to HandleFailure below.
			Bitmap bitmapImage = BitmapFactory.decodeByteArray( imageBytes,
																0,
																imageBytes.length );
			
			// Cache image to file
			File newFile = CreateFileContainerForNewTemporaryImage();
			boolean saveSucceeded = Helper.SaveBitmapToFile( bitmapImage, newFile );
			if ( saveSucceeded && newFile.exists() )
			{
				// onCreate runs on the UI thread, where runOnUiThread executes at once, so the
				// chooser starts before finish() and the completion report.
				ShareImageToOtherApps(newFile);
				// Completion therefore means the chooser was opened, not that anything was shared.
				HandleCompletion();
			}
			else
			{
				Helper.DebugLogError( "Failed to cache image to disk" );
				HandleFailure();
			}
		}
	}
	
	
	
	/**
	 * Creates a new android ACTION_SEND intent, which will surface only
	 * image based share actions to the user
	 * @param zImageUri      Image content URI, must be publicly readable
	 * @param zCaptionText   Description of the image
	 * @param zEmailSubjectText   Email subject header
	 * @return New intent
	 */
	private static Intent CreateActionSendIntent( Uri zImageUri
													  , String zCaptionText
													  , String zEmailSubjectText )
	{
		Helper.DebugLog("Generate ACTION_SEND intent for send action");
		
		// Prepare the send intent
		Intent newIntent = new Intent(Intent.ACTION_SEND);
		newIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
		
		// Only offer apps which accept jpeg images
		newIntent.setType( "image/jpeg" );
		
		// Add the image as a bundled value
		newIntent.putExtra( Intent.EXTRA_STREAM, zImageUri );
		
		// Append the description into the email text body
		newIntent.putExtra( Intent.EXTRA_TEXT, zCaptionText );
		
		newIntent.putExtra(Intent.EXTRA_SUBJECT, zEmailSubjectText);
		
		// Allows reading data from this URI
		newIntent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
		
		// Must stay after the setFlags above, which replaces every earlier flag. Placed before it,
		// the document flag would be lost.
		Helper.ApplyActivityFlagToSendIntent(newIntent);
		
		return newIntent;
	}
	
	
	
	/**
	 * Shares from a file
	 * @param zImageFile The file containing the image
	 */
	private void ShareImageToOtherApps(File zImageFile)
	{
		Helper.DebugLog("sharing image, path: " + zImageFile.getPath());
		// Size in KiB: 51200 bytes prints as 50.0kb.
		Helper.DebugLog("sharing image, file size: " + zImageFile.length()/1024f + "kb");
		
		// Get a shareable uri for the image file
		Uri imageUri = GenerateUriForImage(zImageFile);
		
		// Share the file contained at the found uri
		ShareImageToOtherApps(imageUri);
	}
	
	
	
	/**
	 * Shares from a content URI
	 * @param zImageUri The uri to the image
	 */
	private void ShareImageToOtherApps(final Uri zImageUri)
	{
		Helper.DebugLog("sharing image, uri: " + zImageUri);
		
		// Perform the share on the UI thread
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Prepare the send intent
				Intent thisIntent = CreateActionSendIntent( zImageUri, captionText, emailSubjectText);
				
				// Allows reading data from this URI
				thisIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
				
				Helper.DebugLog("About to execute the chooser");
				// The chooser lists only apps that handle ACTION_SEND for image/jpeg. The read
				// grant lets the chosen app open the content URI.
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
		
		// The toast is queued before finish(), so the message appears as the activity closes.
		ShowFailureMessage();
		
		// Close
		finish();
		
		// Return to unity code
		UnityInterface.ReportAbortToUnity();
	}
	
	
	
	/**
	 * This method will make room in the cache directory for a new temporary image file
	 */
	private void MakeRoomForTemporaryImage()
	{
		// If listing fails, or the path is not a directory, the list is null and pruning is
		// skipped without error.
		Helper.DebugLog("Making room for a new temporary image");
		
		// Review the contents of the cache directory
		File cacheDirectory = getExternalCacheDir();
		
		// Get a list of all the existing files in the cache directory
		// whose name starts with "ShareImage"
		File[] cacheFiles = cacheDirectory.listFiles( new PrefixFileFilter(TEMPORARY_SHARE_IMAGE_FILENAME_PREFIX) );
		
		// If the cache files reference looks valid
		if ( cacheFiles != null )
		{
			// If there is a considerable amount of existing files
			Helper.DebugLog("Found temp images already in cache, num: " + cacheFiles.length + "/" + MAX_NUM_CACHED_IMAGES);
			// File sorts by path name. The zero-padded yyyyMMdd_HHmm_ssSSS stamp makes name order
			// match the order the images were written, as long as the time zone is the same.
			if ( cacheFiles.length >= MAX_NUM_CACHED_IMAGES )
			{
				// Sort the files by name, which orders them by their time stamp
				Arrays.sort(cacheFiles);
				
				// Calculate how many files should be allowed to exist, and how many
				// need to be deleted. Leave one vacant space for the new file
				int numFilesAllowedToExist = MAX_NUM_CACHED_IMAGES - 1;
				// With 12 cached files, 12 - 9 = 3 of the oldest are deleted. That leaves 9, and
				// the new image brings the total back to 10. Below 10, nothing is deleted.
				int numFilesToDelete = cacheFiles.length - numFilesAllowedToExist;
				
				// Delete the files, oldest files will be first in the array thanks to the sort above
				Helper.DebugLog("Deleting " + numFilesToDelete + " cached files");
				for ( int i=0; i<numFilesToDelete; ++i )
				{
					cacheFiles[i].delete();
				}
			}
		}
	}
	
	
	
	/**
	 * Generates the URI to share for a given file
	 * @param zImageFile Image to share
	 * @return Uri locating the image
	 */
	private Uri GenerateUriForImage(File zImageFile)
	{
		Helper.DebugLog("Generate uri for image at path: " + zImageFile.getPath());
		
		Uri fileURI;
		// From API 24, file URIs handed to other apps are rejected for apps targeting that level,
		// so a FileProvider content URI is used. The authority must match the provider's
		// registered one, and its paths must cover the external cache directory.
		if ( Helper.AndroidVersionAtLeastNougat() )
		{
			// Get the uri to the shared image
			fileURI = FileProvider.getUriForFile( this, FILE_PROVIDER_IDENTIFIER, zImageFile);
			Helper.DebugLog("nougat+ detected" + fileURI);
		}
		// Pre-Nougat
		else
		{
			fileURI = Uri.fromFile(zImageFile);
			Helper.DebugLog("not nougat detected" + fileURI);
		}
		
		return fileURI;
	}
	
	
	/**
	 * Creates a container for the data to write to
	 * @return       The new file container
	 */
	private File CreateFileContainerForNewTemporaryImage()
	{
		Helper.DebugLog("Creating container for new temporary image" );
		
		// Ensure there's room in the cache for a new file
		MakeRoomForTemporaryImage();
		
		// Generate the filename of a new image
		String newFilename = GenerateFilenameForNewTemporaryImage();
		
		// Create a container for the new temporary image,
		// ensuring its directory already exists
		Helper.DebugLog("New temporary image will be called " + newFilename );
		// Same directory that MakeRoomForTemporaryImage just pruned.
		return Helper.PrepareNewFileContainer( getExternalCacheDir(), newFilename );
	}
	
	
	/**
	 * Generate a filename to use for a new temporary image
	 * @return Unique filename based on the current time
	 */
	private String GenerateFilenameForNewTemporaryImage()
	{
		// Obtain a time stamp string to which will be unique to this file
		Date now = new GregorianCalendar().getTime();
		// Millisecond resolution keeps names apart. Two images saved in the same millisecond would
		// share a name, and the second would overwrite the first.
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm_ssSSS",Locale.getDefault());
		String localTime = dateFormat.format(now);
		
		// Generate the filename of a new image
		String newFilename =  TEMPORARY_SHARE_IMAGE_FILENAME_PREFIX + "_"
								  + localTime + ".jpg";
		
		return newFilename;
	}
	
	
	
	/**
	 * Display the failure message in a toast on the main thread
	 */
	private void ShowFailureMessage()
	{
		// If the passed toast text was null or empty
		if ( TextUtils.isEmpty( failedToastText ) )
		{
			// Covers both a missing extra and an empty string.
			Helper.ShowToast( this, FALLBACK_FAILED_TOAST_TEXT );
		}
		else
		{
			Helper.ShowToast( this, failedToastText );
		}
	}
}
