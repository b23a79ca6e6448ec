/*
 * Holds one TCP connection to a server node and moves encoded messages over it through the
 * manager's codec. Separate read and write locks let a reader thread sit in receive while other
 * threads send; exchange takes the read lock then the write lock, so its request and reply are not
 * split by another reader. close nulls the fields, which allows connect to be called again.
 */
package com.alveza.message;

import com.alveza.messages.Messages;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketSession extends Session {
   private Socket socket;
   private InputStream input;
   private OutputStream output;
   private Object readLock;
   private Object writeLock;

   @Override
   public final void close() throws IOException {
      if (socket != null) {
         socket.close();
         input.close();
         output.close();
         socket = null;
         input = null;
         output = null;
      }
   }

   @Override
   public final void send(Message2 message) throws IOException {
      synchronized (writeLock) {
         manager.writeMessage(message, output);
         output.flush();
      }
   }

   @Override
   public final void connect(String host, int port) throws IOException {
      // A second connect on an open session is rejected.
      if (socket != null) {
         throw new IOException(Messages.translate("SocketSession.0"));
      }
      NetManager.checkNetwork();
      socket = new Socket(host, port);
      // Nagle is disabled so small messages leave at flush; writes collect in a 4096-byte buffer
      // until send or exchange flushes it.
      socket.setTcpNoDelay(true);
      socket.setKeepAlive(true);
      input = socket.getInputStream();
      output = new BufferedOutputStream(socket.getOutputStream(), 4096);
   }

   public final Message2 receive() throws IOException {
      Message2 message = null;
      synchronized (readLock) {
         message = manager.readMessage(input);
      }
      return message;
   }

   @Override
   public final Message2 exchange(Message2 message) throws IOException {
      Message2 reply = null;
      synchronized (readLock) {
         synchronized (writeLock) {
            manager.writeMessage(message, output);
            output.flush();
         }
         reply = manager.readMessage(input);
      }
      return reply;
   }

   @Override
   public final OutputStream getOutputStream() {
      return output;
   }

   @Override
   public final InputStream getInputStream() {
      return input;
   }

   public SocketSession(NetManager netManager) {
      super(netManager);
      socket = null;
      input = null;
      output = null;
      readLock = new Object();
      writeLock = new Object();
   }
}
