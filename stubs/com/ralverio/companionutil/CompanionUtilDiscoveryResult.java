/*
 * Part of the stand-in for the outside companion library (it can't be had here): the result of one
 * discovery round, error -1 when the round ran.
 */
package com.ralverio.companionutil;

import java.util.List;

public class CompanionUtilDiscoveryResult {
    private final int mError;
    private final String mReason;
    private final List<CompanionUtilServerData> mServerDataList;

    CompanionUtilDiscoveryResult(int error, String reason, List<CompanionUtilServerData> serverDataList) {
        mError = error;
        mReason = reason;
        mServerDataList = serverDataList;
    }

    public int getError() {
        return mError;
    }

    public String getReason() {
        return mReason;
    }

    public List<CompanionUtilServerData> getServerDataList() {
        return mServerDataList;
    }
}
