/*
 * Failure codes that ServiceLoader.request passes to onLoadingFailed: IO_ERROR marks a non-200
 * status and BUISNESS_ERROR an empty body.
 */
package com.evnorex.smartbaby.im.request;

public class ErrorCode {
    /**
     * 未知异常
     */
    public static final int UNKOWN_ERROR = 1000;
    /**
     * 网络异常
     */
    public static final int IO_ERROR = 1001;
    public static final int JSON_CONVERT_FORMAT_ERROR = 1002;
    public static final int BUISNESS_ERROR = 1003;
}
