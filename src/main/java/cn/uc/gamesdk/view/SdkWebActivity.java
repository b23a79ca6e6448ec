/*
 * Hosts the SDK screens in a bridged web view and chooses what to show from the activity_work_type
 * extra. onCreate either runs a UI resource update and closes, or calls enterSdkUI, which loads an
 * H5 page resolved from an entry key or shows a native page. onNewIntent reuses the running
 * activity the same way but loads the page straight away, skipping the resource check. Before the
 * first web load, the UI resources are either awaited or checked in the background, and the page
 * loads from the resulting callback. topBar builds a back button, a return-to-game button and a
 * title that setUIStyle can restyle from JSON, and finish reports a cancelled result and clears
 * shared GameConfig and logging state.
 */
package cn.uc.gamesdk.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.uc.gamesdk.core.CallbackDispatcher;
import cn.uc.gamesdk.core.DisplayUtil;
import cn.uc.gamesdk.core.GameConfig;
import cn.uc.gamesdk.core.ResultCallback;
import cn.uc.gamesdk.bridge.WebBridge;
import cn.uc.gamesdk.logic.ui.RexVerifier;
import cn.uc.gamesdk.c.ui.UiRexController;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.service.CommonService;

import org.json.JSONObject;

public class SdkWebActivity extends WebBridge {

	private static final String LOG_TAG = "SdkWebActivity";

	public static final String SDK_REX_ACTION = "rex_action";
	public static final int SDK_REX_ACTION_INIT = 1;
	public static final int SDK_REX_ACTION_UPDATE = 2;

	public static final String ACTIVITY_WORK_TYPE = "activity_work_type";
	public static final int ACTIVITY_WORK_TYPE_REX_UPDATE = 1;
	public static final int ACTIVITY_WORK_TYPE_WEBVIEW = 2;
	public static final int ACTIVITY_WORK_TYPE_WEBVIEW_WAP_PAY = 3;
	public static final int ACTIVITY_WORK_TYPE_NATIVE_UI = 4;

	public static final String STRING_UPDATING = "正在更新";
	public static final String STRING_LOADING = "正在加载";

	/**
	 * Read from the intent extras in onCreate and enterSdkUI; isToWapPay also depends on it.
	 */
	private int workType;

	/**
	 * Entry key resolved to a page URL. onPageFinished acts only when it is forget_pwd, and finish
	 * clears it.
	 */
	private String h5EntryKey;
	/**
	 * Business name from the extras: finish uses login, pay or userCenter to choose which exit to
	 * report, and isToWapPay requires pay.
	 */
	private String uiBusiness;

	/**
	 * 返回游戏按钮
	 */
	private TopBarButton gameBackButton = null;

	/**
	 * TITLE
	 */
	private TextView titleView = null;

	/**
	 * 顶部bar
	 */
	private View topBarView = null;

	/**
	 * 返回按钮
	 */
	TopBarButton backButton;

	/**
	 * 是否保持“后退”按钮可见
	 */
	private boolean keepBackVisible = false;

	/**
	 * 进入UI的入口
	 */
	private void enterSdkUI(Intent intent, boolean fromNewIntent) {
		Bundle bundle = intent.getExtras();

		// Without extras, only the two keys are cleared, and sdkUiShowing and workType keep their
		// earlier values.
		if (bundle == null) {
			h5EntryKey = null;
			uiBusiness = null;
		} else {
			// Stays true until finish resets it.
			GameConfig.sdkUiShowing = true;

			workType = bundle.getInt(ACTIVITY_WORK_TYPE);

			h5EntryKey = bundle.getString("h5EntryKey");
			uiBusiness = bundle.getString("uiBusiness");

			NativeUiManager.reset();

			if (workType == ACTIVITY_WORK_TYPE_WEBVIEW) {
				// A new intent loads at once and passes no bundle, so the wap-pay branch in
				// loadUrlByH5EntryKey is not taken from here.
				if (fromNewIntent) {
					loadUrlByH5EntryKey(h5EntryKey, null);
				} else {
					// 自动检查Rex资源，详见loadUIHtmlByEntryKey
					loadUrlByH5EntryKeyAfterCheckRex(bundle);
				}
			} else if (workType == ACTIVITY_WORK_TYPE_NATIVE_UI) {
				// The web content is cleared before the native page is shown; nativePageId reads 0
				// when absent.
				clearWebview();

				NativeUiManager.showPage(bundle.getInt("nativePageId"), this);

			} else {
				// Any other work type is only logged, and nothing is loaded.
				Logger.debug(LOG_TAG, "onCreate", "soucepageinfo = " + CommonService.currentNativeSourcePageInfo);
			}
		}
	}

