/*
 * Runs the mobile-carrier billing flow for one payment, and keeps the results in instance fields
 * that later steps read. checkCachedAuth loads the cached authorization for this device and notes
 * whether it is stale. queryAuthInfo replaces it with the server's answer. fetchPayConfig
 * downloads or reuses the channel configuration. saveAuthInfo writes the authorization back to the
 * cache, and requestPay submits the order from authInfo and payConfig. The methods assume that
 * order, because each one reads fields that the earlier ones set.
 */
package cn.uc.gamesdk.c.cmcc;

import android.content.Context;

import cn.uc.gamesdk.core.GameConfig;
import cn.uc.gamesdk.core.GameContext;
import cn.uc.gamesdk.account.AccountManager;
import cn.uc.gamesdk.db.cache.AuthCache;
import cn.uc.gamesdk.entity.CmccAuthInfo;
import cn.uc.gamesdk.i.http.HttpConnection;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.net.GameRequester;
import cn.uc.gamesdk.net.HttpResponse2;
import cn.uc.gamesdk.net.request.AuthQueryRequest;
import cn.uc.gamesdk.net.request.ChargeRequest;
import cn.uc.gamesdk.store.ChannelStore;
import cn.uc.gamesdk.util.DeviceInfo;
import cn.uc.gamesdk.util.JsonUtil;
import cn.uc.gamesdk.info.PaymentInfo;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 大厅-移动话费计费  Inner订购功能的工具类<br>
 * 需在线程中调用
 */
public class CmccPayUtil {
	/** TAG for Log，该类名简称 */
	private static final String TAG = "CmccPayUtil";
	/**
	 * Captured once, when the instance is created; every device key and serial number lookup uses
	 * this context.
	 */
	private Context context = GameContext.getContext();
	
	/** cmcc 支付授权记录 */
	private CmccAuthInfo authInfo;
	/** cmcc 支付配置信息 */
	private CmccPayConfig payConfig;
	/** cmcc支付的统一地址 */
	private String payUrl;
	/** 移动话费计费订购授权本地缓存业务封装 */
	private AuthCache cache = new AuthCache();
	/** 是否需要更新缓存  */
	private boolean needRefresh = false;

	/** 
	 * 查询订购授权本地缓存
	 * @return 返回 0: 本地无缓存；2: 本地缓存已超过七天；-1: 本地缓存有效
	 */
	public int checkCachedAuth() {
		int result = -1;
		
		String deviceKey = DeviceInfo.getDeviceKey(context);
		//取指定设备的授权配置信息 
		authInfo = cache.query(deviceKey);
		// A record older than 604800000 ms (seven days) counts as stale. For example, a record 8
		// days old gives diff 691200000, which is greater than the limit, so the result is 2.
		if (authInfo != null) {
			long current = System.currentTimeMillis();
			long diff = current - authInfo.getRecordTime();
			//缓存记录已超过七天
			if (diff > 604800000L) {
				result = 2;
				// Makes saveAuthInfo update the existing cache row instead of inserting a second
				// one for the same device.
				needRefresh = true;
			} else {
				result = -1;
			}
		} else {
			result = 0;
		}
		
		return result;
	}

	/**
	 * 向服务端查询KUL授权信息<br>
	 * 服务端返回中间件计算后的KUL, 即包含了SESSIONID和UA
	 * @return 返回-1: 已获得授权；0: 未授权，已取得授权所需参数；1: 失败
	 */
	public int queryAuthInfo() {
		//本地无授权信息或授权信息已过期
		//使用序列号去服务端进行查询
		AuthQueryRequest authQueryRequest = new AuthQueryRequest();
		authQueryRequest.setSerialNumber(DeviceInfo.getSerialNumber(context));
		authQueryRequest.setCommonParams(GameConfig.commonParams);
		
		// Any non-success response skips the parsing block and ends at the final return 1.
		HttpResponse2 httpResponse2 = GameRequester.send("pay.charge.cmcc.queryKUL", authQueryRequest);
		
		if (httpResponse2.isSuccess()) {
			String deviceKey = DeviceInfo.getDeviceKey(context);
			
			// The cached record loaded by checkCachedAuth is discarded here; from now on the
			// fields come only from this response, keyed by the current device key.
			authInfo = new CmccAuthInfo();
			authInfo.setDeviceKey(deviceKey);
			
			JSONObject json = (JSONObject) httpResponse2.getData();
			try {
				//取KUL授权信息
				String sessionId = JsonUtil.getString(json, "sid", "");
				int sessionTimeout = JsonUtil.getInt(json, "timeout", 0);
				// An empty sid makes the whole response unusable. Otherwise the account session is
				// updated before the authorization result is checked.
				if (sessionId != null && sessionId.length() > 0) {
					AccountManager.updateSid(sessionId, sessionTimeout);
					
					String loginUrl = JsonUtil.getString(json, "loginUrl", "");
					String ua = JsonUtil.getString(json, "ua", "");
					//重定向地址
					authInfo.setLoginUrl(loginUrl);
					authInfo.setUa(ua);
					
					// When result is 0, a payKey gives -1 (authorized). Without a payKey it only
					// logs and falls through to return 1. Any other result value gives 0.
					if (JsonUtil.getInt(json, "result", 1) == 0) {
						String payKey = JsonUtil.getString(json, "payKey", "");
						if (payKey != null && payKey.length() > 0) {
							authInfo.setPayKey(payKey);//结果-用于支付的已授权的KUL字符串 (中间件计算)
							return -1;
						}
						
						Logger.error(TAG, "queryCmccAuthInfo", "cmcc auth error", "查询成功，但未获得正确授权。" + json.toString());
					} else {
						String referUrl = JsonUtil.getString(json, "referUrl", "");
						String downUrl = JsonUtil.getString(json, "downUrl", "");
						// If the server omits these fields, the defaults are 30 for the download
						// delay and 40 for the login delay.
						int downInterval = JsonUtil.getInt(json, "delayDown", 30);
						int loginInterval = JsonUtil.getInt(json, "delayLogin", 40);
						authInfo.setDownUrl(downUrl);//通道获取地址及authInfo参数
						authInfo.setReferUrl(referUrl);//重定向业务相关参数
						
						authInfo.setDownDelay(downInterval);//授权参数重新获取时长
						authInfo.setLoginDelay(loginInterval);//通道配置信息重新获取时长
						return 0;
					}
				} else {
					Logger.error(TAG, "queryCmccAuthInfo", "cmcc auth error", "查询移动话费计费授权请求出错。" + json.toString());
				}
			} catch (Exception e) {
				Logger.logException(TAG, "queryCmccAuthInfo", "查询移动话费计费授权时出错。", e);
			}
		}
		
		//查询失败
		return 1;
	}

