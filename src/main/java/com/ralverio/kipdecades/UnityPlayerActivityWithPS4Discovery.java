/*
 * Unity player activity that finds consoles on the local network through the companion utility
 * library and exposes the results to Unity through public getters. onCreate binds the service. The
 * bind result arrives in onActivityResult, which passes the client credentials and starts
 * discovery. Each discovery result reaches notifyDiscovery through CompanionUtilHandler, replaces
 * the stored console list, and on success starts another round. Callers poll GetDiscoveryFinished,
 * read entries by index, and stop with EndDiscovery.
 */
package com.ralverio.kipdecades;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.ralverio.companionutil.CompanionUtilDiscoveryException;
import com.ralverio.companionutil.CompanionUtilDiscoveryResult;
import com.ralverio.companionutil.CompanionUtilException;
import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilInitialInfoException;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilServerData;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Vector;

public class UnityPlayerActivityWithPS4Discovery extends UnityPlayerActivity {

    private static final boolean DEBUG = false;

	// Messages to be handle internally
	private static final int MSG_INTERNAL_DISPLAY_TIMER				= Packet.ID_SC_GAME_MAX + 1;
	/**
	 * The result and disconnect codes reuse packet values (4 and -1). The timer and timeout codes
	 * sit above ID_SC_GAME_MAX, at 256 and 257, so they cannot collide with server packet IDs.
	 */
	private static final int MSG_INTERNAL_GAME_INFO_RESULT			= Packet.ID_SC_GAME_INFO_RESULT;
	private static final int MSG_INTERNAL_GAME_DISCONNECT			= Packet.ID_ERROR_NETWORK_DISCONNECT;
	private static final int MSG_INTERNAL_GAME_INFO_RESULT_TIMEOUT	= Packet.ID_SC_GAME_MAX + 2;
	
	
	// Activity request codes
	private static final int REQUEST_BIND_SERVICE 			= 514;
	private static final int REQUEST_CODE_OFFSET 			= 255;
	private static final int REQUEST_UNBIND_SERVICE 		= REQUEST_BIND_SERVICE + 1;
	
	private CompanionUtilManager mCompanionManager;	
	private CompanionUtilHandler mCompanionHandler;	
	
