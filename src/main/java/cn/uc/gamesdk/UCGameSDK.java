/*
 * Public facade of the game SDK: one lazily created instance whose methods check the caller's
 * listener, store the context and listener in shared static state (GameConfig,
 * CallbackDispatcher), and then either report an error code through that listener or hand off to a
 * loader or an SDK page. initSDK must run before the other calls. Those calls read
 * GameConfig.initialized and GameConfig.loggedIn, which nothing in this class sets, and report -10
 * when not initialized and -11 when not logged in. Results reach the game only through the
 * registered listeners, never as return values, except getSid.
 */
package cn.uc.gamesdk;

import android.content.Context;

import cn.uc.gamesdk.channel.ChannelHelper;
import cn.uc.gamesdk.store.ChannelStore;
import cn.uc.gamesdk.core.CallbackDispatcher;
import cn.uc.gamesdk.core.GameConfig;
import cn.uc.gamesdk.info.ExInfo;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.server.ServerConfig;
import cn.uc.gamesdk.service.ExtendDataReporter;
import cn.uc.gamesdk.service.FriendListLoader;
import cn.uc.gamesdk.service.SdkInitializer;
import cn.uc.gamesdk.service.VipLoader;
import cn.uc.gamesdk.c.ui.UiRexController;
import cn.uc.gamesdk.util.IoUtil;
import cn.uc.gamesdk.util.StringUtil;
import cn.uc.gamesdk.view.PageNavigator;

import org.json.JSONObject;

public class UCGameSDK {

	/**
	 * Tag passed to Logger.error in the failure branches below.
	 */
	private static final String TAG = "UCGameSDK";
	/**
	 * Single shared instance, created on the first defaultSDK call and kept for the life of the
	 * process.
	 */
	private static UCGameSDK instance = null;

	private UCGameSDK() {

	}

	/**
	 * synchronized so two threads calling at once cannot each see null and build separate
	 * instances.
	 */
	public static synchronized UCGameSDK defaultSDK() {
		if (instance == null) {
			instance = new UCGameSDK();
		}
		return instance;
	}

	/**
	 * 保留接口
	 */
	public void setLoginLayoutMode(Context ctx, UCLayoutMode mode) {
		// do nothing
	}

	/**
	 * 保留接口
	 */
	public void setFullScreen(boolean fullScreen) {

	}

	/**
	 * SDK初始化
	 * @param context ： 应用程序上下文
	 * @param logLevel ： 日志输出等级
	 * @param debug ： true/false
	 * @param gameParamInfo ： 游戏定义的参数
	 * @param listener ： 初始化回调监听器
	 * @throws UCCallbackListenerNullException
	 */
	public void initSDK(Context context, UCLogLevel logLevel, boolean debug, GameParamInfo gameParamInfo,
						UCCallbackListener listener) throws UCCallbackListenerNullException {
		// The listener is checked before the context, so when both are null the message reports
		// the listener. A null context also raises UCCallbackListenerNullException, not a separate
		// exception type.
		if (listener == null) {
			throw new UCCallbackListenerNullException("初始化回调侦听器（listener）为空！");
		}

		if (context == null) {
			throw new UCCallbackListenerNullException("应用上下文（ctx）不能为空！");
		}
		// The application context is stored here, while the other entry points later overwrite
		// GameConfig.context with whatever context they receive.
		GameConfig.context = context.getApplicationContext();
		GameConfig.debugMode = debug;
		GameConfig.gameParamInfo = gameParamInfo;

		// A channel id saved on an earlier run takes priority. Only when it is empty is it read
		// again through ChannelHelper and saved, so later launches skip that read.
		String channelId = ChannelStore.getChannelId();
		Logger.debug("UCGameSDK", "initSDK", "首选项，channelId=" + channelId);
		// 首选项中没有渠道号时重新获取并保存
		if (StringUtil.isEmpty(channelId)) {
			channelId = ChannelHelper.readChannelId(context);
			ChannelStore.saveChannelId(channelId);
		}
		GameConfig.channelId = channelId;
		// The level is applied only after the channel lookup, so the debug line above is filtered
		// by whatever level was already in effect.
		Logger.setLevel(logLevel);
		Logger.trace("init", "enter", "");

		// Clears any game-account login delegate left from an earlier login, so a fresh
		// initialization starts with the plain login flow.
		CallbackDispatcher.setGameUserLogin(null);
		CallbackDispatcher.setInitListener(listener);

		IoUtil.init(GameConfig.context);

		// Startup is handed to SdkInitializer, and its outcome is expected through the init
		// listener registered just above, which is why that listener is set first.
		SdkInitializer.start();
	}

