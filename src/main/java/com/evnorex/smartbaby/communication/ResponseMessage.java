/*
 * Plain holder with setters for all three fields; only the body can be read back, and it is typed
 * Object, so the listener casts it to what the request returned.
 */
package com.evnorex.smartbaby.communication;

/**
 * What a finished ServiceLoader request hands to its listener: the error code and message
 * (ServiceCode.SUCCEED and "" on success) and the response body.
 */
public class ResponseMessage {

	private int errorCode;

	private String errorMsg;

	private Object responseBody;

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public Object getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(Object responseBody) {
		this.responseBody = responseBody;
	}
}
