package com.ralverio.kipdecades.socialshareplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Miscellaneous actions
 * - Toast
 * - Logging
 * - Copying images
 * - Manipulating bitmaps
 */
public class Helper
{
	// Log references
	public static final String TAG = "SocialShareActivity";
	/**
	 * Gates only DebugLog; DebugLogError writes regardless. It is static, so one setting covers
	 * the whole process.
	 */
	public static boolean log = false;
	
	
	/**
	 * Shows a toast.
	 * @param zActivity The hosting activity
	 * @param zMessage  The message to display in the toast
	 */
	public static void ShowToast( final Activity zActivity, final String zMessage )
	{
		// Toasts must be shown on the UI thread. The application context keeps the toast
		// independent of the activity, which callers finish right after.
		zActivity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				Toast.makeText(zActivity.getApplicationContext(), zMessage, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	

	
	/**
	 * Helper to create a duplicate of a given file in a given directory
	 * @param zFilePath         The path to the original file
	 * @param zDestinationFolder  The expected location of the duplicate
	 * @return The path to the new file, or null if the original file doesn't exist or can't be copied
	 */
	public static String DuplicateFile(String zFilePath, File zDestinationFolder)
	{
		String pathToNewFile = null;
		
		// Create a duplicate of the file under the same name
		File existingFile = new File(zFilePath);
		// A missing source yields null and copies nothing.
		if ( existingFile.exists() )
		{
			// The copy keeps the source's file name, so a file of that name already in the
			// destination folder is overwritten.
			File copiedFile = CopyFileToDirectory(existingFile, zDestinationFolder, existingFile.getName());
			if ( copiedFile != null )
			{
				pathToNewFile = copiedFile.getPath();
			}
		}
		
		return pathToNewFile;
	}
	
	
	/**
	 * Helper to copy a file into a directory under a new name
	 * @param zFile              The file to copy
	 * @param zDestinationFolder The directory to copy into
	 * @param zNewFilename       The name of the copy
	 * @return The copied file, or null if the copy failed
	 */
	private static File CopyFileToDirectory( File zFile
											, File zDestinationFolder
											, String zNewFilename )
	{
		Helper.DebugLog("Attempting to copy file" + zFile.getPath());
		Helper.DebugLog("To directory" + zDestinationFolder);
		Helper.DebugLog("With new name" + zNewFilename);
		
		// Where will the new file be written
		File newFile = PrepareNewFileContainer( zDestinationFolder, zNewFilename );
		
		// If the file needs to be overwritten
		if ( newFile.exists() )
		{
			Helper.DebugLog("Target file already exists, this will overwrite");
			
			// Check that the original and new files are not the same file
			if ( zFile.getAbsolutePath().equals( newFile.getAbsolutePath() ) )
			{
				// Opening a FileOutputStream on the source would truncate it before anything is
				// read, so copying a file onto its own path returns without touching it.
				Helper.DebugLog("Target file is the same as destination file, doing nothing");
				return newFile;
			}
		}
		
		if ( !CopyFileToFile( zFile, newFile ) )
		{
			return null;
		}
		return newFile;
	}
	
	
	/**
	 * Copies data from one file to another using quick channel-based transfer
	 * @param zFile            The source file
	 * @param zDestinationFile The destination file
	 * @return Whether the destination file exists after copying
	 */
	private static boolean CopyFileToFile( File zFile, File zDestinationFile )
	{
		Helper.DebugLog("Attempting to copy file" + zFile.getPath());
		Helper.DebugLog("To file" + zDestinationFile.getPath());
		
		// Streams and channels are recorded as each one opens, so the finally block closes exactly
		// what was created, even when a later open throws.
		List<Closeable> closeables = new ArrayList<Closeable>();
		
		try
		{
			FileInputStream fis = new FileInputStream(zFile); closeables.add(fis);
			FileOutputStream fos = new FileOutputStream(zDestinationFile); closeables.add(fos);
			
			FileChannel fic = fis.getChannel(); closeables.add(fic);
			FileChannel foc = fos.getChannel(); closeables.add(foc);
			
			// Do the copy transfer
			foc.transferFrom(fic, 0, fic.size());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Helper.DebugLogError("Exception in copying file: " + e.getMessage());
			return false;
		}
		finally
		{
			for ( Closeable thisCloseable : closeables )
			{
				// Each close is attempted separately. Closing a channel also closes its stream,
				// and the second close on that stream has no effect.
				CloseQuietly(thisCloseable);
			}
		}
		
		Helper.DebugLog("New file is" + zDestinationFile.getPath());
		Helper.DebugLog("New file exists?" + zDestinationFile.exists());
		// Success means only that the destination exists; its size is not compared with the
		// source.
		return zDestinationFile.exists();
	}
	

	/**
	 * Closes the given Closeable quietly
	 * @param zCloseable Closeable
	 */
	private static void CloseQuietly( Closeable zCloseable )
	{
		if( zCloseable != null )
		{
			try
			{
				zCloseable.close();
			} 
			catch( Exception ex )
			{
				// Close failures are only logged, so an exception from the copy is never replaced
				// by one from closing.
				Helper.DebugLogError( "Exception closing closeable " + ex );
			}
		}
	}
	
	
	/**
	 * Create a file container, ensuring the directory exists
	 * @param zDirectory   The directory of the new file
	 * @param zNewFilename The name of the new file
	 * @return The new file container
	 */
	public static File PrepareNewFileContainer( File zDirectory, String zNewFilename )
	{
		Helper.DebugLog("Preparing file container for " + zNewFilename + " in " + zDirectory.getPath() );
		
		// Make sure the directory exists
		zDirectory.mkdirs();
		
		// Where will the new file be written
		File newFile = new File( zDirectory, zNewFilename );
		if ( newFile.exists() )
		{
			Helper.DebugLog("File already exists and may be overwritten " + newFile.getPath() );
		}
		
		// Only a path is built here. The file is created later by whoever opens it, and a failed
		// mkdirs shows up only then.
		return newFile;
	}
	
	
	/**
	 * Helper to save a bitmap to a file
	 * @param zBitmapImage      The image to save
	 * @param zDestinationFile  The destination file to save the image to
	 * @return Whether successful
	 */
	public static boolean SaveBitmapToFile(Bitmap zBitmapImage, File zDestinationFile)
	{
		Helper.DebugLog("Attempting to save bitmap to file" + zDestinationFile.getPath() );
		
		boolean isSuccessful = false;
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream( zDestinationFile );
			// Quality 95 on the 0 to 100 scale. JPEG matches the image/jpeg type the share intent
			// declares.
			boolean didCompress = zBitmapImage.compress( Bitmap.CompressFormat.JPEG, 95, fos );
			fos.flush();
			fos.close();
			// The compress result and the file's presence must both hold, so a file left behind by
			// a failed compress still counts as failure.
			isSuccessful = didCompress && zDestinationFile.exists();
		}
		catch ( Exception e )
		{
			CloseQuietly( fos );
			e.printStackTrace();
			Helper.DebugLogError("Exception in saving bitmap to file: " + e.getMessage());
		}
		
		return isSuccessful;
	}
	
	
	/**
	 * Adds the new document activity flag to android send intent
	 * @param zSendIntent Android send intent
	 */
	public static void ApplyActivityFlagToSendIntent( Intent zSendIntent )
	{
		// The API 21 flag sits in its own @TargetApi method and is reached only on API 21 or
		// later.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			ApplyActivityFlagToSendIntent_Api21( zSendIntent );
		}
		else
		{
			ApplyActivityFlagToSendIntent_PreApi21( zSendIntent );
		}
	}
	