	/**
	 * 用户登录 （非游戏账户登录）
	 * @param context ： 应用程序上下文
	 * @param listener ： 登录的回调监听器
	 * @throws UCCallbackListenerNullException
	 */
	public void login(Context context, UCCallbackListener listener)
			throws UCCallbackListenerNullException {
		Logger.trace("login", "enter", "");

		if (listener == null) {
			throw new UCCallbackListenerNullException("登录回调侦听器（listener）为空！");
		}

		GameConfig.context = context;
		// The listener is registered before the state checks so that the -10 failures below have a
		// listener to notify.
		CallbackDispatcher.setLoginListener(listener);

		if (!GameConfig.initialized) {
			Logger.error(TAG, "login", "在未成功初始化的状态下调用 login 方法！");
			CallbackDispatcher.notifyLogin(-10, "没有进行初始化，请在初始化成功再调用登录功能！");
			return;
		}

		// Clearing the delegate makes this overload use the plain account flow even if the
		// game-account overload was called earlier.
		CallbackDispatcher.setGameUserLogin(null);
		// An empty login URL means initialization did not deliver the server's "ucid" address; the
		// caller gets -10, the same code as not initialized.
		String loginUrl = ServerConfig.getUrl("ucid");
		if (loginUrl == null || loginUrl.length() <= 0) {
			Logger.error(TAG, "login", "登录调用时 SDK Server 登录服务的URL为空，需检查初始化是否存在问题！");
			CallbackDispatcher.notifyLogin(-10,
					"初始化时获取的登录地址为空,需要检查SDK Server接口返回！");
			return;
		}
		PageNavigator.open("login");
	}

	/**
	 * 用户登录 （游戏账户登录）
	 * @param context ： 应用程序上下文
	 * @param listener ： 对外回调接口
	 * @param gameUserLogin ： 调起SDK登录的回调接口
	 * @param args ： 扩展参数（可为空）
	 * @throws UCCallbackListenerNullException
	 */
	public void login(Context context, UCCallbackListener listener, IGameUserLogin gameUserLogin, String args)
			throws UCCallbackListenerNullException {

		Logger.trace("login", "enter", "");

		if (listener == null) {
			throw new UCCallbackListenerNullException("登录回调侦听器（listener）为空！");
		}

		if (gameUserLogin == null) {
			throw new UCCallbackListenerNullException("游戏帐户登录接口为空！");
		}

		GameConfig.context = context;
		CallbackDispatcher.setLoginListener(listener);
		// The delegate is stored before the checks, so it stays registered even when the call ends
		// early with -10.
		CallbackDispatcher.setGameUserLogin(gameUserLogin);

		if (!GameConfig.initialized) {
			Logger.error(TAG, "login(gameuser)", "在未成功初始化的状态下调用 login 方法！");
			CallbackDispatcher.notifyLogin(-10, "没有进行初始化，请在初始化成功再调用登录功能！");
			return;
		}

		String loginUrl = ServerConfig.getUrl("ucid");
		if (loginUrl == null || loginUrl.length() <= 0) {
			Logger.error(TAG, "login(gameuser)", "登录调用时 SDK Server 登录服务的URL为空，需检查初始化是否存在问题！");
			CallbackDispatcher.notifyLogin(-10,
					"初始化时获取的登录地址为空，需要检查SDK Server接口返回！");
			return;
		}
		// The extra args are stored only after every check passes, just before the login page
		// opens.
		GameConfig.gameUserLoginArgs = args;
		PageNavigator.open("login");

	}


	/**
	 * 充值
	 * @param context ： 应用程序上下文
	 * @param payInfo ： 充值信息参数
	 * @param listener ： 充值回调接口
	 * @throws UCCallbackListenerNullException
	 */
	public void pay(Context context, PaymentInfo payInfo,
					UCCallbackListener listener) throws UCCallbackListenerNullException {
		Logger.trace("pay", "enter", "");

		if (listener == null) {
			throw new UCCallbackListenerNullException("充值回调侦听器（listener）为空！");
		}

		GameConfig.context = context;
		// Failures report -10 for not initialized or for an empty "pay" URL, and -11 for not
		// logged in, each with a null OrderInfo.
		CallbackDispatcher.setPayListener(listener);

		if (!GameConfig.initialized) {
			Logger.error(TAG, "pay", "在未成功初始化的状态下调用 pay 方法！");
			CallbackDispatcher.notifyPay(-10, (OrderInfo) null);
			return;
		}

		if (!GameConfig.loggedIn) {
			Logger.error(TAG, "pay", "在未成功登录的状态下调用 pay 方法！");
			CallbackDispatcher.notifyPay(-11, (OrderInfo) null);
			return;
		}

		String payUrl = ServerConfig.getUrl("pay");
		if (payUrl == null || payUrl.length() <= 0) {
			Logger.error(TAG, "pay", "充值调用时 SDK Server 支付服务的URL为空，需检查初始化是否存在问题！");
			CallbackDispatcher.notifyPay(-10, (OrderInfo) null);
			return;
		}

		// The payment info is stored even when it is null; the page opened below reads it from
		// GameConfig.
		GameConfig.paymentInfo = payInfo;

		if (payInfo != null && GameConfig.gameParamInfo != null) {
			// A non-zero server id in the payment overrides the game's configured one. For
			// example, a payment with server id 5 sets gameParamInfo's server id to 5, while 0
			// leaves it unchanged.
			if (GameConfig.paymentInfo.getServerId() != 0) {
				GameConfig.gameParamInfo.setServerId(GameConfig.paymentInfo.getServerId());
			}
		}

		PageNavigator.open("pay");
	}

