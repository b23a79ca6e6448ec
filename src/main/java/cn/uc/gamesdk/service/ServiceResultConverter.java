/*
 * Builds the BridgeResult values the services return. Error results and wrapped successes share
 * one envelope with data, success and msg keys, always under Status.OK. toSuccessResult instead
 * passes the caller's JSON through without the envelope. A success with null data and an empty
 * message reuses one static default object that also carries code 1.
 */
package cn.uc.gamesdk.service;

import cn.uc.gamesdk.bridge.api.BridgeResult;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceResultConverter {
    public static final String CLASS_NAME = "ServiceResultConverter";

    private static final String KEY_DATA = "data";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_MSG = "msg";
    private static final String KEY_CODE = "code";

    /**
     * Built once in the static block and not modified by this class afterwards. Every default
     * success shares this same instance.
     */
    private static final JSONObject DEFAULT_RESULT = new JSONObject();

    static {
        try {
            // In org.json, put with a null value removes the key, so the default ends up holding
            // only success and code.
            DEFAULT_RESULT.put(KEY_DATA, null);
            DEFAULT_RESULT.put(KEY_SUCCESS, true);
            DEFAULT_RESULT.put(KEY_MSG, null);
            DEFAULT_RESULT.put(KEY_CODE, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static BridgeResult toActionNotFoundResult(String service, String action) {
        return toErrorResult("Service=" + service + ",Action=" + action + " not found");
    }

    public static BridgeResult toErrorResult(String msg) {
        // Errors still use Status.OK, and failure is signalled only by success=false in the
        // envelope.
        return toServiceResult(false, null, msg);
    }

    public static BridgeResult toErrorResult(String action, Exception e) {
        // For example, action getPaymentInfo with exception message x gives msg
        // "Method=getPaymentInfo,Error=x".
        return toErrorResult("Method=" + action + ",Error=" + e.getMessage());
    }

    public static String toErrorResultStr(String action, Exception e) {
        // Builds the same message as toErrorResult but returns the BridgeResult's string form.
        return toErrorResult("Method=" + action + ",Error=" + e.getMessage()).toString();
    }

    private static BridgeResult toServiceResult(boolean success, Object data, String msg) {
        JSONObject result;
        // Envelopes built below have no code key, unlike DEFAULT_RESULT. A null data or msg is
        // dropped by put.
        if (success && data == null && StringUtil.isEmpty(msg)) {
            result = DEFAULT_RESULT;
        } else {
            result = new JSONObject();
            try {
                result.put(KEY_DATA, data);
                result.put(KEY_SUCCESS, success);
                result.put(KEY_MSG, msg);
            } catch (JSONException e) {
                // A JSON failure is only logged, and the partially filled envelope is still
                // returned.
                Logger.error(CLASS_NAME, "toServiceResult", "SDK INNER API call error", "json解析异常");
            }
        }
        return new BridgeResult(BridgeResult.Status.OK, result);
    }

    public static BridgeResult toSuccessResult(JSONObject data) {
        return new BridgeResult(BridgeResult.Status.OK, data);
    }

    public static BridgeResult toWrapSuccessResult(Object data) {
        // Places data under the data key of a success envelope with an empty message.
        return toServiceResult(true, data, "");
    }
}
