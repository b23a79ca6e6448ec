/*
 * Client-side networking core, made concrete by a subclass whose class is stored in implClass and
 * created on the first getInstance call. It builds the HTTP URLs for register, login, resource and
 * generic API calls, and it decodes register replies and server lists from a PooledByteBuffer.
 * Outgoing messages go through dispatchMessage when the socket is ready, or wait for a running
 * reconnect to end. processMessage handles engine messages (type 2) itself and passes all other
 * types to the listener. Resource downloads share the download fields and the lock monitor between
 * requestResource, which waits, and processMessage, which fills the buffer. The codec must be set
 * with setMessageHandler, and login data with saveLoginInfo, before messages are read, written or
 * created.
 */
package com.alveza.message;

import com.alveza.CompositeListener;
import com.alveza.EventEngine;
import com.alveza.messages.Messages;
import com.alveza.util.Logger;
import com.alveza.util.PooledByteBuffer;
import com.alveza.util.UrlEncoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

/**
 * Subclasses supply the transport through the abstract methods; the final methods here hold the
 * shared protocol logic and state.
 */
public abstract class NetManager2 {
    /**
     * Set for the length of a reconnect call and polled every 50 ms by sendMessage on other
     * threads, so the write must be visible across threads.
     */
    private volatile boolean reconnecting;
    /**
     * Monitor for resource downloads: requestResource waits on it, and startDownload and
     * onDownloadData call notifyAll on it to wake that wait early.
     */
    private Object lock;
    private LoginInfo loginInfo;
    /**
     * Must be set to a subclass with an accessible no-argument constructor before the first
     * getInstance call, or no instance can be made.
     */
    protected static Class implClass;
    protected static NetManager2 instance;
    /**
     * Milliseconds allowed for each single wait on lock in requestResource, not for the whole
     * download.
     */
    private long timeout = 10000L;
    protected MessageListener listener;
    protected ServerNode currentServer;
    /**
     * Number of connect attempts that one reconnect call makes.
     */
    protected int retryCount = 3;
    /**
     * 接送缓存池
     */
    public PooledByteBuffer buffer;
    protected boolean connectedFlag;
    private MessageCodec messageHandler;
    /**
     * Running byte totals, raised through addSentBytes and addReceivedBytes and never reset in
     * this class.
     */
    protected long sentBytes;
    protected long receivedBytes;
    /**
     * Written only when a resource info reply (message 60) matches the pending request.
     */
    private int replyId;
    /**
     * Sized to the exact announced resource length by startDownload; null means there is no data,
     * and requestResource then returns null.
     */
    private byte[] downloadBuffer;
    private int downloadedLength;
    private int totalLength;
    private StatusListener downloadCallback;
    private boolean autoReconnect;
    /**
     * Reset to 0 per request and passed to startDownload as its version argument.
     */
    private int offset;
    /**
     * Once set, any later 60 and 61 messages for the request are released without being processed.
     */
    private boolean timedOut;
    /**
     * Result code from the latest resource info reply; it stays 0 until that reply arrives, and
     * requestResource uses that to tell whether a reply came.
     */
    private int resultCode;
    private int requestId;
    /**
     * Set false by connectTo after a successful probe, set true by message 50 and by setConnected;
     * reconnect runs only while it is false.
     */
    protected boolean online;
    private ServerNode connectedNode;
    /**
     * Session key fetched from the EventEngine host in buildLoginUrl and sent as the ver
     * parameter.
     */
    private String version;
    /**
     * Only stored and read in this class.
     */
    private boolean closing;

    /**
     * Called by sendMessage only when isSocketReady returns true, either at once or after a
     * reconnect has finished.
     */
    protected abstract void dispatchMessage(Message2 message);

