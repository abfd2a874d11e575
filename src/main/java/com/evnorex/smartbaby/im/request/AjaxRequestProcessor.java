/*
 * Performs one HTTP request for the ServiceLoader and ProcessorTask pipeline and keeps the reply
 * text for later retrieval. The constructor stores the target and the form parameters.
 * processRequest, run by ProcessorTask, sends either a POST with a UTF-8 form body or a plain GET,
 * always with a token header, and stores the joined response lines. getResponseBody then returns
 * that text, and request failures surface only as a ServiceError with AJAX_REQUEST_ERROR.
 */
package com.evnorex.smartbaby.im.request;

import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.util.FilesUtils;
import com.evnorex.smartbaby.util.HttpManager;
import com.evnorex.smartbaby.util.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.log4j.Logger;

public class AjaxRequestProcessor extends Processor {

  private final Logger log = Logger.getLogger(AjaxRequestProcessor.class);

  public static final int CALL_BACK_ID = 500;

  private String uri;
  private String method;
  private String type;
  private List<NameValuePair> params;
  private String responseBody;
  private String errorMsg;
  private int errorCode = ServiceCode.SUCCEED;
  private int timeout;

  public AjaxRequestProcessor(String uri, String method, String type, List<NameValuePair> params, int timeout) {

    // The stored address is whatever FilesUtils.getRemoteURL returns for the given uri, which need
    // not be the string passed in.
    this.uri = FilesUtils.getRemoteURL(uri);
    this.method = method;
    this.type = type;
    this.timeout = timeout;
    this.params = params;
  }

  @Override
  public boolean cancel() {
    return true;
  }

  @Override
  public void processRequest() throws ServiceError {
    try {
      // The token is read when the request is sent, so a token that changed after construction is
      // still the one used.
      BasicHeader header = new BasicHeader("token", SmartBabyApplication.getInstance().getToken());
      HttpUriRequest request = null;
      // Any method that Utilities.isSameIgnoreCase does not match to post becomes a GET, and the
      // params are then not sent.
      if (Utilities.isSameIgnoreCase(method, "post")) {
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        request = httpPost;
      } else {
        request = new HttpGet(uri);
      }
      request.setHeader(header);
      // The status code is not checked, so the body of any response that arrives becomes
      // responseBody.
      HttpResponse response = HttpManager.execute(request);
      InputStream respInput = response.getEntity().getContent();
      // InputStreamReader without a charset decodes with the platform default.
      BufferedReader reader = new BufferedReader(new InputStreamReader(respInput));
      StringBuilder result = new StringBuilder("");
      String line = null;
      try {
        // readLine strips line endings and nothing puts them back, so a body of a\nb is stored as
        // ab.
        while ((line = reader.readLine()) != null) {
          result.append(line);
        }
      } finally {
        // Closed in finally so the stream is released even when reading throws; the IOException
        // still reaches the outer catch.
        reader.close();
        respInput.close();
      }

      responseBody = result.toString();
      log.debug("Ajax HttpRequestProcessor:" + responseBody);

    } catch (UnsupportedEncodingException e) {
      // All three failure kinds map to AJAX_REQUEST_ERROR (1003), and responseBody then keeps its
      // previous value, which is null on a fresh instance.
      throw new ServiceError(ServiceCode.AJAX_REQUEST_ERROR, e.getMessage());
    } catch (ClientProtocolException e) {
      throw new ServiceError(ServiceCode.AJAX_REQUEST_ERROR, e.getMessage());
    } catch (IOException e) {
      throw new ServiceError(ServiceCode.AJAX_REQUEST_ERROR, e.getMessage());
    }
  }

  @Override
  public Object getResponseBody() {
    return responseBody;
  }

  @Override
  public long getDelayMillis() {
    return 0;
  }


}
