/*
 * Process-wide entry point that hands network work to a ServiceLoaderEngine and delivers results
 * through an Android Handler. disposeProcessor wraps a Processor in a ProcessorTask, calls
 * onLoadingStarted at once on the calling thread, and submits the task. The request methods
 * instead build a raw Runnable that performs a GET or POST and posts its results itself through
 * mHandler. The shared Handler is created on first use, so callbacks run on the Looper of
 * whichever thread first asked for it.
 */
package com.evnorex.smartbaby.im.request;

import android.os.Handler;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.evnorex.smartbaby.im.request.listener.BaseServiceLoadingListener;
import com.evnorex.smartbaby.im.request.listener.ServiceLoadingListener;
import com.evnorex.smartbaby.util.HttpManager;
import com.evnorex.smartbaby.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;

public class ServiceLoader {

  public static ServiceLoader getInstance() {
    // Double-checked locking, which depends on instance being volatile so that no thread sees a
    // half-built loader.
    if (instance == null) {
      synchronized (ServiceLoader.class) {
        if (instance == null) {
          instance = new ServiceLoader();
        }
      }
    }
    return instance;
  }

  private ServiceLoader() {
    init();
  }

  private synchronized void init() {
    engine = new ServiceLoaderEngine();
  }

  public void disposeProcessor(Processor processor) {
    disposeProcessor(processor, null);
  }

  public void disposeProcessor(Processor processor, ServiceLoadingListener listener) {
    disposeProcessor(processor, null, listener);
  }

  public void disposeProcessor(Processor processor, Handler handler, ServiceLoadingListener listener) {
    if (handler == null) {
      // A null handler or listener is replaced here, so ProcessorTask can post and call without
      // null checks.
      handler = getHandler();
    }
    if (listener == null) {
      listener = new BaseServiceLoadingListener();
    }
    // onLoadingStarted runs synchronously on the calling thread, before the task is even queued.
    listener.onLoadingStarted();
    engine.submit(new ProcessorTask(processor, handler, listener));
  }

  public Handler getHandler() {
    if (mHandler == null) {
      // new Handler() binds to the Looper of the current thread, so the first caller fixes where
      // every later callback runs, and that thread must have a Looper.
      mHandler = new Handler();
    }
    return mHandler;
  }

  private static volatile ServiceLoader instance;
  private Handler mHandler;
  private ServiceLoaderEngine engine;

  public void request(String url, List<NameValuePair> params, String httpMethod, ServiceLoadingListener listener) {
    try {
      // Parameters are form-encoded as UTF-8; an IOException here is only logged, and the listener
      // then receives no callback, not even onLoadingStarted.
      UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "utf-8");
      Log.d("Http Request", IOUtils.getString(entity.getContent()));
      request(url, entity, httpMethod, listener, false);
    } catch (IOException e) {
      Log.e("request", e.getMessage());
    }
  }

  public void request(String url, FileEntity entity, String httpMethod, ServiceLoadingListener listener) {
    request(url, entity, httpMethod, listener, false);
  }

  private void request(final String url, final HttpEntity entity, final String httpMethod,
      final ServiceLoadingListener listener, boolean isRunning) {
    Runnable r = new Runnable() {

      @Override
      public void run() {
        try {
          HttpUriRequest request = null;
          // Only a method that StringUtils.isSameIgnoreCase matches to get builds a GET, which
          // drops the entity; every other value sends a POST carrying it.
          if (StringUtils.isSameIgnoreCase(httpMethod, "get")) {
            request = new HttpGet(url);
          } else {
            HttpPost post = new HttpPost(url);
            post.setEntity(entity);
            request = post;
          }
          HttpResponse response = HttpManager.execute(request);
          // Only status 200 reads the body; any other status fails with IO_ERROR and the status
          // line text, such as HTTP/1.1 404 Not Found.
          if (response.getStatusLine().getStatusCode() == 200) {
            InputStream in = response.getEntity().getContent();
            String msg = IOUtils.getString(in);
            Log.d("Http Response", msg);
            try {
              // A body that StringUtils.isEmpty judges empty is reported as BUISNESS_ERROR, with
              // that empty text as the message.
              if (!StringUtils.isEmpty(msg)) {
                fireServiceLoadingComplete(listener, msg);
              } else {
                fireServiceLoadingFailedEvent(listener, ErrorCode.BUISNESS_ERROR, msg);
              }

            } catch (JsonSyntaxException e) {
              fireServiceLoadingFailedEvent(listener, ErrorCode.JSON_CONVERT_FORMAT_ERROR, e.getMessage());
            } catch (Exception e) {
              fireServiceLoadingFailedEvent(listener, ErrorCode.UNKOWN_ERROR, e.getMessage());
            }
          } else {
            fireServiceLoadingFailedEvent(listener, ErrorCode.IO_ERROR, response.getStatusLine().toString());
          }
        } catch (IOException e) {
          // Transport failures use code 0, which matches none of the ErrorCode constants.
          fireServiceLoadingFailedEvent(listener, 0, e.getMessage());
        }

      }
    };
    // the callbacks are posted to the caller's thread, as disposeProcessor(Processor) does
    getHandler();
    // The raw Runnable goes through the Runnable overload, so onLoadingStarted fires here and the
    // outcome arrives only through the two fire methods below.
    disposeProcessor(r, listener);
  }

  private void fireServiceLoadingComplete(final ServiceLoadingListener listener, final String responseMsg) {
    // Reads the field directly, so getHandler must already have run; it delivers the body as a
    // String, not as the ResponseMessage that ProcessorTask sends.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onLoadingComplete(responseMsg);
      }
    });
  }

  private void fireServiceLoadingFailedEvent(final ServiceLoadingListener listener, final int errorCode,
      final String erroMsg) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onLoadingFailed(errorCode, erroMsg);
      }
    });
  }

  /**
   * Unlike the Processor overload, no handler is involved here, so the Runnable must post its own
   * results.
   */
  public void disposeProcessor(Runnable r, ServiceLoadingListener listener) {
    if (listener == null) {
      listener = new BaseServiceLoadingListener();
    }
    listener.onLoadingStarted();
    engine.submit(r);
  }

}
