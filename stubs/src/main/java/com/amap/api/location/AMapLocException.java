/*
 * Stand-in for the error object of the AMap location SDK 1.x, which no registry serves in that
 * form. Written for this app from its callers, which only read getErrorCode().
 */
package com.amap.api.location;

/**
 * The error state of an AMapLocation; error code 0 means the fix is valid.
 */
public class AMapLocException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	AMapLocException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
