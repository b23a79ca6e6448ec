/*
 * Manages the client's link to a game server. Account operations (registration, login, password
 * and security-question changes, server list, status queries) each run as a one-off GET through
 * httpRequest, which uses a throwaway HttpSession and returns the raw body. probeNode instead
 * opens a long-lived Session, HTTP or socket by the node's protocol, exchanges a first message,
 * and on status 0 starts a thread running run() that reads socket messages and hands them to
 * processMessage. disconnect stops that thread and closes the session, while dispatchMessage and
 * run both recover from I/O errors by disconnecting and reconnecting to the last connected node.
 */
package com.alveza.message;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alveza.android.UEActivity;
import com.alveza.messages.Messages;
import com.alveza.util.Logger;
import com.alveza.util.PooledByteBuffer;
import com.alveza.util.UrlEncoder;

import java.io.IOException;
import java.net.ConnectException;

public class NetManager extends NetManager2 implements Runnable {
   /**
    * Reader thread started by probeNode; run exits once this no longer refers to the running
    * thread, so clearing or replacing it retires an old reader.
    */
   private volatile Thread thread;
   /**
    * Cleared by disconnect, and by run itself on a read error, to stop the read loop.
    */
   private volatile boolean running;
   /**
    * Static, so the no-Wi-Fi dialog appears at most once per process; later failed checks only
    * consult retryOnFail.
    */
   private static boolean dialogShown;
   /**
    * When true, a failed Wi-Fi check throws ConnectException; when false, checkNetwork returns and
    * the connection attempt goes ahead.
    */
   private static boolean retryOnFail;

   /**
    * Live session used by dispatchMessage and run; null means not connected, which is exactly what
    * isSocketReady reports.
    */
   volatile Session session;

   public NetManager() {
      session = null;
      setMessageHandler(new StreamMessageCodec());
   }

   static void setRetryOnFail(boolean flag) {
      retryOnFail = flag;
   }

   public static void createInstance() {
      // Records this class in the inherited implClass field; no instance is created here.
      implClass = NetManager.class;
   }

   /**
    * Only an active Wi-Fi network passes; any other network type, or no active network at all,
    * fails the check.
    */
   public static void checkNetwork() throws ConnectException {
      UEActivity activity = UEActivity.getInstance();
      ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService("connectivity");
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      boolean onWifi = false;
      if (networkInfo != null) {
         // type 1 is Wi-Fi
         if (networkInfo.getType() == 1) {
            onWifi = true;
         }
      }
      if (!onWifi) {
         if (!dialogShown) {
            // Set before the dialog is built, so every later call skips the dialog even if this
            // one fails partway.
            dialogShown = true;
            // The calling thread gets its own Looper so the dialog's events can be pumped from it;
            // Looper.prepare throws if this thread already has one.
            Looper.prepare();
            final Looper looper = Looper.myLooper();
            AlertDialog.Builder builder = new AlertDialog.Builder(UEActivity.getInstance());
            builder.setTitle(Messages.translate("NetManagerAndroid.2"));
            builder.setMessage(Messages.translate("NetManagerAndroid.3"));
            builder.setPositiveButton(Messages.translate("NetManagerAndroid.4"), new CancelListener());
            builder.setNeutralButton(Messages.translate("NetManagerAndroid.5"), new RetryListener());
            builder.setCancelable(false);
            AlertDialog dialog = builder.show();
            dialog.setOnDismissListener(new LooperQuitListener(looper));
            // block until the dialog is dismissed
            Looper.loop();
         }
         if (retryOnFail) {
            throw new ConnectException(Messages.translate("NetManagerAndroid.6"));
         }
      }
   }

   @Override
   public final int registerAccount(LoginInfo loginInfo) throws IOException {
      // Registers with empty strings and -1/0 in the numeric slots, then parses the reply into
      // loginInfo and releases the buffer.
      PooledByteBuffer response = httpRequest("GET", buildRegisterUrl(currentServer, "", "", -1, "", 0, null));
      int result = parseRegisterReturn(response, loginInfo);
      response.dispose();
      return result;
   }