	/**
	 * These values reach the manager if the bind completes before BeginDiscovery assigns new ones.
	 */
	private String  mClientID = "INVALID_CLIENT_ID";
	private String  mClientSecret = "INVALID_CLIENT_SECRET";
	/**
	 * Title IDs to discover. BeginDiscovery replaces the list, and every startDiscovery call,
	 * including the repeat after each result, uses the current one.
	 */
	ArrayList<String> titleIdList = new ArrayList<String>();
	/**
	 * Set by BeginDiscovery and cleared by the next discovery result, whether it succeeded or
	 * failed, or by EndDiscovery.
	 */
	private Boolean mDiscoveryRunning = false;
	/**
	 * Holds only the latest round: each result clears it before refilling it.
	 */
	private Vector<PS4Info> mPS4Infos;
	/**
	 * Per-console strings copied from one CompanionUtilServerData entry; each field starts as an
	 * empty string.
	 */
	private class PS4Info
	{
		public String Name = "";
		public String IPAddress = "";
		public String RunningAppName = "";
		public String TitleID = "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the bind so that a later result always finds a list to fill.
		mPS4Infos = new Vector<PS4Info>();
        mCompanionHandler = new CompanionUtilHandler(this);
        // The null check avoids binding twice. terminate sets the field back to null, so
        // BeginDiscovery can bind again later.
        if(mCompanionManager == null) {
	        mCompanionManager = new CompanionUtilManager(REQUEST_CODE_OFFSET);
			mCompanionManager.bindService(this, mCompanionHandler);
        }
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Unbinds as soon as the activity is finishing. onDestroy calls terminate again, which
		// skips the work once the manager has been cleared.
		if(isFinishing())
		{
			terminate();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		terminate();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_BIND_SERVICE:
			if (mCompanionManager != null) {
				Integer errorCode = (Integer) mCompanionManager.getResult(requestCode, resultCode, data);
				// -1 means the service was bound without error
				if (errorCode == -1) {
					try {
						// initialize initial info
						CompanionUtilInitialInfo initialInfo = new CompanionUtilInitialInfo();
						// The client id and secret reach a newly bound manager here; BeginDiscovery
						// hands later values on as well.
						initialInfo.setClientId(mClientID);
						initialInfo.setClientSecret(mClientSecret);
						initialInfo.setServer(0);
						mCompanionManager.setInitialInfo(initialInfo);
		            	
		            } catch (CompanionUtilInitialInfoException e) {		            	
		            } catch (CompanionUtilException e) {
		    			e.printStackTrace();
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
		            // Runs even when setting the initial info threw, because those exceptions are
		            // only logged.
		            startDiscovery();
				}
			}
			break;
		
		case REQUEST_UNBIND_SERVICE:
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * Starts discovery for the current title id list
	 */
	private void startDiscovery() {

		try {
			if (mCompanionManager != null) {
				mCompanionManager.startDiscovery(titleIdList);
			}
		} catch (CompanionUtilDiscoveryException e) {
		} catch (CompanionUtilInitialInfoException e) {
			e.printStackTrace();
		} catch (CompanionUtilException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * We finish our Discovery
	 */
	private void terminate() {
		// The field is cleared only when unbindService returns normally; if it throws, the manager
		// stays set.
		if (mCompanionManager != null) {
			try {
		        mCompanionManager.unbindService();
		        mCompanionManager = null;
			} catch (CompanionUtilException e) {
	    		e.printStackTrace();
			} catch (Exception e) {
	    		e.printStackTrace();
			} 
	    }
	}

	/**
	 * Callback of receiving the discovery result
	 * @param Serverlist discovery result
	 */
	private void notifyDiscovery(Object Serverlist) {
		try
		{
			// Any other message object fails this cast with ClassCastException, which the catch
			// below logs.
			CompanionUtilDiscoveryResult result =  (CompanionUtilDiscoveryResult) Serverlist;
			// Clearing before the error check means an error result also empties the list and
			// marks discovery finished.
			mPS4Infos.clear();
			mDiscoveryRunning = false;
			// As with the bind result, -1 signals success. A result with no servers leaves the
			// list empty.
			if(result.getError() == -1) {
				if(result.getServerDataList().size() > 0) {
					for(CompanionUtilServerData serverData : result.getServerDataList()) {
						PS4Info ps4Info = new PS4Info();
						ps4Info.Name = serverData.getName();
						ps4Info.IPAddress = serverData.getIpAddress();
						ps4Info.RunningAppName = serverData.getRunningAppName();
						ps4Info.TitleID = serverData.getConnectableGameNpTitleId();						
						mPS4Infos.add(ps4Info);
					}
				}
				// Each successful result starts the next round, so rounds keep following one
				// another while results succeed.
				startDiscovery();

			}
			else
			{
				result.getReason();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
		
	/**
	 * Callback of receiving the game result
	 * @param gameResult
	 */
	private void notifyGameResult(Object gameResult) {}
	
	/**
	 * Set the required discovery data
	 * @param zTitleIDArray
	 * @param zTitleIDArraySize
	 * @param clientID
	 * @param clientSecret
	 */
	public void BeginDiscovery(String[] zTitleIDArray, int zTitleIDArraySize,String clientID, String clientSecret){

		try {	

			// Copies only the first zTitleIDArraySize entries. A size larger than the array throws
			// ArrayIndexOutOfBoundsException, which is caught and logged below, leaving a partly
			// filled list and the earlier credentials.
			titleIdList = new ArrayList<String>();
			for(int i = 0; i < zTitleIDArraySize; ++i)
			{
				titleIdList.add(zTitleIDArray[i]);
			}

			// Set the client info
			mClientID = clientID;
			mClientSecret = clientSecret;

			// Bind the service, if it was not bound
			if(mCompanionManager == null) {
				mCompanionManager = new CompanionUtilManager(REQUEST_CODE_OFFSET);
				mCompanionManager.bindService(this, mCompanionHandler);
			}
			// Hand the client info on to the manager; a bind result hands it on again
			CompanionUtilInitialInfo initialInfo = new CompanionUtilInitialInfo();
			initialInfo.setClientId(mClientID);
			initialInfo.setClientSecret(mClientSecret);
			initialInfo.setServer(0);
			mCompanionManager.setInitialInfo(initialInfo);
			// Marked running before the round starts; the next result clears the flag.
			mDiscoveryRunning = true;
			startDiscovery();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the current discovery state of the library
	 * @return discovery state
	 */
	public int GetDiscoveryFinished()
	{
		// Returns 0 while a round is pending, and 1 once a result or EndDiscovery has cleared the
		// flag.
		if(mDiscoveryRunning == true)
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

	/**
	 * We end the Discovery
	 */
	public void EndDiscovery()
	{
		// Clearing here makes GetNumPS4s report 0 at once.
		mPS4Infos.clear();
		mDiscoveryRunning = false;
		System.out.print("plugin: end discovery");
		if (mCompanionManager != null) {
			try {
				mCompanionManager.cancelDiscovery();
			} catch (CompanionUtilException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the number of discovered PS4s
	 * @return number of discovered PS4s
	 */
	public int GetNumPS4s()
	{
		return mPS4Infos.size();
	}
	/**
	 * index must be at least 0. Only the upper bound is checked, so any index at or above the size
	 * returns INVALID_INDEX; the getters below follow the same rule.
	 */
	public String GetPS4Name(int index)
	{
		if(index < mPS4Infos.size())
		{
			return mPS4Infos.elementAt(index).Name;
		}
		else
		{
			return "INVALID_INDEX";
		}
	}
	public String GetPS4IPAddress(int index)
	{
		if(index < mPS4Infos.size())
		{
			return mPS4Infos.elementAt(index).IPAddress;
		}
		else
		{
			return "INVALID_INDEX";
		}
	}
	public String GetPS4RunningAppName(int index)
	{
		if(index < mPS4Infos.size())
		{
			return mPS4Infos.elementAt(index).RunningAppName;
		}
		else
		{
			return "INVALID_INDEX";
		}
	}
	public String GetPS4TitleID(int index)
	{
		if(index < mPS4Infos.size())
		{
			return mPS4Infos.elementAt(index).TitleID;
		}
		else
		{
			return "INVALID_INDEX";
		}
	}

	/**
	 * Runs netstat -n as a child process and closes its input. It logs each line of standard
	 * output under the DEBUG tag and then destroys the process; standard error is not read.
	 */
	public void RunNetStat()
	{
		try
		{
			Process p = Runtime.getRuntime().exec("netstat -n");
			p.getOutputStream().close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null)
			{
				Log.d("DEBUG", line);
			}
			reader.close();
			p.destroy();
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}

	/**
	 * Forwards only message code 513 to notifyDiscovery. It ignores every other code, and ignores
	 * all messages once the activity has been collected.
	 */
	private static class CompanionUtilHandler extends ReceiveHandler {

		public CompanionUtilHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msgData) {
			UnityPlayerActivityWithPS4Discovery localActivity = (UnityPlayerActivityWithPS4Discovery) mActivity.get();
			if (localActivity != null) {
				switch (msgData.what) {
				
				// discovery result
				case 513:
					localActivity.notifyDiscovery(msgData.obj);
					break;
								
				default:
					break;
				}
			}
		}	
	}
	
	/**
	 * Passes game-info results to notifyGameResult, and passes null for the timeout code.
	 */
	private static class InternalHandler extends ReceiveHandler{
		public InternalHandler( final Activity activity ) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msgData) {
			UnityPlayerActivityWithPS4Discovery localActivity = (UnityPlayerActivityWithPS4Discovery) mActivity.get();
			if (localActivity != null) {
				switch( msgData.what ) {
				case MSG_INTERNAL_GAME_INFO_RESULT:
					localActivity.notifyGameResult(msgData.obj);
					break;

				case MSG_INTERNAL_GAME_INFO_RESULT_TIMEOUT:
					localActivity.notifyGameResult(null);
					break;
				}
			}
		}
	}
}