	final void loadUrlByH5EntryKey(String entryKey, Bundle bundle) {
		String url = UiRexController.resolvePath(entryKey);
		Logger.debug(LOG_TAG, "onCreate", "进入界面，界面入口key=" + entryKey + "，界面url=" + url);

		// Wap pay needs both isToWapPay and a non-null bundle; otherwise the resolved URL is
		// loaded as is.
		if (isToWapPay(url) && bundle != null) {
			toLoadWapPay(bundle);
		} else {
			loadUrl(url);
		}
	}

	private void loadUrlByH5EntryKeyAfterCheckRex(Bundle bundle) {
		Logger.debug(LOG_TAG, "loadUIHtmlByEntryKey", "是否正在下载：" + UiRexController.isInitializing()
				+ ", 下载使用的更新频率：" + UiRexController.initState);

		if (UiRexController.isInitializing() && UiRexController.initState == 0) {
			// 正在检查积分包下载，类型为不更新时，阻塞等待界面加载
			loadUrlByH5EntryKeyAfterWaitForRexDownUnzip(bundle);
		} else {
			// 非正在检查积分包下载，或者类型为定期或强制更新时，开启后台检查更新
			loadUrlByH5EntryKeyAfterCheckRexUpdate(bundle);
		}
	}

	private void loadUrlByH5EntryKeyAfterCheckRexUpdate(final Bundle bundle) {
		// Copied into a final local so the callback loads the key held at this call, even if
		// h5EntryKey changes before the download ends.
		final String entryKey = h5EntryKey;

		// 界面加载
		initWebUI();
		// 通过mHandler显示加载提示
		Message.obtain(mHandler, PROGRESS_UPDATE, Integer.valueOf(20)).sendToTarget();
		// The page loads only inside the callback, after the background check completes, and the
		// spinner is stopped first.
		UiRexController.downloadInBackground(UiRexController.isFinished(), new ResultCallback() {
			@Override
			public void onResult(Object result) {
				spinnerStop();
				loadUrlByH5EntryKey(entryKey, bundle);
			}
		});
	}

	/**
	 * 界面更新阻塞等待下载（界面更新频率为：不更新，去进行界面完整性检查）
	 */
	private void loadUrlByH5EntryKeyAfterWaitForRexDownUnzip(final Bundle bundle) {
		// Blocks the screen behind a spinner until the download listener fires.
		spinnerStart(STRING_UPDATING, 1);
		final String entryKey = h5EntryKey;

		UiRexController.setDownloadListener(new ResultCallback() {
			public void handleResult(Boolean result) {
				// If the download succeeded but the resources fail verification, they are reset
				// and the entry table rebuilt before loading. A failed download skips this step
				// and still loads the page.
				if (result && !RexVerifier.isValid(UiRexController.isFinished())) {
					UiRexController.resetResource(UiRexController.isFinished());
					UiRexController.initUiHtmlEntry();
				}

				spinnerStop();

				loadUrlByH5EntryKey(entryKey, bundle);
			}

			@Override
			public void onResult(Object result) {
				// The result must be a Boolean, because handleResult unboxes it.
				handleResult((Boolean) result);
			}
		});
	}

	@Override
	public void finish() {
		super.finish();

		NativeUiManager.reset();
		// 退出当前页面时，通知登录、充值和用户中心的退出结果
		if ("login".equals(uiBusiness)) {
			// Codes sent: -600 for a login exit, -500 with no order for a pay exit, and 0 for a
			// user-centre exit. At most one matches, since uiBusiness holds a single value.
			CallbackDispatcher.notifyLogin(-600, "登录退出");
		}
		if ("pay".equals(uiBusiness)) {
			CallbackDispatcher.notifyPay(-500, (OrderInfo) null);
		}
		if ("userCenter".equals(uiBusiness)) {
			CallbackDispatcher.notifyUserCenter(0, "");
		}
		// Callback state and the log are reset only after the notifications above have been sent.
		CallbackDispatcher.reset();
		Logger.flush();
		Logger.close();
		// Global UI state is cleared so the next SDK screen starts without the previous source
		// page or showing flag.
		CommonService.currentNativeSourcePageInfo = null;
		GameConfig.sdkUiShowing = false;
		h5EntryKey = null;
	}

