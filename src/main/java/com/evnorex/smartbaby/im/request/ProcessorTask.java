/*
 * Runs one Processor and reports the outcome to a listener on a Handler's thread. run calls
 * processRequest and turns a ServiceError into an error code and message. It then packs both, with
 * the response body, into a ResponseMessage and posts either onLoadingComplete or onLoadingFailed
 * through the handler.
 */
package com.evnorex.smartbaby.im.request;

import android.os.Handler;

import com.evnorex.smartbaby.communication.ResponseMessage;
import com.evnorex.smartbaby.im.request.listener.ServiceLoadingListener;

import org.apache.log4j.Logger;

public class ProcessorTask implements Runnable {

  private final Logger log = Logger.getLogger(ProcessorTask.class);

  private Processor processor;
  private Handler mHandler;
  private ServiceLoadingListener listener;

  public ProcessorTask(Processor processor, Handler handler, ServiceLoadingListener listener) {
    this.processor = processor;
    this.mHandler = handler;
    this.listener = listener;
  }

  @Override
  public void run() {
    int errCode = ServiceCode.SUCCEED;
    String errMsg = "";
    try {
      // Only ServiceError is caught here; any other exception ends run without posting a callback.
      processor.processRequest();
    } catch (ServiceError e) {
      errCode = e.getErrCode();
      errMsg = e.getMessage();
      log.debug(e);
    }
    // The body is read even after a failure, so the message then carries whatever body the
    // processor still holds.
    Object responseBody = processor.getResponseBody();
    ResponseMessage respMsg = new ResponseMessage();

    respMsg.setErrorMsg(errMsg);
    respMsg.setErrorCode(errCode);
    respMsg.setResponseBody(responseBody);
    // Success is decided by the code alone: SUCCEED (200) posts the whole ResponseMessage, and any
    // other code posts only the code and the formatted ServiceError message.
    if (errCode == ServiceCode.SUCCEED) {
      fireServiceLoadingComplete(respMsg);
    } else {
      fireServiceLoadingFailedEvent(errCode, errMsg);
    }
  }

  private void fireServiceLoadingComplete(final Object responseMsg) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onLoadingComplete(responseMsg);
      }
    });
  }

  private void fireServiceLoadingFailedEvent(final int errorCode, final String erroMsg) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onLoadingFailed(errorCode, erroMsg);
      }
    });
  }

}
