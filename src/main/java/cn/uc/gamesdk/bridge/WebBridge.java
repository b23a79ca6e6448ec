/*
 * Hosts an SDK web page in a full-screen activity and routes every navigation, back step and cache
 * action through one web view. initWebUI must run first: initUI builds the layout and the web
 * view, then initNOUILogic creates the BridgeController around that view and the CallbackServer.
 * loadUrl sends null, javascript:, local, white-listed and blocked URLs down separate branches,
 * each posted to the UI thread. Back steps tell the page where it is going before calling goBack,
 * and then report the history change from a shared timer. lifecycleState decides whether pause and
 * resume touch the web view's timers, and static helpers clear disk and memory caches even when no
 * web view exists.
 */
package cn.uc.gamesdk.bridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import cn.uc.gamesdk.bridge.api.BridgeController;
import cn.uc.gamesdk.bridge.api.BridgeHost;
import cn.uc.gamesdk.cache.CacheSettings;
import cn.uc.gamesdk.common.AsyncRunner;
import cn.uc.gamesdk.common.GlobalState;
import cn.uc.gamesdk.common.UiHelper;
import cn.uc.gamesdk.core.DisplayUtil;
import cn.uc.gamesdk.core.GameConfig;
import cn.uc.gamesdk.i.http.HttpConnection;
import cn.uc.gamesdk.log.SdkLogger;
import cn.uc.gamesdk.util.StringUtil;
import cn.uc.gamesdk.view.LoadingDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class WebBridge extends Activity implements BridgeHost {
    public static final String CLASS_NAME = "WebBridge";
    /**
     * Used both as the only message code ProgressHandler acts on and as the starting value of
     * progressValue.
     */
    public static final int PROGRESS_UPDATE = 0;
    /**
     * Converted to pixels with DisplayUtil.dipToPx when the top bar is laid out.
     */
    public static final int TOP_BAR_HEIGHT_DIP = 35;
    public static final String LOADING_TIP_CONTENT = "正在加载";
    private static final String JAVASCRIPT_PREFIX = "javascript:";
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";
    /**
     * Menu.FIRST is 1, so the three items get ids 1, 2 and 3, and ids 1 and 2 are also passed on
     * as cache modes.
     */
    private static final int MENU_CLOSE_CACHE = Menu.FIRST;
    private static final int MENU_OPEN_CACHE = Menu.FIRST + 1;
    private static final int MENU_CLEAR_CACHE = Menu.FIRST + 2;
    /**
     * SpinnerShow tests the literal value 1, so the two must stay equal.
     */
    private static final int SPINNER_SHOW = 1;
    /**
     * The state moves from INIT to RUNNING on the first onResume and to FINISHED on finish or on a
     * back key that exits.
     */
    private static int STATE_INIT = 0;
    private static int STATE_RUNNING = 1;
    private static int STATE_FINISHED = 2;
    /**
     * Static, so it tracks the web view built by the latest initUI call of any instance;
     * WebViewCacheClear reads it.
     */
    public static WeakReference webViewRef = null;
    /**
     * Set when a memory cache clear is asked for before any web view exists; the next initUI
     * consumes and resets it.
     */
    static boolean pendingCacheClear = false;
    /**
     * One timer thread shared by all instances, so HistoryUpdateTask runs on that thread and not
     * on the UI thread.
     */
    private static final Timer backHistoryTimer = new Timer();

    /**
     * Null until initNOUILogic runs; sendJavascript drops scripts until then.
     */
    public CallbackServer callbackServer;
    protected BridgeController bridgeController;
    protected int progressValue = PROGRESS_UPDATE;
    protected int timeoutMs = 40000;
    /**
     * When true, onPause and onResume leave the web view's JavaScript timers running.
     */
    protected boolean keepTimersAlive = true;

    public RelativeLayout rootLayout;
    private View topBarView = null;
    protected WebViewClient webViewClient;
    protected BridgeWebView webView;


    /**
     * When false, backHistory does nothing and returns false, so onBack closes the page right
     * away.
     */
    private boolean backHistoryEnabled = true;
    /**
     * When false, a back key with no history left is consumed and the activity stays open.
     */
    private boolean keyboardBackExitEnabled = true;
    /**
     * Filled by UrlLoader, HttpPageLoader and pushUrl; clearBridgeHistory cuts it down to the
     * current URL.
     */
    public Stack urls = new Stack();
    /**
     * Set on the calling thread before the load is posted, and not changed by back steps.
     */
    public String currentUrl = null;

    BridgeProgressBar progressBar = null;
    private int lifecycleState = STATE_INIT;

    /**
     * With days of 0, any file last modified before now is deleted.
     */
    public static void clearCache(Context context, int days) {
        clearCacheFolder(context.getCacheDir(), days);
    }

    // Deletes files older than the given number of days and returns how many were removed.
    static int clearCacheFolder(File file, int days) {
        int i = 0;
        // A null or non-directory argument deletes nothing and returns 0.
        if (file == null || !file.isDirectory()) return i;
        try {
            // listFiles returns null on an I/O error; the length read then throws, and the catch
            // below logs it.
            File[] files = file.listFiles();
            int len = files.length;
            for (int j = 0; j < len; j++) {
                File child = files[j];
                // Children are handled before their parent is tested, so a directory emptied here
                // can then be deleted itself, since delete fails on a non-empty directory.
                if (child.isDirectory())
                    i += clearCacheFolder(child, days);
                // 86400000 is the milliseconds in a day, and the long literal keeps the product
                // from overflowing int; for days=2 the cutoff is now minus 172,800,000 ms. delete
                // is only tried on old files, and the count rises only when it succeeds.
                if ((child.lastModified() < new Date().getTime() - days * 86400000L && child.delete()))
                    i++;
            }
        } catch (Exception e) {
            // The count of files already deleted is still returned after a failure.
            Log.e("WebBridge", String.format("Failed to clean the cache, error %s", new Object[]{e.getMessage()}));
        }
        return i;
    }

    public static void clearWebviewCache(Context context) {
        // The application context gives the app-wide cache directory and databases, whichever
        // activity calls this.
        Context appContext = context.getApplicationContext();
        clearCache(appContext, 0);
        appContext.deleteDatabase("webview.db");
        appContext.deleteDatabase("webviewCache.db");
    }

    private void loadUrlIntoView(String url) {
        if (url == null) {
            runOnUiThread(new EmptyUrlSpinnerStop(this, this));
            UiHelper.showMessage("Url为空");
        } else {
            if (url.startsWith(JAVASCRIPT_PREFIX)) {
                SdkLogger.debug("WebBridge", "onCreate", "WebBridge.loadUr = " + url);
                runOnUiThread(new JavascriptLoader(this, this, url));
            } else if (!url.startsWith(HTTP_PREFIX) && !url.startsWith(HTTPS_PREFIX) || isUrlWhiteListed(url)) {
                currentUrl = url;
                if (!url.startsWith(JAVASCRIPT_PREFIX)) {
                    SdkLogger.debug(CLASS_NAME, "loadUrlIntoView", String.format("WebBridge: url=%s", new Object[]{url}));
                }
                runOnUiThread(new UrlLoader(this, this, url));
            } else {
                // A blocked URL is neither loaded nor pushed on the stack, and currentUrl keeps
                // its old value.
                runOnUiThread(new BlockedUrlSpinnerStop(this, this));
                UiHelper.showMessage("Url=" + url + ", 访问被禁止");
            }
        }
    }

    public static void toClearWebviewRAMCacheOnce() {
        // Posted to the shared UI handler so it works from any thread and without an activity
        // instance.
        GlobalState.uiHandler.post(new WebViewCacheClear());
    }

    /**
     * Returns true only when the web view actually stepped back. When back steps are enabled but
     * there is nothing to go back to, it returns false and still schedules the history update.
     */
    public boolean backHistory() {
        boolean wentBack = false;
        if (!backHistoryEnabled || webView == null) {
            SdkLogger.debug(CLASS_NAME, "backHistory", "Webbridge 返回历史没有生效");
        } else {
            if (webView.canGoBack()) {
                WebBackForwardList webBackForwardList = webView.copyBackForwardList();
                // The entry before the current index is the page goBack will show; with history
                // [A, B] at index 1 this is A.
                WebHistoryItem lastItem = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1);
                // tell the page which entry it is returning to
                this.webView.loadUrl("javascript:try{bridge.fireDocumentEvent('bridgebackhistory', {'historyToBack' : "
                        + JSONObject.quote(lastItem.getUrl()) + " }); }catch(e){console.log(e);};");
                // The event above is queued first, so the page that is still showing receives it.
                this.webView.goBack();
                wentBack = true;
            }
            // Delayed 100 ms on the shared timer.
            backHistoryTimer.schedule(new HistoryUpdateTask(this), 100L);
        }
        return wentBack;
    }

    public void onBack() {
        onBack(false);
    }

    // Goes one page back; with no page left, or when asked to return to the game, closes the SDK page.
    public void onBack(boolean toGame) {
        // The || short-circuits, so with toGame true no history step is taken before finishing.
        if (toGame || !backHistory()) {
            finish();
        }
    }

    /**
     * Returns null here, so initUI adds no bottom view.
     */
    protected View bottomBar() {
        return null;
    }

    /**
     * Needs a web view, because webView is used without a null check. With currentUrl A, the stack
     * ends as [A] and the web view history is empty.
     */
    public void clearBridgeHistory() {
        urls.clear();
        webView.clearHistory();
        onUpdateWebviewHistory();
        if (currentUrl != null) {
            this.urls.push(currentUrl);
        }
    }

    public void clearWebview() {
        // The null assignment drops the reference, so later calls that test webView skip their
        // work.
        if (webView != null) destoryBridgeRes();
        webView = null;
    }

    public void destoryBridgeRes() {
        if (webView != null) {
            // Loading stops first, then the page gets its destroy event, and only then does
            // about:blank replace it, since the event can reach only the page still shown.
            this.webView.stopLoading();
            this.webView.loadUrl("javascript:try{bridge.require('bridge/channel').onDestroy.fire();}catch(e){console.log('exception firing destroy event from native');};");
            this.webView.loadUrl("about:blank");
        }
        if (bridgeController != null) {
            bridgeController.onDestroy();
        }
    }

    /**
     * The loading dialog is dismissed before the activity closes. The state is set to FINISHED so
     * a later onPause does not pause timers, and exceptions are logged instead of thrown.
     */
    public synchronized void finish() {
        try {
            LoadingDialog.dismissCurrent();
            this.lifecycleState = STATE_FINISHED;
            super.finish();
        } catch (Exception e) {
            SdkLogger.error(CLASS_NAME, "finish", "SDK INNER API call error", "ui异常", e);
        }
    }

    public Context getContext() {
        return this;
    }

    public String getCurrentDomain() {
        String domain;
        try {
            domain = new URL(this.currentUrl).getHost();
            if (StringUtil.isEmpty(domain))
                domain = "localhost";
            SdkLogger.debug("WebBridge", "getCurrentDomain", "domain = " + domain);
        } catch (MalformedURLException e) {
            SdkLogger.debug("WebBridge", "getCurrentDomain", "domain获取失败 ");
            domain = null;
        }
        return domain;
    }

    protected String getCurrentRealUrl() {
        // Reads the web view's own history, so it follows goBack steps that currentUrl does not.
        // It returns "" when there is no current item.
        WebHistoryItem currentItem = webView.copyBackForwardList().getCurrentItem();
        if (currentItem != null) {
            return currentItem.getUrl();
        }
        return "";
    }

    public Stack getUrls() {
        return urls;
    }

    public boolean hasBackHistory() {
        if (webView == null) {
            return false;
        }
        return webView.canGoBack();
    }

    /**
     * Each object is created only once, so repeated calls do nothing. The controller keeps the web
     * view present at creation, so this must run after initUI, which is the order initWebUI uses.
     */
    public void initNOUILogic() {
        if (bridgeController == null) {
            bridgeController = new BridgeController(this.webView, this);
            bridgeController.init();
        }
        if (callbackServer == null)
            callbackServer = new CallbackServer();
    }

    public void initUI() {
        // The root layout is reused across calls, but the web view and progress bar are built
        // again each time.
        if (rootLayout == null) {
            rootLayout = new RelativeLayout(this);
            rootLayout.setBackgroundColor(Color.WHITE);

        }
        setContentView(rootLayout);

        BridgeChromeClient client;
        // ECLAIR_MR1 is API 7 and HONEYCOMB is API 11; older devices get the base clients.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            client = new BridgeChromeClient7(this);
        } else {
            client = new BridgeChromeClient(this);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webViewClient = new BridgeWebViewClient11(this);
        } else {
            webViewClient = new BridgeWebViewClient(this);

        }
        webView = new BridgeWebView(this, client, webViewClient);

        webViewRef = new WeakReference(this.webView);
        // The weak reference is taken before setup, so a pending or later cache clear reaches this
        // view.
        webView.setup();

        if (pendingCacheClear) {
            webView.clearCache(false);
            pendingCacheClear = false;
        }
        topBarView = topBar();
        if (topBarView != null) {
            // The fixed id lets the web view and progress bar be placed BELOW the top bar.
            topBarView.setId(1);
            RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, DisplayUtil.dipToPx(TOP_BAR_HEIGHT_DIP));
            topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            rootLayout.addView(topBarView, topParams);
        }
        RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        if (topBarView != null) {
            bodyParams.addRule(RelativeLayout.BELOW, topBarView.getId());
        }
        rootLayout.addView(webView, bodyParams);

        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, DisplayUtil.dipToPx(4));
        // Added after the web view, so the 4 dip bar is drawn over the web view's top edge.
        this.progressBar = new BridgeProgressBar(this, null, android.R.attr.seekBarStyle);
        if (topBarView != null) {
            progressParams.addRule(RelativeLayout.BELOW, topBarView.getId());
        }
        rootLayout.addView(progressBar, progressParams);

        View bottomView = bottomBar();
        if (bottomView != null) {
            RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rootLayout.addView(bottomView, bottomParams);
        }
    }

    public void initWebUI() {
        // Calls initUI before initNOUILogic so the controller receives a built web view.
        SdkLogger.debug("WebBridge", "init", "WebBridge.init()");
        SdkLogger.profile("WebBridge", "initWebUI", "enter", "");
        initUI();
        initNOUILogic();
        SdkLogger.profile("WebBridge", "initWebUI", "cost", "");
    }

    public boolean isUrlWhiteListed(String url) {
        return TrustDomain.isUrlFromTrustDomain(url);
    }

    public void loadHttpUrlAsync(String url) {
        // The user agent is read on the calling thread, so the page fetch matches the web view's
        // own requests.
        String userAgent = webView.getSettings().getUserAgentString();
        spinnerStart(LOADING_TIP_CONTENT, SPINNER_SHOW);
        AsyncRunner.execute(new HttpPageLoader(this, userAgent, url, this));
    }

    public void loadUrl(String url) {
        loadUrlIntoView(url);
    }

    public void onCreate(Bundle bundle) {
        SdkLogger.debug("WebBridge", "onCreate", "WebBridge.onCreate()");
        super.onCreate(bundle);
        // Must run before any setContentView, which first happens later in initUI.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // ADJUST_RESIZE shrinks the window for the soft keyboard so page inputs stay visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().getDecorView().setDrawingCacheEnabled(true);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The cache menu exists only in debug mode.
        if (GameConfig.debugMode) {
            menu.add(0, MENU_CLOSE_CACHE, 1, "关闭缓存");
            menu.add(0, MENU_OPEN_CACHE, 2, "开启缓存");
            menu.add(0, MENU_CLEAR_CACHE, 3, "清空缓存");
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDestroy() {
        SdkLogger.debug("WebBridge", "onDestroy", "on Destroy call");
        destoryBridgeRes();
        super.onDestroy();
    }

    /**
     * Before initUI, all keys get default handling. With a web view, back first tries a history
     * step. With none left and exit allowed, the activity is marked FINISHED and default back
     * handling follows. With exit disabled the key returns true and is consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (webView == null) {
            handled = super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean result = backHistory();
            if (!result && keyboardBackExitEnabled) {
                lifecycleState = STATE_FINISHED;
                handled = super.onKeyDown(keyCode, event);
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    public void onLowMemory() {
        super.onLowMemory();
        SdkLogger.warn("WebBridge", "onLowMemory", "内存较低，请及时清理内存");
    }

    public boolean onOptionsItemSelected(MenuItem menu) {
        switch (menu.getItemId()) {
            case MENU_CLOSE_CACHE:
                // The menu id itself is passed as the cache mode, so mode values are 1 for close
                // and 2 for open.
                CacheSettings.setCacheMode(MENU_CLOSE_CACHE);
                break;
            case MENU_OPEN_CACHE:
                CacheSettings.setCacheMode(MENU_OPEN_CACHE);
                break;
            case MENU_CLEAR_CACHE:
                privateClearWebviewCache();
                break;
        }
        return super.onOptionsItemSelected(menu);
    }

    public void onPageFinished(String url) {

    }

    protected void onPause() {
        super.onPause();
        // pauseTimers acts on all web views in the process, so it is skipped while finishing and
        // when timers are kept alive.
        if (this.lifecycleState != STATE_FINISHED && this.webView != null && !this.keepTimersAlive)
            this.webView.pauseTimers();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public void onReceiveJsBridgeConfig(JSONObject jsonObject) {
    }

    public void onReceivedError(int errorCode, String description, String failingUrl) {
        String message;
        // Only a timeout gets the slow-network text, and every other error code gets the
        // no-response text.
        if (errorCode == WebViewClient.ERROR_TIMEOUT) {
            message = "网络加载较慢。如果有问题，请返回游戏后重试。";
        } else {
            message = "网络没有响应，请稍后再试。";
        }
        runOnUiThread(new LoadErrorNotice(this, this, message));
    }

    protected void onResume() {
        // Paired with the disable call in onStop.
        WebView.enablePlatformNotifications();
        super.onResume();
        // The first resume only marks the activity running, while later resumes also notify the
        // controller and restart timers paused in onPause.
        if (lifecycleState == STATE_INIT) {
            lifecycleState = STATE_RUNNING;
        } else if (webView != null) {
            if (bridgeController != null) {
                bridgeController.onResume(this.keepTimersAlive);
            }
            if (!keepTimersAlive) {
                webView.resumeTimers();
            }
        }
    }

    protected void onStop() {
        WebView.disablePlatformNotifications();
        super.onStop();
    }

    public void onUpdateWebviewHistory() {

    }

    public String peekAtUrlStack() {
        // Returns "" for an empty stack instead of letting peek throw EmptyStackException.
        int count = urls.size();
        String url = "";
        if (count > 0) {
            url = (String) urls.peek();
        }
        return url;
    }

    public void privateClearWebviewCache() {
        // Clears files, databases and the web view cache including disk files, the last only when
        // a web view exists.
        clearWebviewCache(this);
        if (webView != null)
            webView.clearCache(true);
    }

    public void pushUrl(String url) {
        urls.push(url);
    }

    public void sendJavascript(String script) {
        // Scripts sent before initNOUILogic are dropped, not queued.
        if (callbackServer != null) {
            callbackServer.sendJavascript(script);
        }
    }

    public void setBackHistroyEnable(boolean enable) {
        backHistoryEnabled = enable;
    }

    public void setKeyboardBackExitEnable(boolean enable) {
        keyboardBackExitEnabled = enable;
    }

    public void showWebPage(String url, boolean setting, boolean clearHistory, HashMap params) {
        SdkLogger.debug(CLASS_NAME, "showWebPage", String.format("showWebPage(%s, %b, %b, HashMap", url, setting, clearHistory));

        if (clearHistory) {
            clearBridgeHistory();
        }

        if (setting) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                SdkLogger.warn(CLASS_NAME, "showWebPage", "Error loading url " + url + e.getMessage());
            }
        } else if (url.startsWith("file://") || isUrlWhiteListed(url)) {
            if (clearHistory) {
                urls.clear();
            }
            loadUrl(url);
        } else {
            SdkLogger.debug(CLASS_NAME, "showWebPage", String.format("showWebPage: Cannot load URL into webview since it is not in white list.  Loading into browser instead. (URL=%s)", url));
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                SdkLogger.warn(CLASS_NAME, "showWebPage", "Error loading url " + url + e.getMessage());
            }
        }
    }

    public void spinnerStart(String text, int flag) {
        try {
            // Any flag other than SPINNER_SHOW posts a task that shows nothing.
            runOnUiThread(new SpinnerShow(this, this, text, flag));
        } catch (Exception e) {
            SdkLogger.warnError(CLASS_NAME, "spinnerStart", "加载菊花异常", e);
        }
    }

    public void spinnerStop() {
        try {
            runOnUiThread(new SpinnerDismiss(this, this));
        } catch (Exception e) {
            SdkLogger.warnError(CLASS_NAME, "spinnerStop", "加载菊花异常", e);
        }
    }

    /**
     * Returns null here, so initUI adds no top bar and the web view starts at the top.
     */
    protected View topBar() {
        return null;
    }

    /**
     * A click calls onBack(), which steps back in history or closes the page.
     */
    View.OnClickListener clickListener = new BackClickListener(this);
    /**
     * The Handler binds to the Looper of the thread that constructs the activity.
     */
    public Handler mHandler = new ProgressHandler(this);

    static final class BackClickListener implements View.OnClickListener {
        final WebBridge owner;

        BackClickListener(WebBridge owner) {
            this.owner = owner;
        }

        @Override
        public final void onClick(View view) {
            owner.onBack();
        }
    }

    /**
     * Messages with any other code, or with an obj that is not an Integer, are ignored.
     */
    static final class ProgressHandler extends Handler {
        final WebBridge owner;

        ProgressHandler(WebBridge owner) {
            this.owner = owner;
        }

        @Override
        public final void handleMessage(Message msg) {
            // PROGRESS_UPDATE carries the page progress (0..100); the bar hides once the page is done.
            if (msg.what == WebBridge.PROGRESS_UPDATE && msg.obj instanceof Integer) {
                owner.progressValue = ((Integer) msg.obj).intValue();
                if (owner.progressBar != null) {
                    owner.progressBar.setProgress(owner.progressValue);
                    owner.progressBar.setVisibility(owner.progressValue < 100 ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Each shown construction passes the same activity as owner and bridge.
     */
    static final class EmptyUrlSpinnerStop implements Runnable {
        final WebBridge owner;
        final WebBridge bridge;

        EmptyUrlSpinnerStop(WebBridge owner, WebBridge bridge) {
            this.owner = owner;
            this.bridge = bridge;
        }

        @Override
        public final void run() {
            // With no URL nothing is loaded, so the loading spinner ends here.
            bridge.spinnerStop();
        }
    }

    static final class JavascriptLoader implements Runnable {
        final WebBridge owner;
        final WebBridge bridge;
        final String url;

        JavascriptLoader(WebBridge owner, WebBridge bridge, String url) {
            this.owner = owner;
            this.bridge = bridge;
            this.url = url;
        }

        @Override
        public final void run() {
            // A javascript: URL runs in the current page and is not a history entry.
            if (bridge.webView != null) {
                bridge.webView.loadUrl(url);
            }
        }
    }

    static final class BlockedUrlSpinnerStop implements Runnable {
        final WebBridge owner;
        final WebBridge bridge;

        BlockedUrlSpinnerStop(WebBridge owner, WebBridge bridge) {
            this.owner = owner;
            this.bridge = bridge;
        }

        @Override
        public final void run() {
            // A URL outside the white list is not loaded, so the loading spinner ends here.
            bridge.spinnerStop();
        }
    }

    /**
     * The URL is pushed before loading and only while a web view exists, so a cleared view records
     * nothing.
     */
    static final class UrlLoader implements Runnable {
        final WebBridge owner;
        final WebBridge bridge;
        final String url;

        UrlLoader(WebBridge owner, WebBridge bridge, String url) {
            this.owner = owner;
            this.bridge = bridge;
            this.url = url;
        }

        @Override
        public final void run() {
            if (bridge.webView != null) {
                bridge.pushUrl(url);
                bridge.webView.loadUrl(url);
            }
        }
    }

    static final class HttpPageLoader implements Runnable {
        final WebBridge owner;
        final String userAgent;
        final String url;
        final WebBridge bridge;

        HttpPageLoader(WebBridge owner, String userAgent, String url, WebBridge bridge) {
            this.owner = owner;
            this.userAgent = userAgent;
            this.url = url;
            this.bridge = bridge;
        }

        @Override
        public final void run() {
            // Fetched off the UI thread with the web view's user agent, then shown in the web view.
            final String html = new HttpConnection(userAgent).getBodyStrByGet(url, new HashMap());
            bridge.runOnUiThread(new Runnable() {
                public void run() {
                    bridge.spinnerStop();
                    if (bridge.webView != null) {
                        bridge.currentUrl = url;
                        bridge.pushUrl(url);
                        // Passing url as both base and history URL makes relative links resolve
                        // against it and puts it in the back list.
                        bridge.webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", url);
                    }
                }
            });
        }
    }

    /**
     * Calls onUpdateWebviewHistory, which does nothing in this class, from the timer thread.
     */
    static final class HistoryUpdateTask extends TimerTask {
        final WebBridge owner;

        HistoryUpdateTask(WebBridge owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Runs shortly after a step back, once the web view has moved in its history.
            owner.onUpdateWebviewHistory();
        }
    }

    static final class SpinnerShow implements Runnable {
        final WebBridge owner;
        final WebBridge bridge;
        final String text;
        final int flag;

        SpinnerShow(WebBridge owner, WebBridge bridge, String text, int flag) {
            this.owner = owner;
            this.bridge = bridge;
            this.text = text;
            this.flag = flag;
        }

        @Override
        public final void run() {
            // Only SPINNER_SHOW (1) shows the spinner.
            if (flag == 1) {
                LoadingDialog.show(bridge, text);
            }
        }
    }

    static final class SpinnerDismiss implements Runnable {
        final WebBridge owner;
        final WebBridge bridge;

        SpinnerDismiss(WebBridge owner, WebBridge bridge) {
            this.owner = owner;
            this.bridge = bridge;
        }

        @Override
        public final void run() {
            // Dismisses whichever loading dialog is current, so it does not depend on which call
            // showed it.
            LoadingDialog.dismissCurrent();
        }
    }

    static final class LoadErrorNotice implements Runnable {
        final WebBridge owner;
        final WebBridge bridge;
        final String message;

        LoadErrorNotice(WebBridge owner, WebBridge bridge, String message) {
            this.owner = owner;
            this.bridge = bridge;
            this.message = message;
        }

        @Override
        public final void run() {
            // A failed page load ends the spinner and tells the player why.
            LoadingDialog.dismissCurrent();
            UiHelper.showMessage(message);
        }
    }

    /**
     * When the reference exists but its web view has been collected, nothing is cleared and no
     * pending flag is set.
     */
    static final class WebViewCacheClear implements Runnable {
        @Override
        public final void run() {
            if (WebBridge.webViewRef != null) {
                WebView view = (WebView) WebBridge.webViewRef.get();
                if (view != null) {
                    // Passing false clears only the in-memory cache and leaves disk files in
                    // place.
                    view.clearCache(false);
                }
            } else {
                // no web view yet: clear its cache as soon as it is created
                WebBridge.pendingCacheClear = true;
            }
        }
    }
}