	/**
	 * 个人中心
	 * @param context ： 应用程序上下文
	 * @param listener ： 个人中心回调接口
	 * @throws UCCallbackListenerNullException
	 */
	public void enterUserCenter(Context context, UCCallbackListener listener)
			throws UCCallbackListenerNullException {
		Logger.trace("userCenter", "enter", "");

		if (listener == null) {
			throw new UCCallbackListenerNullException("个人中心回调侦听器（listener）为空！");
		}

		GameConfig.context = context;
		CallbackDispatcher.setUserCenterListener(listener);

		// Not initialized gives -10; initialized but not logged in gives -11. Only when both
		// checks pass does the user center page open.
		if (!GameConfig.initialized) {
			Logger.error(TAG, "enterUserCenter", "在未成功初始化的状态下调用 enterUserCenter 方法！");
			CallbackDispatcher.notifyUserCenter(-10, "没有进登录，请在登录成功后再调用登录功能！");
		} else {
			if (!GameConfig.loggedIn) {
				Logger.error(TAG, "enterUserCenter", "在未成功登录的状态下调用 enterUserCenter 方法！");
				CallbackDispatcher.notifyUserCenter(-11, "没有进登录，请在登录成功后再调用个人中心功能！");
				return;
			}
			PageNavigator.open("userCenter");
		}

	}

	/**
	 * 个人中心 含有额外数据ExInfo参数
	 * @param context ： 应用程序上下文
	 * @param listener ： 个人中心回调接口
	 * @throws UCCallbackListenerNullException
	 */
	public void enterUserCenter(Context context, UCCallbackListener listener, ExInfo exInfo)
			throws UCCallbackListenerNullException {

		// The ExInfo is attached before the delegated call validates the listener, so it is kept
		// even if that call throws. When gameParamInfo is null, exInfo is dropped.
		if (GameConfig.gameParamInfo != null) {
			GameConfig.gameParamInfo.setExInfo(exInfo);
		}

		this.enterUserCenter(context, listener);
	}

	/**
	 * 获取当前会话ID
	 */
	public String getSid() {
		// Returns whatever session id GameConfig currently holds; nothing in this class assigns
		// it.
		return GameConfig.sid;
	}

	/**
	 * 查询uc vip
	 * @param context ： 应用程序上下文
	 * @param listener ： 查询回调接口
	 * @throws UCCallbackListenerNullException
	 */
	public void getUCVipInfo(Context context, UCCallbackListener listener)
			throws UCCallbackListenerNullException {

		Logger.trace("getUCVipInfo", "enter", "");

		if (listener == null) {
			throw new UCCallbackListenerNullException(
					"是否会员接口回调侦听器（listener）为空！");
		}

		GameConfig.context = context;

		CallbackDispatcher.setVipInfoListener(listener);

		// Failures pass a null result with -10 (not initialized) or -11 (not logged in); otherwise
		// VipLoader reports through the stored listener.
		if (!GameConfig.initialized) {
			Logger.error(TAG, "getUCVipInfo", "在未成功初始化的状态下调用 getUCVipInfo 方法！");
			CallbackDispatcher.notifyVipInfo(-10, null);
			return;
		}

		if (!GameConfig.loggedIn) {
			Logger.error(TAG, "getUCVipInfo", "在未成功登录的状态下调用 getUCVipInfo 方法！");
			CallbackDispatcher.notifyVipInfo(-11, null);
			return;
		}

		VipLoader.loadVipInfo(context);
	}

	/**
	 * 查询uc vip（同 getUCVipInfo）
	 * @param context ： 应用程序上下文
	 * @param listener ： 查询回调接口
	 * @throws UCCallbackListenerNullException
	 */
	public void getVipInfo(Context context, UCCallbackListener listener)
			throws UCCallbackListenerNullException {
		// Same behaviour as getUCVipInfo, including its listener and state checks.
		this.getUCVipInfo(context, listener);
	}

