/*
 * Frames Message2 objects on byte streams behind an 18-byte header: two magic bytes, type, int
 * message id, a short sequence, int body length, unsigned short data length and three extra header
 * bytes, followed by the data bytes and then the body. readMessage checks the magic, fills a new
 * Message2 and switches it to read mode. writeMessage emits the same layout from the message's
 * buffers. Both report frame sizes to the NetManager2 given by setFactory, which must be set
 * before either is called.
 */
package com.alveza.message;

import com.alveza.messages.Messages;
import com.alveza.util.PooledByteBuffer;
import com.alveza.util.StreamUtil;
import com.alveza.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamMessageCodec extends MessageCodec {
    NetManager2 factory;
    private int counter;
    private ServerNode handler;
    int version;

    public StreamMessageCodec() {
        counter = 0;
        version = 1;
    }

    @Override
    public final Message2 createMessage(LoginInfo logininfo) {
        Message2 msg = factory.newRequestMessage(1);
        msg.writeString(logininfo.account);
        msg.writeInt(logininfo.cpid);
        // Post-increment: the first login after setHandler sends 0, the next sends 1.
        msg.writeInt(counter++);
        return msg;
    }

    @Override
    public final Message2 readMessage(InputStream is) throws IOException {
        for (int i = 0; i < Message2.magic.length; i++) {
            byte m = StreamUtil.readByte(is);
            // A mismatched magic byte throws before any Message2 is created.
            if (Message2.magic[i] != m) throw new IOException(Messages.translate("UEMessageProcessorImpl.0"));
        }
        Message2 msg = new Message2(factory);
        msg.type = StreamUtil.readByte(is);
        msg.msgId = StreamUtil.readInt(is);
        // The sequence short is read only to keep the stream aligned; its value is dropped.
        StreamUtil.readShort(is);
        int bodysize = StreamUtil.readInt(is);
        if (bodysize < 0) {
            throw new IOException(new StringBuffer("invalid body size: ").append(bodysize).toString());
        }
        // Masked to unsigned, so a stored short of -1 becomes 65535.
        int datasize = StreamUtil.readShort(is) & 0xffff;
        StreamUtil.readFully(is, msg.headerExtra);
        msg.position = 0;
        msg.data = null;
        // 18 is the header size (2+1+4+2+4+2+3), so a 10-byte body with 4 data bytes counts 32.
        factory.addReceivedBytes(bodysize + 18 + datasize);
        if (datasize > 0) {
            msg.data = new byte[datasize];
            StreamUtil.readFully(is, msg.data);
        }
        if (bodysize == 0) {
            if (Logger.isDebugEnabled())
                Logger.debug(new StringBuffer("\u6536\u5230\u6d88\u606f\u4f53\u957f\u5ea6\u4e3a0\u7684\u6d88\u606f\u3002msgid=").append(msg.msgId).toString()).newLine();
        }
        // A zero body length still gets a buffer, so the message holds one buffer even when empty.
        PooledByteBuffer buf = factory.receivePacket(bodysize);
        int start = buf.getStart();
        StreamUtil.readFullyRange(is, buf.getData(), start, bodysize);
        // Position marks the filled end before switchToRead flips each buffer and resets position
        // to 0.
        buf.setPosition(bodysize + buf.getStart());
        msg.buffer = buf;
        msg.buffers.addLast(buf);
        msg.switchToRead();
        if (Logger.isDebugEnabled())
            Logger.debug(new StringBuffer("decoded\uff1a").append(msg.getMsgId()).toString()).newLine();
        return msg;
    }

    @Override
    public final void reset() {
        factory = null;
    }

    @Override
    public final void writeMessage(Message2 msg, OutputStream os) throws IOException {
        int index = 0;
        for (int i = 0; i < Message2.magic.length; i++) {
            StreamUtil.writeByte(Message2.magic[i], os);
        }
        StreamUtil.writeByte(msg.type, os);
        StreamUtil.writeInt(msg.msgId, os);
        StreamUtil.writeShort(Message2.sequence, os);
        // Captured before switchToRead resets position to 0; it counts the type-tag bytes appended
        // to data.
        short dataLength = msg.position;
        msg.switchToRead();
        int count = msg.buffers.size();
        int bodyLength = 0;
        for (int i = 0; i < count; i++) {
            PooledByteBuffer part = (PooledByteBuffer) msg.buffers.get(i);
            bodyLength = bodyLength + (part.getMark() - part.getStart());
        }
        StreamUtil.writeInt(bodyLength, os);
        StreamUtil.writeShort(dataLength, os);
        os.write(msg.headerExtra);
        if (dataLength > 0)
            os.write(msg.data, 0, dataLength);
        for (; index < count; index++) {
            PooledByteBuffer part = (PooledByteBuffer) msg.buffers.get(index);
            int len = part.getMark() - part.getStart();
            os.write(part.getData(), part.getStart(), len);
        }

        factory.addSentBytes(bodyLength + 18 + dataLength);
        // Static, so every writeMessage call advances one shared counter; the short wraps from
        // 32767 to -32768.
        Message2.sequence++;
    }

    @Override
    public final void setFactory(NetManager2 netmanager) {
        factory = netmanager;
    }

    @Override
    public final void setHandler(ServerNode handler) {
        this.handler = handler;
        counter = 0;
    }
}