	/** 
	 * 向移动下载通道信息
	 * @return -1: 下载成功或无需下载；0: 无下载地址或下载结果不正确
	 */
	public int fetchPayConfig() {
		int result = -1;
		
		// checkConfigValid also loads the stored config into payConfig. When it returns false,
		// that cached config stays in place and the method returns -1 without any network call.
		if (checkConfigValid()) {//未下载或者配置信息已更新
			if ((authInfo.getConfigUrl() != null)
					&& authInfo.getConfigUrl().startsWith("http://")) {
				HttpConnection httpClient2 = new HttpConnection(authInfo.getUa());
				String configString = httpClient2
						.getBodyStrByGet(authInfo.getConfigUrl(), new HashMap());
				//下载失败时进行多次重试
				int tryCount = 2;
				// One initial GET plus at most two retries while the status is not 200. The body
				// from the last attempt is parsed even if every attempt failed, and the result
				// check below decides.
				while ((tryCount > 0)
						&& (httpClient2.getStatusCode() != 200)) {
					// 如果http 请求出错, 那么最多重新请求 n 次
					tryCount--;
					configString = httpClient2.getBodyStrByGet(
							authInfo.getConfigUrl(), new HashMap());
				} 
				payConfig = new CmccPayConfig(configString);//配置文件
				// Only a result of "0" counts as success. In that case the current loginUrl is
				// copied in and the raw channel text is stored for reuse by checkConfigValid.
				if (payConfig.getResult().trim().equalsIgnoreCase("0")) {
					payConfig.setLoginUrl(authInfo.getLoginUrl());
					
					//保存下载到的通道信息
					String paychannel = payConfig.getPayChannel();
					if (paychannel != null && paychannel.length() > 0) {
						ChannelStore.saveCmccConfig(paychannel);
					}
				} else {
					result = 0;
				}
			} else {
				return 0;
			}
		}
		
		return result;
	}

	/**
	 * 检查移动当前配置文件是否有效
	 */
	private boolean checkConfigValid() {
		boolean result = true;
		// A stored config is reused only if its loginUrl equals the one in authInfo and it has not
		// expired, so authInfo must already be set.
		String oldConfig = ChannelStore.getCmccConfig();
		if (oldConfig != null) {
			payConfig = new CmccPayConfig(oldConfig, true);

			if ((payConfig.getLoginUrl().equals(authInfo.getLoginUrl())) && (!payConfig.isExpired())) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * 保存KUL授权信息到授权信息的本地缓存
	 */
	public void saveAuthInfo() {
		// needRefresh is set only when checkCachedAuth found a stale record; in every other case a
		// new row is inserted.
		if (needRefresh) {
			cache.update(authInfo);
		} else {
			cache.insert(authInfo);
		}
	}

	/**
	 * 提交移动订单
	 * @param payRmbAmount 支付金额
	 * @param sdkPayInfo 支付信息
	 */
	public HttpResponse2 requestPay(float payRmbAmount, PaymentInfo sdkPayInfo) {
		//向服务端提交订单信息
		ChargeRequest request = new ChargeRequest();
		request.setAmount(payRmbAmount);
		request.setCommonParams(GameConfig.commonParams);
		
		// authInfo and payConfig must both be set before this call, which normally means after
		// queryAuthInfo and fetchPayConfig.
		request.setSessionId(authInfo.getSessionId());//sessionId
		request.setLoginUrl(payConfig.getLoginUrl());//loginUrl
		request.setPoUrl(payConfig.getPoUrl());//poUrl
		request.setModuleId(payConfig.getModuleId());//moduleId
		
		request.setCustomInfo(sdkPayInfo.getCustomInfo());
		request.setGrade(sdkPayInfo.getGrade());//playerlevel
		request.setRoleId(sdkPayInfo.getRoleId());//roleId
		request.setRoleName(sdkPayInfo.getRoleName());//rolename
		
		return GameRequester.send("pay.charge.cmcc.pay", request);
	}

	/**
	 * @return the authInfo
	 */
	public CmccAuthInfo getAuthInfo() {
		return authInfo;
	}

	/**
	 * @param authInfo the authInfo to set
	 */
	public void setAuthInfo(CmccAuthInfo authInfo) {
		this.authInfo = authInfo;
	}

	/**
	 * @return the payConfig
	 */
	public CmccPayConfig getPayConfig() {
		return payConfig;
	}

	/**
	 * @return the payUrl
	 */
	public String getPayUrl() {
		return payUrl;
	}

}