   @Override
   public final int loginWithPlatform(LoginInfo loginInfo, int platform) {
      // Any Throwable, including I/O errors and the protocol 1 exception below, is printed and
      // mapped to -51, so callers never receive an exception.
      try {
         int status;
         // Protocol 2 is the HTTP path (probeNode builds an HttpSession for it); protocol 1 throws
         // and any other value falls through to -51.
         if (currentServer.protocol == 2) {
            String url = buildLoginUrl(currentServer, loginInfo, platform);
            if (Logger.instance.isDebugEnabled()) {
               Logger.instance.debug("AWTNetManager.java").debug(":").debug("NetManager").debug(".").debug("requestLogin")
                  .debug("():").debug("\u901a\u8fc7HTTP\u767b\u9646\uff1a").debug(url).newLine();
            }
            PooledByteBuffer response = httpRequest("GET", url);
            // The reply starts with a short status; only 0 is followed by an int, stored as
            // loginInfo.cpid.
            status = response.readShort();
            if (status == 0) {
               loginInfo.cpid = response.readInt();
               if (Logger.instance.isDebugEnabled()) {
                  Logger.instance.debug("UENetManager.java").debug(":").debug("UENetManager").debug(".")
                     .debug("parseLoginReturnData").debug("():").debug("\u767b\u9646\u6210\u529f\uff1a").debug(loginInfo.cpid)
                     .newLine();
               }
            } else if (Logger.instance.isDebugEnabled()) {
               Logger.instance.debug("UENetManager.java").debug(":").debug("UENetManager")
                  .debug(".").debug("parseLoginReturnData").debug("():").debug("\u767b\u9646\u5931\u8d25 error=").debug(status)
                  .newLine();
            }
            response.dispose();
            // Login info is saved only on success, after the buffer has been released.
            if (status == 0) {
               saveLoginInfo(loginInfo);
            }
            return status;
         }
         if (currentServer.protocol == 1) {
            if (Logger.instance.isDebugEnabled()) {
               Logger.instance.debug("AWTNetManager.java").debug(":").debug("AWTNetManager")
                  .debug(".").debug("requestLogin").debug("():").debug("\u6682\u4e0d\u652f\u6301Socket\u767b\u9646\u534f\u8bae")
                  .newLine();
            }
            throw new RuntimeException(Messages.translate("NetManagerAndroid.1"));
         }
      } catch(Throwable t) {
         t.printStackTrace();
         int failure = -51;
         return failure;
      }
      return -51;
   }

   @Override
   public final int changePassword(String userName, String password, String newPassword) throws IOException {
      ServerNode server = currentServer;
      // hasParam puts '&' only between parameters that are present, so null arguments are left
      // out; e.g. userName "a", password null, newPassword "b" gives "...?u=a&p1=b". Only the
      // passwords are URL-encoded.
      int hasParam = 0;
      StringBuffer urlBuffer = new StringBuffer();
      urlBuffer.append("http://");
      urlBuffer.append(server.host);
      urlBuffer.append(':');
      urlBuffer.append(server.port);
      urlBuffer.append("/clientaccess/IChangePwdAc?");
      if (userName != null) {
         urlBuffer.append("u=");
         urlBuffer.append(userName);
         hasParam = 1;
      }
      if (password != null) {
         if (hasParam != 0) {
            urlBuffer.append("&");
         }
         urlBuffer.append("p=");
         urlBuffer.append(UrlEncoder.encode(password, "utf-8"));
         hasParam = 1;
      }
      if (newPassword != null) {
         if (hasParam != 0) {
            urlBuffer.append("&");
         }
         urlBuffer.append("p1=");
         urlBuffer.append(UrlEncoder.encode(newPassword, "utf-8"));
      }
      String url = urlBuffer.toString();
      PooledByteBuffer response = httpRequest("GET", url);
      // The status is the reply's leading short.
      int status = response.readShort();
      response.dispose();
      return status;
   }

