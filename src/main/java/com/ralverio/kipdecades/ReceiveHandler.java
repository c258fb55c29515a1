/*
 * Handler base that holds its Activity only through a weak reference. Subclasses fetch it in
 * handleMessage and must skip the work when it returns null.
 */
package com.ralverio.kipdecades;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class ReceiveHandler extends Handler {

	// Base activity
    protected final WeakReference< Activity > mActivity;

	public ReceiveHandler(final Activity activity) {
		mActivity = new WeakReference< Activity >(activity);
	}

	/**
	 * Handler message
	 * @param msgData  Message data
	 */
	@Override
	public abstract void handleMessage(Message msgData);
}
