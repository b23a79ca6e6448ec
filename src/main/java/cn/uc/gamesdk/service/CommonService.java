/*
 * Answers named actions sent over the bridge from web pages, each routed by execute to a private
 * handler that returns a BridgeResult built by ServiceResultConverter. Handlers read SDK, game,
 * user, phone and network details, pass values between pages, log stats, show toasts, sign or
 * verify data, and drive navigation or the host activity's look. Two static fields are shared by
 * every instance: pageParamsMap, which setPageParams, getPageParams and clearPageParams use as a
 * page-to-page store, and currentNativeSourcePageInfo, which is only read here. Whether an action
 * runs synchronously is decided by isSynch.
 */
package cn.uc.gamesdk.service;

import android.os.Build;

import cn.uc.gamesdk.UCUIStyle;
import cn.uc.gamesdk.account.SignHelper;
import cn.uc.gamesdk.bridge.api.BridgeResult;
import cn.uc.gamesdk.bridge.api.BridgeService;
import cn.uc.gamesdk.core.GameConfig;
import cn.uc.gamesdk.core.GameContext;
import cn.uc.gamesdk.core.SdkInfoConst;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.net.ExtraInfo;
import cn.uc.gamesdk.store.ChannelStore;
import cn.uc.gamesdk.util.PhoneUtil;
import cn.uc.gamesdk.i.http.NetworkUtil;
import cn.uc.gamesdk.view.PageNavigator;
import cn.uc.gamesdk.view.SdkWebActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonService extends BridgeService {

	private static final String ACTION_GET_SDK_INFO = "getSdkInfo";
	private static final String ACTION_GET_GAME_INFO = "getGameInfo";
	private static final String ACTION_GET_CURR_USER = "getCurrUser";
	private static final String ACTION_GET_NETWORK_INFO = "getNetworkInfo";
	private static final String ACTION_SET_PAGE_PARAMS = "setPageParams";
	private static final String ACTION_GET_PAGE_PARAMS = "getPageParams";
	private static final String ACTION_CLEAR_PAGE_PARAMS = "clearPageParams";
	private static final String ACTION_STAT = "stat";
	private static final String ACTION_TOAST = "toast";
	private static final String ACTION_GET_PHONE_INFO = "getPhoneInfo";
	private static final String ACTION_SIGN = "sign";
	private static final String ACTION_VERIFY_SIGN = "verifySign";
	private static final String ACTION_SET_NATIVE_UI_STYLE = "setNativeUIStyle";
	private static final String ACTION_GET_NATIVE_SOURCE_PAGE_INFO = "getNativeSourcePageInfo";
	private static final String ACTION_JUMP_TO_NATIVE_PAGE = "jumpToNativePage";
	private static final String ACTION_JUMP_TO_SDK_PAGE = "jumpToSdkPage";
	private static final String ACTION_SET_WEB_VIEW = "setWebView";
	private static final String TAG = "CommonService";

	/**
	 * Static, so values outlive any single page or instance until clearPageParams runs; a key set
	 * with no "value" maps to null, which getPageParams returns just like an unknown key.
	 */
	public static HashMap pageParamsMap = new HashMap();

	/**
	 * Returned as-is by getNativeSourcePageInfo, null included; no code in this class assigns it.
	 */
	public static JSONObject currentNativeSourcePageInfo = null;

	/**
	 * Each action name maps to exactly one handler through the constants' equals. A null or
	 * unknown action falls through to an action-not-found result naming this class instead of
	 * throwing.
	 */
	@Override
	public BridgeResult execute(String action, JSONObject params, String callbackId) {
		BridgeResult result;
		if (ACTION_GET_SDK_INFO.equals(action)) {
			result = getSdkInfo();
		} else if (ACTION_GET_GAME_INFO.equals(action)) {
			result = getGameInfo();
		} else if (ACTION_GET_CURR_USER.equals(action)) {
			result = getCurrUser();
		} else if (ACTION_GET_NETWORK_INFO.equals(action)) {
			result = getNetworkInfo();
		} else if (ACTION_SET_PAGE_PARAMS.equals(action)) {
			result = setPageParams(params);

		} else if (ACTION_GET_PAGE_PARAMS.equals(action)) {
			result = getPageParams(params);

		} else if (ACTION_CLEAR_PAGE_PARAMS.equals(action)) {
			result = clearPageParams();

		} else if (ACTION_STAT.equals(action)) {
			result = stat(params);

		} else if (ACTION_TOAST.equals(action)) {
			result = toast(params);
		} else if (ACTION_GET_PHONE_INFO.equals(action)) {
			result = getPhoneInfo();
		} else if (ACTION_SIGN.equals(action)) {
			result = sign(params);
		} else if (ACTION_VERIFY_SIGN.equals(action)) {
			result = verifySign(params);
		} else if (ACTION_GET_NATIVE_SOURCE_PAGE_INFO.equals(action)) {
			result = getNativeSourcePageInfo();
		} else if (ACTION_SET_NATIVE_UI_STYLE.equals(action)) {
			result = setNativeUIStyle(params);
		} else if (ACTION_JUMP_TO_NATIVE_PAGE.equals(action)) {
			result = jumpToNativePage(params);
		} else if (ACTION_JUMP_TO_SDK_PAGE.equals(action)) {
			result = jumpToSdkPage(params);
		} else if (ACTION_SET_WEB_VIEW.equals(action)) {
			result = setWebView(params);
		} else {
			result = ServiceResultConverter.toActionNotFoundResult(CommonService.class.getSimpleName(), action);
		}

		return result;
	}

	/**
	 * Only sign and verifySign report false; every other name, including unknown ones and null,
	 * reports true.
	 */
	@Override
	public boolean isSynch(String action) {
		if (ACTION_SIGN.equals(action) || ACTION_VERIFY_SIGN.equals(action)) {
			return false;
		}

		return true;
	}


	/**
	 * Empties the map for every page at once, not just the caller's keys; the success result
	 * carries null data.
	 */
	private BridgeResult clearPageParams() {
		pageParamsMap.clear();
		return ServiceResultConverter.toWrapSuccessResult(null);
	}

	/**
	 * Copies the login fields held in GameConfig's static fields into one JSON object; org.json's
	 * put drops a key whose value is null, so any unset field is absent from the result.
	 */
	private BridgeResult getCurrUser() {
		JSONObject json = new JSONObject();
		try {
			json.put("sid", GameConfig.sid);
			json.put("ucid", GameConfig.ucid);
			json.put("gameName", GameConfig.gameName);
			json.put("isDebug", GameConfig.isDebug);
			json.put("nickname",GameConfig.nickname);
			json.put("isRandomPassword",GameConfig.isRandomPassword);
			json.put("randomPassword",GameConfig.randomPassword);
		} catch (JSONException e) {
			return ServiceResultConverter.toErrorResult("getCurrUser", e);
		}
		return ServiceResultConverter.toWrapSuccessResult(json);
	}

	/**
	 * gameId, cpId and serverId come from GameConfig.gameParamInfo, but channelId is taken from
	 * GameConfig.channelId, not from that object.
	 */
	private BridgeResult getGameInfo() {
		JSONObject json = new JSONObject();
		try {
			json.put("gameId", GameConfig.gameParamInfo.getGameId());
			json.put("cpId", GameConfig.gameParamInfo.getCpId());
			json.put("serverId", GameConfig.gameParamInfo.getServerId());
			json.put("channelId", GameConfig.channelId);
			json.put("gameAccountTitle",GameConfig.gameAccountTitle);
		} catch (JSONException e) {
			return ServiceResultConverter.toErrorResult("getGameInfo", e);
		}
		return ServiceResultConverter.toWrapSuccessResult(json);
	}

	private BridgeResult getNativeSourcePageInfo() {
		return ServiceResultConverter.toWrapSuccessResult(currentNativeSourcePageInfo);
	}

	/**
	 * Unlike getPhoneInfo and getSdkInfo, this uses the bridge context from ctx rather than
	 * GameContext to query the APN type.
	 */
	private BridgeResult getNetworkInfo() {
		JSONObject json = new JSONObject();

		try {
			json.put("apnType", NetworkUtil.getApnType(ctx.getContext()));
		} catch (JSONException e) {
			e.printStackTrace();
			return ServiceResultConverter.toErrorResult("getNetworkInfo", e);
		}

		return ServiceResultConverter.toWrapSuccessResult(json);
	}

	/**
	 * optString with a null fallback yields null only when "key" is absent, which gives an error
	 * result; an empty string is accepted as a valid key.
	 */
	private BridgeResult getPageParams(JSONObject params) {

		String key = params.optString("key", null);

		BridgeResult result;
		if (key == null) {
			result = ServiceResultConverter.toErrorResult("key值不能为空");
		} else {
			result = ServiceResultConverter.toWrapSuccessResult(pageParamsMap.get(key));
		}

		return result;
	}

	/**
	 * All three values are read before any put, and a null from PhoneUtil just leaves that key out
	 * of the result.
	 */
	private BridgeResult getPhoneInfo() {
		JSONObject phoneInfo = new JSONObject();
		String mobileNumber = PhoneUtil.getMobileNumber(GameContext.getContext());
		String imsi = PhoneUtil.getImsi(GameContext.getContext());
		String imei = PhoneUtil.getImei(GameContext.getContext());
		try {
			phoneInfo.put("mobileNumber", mobileNumber);
			phoneInfo.put("imei", imei);
			phoneInfo.put("imsi", imsi);
		} catch (JSONException e) {
			return ServiceResultConverter.toErrorResult("getPhoneInfo", e);
		}
		return ServiceResultConverter.toWrapSuccessResult(phoneInfo);
	}

	/**
	 * Builds the device and SDK description a page needs for display and requests. A uiStyle with
	 * SIMPLE's ordinal gives "simple", and any other style gives "standard".
	 */
	private BridgeResult getSdkInfo() {
		JSONObject json = new JSONObject();
		try {
			if (GameConfig.uiStyle.ordinal() == UCUIStyle.SIMPLE.ordinal()) {
				json.put("uiStyle", "simple");
			} else {
				json.put("uiStyle", "standard");
			}
			// The version string is a fixed literal, so it must be updated by hand along with the
			// SDK.
			json.put("ve", "2.1.3.1");
			json.put("os","android");
			json.put("fr", SdkInfoConst.fr);
			json.put("ex",ExtraInfo.get());
			json.put("si",ChannelStore.getSi());
			json.put("androidSdkVer",Build.VERSION.SDK);
			json.put("model",Build.MODEL);

			// Screen size is written twice with the same values, under res-x/res-y and resX/resY,
			// so pages reading either key name get it.
			json.put("res-x",PhoneUtil.getScreenWidth(GameContext.getContext()));
			json.put("res-y",PhoneUtil.getScreenHeight(GameContext.getContext()));
			json.put("resX",PhoneUtil.getScreenWidth(GameContext.getContext()));
			json.put("resY",PhoneUtil.getScreenHeight(GameContext.getContext()));

		} catch (JSONException e) {
			return ServiceResultConverter.toErrorResult("getSdkInfo", e);
		}
		return ServiceResultConverter.toWrapSuccessResult(json);
	}

	/**
	 * Logger.flush runs before navigation. A missing or non-numeric pageId becomes 0 and a missing
	 * uiBusiness becomes null; both go to PageNavigator unchecked.
	 */
	private BridgeResult jumpToNativePage(JSONObject params) {
		Logger.flush();
		int pageId = params.optInt("pageId");
		String uiBusiness = params.optString("uiBusiness", null);
		PageNavigator.jumpToNativePage(pageId, uiBusiness);
		return ServiceResultConverter.toWrapSuccessResult(null);
	}

	/**
	 * Same flow as jumpToNativePage without a page id; uiBusiness alone picks the target and is
	 * null when absent.
	 */
	private BridgeResult jumpToSdkPage(JSONObject params) {
		Logger.flush();
		String uiBusiness = params.optString("uiBusiness", null);
		PageNavigator.jumpToSdkPage(uiBusiness);
		return ServiceResultConverter.toWrapSuccessResult(null);
	}

	/**
	 * The cast throws ClassCastException unless the bridge context is an SdkWebActivity, and the
	 * whole params object goes to setUIStyle unfiltered.
	 */
	private BridgeResult setNativeUIStyle(JSONObject params) {
		((SdkWebActivity) ctx).setUIStyle(params);
		return ServiceResultConverter.toWrapSuccessResult(null);
	}

	/**
	 * opt returns whatever JSON value was sent, or null, and put replaces any earlier value under
	 * the same key. For example, setting "k" to 1 and then to "a" leaves only "a".
	 */
	private BridgeResult setPageParams(JSONObject params) {

		String key = params.optString("key", null);
		Object value = params.opt("value");

		BridgeResult result;

		if (key == null) {
			result = ServiceResultConverter.toErrorResult("key值不能为空");
		} else {
			pageParamsMap.put(key, value);
			result = ServiceResultConverter.toWrapSuccessResult(null);
		}

		return result;
	}

	/**
	 * Only "ua" is recognised. Without it nothing changes, yet the result is still success; with
	 * it, every later page load in this WebView sends the new user agent.
	 */
	private BridgeResult setWebView(JSONObject params) {
		if (params.has("ua")) {
			String ua = params.optString("ua");
			webView.getSettings().setUserAgentString(ua);
			Logger.debug(TAG, "setWebView", "ua = " + ua);
		}
		return ServiceResultConverter.toWrapSuccessResult(null);
	}

	/**
	 * business and step are required and give an error result if either is absent; content may be
	 * null and is passed on as-is.
	 */
	private BridgeResult stat(JSONObject params) {
		BridgeResult result;
		String business = params.optString("business", null);
		String step = params.optString("step", null);
		String content = params.optString("content", null);

		if (business != null && step != null) {
			Logger.stat(business, step, content);
			result = ServiceResultConverter.toWrapSuccessResult(null);
		} else {
			result = ServiceResultConverter.toErrorResult("business step 参数不能为空");
		}

		return result;
	}

	/**
	 * optString without a fallback returns an empty string when "msg" is missing, so an empty
	 * message is toasted rather than an error returned.
	 */
	private BridgeResult toast(JSONObject params) {
		String message = params.optString("msg");
		GameContext.toast(message);
		return ServiceResultConverter.toWrapSuccessResult(null);
	}

	/**
	 * Runs asynchronously per isSynch. Missing fields reach SignHelper as null, and the domain
	 * comes from the page currently loaded in the bridge.
	 */
	private BridgeResult sign(JSONObject params) {
		String data = params.optString("data", null);
		String signMode = params.optString("mode", null);
		String ver = params.optString("ver", null);

		// SignHelper.sign takes (data, domain, ver, mode) while verifySign takes (data, sign,
		// mode, domain, ver); keep the orders straight when editing either call. The helper's
		// result is passed unwrapped via toSuccessResult.
		return ServiceResultConverter.toSuccessResult(SignHelper.sign(data, ctx.getCurrentDomain(), ver, signMode).getResult());
	}

	private BridgeResult verifySign(JSONObject params) {
		String data = params.optString("data", null);
		String signMode = params.optString("mode", null);
		String ver = params.optString("ver", null);
		String sign = params.optString("sign", null);

		String domain = ctx.getCurrentDomain();
		Logger.debug(TAG, "verifySign", "");

		return ServiceResultConverter.toSuccessResult(SignHelper.verifySign(data, sign, signMode, domain, ver).getResult());
	}
}
