/*
 * Stand-in for a console on the local network (a device, not rebuilt here): it answers each
 * discovery search from CompanionUtilManager with its name, running app name and running title id,
 * from the address it is given and a free port.
 */
package com.ralverio.companionutil;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ConsoleStandIn implements Closeable {
    private final DatagramSocket mSocket;
    private volatile int mSearches;
    private volatile String mClientId;

    public ConsoleStandIn(String address, String name, String runningAppName, String runningTitleId) throws IOException {
        mSocket = new DatagramSocket(new InetSocketAddress(address, 0));
        final byte[] answer = (CompanionUtilManager.ANSWER + "\n" + name + "\n" + runningAppName + "\n" + runningTitleId)
                .getBytes(StandardCharsets.UTF_8);
        Thread answering = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    while (true) {
                        DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                        mSocket.receive(search);
                        String[] lines = new String(buffer, 0, search.getLength(), StandardCharsets.UTF_8).split("\n", -1);
                        if (lines[0].equals(CompanionUtilManager.SEARCH)) {
                            mClientId = lines[1];
                            mSearches++;
                            mSocket.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
                        }
                    }
                } catch (IOException closed) {
                    // closed
                }
            }
        });
        answering.setDaemon(true);
        answering.start();
    }

    /** host:port, an entry for CompanionUtilManager.ADDRESSES_PROPERTY. */
    public String target() {
        return mSocket.getLocalAddress().getHostAddress() + ":" + mSocket.getLocalPort();
    }

    public int searches() {
        return mSearches;
    }

    /** The client id of the latest search. */
    public String clientId() {
        return mClientId;
    }

    @Override
    public void close() {
        mSocket.close();
    }
}
