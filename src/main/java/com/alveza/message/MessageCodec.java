/*
 * Declares how Message2 objects are read from and written to streams, how a login message is built
 * from LoginInfo, and how a codec is bound to its NetManager2 and ServerNode.
 */
package com.alveza.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class MessageCodec {
    public abstract Message2 createMessage(LoginInfo logininfo);

    public abstract Message2 readMessage(InputStream inputstream)
            throws IOException;

    public abstract void reset();

    public abstract void setHandler(ServerNode serverhandler);

    public abstract void setFactory(NetManager2 netmanager);

    public abstract void writeMessage(Message2 message, OutputStream out) throws IOException;
}
