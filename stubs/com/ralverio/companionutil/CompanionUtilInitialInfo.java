/*
 * Part of the stand-in for the outside companion library (it can't be had here): the client
 * details that CompanionUtilManager.setInitialInfo takes before any discovery.
 */
package com.ralverio.companionutil;

public class CompanionUtilInitialInfo {
    String mClientId;
    private String mClientSecret;
    private int mServer;

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        mClientSecret = clientSecret;
    }

    public void setServer(int server) {
        mServer = server;
    }
}