	public boolean isToWapPay(String url) {
		// True only for the pay business, an http or https URL, a stored payment amount above zero
		// and the wap-pay work type. For example, an amount of 0 sends the URL to loadUrl instead.
		return (url != null && "pay".equals(uiBusiness) && (url.startsWith("http:") || url.startsWith("https:"))
				&& (GameConfig.paymentInfo != null && GameConfig.paymentInfo.getAmount() > 0)
				&& workType == ACTIVITY_WORK_TYPE_WEBVIEW_WAP_PAY);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.debug(LOG_TAG, "onCreate", "soucepageinfo = " + CommonService.currentNativeSourcePageInfo);

		if (savedInstanceState != null) {
			// State saved by onSaveInstanceState is restored before any config is used.
			GameConfig.restoreState(savedInstanceState);
		}

		GameConfig.appContext = getApplicationContext();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Missing extras become an empty bundle, so workType reads 0 and the flow goes to
		// enterSdkUI.
		if (bundle == null) {
			bundle = new Bundle();
		}

		workType = bundle.getInt(ACTIVITY_WORK_TYPE);
		// An update run never shows a UI, because rexFrontUpdateUI finishes the activity when it
		// is done.
		if (workType == ACTIVITY_WORK_TYPE_REX_UPDATE) {
			rexFrontUpdateUI(bundle);
		} else {
			enterSdkUI(intent, false);
		}
	}

	@Override
	public void onDestroy() {
		// The spinner and shared view resources are released before the base class tears down.
		spinnerStop();
		ViewResources.release();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The log is flushed before the base class handles the back key.
			Logger.flush();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		enterSdkUI(intent, true);
	}

	@Override
	public void onPageFinished(String url) {
		// Only the forget_pwd entry is handled; for every other entry, or a null URL, the base
		// handler is not called.
		if (url == null || !"forget_pwd".equals(h5EntryKey)) {
			return;
		}

		// An http findPasswd.html page whose URL has no fragment clears the bridge history before
		// base handling.
		if (url.startsWith("http:") && url.indexOf("findPasswd.html") >= 0 && url.indexOf("#") < 0) {
			clearBridgeHistory();
		}

		super.onPageFinished(url);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		GameConfig.restoreState(savedInstanceState);
		GameConfig.appContext = getApplicationContext();
		// After global state is restored, a recreated instance closes itself, which also runs the
		// exit notifications in finish for the current uiBusiness.
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved here so onCreate or onRestoreInstanceState can bring GameConfig back.
		GameConfig.saveState(outState);
	}

	@Override
	public synchronized void onUpdateWebviewHistory() {
		// Once setUIStyle sets keepBackVisible, history updates no longer change the button.
		// Enabling it is posted to the UI thread because it changes a view.
		if (backButton != null && !keepBackVisible) {
			runOnUiThread(new Runnable() {
				public void run() {
					backButton.setEnabled(true);
				}
			});
		}
	}

	public void rexFrontUpdateUI(Bundle bundle) {
		int rexAction = bundle.getInt(SDK_REX_ACTION);
		spinnerStart("正在更新", 1);

		// A rexAction equal to SDK_REX_ACTION_INIT requests an init; any other value, including
		// the default 0, does not.
		UiRexController.initInBackground(rexAction == SDK_REX_ACTION_INIT, UiRexController.isFinished(),
				new ResultCallback() {
					@Override
					public void onResult(Object result) {
						spinnerStop();
						// The activity finishes whatever the result, since this mode only updates
						// resources.
						finish();
					}
				});
	}