	/**
	 * Determine if the Android version is at least as new as android api Nougat (v24)
	 * @return Is this version at least 24?
	 */
	public static boolean AndroidVersionAtLeastNougat()
	{
		// Callers use this to choose a FileProvider content URI over a file URI.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}
	
	/**
	 * Adds the new document activity flag from api 21 onwards
	 * @param zSendIntent Android send intent
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void ApplyActivityFlagToSendIntent_Api21(Intent zSendIntent)
	{
		zSendIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_DOCUMENT );
	}
	
	/**
	 * Adds the equivalent flag in pre api 21
	 * @param zSendIntent Android send intent
	 */
	private static void ApplyActivityFlagToSendIntent_PreApi21(Intent zSendIntent)
	{
		// Pre-lollipop, ensure doesn't resume an existing tasks
		zSendIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
	}
	
	
	
	//
	// Logging
	//
	
	/**
	 * Turn debug logging on or off globally
	 * @param zLog Whether debug logging is enabled
	 */
	public static void SetLogEnabled( boolean zLog )
	{
		log = zLog;
	}
	
	
	/**
	 * Debug logging helper
	 * @param zString The message to log
	 */
	public static void DebugLog( String zString )
	{
		if ( log )
		{
			Log.d( TAG, zString );
		}
	}
	
	
	/**
	 * Debug logging helper
	 * @param zString The format string of the message
	 * @param args    The format arguments
	 */
	public static void DebugLog( String zString, Object... args )
	{
		// The string is formatted even when logging is off.
		String output = String.format( zString, args );
		DebugLog(output);
	}
	
	
	/**
	 * Error logging helper
	 * @param zString The message to log
	 */
	public static void DebugLogError( String zString )
	{
		Log.e( TAG, zString );
	}
}