	/**
	 * 查询所在游戏区的好友信息
	 * @param context ： 应用程序上下文
	 * @param searchType : 查询类型
	 * @param offset ： 偏移量
	 * @param num ： 请求的好友信息数量
	 * @param listener ： 查询回调接口
	 * @throws UCCallbackListenerNullException
	 */
	public void getUCZoneFriendList(Context context, int searchType, int offset, int num,
									UCCallbackListener listener) throws UCCallbackListenerNullException {
		Logger.trace("getUCZoneFriendList", "enter", "");

		if (listener == null) {
			throw new UCCallbackListenerNullException(
					"好友关系回调侦听器（listener）为空！");
		}

		GameConfig.context = context;
		CallbackDispatcher.setFriendListListener(listener);

		if (!GameConfig.initialized) {
			Logger.error(TAG, "getUCZoneFriendList", "在未成功初始化的状态下调用 getUCZoneFriendList 方法！");
			CallbackDispatcher.notifyFriendList(-10, null);
			return;
		}

		if (!GameConfig.loggedIn) {
			Logger.error(TAG, "getUCZoneFriendList", "在未成功登录的状态下调用 getUCZoneFriendList 方法！");
			CallbackDispatcher.notifyFriendList(-11, null);
			return;
		}

		// searchType, offset and num are passed to FriendListLoader unchecked.
		FriendListLoader.load(context, searchType, offset, num);
	}

	/**
	 * 判断当前用户是否为UC会员
	 * @param context ： 应用程序上下文
	 * @param listener ： 是否会员回调接口
	 * @throws UCCallbackListenerNullException
	 */
	public void isUCVip(Context context, UCCallbackListener listener)
			throws UCCallbackListenerNullException {
		Logger.trace("isUCVip", "enter", "");

		if (listener == null) {
			throw new UCCallbackListenerNullException(
					"是否会员接口回调侦听器（listener）为空！");
		}

		GameConfig.context = context;

		CallbackDispatcher.setIsVipListener(listener);

		if (!GameConfig.initialized) {
			Logger.error(TAG, "isUCVip", "在未成功初始化的状态下调用 isUCVip 方法！");
			// Failure paths report false together with the error code, so the game must check the
			// code before trusting the boolean.
			CallbackDispatcher.notifyIsVip(-10, false);
			return;
		}

		if (!GameConfig.loggedIn) {
			Logger.error(TAG, "isUCVip", "在未成功登录的状态下调用 isUCVip 方法！");
			CallbackDispatcher.notifyIsVip(-11, false);
			return;
		}

		VipLoader.checkVip(context);
	}

	/**
	 * 判断当前用户是否为UC会员
	 * @param context ： 应用程序上下文
	 * @param listener ： 是否会员回调接口
	 * @throws UCCallbackListenerNullException
	 */
	public void isVip(Context context, UCCallbackListener listener)
			throws UCCallbackListenerNullException {
		// Same behaviour as isUCVip.
		this.isUCVip(context, listener);
	}

	/**
	 * 提交额外数据。
	 *
	 * @param floatID
	 * @param args
	 *            扩展数据
	 */
	public void submitExtendData(String floatID, JSONObject args) {
		// Unlike the calls above, this one has no initialization or login check and is forwarded
		// as is.
		ExtendDataReporter.submit(floatID, args);
	}

	/**
	 * 设置日志输出等级。
	 *
	 * @param level
	 *            Log 日志输出等级。
	 */
	public void setLogLevel(UCLogLevel level) {
		// Can be called at any time; initSDK also applies its own level, replacing one set
		// earlier.
		Logger.setLevel(level);
	}

	/**
	 * 设置调试模式下使用的服务器地址。
	 */
	public void setAlternateDebugHost(String host) {
		// Stored in ServerConfig, where server URL lookups such as getUrl are made.
		ServerConfig.setAlternateDebugHost(host);
	}

	/**
	 * 设置调试配置。
	 *
	 * @param debugConfigJson
	 */
	public void setDebugConfig(JSONObject debugConfigJson) {
		// The JSON is passed straight to UiRexController without checks here.
		UiRexController.applyDebugConfig(debugConfigJson);
	}

	/**
	 * 设置界面风格。
	 *
	 * @param uiStyle
	 */
	public void setUIStyle(UCUIStyle uiStyle) {
		// Only stores the style in GameConfig; nothing here applies it to pages that are already
		// open.
		GameConfig.uiStyle = uiStyle;
	}

}
