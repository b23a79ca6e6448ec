/*
 * Serves login-page bridge actions: login configuration and history, login, registration, password
 * change, logout, closing the SDK, and reporting the login outcome to the game through
 * CallbackDispatcher. execute tests every action name with separate if statements, so the last
 * match would win, though the names are distinct and at most one matches. Each result is logged
 * with passwords masked and then returned unchanged. Login state lives in GameConfig's static
 * fields, and historyLoaded is static so the UC history load is shared by every instance.
 */
package cn.uc.gamesdk.service;

import cn.uc.gamesdk.account.AccountManager;
import cn.uc.gamesdk.account.params.LoginParams;
import cn.uc.gamesdk.account.params.RegisterParams;
import cn.uc.gamesdk.bridge.api.BridgeResult;
import cn.uc.gamesdk.bridge.api.BridgeService;
import cn.uc.gamesdk.core.CallbackDispatcher;
import cn.uc.gamesdk.core.GameConfig;
import cn.uc.gamesdk.core.GameContext;
import cn.uc.gamesdk.data.AccountHistoryStore;
import cn.uc.gamesdk.data.history.GameAccountHistory;
import cn.uc.gamesdk.data.history.UcAccountHistory;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.model.GameAccountRecord;
import cn.uc.gamesdk.model.UcAccountRecord;
import cn.uc.gamesdk.net.HttpResponse2;
import cn.uc.gamesdk.store.ChannelStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginService extends BridgeService {
	/**
	 * Holds AccountManager.loadHistory's return value. Once it is true, an empty UC history is
	 * never reloaded; while it is false, every getLoginHistory call with an empty UC list retries
	 * the load.
	 */
	private static boolean historyLoaded = false;

	public static final String CLASS_NAME = "LoginService";
	public static final String METHOD_GET_LOGIN_CONFIG = "getLoginConfig";
	public static final String METHOD_GET_LOGIN_HISTORY = "getLoginHistory";
	public static final String METHOD_DELETE_LOGIN_HISTORY = "deleteLoginHistory";
	public static final String METHOD_LOGIN = "login";
	public static final String METHOD_REGISTER = "register";
	public static final String METHOD_DO_LOGIN_FOR_REGISTER = "doLoginForRegister";
	public static final String METHOD_EXIT_SDK = "exitSdk";
	public static final String METHOD_LOGIN_NOTITY_CP = "loginNotifyCp";
	public static final String METHOD_LOGOUT = "logout";
	public static final String METHOD_CHANGE_PASSWORD = "changePassword";


	/**
	 * An unknown action leaves result null, which is logged with a placeholder message and
	 * returned as null; no action-not-found result is built here.
	 */
	@Override
	public BridgeResult execute(String action, JSONObject params, String invokeCallbackId) {
		BridgeResult result = null;

		if (METHOD_GET_LOGIN_CONFIG.equals(action)) {
			result = getLoginConfig();
		}
		if (METHOD_GET_LOGIN_HISTORY.equals(action)) {
			result = getLoginHistory(params);
		}
		if (METHOD_DELETE_LOGIN_HISTORY.equals(action)) {
			result = deleteLoginHistory(params);
		}
		if (METHOD_LOGIN.equals(action)) {
			result = login(params);
		}

		if (METHOD_REGISTER.equals(action)) {
			result = register(params);
		}
		if (METHOD_DO_LOGIN_FOR_REGISTER.equals(action)) {
			result = doLoginForRegister(params);
		}

		if (METHOD_EXIT_SDK.equals(action)) {
			result = exitSdk();
		}

		if (METHOD_LOGIN_NOTITY_CP.equals(action)) {
			result = loginNotifyCp(params);
		}

		if (METHOD_LOGOUT.equals(action)) {
			result = logout(params);
		}

		if (METHOD_CHANGE_PASSWORD.equals(action)){
			result = changePassword(params);
		}
		String ret;
		if (result == null) {
			ret = "action not result or action not found";
		} else {
			ret = result.toJsonString();
			// mask passwords before logging
			if (ret.contains("\"password\":\"")) {
				// The lazy .*? stops at the next quote, so {"password":"abc","x":1} logs as
				// {"password":"*","x":1}; only the logged string changes, not the returned result.
				ret = ret.replaceAll("\"password\":\".*?\"", "\"password\":\"*\"");
			}
		}
		Logger.debug(CLASS_NAME, action, ret);
		return result;
	}

	/**
	 * These six actions run synchronously; login, register, getLoginHistory, changePassword and
	 * any unknown name report false.
	 */
	@Override
	public boolean isSynch(String action) {
		if (METHOD_DELETE_LOGIN_HISTORY.equals(action)
				|| METHOD_GET_LOGIN_CONFIG.equals(action)
				|| METHOD_EXIT_SDK.equals(action)
				|| METHOD_DO_LOGIN_FOR_REGISTER.equals(action)
				|| METHOD_LOGIN_NOTITY_CP.equals(action)
				|| METHOD_LOGOUT.equals(action)) {
			return true;
		}
		return false;
	}

	/**
	 * Missing fields become empty strings and are still sent; the response from AccountManager is
	 * passed through unwrapped, so server errors arrive as a success-wrapped result.
	 */
	private BridgeResult changePassword(JSONObject params){
		Logger.timing(CLASS_NAME,METHOD_CHANGE_PASSWORD,"enter","");
		String oldPassword = params.optString("oldPassword");
		String password = params.optString("password");
		HttpResponse2 hr = AccountManager.changePassword(ctx.getContext(),oldPassword,password);
		Logger.timing(CLASS_NAME,METHOD_CHANGE_PASSWORD,"cost","");
		return ServiceResultConverter.toSuccessResult(hr.getResult());
	}


	/**
	 * accountType 0 means UC history and 1 means game history, and a missing accountType reads as
	 * 0. A record carrying only the account name is passed to delete, and only the UC branch also
	 * removes the account from the UC account cache.
	 */
	private BridgeResult deleteLoginHistory(JSONObject params) {
		BridgeResult result;
		int accountType = params.optInt("accountType");
		String account = params.optString("account");
		switch (accountType) {
			case 0:
				UcAccountHistory ucHistory = AccountHistoryStore.getUcAccountHistory();
				UcAccountRecord ucaccount = new UcAccountRecord();
				ucaccount.setAccount(account);
				ucHistory.delete(ucaccount);
				AccountHistoryStore.getUcAccountCache().remove(account);
				result = ServiceResultConverter.toWrapSuccessResult(null);
				break;
			case 1:
				GameAccountHistory gameHistory = AccountHistoryStore.getGameAccountHistory();
				GameAccountRecord gameAccount = new GameAccountRecord();
				gameAccount.setAccount(account);
				gameHistory.delete(gameAccount);
				result = ServiceResultConverter.toWrapSuccessResult(null);
				break;
			default:
				result = ServiceResultConverter.toErrorResult("accountType参数有误");
		}
		return result;
	}

	/**
	 * Result data is always null, so the page learns nothing here of how
	 * AccountManager.loginForRegister went.
	 */
	private BridgeResult doLoginForRegister(JSONObject params) {
		AccountManager.loginForRegister(ctx.getContext());
		return ServiceResultConverter.toWrapSuccessResult(null);
	}

	/**
	 * Closes the host activity through the bridge context, which ends the SDK pages.
	 */
	private BridgeResult exitSdk() {
		ctx.finish();
		return ServiceResultConverter.toWrapSuccessResult(null);
	}

	/**
	 * allowGameLogin is true only while a game login listener is registered with
	 * CallbackDispatcher.
	 */
	private BridgeResult getLoginConfig() {
		JSONObject json = new JSONObject();
		try {
			json.put("lastAccountType", ChannelStore.getLastAccountType());
			json.put("allowGameLogin", CallbackDispatcher.getGameLoginListener() != null);
			json.put("gameAccountTitle",GameConfig.gameAccountTitle);
		} catch (JSONException e) {
			Logger.exception(CLASS_NAME, "getLoginConfig", "json exception", "json解析异常", e);
			return ServiceResultConverter.toErrorResult("getLoginConfig", e);
		}
		return ServiceResultConverter.toWrapSuccessResult(json);
	}

	/**
	 * accountType defaults to 0 (UC history); any value other than 0 or 1 gives an error result.
	 */
	private BridgeResult getLoginHistory(JSONObject params) {
		Logger.timing(CLASS_NAME,METHOD_GET_LOGIN_HISTORY,"enter","");
		BridgeResult result;
		int accountType = params.optInt("accountType", 0);
		JSONArray array = new JSONArray();

		switch (accountType) {
			case 0:
				UcAccountHistory ucHistory = AccountHistoryStore.getUcAccountHistory();
				ArrayList ucAuthList = ucHistory.getAll();
				// An empty UC list triggers one load from AccountManager before re-reading. For
				// example, on the first call with an empty store, a successful load sets
				// historyLoaded to true and the re-read list is returned.
				if(ucAuthList.size()==0&&!historyLoaded){
					historyLoaded = AccountManager.loadHistory(GameContext.getContext());
					ucAuthList = ucHistory.getAll();
				}
				for (int i = 0, size = ucAuthList.size(); i < size; i++) {
					array.put(((UcAccountRecord) ucAuthList.get(i)).toJson());
				}
				Logger.timing(CLASS_NAME,METHOD_GET_LOGIN_HISTORY,"cost","获取UC账号历史");
				result = ServiceResultConverter.toWrapSuccessResult(array);
				break;
			case 1:
				GameAccountHistory gameHistory = AccountHistoryStore.getGameAccountHistory();
				ArrayList arrayGame = gameHistory.getAll();
				for (int i = 0, size = arrayGame.size(); i < size; i++) {
					array.put(((GameAccountRecord) arrayGame.get(i)).toJson());
				}
				Logger.timing(CLASS_NAME,METHOD_GET_LOGIN_HISTORY,"cost","获取游戏账号历史");
				result = ServiceResultConverter.toWrapSuccessResult(array);
				break;
			default:
				Logger.timing(CLASS_NAME,METHOD_GET_LOGIN_HISTORY,"cost","accountType参数错误");
				result = ServiceResultConverter.toErrorResult("accountType参数有误");
		}

		return result;
	}

	/**
	 * rememberPassword is read with getBoolean, so it is the only required field: if it is missing
	 * or not a boolean, a JSONException leads to an error result. The other fields fall back to
	 * "", 0 and false.
	 */
	private BridgeResult login(JSONObject params) {
		BridgeResult result;
		Logger.timing(CLASS_NAME,METHOD_LOGIN,"enter","");
		try {
			String username = params.optString("account");
			String password = params.optString("password");
			int accountType = params.optInt("accountType");
			boolean rememberPassword = params.getBoolean("rememberPassword");
			boolean isAutoLogin = params.optBoolean("isAutoLogin",false);
			LoginParams loginParams = new LoginParams();
			loginParams.setAccount(username);
			loginParams.setAccountType(accountType);
			loginParams.setPassword(password);
			loginParams.setRememberPassword(rememberPassword);
			loginParams.setAutoLogin(isAutoLogin);
			HttpResponse2 hr = AccountManager.login(loginParams);

			Logger.timing(CLASS_NAME,METHOD_LOGIN,"cost","");
			result = ServiceResultConverter.toSuccessResult(hr.getResult());
		} catch (JSONException e) {
			Logger.error(CLASS_NAME,METHOD_LOGIN,"json exception","json解析异常");
			Logger.timing(CLASS_NAME,METHOD_LOGIN,"cost","出现异常");
			result = ServiceResultConverter.toErrorResult(METHOD_LOGIN,e);
		}

		return result;
	}

	/**
	 * Only code 1 counts as success: it sets loggedIn and notifies 0. Any other code, including a
	 * missing one read as 0, clears loggedIn and notifies -200.
	 */
	private BridgeResult loginNotifyCp(JSONObject params) {
		int code = params.optInt("code");
		String msg = params.optString("msg");
		if (code == 1) {
			GameConfig.loggedIn = true;
			CallbackDispatcher.notifyLogin(0, msg);
		} else {
			GameConfig.loggedIn = false;
			CallbackDispatcher.notifyLogin(-200, msg);
		}
		return ServiceResultConverter.toWrapSuccessResult(null);
	}

	/**
	 * Clears only the session id and the logged-in flag; account history and CallbackDispatcher
	 * are left untouched.
	 */
	private BridgeResult logout(JSONObject params) {
		GameConfig.sid = "";
		GameConfig.loggedIn = false;
		return ServiceResultConverter.toWrapSuccessResult(null);
	}

	/**
	 * The "nickName" field feeds setNickName, and every missing field is sent as an empty string
	 * rather than rejected.
	 */
	private BridgeResult register(JSONObject params) {
		Logger.timing(CLASS_NAME,METHOD_REGISTER,"enter","");
		String username = params.optString("nickName");
		String password = params.optString("password");
		String email = params.optString("email");
		String name = params.optString("name");
		String mobile = params.optString("mobile");
		RegisterParams registerParams = new RegisterParams();
		registerParams.setNickName(username);
		registerParams.setEmail(email);
		registerParams.setMobile(mobile);
		registerParams.setName(name);
		registerParams.setPassword(password);
		HttpResponse2 hr = AccountManager.register(ctx.getContext(),
				registerParams);
		Logger.timing(CLASS_NAME,METHOD_REGISTER,"cost","");
		return ServiceResultConverter.toSuccessResult(hr.getResult());
	}
}
