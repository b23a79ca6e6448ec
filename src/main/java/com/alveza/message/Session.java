package com.alveza.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Session {
   protected BaseNetManager manager;

   public abstract void close() throws IOException;
   public abstract void send(NetMessage message) throws IOException;
   public abstract void connect(String host, int port) throws IOException;
   public abstract NetMessage exchange(NetMessage message) throws IOException;
   public abstract OutputStream getOutputStream();
   public abstract InputStream getInputStream();

   public Session(BaseNetManager netManager) {
      manager = netManager;
   }
}
