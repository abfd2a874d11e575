/*
 * Checked exception that carries a message and an integer code, and whose getMessage joins both
 * into two labeled lines.
 */
package com.evnorex.smartbaby.exception;

public class WDMMException extends Exception {
	
	
	public static final int DOM_PARSER_ERROR = 2;
	
	public static final int NULL_POINT_ERROR = 1;
	
	public static final int UNKNOWN_ERROR = 0;
	
	/**
	 * Shares the value 2 with DOM_PARSER_ERROR, so getErrorCode cannot tell those two apart.
	 */
	public static final int NetWork_Connection_ErrorCode = 2;
	
	private static final long serialVersionUID = 1L;
	
	private String msg;
	
	private int errorCode = 0;
	
	public WDMMException(String msg,int errorCode){
		this.msg = msg;
		this.errorCode = errorCode;
	}
	
	public String getMessage(){
		return "异常编码"+ ":" + this.errorCode +"\n"+ "异常信息"  +":" + this.msg;
	}
	
	public int getErrorCode() {
		return errorCode;
	}

}
