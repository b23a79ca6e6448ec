/*
 * Forwards a page's request to the SDK server through GameRequester, adding the current sid to the
 * parameters. Any new sid the server returns is stored via AccountManager.updateSid. execute
 * accepts only callSdkServer and returns null otherwise, and isSynch reports every action as
 * asynchronous.
 */
package cn.uc.gamesdk.service;

import cn.uc.gamesdk.bridge.api.BridgeService;
import cn.uc.gamesdk.bridge.api.BridgeResult;
import cn.uc.gamesdk.core.GameConfig;
import cn.uc.gamesdk.account.AccountManager;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.net.GameRequester;
import cn.uc.gamesdk.net.HttpResponse2;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkServerService extends BridgeService {
	public static final String METHOD_CALL_SDK_SERVER = "callSdkServer";
	public static final String CLASS_NAME = "SdkServerService";

	public BridgeResult callSdkServer(final JSONObject obj, String callbackFun) {
		BridgeResult result;

		try {
			// url is null when absent, and service names the server method to call.
			String url = obj.optString("url", null);
			String method = obj.optString("service");
			JSONObject paramObj = obj.optJSONObject("data");

			if (paramObj == null) {
				paramObj = new JSONObject();
				Logger.warn(CLASS_NAME, METHOD_CALL_SDK_SERVER, "paramObj 没有data传递");
			}

			// The current GameConfig.sid overwrites any sid the caller put in data.
			paramObj.put("sid", GameConfig.sid);
			HttpResponse2 response2 = GameRequester.request(url, method, paramObj.toString());

			// The sid is refreshed only on a successful response whose data is a JSON object
			// carrying a non-empty sid. A missing timeout is passed as 0.
			if (response2.isSuccess() && response2.getData() instanceof JSONObject) {
				JSONObject response = (JSONObject) response2.getData();
				String sidAfter = response.optString("sid");
				int sidTime = response.optInt("timeout");

				// 将获取的新SID保存
				if (sidAfter != null && !"".equals(sidAfter)) {
					AccountManager.updateSid(sidAfter, sidTime);
				}
			}

			// The whole response is returned unwrapped even when the request failed, so failure
			// reaches the page inside the response JSON rather than as an error result.
			result = ServiceResultConverter.toSuccessResult(response2.toJson());
		} catch (JSONException e) {
			Logger.error(CLASS_NAME, METHOD_CALL_SDK_SERVER, "json exception", "json解析异常");
			result = ServiceResultConverter.toErrorResult(METHOD_CALL_SDK_SERVER, e);
		}

		return result;
	}

	@Override
	public BridgeResult execute(String action, JSONObject data, String callbackFun) {
		if (action.equals(METHOD_CALL_SDK_SERVER)) {
			return callSdkServer(data, callbackFun);
		}

		return null;
	}

	@Override
	public boolean isSynch(String action) {
		// 所有API都是异步调用
		return false;
	}
}