   @Override
   public final int registerWithImei(String userName, String password, String detail, int value, String extra) throws IOException {
      ServerNode server = currentServer;
      // Sends the caller's credentials with 0 where registerAccount uses -1, and parses without
      // filling a LoginInfo.
      String url = buildRegisterUrl(server, userName, password, 0, detail, value, extra);
      PooledByteBuffer response = httpRequest("GET", url);
      int result = parseRegisterReturn(response, null);
      response.dispose();
      return result;
   }

   @Override
   public final int updateSecurityInfo(String userName, String question, String answer, String question1, String answer1) throws IOException {
      ServerNode server = currentServer;
      // Same '&' joining as changePassword, but no value is URL-encoded here; questions and
      // answers go into the query string as given.
      int hasParam = 0;
      StringBuffer urlBuffer = new StringBuffer();
      urlBuffer.append("http://");
      urlBuffer.append(server.host);
      urlBuffer.append(':');
      urlBuffer.append(server.port);
      urlBuffer.append("/clientaccess/ISecretAc?");
      if (userName != null) {
         urlBuffer.append("u=");
         urlBuffer.append(userName);
         hasParam = 1;
      }
      if (question != null) {
         if (hasParam != 0) {
            urlBuffer.append("&");
         }
         urlBuffer.append("q=");
         urlBuffer.append(question);
         hasParam = 1;
      }
      if (answer != null) {
         if (hasParam != 0) {
            urlBuffer.append("&");
         }
         urlBuffer.append("m=");
         urlBuffer.append(answer);
         hasParam = 1;
      }
      if (question1 != null) {
         if (hasParam != 0) {
            urlBuffer.append("&");
         }
         urlBuffer.append("q1=");
         urlBuffer.append(question1);
         hasParam = 1;
      }
      if (answer1 != null) {
         if (hasParam != 0) {
            urlBuffer.append("&");
         }
         urlBuffer.append("m1=");
         urlBuffer.append(answer1);
      }
      String url = urlBuffer.toString();
      PooledByteBuffer response = httpRequest("GET", url);
      int status = response.readShort();
      response.dispose();
      return status;
   }

   @Override
   public final PooledByteBuffer httpRequest(String method, String url) throws IOException {
      HttpSession httpSession = new HttpSession(this);
      httpSession.requestMethod = method;
      httpSession.setHost(url);
      PooledByteBuffer response;
      // close runs even if receive throws; on success the caller owns the buffer and must dispose
      // it, as the callers in this class do.
      try {
         response = httpSession.receive();
      } finally {
         httpSession.close();
      }
      return response;
   }

   @Override
   public final void disconnect() throws IOException {
      // Does nothing without a session. For a socket session the reader is stopped first: running
      // and thread are cleared so run's loop exits, and an interrupt is attempted; onDisconnected
      // fires only after a session was closed.
      if (session != null) {
         if (session instanceof SocketSession) {
            running = false;
            try {
               thread.interrupt();
            } catch(Throwable t) {
               t.printStackTrace();
            }
            thread = null;
         }
         session.close();
         session = null;
         onDisconnected();
      }
   }

