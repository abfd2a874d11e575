/*
 * Defines integer status codes for request, network, parsing, file, workflow and script failures,
 * and maps a code to an Android string resource ID so callers can show a localized message. Only
 * six codes have a mapping, and 404 and 501 share one message. Every other code falls back to the
 * unknown-message resource, including the defined codes from 1001 upward.
 */
package com.evnorex.smartbaby.communication;

import com.evnorex.smartbaby.R;

public class ServiceCode {
    public final static int SUCCEED = 200;
    public final static int INVALID_URL = 402;
    public final static int CONNECTION_ERROR = 404;
    public final static int PAGE_FAULT = 411;
    public final static int SERVICE_FAULT = 500;
    public final static int NETWORK_ERROR = 501;
    public final static int XML_PARSER_ERROR = 1001;
    public final static int DATASOURCE_PARSER_ERROR = 1002;
    public final static int AJAX_REQUEST_ERROR = 1003;
    public final static int DATASOURCE_REQUEST_ERROR = 1004;
    
    public final static int AlbumisNotAvailable = 1014;
    public final static int CameraNotAvailable = 1015;
    
    public final static int FLOW_SUBMIT_ERROR = 1200;
    public final static int FLOW_AUDIT_ERROR = 1201;
    public final static int FLOW_CANCEL_ERROR = 1202;
    
    public final static int DOWNLOAD_FILE_FAILURE = 1025;
    public final static int FILE_READ_ERROR = 1048;
    public final static int JAVA_SCRIPT_EVAL_ERROR = 1049;
    
    public final static int JSON_FORMAT_ERROR = 1043;
    public final static int UnsupportedEncodingError = 1101;
    
    /**
     * Returns a resource ID, not text, so callers resolve it through a Context. For example, 501
     * gives the same network-exception string as 404, while 1043 (JSON_FORMAT_ERROR) gives the
     * unknown string.
     */
    public static int getString(int code) {
        int stringID = R.string.serviceCodeRes_unknown;
        switch (code) {
            case SUCCEED:
                stringID = R.string.serviceCodeRes_success;
                break;
            case INVALID_URL:
                stringID = R.string.serviceCodeRes_accessAdressError;
                break;
            case CONNECTION_ERROR:
            case NETWORK_ERROR:
                stringID = R.string.serviceCodeRes_networkException;
                break;
            case PAGE_FAULT:
                stringID = R.string.serviceCodeRes_pageError;
                break;
            case SERVICE_FAULT:
                stringID = R.string.serviceCodeRes_serviceFailure;
                break;
            default:
                break;
        }
        return stringID;
    }
}
