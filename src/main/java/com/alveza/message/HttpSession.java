/*
 * Carries messages over HTTP by opening a new HttpURLConnection for each request instead of
 * holding a socket. send and exchange write one encoded message as the request body and decode one
 * reply through the manager. receive copies a raw response body into a pooled buffer for the
 * manager's plain GET calls. The target is a host:port or host/path string without scheme, and
 * openConnection either dials it directly or, when manager.isReady() is true, dials a fixed
 * gateway that names it in an X-Online-Host header.
 */
package com.alveza.message;

import com.alveza.util.ArrayBackedList;
import com.alveza.util.PooledByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpSession extends Session {
   private HttpURLConnection connection;
   private String host;
   /**
    * Verb for the next request; POST unless a caller such as NetManager.httpRequest sets another.
    */
   public String requestMethod;
   private String proxyHost;
   private int proxyPort;

   @Override
   public final void close() {
      // Lets close run after exchange or receive, which disconnect but leave the field set.
      if (connection != null) {
         connection.disconnect();
         connection = null;
      }
   }

   @Override
   public final synchronized void send(Message2 message) throws IOException {
      // The reply goes straight to the manager, not back to the caller; the lock keeps concurrent
      // send calls on this session one at a time.
      Message2 reply = exchange(message);
      manager.processMessage(reply);
   }

   public final void setHost(String url) {
      host = url.toLowerCase().startsWith("http://") ? url.substring(7) : url;
   }

   @Override
   public final void connect(String hostName, int port) {
      host = new StringBuffer().append(hostName).append(":").append(port).toString();
   }

   /**
    * The network check runs before any connection exists and may block on a dialog or throw
    * ConnectException.
    */
   private synchronized void openConnection(int contentLength) throws IOException {
      NetManager.checkNetwork();
      if (manager.isReady()) {
         // go through the gateway and name the real host in a header
         connection = (HttpURLConnection)new URL(new StringBuffer().append("http://").append(proxyHost).append(":").append(proxyPort).toString()).openConnection();
         connection.setRequestProperty("X-Online-Host", host);
      } else {
         connection = (HttpURLConnection)new URL(new StringBuffer().append("http://").append(host).toString()).openConnection();
      }
      connection.setRequestMethod(requestMethod);
      connection.setRequestProperty("User-Agent", new StringBuffer().append("Android ").append("1.5").toString());
      connection.setRequestProperty("Content-Language", "en-US");
      connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      connection.setRequestProperty("Accept", "application/octet-stream");
      connection.setRequestProperty("Connection", "Keep-Alive");
      connection.connect();
   }

   @Override
   public final Message2 exchange(Message2 message) throws IOException {
      ArrayBackedList buffers = message.buffers;
      int count = buffers.size();
      message.switchToRead();
      // Declared body length is a fixed 18 plus each buffer's mark minus start, read after
      // switchToRead; e.g. buffers holding 10 and 30 bytes give 58.
      int length = 18;
      for (int k = 0; k < count; k++) {
         PooledByteBuffer buffer = (PooledByteBuffer)buffers.get(k);
         length += buffer.getMark() - buffer.getStart();
      }
      openConnection(length);
      // The outer finally disconnects even when writing or reading throws, so the connection never
      // outlives this call.
      try {
         OutputStream outputstream = connection.getOutputStream();
         try {
            manager.writeMessage(message, outputstream);
            outputstream.flush();
         } finally {
            outputstream.close();
         }
         InputStream inputstream = connection.getInputStream();
         try {
            return manager.readMessage(inputstream);
         } finally {
            inputstream.close();
         }
      } finally {
         connection.disconnect();
      }
   }

   /**
    * The returned buffer is flipped for reading and owned by the caller, who must dispose it; on
    * failure it is disposed here and the exception propagates.
    */
   public final synchronized PooledByteBuffer receive() throws IOException {
      openConnection(0);
      InputStream inputstream = null;
      PooledByteBuffer buffer = null;
      boolean complete = false;
      try {
         inputstream = connection.getInputStream();
         buffer = manager.buffer.slice(200);
         int contentLength = connection.getContentLength();
         // Traffic counters record no sent bytes and the declared Content-Length, which is -1 when
         // the server omits the header.
         manager.addSentBytes(0);
         manager.addReceivedBytes(contentLength);
         int value;
         while ((value = inputstream.read()) != -1) {
            try {
               buffer.writeByte(value);
            } catch (Exception e) {
               // buffer is full: move the data into a larger one
               PooledByteBuffer larger = manager.buffer.slice((buffer.getLimit() - buffer.getStart()) + 100);
               larger.appendFrom(buffer);
               buffer.dispose();
               larger.writeByte(value);
               buffer = larger;
            }
         }
         // Marks normal completion so the finally block keeps the buffer instead of disposing a
         // partial one.
         complete = true;
      } finally {
         if (!complete && buffer != null) {
            buffer.dispose();
         }
         try {
            if (inputstream != null) {
               inputstream.close();
            }
         } finally {
            connection.disconnect();
         }
      }
      buffer.flip();
      return buffer;
   }

   @Override
   public final OutputStream getOutputStream() {
      // An HTTP session has no lasting streams, so both stream getters return null.
      return null;
   }

   @Override
   public final InputStream getInputStream() {
      return null;
   }

   public HttpSession(NetManager2 netManager) {
      super(netManager);
      requestMethod = "POST";
      proxyHost = "10.0.0.172";
      proxyPort = 80;
   }
}
