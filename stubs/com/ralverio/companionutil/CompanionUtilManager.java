/*
 * Stand-in for the outside companion library that finds consoles on the local network (it can't be
 * had here): a small working replacement with only the members the main activity calls.
 * The bind is asked of the host with startActivityForResult(offset + 259) and answered by it.
 * Discovery needs a bound service and initial info. Each round sends a UDP search carrying the
 * client id and the title ids to the addresses of the system property
 * companionutil.discovery.addresses, gathers the answers for a short time and posts one
 * CompanionUtilDiscoveryResult to the handler as Message.what offset + 258.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CompanionUtilManager {
    /** Comma-separated host:port entries that each search goes to. */
    public static final String ADDRESSES_PROPERTY = "companionutil.discovery.addresses";
    /** On a local network the search is broadcast. */
    public static final String DEFAULT_ADDRESSES = "255.255.255.255:9302";
    public static final String ACTION_BIND = "com.ralverio.companionutil.BIND";
    static final String SEARCH = "SEARCH";
    static final String ANSWER = "ANSWER";
    private static final int ANSWER_WINDOW_MS = 400;
    private static final int ERROR_NONE = -1;
    private static final int ERROR_SOCKET = 1;

    private final int mOffset;
    private Handler mHandler;
    private CompanionUtilInitialInfo mInitialInfo;
    private boolean mBound;
    /** The running round, null when none runs. */
    private Object mRound;

    public CompanionUtilManager(int offset) {
        mOffset = offset;
    }

    public void bindService(Activity activity, Handler handler) {
        mHandler = handler;
        activity.startActivityForResult(new Intent(ACTION_BIND), mOffset + 259);
    }

    /** -1 (RESULT_OK) when the host bound the service, else the host's error code. */
    public synchronized Object getResult(int requestCode, int resultCode, Intent data) {
        mBound = resultCode == Activity.RESULT_OK;
        return Integer.valueOf(resultCode);
    }

    public synchronized void setInitialInfo(CompanionUtilInitialInfo initialInfo) throws CompanionUtilException {
        mInitialInfo = initialInfo;
    }

    public synchronized void startDiscovery(ArrayList<String> titleIds) throws CompanionUtilException {
        if (!mBound) {
            throw new CompanionUtilException("The service is not bound");
        }
        if (mInitialInfo == null) {
            throw new CompanionUtilInitialInfoException("No initial info set");
        }
        if (mRound != null) {
            throw new CompanionUtilDiscoveryException("Discovery is already running");
        }
        final Object round = new Object();
        final String clientId = mInitialInfo.mClientId;
        final List<String> asked = new ArrayList<String>(titleIds);
        mRound = round;
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(round, search(clientId, asked));
            }
        }).start();
    }

    public synchronized void cancelDiscovery() throws CompanionUtilException {
        mRound = null;
        if (mHandler != null) {
            mHandler.removeMessages(mOffset + 258);
        }
    }

    public synchronized void unbindService() throws CompanionUtilException {
        cancelDiscovery();
        mBound = false;
        mHandler = null;
    }

    private synchronized void post(Object round, CompanionUtilDiscoveryResult result) {
        if (mRound == round) {
            mRound = null;
            mHandler.obtainMessage(mOffset + 258, result).sendToTarget();
        }
    }

    private static CompanionUtilDiscoveryResult search(String clientId, List<String> titleIds) {
        List<CompanionUtilServerData> servers = new ArrayList<CompanionUtilServerData>();
        byte[] search = (SEARCH + "\n" + clientId + "\n" + TextUtils.join("\n", titleIds)).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            for (String target : System.getProperty(ADDRESSES_PROPERTY, DEFAULT_ADDRESSES).split(",")) {
                int colon = target.lastIndexOf(':');
                InetAddress address = InetAddress.getByName(target.substring(0, colon).trim());
                int port = Integer.parseInt(target.substring(colon + 1).trim());
                socket.send(new DatagramPacket(search, search.length, address, port));
            }
            byte[] buffer = new byte[1024];
            long end = System.currentTimeMillis() + ANSWER_WINDOW_MS;
            for (long left = ANSWER_WINDOW_MS; left > 0; left = end - System.currentTimeMillis()) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) left);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    break;
                }
                // ANSWER, name, running app name, running title id
                String[] fields = new String(buffer, 0, answer.getLength(), StandardCharsets.UTF_8).split("\n", -1);
                if (fields.length == 4 && fields[0].equals(ANSWER)) {
                    String connectable = titleIds.contains(fields[3]) ? fields[3] : "";
                    servers.add(new CompanionUtilServerData(fields[1], answer.getAddress().getHostAddress(), fields[2], connectable));
                }
            }
        } catch (IOException | RuntimeException e) {
            return new CompanionUtilDiscoveryResult(ERROR_SOCKET, e.toString(), servers);
        }
        return new CompanionUtilDiscoveryResult(ERROR_NONE, "", servers);
    }
}
