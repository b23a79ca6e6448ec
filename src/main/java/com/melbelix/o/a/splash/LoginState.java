/*
 * Runs the login screens shown before the game. These are the account screen with its slot
 * buttons, the login form, the server-list dialog, the registration form and the account-recovery
 * dialog. Widget events arrive in onEngineEvent, which reads form fields into shared state, then
 * submits a StateHolder owned by this object to the engine TaskQueue. execute later recognises
 * each task by comparing it with the task fields and makes the NetManager2 call, answering with
 * dialogs. The remembered account, the last entered server and a one-byte rindex value live in
 * DataStore records and are read back whenever screens are rebuilt. onLoad must load the images
 * and default server before any builder or paint method runs, because those use the image fields
 * directly.
 */
package com.melbelix.o.a.splash;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.Notice;
import com.melbelix.ViewModule;
import com.melbelix.core.GameConstants;
import com.melbelix.core.GameSession;
import com.melbelix.client.GameClient;
import com.melbelix.ui.widget.DialogPanel;
import com.alveza.EngineListener;
import com.alveza.GameState;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.input.KeyState;
import com.alveza.message.LoginInfo;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.message.ServerNode;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.storage.DataStore;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.ModeManager;
import com.alveza.ui.PaddedComponent;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.o.widget.DropdownBox;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.SliderPanel;
import com.alveza.o.widget.ScrollPane;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.util.Logger;
import com.alveza.util.PooledByteBuffer;
import com.alveza.util.StreamUtil;
import com.alveza.util.ShortPoint;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;
import com.alveza.util.TiledSprite;
import com.alveza.util.UrlEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * The class is its own listener for widget actions, for visibility changes of server entries and
 * for queued tasks. Every StateHolder built with this as owner comes back through execute, and
 * every widget given this as listener comes back through onEngineEvent.
 */
public final class LoginState extends GameState implements EngineListener, VisibilityListener, TaskAction {

    /**
     * When true, saveAccount, readSavedServer and the server record written after a successful
     * connection skip DataStore. readSavedAccount, saveRindex and onLoad do not look at this flag,
     * so they still read or write their records.
     */
    public static boolean rmsDisabled;
    /**
     * Held weakly so that getInstance hands out the same LoginState while something else keeps it
     * alive, and builds a fresh one once it has been collected.
     */
    static WeakReference instanceRef;
    /**
     * Set to the account of a successful registration. The login handler (15000) clears it when
     * the typed account differs, so it never names an account other than the last one entered.
     */
    public static String lastAccount = null;
    /**
     * Paired with lastAccount: set on successful registration and cleared by the login handler
     * when the typed password no longer matches it.
     */
    public static String lastPassword = null;
    /**
     * Gates tryAutoLogin, which returns at once while this is false. Registration success and the
     * start button (when registered but not phone-registered) set it. onLoad and the failure paths
     * of refreshServerList clear it.
     */
    public static boolean autoLogin = false;
    /**
     * One byte restored by onLoad from the "rindex_key" record, or -1 when that record does not
     * exist. saveRindex writes it back.
     */
    public static byte rindex = 0;
    /**
     * Translated once, when the class is initialised. onLoad passes it to GameSession.getMusicId
     * to choose the login music.
     */
    public static String stateName = Messages.translate("LoginState.26");
    /**
     * The registration form's four fields are created together the first time action 15003 builds
     * registerDialog. They are emptied each time that dialog is opened.
     */
    private MultiTapTextField regAccountField;
    private MultiTapTextField regPasswordField;
    private MultiTapTextField regConfirmField;
    private MultiTapTextField regPhoneField;
    /**
     * Account name typed in the recovery dialog. Action 15005 creates it once and reuses it, and
     * buildBindPanel empties it whenever the bind panel is rebuilt.
     */
    private MultiTapTextField recoverAccountField;
    /**
     * The next four fields are shared by the change-password, email-reset and question panels.
     * Each panel re-adds the same objects, so text typed in one panel is still in the field when
     * another panel shows it, unless that panel empties it.
     */
    private MultiTapTextField passwordField;
    private MultiTapTextField newPassField;
    private MultiTapTextField confirmPassField;
    private MultiTapTextField emailField;
    /**
     * Shows nickname, which holds the question text returned by the account query, above the
     * answer field on the email-reset panel.
     */
    private IconLabel questionLabel;
    /**
     * The four recovery panels are built anew each time they are shown. buildBindPanel,
     * buildOptionPanel and actions 15015 and 15017 first empty recoverDialog's body.
     */
    private ComponentContainer bindPanel;
    private ComponentContainer changePassPanel;
    private ComponentContainer emailResetPanel;
    private ComponentContainer optionPanel;
    /**
     * The task handles below matter because execute dispatches by object identity. A handle that
     * is replaced before its task runs no longer matches any branch, so that earlier task does
     * nothing and returns false. codeTask is the exception: it is created once and resubmitted
     * only when idle.
     */
    private StateHolder loginTask;
    private StateHolder enterGameTask;
    private StateHolder connectTask;
    private StateHolder checkNodeTask;
    private StateHolder refreshTask;
    private StateHolder registerTask;
    private StateHolder changePassTask;
    private StateHolder autoTestTask;
    private StateHolder autoLoginTask;
    private StateHolder serverSwitchTask;
    private StateHolder codeTask;
    /**
     * Estimated wait worked out from queue movement in handleLoginFlags case 13. It is 0 when the
     * position did not change, and then a translated text is shown in place of a number.
     */
    private int queueWait;
    /**
     * The queue dialog currently on screen. It is dismissed before a new one opens, so each queue
     * update leaves only one dialog.
     */
    private OptionDialog queueDialog;
    /**
     * Scroll pane of the server dialog. Its content is a ComponentContainer whose child i is the
     * entry for servers[i], which is why code focuses getChild(selectedServer).
     */
    private ScrollPane serverList;
    /**
     * Popup shown when the chosen module's notice flag is off. It offers retrying the module
     * (16000) and the exit question (15010). It is built once.
     */
    private PopupPanel redirectPanel;
    /**
     * Module picker on the login form. Entry 0 is a fixed label, and entry k (k ≥ 1) stands for
     * ViewModule.getAll()[k - 1], as action 50002 relies on.
     */
    private DropdownBox dropWindow;
    private PopupPanel loginWindow = null;
    private PopupPanel registerWindow = null;
    /**
     * First slot button on the account screen (action 15002). buildRegisterWindow switches its
     * sprite cell between 0 and 1 depending on whether a saved account exists.
     */
    private IconLabel startButton = null;
    private MultiTapTextField userInput = null;
    private MultiTapTextField passInput = null;
    /**
     * Remember-account checkbox. Its state is its icon: checkMarkImage means remember, null means
     * forget. The login task reads it the same way.
     */
    private IconLabel loginButton = null;
    /**
     * Shows the name of the last entered server once a saved account has been read into the login
     * form.
     */
    private IconLabel recentAccount = null;
    /**
     * Shared LoginInfo filled by the login and registration handlers and read by the tasks. onLoad
     * replaces it with a blank one.
     */
    private LoginInfo credentials = null;
    /**
     * Server list from the last fetchServerNodes call. selectedServer, entry payloads and
     * serverList children all index into it.
     */
    private ServerNode[] servers = null;
    /**
     * Index into servers. show() sets it when a server entry becomes visible, from the entry
     * payload minus 20000.
     */
    private int selectedServer = 0;
    private GameImage confirmImage = null;
    private GameImage backImage = null;
    /**
     * Five line-choice checkboxes with their labels. Slot 0 is the default choice and slots 1–4
     * stand for address types 1–4. show() enables slots 1–4 only for types the visible server
     * lists.
     */
    private IconLabel[] serverButtons = null;
    private IconLabel[] serverLabels = null;
    /**
     * Line type chosen by the player. The value -2 means no choice yet, so buildMainMenu falls
     * back to GameSession.getSoundType(). enterGameTask looks this value up in the server's
     * addressTypes.
     */
    private int serverIndex = -2;
    /**
     * Set each time the server dialog opens. The next serverSwitchTask shows its waiting text once
     * and then clears it.
     */
    private boolean needsNotice = false;
    /**
     * Makes buildRegisterWindow auto-select the highest-index module at most once per LoginState
     * instance.
     */
    private boolean autoSelected = false;
    /**
     * Two slots, [account, password], filled by readSavedAccount. The array is created by
     * buildRegisterWindow, and until then buildLoginScreen skips its refill.
     */
    private String[] savedCredentials = null;
    /**
     * Server to connect to. buildRegisterWindow loads it from the saved record, refreshServerList
     * swaps it for the fresh node of the same name, and enterGameTask sets it to
     * servers[selectedServer].
     */
    private ServerNode targetServer = null;
    private final String accountStoreKey;
    private final String serverStoreKey;
    /**
     * True once an account is known on this device, either because a saved account and password
     * were found or because registration succeeded. It lets the start button turn on autoLogin.
     */
    private boolean registered;
    /**
     * True when the account screen found no saved account. It stops the start button from logging
     * in with savedCredentials.
     */
    private boolean needsCredentials;
    /**
     * Set when registration with IMEI succeeds. The start button then logs in with the
     * just-entered credentials in place of registering again. It is cleared after a successful
     * game connection.
     */
    private boolean phoneRegistered;
    private GameImage backgroundImage;
    private GameImage logoImage;
    private GameImage userIcon;
    private GameImage passIcon;
    private GameImage checkboxImage;
    private GameImage rememberImage;
    private GameImage checkMarkImage;
    private GameImage footerImage;
    private GameImage cloudImage;
    private GameImage cloudImage2;
    private GameImage slotFrame;
    private GameImage panelFrame;
    private GameImage slotSheet;
    /**
     * Cloud positions are screen coordinates used by onPostPaint. Clouds 1 and 2 move right one
     * pixel per frame and clouds 3 and 4 move left.
     */
    private int cloud1X;
    private int cloud2X;
    private int cloud3X;
    private int cloud4X;
    private int cloud1Y;
    private int cloud2Y;
    private int cloud3Y;
    private int cloud4Y;
    /**
     * Gates the background painting in onPostPaint and the version text in onPaint. Builders set
     * it true, and dismissing the account or login window sets it false.
     */
    private boolean drawing;
    /**
     * Chooses the branch codeTask runs in execute. The recovery handlers set 1 (query account), 2
     * (reset by email), 5 (save question) and 6 (change password) before submitting it.
     */
    private int actionMode;
    /**
     * Result of the account query: 1 when the server answered only with code 17, 0 when it
     * returned a nickname. showConfirmMenu uses it to offer the question panel (1) or the email
     * reset (0).
     */
    private byte accountState;
    /**
     * Second element of the account query reply. The email-reset panel shows it as the question to
     * answer, and a successful question update overwrites it with the selected question.
     */
    private String nickname;
    private String emailAddress;
    /**
     * Account that was last queried. Typing the same text again reopens the confirmation menu
     * without a new query, and the reset and update calls send this value.
     */
    private String accountName;
    /**
     * Queue position from the previous queue reply. It is compared with the new position to
     * estimate progress, then overwritten.
     */
    private int lastQueuePosition;
    private OptionDialog queueInfo;
    /**
     * Server dialog with the list, line choices and footer button. buildMainMenu builds it once,
     * and several tasks check isShowing on it before refreshing.
     */
    private DialogPanel beginDialog;
    /**
     * Header label of the server dialog. buildMainMenu sets it to the saved server's name, or to a
     * translated default when no server record exists.
     */
    private IconLabel versionLabel;
    private DialogPanel registerDialog;
    private DialogPanel extraDialog;
    private DialogPanel recoverDialog;
    private DropdownBox optionList;
    /**
     * Status popup from GameClient.getConnection, made modal once. showWaiting retitles and
     * recentres it, and hideWaiting closes it only if it is showing.
     */
    private OptionDialog waitingPanel;
    /**
     * Tip popup under the login form, rebuilt on each use. It is positioned around tipX/tipY, and
     * tipTimer is a 2500 ms task whose owner is tipAction, so when it runs it goes to that
     * ButtonListener and not to execute.
     */
    private PopupPanel tipWindow;
    private int tipX;
    private int tipY;
    private StateHolder tipTimer;
    private TaskAction tipAction;
    /**
     * Set by setReturnFromGame before onLoad. It makes onLoad open the server list directly and
     * makes the builders hand over to a module delegate. onUnload clears it.
     */
    private boolean returnFromGame;
    private boolean redirectShown;
    /**
     * Activation code field and its dialog (action 16001). They are built once and the field is
     * emptied each time the dialog opens.
     */
    private MultiTapTextField activationField;
    private OptionDialog activationDialog;

    /**
     * Gives every field its starting value. The cloud rows and tip anchor depend on
     * getHeight()/getWidth() at construction, so they reflect the screen size at that moment.
     */
    public LoginState() {
        accountStoreKey = "up_key";
        serverStoreKey = "sm_key";
        registered = false;
        needsCredentials = false;
        phoneRegistered = false;
        backgroundImage = null;
        logoImage = null;
        userIcon = null;
        passIcon = null;
        checkboxImage = null;
        rememberImage = null;
        checkMarkImage = null;
        footerImage = null;
        cloudImage = null;
        cloudImage2 = null;
        slotFrame = null;
        panelFrame = null;
        slotSheet = null;
        cloud1X = 320;
        cloud2X = 100;
        cloud3X = 230;
        cloud4X = 50;
        // Clouds start at fixed offsets from the bottom. With a height of 320, for example, the
        // rows are 260, 220, 170 and 120.
        cloud1Y = getHeight() - 60;
        cloud2Y = getHeight() - 100;
        cloud3Y = getHeight() - 150;
        cloud4Y = getHeight() - 200;
        drawing = true;
        actionMode = 0;
        accountState = 0;
        nickname = "";
        emailAddress = "";
        accountName = "";
        lastQueuePosition = 0;
        queueInfo = null;
        beginDialog = null;
        versionLabel = null;
        registerDialog = null;
        extraDialog = null;
        recoverDialog = null;
        optionList = null;
        waitingPanel = null;
        tipWindow = null;
        tipX = getWidth() / 2;
        tipY = getHeight() - 50;
        tipTimer = null;
        // The tip timer runs through this separate listener, so its expiry is not handled by
        // execute.
        tipAction = new ButtonListener(this);
        returnFromGame = false;
        redirectShown = false;
        activationField = null;
        activationDialog = null;
    }

    /**
     * Returns the live instance if the weak reference still holds one, otherwise builds a new
     * LoginState and stores a fresh weak reference to it.
     */
    public static LoginState getInstance() {
        LoginState loginState = null;
        if (instanceRef != null) {
            loginState = (LoginState) instanceRef.get();
        }
        // Covers both the first call and the case where the earlier instance has been collected.
        // Either way the caller gets a new state with all fields reset.
        if (loginState == null) {
            loginState = new LoginState();
            instanceRef = new WeakReference<>(loginState);
        }
        return loginState;
    }

    /**
     * Makes one account-screen slot button from cell index of the slot sheet. The normal icon uses
     * the first half of the sheet and state 2 uses the second half, with a framed overlay as the
     * hover background. The images load here if onLoad has not already set them or onUnload has
     * cleared them.
     */
    private IconLabel createSlotButton(int index) {
        if (slotSheet == null) {
            slotSheet = ResourceManager.getInstance().getImage(1977462238);
        }
        if (slotFrame == null) {
            slotFrame = ResourceManager.getInstance().getImage(-999554352);
        }
        IconLabel iconLabel = new IconLabel();
        PaddedComponent background = new PaddedComponent(new TiledSprite(slotFrame, 47, 26, 46, 32));
        background.show();
        iconLabel.setPinned(true);
        iconLabel.setHoverOverlay(background, (byte) 2);
        iconLabel.setBorder(new Frame(2, 5, 2, 5));
        iconLabel.setListener(this);
        iconLabel.setActive(true);
        // The sheet is cut into seven cells by getHeight()/7 and into two halves by getWidth()/2.
        // For a 700 by 80 sheet, index 3 starts at 300 with a 100 cell, and state 2 shifts the
        // other coordinate to 40.
        iconLabel.setIconBounds(slotSheet, index * (slotSheet.getHeight() / 7), 0, slotSheet.getHeight() / 7, slotSheet.getWidth() / 2);
        iconLabel.setStateIcon((byte) 2, slotSheet, index * (slotSheet.getHeight() / 7), slotSheet.getWidth() / 2, slotSheet.getHeight() / 7, slotSheet.getWidth() / 2);
        return iconLabel;
    }

