/*
 * Common base for the two transports: it keeps the NetManager2 whose writeMessage, readMessage and
 * processMessage do the encoding and handling. Subclasses supply connect, send, exchange and close
 * over HTTP or a socket.
 */
package com.alveza.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Session {
   protected NetManager2 manager;

   public abstract void close() throws IOException;
   public abstract void send(Message2 message) throws IOException;
   public abstract void connect(String host, int port) throws IOException;
   public abstract Message2 exchange(Message2 message) throws IOException;
   public abstract OutputStream getOutputStream();
   public abstract InputStream getInputStream();

   public Session(NetManager2 netManager) {
      manager = netManager;
   }
}