	public void setUIStyle(JSONObject style) {

		// topBar() must have created the views first. Each key is applied only when present, and
		// Color.parseColor throws IllegalArgumentException on an unparsable colour.
		if (style.has("topBar")) {
			JSONObject topBar = style.optJSONObject("topBar");
			if (topBar.has("visible")) {
				if (topBar.optBoolean("visible")) {
					topBarView.setVisibility(View.VISIBLE);
				} else {
					topBarView.setVisibility(View.GONE);
				}
			}
			if (topBar.has("text")) {
				String text = topBar.optString("text", "");
				titleView.setText(text);
			}
			if (topBar.has("backgroundColor")) {
				String color = topBar.optString("backgroundColor", "");
				topBarView.setBackgroundColor(Color.parseColor(color));
			}
		}

		if (style.has("topBarBtnBackPage")) {
			JSONObject backPage = style.optJSONObject("topBarBtnBackPage");
			backButton.applyStyle(backPage);

			if (backPage.has("visible")) {
				// The enabled state after applyStyle, not the JSON value, controls history back
				// and, when visiblePersist is present, keyboard back exit.
				boolean backVisible = backButton.isEnabled();
				super.setBackHistroyEnable(backVisible);
				if (backPage.has("visiblePersist")) {
					super.setKeyboardBackExitEnable(backVisible);
					// When true, onUpdateWebviewHistory stops enabling the back button.
					keepBackVisible = backPage.optBoolean("visiblePersist");
				}
			}
		}

		if (style.has("topBarBtnBackGame")) {
			JSONObject backPage = style.optJSONObject("topBarBtnBackGame");
			gameBackButton.applyStyle(backPage);
		}
	}

	public void toLoadWapPay(Bundle bundle) {
		spinnerStart(STRING_LOADING, 1); // Loading...
		// A new thread posts the spinner's removal back to the UI thread, so the spinner shown
		// above is dismissed on a later UI pass.
		new Thread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						spinnerStop();
					}
				});
			}
		}).start();
	}

	/**
	 * 顶部条
	 */
	@Override
	protected View topBar() {
		// 顶部颜色背景
		int topbarColor = Color.parseColor("#2C2C2C");
		int topbarBtnHeight = DisplayUtil.dipToPx(28);

		final RelativeLayout topbar = new RelativeLayout(this);
		topbar.setBackgroundColor(topbarColor);
		// 实例化一个布局参数
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// 靠左对齐
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		// SDK levels above 3 centre the button vertically; older levels use a fixed top margin
		// instead.
		if (Integer.valueOf(Build.VERSION.SDK).intValue() > 3) {
			buttonParams.setMargins(13, 0, 0, 0);
			buttonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		} else {
			buttonParams.setMargins(13, 13 - 4, 0, 0);
		}

		backButton = new TopBarButton(this);
		backButton.setText("后退");
		backButton.setHeight(topbarBtnHeight);
		// Starts disabled until onUpdateWebviewHistory enables it as web history changes.
		backButton.setEnabled(false);
		backButton.setContentHeight(topbarBtnHeight - 10);

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SdkWebActivity.this.onBack();
			}
		});

		// A layout pass is requested after the current UI work, once the children have been added.
		topbar.post(new Runnable() {
			public void run() {
				topbar.requestLayout();
			}
		});
		topbar.addView(backButton, buttonParams);

		buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		// 靠右对齐
		if (Integer.parseInt(Build.VERSION.SDK) > 3) {
			buttonParams.setMargins(0, 0, 13, 0);
			buttonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		} else {
			buttonParams.setMargins(0, 5, 13, 0);
		}
		gameBackButton = new TopBarButton(this);
		gameBackButton.setText("返回游戏");
		// When a native source page is recorded, the label names that page's title instead of the
		// game.
		JSONObject sourcePageInfo = CommonService.currentNativeSourcePageInfo;
		if (sourcePageInfo != null) {
			gameBackButton.setText("返回" + sourcePageInfo.optString("pageTitle"));
		}

		gameBackButton.setHeight(topbarBtnHeight);

		topbar.addView(gameBackButton, buttonParams);

		gameBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Unlike the back button, which calls onBack(), this one calls onBack(true).
				SdkWebActivity.this.onBack(true);
			}
		});

		// 文字标题
		int titlePadding = DisplayUtil.dipToPx(3);
		titleView = new TextView(this);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setText("UC游戏");
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f);
		titleView.setPadding(0, titlePadding, 0, titlePadding);

		// 实例化一个布局参数
		RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		if (Integer.parseInt(Build.VERSION.SDK) > 3) {
			titleParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		} else {
			titleParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			titleParam.setMargins(0, 5, 0, 0);
		}

		// Added on every SDK level, so the title is also centred in the parent on older versions.
		titleParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		topbar.addView(titleView, titleParam);
		// Kept so setUIStyle can later change the bar's visibility and colour.
		topBarView = topbar;

		return topBarView;
	}

}
