/*
 * Handles payment actions that arrive from the web layer through the bridge: execute matches the
 * action string and passes it to one handler, and isSynch tells the bridge which actions are not
 * synchronous. getPaymentInfo returns the shared GameConfig payment details as JSON. The two CMCC
 * handlers build a request object, send it and wrap its JSON reply. The Alipay handler runs on the
 * UI thread and answers later through the web callback, while payNotifyCp rebuilds an order from
 * JSON and hands it to PayNotifier.
 */
package cn.uc.gamesdk.service;

import android.content.Context;

import cn.uc.gamesdk.bridge.api.BridgeService;
import cn.uc.gamesdk.bridge.api.BridgeResult;
import cn.uc.gamesdk.entity.CmccAuthInfo;
import cn.uc.gamesdk.core.CallbackDispatcher;
import cn.uc.gamesdk.core.GameConfig;
import cn.uc.gamesdk.logic.GamePayRequest;
import cn.uc.gamesdk.logic.PayNotifier;
import cn.uc.gamesdk.logic.PayRequest;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.util.DeviceInfo;
import cn.uc.gamesdk.util.StringUtil;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PayService extends BridgeService {

	private static final String TAG = "PayService";

	private static final String METHOD_GET_PAYMENT_INFO = "getPaymentInfo";
	private static final String METHOD_PAY_NOTIFY_CP = "payNotifyCp";
	private static final String METHOD_CMCC_PAY = "cmccPay";
	private static final String METHOD_EXIT_SDK = "exitSdk";
	private static final String METHOD_ALIX_PAY = "alixPay";
	private static final String METHOD_CMCC_GAME_PAY = "cmccGamePay";

	/**
	 * 在UI线程发起支付宝支付，结果通过回调函数返回
	 */
	private BridgeResult alixPay(JSONObject obj, final String callbackFun) {
		// optString with a null fallback yields null, not an empty string, when payInfo is absent.
		final String payInfo = obj.optString("payInfo", null);
		ctx.runOnUiThread(new Runnable() {
			public void run() {
				try {
					CallbackDispatcher.aliPaySync(payInfo, new PayCallback() {
						public void onPayResult(int resultCode, OrderInfo orderInfo, String resultMessage) {
							String fun = callbackFun;
							// When an order is returned, its string form replaces the message
							// passed to the web callback.
							if (orderInfo != null) {
								if (orderInfo.toString() != null) {
									resultMessage = orderInfo.toString();
								}
							}
							BackHandler.invokeFunc(fun, resultMessage);
						}
					});
				} catch (Exception e) {
					// A failure here is only printed, so the web callback is not invoked for this
					// call.
					e.printStackTrace();
				}
			}
		});
		// NO_RESULT with keepCallback tells the bridge the answer comes later, which keeps
		// callbackFun valid for the invokeFunc call above.
		BridgeResult result = new BridgeResult(BridgeResult.Status.NO_RESULT);
		result.setKeepCallback(true);
		return result;
	}

	private BridgeResult exitSdk() {
		// Closes the hosting activity, and a success result is still returned to the bridge.
		ctx.finish();
		return ServiceResultConverter.toWrapSuccessResult(null);
	}

	public BridgeResult cmccGamePay(JSONObject obj) {
		// Missing keys fall back to the org.json defaults: an empty string for optString and 0 for
		// optInt.
		String token = obj.optString("token");
		int type = obj.optInt("type");
		String downUrl = obj.optString("downUrl");
		String referUrl = obj.optString("referUrl");
		// 还原参数中被转义的&
		String loginUrl = obj.optString("loginUrl").replace("&amp;", "&");

		int delayDown = obj.optInt("delayDown");
		int delayLogin = obj.optInt("delayLogin");
		String ua = obj.optString("ua");
		String payKey = obj.optString("payKey");
		String payUrl = obj.optString("payUrl");
		String ver = obj.optString("ver");
		String tradeId = obj.optString("tradeId");
		int orderAmount = obj.optInt("orderAmount");

		CmccAuthInfo info = new CmccAuthInfo();
		info.setDownDelay(delayDown);
		info.setLoginDelay(delayLogin);
		info.setLoginUrl(loginUrl);
		info.setDownUrl(downUrl);
		info.setReferUrl(referUrl);
		info.setUa(ua);
		info.setPayKey(payKey);

		Context context = ctx.getContext();
		// Device identifiers come from the current context, and an empty IMSI below forces type 1
		// whatever type the page sent.
		String imei = DeviceInfo.getImei(context);
		info.setImei(imei);
		String subString = DeviceInfo.getImsi(context);
		info.setImsi(subString);

		if (StringUtil.isEmpty(subString)) {
			// 没有SIM卡
			type = 1;
		}

		String domain = ctx.getCurrentDomain();
		GamePayRequest req = new GamePayRequest(info, token, payUrl, ver, type, orderAmount, tradeId, domain);

		return ServiceResultConverter.toSuccessResult(req.send().toJson());
	}

	public BridgeResult cmccPay(JSONObject obj) {
		int payAmount = obj.optInt("payAmount");
		// Only the amount comes from the page; the context, payment info and game parameters are
		// taken from the shared GameConfig.
		PayRequest req = new PayRequest(GameConfig.appContext, payAmount, GameConfig.paymentInfo,
				GameConfig.gameParamInfo);

		return ServiceResultConverter.toSuccessResult(req.send().toJson());

	}

	@Override
	public BridgeResult execute(String action, JSONObject data, String callbackFun) {
		if (METHOD_GET_PAYMENT_INFO.equals(action)) {
			return getPaymentInfo();
		}

		if (METHOD_PAY_NOTIFY_CP.equals(action)) {
			return payNotifyCp(data);
		}

		if (METHOD_EXIT_SDK.equals(action)) {
			return exitSdk();
		}

		if (METHOD_CMCC_GAME_PAY.equals(action)) {
			return cmccGamePay(data);
		}

		if (METHOD_CMCC_PAY.equals(action)) {
			return this.cmccPay(data);
		}

		if (METHOD_ALIX_PAY.equals(action)) {
			return this.alixPay(data, callbackFun);
		}

		// Unknown actions yield null rather than an error result.
		return null;
	}

	public BridgeResult getPaymentInfo() {
		PaymentInfo paymentInfo = GameConfig.paymentInfo;
		// Without stored payment info, an empty PaymentInfo is used, so the page still receives
		// every key with default values.
		if (paymentInfo == null) {
			paymentInfo = new PaymentInfo();
		}
		JSONObject data = new JSONObject();
		try {
			data.put("roleId", paymentInfo.getRoleId());
			data.put("roleName", paymentInfo.getRoleName());
			data.put("grade", paymentInfo.getGrade());
			data.put("callbackInfo", paymentInfo.getCustomInfo());
			data.put("callbackUrl", "");

			// 业务参数allowContinuousPay
			data.put("allowContinuousPay", paymentInfo.isAllowContinuousPay());
			// 业务参数amount
			DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
			// Rounds to two decimals using US symbols so the dot separator parses back. For
			// example, 9.999 formats as 10.00 and is sent as 10.0, and 0.5 formats as .50 and
			// parses to 0.5.
			data.put("amount", Double.parseDouble(df.format(paymentInfo.getAmount())));
		} catch (JSONException e) {
			Logger.exception(TAG, "getPaymentInfo", "json exception", "", e);
			return ServiceResultConverter.toErrorResult("getPaymentInfo", e);
		}

		return ServiceResultConverter.toWrapSuccessResult(data);
	}

	@Override
	public boolean isSynch(String action) {
		// False only for the two CMCC actions and Alipay; every other action, including unknown
		// ones, is reported as synchronous.
		return !(METHOD_CMCC_PAY.equals(action) || METHOD_CMCC_GAME_PAY.equals(action) || METHOD_ALIX_PAY.equals(action));
	}

	public BridgeResult payNotifyCp(JSONObject obj) {
		OrderInfo orderInfo = new OrderInfo();
		orderInfo.setOrderId(obj.optString("orderId"));
		// optDouble yields NaN when orderAmount is missing, and the float cast keeps it NaN.
		orderInfo.setOrderAmount((float) obj.optDouble("orderAmount"));
		orderInfo.setPayWay(obj.optInt("payWay"));
		orderInfo.setPayWayName(obj.optString("payWayName"));
		// The result code defaults to 1 when the page omits it.
		int code = obj.optInt("code", 1);
		PayNotifier.notifyCp(orderInfo, code);
		return ServiceResultConverter.toWrapSuccessResult(null);
	}
}
