/*
 * Exception carrying a numeric code and detail text for a failed remote call; getMessage formats
 * both, so code 1003 with detail timeout gives 异常编码:1003\n异常信息:timeout.
 */
package com.evnorex.smartbaby.im.request;

import com.evnorex.smartbaby.exception.WDMMException;

/**
 * 当客户端处理远程调用中出现异常时，需返回的错误信息错误结果
 * 
 */
public class ServiceError extends WDMMException {
  private int errCode;
  private String detailMessage;

  public ServiceError(int errCode, String detailMessage) {
    super(detailMessage, errCode);
    this.errCode = errCode;
    this.detailMessage = detailMessage;
  }

  public int getErrCode() {
    return errCode;
  }

  @Override
  public String getMessage() {
    return "异常编码:" + errCode + "\n异常信息:" + detailMessage;
  }

}
