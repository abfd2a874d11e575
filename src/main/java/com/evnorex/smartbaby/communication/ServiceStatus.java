/*
 * Smaller status set with its own resource lookup, covering success, invalid URL, connection
 * error, page fault and service fault. Its connection error is 403, while ServiceCode uses 404 and
 * 501, so the same number can map to a different message depending on which class is asked.
 */
package com.evnorex.smartbaby.communication;

import com.evnorex.smartbaby.R;

public class ServiceStatus {
    
    /**
     * 成功
     */
    public final static int SUCCEED = 200;
    
    /**
     * URL无效
     */
    public final static int INVALID_URL = 402;
    
    /**
     * 网络异常
     */
    public final static int CONNECTION_ERROR = 403;
    
    /**
     * 页面故障
     */
    public final static int PAGE_FAULT = 411;
    
    /**
     * 服务故障
     */
    public final static int SERVICE_FAULT = 500;

    /**
     * @return 获取数据状态对应的文字描述ID
     */
    public static int getStringID(int code) {
        // The unknown-message resource is the default, so any code outside the five cases, such as
        // 404 or 501, returns that fallback.
        int stringId = R.string.serviceCodeRes_unknown;
        switch (code) {
            case SUCCEED:
                stringId = R.string.serviceCodeRes_success;
                break;
            case INVALID_URL:
                stringId = R.string.serviceCodeRes_accessAdressError;
                break;
            case CONNECTION_ERROR:
                stringId = R.string.serviceCodeRes_networkException;
                break;
            case PAGE_FAULT:
                stringId = R.string.serviceCodeRes_pageError;
                break;
            case SERVICE_FAULT:
                stringId = R.string.serviceCodeRes_serviceFailure;
                break;
            default:
                break;
        }
        return stringId;
    }

}