    /**
     * Builds one line-choice row: the checkbox icon followed by its label. Only the label receives
     * the text. The button stays iconless until highlightServerSlot marks it.
     */
    private static ComponentContainer createAccountRow(String text, IconLabel button, IconLabel label) {
        ComponentContainer componentContainer = new ComponentContainer();
        componentContainer.setContainerHandler(new FlowLayout());
        label.setText(text);
        componentContainer.addChild(button);
        componentContainer.addChild(label);
        return componentContainer;
    }

    /**
     * Static accessor that lets code outside this instance reach the running tip timer.
     */
    static StateHolder getTipTimer(LoginState loginState) {
        return loginState.tipTimer;
    }

    /**
     * Starts entering the given server. It registers this state for GameSession results, then
     * calls onMapChanged with the node's major and minor version. A null node is only logged.
     */
    private void enterServer(ServerNode serverNode) {
        if (serverNode != null) {
            if (Logger.instance.isInfoEnabled()) {
                Logger.instance.info(new StringBuffer("\u767b\u9646\u670d\u52a1\u5668:").append(serverNode).toString()).newLine();
            }
            GameSession.getInstance().addResultListener(this);
            GameSession session = GameSession.getInstance();
            int majorVersion = serverNode.majorVersion;
            int minorVersion = serverNode.minorVersion;
            int patchVersion = serverNode.patchVersion;
            session.onMapChanged(majorVersion, minorVersion);
        } else {
            Logger.instance.debugLine(new StringBuffer("node \u503c\u4e3aNULL = ").append(serverNode).toString());
        }
    }

    /**
     * Handles the code array returned by connectWithNode. flags[0] is the outcome and flags[1] is
     * the queue position for code 13. A null array opens a generic window. Every non-null array
     * ends by logging and closing the waiting panel, whatever the code.
     */
    private void handleLoginFlags(ServerNode serverNode, int[] flags, int index) {
        if (flags == null) {
            // Opens a window with action 0 for a missing reply; none of onEngineEvent's cases
            // handles 0.
            ItemTooltipHelper.openWindow(Messages.translate("LoginState.261"), Messages.translate("LoginState.262"),
                    Messages.translate("LoginState.263"), 0, this, true);
        } else {
            switch (flags[0]) {
                case 0: {
                    Logger.instance.debugLine(Messages.translate("LoginState.266"));
                    // Remember the server that was entered so it can be preselected next time
                    if (!rmsDisabled) {
                        // The record holds name, host, port, protocol, the address type of the
                        // chosen line and three version ints. readSavedServer reads only the first
                        // five and takes versions from GameSession. So the stored line byte is a
                        // type id that later becomes serverIndex.
                        DataStore storeManager = DataStore.getInstance();
                        if (storeManager != null && serverNode != null) {
                            try {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
                                dos.writeUTF(serverNode.name);
                                dos.writeUTF(serverNode.host);
                                dos.writeInt(serverNode.port);
                                dos.writeByte(serverNode.protocol);
                                dos.writeByte(serverNode.addressTypes[serverNode.lineIndex]);
                                dos.writeInt(serverNode.majorVersion);
                                dos.writeInt(serverNode.minorVersion);
                                dos.writeInt(serverNode.patchVersion);
                                storeManager.save("sm_key", byteArrayOutputStream.toByteArray());
                                byteArrayOutputStream.close();
                                dos.close();
                            } catch (Exception ex) {
                            }
                        }
                    }
                    // Success clears phoneRegistered so the start button no longer logs in with
                    // the registration credentials. Then the client connection is closed.
                    phoneRegistered = false;
                    GameClient.getInstance().close();
                    break;
                }
                case 13: {
                    // The server is full and the player has been queued at position flags[1]
                    Logger.instance.debugLine(new StringBuffer("\u8d85\u51fa\u4eba\u6570,\u8981\u6392\u961f\u4e86.\u6392\u5728\u7b2c ")
                            .append(flags[1]).append("\u540d.").toString());
                    // Progress is how many places the player moved since the last reply. With a
                    // last position of 50 and a new position of 40, progress is 10 and the wait is
                    // 40 / 20 = 2. On the first reply the last position is 0, so progress is
                    // negative and the wait is the position itself.
                    int progress = lastQueuePosition - flags[1];
                    if (progress < 0) {
                        queueWait = flags[1];
                    } else if (progress == 0) {
                        queueWait = 0;
                    } else {
                        queueWait = flags[1] / (progress * 2);
                    }
                    String waitText = queueWait == 0 ? Messages.translate("LoginState.270")
                            : new StringBuffer(String.valueOf(queueWait)).append(Messages.translate("LoginState.271")).toString();
                    // Uses servers[index] for the name, so index must point into the current list.
                    // refreshServerList passes 0 here.
                    String message = new StringBuffer("\u201c").append(servers[index].name)
                            .append(Messages.translate("LoginState.273")).append(flags[1])
                            .append(Messages.translate("LoginState.274")).append(waitText)
                            .append(Messages.translate("LoginState.275")).toString();
                    if (queueDialog != null) {
                        queueDialog.dismiss();
                    }
                    // The dialog's action 8556421 cancels the queue: onEngineEvent stops
                    // enterGameTask and returns to the server dialog.
                    queueDialog = ItemTooltipHelper.openWindow(Messages.translate("LoginState.276"), message, Messages.translate("LoginState.277"), 8556421, this, true);
                    lastQueuePosition = flags[1];
                    // Connects again after 20 seconds. Each retry reaches this case again and
                    // refines the estimate with the new position.
                    enterGameTask = new StateHolder(this, 20000);
                    TaskQueue.getEngineQueue().submit(enterGameTask);
                    break;
                }
                case 8: {
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.278"), Messages.translate("LoginState.279"));
                    break;
                }
                case 15: {
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.264"), Messages.translate("LoginState.265"));
                    break;
                }
                case -51: {
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.280"), Messages.translate("LoginState.281"));
                    break;
                }
                case 16: {
                    // The window's action 16001 opens the activation-code dialog.
                    ItemTooltipHelper.openWindow(Messages.translate("LoginState.282"), Messages.translate("LoginState.283"),
                            Messages.translate("LoginState.284"), 16001, Messages.translate("LoginState.285"), 0, this);
                    break;
                }
                default:
                    break;
            }
            Logger.instance.debugLine("\u6e38\u620f\u670d\u52a1\u5668\u94fe\u63a5\u7ed3\u675f!");
            hideWaiting();
        }
    }

    /**
     * Writes the remembered account record. With remember set it writes a 1 flag and UTF text for
     * the account, then the same for the password. Otherwise it writes two 0 flags, which
     * readSavedAccount reads as nothing saved. Callers clear the record with ("", "", false). A
     * null account or password only logs, with the password masked.
     */
    private static void saveAccount(String account, String password, boolean remember) {
        if (!rmsDisabled) {
            if (account != null && password != null) {
                DataStore storeManager = DataStore.getInstance();
                if (storeManager != null) {
                    try {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
                        if (remember) {
                            dos.writeByte(1);
                            dos.writeUTF(account);
                            dos.writeByte(1);
                            dos.writeUTF(password);
                        } else {
                            dos.writeByte(0);
                            dos.writeByte(0);
                        }
                        // Replaces the whole record under "up_key". An earlier remembered pair is
                        // overwritten, not merged.
                        storeManager.save("up_key", byteArrayOutputStream.toByteArray());
                        dos.close();
                        byteArrayOutputStream.close();
                    } catch (IOException ex) {
                        Logger.instance.debugLine("\u5e10\u53f7\u5bc6\u7801\u5199RMS\u65f6\u51fa\u9519~!");
                    }
                } else {
                    Logger.instance.debugLine("\u5199RMS\u65f6,\u83b7\u53d6CEStoreManager\u5bf9\u8c61\u4e3aNULL");
                }
            } else {
                Logger.instance.debugLine(new StringBuffer("\u5199\u5165RMS\u51fa\u9519~! user = ").append(account).append(" \n pass = ")
                        .append(password == null ? null : "***").toString());
            }
        }
    }

    /**
     * Logs in with credentials, then fetches the server list. The result is true only when at
     * least one node came back. Each failure code maps to its own dialog, and exceptions open a
     * generic one. The waiting panel is closed on every path before returning.
     */
    private boolean loadServers(String account) {
        boolean loaded = false;
        try {
            int result;
            // Without credentials the platform login is skipped and result 0 is treated as
            // success, so only the node fetch decides the outcome.
            if (credentials != null) {
                result = NetManager2.getInstance().loginWithPlatform(credentials, GameSession.channelId);
            } else {
                result = 0;
            }
            if (result == 0) {
                if (Logger.instance.isDebugEnabled()) {
                    Logger.instance.debug(Messages.translate("LoginState.222")).newLine();
                }
                // Resets these shared ItemTooltipHelper values for the account that just logged
                // in.
                ItemTooltipHelper.defaultName = account;
                ItemTooltipHelper.timestamps = null;
                ItemTooltipHelper.labels = null;
                servers = NetManager2.getInstance().fetchServerNodes();
                if (servers != null && servers.length > 0) {
                    loaded = true;
                    if (Logger.instance.isDebugEnabled()) {
                        Logger.instance.debug(new StringBuffer(String.valueOf(Messages.translate("LoginState.223"))).append(servers.length)
                                .toString()).newLine();
                    }
                }
            } else if (result == 5) {
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.224"), Messages.translate("LoginState.225"));
            } else if (result == 7) {
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.226"), Messages.translate("LoginState.227"));
            } else if (result == 6) {
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.228"), Messages.translate("LoginState.229"));
            } else if (result == 4) {
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.230"), Messages.translate("LoginState.231"));
            } else if (result == -51) {
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.232"), Messages.translate("LoginState.233"));
            } else {
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.234"), Messages.translate("LoginState.235"));
            }
        } catch (Exception e) {
            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.236"), Messages.translate("LoginState.237"));
        }
        hideWaiting();
        return loaded;
    }

