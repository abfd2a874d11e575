/*
 * Numeric result codes for remote calls, plus a mapping from a code to an Android string resource
 * id for display. getString falls back to serviceCodeRes_unknown for every code it does not list,
 * including all the codes in the 1000 range. Some values repeat ErrorCode values with another
 * meaning: 1003 is AJAX_REQUEST_ERROR here but BUISNESS_ERROR there, so a code must be read
 * against the class that produced it.
 */
package com.evnorex.smartbaby.im.request;

import com.evnorex.smartbaby.R;

/**
 * SmartBaby服务器返回错误码
 * 
 */
public class ServiceCode {
  /**
   * 调用服务成功
   */
  public static final int SUCCEED = 200;

  public static final int PAGE_FAULT = 411;
  public static final int INVALID_URL = 402;
  /**
   * 数据源解析错误
   */
  public static final int DATASOURCE_PARSER_ERROR = 1002;
  public static final int XML_PARSER_ERROR = 1001;
  /**
   * 服务器内部故障
   */
  public static final int SERVICE_FAULT = 500;
  public static final int CONNECTION_ERROR = 404;

  /**
   * 网络异常
   */
  public static final int NETWORK_ERROR = 501;
  public static final int AJAX_REQUEST_ERROR = 1003;
  public static final int DATASOURCE_REQUEST_ERROR = 1004;

  /** JSON异常 */
  public static final int JSON_FORMAT_ERROR = 1043;
  public static final int FILE_READ_ERROR = 1048;
  public static final int JAVA_SCRIPT_EVAL_ERROR = 1049;

  /** 文件下载异常 */
  public static final int DOWNLOAD_FILE_FAILURE = 1025;

  /** 流程相关异常 */
  public static final int FLOW_SUBMIT_ERROR = 1200;
  public static final int FLOW_AUDIT_ERROR = 1201;
  public static final int FLOW_CANCEL_ERROR = 1202;

  public static final int AlbumisNotAvailable = 1014;
  public static final int CameraNotAvailable = 1015;

  public static final int UnsupportedEncodingError = 1101;

  /**
   * Returns a resource id, not text; CONNECTION_ERROR (404) and NETWORK_ERROR (501) share one
   * message, and a code such as 1003 yields serviceCodeRes_unknown.
   */
  public static int getString(int errorCode) {
    int code = R.string.serviceCodeRes_unknown;
    switch (errorCode) {
      case SUCCEED:
        code = R.string.serviceCodeRes_success;
        break;
      case INVALID_URL:
        code = R.string.serviceCodeRes_accessAdressError;
        break;
      case CONNECTION_ERROR:
      case NETWORK_ERROR:
        code = R.string.serviceCodeRes_networkException;
        break;
      case PAGE_FAULT:
        code = R.string.serviceCodeRes_pageError;
        break;
      case SERVICE_FAULT:
        code = R.string.serviceCodeRes_serviceFailure;
        break;
    }
    return code;
  }

}
