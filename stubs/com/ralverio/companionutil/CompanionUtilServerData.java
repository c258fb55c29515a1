/*
 * Part of the stand-in for the outside companion library (it can't be had here): one console that
 * answered a discovery round.
 */
package com.ralverio.companionutil;

public class CompanionUtilServerData {
    private final String mName;
    private final String mIpAddress;
    private final String mRunningAppName;
    private final String mConnectableGameNpTitleId;

    CompanionUtilServerData(String name, String ipAddress, String runningAppName, String connectableGameNpTitleId) {
        mName = name;
        mIpAddress = ipAddress;
        mRunningAppName = runningAppName;
        mConnectableGameNpTitleId = connectableGameNpTitleId;
    }

    public String getName() {
        return mName;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public String getRunningAppName() {
        return mRunningAppName;
    }

    /** The console's running title id when the round asked for it, else "". */
    public String getConnectableGameNpTitleId() {
        return mConnectableGameNpTitleId;
    }
}