    protected static int parseRegisterReturn(PooledByteBuffer buffer,
                                             LoginInfo loginInfo) throws
            EOFException, UTFDataFormatException {
        // Reads a short result code. Only when it is 0 does the reply go on with two UTF strings,
        // account then password, which are copied into loginInfo when it is not null. A non-zero
        // code consumes nothing more. The password is masked in the log.
        int result = buffer.readShort();
        if (result == 0) {
            String user = buffer.readUTF();
            String password = buffer.readUTF();
            if (loginInfo != null) {
                loginInfo.account = user;
                loginInfo.password = password;
            }
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug("UENetManager.java").debug(":").
                        debug("UENetManager").
                        debug(".").debug("parseRegisterReturnData").
                        debug("():").debug("注册成功：usr=").
                        debug(user).
                        debug(",pwd:").debug("******").newLine();
            }
        }
        else if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug("UENetManager.java").debug(":").
                    debug("UENetManager").
                    debug(".").debug("parseRegisterReturnData").
                    debug("():").debug("注册失败：" + resultMessage(result)).
                    newLine();
        }

        return result;
    }

    protected NetManager2() {
        // Allocates a shared 5 KB buffer, which receivePacket later slices; the constructor is
        // protected because instances come from createInstance.
        this.buffer = new PooledByteBuffer(1024 * 5);
        this.sentBytes = 0L;
        this.receivedBytes = 0L;
        this.autoReconnect = true;
        this.lock = new Object();
    }

    protected static String buildRegisterUrl(ServerNode server, String user,
                                             String password, int gender,
                                             String model, int cpid,
                                             String imeiCode) {
        StringBuffer url = new StringBuffer();
        url.append("http://");
        url.append(server.host);
        url.append(':');
        url.append(server.port);
        url.append("/clientaccess/IRegisterAc?");
        // Records whether a parameter was already written, so that the first present parameter has
        // no '&' before it; sex is always written, so every later parameter is prefixed with '&'.
        boolean and = false;
        if (user != null) {
            url.append("u=");
            url.append(user);
            and = true;
        }
        if (password != null) {
            if (and) {
                url.append("&");
            }
            url.append("p=");
            url.append(password);
            and = true;
        }
        if (and) {
            url.append("&");
        }
        url.append("sex=");
        url.append(gender);
        if (model != null) {
            url.append("&");
            url.append("m=");
            url.append(model);
        }
        url.append("&");
        url.append("cpid=");
        url.append(cpid);
        if (imeiCode != null) {
            url.append("&");
            url.append("imeicode=");
            url.append(imeiCode);
        }
        return url.toString();
    }

    /**
     * Adds each chunk to a cumulative count and reports the total so far to downloadCallback. It
     * wakes waiters once the total reaches the announced size. Example: total 5000 with chunks of
     * 2048, 2048 and 904 gives 2048, 4096 and 5000, and only the third chunk triggers notifyAll.
     * Offsets are only logged, so the count assumes chunks do not repeat.
     */
    private void onDownloadData(int resource, int offset, int length) {
        this.downloadedLength += length;
        if (Logger.instance.isDebugEnabled()) {
            Logger.instance.
                    debug("收到下载数据:" + resource + "[offset=" + offset +
                          ",length=" + length +
                          "downloadedLength=" + this.downloadedLength + "]").
                    newLine();
        }

        if (this.downloadCallback != null) {
            this.downloadCallback.onServerStatus(this.downloadedLength);
        }

        if (this.downloadedLength >= this.totalLength) {
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
        }
    }

    /**
     * Forwards notices from processMessage: type 1 for error text, 2 for warnings and 3 for hints.
     */
    private void notifyEvent(int type, Object data) {
        if (this.listener != null) {
            this.listener.onEvent(type, data);
        }
    }

    /**
     * A positive total resets progress, reports the total through onPlayerCount, allocates the
     * buffer and returns true. Zero or a negative total means there is nothing to fetch. That case
     * is logged as up to date when version equals the non-zero status, and as missing otherwise.
     * It then returns false and wakes the waiter, so requestResource does not sit out its full
     * timeout.
     */
    private boolean startDownload(int resourceId, int version, int status,
                                  int total) {
        boolean result;
        if (total > 0) {
            this.downloadedLength = 0;
            this.totalLength = total;
            if (this.downloadCallback != null) {
                this.downloadCallback.onPlayerCount(total);
            }

            this.downloadBuffer = new byte[total];
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug("正在下载资源:" + resourceId + ":" + total +
                                      " 字节").newLine();
            }
            result = true;
        } else {
            if ((version == status) && (version != 0)) {
                if (Logger.instance.isDebugEnabled()) {
                    Logger.instance.debug("下载的资源:" + resourceId + " 已是最新").
                            newLine();
                }
            } else if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug("下载的资源:" + resourceId + " 不存在").
                        newLine();
            }

            result = false;
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
        }
        return result;
    }

    /**
     * Wire layout: an unsigned byte node count. Each node then has an int id, a UTF name, an
     * unsigned byte address count, and that many entries of type byte, UTF address and int port.
     * After these come an int online count, a status byte, a UTF message and int code only when
     * the status is 0, and three ints for the version.
     */
    protected static ServerNode[] parseServerNodes(PooledByteBuffer buffer) throws
            EOFException, UTFDataFormatException {
        final int length = buffer.readUnsignedByte();
        final ServerNode[] servers = new ServerNode[length];
        if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug("UENetManager.java").debug(":").
                    debug("UENetManager").
                    debug(".").debug("parseServerNodesReturnData").
                    debug("():").debug("获取服务器列表成功，服务器数量：").
                    debug(length).
                    newLine();
        }

        for (int i = 0; i < length; i++) {
            ServerNode server = new ServerNode();
            int nodeId = buffer.readInt();
            String name = buffer.readUTF();
            int count = buffer.readUnsignedByte();
            server.addresses = new String[count];
            server.ports = new int[count];
            server.addressTypes = new byte[count];
            for (int j = 0; j < count; j++) {
                byte addressType = (byte) buffer.readUnsignedByte();
                String address = buffer.readUTF();
                int port = buffer.readInt();
                server.addressTypes[j] = addressType;
                server.addresses[j] = address;
                server.ports[j] = port;
            }
            // Entry 0 becomes the node's default address, so each node is expected to carry at
            // least one address.
            server.addressType = server.addressTypes[0];
            server.host = server.addresses[0];
            server.port = server.ports[0];
            int onlineNum = buffer.readInt();
            byte status = (byte) buffer.readUnsignedByte();
            String roomMessage = null;
            int extraCode = 0;
            if (status == 0) {
                roomMessage = buffer.readUTF();
                extraCode = buffer.readInt();
            }
            int major = buffer.readInt();
            int minor = buffer.readInt();
            int revision = buffer.readInt();
            server.nodeId = nodeId;
            server.status = status;
            server.extraText = roomMessage;
            server.extraCode = extraCode;
            server.name = name;
            server.onlineNum = onlineNum;
            // 1: socket
            server.protocol = 1;
            server.majorVersion = major;
            server.minorVersion = minor;
            server.patchVersion = revision;
            servers[i] = server;
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug("UENetManager.java").debug(":").
                        debug("UENetManager").
                        debug(".").debug("parseServerNodesReturnData").
                        debug("():").
                        debug(servers[i]).newLine();
            }
        }
        return servers;
    }

    /**
     * Builds the subclass reflectively through its no-argument constructor. On reflection failure
     * it prints the trace and returns null; it also returns null when implClass is unset.
     */
    private static NetManager2 createInstance() {
        if (implClass != null) {
            try {
                return (NetManager2) implClass.newInstance();
            }
            catch (InstantiationException ex) {
                ex.printStackTrace();
            }
            catch (IllegalAccessException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Maps result codes to translated texts through Messages keys. The key suffix does not follow
     * the code value after 10 (for example, 16 uses key 10 and 13 uses key 11). Unknown codes
     * yield a plain text that contains the number.
     */
    public static String resultMessage(int result) {
        String resultMsg = null;
        switch (result) {
        case 1:
            resultMsg = Messages.translate("UENetManager.0");
            break;
        case 2:
            resultMsg = Messages.translate("UENetManager.1");
            break;
        case 3:
            resultMsg = Messages.translate("UENetManager.2");
            break;
        case 4:
            resultMsg = Messages.translate("UENetManager.3");
            break;
        case 5:
            resultMsg = Messages.translate("UENetManager.4");
            break;
        case 6:
            resultMsg = Messages.translate("UENetManager.5");
            break;
        case 7:
            resultMsg = Messages.translate("UENetManager.6");
            break;
        case 8:
            resultMsg = Messages.translate("UENetManager.7");
            break;
        case 9:
            resultMsg = Messages.translate("UENetManager.8");
            break;
        case 10:
            resultMsg = Messages.translate("UENetManager.9");
            break;
        case 16:
            resultMsg = Messages.translate("UENetManager.10");
            break;
        case 13:
            resultMsg = Messages.translate("UENetManager.11");
            break;
        case 14:
            resultMsg = Messages.translate("UENetManager.12");
            break;
        case -50:
            resultMsg = Messages.translate("UENetManager.13");
            break;
        case 17:
            resultMsg = Messages.translate("UENetManager.14");
            break;
        case 18:
            resultMsg = Messages.translate("UENetManager.15");
            break;
        case 19:
            resultMsg = Messages.translate("UENetManager.16");
            break;
        case 26:
            resultMsg = Messages.translate("UENetManager.17");
            break;
        default:
            resultMsg = "unkown result：" + result;
        }
        return resultMsg;
    }

    /**
     * Delegates to the subclass probe. Element 0 of the returned array is the status, and 0 means
     * success, in which case the node is recorded as the connected one.
     */
    private int[] connectTo(ServerNode server) throws IOException {
        if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug("正在连接:" + server).newLine();
        }

        int[] result = probeNode(server);
        if (result[0] == 0) {
            this.online = false;
            this.connectedNode = server;
        }

        return result;

    }

    /**
     * Reports the 1-based number of a failed reconnect attempt through the listener's onError.
     */
    private void notifyReconnectAttempt(int retryTime) {
        if (this.listener != null) {
            this.listener.onError(retryTime);
        }
    }

    /**
     * Lazy and unsynchronized. While creation fails or implClass is unset it returns null, and the
     * next call tries again because instance is still null.
     */
    public static NetManager2 getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    public abstract int registerAccount(LoginInfo loginInfo) throws IOException;

    public abstract int loginWithPlatform(LoginInfo loginInfo, int cpid);

    public abstract int changePassword(String userName, String passwd,
                                        String email) throws IOException;

    public abstract int registerWithImei(String userName, String passwd,
                                         String email, int gender,
                                         String imei) throws IOException;

    public abstract int updateSecurityInfo(String userName, String passwd,
                                            String email, String nickName,
                                            String channel) throws IOException;

    /**
     * Needs a codec set through setMessageHandler; decoding is left to it.
     */
    public final Message2 readMessage(InputStream in) throws IOException {
        return this.messageHandler.readMessage(in);
    }

    public abstract PooledByteBuffer httpRequest(String method, String url) throws
            IOException;

    /**
     * Only the password is URL-encoded, as UTF-8; the account and phone go in as they are.
     * Building the URL also stores the host session key in version as a side effect.
     */
    protected final String buildLoginUrl(ServerNode server, LoginInfo loginInfo,
                                         int cpid) {
        String url = "http://" + server.host + ':' + server.port +
                     "/clientaccess/IPlayerLogin?" + "u=" + loginInfo.account +
                     "&p=" + UrlEncoder.encode(loginInfo.password, "utf-8") + "&t=" + loginInfo.phone;
        // the os code sent is always 2
        this.version = EventEngine.getHost().getSessionKey();
        url = url + "&os=" + 2 + "&ver=" + this.version +
              "&cpid=" + cpid;
        return url;
    }

    protected abstract void disconnect() throws IOException;

    /**
     * Flushes right after encoding, so every message is pushed to the stream at once instead of
     * waiting in a stream buffer.
     */
    public final void writeMessage(Message2 message, OutputStream out) throws
            IOException {
        this.messageHandler.writeMessage(message, out);
        out.flush();
    }

    /**
     * The old codec is reset before it is replaced, and the new one gets this manager as its
     * factory. Passing null clears the codec, after which reading, writing and connecting cannot
     * work.
     */
    public final void setMessageHandler(MessageCodec handler) {
        if (this.messageHandler != null) {
            this.messageHandler.reset();
        }
        this.messageHandler = handler;
        if (this.messageHandler != null) {
            this.messageHandler.setFactory(this);
        }
    }

    /**
     * Does not replace the current listener; it keeps whatever CompositeListener.combine returns
     * for the old and new listeners.
     */
    public final void setListener(MessageListener listener) {
        this.listener = CompositeListener.
                        combine(this.listener, listener);
    }

    /**
     * Synchronized, so only one download runs at a time, because they share the download fields.
     * The callback gets onError2 at the start, onPlayerCount with the size, onServerStatus with
     * progress and onStateChanged when no data results. Over the socket, message 60 asks for the
     * resource and processMessage fills the buffer; without a ready socket, the data is fetched
     * over HTTP.
     */
    public final synchronized byte[] requestResource(int resourceId,
            StatusListener callback, int[] resultPtr) {
        byte[] data;
        if (Logger.instance.isDebugEnabled()) {
            Logger.instance.
                    debug("请求下载资源:" + resourceId + ",callback=" + callback).
                    newLine();
        }

        this.offset = 0;
        this.requestId = resourceId;
        this.resultCode = 0;
        this.downloadedLength = 0;
        this.totalLength = 0;
        this.downloadBuffer = null;
        this.downloadCallback = callback;
        if (callback != null) {
            callback.onError2(resourceId);
        }

        this.timedOut = false;
        if (isSocketReady()) {
            // The request carries the resource id followed by a 0.
            Message2 message = newRequestMessage(60);
            message.writeInt(resourceId);
            message.writeInt(0);
            synchronized (this.lock) {
                // detach is called while this thread holds lock, and startDownload and
                // onDownloadData must take lock to notify, so no wake-up can slip in between this
                // call and the wait.
                message.detach();
                try {
                    this.lock.wait(timeout);
                    // keep waiting only once the info reply has arrived and data is still missing
                    if ((this.resultCode == 0) ||
                        (this.downloadedLength >= this.totalLength)) {
                        this.timedOut = true;
                    } else {
                        int before;
                        // Keeps waiting as long as each timeout window brought new bytes. Example:
                        // with a total of 10000 and the count still at 4096 after the first wait,
                        // the loop goes on while the count keeps rising. A window with no progress
                        // stops it and discards the partial buffer.
                        do {
                            before = this.downloadedLength;
                            this.lock.wait(timeout);
                        } while ((this.downloadedLength < this.totalLength) &&
                                 (this.downloadedLength != before));
                        if (this.downloadedLength < this.totalLength) {
                            this.timedOut = true;
                            this.downloadBuffer = null;
                        }
                    }
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            this.downloadCallback = null;
            if (resultPtr != null) {
                resultPtr[0] = this.resultCode;
            }
            data = this.downloadBuffer;
            if (data == null) {
                if (callback != null) {
                    callback.onStateChanged();
                }
            }
        } else {
            // HTTP fallback: ReqResInfo returns an int result code followed by an int total
            // length.
            String url = "http://" + this.currentServer.host + ':' +
                         this.currentServer.port + "/clientaccess/ReqResInfo?" +
                         "r=" + resourceId + "&" + "c=0";
            try {
                PooledByteBuffer in = httpRequest("GET", url);
                int resultCode;
                int totalLength;
                try {
                    resultCode = in.readInt();
                    if (resultPtr != null) {
                        resultPtr[0] = resultCode;
                    }
                    totalLength = in.readInt();
                } finally {
                    // The pooled buffer is disposed even when a read fails; the IOException still
                    // reaches the outer catch.
                    in.dispose();
                }
                if (startDownload(resourceId, 0, resultCode, totalLength)) {

                    // Fetches the data in 2048-byte chunks, with the last chunk trimmed. Example:
                    // a total of 5000 gives requests o=0 l=2048, o=2048 l=2048 and o=4096 l=904.
                    for (int offset = 0; offset < totalLength;
                                           offset += 2048) {
                        int length = 2048;
                        if (offset + 2048 > totalLength) {
                            length = totalLength - offset;
                        }
                        url = "http://" + this.currentServer.host + ':' +
                              this.currentServer.port +
                              "/clientaccess/ReqResData?" + "r=" + resourceId +
                              "&" + "o=" + offset + "&" + "l=" + length;
                        in = httpRequest("GET", url);
                        try {
                            in.readBytes(this.downloadBuffer, offset, length);
                        } finally {
                            in.dispose();
                        }
                        onDownloadData(resourceId, offset, length);
                    }
                }
                this.downloadCallback = null;
                data = this.downloadBuffer;
                if (data == null) {
                    if (callback != null) {
                        callback.onStateChanged();
                    }
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
                if (callback != null) {
                    callback.onStateChanged();
                }
                data = null;
            }
        }
        return data;
    }

    public abstract int[] queryServerStatus(int serverId) throws IOException;

    public abstract int[] probeNode(ServerNode server) throws IOException;

    public abstract Object[] queryAccount(String listName) throws IOException;

    public abstract int resetPassword(String email, String oldPassword,
                                       String newPassword) throws IOException;

    /**
     * Builds a type 2 message stamped with the saved cpid, so saveLoginInfo must run first.
     */
    public final Message2 newRequestMessage(int messageType) {
        Message2 message = new Message2((byte) 2, messageType, this);

        message.pending = this.loginInfo.cpid;
        return message;
    }

    /**
     * Needs setCurrentServer to have run first, since it reads host and port from currentServer.
     */
    public final String buildApiUrl(String apiName) {
        String url = "http://" +
                     this.currentServer.host + ':' + this.currentServer.port +
                     "/clientaccess/" + apiName;
        return url;
    }

    /**
     * Sends at once when the socket is ready. During a reconnect it blocks the caller in 50 ms
     * sleeps until the reconnect ends, then sends only if the socket came back. In any other case
     * the message is just logged and not sent.
     */
    public final void sendMessage(Message2 message) {
        if (isSocketReady()) {
            dispatchMessage(message);
        } else if (this.reconnecting) {
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug("等待网络重连完成后发送消息:" + message).
                        newLine();
            }

            while (this.reconnecting) {
                try {
                    Thread.sleep(50L);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug("网络重连完成，重新发送消息:" + message).newLine();
            }
            if (isSocketReady()) {
                dispatchMessage(message);
            }
        } else if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug("网络已经断开，无法发送消息:" + message).newLine();
        }

    }

    /**
     * Stores a copy, so later changes to the caller's object do not affect messages built here;
     * lastStatus starts out equal to status.
     */
    public final void saveLoginInfo(LoginInfo loginInfo) {
        LoginInfo saved = new LoginInfo();
        saved.status = loginInfo.status;
        saved.lastStatus = loginInfo.status;
        saved.password = loginInfo.password;
        saved.phone = loginInfo.phone;
        saved.account = loginInfo.account;
        saved.cpid = loginInfo.cpid;
        this.loginInfo = saved;
    }

    public final void setCurrentServer(ServerNode server) {
        this.currentServer = server;
    }

    public final void setConnected(boolean connected) {
        this.online = connected;
    }

    public abstract boolean isSocketReady();

    /**
     * Same as newRequestMessage, but with type byte 3.
     */
    public final Message2 newServerMessage(int messageType) {
        Message2 message = new Message2((byte) 3, messageType, this);
        message.pending = this.loginInfo.cpid;
        return message;
    }

    /**
     * Type 2 engine messages are handled here and released, on every branch. Any other type goes
     * to the listener unreleased. Message 1 is only logged; 50, 52 and 51 carry text for error,
     * warning and hint events, and 60 and 61 belong to resource downloads.
     */
    public final void processMessage(Message2 message) {
        if (message.type == 2) {
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug("处理引擎消息:").debug(message.msgId).
                        newLine();
            }

            if (message.getMsgId() == 1) {
                if (Logger.instance.isDebugEnabled()) {
                    Logger.instance.debug("UENetManager.java").
                            debug(":").
                            debug("UENetManager").debug(".").
                            debug("processPrivateMsg").
                            debug("():").
                            debug("收到计划之外的消息：").
                            debug("SM_ENTER_SERVER").newLine();
                }
            } else if (message.getMsgId() == 50) {
                String errorMessage = message.readString();
                if (Logger.instance.isDebugEnabled()) {
                    Logger.instance.debug("UENetManager.java").
                            debug(":").
                            debug("UENetManager").debug(".").
                            debug("processPrivateMsg").
                            debug("():").
                            debug("网络错误信息：").debug(errorMessage).
                            newLine();
                }
                // An error notice from the server marks the manager as online.
                this.online = true;

                notifyEvent(1, errorMessage);
            } else if (message.getMsgId() == 52) {
                String errorMessage = message.readString();
                if (Logger.instance.isDebugEnabled()) {
                    Logger.instance.debug("UENetManager.java").
                            debug(":").
                            debug("UENetManager").debug(".").
                            debug("processPrivateMsg").
                            debug("():").
                            debug("网络警告信息：").debug(errorMessage).newLine();
                }

                notifyEvent(2, errorMessage);
            } else if (message.getMsgId() == 51) {
                String errorMessage = message.readString();
                if (Logger.instance.isDebugEnabled()) {
                    Logger.instance.debug("UENetManager.java").
                            debug(":").
                            debug("UENetManager").debug(".").
                            debug("processPrivateMsg").
                            debug("():").
                            debug("网络提示信息：").debug(errorMessage).newLine();
                }

                notifyEvent(3, errorMessage);
            } else if (message.getMsgId() == 60) {
                // resource info reply
                if (this.timedOut) {
                    message.release();
                    return;
                }
                int resourceId = message.readInt();
                if (resourceId == this.requestId) {
                    this.replyId = resourceId;
                    this.resultCode = message.readInt();
                    int totalLength = message.readInt();
                    startDownload(this.replyId, this.offset, this.resultCode,
                                  totalLength);
                } else {
                    if (Logger.instance.isDebugEnabled()) {
                        Logger.instance.debug("收到的数据不是请求的数据").newLine();
                    }
                    message.release();
                    return;
                }
            } else if (message.getMsgId() == 61) {
                // resource data chunk
                if (this.timedOut) {
                    message.release();
                    return;
                }
                int resourceId = message.readInt();
                if (resourceId == this.requestId) {
                    int offset = message.readInt();
                    int length = message.readInt();
                    // The bounds test compares offset with length subtracted from the buffer size,
                    // so that offset plus length cannot overflow an int. Example: with a 5000-byte
                    // buffer, offset 4096 with length 904 passes, while length 1000 fails because
                    // 4096 > 4000.
                    if ((this.downloadBuffer == null) || (offset < 0) ||
                        (length < 0) ||
                        (offset > this.downloadBuffer.length - length)) {
                        if (Logger.instance.isDebugEnabled()) {
                            Logger.instance.debug("收到的数据超出资源范围:" +
                                                  resourceId + "[offset=" +
                                                  offset + ",length=" +
                                                  length + "]").newLine();
                        }
                        message.release();
                        return;
                    }
                    // Hands the target region of downloadBuffer to writeByteArray, then counts the
                    // length as received, which may complete the download.
                    message.writeByteArray(this.downloadBuffer, offset, length);
                    onDownloadData(resourceId, offset, length);
                } else {
                    if (Logger.instance.isDebugEnabled()) {
                        Logger.instance.debug("收到的数据不是请求的数据").newLine();
                    }
                    message.release();
                    return;
                }
            }

            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug("UENetManager.java").debug(":").
                        debug("UENetManager").
                        debug(".").
                        debug("processPrivateMsg").
                        debug("():").
                        debug("收到引擎消息：").debug(message.msgId).newLine();
            }

            message.release();
        } else {
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug("分派消息:").debug(message.msgId).newLine();
            }
            if (this.listener != null) {
                this.listener.onMessage(message);
            }
        }
    }

    /**
     * The codec is told about the node before the probe, so the codec's handling of the new
     * connection is set up before it starts.
     */
    public final int[] connectWithNode(ServerNode server) throws IOException {
        this.messageHandler.setHandler(server);
        return connectTo(server);
    }

    /**
     * Slices from the shared pooled buffer rather than allocating a new array.
     */
    public final PooledByteBuffer receivePacket(int length) {
        return this.buffer.slice(length);
    }

    /**
     * Does nothing and returns false while online is true. Otherwise it tries up to retryCount
     * times: onStatus before each attempt, onOpen and an immediate stop on success, and onError
     * after each failure. Example: with retryCount 3 it makes attempts 1, 2 and 3.
     */
    public final boolean reconnect(ServerNode server) {
        boolean result = false;
        if (!this.online) {
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug("网络异常，准备重连...").newLine();
            }
            this.reconnecting = true;
            try {
                for (int retryTime = 0; retryTime < this.retryCount;
                                       retryTime++) {
                    int retryNo = retryTime + 1;
                    try {
                        if (this.listener != null) {
                            this.listener.onStatus(retryNo);
                        }
                        int[] connected = connectTo(server);
                        if ((connected != null) && (connected[0] == 0)) {
                            result = true;
                            if (this.listener != null) {
                                this.listener.onOpen();
                            }
                            break;
                        }
                        if (Logger.instance.isDebugEnabled()) {
                            Logger.instance.debug("重连失败:" + connected[0]).
                                    newLine();
                        }
                        notifyReconnectAttempt(retryNo);
                    }
                    catch (IOException ex) {
                        result = false;
                        if (Logger.instance.isDebugEnabled()) {
                            Logger.instance.debug(ex).newLine();
                            Logger.instance.debug("重连失败...").debug(retryNo).
                                    debug("/").debug(this.retryCount).newLine();
                        }
                        notifyReconnectAttempt(retryNo);
                    }
                }
            }
            finally {
                // Cleared in finally, so threads waiting in sendMessage are released even if an
                // attempt throws an unchecked exception.
                this.reconnecting = false;
            }
        }
        return result;
    }

    public abstract ServerNode[] fetchServerNodes() throws IOException;

    public abstract Session getProtocol();

    public final void addReceivedBytes(int bytes) {
        this.receivedBytes += bytes;
    }

    public final void addSentBytes(int bytes) {
        this.sentBytes += bytes;
    }

    /**
     * connectedFlag is protected and only read here; its value is whatever the subclass stores in
     * it.
     */
    public final boolean isReady() {
        return this.connectedFlag;
    }

    /**
     * The codec builds the message from the saved login data, so both the codec and saveLoginInfo
     * are needed first.
     */
    protected final Message2 receiveMessage() {
        return this.messageHandler.createMessage(this.loginInfo);
    }

    public final LoginInfo getLoginInfo() {
        return this.loginInfo;
    }

    /**
     * If disconnect throws, connectedNode keeps the old node.
     */
    public final void close() throws IOException {
        disconnect();
        this.connectedNode = null;
    }

    public final ServerNode getConnectedNode() {
        return this.connectedNode;
    }

    /**
     * For subclasses to call when the transport drops; it notifies the listener's onClose.
     */
    protected final void onDisconnected() {
        if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug("网络已经断开.").newLine();
        }

        if (this.listener != null) {
            this.listener.onClose();
        }
    }

    public final long getTimeout() {
        return this.timeout;
    }

    public final int getRetryCount() {
        return this.retryCount;
    }

    public final boolean isAutoReconnect() {
        return this.autoReconnect;
    }

    public final long getReceivedBytes() {
        return this.receivedBytes;
    }

    public final long getSentBytes() {
        return this.sentBytes;
    }

    public final boolean isOnline() {
        return this.online;
    }

    public final void setClosing(boolean closing) {
        this.closing = closing;
    }

    public final boolean isClosing() {
        return this.closing;
    }
}
