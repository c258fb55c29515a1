/*
 * Part of the stand-in for the outside companion library (it can't be had here); see
 * CompanionUtilManager.
 */
package com.ralverio.companionutil;

public class CompanionUtilDiscoveryException extends CompanionUtilException {
    public CompanionUtilDiscoveryException(String message) {
        super(message);
    }
}