   @Override
   public final void dispatchMessage(Message2 message) {
      // On an I/O failure the node is captured before disconnect tears the session down, reconnect
      // is tried and the message is sent once more; a second failure is printed and not retried.
      try {
         session.send(message);
      } catch(IOException e) {
         if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug(e).newLine();
         }
         ServerNode server = getConnectedNode();
         try {
            disconnect();
         } catch(IOException closeError) {
            closeError.printStackTrace();
         }
         reconnect(server);
         // If no session exists after reconnect, nothing is resent and the first error is printed.
         if (session == null) {
            e.printStackTrace();
         } else {
            try {
               session.send(message);
            } catch(IOException retryError) {
               retryError.printStackTrace();
            }
         }
      }
   }

   @Override
   public final int[] queryServerStatus(int code) throws IOException {
      int[] result = null;
      // one is the top 16 bits and two the low 8 bits; e.g. 0x00030005 gives one=3, two=5.
      int high = code >>> 16;
      int low = code & 0xff;
      ServerNode server = currentServer;
      String url = new StringBuffer().append("http://").append(server.host).append(':').append(server.port)
         .append("/clientaccess/IChargeAc?one=").append(high).append("&two=").append(low).toString();
      PooledByteBuffer response = httpRequest("GET", url);
      int count = response.readShort();
      // A leading 0 is followed by a short count and that many shorts; any other status returns
      // null.
      if (count == 0) {
         count = response.readShort();
         result = new int[count];
         for(int i = 0; i < count; i++) {
            result[i] = response.readShort();
         }
         response.dispose();
      } else {
         response.dispose();
      }
      return result;
   }

   @Override
   public final int[] probeNode(ServerNode node) throws IOException {
      int[] result;
      // With a session already open no probe is made and {-50} is returned.
      if (isSocketReady()) {
         result = new int[] {
            -50
         };
         return result;
      }
      int queueSize;
      online = false;
      // Protocol 2 builds an HttpSession, which only records host:port, while protocol 1 opens the
      // socket immediately; any other value throws before session is touched.
      if (node.protocol == 2) {
         HttpSession httpSession = new HttpSession(this);
         httpSession.connect(node.host, node.port);
         session = httpSession;
      } else if (node.protocol == 1) {
         SocketSession socketSession = new SocketSession(this);
         socketSession.connect(node.host, node.port);
         session = socketSession;
      } else {
         throw new IllegalArgumentException(Messages.translate("NetManagerAndroid.0"));
      }
      // The message from receiveMessage is sent through the new session and replaced by the
      // server's reply.
      Message2 message = receiveMessage();
      boolean exchanged = false;
      // If exchange throws, the session is cleared and closed before the exception propagates, so
      // a failed probe leaves isSocketReady false.
      try {
         message = session.exchange(message);
         exchanged = true;
      } finally {
         if (!exchanged) {
            Session failed = session;
            session = null;
            failed.close();
         }
      }
      // Status 0 yields {0}; 13 carries one more short and yields {13, n}; any other status yields
      // {status}.
      int status = message.readShort();
      if (status == 0) {
         if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug("UENetManager.java").debug(":").debug("UENetManager").debug(".").debug("processPrivateMsg")
               .debug("():").debug("\u8fdb\u5165\u670d\u52a1\u5668\u6210\u529f\u3002").newLine();
         }
         result = new int[] {
            status
         };
      } else if (status == 13) {
         queueSize = message.readShort();
         if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug("UENetManager.java").debug(":").debug("UENetManager")
               .debug(".").debug("parseEnterServerMessage").debug("():").debug("\u6392\u961f\u961f\u5217\u5927\u5c0f:")
               .debug(queueSize).newLine();
         }
         result = new int[] {
            status, queueSize
         };
      } else {
         if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug("UENetManager.java").debug(":").debug("UENetManager").debug(".")
               .debug("processPrivateMsg").debug("():").debug("\u8fdb\u5165\u670d\u52a1\u5668\u5931\u8d25").newLine();
         }
         result = new int[] {
            status
         };
      }
      // Only status 0 keeps the session and starts the reader thread; any other result closes and
      // clears it.
      if (result[0] == 0) {
         thread = new Thread(this);
         thread.start();
         if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug("AWTNetManager.java").debug(":").debug("AWTNetManager").debug(".").debug("connect")
               .debug("():").debug("\u7f51\u7edc\u7ebf\u7a0b\u542f\u52a8.....").newLine();
         }
      } else {
         Session refused = session;
         session = null;
         refused.close();
      }
      return result;
   }

   @Override
   public final Object[] queryAccount(String userName) throws IOException {
      // Returns {status}, or {status, question} when status is 0 and the UTF string read after it
      // is not null.
      Object[] result = null;
      ServerNode server = currentServer;
      StringBuffer urlBuffer = new StringBuffer();
      urlBuffer.append("http://");
      urlBuffer.append(server.host);
      urlBuffer.append(':');
      urlBuffer.append(server.port);
      urlBuffer.append("/clientaccess/ISecretAskAc?");
      if (userName != null) {
         urlBuffer.append("u=");
         urlBuffer.append(userName);
      }
      String url = urlBuffer.toString();
      PooledByteBuffer response = httpRequest("GET", url);
      short status = response.readShort();
      String question;
      if (status == 0) {
         question = response.readUTF();
      } else {
         question = null;
      }
      if (question == null) {
         result = new Object[] {
            new Integer(status)
         };
      } else {
         result = new Object[] {
            new Integer(status), question
         };
      }
      response.dispose();
      return result;
   }

   @Override
   public final int resetPassword(String userName, String answer, String password) throws IOException {
      ServerNode server = currentServer;
      // Same parameter joining as changePassword; only the new password is URL-encoded.
      int hasParam = 0;
      StringBuffer urlBuffer = new StringBuffer();
      urlBuffer.append("http://");
      urlBuffer.append(server.host);
      urlBuffer.append(':');
      urlBuffer.append(server.port);
      urlBuffer.append("/clientaccess/IResetPwdBySecretAc?");
      if (userName != null) {
         urlBuffer.append("u=");
         urlBuffer.append(userName);
         hasParam = 1;
      }
      if (answer != null) {
         if (hasParam != 0) {
            urlBuffer.append("&");
         }
         urlBuffer.append("m=");
         urlBuffer.append(answer);
         hasParam = 1;
      }
      if (password != null) {
         if (hasParam != 0) {
            urlBuffer.append("&");
         }
         urlBuffer.append("p=");
         urlBuffer.append(UrlEncoder.encode(password, "utf-8"));
      }
      String url = urlBuffer.toString();
      PooledByteBuffer response = httpRequest("GET", url);
      int status = response.readShort();
      response.dispose();
      return status;
   }

   @Override
   public final boolean isSocketReady() {
      // True for any open session, HTTP or socket alike.
      return session != null;
   }

   @Override
   public final ServerNode[] fetchServerNodes() throws IOException {
      ServerNode server = currentServer;
      // Always requests list g=1; the buffer is released after parseServerNodes has read it.
      String url = new StringBuffer().append("http://").append(server.host).append(':').append(server.port)
         .append("/clientaccess/IGameServerListAc?g=").append(1).toString();
      PooledByteBuffer response = httpRequest("GET", url);
      ServerNode[] nodes = parseServerNodes(response);
      response.dispose();
      return nodes;
   }

   @Override
   public final Session getProtocol() {
      // Each call returns a new, unconnected SocketSession.
      return new SocketSession(this);
   }

   @Override
   public void run() {
      running = true;
      while (true) {
         // The loop ends when running is cleared or thread refers to another thread, which is how
         // disconnect and a later probeNode retire this reader.
         if (! running || thread != Thread.currentThread()) {
            break;
         }
         if (session != null) {
            try {
               // Casts to SocketSession; each message read is processed on this reader thread.
               Message2 message = ((SocketSession)session).receive();
               processMessage(message);
            } catch(IOException e) {
               // An error caused by disconnect closing the socket ends the loop quietly, because
               // disconnect cleared running first.
               if (! running || thread != Thread.currentThread()) {
                  break;
               }
               e.printStackTrace();
               // Otherwise the reader stops itself, then disconnects, which also nulls thread, so
               // after reconnect returns this thread exits on the next check.
               running = false;
               ServerNode server = getConnectedNode();
               try {
                  disconnect();
               } catch(IOException closeError) {
                  closeError.printStackTrace();
               }
               session = null;
               reconnect(server);
            }
         }
      }
   }

   static {
      dialogShown = false;
      retryOnFail = false;
   }
}