    /**
     * Checks the registration form in order and stops at the first failure with a dialog,
     * returning false. Order: account not blank; password and confirm not blank; account 6–12
     * characters; passwords at most 12, then at least 6; account letters and digits only;
     * passwords equal; optional phone; password letters and digits only.
     */
    private static boolean validateRegister(String account, String password, String confirm, String phone) {
        boolean valid = false;
        if (account.trim().equals("")) {
            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.95"), Messages.translate("LoginState.96"));
        } else if (!password.trim().equals("") && !confirm.trim().equals("")) {
            // Length checks use untrimmed text, while the blank checks above trim. For example
            // "abc12" (5 characters) fails here, and "abcdefghijklm" (13) fails the next check.
            if (account.length() < 6) {
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.101"), Messages.translate("LoginState.102"));
            } else if (account.length() > 12) {
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.103"), Messages.translate("LoginState.104"));
            } else if (password.length() <= 12 && confirm.length() <= 12) {
                if (password.length() >= 6 && confirm.length() >= 6) {
                    int length = account.length();
                    for (int i = 0; i < length; i++) {
                        // Lower-casing first lets upper-case letters pass. Any character outside
                        // 0-9 and a-z, such as '_' or a space, rejects the account.
                        char c = account.toLowerCase().charAt(i);
                        if ((c < '0' || c > '9') && (c < 'a' || c > 'z')) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.109"), Messages.translate("LoginState.110"));
                            return valid;
                        }
                    }
                    if (!password.equals(confirm)) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.111"), Messages.translate("LoginState.112"));
                        return valid;
                    }
                    // The phone is optional. A blank value skips the check, but a given one needs
                    // at least 11 characters after trimming and must parse as a long.
                    if (!phone.trim().equals("")) {
                        if (phone.trim().length() < 11) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.114"), Messages.translate("LoginState.115"));
                            return valid;
                        }
                        try {
                            Long.parseLong(phone);
                        } catch (NumberFormatException ex) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.116"), Messages.translate("LoginState.117"));
                            return valid;
                        }
                    }
                    int length2 = password.length();
                    for (int i = 0; i < length2; i++) {
                        char c = password.toLowerCase().charAt(i);
                        if ((c < '0' || c > '9') && (c < 'a' || c > 'z')) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.118"), Messages.translate("LoginState.119"));
                            return valid;
                        }
                    }
                    return true;
                }
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.107"), Messages.translate("LoginState.108"));
            } else {
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.105"), Messages.translate("LoginState.106"));
            }
        } else {
            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.99"), Messages.translate("LoginState.100"));
        }
        return valid;
    }

    /**
     * Reads the remembered pair into array[0] and array[1], which must have at least two slots.
     * The slots are nulled first, so a missing or unreadable record leaves them empty. The result
     * is true only when both account and password were stored.
     */
    private static boolean readSavedAccount(String[] array) {
        boolean found = false;
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                array[i] = null;
            }
            DataStore storeManager = DataStore.getInstance();
            if (storeManager != null) {
                // A missing record means nothing was ever saved, so the method returns false with
                // the slots already cleared.
                byte[] load = storeManager.load("up_key");
                if (load == null) {
                    Logger.instance.debugLine("RMS \u6ca1\u6709\u521b\u5efa.");
                    return found;
                }
                try {
                    Logger.instance.debugLine(" \u5f00\u59cb\u8bfb\u53d6 RMS .");
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(load);
                    DataInputStream dis = new DataInputStream(byteArrayInputStream);
                    // Each field is preceded by a flag byte, and only a flag of 1 is followed by
                    // text. The two-zero record from saveAccount therefore leaves both slots null.
                    if (dis.readByte() == 1) {
                        array[0] = dis.readUTF();
                    }
                    if (dis.readByte() == 1) {
                        array[1] = dis.readUTF();
                    }
                    Logger.instance.debugLine(new StringBuffer(" infomation[0] = ").append(array[0]).toString());
                    Logger.instance.debugLine(new StringBuffer(" infomation[1] = ").append(array[1] == null ? null : "***").toString());
                    if (array[0] != null && array[1] != null) {
                        found = true;
                    }
                    dis.close();
                    byteArrayInputStream.close();
                    return found;
                } catch (IOException ex) {
                    Logger.instance.debugLine("\u8bfb\u53d6\u5e10\u53f7,\u5bc6\u7801RMS\u65f6\u51fa\u9519~!");
                    return found;
                }
            }
            Logger.instance.debugLine("\u8bfb\u53d6RMS\u65f6,\u83b7\u53d6CEStoreManager\u5bf9\u8c61\u4e3aNUL ");
            return found;
        }
        return found;
    }

    /**
     * Finds a server in servers by host and port, not by name. It returns the first match, or -1
     * when there is no list, no node or no match.
     */
    private int indexOfServer(ServerNode serverNode) {
        if (serverNode != null && servers != null && servers.length > 0) {
            int length = servers.length;
            for (int i = 0; i < length; i++) {
                if (servers[i].host.equals(serverNode.host) && servers[i].port == serverNode.port) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Static bridge that closes this instance's tip popup from outside the instance.
     */
    static void dismissTip(LoginState loginState) {
        loginState.hideTip();
    }

    // 显示联接状态窗口.
    private void showWaiting(String text) {
        // The panel is fetched and made modal only once; later calls just retitle it, reselect it
        // and centre it again.
        if (waitingPanel == null) {
            waitingPanel = GameClient.getInstance().getConnection();
            waitingPanel.setModal(true);
        }
        waitingPanel.setTitle(text);
        waitingPanel.reselect();
        waitingPanel.popupCentered();
    }

    /**
     * Checks the change-password form in order and stops at the first failure with a dialog.
     * Order: account, old password and new password not empty; new password at least 6 characters;
     * confirmation matches; new differs from old; account letters and digits only. No upper length
     * bound is checked here.
     */
    private static boolean validateNewPassword(String account, String oldPassword, String newPassword, String confirm) {
        boolean valid = false;
        if (account.equals("")) {
            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.121"), Messages.translate("LoginState.122"));
        } else if (oldPassword.equals("")) {
            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.124"), Messages.translate("LoginState.125"));
        } else if (newPassword.equals("")) {
            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.127"), Messages.translate("LoginState.128"));
        } else if (newPassword.length() < 6) {
            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.129"), Messages.translate("LoginState.130"));
        } else if (!newPassword.equals(confirm)) {
            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.131"), Messages.translate("LoginState.132"));
        } else if (newPassword.equals(oldPassword)) {
            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.133"), Messages.translate("LoginState.134"));
        } else {
            int length = account.length();
            for (int i = 0; i < length; i++) {
                char c = account.toLowerCase().charAt(i);
                if ((c < '0' || c > '9') && (c < 'a' || c > 'z')) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.135"), Messages.translate("LoginState.136"));
                    return valid;
                }
            }
            valid = true;
        }
        return valid;
    }

    /**
     * Connects to servers[index] and reacts to the reply code. It returns true only for the queue
     * code 13, which keeps the waiting state. Code 0 closes the client and the server dialog,
     * other codes show dialogs, and an IOException hides the waiting panel, all returning false.
     */
    private boolean connectToServer(int index) {
        boolean result;
        try {
            result = true;
            Logger.instance.debugLine("\u5f00\u59cb\u94fe\u63a5\u6e38\u620f\u670d\u52a1\u5668!");
            if (servers == null || servers.length <= 0 || servers[index] == null) {
                return false;
            }
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug(new StringBuffer("\u767b\u9646\u670d\u52a1\u5668\uff1a").append(servers[index]).toString()).newLine();
            }
            int[] flags = NetManager2.getInstance().connectWithNode(servers[index]);
            Logger.instance.debugLine(new StringBuffer("flag.len = ").append(flags.length).toString());
            if (flags[0] == 0) {
                GameClient.getInstance().close();
                if (beginDialog != null && beginDialog.isShowing()) {
                    beginDialog.dismiss();
                }
                result = false;
            } else if (flags[0] == 13) {
                hideWaiting();
                Logger.instance.debugLine(new StringBuffer("\u8d85\u51fa\u4eba\u6570,\u8981\u6392\u961f\u4e86.\u6392\u5728\u7b2c ")
                        .append(flags[1]).append("\u540d.").toString());
                // Estimates minutes from the drop in position. For example, from 30 down to 20
                // gives a progress of 10 and 20 / 10 = 2.
                int progress = lastQueuePosition - flags[1];
                int waitMinutes = flags[1] / progress;
                queueInfo.setTitle(new StringBuffer("\u201c").append(servers[index].name).append(Messages.translate("LoginState.293"))
                        .append(flags[1]).append(Messages.translate("LoginState.294")).append(waitMinutes)
                        .append(Messages.translate("LoginState.295")).toString());
            } else if (flags[0] == 8) {
                hideWaiting();
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.296"), Messages.translate("LoginState.297"));
                result = false;
            } else if (flags[0] == -51) {
                hideWaiting();
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.298"), Messages.translate("LoginState.299"));
                result = false;
            } else {
                hideWaiting();
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.300"), Messages.translate("LoginState.301"));
                result = false;
            }
            Logger.instance.debugLine("\u6e38\u620f\u670d\u52a1\u5668\u94fe\u63a5\u7ed3\u675f!");
        } catch (IOException ex) {
            hideWaiting();
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Builds the login form once, then refreshes it on every call. It fills the fields from the
     * remembered account, rebuilds the module picker and either hands over to a module delegate or
     * pops the form up. It relies on panelFrame, checkboxImage, userIcon, passIcon and
     * rememberImage having been loaded by onLoad.
     */
    private void buildLoginScreen() {
        drawing = true;
        if (loginWindow == null) {
            loginWindow = new PopupPanel();
            BorderLayout borderLayout = new BorderLayout();
            borderLayout.setVerticalGap(8);
            loginWindow.setContainerHandler(borderLayout);
            // Both popups use the same framed background. It is pinned, and its overlay covers
            // every state.
            PaddedComponent background = new PaddedComponent(new TiledSprite(panelFrame, 45, 112, 30, 120));
            background.show();
            loginWindow.setPinned(true);
            loginWindow.setAllOverlays(background);
            Frame bounds = new Frame();
            bounds.setBounds(0, 50, 15, 50);
            loginWindow.setBorder(bounds);
            loginWindow.setScrollable(false);
            ComponentContainer inputPanel = new ComponentContainer();
            inputPanel.setBorder(new Frame(20, 20, 12, 20));
            BoxLayout boxLayout = new BoxLayout();
            boxLayout.setGap(4);
            boxLayout.setFill(true);
            boxLayout.setVerticalAlignment(0);
            inputPanel.setContainerHandler(boxLayout);
            userInput = MultiTapTextField.create();
            userInput.setComponentId(20031);
            userInput.setForegroundColors(16777215);
            userInput.fillPreferredSize(new ShortPoint(170, 20));
            userInput.setModeColor(16777215);
            userInput.setDescription(Messages.translate("LoginState.0"));
            passInput = MultiTapTextField.create();
            passInput.setComponentId(20031);
            passInput.setForegroundColors(16777215);
            passInput.fillPreferredSize(new ShortPoint(170, 20));
            passInput.setPasswordMode(true);
            passInput.setModeColor(16777215);
            passInput.setDescription(Messages.translate("LoginState.1"));
            ComponentContainer userRow = new ComponentContainer();
            userRow.setContainerHandler(new BorderLayout());
            IconLabel userLabel = new IconLabel(userIcon);
            userLabel.setActive(false);
            userRow.addChildWithConstraint(userLabel, "WEST");
            userRow.addChildWithConstraint(userInput, "EAST");
            ComponentContainer passRow = new ComponentContainer();
            passRow.setContainerHandler(new BorderLayout());
            IconLabel passLabel = new IconLabel(passIcon);
            passLabel.setActive(false);
            passRow.addChildWithConstraint(passLabel, "WEST");
            passRow.addChildWithConstraint(passInput, "EAST");
            loginButton = new IconLabel();
            // The checkbox takes its size from the checkbox image. Both it and the remember label
            // use action 15001, so tapping either toggles remembering.
            loginButton.fillPreferredSize(new ShortPoint(checkboxImage.getHeight(), checkboxImage.getWidth()));
            loginButton.setComponentId(20002);
            loginButton.setActive(false);
            loginButton.setActionId(15001);
            loginButton.setListener(this);
            ComponentContainer checkPanel = new ComponentContainer();
            BoxLayout boxLayout2 = new BoxLayout();
            boxLayout2.setFill(true);
            boxLayout2.setVerticalAlignment(0);
            checkPanel.setContainerHandler(boxLayout2);
            checkPanel.addChild(loginButton);
            ComponentContainer rememberRow = new ComponentContainer();
            FlowLayout flowLayout = new FlowLayout();
            flowLayout.setAlignment(0);
            flowLayout.enableStretch();
            rememberRow.setContainerHandler(flowLayout);
            IconLabel rememberLabel = new IconLabel(rememberImage);
            rememberLabel.setActive(false);
            rememberLabel.setListener(this);
            rememberLabel.setActionId(15001);
            rememberRow.addChild(checkPanel);
            rememberRow.addChild(rememberLabel);
            ComponentContainer sidePanel = new ComponentContainer();
            BoxLayout boxLayout3 = new BoxLayout();
            boxLayout3.setFill(true);
            boxLayout3.setVerticalAlignment(0);
            boxLayout3.setGap(6);
            sidePanel.setContainerHandler(boxLayout3);
            sidePanel.setBorder(new Frame(10, 0, 0, 0));
            dropWindow = new DropdownBox();
            // The picker's first size value scales with the translated text LoginState.6 at five
            // per character, so an 8-character text gives 40.
            dropWindow.fillPreferredSize(new ShortPoint(Messages.translate("LoginState.6").length() * 5, 35));
            dropWindow.setListener(this);
            inputPanel.addChild(userRow);
            inputPanel.addChild(passRow);
            sidePanel.addChild(dropWindow);
            sidePanel.addChild(rememberRow);
            ComponentContainer centerPanel = new ComponentContainer();
            FlowLayout flowLayout2 = new FlowLayout();
            flowLayout2.setGap(10);
            flowLayout2.setAlignment(0);
            flowLayout2.enableStretch();
            centerPanel.setContainerHandler(flowLayout2);
            centerPanel.addChild(inputPanel);
            centerPanel.addChild(sidePanel);
            ComponentContainer southPanel = new ComponentContainer();
            FlowLayout flowLayout3 = new FlowLayout();
            flowLayout3.setAlignment(0);
            flowLayout3.enableStretch();
            southPanel.setContainerHandler(flowLayout3);
            IconLabel noticeLabel = new IconLabel(Messages.translate("LoginState.7"));
            noticeLabel.setFocusable(false);
            noticeLabel.setAllStateColors(16777215);
            recentAccount = new IconLabel(Messages.translate("LoginState.8"));
            recentAccount.setAllStateColors(1241106);
            recentAccount.setFocusable(false);
            recentAccount.setListener(this);
            southPanel.addChild(noticeLabel);
            southPanel.addChild(recentAccount);
            BoxLayout buttonLayout = new BoxLayout();
            buttonLayout.setFill(false);
            buttonLayout.setVerticalAlignment(4);
            if (confirmImage == null) {
                confirmImage = ResourceManager.getInstance().getImage(-1453697403);
            }
            if (backImage == null) {
                backImage = ResourceManager.getInstance().getImage(-1396782387);
            }
            new ComponentContainer().setContainerHandler(buttonLayout);
            IconLabel backButton = new IconLabel();
            backButton.setActive(false);
            backButton.setListener(this);
            backButton.setActionId(15012);
            backButton.markNotFresh();
            // The back button image is split in two by getHeight()/2: the first half is the normal
            // icon and the second half is state 3. The confirm button below uses its image the
            // same way.
            backButton.setIconBounds(backImage, 0, 0, backImage.getHeight() / 2, backImage.getWidth());
            backButton.setStateIcon((byte) 3, backImage, backImage.getHeight() / 2, 0, backImage.getHeight() / 2, backImage.getWidth());
            backButton.setSize(backButton.getPreferredSize());
            // Back (15012) returns to the account screen, and confirm (15000) submits the login.
            // They sit on the west and east of the form.
            backButton.setPos(0, 70);
            loginWindow.addChildWithConstraint(backButton, "WEST");
            new ComponentContainer().setContainerHandler(buttonLayout);
            IconLabel confirmButton = new IconLabel();
            confirmButton.setActive(false);
            confirmButton.setActionId(15000);
            confirmButton.markNotFresh();
            confirmButton.setListener(this);
            confirmButton.setIconBounds(confirmImage, 0, 0, confirmImage.getHeight() / 2, confirmImage.getWidth());
            confirmButton.setStateIcon((byte) 3, confirmImage, confirmImage.getHeight() / 2, 0, confirmImage.getHeight() / 2, confirmImage.getWidth());
            confirmButton.setSize(confirmButton.getPreferredSize());
            confirmButton.setPos(380, 70);
            loginWindow.addChildWithConstraint(confirmButton, "EAST");
            loginWindow.addChildWithConstraint(centerPanel, "CENTER");
            loginWindow.addChildWithConstraint(southPanel, "SOUTH");
        }
        // Refills the form only once buildRegisterWindow has created savedCredentials. A missing
        // record empties both fields and unticks the box.
        if (savedCredentials != null) {
            if (readSavedAccount(savedCredentials)) {
                userInput.setText(savedCredentials[0]);
                passInput.setText(savedCredentials[1]);
                if (targetServer != null) {
                    recentAccount.setText(targetServer.name);
                }
                loginButton.setIcon(savedCredentials != null && savedCredentials[1] != null ? checkMarkImage : null);
            } else {
                userInput.setText("");
                passInput.setText("");
                loginButton.setIcon(null);
            }
        }
        // This runs after the refill, so the remember box shows a tick whenever the form opens,
        // even when no account was saved.
        if (loginButton != null) {
            loginButton.setIcon(checkMarkImage);
        }
        // The picker is rebuilt on every call so that it matches the current ViewModule list.
        // Selecting index 0 means no module is chosen.
        if (dropWindow != null) {
            dropWindow.clearList();
            dropWindow.addItem(Messages.translate("LoginState.11"));
            ViewModule[] viewModules = ViewModule.getAll();
            if (viewModules != null) {
                for (int i = 0; i < viewModules.length; i++) {
                    dropWindow.addItem(viewModules[i].getName());
                }
            }
            dropWindow.selectIndex(0);
        }
        // A delegate left over from the game, or a current module, takes over through
        // serverSwitchTask in place of showing the form. Otherwise the form pops up, centred
        // horizontally at half the screen height.
        if (GameSession.loginDelegate != null && returnFromGame) {
            serverSwitchTask = new StateHolder(this, 0);
            TaskQueue.getEngineQueue().submit(serverSwitchTask);
        } else {
            ViewModule viewModule = ViewModule.getCurrent();
            if (viewModule != null) {
                GameSession.loginDelegate = viewModule;
                serverSwitchTask = new StateHolder(this, 0);
                TaskQueue.getEngineQueue().submit(serverSwitchTask);
            } else {
                loginWindow.reselect();
                loginWindow.popupAt(getWidth() / 2 - loginWindow.getWidth() / 2, getHeight() / 2);
            }
        }
    }

    /**
     * Saves the one-byte value under "rindex_key", replacing the earlier byte. Unlike the account
     * and server records it ignores rmsDisabled, and a store error only prints a trace.
     */
    public static void saveRindex(byte rindex) {
        DataStore storeManager = DataStore.getInstance();
        if (storeManager != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
                dos.writeByte(rindex);
                storeManager.save("rindex_key", byteArrayOutputStream.toByteArray());
                dos.close();
                byteArrayOutputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void hideRegisterWindow() {
        if (registerWindow != null && registerWindow.isShowing()) {
            // Clearing drawing stops the background and version text from being painted while the
            // account screen is closed.
            drawing = false;
            registerWindow.dismiss();
        }
    }

    /**
     * Opens a modal menu after an account query. Option 15015 opens the change-password panel. The
     * second option depends on pileNumber, which callers pass as accountState: 0 offers the email
     * reset (15017), anything else the question panel (15021).
     */
    private void showConfirmMenu(byte pileNumber) {
        MenuBar menuBar = new MenuBar((byte) 0);
        menuBar.setListener(this);
        menuBar.setRightAligned(true);
        menuBar.getSearchItem().setText(Messages.translate("LoginState.180"));
        menuBar.getSearchItem().setEnabled(true);
        menuBar.setModal(true);
        menuBar.removeAllItems();
        menuBar.addItem(Messages.translate("LoginState.181"), null, 15015);
        if (pileNumber == 0) {
            menuBar.addItem(Messages.translate("LoginState.182"), null, 15017);
        } else {
            menuBar.addItem(Messages.translate("LoginState.183"), null, 15021);
        }
        menuBar.reselect();
        menuBar.popupCentered();
    }

    /**
     * Clears every line checkbox, then ticks the one for slot. Slots 1–4 are ticked only while
     * their button is showing, otherwise slot 0 is ticked. Any other value also falls to slot 0,
     * so 3 with button 3 hidden marks slot 0.
     */
    private void highlightServerSlot(int slot) {
        clearServerSlots();
        switch (slot) {
            case 1: {
                if (serverButtons[1].isShowing()) {
                    serverButtons[1].setIcon(checkMarkImage);
                    break;
                }
                serverButtons[0].setIcon(checkMarkImage);
                break;
            }
            case 2: {
                if (serverButtons[2].isShowing()) {
                    serverButtons[2].setIcon(checkMarkImage);
                    break;
                }
                serverButtons[0].setIcon(checkMarkImage);
                break;
            }
            case 3: {
                if (serverButtons[3].isShowing()) {
                    serverButtons[3].setIcon(checkMarkImage);
                    break;
                }
                serverButtons[0].setIcon(checkMarkImage);
                break;
            }
            case 4: {
                if (serverButtons[4].isShowing()) {
                    serverButtons[4].setIcon(checkMarkImage);
                    break;
                }
                serverButtons[0].setIcon(checkMarkImage);
                break;
            }
            default: {
                serverButtons[0].setIcon(checkMarkImage);
                break;
            }
        }
    }

    /**
     * Builds the account screen once, with six slot buttons: 15002 start, 15011 login form, 15003
     * register, 15005 recovery, 15006 info and 15010 exit question. Each call then either hands
     * over to a module delegate or reads the remembered account, sets up the start button and pops
     * the screen up.
     */
    private void buildRegisterWindow() {
        drawing = true;
        if (registerWindow == null) {
            registerWindow = new PopupPanel();
            if (panelFrame == null) {
                panelFrame = ResourceManager.getInstance().getImage(-998630831);
            }
            PaddedComponent background = new PaddedComponent(new TiledSprite(panelFrame, 45, 112, 30, 120));
            background.show();
            registerWindow.setPinned(true);
            registerWindow.setAllOverlays(background);
            Frame bounds = new Frame();
            bounds.setBounds(8, 25, 8, 25);
            registerWindow.setBorder(bounds);
            BoxLayout boxLayout = new BoxLayout();
            boxLayout.setFill(true);
            boxLayout.setHorizontalAlignment(0);
            registerWindow.setContainerHandler(boxLayout);
            registerWindow.setScrollable(false);
            ComponentContainer componentContainer = new ComponentContainer();
            FlowLayout flowLayout = new FlowLayout();
            flowLayout.enableStretch();
            flowLayout.setAlignment(0);
            flowLayout.setGap(10);
            componentContainer.setContainerHandler(flowLayout);
            // startButton survives between builds, so it is created and added only when missing.
            // The other five buttons are made fresh for the new window.
            if (startButton == null) {
                startButton = createSlotButton(0);
                startButton.setActive(true);
                startButton.setActionId(15002);
                componentContainer.addChild(startButton);
            }
            new IconLabel();
            IconLabel slotButton2 = createSlotButton(2);
            slotButton2.setActive(true);
            slotButton2.setActionId(15011);
            componentContainer.addChild(slotButton2);
            IconLabel slotButton3 = createSlotButton(3);
            slotButton3.setActive(true);
            slotButton3.setActionId(15003);
            componentContainer.addChild(slotButton3);
            IconLabel slotButton4 = createSlotButton(4);
            slotButton4.setActive(true);
            slotButton4.setActionId(15005);
            componentContainer.addChild(slotButton4);
            IconLabel slotButton5 = createSlotButton(5);
            slotButton5.setActive(true);
            slotButton5.setActionId(15006);
            componentContainer.addChild(slotButton5);
            IconLabel slotButton6 = createSlotButton(6);
            slotButton6.setActive(true);
            slotButton6.setActionId(15010);
            componentContainer.addChild(slotButton6);
            registerWindow.addChild(componentContainer);
        }
        if (GameSession.loginDelegate != null && returnFromGame) {
            serverSwitchTask = new StateHolder(this, 0);
            TaskQueue.getEngineQueue().submit(serverSwitchTask);
        } else {
            ViewModule viewModule = ViewModule.getCurrent();
            if (viewModule != null) {
                GameSession.loginDelegate = viewModule;
                serverSwitchTask = new StateHolder(this, 0);
                TaskQueue.getEngineQueue().submit(serverSwitchTask);
            } else {
                ViewModule[] viewModules = ViewModule.getAll();
                if (viewModules != null && viewModules.length > 0) {
                    // Pick the module with the highest index
                    int maxIndex = viewModules[0].getIndex();
                    int best = 0;
                    for (int i = 0; i < viewModules.length; i++) {
                        if (viewModules[i] != null && viewModules[i].getIndex() > viewModules[best].getIndex()) {
                            maxIndex = Math.max(viewModules[i].getIndex(), maxIndex);
                            best = i;
                        }
                    }
                    // A module is picked only when the highest index is non-zero and no earlier
                    // build has picked one. For indices 0, 3 and 1, best becomes 1 and maxIndex 3,
                    // so module 1 becomes the delegate.
                    if (maxIndex != 0 && viewModules[best] != null && !autoSelected) {
                        GameSession.loginDelegate = viewModules[best];
                        serverSwitchTask = new StateHolder(this, 0);
                        TaskQueue.getEngineQueue().submit(serverSwitchTask);
                        autoSelected = true;
                    }
                }
                // This part runs even after an auto-pick, so the account screen still pops up
                // while serverSwitchTask is queued.
                needsCredentials = false;
                if (savedCredentials == null) {
                    savedCredentials = new String[2];
                }
                // Without a remembered pair the start button shows sheet cell 0 and
                // needsCredentials blocks auto-login. With one it shows cell 1, and registered
                // lets the start button turn on auto-login.
                if (!readSavedAccount(savedCredentials)) {
                    startButton.setIconBounds(slotSheet, slotSheet.getHeight() / 7 * 0, 0, slotSheet.getHeight() / 7, slotSheet.getWidth() / 2);
                    startButton.setStateIcon((byte) 2, slotSheet, slotSheet.getHeight() / 7 * 0, slotSheet.getWidth() / 2, slotSheet.getHeight() / 7, slotSheet.getWidth() / 2);
                    needsCredentials = true;
                } else {
                    // The saved record's line byte is a line type id, so it becomes serverIndex,
                    // the line to prefer. The value -2 stays when no server record exists.
                    targetServer = readSavedServer();
                    serverIndex = -2;
                    if (targetServer != null) {
                        serverIndex = targetServer.lineIndex;
                    }
                    if (savedCredentials != null && savedCredentials[1] != null) {
                        startButton.setIconBounds(slotSheet, slotSheet.getHeight() / 7 * 1, 0, slotSheet.getHeight() / 7, slotSheet.getWidth() / 2);
                        startButton.setStateIcon((byte) 2, slotSheet, slotSheet.getHeight() / 7 * 1, slotSheet.getWidth() / 2, slotSheet.getHeight() / 7, slotSheet.getWidth() / 2);
                        registered = true;
                        needsCredentials = false;
                    }
                }
                clearServerSlots();
                registerWindow.reselect();
                registerWindow.popupAt(getWidth() / 2 - registerWindow.getWidth() / 2, getHeight() / 2);
            }
        }
    }

    /**
     * Rebuilds the server dialog's list from servers. Each entry's payload and action id is its
     * index plus 20000. It needs serverList to exist, which is why every caller runs buildMainMenu
     * first.
     */
    private void buildServerList() {
        if (serverList != null) {
            ((ComponentContainer) serverList.getContent()).removeAllChildren();
        }
        if (servers != null) {
            for (int i = 0; i < servers.length; i++) {
                WrapperPanel entry = new WrapperPanel();
                Frame bounds = new Frame();
                bounds.setBounds(5, 2, 5, 2);
                entry.setComponentId(70001);
                entry.setBorder(bounds);
                // show() subtracts 20000 from this payload to get selectedServer. For example, the
                // entry for servers[4] carries 20004.
                entry.setPayload(i + 20000);
                entry.setActionId(i + 20000);
                // Registering for visibility is what updates selectedServer and the enabled line
                // checkboxes as entries scroll into view.
                entry.setVisibilityListener(this);
                entry.setListener(this);
                ComponentContainer row = new ComponentContainer();
                row.setContainerHandler(new BorderLayout());
                String serverName = servers[i].name;
                IconLabel nameLabel = new IconLabel(serverName);
                nameLabel.setActive(false);
                nameLabel.setAllStateColors(16777215);
                row.addChildWithConstraint(nameLabel, "WEST");
                String hotText = Messages.translate("LoginState.12");
                IconLabel hotLabel = new IconLabel(hotText);
                hotLabel.setActive(false);
                hotLabel.setAllStateColors(16777215);
                ServerNode serverNode = servers[i];
                String statusText;
                if (serverNode == null) {
                    statusText = "";
                } else {
                    Messages.translate("LoginState.315");
                    // Status 0 shows the server-supplied extraText and 1 and 2 show translated
                    // labels. Other values show LoginState.318, and a null node shows nothing.
                    switch (serverNode.status) {
                        case 0:
                            statusText = serverNode.extraText;
                            break;
                        case 1:
                            statusText = Messages.translate("LoginState.317");
                            break;
                        case 2:
                            statusText = Messages.translate("LoginState.316");
                            break;
                        default:
                            statusText = Messages.translate("LoginState.318");
                            break;
                    }
                }
                IconLabel statusLabel = new IconLabel(statusText);
                ServerNode serverNode2 = servers[i];
                int statusColor;
                if (serverNode2 == null) {
                    statusColor = 65280;
                } else {
                    // Colours follow the same cases. Status 0 uses the server-supplied extraCode
                    // as the colour.
                    switch (serverNode2.status) {
                        case 0:
                            statusColor = serverNode2.extraCode;
                            break;
                        case 1:
                            statusColor = 3355443;
                            break;
                        case 2:
                            statusColor = 4745728;
                            break;
                        default:
                            statusColor = 3355443;
                            break;
                    }
                }
                statusLabel.setAllStateColors(statusColor);
                statusLabel.setActive(false);
                ComponentContainer statusRow = new ComponentContainer();
                statusRow.setContainerHandler(new FlowLayout());
                statusRow.addChild(hotLabel);
                statusRow.addChild(statusLabel);
                row.addChildWithConstraint(statusRow, "EAST");
                entry.setChild(row);
                ((ComponentContainer) serverList.getContent()).addChild(entry);
            }
        }
    }

    /**
     * Reads the last entered server written by handleLoginFlags. It returns null when rmsDisabled
     * is set, when there is no store or when there is no record. Version numbers come from
     * GameSession, not from the record.
     */
    private static ServerNode readSavedServer() {
        ServerNode serverNode = null;
        if (!rmsDisabled) {
            DataStore storeManager = DataStore.getInstance();
            byte[] load = storeManager != null ? storeManager.load("sm_key") : null;
            if (load != null && storeManager != null) {
                try {
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(load);
                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    serverNode = new ServerNode();
                    serverNode.name = dataInputStream.readUTF();
                    serverNode.host = dataInputStream.readUTF();
                    serverNode.port = dataInputStream.readInt();
                    serverNode.protocol = dataInputStream.readByte();
                    // The byte read here was written from addressTypes, so lineIndex holds a line
                    // type id here, not a position in the server's address arrays.
                    serverNode.lineIndex = dataInputStream.readByte();
                    serverNode.majorVersion = GameSession.majorVersion;
                    serverNode.minorVersion = GameSession.minorVersion;
                    serverNode.patchVersion = GameSession.patchVersion;
                    dataInputStream.close();
                    byteArrayInputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                serverNode = null;
            }
        }
        return serverNode;
    }

    /**
     * Auto-login used after registration and on the start button. It loads the server list,
     * prefers the server whose trimmed name equals the saved server's name and otherwise picks one
     * at random, refuses status 2 and 1, and otherwise starts entering the game. It does nothing
     * when autoLogin is false.
     */
    private void tryAutoLogin() {
        int found = 0;
        String lastServerName;
        if (readSavedServer() == null) {
            lastServerName = "";
        } else {
            lastServerName = readSavedServer().name;
        }
        if (autoLogin) {
            showWaiting(Messages.translate("LoginState.239"));
            String account = credentials.account;
            String password = credentials.password;
            // When loading fails, loadServers has already shown a dialog and hidden the waiting
            // panel, so nothing more happens here.
            if (loadServers(account)) {
                int length = servers.length;
                Random random = new Random();
                int index = 0;
                while (true) {
                    if (index >= servers.length) {
                        index = 0;
                        break;
                    }
                    if (servers[index].name.trim().equals(lastServerName)) {
                        found = 1;
                        break;
                    }
                    index++;
                }
                if (found == 0) {
                    if (Logger.instance.isDebugEnabled()) {
                        Logger.instance.debug(new StringBuffer("\u6ca1\u6709\u627e\u5230\u6d4b\u8bd5\u76ee\u6807\u670d\u52a1\u5668:")
                                .append(lastServerName).toString()).newLine();
                    }
                    // With no saved name (empty text) or no match, any index from 0 to length - 1
                    // may be chosen.
                    index = random.nextInt(length);
                }
                // Converting back through indexOfServer matches host and port. If an earlier entry
                // shares them, selectedServer becomes that earlier index.
                selectedServer = indexOfServer(servers[index]);
                if (selectedServer == -1) {
                    if (!autoLogin) {
                        hideWaiting();
                    }
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.241"), Messages.translate("LoginState.242"));
                    return;
                }
                ServerNode serverNode = servers[selectedServer];
                if (serverNode != null) {
                    if (serverNode.status == 2) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.243"), Messages.translate("LoginState.244"));
                        hideWaiting();
                        return;
                    }
                    if (serverNode.status == 1) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.245"), Messages.translate("LoginState.246"));
                        hideWaiting();
                        return;
                    }
                    if (Logger.instance.isInfoEnabled()) {
                        Logger.instance.info(new StringBuffer("\u767b\u5f55\u670d\u52a1\u5668:").append(serverNode).toString()).newLine();
                    }
                    hideWaiting();
                    GameSession.getInstance().addResultListener(this);
                    GameSession session = GameSession.getInstance();
                    int majorVersion = serverNode.majorVersion;
                    int minorVersion = serverNode.minorVersion;
                    int patchVersion = serverNode.patchVersion;
                    // Same entry step as enterServer: listen for session results, then pass the
                    // major and minor version.
                    session.onMapChanged(majorVersion, minorVersion);
                    return;
                }
                hideWaiting();
                Logger.instance.debugLine(new StringBuffer("node \u503c\u4e3aNULL = ").append(serverNode).toString());
                return;
            }
        }
    }

    /**
     * Logs in again, refreshes the list and enters the game. With a saved targetServer it
     * reconnects to the fresh node of the same name and passes the reply to handleLoginFlags.
     * Otherwise it enters servers[selectedServer] when that index is in range. It returns false on
     * every path and hides the waiting panel.
     */
    private boolean refreshServerList() {
        int loginResult = 1;
        try {
            // Without credentials the code 1 stands in for the login result, so the failure dialog
            // opens.
            if ((credentials != null ? NetManager2.getInstance().loginWithPlatform(credentials, GameSession.channelId) : loginResult) == 0) {
                servers = NetManager2.getInstance().fetchServerNodes();
                if (targetServer != null) {
                    ItemTooltipHelper.defaultName = credentials.account;
                    ItemTooltipHelper.timestamps = null;
                    ItemTooltipHelper.labels = null;
                    // When names repeat, the last matching node wins, because the loop does not
                    // stop at the first match.
                    for (int i = 0; i < servers.length; i++) {
                        if (targetServer.name.equals(servers[i].name)) {
                            targetServer = servers[i];
                        }
                    }
                    int[] flags = NetManager2.getInstance().connectWithNode(targetServer);
                    handleLoginFlags(targetServer, flags, 0);
                } else {
                    if (selectedServer >= servers.length) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.249"), Messages.translate("LoginState.250"));
                    } else {
                        enterServer(servers[selectedServer]);
                    }
                    autoLogin = false;
                }
            } else {
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.251"), Messages.translate("LoginState.252"));
                autoLogin = false;
            }
        } catch (Exception ex) {
            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.253"), Messages.translate("LoginState.254"));
            ex.printStackTrace();
            autoLogin = false;
        }
        hideWaiting();
        return false;
    }

    private void hideWaiting() {
        if (waitingPanel != null && waitingPanel.isShowing()) {
            waitingPanel.dismiss();
        }
    }

    /**
     * Closes the account and login windows, builds the server dialog once and refreshes its header
     * and line choice. The header shows the saved server name, and the line choice shows
     * serverIndex, or the session sound type when no line was chosen. needsNotice is set so the
     * next module hand-over shows its waiting text.
     */
    private void buildMainMenu() {
        hideRegisterWindow();
        if (loginWindow != null && loginWindow.isShowing()) {
            drawing = false;
            loginWindow.dismiss();
        }
        if (beginDialog == null) {
            beginDialog = new DialogPanel();
            beginDialog.setTitle(Messages.translate("LoginState.303"));
            beginDialog.setListener(this);
            beginDialog.getLeftButton().setEnabled(false);
            beginDialog.getRightButton().setEnabled(false);
            beginDialog.getBodyPanel().setContainerHandler(new BorderLayout());
            beginDialog.getPrevArrow().setIcon(null);
            ComponentContainer componentContainer = new ComponentContainer();
            BorderLayout borderLayout = new BorderLayout();
            borderLayout.setVerticalGap(5);
            componentContainer.setContainerHandler(borderLayout);
            Frame bounds = new Frame();
            bounds.setBounds(5, 10, 10, 10);
            componentContainer.setBorder(bounds);
            ComponentContainer header = new ComponentContainer();
            FlowLayout flowLayout = new FlowLayout();
            flowLayout.setAlignment(0);
            header.setContainerHandler(flowLayout);
            header.setComponentId(20003);
            IconLabel iconLabel = new IconLabel(Messages.translate("LoginState.304"));
            versionLabel = new IconLabel(Messages.translate("LoginState.305"));
            iconLabel.setFocusable(false);
            versionLabel.setAllStateColors(888086);
            versionLabel.setActive(false);
            header.addChild(iconLabel);
            header.addChild(versionLabel);
            componentContainer.addChildWithConstraint(header, "NORTH");
            BoxLayout boxLayout = new BoxLayout();
            boxLayout.setGap(8);
            boxLayout.setHorizontalAlignment(0);
            boxLayout.setFill(true);
            serverList = new ScrollPane();
            serverList.setHorizontalBar((SliderPanel) null);
            serverList.setPinned(true);
            bounds.setBounds(5, 5, 5, 5);
            serverList.setBorder(bounds);
            ComponentContainer listContent = new ComponentContainer();
            listContent.setContainerHandler(boxLayout);
            listContent.setComponentId(10007);
            bounds.setBounds(0, 5, 0, 5);
            serverList.setContent(listContent);
            componentContainer.addChildWithConstraint(serverList, "CENTER");
            ComponentContainer footer = new ComponentContainer();
            BoxLayout boxLayout2 = new BoxLayout();
            boxLayout2.setHorizontalAlignment(0);
            boxLayout2.setGap(3);
            footer.setContainerHandler(boxLayout2);
            IconLabel otherAccountButton = new IconLabel();
            otherAccountButton.setAllStateColors(16777215);
            otherAccountButton.setActive(false);
            otherAccountButton.setText(Messages.translate("LoginState.306"));
            otherAccountButton.setComponentId(20032);
            // Action 15007 of this footer button enters servers[selectedServer] through
            // enterServer.
            otherAccountButton.setActionId(15007);
            Frame bounds2 = new Frame();
            bounds2.setBounds(8, 50, 8, 50);
            otherAccountButton.setBorder(bounds2);
            otherAccountButton.setListener(this);
            footer.addChild(otherAccountButton);
            ComponentContainer bottomPanel = new ComponentContainer();
            bottomPanel.setContainerHandler(new BorderLayout());
            FlowLayout lineLayout = new FlowLayout();
            lineLayout.enableStretch();
            lineLayout.setAlignment(0);
            lineLayout.setGap(15);
            ComponentContainer linePanel = new ComponentContainer();
            linePanel.setBorder(new Frame(5, 0, 10, 0));
            linePanel.setContainerHandler(lineLayout);
            serverButtons = new IconLabel[5];
            serverLabels = new IconLabel[5];
            for (int k = 0; k < serverButtons.length; k++) {
                serverButtons[k] = new IconLabel();
                if (checkboxImage == null) {
                    checkboxImage = ResourceManager.getInstance().getImage(392247734);
                }
                serverButtons[k].fillPreferredSize(new ShortPoint(checkboxImage.getHeight(), checkboxImage.getWidth()));
                serverButtons[k].setComponentId(20002);
                serverButtons[k].setActive(false);
                // Slot k uses action 15023 + k on both checkbox and label, so onEngineEvent maps
                // 15023–15027 to slots 0–4.
                serverButtons[k].setActionId(k + 15023);
                serverButtons[k].setListener(this);
                serverLabels[k] = new IconLabel();
                serverLabels[k].setAllStateColors(16777215);
                serverLabels[k].setActive(false);
                serverLabels[k].setListener(this);
                serverLabels[k].setActionId(k + 15023);
            }
            linePanel.addChild(createAccountRow(Messages.translate("LoginState.309"), serverButtons[0], serverLabels[0]));
            linePanel.addChild(createAccountRow(Messages.translate("LoginState.310"), serverButtons[1], serverLabels[1]));
            linePanel.addChild(createAccountRow(Messages.translate("LoginState.311"), serverButtons[2], serverLabels[2]));
            linePanel.addChild(createAccountRow(Messages.translate("LoginState.312"), serverButtons[3], serverLabels[3]));
            linePanel.addChild(createAccountRow(Messages.translate("LoginState.313"), serverButtons[4], serverLabels[4]));
            bottomPanel.addChildWithConstraint(linePanel, "CENTER");
            bottomPanel.addChildWithConstraint(footer, "SOUTH");
            componentContainer.addChildWithConstraint(bottomPanel, "SOUTH");
            beginDialog.getBodyPanel().addChildWithConstraint(componentContainer, "CENTER");
        }
        if (readSavedServer() != null) {
            versionLabel.setText(readSavedServer().name);
        } else {
            versionLabel.setText(Messages.translate("LoginState.308"));
        }
        if (serverButtons != null && serverButtons[0] != null) {
            // A chosen line is kept across openings. Otherwise the session sound type becomes the
            // default and is stored in serverIndex.
            if (serverIndex != -2) {
                highlightServerSlot(serverIndex);
            } else {
                GameSession.getInstance();
                serverIndex = GameSession.getSoundType();
                highlightServerSlot(serverIndex);
            }
        }
        needsNotice = true;
        beginDialog.reselect();
        beginDialog.popupCentered();
    }

    private void clearServerSlots() {
        if (serverButtons != null) {
            for (int i = 0; i < serverButtons.length; i++) {
                if (serverButtons[i] != null) {
                    serverButtons[i].setIcon(null);
                }
            }
        }
    }

    /**
     * Shows the recovery dialog's first step: a prompt, the account field and a button (15014)
     * that queries the account. It needs recoverDialog and recoverAccountField, which action 15005
     * creates before calling this.
     */
    private void buildBindPanel() {
        recoverDialog.getBodyPanel().removeAllChildren();
        bindPanel = new ComponentContainer();
        BoxLayout boxLayout = new BoxLayout();
        boxLayout.setFill(true);
        boxLayout.setHorizontalAlignment(0);
        boxLayout.setVerticalAlignment(0);
        boxLayout.setGap(10);
        bindPanel.setContainerHandler(boxLayout);
        IconLabel iconLabel = new IconLabel();
        iconLabel.setText(Messages.translate("LoginState.343"));
        iconLabel.setFocusable(false);
        iconLabel.setAllStateColors(16777215);
        bindPanel.addChild(iconLabel);
        ComponentContainer componentContainer = new ComponentContainer();
        componentContainer.setContainerHandler(new BorderLayout());
        componentContainer.addChild(recoverAccountField);
        bindPanel.addChild(componentContainer);
        IconLabel iconLabel2 = new IconLabel();
        iconLabel2.setAllStateColors(16777215);
        iconLabel2.setActive(false);
        iconLabel2.setText(Messages.translate("LoginState.344"));
        iconLabel2.setComponentId(20032);
        iconLabel2.setActionId(15014);
        bindPanel.addChild(iconLabel2);
        if (recoverAccountField != null) {
            recoverAccountField.setText("");
        }
        recoverDialog.getBodyPanel().addChildWithConstraint(bindPanel, "CENTER");
    }

    /**
     * Shows the security-question step. It has a question picker whose entry 0 is a placeholder
     * followed by GameConstants.recoveryQuestions, emailField for the answer, passwordField, and
     * the submit button 15022. Both inputs are emptied.
     */
    private void buildOptionPanel() {
        recoverDialog.getBodyPanel().removeAllChildren();
        BoxLayout boxLayout = new BoxLayout();
        boxLayout.setVerticalAlignment(0);
        boxLayout.setHorizontalAlignment(0);
        boxLayout.setFill(true);
        boxLayout.setGap(8);
        optionPanel = new ComponentContainer();
        optionPanel.setContainerHandler(boxLayout);
        IconLabel iconLabel = new IconLabel(Messages.translate("LoginState.360"));
        iconLabel.setFocusable(false);
        iconLabel.setAllStateColors(16777215);
        optionList = new DropdownBox();
        optionList.addItem(Messages.translate("LoginState.361"));
        int length = GameConstants.recoveryQuestions.length;
        for (int i = 0; i < length; i++) {
            optionList.addItem(GameConstants.recoveryQuestions[i]);
        }
        optionList.selectIndex(0);
        optionPanel.addChild(iconLabel);
        optionPanel.addChild(optionList);
        optionPanel.addChild(emailField);
        emailField.setDescription(Messages.translate("LoginState.362"));
        IconLabel iconLabel2 = new IconLabel(Messages.translate("LoginState.363"));
        iconLabel2.setFocusable(false);
        iconLabel2.setAllStateColors(16777215);
        ComponentContainer componentContainer = new ComponentContainer();
        componentContainer.setContainerHandler(new BorderLayout());
        componentContainer.addChild(passwordField);
        optionPanel.addChild(iconLabel2);
        optionPanel.addChild(componentContainer);
        passwordField.setDescription(Messages.translate("LoginState.364"));
        IconLabel iconLabel3 = new IconLabel(Messages.translate("LoginState.365"));
        iconLabel3.setActive(false);
        iconLabel3.setAllStateColors(16777215);
        iconLabel3.setActionId(15022);
        iconLabel3.setComponentId(20032);
        optionPanel.addChild(iconLabel3);
        if (emailField != null) {
            emailField.setText("");
        }
        if (passwordField != null) {
            passwordField.setText("");
        }
        recoverDialog.getBodyPanel().addChild(optionPanel);
    }

    private void hideTip() {
        if (tipWindow != null && tipWindow.isShowing()) {
            tipWindow.dismiss();
        }
    }

    @Override
    public final void onEvent(int type, Object object) {
    }

    @Override
    public final void onPaint(GraphicsContext g) {
        // The version text is drawn at x 20, 20 pixels above the bottom. A null text draws an
        // empty string.
        if (drawing) {
            g.setColor(16777215);
            String versionText = GameSession.versionText;
            g.drawString(versionText == null ? "" : versionText, 20, getHeight() - 20);
        }
    }

    @Override
    public final void onMessage(Message2 message2) {
    }

    @Override
    public final boolean isPressed(byte keyCode) {
        return false;
    }

    @Override
    public final boolean processKeys(KeyState keyState, int tickInterval) {
        return false;
    }

    /**
     * Runs queued tasks, choosing the branch by which task field the given holder is. The return
     * value is false except where connectTask's result or a successful server-list refresh sets
     * it. A holder matching no field does nothing.
     */
    @Override
    public final boolean execute(StateHolder stateHolder) {
        boolean handled = false;
        // Login: on success it opens the server dialog, lists the servers, queues a refresh in 5
        // seconds, focuses the selected entry and saves the account, remembering it only while the
        // checkbox has its tick. On failure it reopens the login form if it is not showing.
        if (stateHolder == loginTask) {
            String account = credentials.account;
            String pass = credentials.password;
            if (loadServers(account)) {
                buildMainMenu();
                buildServerList();
                autoTestTask = new StateHolder(this, 5000);
                TaskQueue.getEngineQueue().submit(autoTestTask);
                // Focus is requested only when the list has an entry at selectedServer, so an
                // index left over from a longer list is skipped.
                if (((ComponentContainer) serverList.getContent()).getChildCount() > selectedServer) {
                    ((ComponentContainer) serverList.getContent()).getChild(selectedServer).isFocusedVisible();
                }
                if (loginButton != null) {
                    saveAccount(credentials.account, credentials.password, loginButton.getIcon() != null);
                }
            } else if (loginWindow == null) {
                buildLoginScreen();
            } else if (!loginWindow.isShowing()) {
                buildLoginScreen();
            }
        } else if (stateHolder == refreshTask) {
            refreshServerList();
        } else if (stateHolder == checkNodeTask) {
            String account = credentials.account;
            String password = credentials.password;
            String phone = credentials.phone;
            try {
                int result = NetManager2.getInstance().registerWithImei(account, password, phone, GameSession.channelId, System.getProperty("IMEI"));
                if (result == 0) {
                    phoneRegistered = true;
                    saveAccount(account, password, true);
                    ItemTooltipHelper.openWindow(Messages.translate("LoginState.187"), Messages.translate("LoginState.188"),
                            Messages.translate("LoginState.189"), 15002, this, true);
                } else if (result == 2) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.190"), Messages.translate("LoginState.191"));
                } else if (result == 1) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.192"), Messages.translate("LoginState.193"));
                } else if (result == 3) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.194"), Messages.translate("LoginState.195"));
                } else if (result == 25) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.196"), Messages.translate("LoginState.197"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.198"), Messages.translate("LoginState.199"));
            } finally {
                hideWaiting();
            }
            return handled;
        } else if (stateHolder == enterGameTask) {
            ServerNode[] nodes = servers;
            int selected = selectedServer;
            Logger.instance.debugLine("\u5f00\u59cb\u94fe\u63a5\u6e38\u620f\u670d\u52a1\u5668!");
            if (nodes != null && nodes[selected] != null && nodes.length > 0) {
                targetServer = nodes[selected];
                // Translate the chosen line id into an index of the server's lines; the choice itself stays for a retry
                int line = 0;
                for (int i = 0; i < targetServer.addressTypes.length; i++) {
                    if (targetServer.addressTypes[i] == serverIndex) {
                        line = i;
                        break;
                    }
                }
                if (line >= targetServer.addresses.length || line < 0) {
                    line = 0;
                }
                targetServer.host = targetServer.addresses[line];
                targetServer.port = targetServer.ports[line];
                // After this lineIndex is a position again; handleLoginFlags turns it back into
                // the type id when saving.
                targetServer.lineIndex = (byte) line;
                if (targetServer.status == 2) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.256"), Messages.translate("LoginState.257"));
                    hideWaiting();
                    return handled;
                }
                int[] flags;
                try {
                    flags = NetManager2.getInstance().connectWithNode(targetServer);
                    hideWaiting();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    hideWaiting();
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.258"),
                            new StringBuffer(String.valueOf(Messages.translate("LoginState.259"))).append(ex.getMessage()).toString());
                    return handled;
                }
                handleLoginFlags(targetServer, flags, selected);
                Logger.instance.debugLine("\u5173\u95edinitingDialog");
                return handled;
            }
            hideWaiting();
        } else if (stateHolder == connectTask) {
            handled = connectToServer(selectedServer);
        } else if (stateHolder == registerTask) {
            try {
                int result = NetManager2.getInstance().registerAccount(credentials);
                hideWaiting();
                Logger.instance.debugLine(new StringBuffer("register = ").append(result).toString());
                if (result == 0) {
                    registered = true;
                    lastAccount = credentials.account;
                    lastPassword = credentials.password;
                    saveAccount(credentials.account, credentials.password, true);
                    credentials.phone = "test;";
                    autoLogin = true;
                    autoLoginTask = new StateHolder(this, 0);
                    TaskQueue.getEngineQueue().submit(autoLoginTask);
                } else if (result == 2) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.205"), Messages.translate("LoginState.206"));
                } else if (result == 1) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.207"), Messages.translate("LoginState.208"));
                } else if (result == 3) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.209"), Messages.translate("LoginState.210"));
                } else if (result == 25) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.211"), Messages.translate("LoginState.212"));
                }
            } catch (Exception ex) {
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.213"),
                        new StringBuffer(String.valueOf(Messages.translate("LoginState.214"))).append(ex.toString()).toString());
            }
            hideWaiting();
        } else if (stateHolder == changePassTask) {
            try {
                int result = NetManager2.getInstance().changePassword(recoverAccountField.getText(), passwordField.getText(), newPassField.getText());
                if (result == 0) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.200"), Messages.translate("LoginState.201"));
                } else {
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.202"), NetManager2.resultMessage(result));
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.258"),
                        new StringBuffer(String.valueOf(Messages.translate("LoginState.259"))).append(ex.getMessage()).toString());
            }
        } else if (stateHolder == autoTestTask) {
            if (beginDialog != null && beginDialog.isShowing()) {
                try {
                    servers = NetManager2.getInstance().fetchServerNodes();
                } catch (Exception ex) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.378"), Messages.translate("LoginState.140"));
                    ex.printStackTrace();
                    hideWaiting();
                    beginDialog.dismiss();
                    buildLoginScreen();
                    return handled;
                }
                hideWaiting();
                if (beginDialog != null && beginDialog.isShowing()) {
                    int selected = selectedServer;
                    buildServerList();
                    // Focus is restored only when selectedServer is a valid index into both the
                    // new list and the entries.
                    if (servers != null && servers.length > selected && (ComponentContainer) serverList.getContent() != null && selected >= 0) {
                        ((ComponentContainer) serverList.getContent()).getChild(selected).isFocusedVisible();
                    }
                    handled = true;
                }
            }
        } else if (stateHolder == codeTask) {
            hideWaiting();
            try {
                if (actionMode == 1) {
                    String account = recoverAccountField.getText().trim();
                    if (account.equals("")) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.149"), Messages.translate("LoginState.150"));
                    } else {
                        Object[] response = NetManager2.getInstance().queryAccount(account);
                        // A one-element reply carries only a code. Code 17 is accepted as
                        // accountState 1, and any other code stops with its message. A longer
                        // reply carries the nickname in element 1 and gives accountState 0.
                        if (response.length == 1) {
                            int code = (Integer) response[0];
                            if (code != 17) {
                                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.151"), NetManager2.resultMessage(code));
                                return handled;
                            }
                            accountState = 1;
                        } else {
                            accountState = 0;
                            nickname = (String) response[1];
                        }
                        accountName = account;
                        showConfirmMenu(accountState);
                    }
                } else if (actionMode == 6) {
                    try {
                        // Unlike changePassTask, this uses accountName, the account that was
                        // queried, and not the field's current text. Success returns to the bind
                        // panel.
                        int result = NetManager2.getInstance().changePassword(accountName, passwordField.getText(), newPassField.getText());
                        hideWaiting();
                        if (result == 0) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.152"), Messages.translate("LoginState.153"));
                            buildBindPanel();
                        } else {
                            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.154"), NetManager2.resultMessage(result));
                        }
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                } else if (actionMode == 2) {
                    String newPassword = newPassField.getText().trim();
                    emailAddress = emailField.getText().trim();
                    // The email is URL-encoded as UTF-8 before it is sent. The new password is
                    // trimmed but not encoded.
                    String encoded = UrlEncoder.encode(emailAddress, "utf-8");
                    int result = NetManager2.getInstance().resetPassword(accountName, encoded, newPassword);
                    if (result == 0) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.156"), Messages.translate("LoginState.157"));
                        buildBindPanel();
                    } else {
                        ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.158"), NetManager2.resultMessage(result));
                    }
                } else if (actionMode == 4) {
                    String answer = emailField.getText().trim();
                    if (answer.equals("")) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.160"), Messages.translate("LoginState.161"));
                    } else {
                        String encodedPassword = UrlEncoder.encode(passwordField.getText().trim(), "utf-8");
                        String encodedQuestion = UrlEncoder.encode((String) optionList.getSelectedItem(), "utf-8");
                        String encodedAnswer = UrlEncoder.encode(answer, "utf-8");
                        // Sends the encoded password, question and answer after the account, with
                        // null in the first slot. Success stores the chosen question in nickname.
                        int result = NetManager2.getInstance().updateSecurityInfo(accountName, null, encodedPassword, encodedQuestion, encodedAnswer);
                        if (result == 0) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.165"), Messages.translate("LoginState.166"));
                            nickname = (String) optionList.getSelectedItem();
                            buildBindPanel();
                        } else {
                            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.167"), NetManager2.resultMessage(result));
                        }
                    }
                } else if (actionMode == 5) {
                    String answer = emailField.getText().trim();
                    String password = passwordField.getText().trim();
                    if (answer.equals("")) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.169"), Messages.translate("LoginState.170"));
                    } else if (password.equals("")) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.172"), Messages.translate("LoginState.173"));
                    } else {
                        String encodedQuestion = UrlEncoder.encode((String) optionList.getSelectedItem(), "utf-8");
                        String encodedAnswer = UrlEncoder.encode(answer, "utf-8");
                        String encodedPassword = UrlEncoder.encode(password, "utf-8");
                        // Sends question, answer and password in that order with null last.
                        // Success also sets accountState to 0, so the next confirmation menu
                        // offers the email reset.
                        int result = NetManager2.getInstance().updateSecurityInfo(accountName, encodedQuestion, encodedAnswer, encodedPassword, null);
                        if (result == 0) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.177"), Messages.translate("LoginState.178"));
                            nickname = (String) optionList.getSelectedItem();
                            accountState = 0;
                            buildBindPanel();
                        } else {
                            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.179"), NetManager2.resultMessage(result));
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.258"),
                        new StringBuffer(String.valueOf(Messages.translate("LoginState.259"))).append(ex.getMessage()).toString());
            }
        } else if (autoLoginTask == stateHolder) {
            tryAutoLogin();
        } else if (serverSwitchTask == stateHolder) {
            Notice notice = GameSession.loginDelegate.getNotice();
            if (notice.flag) {
                if (needsNotice) {
                    showWaiting(Messages.translate("LoginState.141"));
                    needsNotice = false;
                }
                try {
                    // A failed fetch shows a dialog, but the dialog below still opens with
                    // whatever servers held before.
                    servers = NetManager2.getInstance().fetchServerNodes();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.142"), Messages.translate("LoginState.143"));
                    hideWaiting();
                }
                hideWaiting();
                buildMainMenu();
                buildServerList();
                autoTestTask = new StateHolder(this, 5000);
                TaskQueue.getEngineQueue().submit(autoTestTask);
                if (((ComponentContainer) serverList.getContent()).getChildCount() > 0) {
                    ((ComponentContainer) serverList.getContent()).getChild(selectedServer).isFocusedVisible();
                }
            } else {
                if (GameSession.loginDelegate != null && ViewModule.getCurrent() != null) {
                    if (registerWindow != null && registerWindow.isShowing()) {
                        registerWindow.dismiss();
                    }
                    if (loginWindow != null && loginWindow.isShowing()) {
                        loginWindow.dismiss();
                    }
                    if (redirectPanel == null) {
                        redirectPanel = new PopupPanel();
                        redirectPanel.setScrollable(false);
                        redirectPanel.setListener(this);
                        BoxLayout boxLayout = new BoxLayout();
                        boxLayout.setGap(5);
                        redirectPanel.setContainerHandler(boxLayout);
                        Frame padding = new Frame();
                        padding.setBounds(8, 50, 8, 50);
                        IconLabel iconLabel = new IconLabel(Messages.translate("LoginState.372"));
                        iconLabel.setActive(false);
                        iconLabel.setAllStateColors(16777215);
                        iconLabel.setActionId(16000);
                        iconLabel.setListener(this);
                        iconLabel.setComponentId(20032);
                        iconLabel.setBorder(padding);
                        IconLabel iconLabel2 = new IconLabel(Messages.translate("LoginState.373"));
                        iconLabel2.setActive(false);
                        iconLabel2.setAllStateColors(16777215);
                        iconLabel2.setActionId(15010);
                        iconLabel2.setListener(this);
                        iconLabel2.setComponentId(20032);
                        iconLabel2.setBorder(padding);
                        redirectPanel.addChild(iconLabel);
                        redirectPanel.addChild(iconLabel2);
                    }
                    redirectShown = false;
                    redirectPanel.reselect();
                    // Placed 80 left of centre and 150 above the bottom. redirectShown is cleared
                    // each time it appears.
                    redirectPanel.popupAt(getWidth() / 2 - 80, getHeight() - 150);
                }
                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.144"), notice.text);
                if (dropWindow != null) {
                    dropWindow.selectIndex(0);
                }
            }
        }
        return handled;
    }

    /**
     * Routes widget actions. Server entries (action 20000 and up) enter servers[selectedServer],
     * which show() has set. Line checkboxes and labels (15023–15030) choose a line. Everything
     * else goes to the switch. The method returns true for every event.
     */
    @Override
    public final boolean onEngineEvent(Object source, int actionId) {
        if (source instanceof WrapperPanel) {
            if (20000 <= actionId && servers != null && servers.length > 0) {
                enterServer(servers[selectedServer]);
            }
        } else if (source instanceof IconLabel && 15023 <= actionId && actionId <= 15030) {
            if (15023 == actionId) {
                GameSession.getInstance();
                serverIndex = GameSession.getSoundType();
            } else if (actionId == 15024) {
                serverIndex = 1;
            } else if (actionId == 15025) {
                serverIndex = 2;
            } else if (actionId == 15026) {
                serverIndex = 3;
            } else if (actionId == 15027) {
                serverIndex = 4;
            }
            highlightServerSlot(actionId - 15023);
        } else {
            switch (actionId) {
                // Back action: closes the first open dialog in this order and reopens the screen
                // it came from. The server dialog returns to the login form, and the register,
                // recovery and extra dialogs return to the account screen.
                case 103:
                    if (beginDialog != null && beginDialog.isShowing()) {
                        beginDialog.dismiss();
                        buildLoginScreen();
                        break;
                    }
                    if (registerDialog != null && registerDialog.isShowing()) {
                        registerDialog.dismiss();
                        buildRegisterWindow();
                        break;
                    }
                    if (recoverDialog != null && recoverDialog.isShowing()) {
                        recoverDialog.dismiss();
                        buildRegisterWindow();
                        break;
                    }
                    if (extraDialog != null && extraDialog.isShowing()) {
                        extraDialog.dismiss();
                        buildRegisterWindow();
                    }
                    break;
                // Login submit: copies the trimmed fields into credentials, clears the remembered
                // record when the box is unticked, requires account and password, forgets
                // lastAccount/lastPassword when they differ, and queues loginTask behind the
                // waiting panel.
                case 15000: {
                    hideTip();
                    if (credentials == null) {
                        credentials = new LoginInfo();
                    }
                    credentials.account = userInput.getText().trim();
                    credentials.password = passInput.getText().trim();
                    if (loginButton != null && loginButton.getIcon() == null) {
                        saveAccount("", "", false);
                    }
                    String account = credentials.account;
                    String password = credentials.password;
                    if (account != null && !account.trim().equals("")) {
                        if (password != null && !password.trim().equals("")) {
                            if (account != null && lastAccount != null && !account.equals(lastAccount)) {
                                lastAccount = null;
                            }
                            if (password != null && lastPassword != null && !password.equals(lastPassword)) {
                                lastPassword = null;
                            }
                            showWaiting(Messages.translate("LoginState.221"));
                            loginTask = new StateHolder(this, 0);
                            TaskQueue.getEngineQueue().submit(loginTask);
                            break;
                        }
                        ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.219"), Messages.translate("LoginState.220"));
                        break;
                    }
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.216"), Messages.translate("LoginState.217"));
                    break;
                }
                case 15001:
                    // Toggles whether the account and password are remembered
                    if (loginButton.getIcon() == null) {
                        // Ticking needs both fields filled and saves them at once. Otherwise a
                        // short tip appears in place of the tick.
                        if (!userInput.getText().trim().equals("") && !passInput.getText().trim().equals("")) {
                            loginButton.setIcon(checkMarkImage);
                            saveAccount(userInput.getText().trim(), passInput.getText().trim(), true);
                            break;
                        }
                        String tip = Messages.translate("LoginState.35");
                        if (tip == null) {
                            hideTip();
                            break;
                        }
                        if (tipWindow == null) {
                            tipWindow = new PopupPanel();
                            tipWindow.setScrollable(false);
                            tipWindow.setContainerHandler(new BorderLayout());
                        }
                        // Stops the running timer of a tip already on screen before the tip is
                        // refilled and a new timer is queued.
                        if (tipWindow.isShowing() && tipTimer != null) {
                            tipTimer.stopIfRunning();
                        }
                        tipWindow.removeAllChildren();
                        ComponentContainer tipContent = new ComponentContainer();
                        tipContent.setContainerHandler(new FlowLayout());
                        tipContent.setComponentId(10007);
                        IconLabel tipLabel = new IconLabel();
                        tipLabel.setFocusable(false);
                        tipLabel.setAllStateColors(16777215);
                        tipLabel.setText(tip);
                        tipContent.addChild(tipLabel);
                        tipWindow.addChildWithConstraint(tipContent, "CENTER");
                        tipWindow.reselect();
                        int width = tipWindow.getWidth();
                        // Centred on tipX. For example, a width of 100 with tipX 120 places it at
                        // x 70, at row tipY.
                        tipWindow.popupAt(tipX - width / 2, tipY);
                        tipTimer = new StateHolder(tipAction, 2500);
                        TaskQueue.getEngineQueue().submit(tipTimer);
                        break;
                    }
                    loginButton.setIcon(null);
                    saveAccount("", "", false);
                    break;
                // Start button. After an IMEI registration it logs in with those credentials. With
                // a remembered account and auto-login it copies savedCredentials into new
                // credentials and queues refreshTask. Otherwise it queues registerTask with
                // whatever credentials holds, which after onLoad is the blank pair.
                case 15002:
                    if (registered && !phoneRegistered) {
                        autoLogin = true;
                    }
                    if (phoneRegistered) {
                        if (credentials != null) {
                            if (registerDialog != null) {
                                registerDialog.dismiss();
                            }
                            showWaiting(Messages.translate("LoginState.38"));
                            loginTask = new StateHolder(this, 0);
                            TaskQueue.getEngineQueue().submit(loginTask);
                        }
                        break;
                    }
                    // Auto-login with a saved account skips the form; needsCredentials blocks this
                    // path when no pair was read.
                    if (autoLogin && !needsCredentials) {
                        showWaiting(Messages.translate("LoginState.39"));
                        credentials = new LoginInfo();
                        credentials.account = savedCredentials[0];
                        credentials.password = savedCredentials[1];
                        refreshTask = new StateHolder(this, 0);
                        TaskQueue.getEngineQueue().submit(refreshTask);
                        break;
                    }
                    showWaiting(Messages.translate("LoginState.40"));
                    registerTask = new StateHolder(this, 0);
                    TaskQueue.getEngineQueue().submit(registerTask);
                    break;
                // Opens the registration form, built once with account, password, confirmation and
                // phone rows and a submit button (15008). Max lengths of 12, 12, 12 and 11 match
                // validateRegister's upper limits. All four fields are emptied on each opening.
                case 15003:
                    hideRegisterWindow();
                    if (registerDialog == null) {
                        registerDialog = new DialogPanel();
                        registerDialog.getLeftButton().setEnabled(false);
                        registerDialog.getRightButton().setEnabled(false);
                        registerDialog.getPrevArrow().setIcon(null);
                        registerDialog.setTitle(Messages.translate("LoginState.319"));
                        registerDialog.setListener(this);
                        registerDialog.getBodyPanel().setContainerHandler(new BorderLayout());
                        registerDialog.getBodyPanel().setBorder(new Frame(5, 10, 30, 10));
                        BoxLayout formLayout = new BoxLayout();
                        formLayout.setHorizontalAlignment(0);
                        formLayout.setVerticalAlignment(0);
                        ComponentContainer form = new ComponentContainer();
                        formLayout.setGap(8);
                        form.setContainerHandler(formLayout);
                        ComponentContainer accountRow = new ComponentContainer();
                        FlowLayout accountLayout = new FlowLayout();
                        accountLayout.enableStretch();
                        accountLayout.setGap(30);
                        accountRow.setContainerHandler(accountLayout);
                        IconLabel accountLabel = new IconLabel();
                        accountLabel.setFont(ItemTooltipHelper.smallFont);
                        accountLabel.setActive(false);
                        accountLabel.setText(Messages.translate("LoginState.320"));
                        regAccountField = MultiTapTextField.create();
                        regAccountField.setComponentId(20031);
                        regAccountField.setForegroundColors(16777215);
                        regAccountField.fillPreferredSize(new ShortPoint(120, 25));
                        regAccountField.setMaxLength(12);
                        regAccountField.setDescription(Messages.translate("LoginState.321"));
                        IconLabel accountMark = new IconLabel();
                        accountMark.setComponentId(20104);
                        accountMark.setFont(ItemTooltipHelper.smallFont);
                        accountMark.setText(Messages.translate("LoginState.322"));
                        accountRow.addChildWithConstraint(accountLabel, "WEST");
                        FlowLayout accountInputLayout = new FlowLayout();
                        accountInputLayout.setGap(7);
                        ComponentContainer accountInput = new ComponentContainer();
                        accountInput.setContainerHandler(accountInputLayout);
                        accountInput.addChild(regAccountField);
                        accountInput.addChild(accountMark);
                        accountRow.addChild(accountInput);
                        form.addChild(accountRow);
                        ComponentContainer passwordRow = new ComponentContainer();
                        FlowLayout passwordLayout = new FlowLayout();
                        passwordLayout.setGap(30);
                        passwordRow.setContainerHandler(passwordLayout);
                        IconLabel passwordLabel = new IconLabel();
                        passwordLabel.setActive(false);
                        passwordLabel.setFont(ItemTooltipHelper.smallFont);
                        passwordLabel.setText(Messages.translate("LoginState.323"));
                        regPasswordField = MultiTapTextField.create();
                        regPasswordField.setComponentId(20031);
                        regPasswordField.setPasswordMode(true);
                        regPasswordField.setForegroundColors(16777215);
                        regPasswordField.setMaxLength(12);
                        regPasswordField.fillPreferredSize(new ShortPoint(120, 25));
                        regPasswordField.setDescription(Messages.translate("LoginState.324"));
                        IconLabel passwordMark = new IconLabel();
                        passwordMark.setComponentId(20104);
                        passwordMark.setFont(ItemTooltipHelper.smallFont);
                        passwordMark.setText(Messages.translate("LoginState.325"));
                        FlowLayout passwordInputLayout = new FlowLayout();
                        passwordInputLayout.setGap(7);
                        ComponentContainer passwordInput = new ComponentContainer();
                        passwordInput.setContainerHandler(passwordInputLayout);
                        passwordInput.addChild(regPasswordField);
                        passwordInput.addChild(passwordMark);
                        passwordRow.addChild(passwordLabel);
                        passwordRow.addChild(passwordInput);
                        form.addChild(passwordRow);
                        ComponentContainer confirmRow = new ComponentContainer();
                        FlowLayout confirmLayout = new FlowLayout();
                        confirmLayout.setGap(6);
                        confirmRow.setContainerHandler(confirmLayout);
                        IconLabel confirmLabel = new IconLabel();
                        confirmLabel.setActive(false);
                        confirmLabel.setFont(ItemTooltipHelper.smallFont);
                        confirmLabel.setText(Messages.translate("LoginState.326"));
                        regConfirmField = MultiTapTextField.create();
                        regConfirmField.setComponentId(20031);
                        regConfirmField.setPasswordMode(true);
                        regConfirmField.setForegroundColors(16777215);
                        regConfirmField.setMaxLength(12);
                        regConfirmField.fillPreferredSize(new ShortPoint(120, 25));
                        regConfirmField.setDescription(Messages.translate("LoginState.327"));
                        IconLabel confirmMark = new IconLabel();
                        confirmMark.setComponentId(20104);
                        confirmMark.setText(" * ");
                        FlowLayout confirmInputLayout = new FlowLayout();
                        confirmInputLayout.setGap(7);
                        ComponentContainer confirmInput = new ComponentContainer();
                        confirmInput.setContainerHandler(confirmInputLayout);
                        confirmInput.addChild(regConfirmField);
                        confirmInput.addChild(confirmMark);
                        confirmRow.addChild(confirmLabel);
                        confirmRow.addChild(confirmInput);
                        form.addChild(confirmRow);
                        ComponentContainer phoneRow = new ComponentContainer();
                        FlowLayout phoneLayout = new FlowLayout();
                        phoneLayout.setGap(6);
                        phoneLayout.enableStretch();
                        phoneRow.setContainerHandler(phoneLayout);
                        IconLabel phoneLabel = new IconLabel();
                        phoneLabel.setActive(false);
                        phoneLabel.setFont(ItemTooltipHelper.smallFont);
                        phoneLabel.setText(Messages.translate("LoginState.329"));
                        regPhoneField = MultiTapTextField.create();
                        regPhoneField.setComponentId(20031);
                        regPhoneField.setForegroundColors(16777215);
                        regPhoneField.setMaxLength(11);
                        regPhoneField.fillPreferredSize(new ShortPoint(120, 25));
                        regPhoneField.setDescription(Messages.translate("LoginState.330"));
                        IconLabel phoneMark = new IconLabel();
                        phoneMark.setComponentId(20104);
                        phoneMark.setFont(ItemTooltipHelper.smallFont);
                        phoneMark.setText(Messages.translate("LoginState.331"));
                        FlowLayout phoneInputLayout = new FlowLayout();
                        phoneInputLayout.setGap(7);
                        ComponentContainer phoneInput = new ComponentContainer();
                        phoneInput.setContainerHandler(phoneInputLayout);
                        phoneInput.addChild(regPhoneField);
                        phoneInput.addChild(phoneMark);
                        phoneRow.addChild(phoneLabel);
                        phoneRow.addChild(phoneInput);
                        form.addChild(phoneRow);
                        registerDialog.getBodyPanel().addChildWithConstraint(form, "CENTER");
                        ComponentContainer buttonPanel = new ComponentContainer();
                        BoxLayout buttonLayout = new BoxLayout();
                        buttonLayout.setHorizontalAlignment(0);
                        buttonLayout.setGap(5);
                        buttonLayout.setFill(true);
                        buttonPanel.setContainerHandler(buttonLayout);
                        buttonPanel.setBorder(new Frame(1, 30, 1, 30));
                        IconLabel topSeparator = new IconLabel();
                        topSeparator.setComponentId(2302);
                        Frame separatorPadding = new Frame();
                        separatorPadding.setBounds(1, 50, 1, 50);
                        topSeparator.setBorder(separatorPadding);
                        buttonPanel.addChild(topSeparator);
                        ComponentContainer submitRow = new ComponentContainer();
                        FlowLayout submitLayout = new FlowLayout();
                        submitLayout.setAlignment(0);
                        submitRow.setContainerHandler(submitLayout);
                        Frame submitPadding = new Frame();
                        submitPadding.setBounds(2, 30, 2, 30);
                        IconLabel submitButton = new IconLabel();
                        submitButton.setComponentId(18);
                        submitButton.setBorder(submitPadding);
                        submitButton.setActive(false);
                        submitButton.setText(Messages.translate("LoginState.332"));
                        submitButton.setActionId(15008);
                        submitButton.setListener(this);
                        submitRow.addChild(submitButton);
                        buttonPanel.addChild(submitRow);
                        IconLabel bottomSeparator = new IconLabel();
                        bottomSeparator.setComponentId(2302);
                        bottomSeparator.setBorder(separatorPadding);
                        buttonPanel.addChild(bottomSeparator);
                        registerDialog.getBodyPanel().addChildWithConstraint(buttonPanel, "SOUTH");
                    }
                    regAccountField.setText("");
                    regPasswordField.setText("");
                    regConfirmField.setText("");
                    regPhoneField.setText("");
                    registerDialog.reselect();
                    registerDialog.popupCentered();
                    break;
                // Opens account recovery. The five shared input fields are created once, but a new
                // recoverDialog is made each time, so the same fields move into the new dialog's
                // panels. buildBindPanel fills its body.
                case 15005: {
                    hideRegisterWindow();
                    if (recoverAccountField == null) {
                        recoverAccountField = MultiTapTextField.create();
                        recoverAccountField.setComponentId(20031);
                        recoverAccountField.fillPreferredSize(new ShortPoint(150, 25));
                        recoverAccountField.setForegroundColors(16777215);
                        recoverAccountField.setMaxLength(12);
                        recoverAccountField.setDescription(Messages.translate("LoginState.337"));
                    }
                    if (passwordField == null) {
                        passwordField = MultiTapTextField.create();
                        passwordField.setComponentId(20031);
                        passwordField.fillPreferredSize(new ShortPoint(150, 25));
                        passwordField.setForegroundColors(16777215);
                        passwordField.setMaxLength(12);
                        passwordField.setPasswordMode(true);
                        passwordField.setDescription(Messages.translate("LoginState.338"));
                    }
                    if (newPassField == null) {
                        newPassField = MultiTapTextField.create();
                        newPassField.setComponentId(20031);
                        newPassField.fillPreferredSize(new ShortPoint(150, 25));
                        newPassField.setForegroundColors(16777215);
                        newPassField.setPasswordMode(true);
                        newPassField.setMaxLength(12);
                        newPassField.setDescription(Messages.translate("LoginState.339"));
                    }
                    if (confirmPassField == null) {
                        confirmPassField = MultiTapTextField.create();
                        confirmPassField.setComponentId(20031);
                        confirmPassField.fillPreferredSize(new ShortPoint(150, 25));
                        confirmPassField.setForegroundColors(16777215);
                        confirmPassField.setPasswordMode(true);
                        confirmPassField.setMaxLength(12);
                        confirmPassField.setDescription(Messages.translate("LoginState.340"));
                    }
                    if (emailField == null) {
                        emailField = MultiTapTextField.create();
                        emailField.setComponentId(20031);
                        emailField.fillPreferredSize(new ShortPoint(150, 25));
                        emailField.setForegroundColors(16777215);
                        emailField.setDescription(Messages.translate("LoginState.341"));
                    }
                    recoverDialog = new DialogPanel();
                    recoverDialog.setTitle(Messages.translate("LoginState.342"));
                    recoverDialog.setListener(this);
                    BoxLayout boxLayout = new BoxLayout();
                    boxLayout.setVerticalAlignment(0);
                    boxLayout.setHorizontalAlignment(0);
                    recoverDialog.getBodyPanel().setContainerHandler(boxLayout);
                    recoverDialog.getBodyPanel().setBorder(new Frame(15, 15, 15, 15));
                    recoverDialog.getLeftButton().setEnabled(false);
                    recoverDialog.getRightButton().setEnabled(false);
                    recoverDialog.getPrevArrow().setIcon(null);
                    buildBindPanel();
                    recoverDialog.reselect();
                    recoverDialog.popupCentered();
                    break;
                }
                case 15006: {
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.41"), Messages.translate("LoginState.42"));
                    break;
                }
                case 15007:
                    if (servers != null && servers.length > 0) {
                        enterServer(servers[selectedServer]);
                    }
                    break;
                // Validates the form, copies the trimmed values into credentials and queues
                // checkNodeTask for IMEI registration.
                case 15008:
                    if (validateRegister(regAccountField.getText(), regPasswordField.getText(), regConfirmField.getText(), regPhoneField.getText())) {
                        if (credentials == null) {
                            credentials = new LoginInfo();
                        }
                        credentials.account = regAccountField.getText().trim();
                        credentials.password = regPasswordField.getText().trim();
                        credentials.phone = regPhoneField.getText().trim();
                        showWaiting(Messages.translate("LoginState.56"));
                        checkNodeTask = new StateHolder(this, 0);
                        TaskQueue.getEngineQueue().submit(checkNodeTask);
                    }
                    break;
                case 15009:
                    // All four values are trimmed before validation. The change itself runs later
                    // in changePassTask.
                    if (validateNewPassword(recoverAccountField.getText().trim(), passwordField.getText().trim(), newPassField.getText().trim(), confirmPassField.getText().trim())) {
                        changePassTask = new StateHolder(this, 0);
                        TaskQueue.getEngineQueue().submit(changePassTask);
                    }
                    break;
                case 15010: {
                    // The window's action 15013 exits the game.
                    ItemTooltipHelper.openWindow(Messages.translate("LoginState.52"), Messages.translate("LoginState.53"),
                            Messages.translate("LoginState.54"), 15013, Messages.translate("LoginState.55"), 10, this);
                    break;
                }
                // Shows the login form first, then closes the account screen if it is still open.
                case 15011:
                    buildLoginScreen();
                    if (registerWindow != null && registerWindow.isShowing()) {
                        registerWindow.dismiss();
                    }
                    break;
                // Back from the login form: reopens the account screen, closes any tip and closes
                // the form.
                case 15012:
                    buildRegisterWindow();
                    hideTip();
                    if (loginWindow != null && loginWindow.isShowing()) {
                        loginWindow.dismiss();
                    }
                    break;
                case 15013:
                    GameSession.exitGame();
                    break;
                // Account query. It runs only while the account field is on screen and sets mode
                // 1. An empty field shows a dialog, and the same account as last time reopens the
                // menu without a request. A new account resets nickname and queues codeTask.
                case 15014:
                    if (recoverAccountField != null && recoverAccountField.isShowing()) {
                        actionMode = 1;
                        if (recoverAccountField != null) {
                            String account = recoverAccountField.getText();
                            if (account.equals("")) {
                                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.91"), Messages.translate("LoginState.92"));
                                break;
                            }
                            if (account.equals(accountName)) {
                                showConfirmMenu(accountState);
                                break;
                            }
                            nickname = null;
                            accountName = account;
                            showWaiting(Messages.translate("LoginState.93"));
                            // codeTask is created once with this as owner and resubmitted only
                            // when idle, so repeated taps do not queue the query twice. Later
                            // recovery steps rely on it existing.
                            if (codeTask == null) {
                                codeTask = new StateHolder();
                                codeTask.setOwner(this);
                            }
                            if (codeTask.isIdle()) {
                                codeTask.priority = 1000;
                                TaskQueue.getEngineQueue().submit(codeTask);
                            }
                        }
                    }
                    break;
                // Change-password panel: old, new and confirmation fields with submit 15016. The
                // shared fields are emptied first so earlier input does not carry over.
                case 15015: {
                    recoverDialog.getBodyPanel().removeAllChildren();
                    changePassPanel = new ComponentContainer();
                    BoxLayout boxLayout = new BoxLayout();
                    boxLayout.setHorizontalAlignment(0);
                    boxLayout.setVerticalAlignment(0);
                    boxLayout.setFill(true);
                    boxLayout.setGap(8);
                    changePassPanel.setContainerHandler(boxLayout);
                    IconLabel oldLabel = new IconLabel(Messages.translate("LoginState.346"));
                    oldLabel.setFocusable(false);
                    oldLabel.setAllStateColors(16777215);
                    ComponentContainer oldRow = new ComponentContainer();
                    oldRow.setBorder(new Frame(0, 40, 0, 40));
                    oldRow.setContainerHandler(new BorderLayout());
                    oldRow.addChild(passwordField);
                    changePassPanel.addChild(oldLabel);
                    changePassPanel.addChild(oldRow);
                    IconLabel newLabel = new IconLabel(Messages.translate("LoginState.347"));
                    newLabel.setFocusable(false);
                    newLabel.setAllStateColors(16777215);
                    ComponentContainer newRow = new ComponentContainer();
                    newRow.setBorder(new Frame(0, 40, 0, 40));
                    newRow.setContainerHandler(new BorderLayout());
                    newRow.addChild(newPassField);
                    changePassPanel.addChild(newLabel);
                    changePassPanel.addChild(newRow);
                    IconLabel confirmLabel = new IconLabel(Messages.translate("LoginState.348"));
                    confirmLabel.setFocusable(false);
                    confirmLabel.setAllStateColors(16777215);
                    ComponentContainer confirmRow = new ComponentContainer();
                    confirmRow.setBorder(new Frame(0, 40, 0, 40));
                    confirmRow.setContainerHandler(new BorderLayout());
                    confirmRow.addChild(confirmPassField);
                    changePassPanel.addChild(confirmLabel);
                    changePassPanel.addChild(confirmRow);
                    IconLabel submitButton = new IconLabel(Messages.translate("LoginState.349"));
                    submitButton.setActive(false);
                    submitButton.setAllStateColors(16777215);
                    submitButton.setComponentId(20032);
                    submitButton.setActionId(15016);
                    submitButton.setListener(this);
                    changePassPanel.addChild(submitButton);
                    if (passwordField != null) {
                        passwordField.setText("");
                    }
                    if (newPassField != null) {
                        newPassField.setText("");
                    }
                    if (confirmPassField != null) {
                        confirmPassField.setText("");
                    }
                    recoverDialog.getBodyPanel().addChild(changePassPanel);
                    break;
                }
                // Checks the new password and confirmation, then resubmits codeTask in mode 6. The
                // waiting text appears only when the task was idle.
                case 15016: {
                    actionMode = 6;
                    String newPassword = newPassField.getText();
                    String confirm = confirmPassField.getText();
                    if (newPassword.length() < 6) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.82"), Messages.translate("LoginState.83"));
                        break;
                    }
                    if (newPassword.equals("")) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.85"), Messages.translate("LoginState.86"));
                        break;
                    }
                    if (!newPassword.equals(confirm)) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.87"), Messages.translate("LoginState.88"));
                        break;
                    }
                    if (codeTask.isIdle()) {
                        codeTask.priority = 1000;
                        TaskQueue.getEngineQueue().submit(codeTask);
                        showWaiting(Messages.translate("LoginState.89"));
                    }
                    break;
                }
                // Email-reset panel: shows the queried question (nickname) above emailField, which
                // serves as the answer here, then new password and confirmation with submit 15019.
                // All three inputs are emptied.
                case 15017: {
                    recoverDialog.getBodyPanel().removeAllChildren();
                    BoxLayout boxLayout = new BoxLayout();
                    boxLayout.setVerticalAlignment(0);
                    boxLayout.setHorizontalAlignment(0);
                    boxLayout.setFill(true);
                    boxLayout.setGap(8);
                    emailResetPanel = new ComponentContainer();
                    emailResetPanel.setContainerHandler(boxLayout);
                    questionLabel = new IconLabel("");
                    questionLabel.setAllStateColors(16777215);
                    questionLabel.setFocusable(false);
                    ComponentContainer answerRow = new ComponentContainer();
                    answerRow.setContainerHandler(new BorderLayout());
                    answerRow.setBorder(new Frame(0, 40, 0, 40));
                    answerRow.addChild(emailField);
                    questionLabel.setText(nickname);
                    emailResetPanel.addChild(questionLabel);
                    emailResetPanel.addChild(answerRow);
                    IconLabel newLabel = new IconLabel(Messages.translate("LoginState.354"));
                    newLabel.setFocusable(false);
                    newLabel.setAllStateColors(16777215);
                    ComponentContainer newRow = new ComponentContainer();
                    newRow.setBorder(new Frame(0, 40, 0, 40));
                    newRow.setContainerHandler(new BorderLayout());
                    newRow.addChild(newPassField);
                    emailResetPanel.addChild(newLabel);
                    emailResetPanel.addChild(newRow);
                    IconLabel confirmLabel = new IconLabel(Messages.translate("LoginState.355"));
                    confirmLabel.setFocusable(false);
                    confirmLabel.setAllStateColors(16777215);
                    ComponentContainer confirmRow = new ComponentContainer();
                    confirmRow.setBorder(new Frame(0, 40, 0, 40));
                    confirmRow.setContainerHandler(new BorderLayout());
                    confirmRow.addChild(confirmPassField);
                    emailResetPanel.addChild(confirmLabel);
                    emailResetPanel.addChild(confirmRow);
                    ComponentContainer submitRow = new ComponentContainer();
                    submitRow.setBorder(new Frame(0, 40, 0, 40));
                    submitRow.setContainerHandler(new BorderLayout());
                    IconLabel submitButton = new IconLabel(Messages.translate("LoginState.356"));
                    submitButton.setActive(false);
                    submitButton.setAllStateColors(16777215);
                    submitButton.setComponentId(20032);
                    submitButton.setActionId(15019);
                    submitButton.setListener(this);
                    submitRow.addChild(submitButton);
                    emailResetPanel.addChild(submitRow);
                    if (emailField != null) {
                        emailField.setText("");
                    }
                    if (newPassField != null) {
                        newPassField.setText("");
                    }
                    if (confirmPassField != null) {
                        confirmPassField.setText("");
                    }
                    recoverDialog.getBodyPanel().addChild(emailResetPanel);
                    break;
                }
                // Needs all three inputs filled and the passwords equal, then runs codeTask in
                // mode 2. The waiting title is set once here and again with the second text when
                // the task is actually submitted.
                case 15019:
                    actionMode = 2;
                    if (newPassField != null && confirmPassField != null && emailField != null) {
                        String newPassword = newPassField.getText().trim();
                        String confirm = confirmPassField.getText().trim();
                        if (!newPassword.equals("") && !confirm.equals("") && !emailField.getText().equals("")) {
                            if (!newPassword.equals(confirm)) {
                                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.72"), Messages.translate("LoginState.73"));
                                break;
                            }
                            showWaiting(Messages.translate("LoginState.74"));
                            if (codeTask.isIdle()) {
                                codeTask.priority = 1000;
                                TaskQueue.getEngineQueue().submit(codeTask);
                                showWaiting(Messages.translate("LoginState.75"));
                            }
                            break;
                        }
                        ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.70"), Messages.translate("LoginState.71"));
                    }
                    break;
                case 15021:
                    buildOptionPanel();
                    break;
                // Question update in mode 5. The placeholder question (index 0) and an empty
                // answer are rejected here, and the password is checked later in execute.
                case 15022:
                    actionMode = 5;
                    if (optionList != null) {
                        if (optionList.getSelectedIndex() == 0) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.76"), Messages.translate("LoginState.77"));
                            break;
                        }
                        if (emailField != null) {
                            if (emailField.getText().equals("")) {
                                ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.79"), Messages.translate("LoginState.80"));
                                break;
                            }
                            if (codeTask.isIdle()) {
                                codeTask.priority = 1000;
                                TaskQueue.getEngineQueue().submit(codeTask);
                                showWaiting(Messages.translate("LoginState.81"));
                            }
                        }
                    }
                    break;
                // Retries the current module through serverSwitchTask. Nothing happens when there
                // is none.
                case 16000:
                    if (ViewModule.getCurrent() != null) {
                        GameSession.loginDelegate = ViewModule.getCurrent();
                        serverSwitchTask = new StateHolder(this, 0);
                        TaskQueue.getEngineQueue().submit(serverSwitchTask);
                    }
                    break;
                // Activation dialog, built once with the code field and two options, 16002
                // (submit) and 999988882. It is sized to 60 percent of the root width, so a
                // 480-wide root gives 288, and the code field is emptied and focused.
                case 16001: {
                    String title = Messages.translate("LoginState.57");
                    if (activationField == null) {
                        activationField = MultiTapTextField.create();
                        activationField.setComponentId(20031);
                        activationField.fillPreferredSize(new ShortPoint(150, 25));
                        activationField.setForegroundColors(16777215);
                        activationField.setDescription(Messages.translate("LoginState.374"));
                    }
                    if (activationDialog == null) {
                        activationDialog = new OptionDialog();
                        activationDialog.setListener(this);
                        activationDialog.setActive(true);
                        activationDialog.getBody().removeAllChildren();
                        activationDialog.getBody().addChild(activationField);
                        activationDialog.getBody().setBorder(new Frame(8, 5, 8, 5));
                        activationDialog.setModal(true);
                        Frame buttonPadding = new Frame();
                        buttonPadding.setBounds(5, 40, 5, 40);
                        activationDialog.addOption(Messages.translate("LoginState.375"), 16002).setBorder(buttonPadding);
                        activationDialog.addOption(Messages.translate("LoginState.376"), 999988882).setBorder(buttonPadding);
                        activationDialog.setTitleText(title);
                        ((IconLabel) ((ComponentContainer) activationDialog.getChild(0)).getChild(0)).setAllStateColors(16777215);
                    }
                    activationField.setText("");
                    activationDialog.reselect();
                    activationDialog.setSize(ModeManager.getRootContainer().getWidth() * 60 / 100, activationDialog.getHeight());
                    activationDialog.popupCentered();
                    if (activationField != null) {
                        activationField.setText("");
                        activationField.isFocusedVisible();
                    }
                    break;
                }
                // Sends the code for the logged-in account as an HTTP GET. A non-empty reply is
                // shown as text and leaves the dialog open for another try. An empty reply shows
                // success and closes it. IO errors are only printed.
                case 16002: {
                    String code = activationField.getText().toString();
                    String url = NetManager2.getInstance()
                            .buildApiUrl(new StringBuffer("IActAccount?a=").append(NetManager2.getInstance().getLoginInfo().account).append("&r=")
                                    .append(code).toString());
                    try {
                        PooledByteBuffer reply = NetManager2.getInstance().httpRequest("GET", url);
                        String response = reply.readUTF();
                        reply.dispose();
                        if (response != null && !response.equals("")) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.63"), new StringBuffer().append(response).toString());
                            break;
                        }
                        ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.65"), Messages.translate("LoginState.66"));
                        activationDialog.dismiss();
                        break;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
                // Picker choice: index k > 0 selects module k - 1 and hands over through
                // serverSwitchTask. Index 0 clears the delegate.
                case 50002:
                    if (dropWindow != null) {
                        int selected = dropWindow.getSelectedIndex();
                        if (selected > 0) {
                            ViewModule[] viewModules = ViewModule.getAll();
                            if (viewModules != null) {
                                // The first entry of the list is not a module
                                selected--;
                                GameSession.loginDelegate = viewModules[selected];
                                serverSwitchTask = new StateHolder(this, 0);
                                TaskQueue.getEngineQueue().submit(serverSwitchTask);
                            }
                            break;
                        }
                        GameSession.loginDelegate = null;
                    }
                    break;
                // Enters the game with the selected server behind the waiting panel, after
                // checking that the index is still inside the list.
                case 654221:
                    if (selectedServer >= servers.length) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.43"), Messages.translate("LoginState.44"));
                        break;
                    }
                    showWaiting(Messages.translate("LoginState.45"));
                    enterGameTask = new StateHolder(this, 0);
                    TaskQueue.getEngineQueue().submit(enterGameTask);
                    break;
                // Stops listening for session results and reports the selected server's name and
                // its major.minor.patch version in a dialog.
                case 654222: {
                    GameSession.getInstance().removeResultListener(this);
                    ServerNode serverNode = servers[selectedServer];
                    ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.46"),
                            new StringBuffer(String.valueOf(Messages.translate("LoginState.47"))).append(serverNode.name)
                                    .append(Messages.translate("LoginState.48")).append(serverNode.majorVersion).append(".").append(serverNode.minorVersion)
                                    .append(".").append(serverNode.patchVersion).append(Messages.translate("LoginState.51")).toString());
                    break;
                }
                // Cancels queueing: a pending connection retry is stopped, the server dialog
                // reopens and a list refresh is queued after 5 seconds.
                case 8556421:
                    if (enterGameTask != null && !enterGameTask.isIdle()) {
                        enterGameTask.stopIfRunning();
                    }
                    buildMainMenu();
                    autoTestTask = new StateHolder(this, 5000);
                    TaskQueue.getEngineQueue().submit(autoTestTask);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public final boolean onPress(int x, int y) {
        return false;
    }

    /**
     * Entry point when returning from the game. It fetches the servers, opens the server dialog
     * and its list, queues a refresh and focuses the selected entry. A failed fetch shows a dialog
     * but the dialog still opens with the old list.
     */
    public final void openServerList() {
        try {
            servers = NetManager2.getInstance().fetchServerNodes();
        } catch (Exception ex) {
            ex.printStackTrace();
            ItemTooltipHelper.openOkDialog(Messages.translate("LoginState.370"), Messages.translate("LoginState.371"));
        }
        buildMainMenu();
        buildServerList();
        autoTestTask = new StateHolder(this, 5000);
        TaskQueue.getEngineQueue().submit(autoTestTask);
        if (((ComponentContainer) serverList.getContent()).getChildCount() > 0) {
            ((ComponentContainer) serverList.getContent()).getChild(selectedServer).isFocusedVisible();
        }
    }

    @Override
    public final void onStatus(int status) {
    }

    /**
     * Paints the login backdrop each frame. It clears to colour 0, draws the background, logo and
     * footer centred, then the four clouds, and moves them. Each translate is undone right after
     * its draw, so the origin is back at 0,0 for the next image.
     */
    @Override
    public final void onPostPaint(GraphicsContext g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (drawing) {
            // Centring uses the image's getHeight() for the horizontal offset and getWidth() for
            // the vertical one, consistent with how the sprite code here pairs those two values.
            g.translate(getWidth() / 2 - backgroundImage.getHeight() / 2, getHeight() / 2 - backgroundImage.getWidth() / 2);
            g.drawImage(backgroundImage, 0, 0, 0);
            g.translate(-getWidth() / 2 + backgroundImage.getHeight() / 2, -getHeight() / 2 + backgroundImage.getWidth() / 2);
            g.translate(getWidth() / 2 + 25, 0);
            g.drawImage(logoImage, 0, 0, 17);
            g.translate(-getWidth() / 2 - 25, 0);
            g.translate(getWidth() / 2, getHeight() - footerImage.getWidth());
            g.drawImage(footerImage, 0, 0, 17);
            g.translate(-getWidth() / 2, -getHeight() + footerImage.getWidth());
            g.translate(cloud1X, cloud1Y);
            g.drawImage(cloudImage, 0, 0, 0);
            g.translate(-cloud1X, -cloud1Y);
            g.translate(cloud2X, cloud2Y);
            g.drawImage(cloudImage2, 0, 0, 0);
            g.translate(-cloud2X, -cloud2Y);
            g.translate(cloud3X, cloud3Y);
            g.drawImage(cloudImage, 0, 0, 0);
            g.translate(-cloud3X, -cloud3Y);
            g.translate(cloud4X, cloud4Y);
            g.drawImage(cloudImage2, 0, 0, 0);
            g.translate(-cloud4X, -cloud4Y);
            cloud1X++;
            cloud2X++;
            cloud3X--;
            cloud4X--;
            // Clouds that leave the screen re-enter on the other side at a random height
            if (cloud1X > backgroundImage.getHeight()) {
                Random random = StreamUtil.random;
                cloud1X = 0 - cloudImage.getHeight();
                cloud1Y = getHeight() - random.nextInt(getHeight() / 2) - 30;
            }
            if (cloud2X > backgroundImage.getHeight()) {
                Random random = StreamUtil.random;
                cloud2X = -cloudImage2.getHeight();
                cloud2Y = getHeight() - random.nextInt(getHeight() / 2) - 30;
            }
            if (cloud3X < -cloudImage.getHeight()) {
                Random random = StreamUtil.random;
                cloud3X = backgroundImage.getHeight() + cloudImage.getHeight();
                cloud3Y = getHeight() - random.nextInt(getHeight() / 2) - 30;
            }
            if (cloud4X < -cloudImage2.getHeight()) {
                Random random = StreamUtil.random;
                cloud4X = backgroundImage.getHeight() + cloudImage.getHeight();
                cloud4Y = getHeight() - random.nextInt(getHeight() / 2) - 30;
            }
        }
    }

    @Override
    public final boolean isHeld(byte keyCode) {
        return false;
    }

    @Override
    public final boolean onRelease(int x, int y) {
        return false;
    }

    /**
     * Must be called before onLoad for the return-from-game path, because onLoad reads it to
     * choose the server list over the account screen.
     */
    public final void setReturnFromGame() {
        returnFromGame = true;
    }

    @Override
    public final void drawForeground(GraphicsContext graphicsContext) {
    }

    /**
     * When a server entry becomes visible it becomes the selection: selectedServer comes from its
     * payload. Line slots 1–4 are disabled and then enabled only for the address types that server
     * lists. For example, types {1, 4} enable slots 1 and 4 and leave 2 and 3 disabled. Slot 0 is
     * never touched.
     */
    @Override
    public final void show(Component2 component2) {
        if (component2 instanceof WrapperPanel) {
            selectedServer = ((Integer) ((WrapperPanel) component2).getPayload()).intValue() - 20000;
            int selected = selectedServer;
            if (servers.length != 0 && servers != null && servers[selected] != null) {
                for (int i = 1; i < serverButtons.length; i++) {
                    serverButtons[i].setEnabled(false);
                    serverLabels[i].setEnabled(false);
                }
                for (int i = 0; i < servers[selected].addressTypes.length; i++) {
                    switch (servers[selected].addressTypes[i]) {
                        case 1:
                            serverButtons[1].setEnabled(true);
                            serverLabels[1].setEnabled(true);
                            break;
                        case 2:
                            serverButtons[2].setEnabled(true);
                            serverLabels[2].setEnabled(true);
                            break;
                        case 3:
                            serverButtons[3].setEnabled(true);
                            serverLabels[3].setEnabled(true);
                            break;
                        case 4:
                            serverButtons[4].setEnabled(true);
                            serverLabels[4].setEnabled(true);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public final boolean isReleased(byte keyCode) {
        return false;
    }

    @Override
    public final boolean onHover(int x, int y) {
        return false;
    }

    @Override
    public final void onError(int code) {
    }

    @Override
    public final void hide(Component2 component2) {
    }

    @Override
    public final boolean onMove(int x, int y) {
        return false;
    }

    /**
     * Prepares the state each time it opens. It restores rindex (-1 without a record) and loads
     * every image the builders and painters use, installs a default server from GameSession's host
     * and port with protocol 2, resets credentials and autoLogin, opens the account screen or the
     * server list, and starts the music.
     */
    @Override
    public final void onLoad() {
        DataStore storeManager = DataStore.getInstance();
        if (storeManager != null) {
            byte[] load = storeManager.load("rindex_key");
            if (load == null) {
                rindex = -1;
            } else {
                try {
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(load);
                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    rindex = dataInputStream.readByte();
                    byteArrayInputStream.close();
                    dataInputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        checkboxImage = ResourceManager.getInstance().getImage(392247734);
        checkMarkImage = ResourceManager.getInstance().getImage(-403014863);
        rememberImage = ResourceManager.getInstance().getImage(-989339682);
        slotSheet = ResourceManager.getInstance().getImage(1977462238);
        slotFrame = ResourceManager.getInstance().getImage(-999554352);
        panelFrame = ResourceManager.getInstance().getImage(-998630831);
        backgroundImage = ResourceManager.getInstance().getImage(611782614);
        logoImage = ResourceManager.getInstance().getImage(1544027717);
        userIcon = ResourceManager.getInstance().getImage(-247719596);
        passIcon = ResourceManager.getInstance().getImage(-1412465218);
        footerImage = ResourceManager.getInstance().getImage(250081302);
        cloudImage = ResourceManager.getInstance().getImage(-1979809277);
        cloudImage2 = ResourceManager.getInstance().getImage(-1978885756);
        // The default node carries only host, name, port and protocol. Versions and line data
        // arrive with the real list from fetchServerNodes.
        ServerNode serverNode = new ServerNode();
        serverNode.host = GameSession.serverHost;
        serverNode.name = Messages.translate("LoginState.27");
        serverNode.port = GameSession.serverPort;
        serverNode.protocol = 2;
        NetManager2.getInstance().setCurrentServer(serverNode);
        credentials = new LoginInfo();
        // Fresh credentials have empty account and password. A start-button registration before
        // anything is typed sends these values.
        credentials.phone = "test";
        credentials.account = "";
        credentials.password = "";
        autoLogin = false;
        if (!returnFromGame) {
            buildRegisterWindow();
        } else {
            openServerList();
        }
        GameSession.playMusic(GameSession.getMusicId(stateName));
        GameSession.initServerList();
    }

    /**
     * Drops the image references so they can be released and clears returnFromGame. The next
     * onLoad reloads the images and shows the account screen unless setReturnFromGame is called
     * first.
     */
    @Override
    public final void onUnload() {
        backgroundImage = null;
        logoImage = null;
        userIcon = null;
        passIcon = null;
        checkboxImage = null;
        checkMarkImage = null;
        rememberImage = null;
        footerImage = null;
        cloudImage = null;
        cloudImage2 = null;
        slotSheet = null;
        slotFrame = null;
        panelFrame = null;
        returnFromGame = false;
    }

    @Override
    public final void updateLogic() {
    }

    @Override
    public final void onOpen() {
    }

    @Override
    public final void onClose() {
    }
}
