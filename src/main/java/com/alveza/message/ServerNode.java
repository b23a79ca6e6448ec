/*
 * Describes one server entry as decoded by NetManager2.parseServerNodes: its identity, a primary
 * host and port, parallel arrays holding every address, its online count and status, and a
 * three-part version. Two nodes are equal when host and port match.
 */
package com.alveza.message;

import com.alveza.util.StreamUtil;

public final class ServerNode {
    public String name;
    public int nodeId;
    public String host;
    public int port;
    /**
     * Type of the primary address, copied from addressTypes[0] when parsed.
     */
    public byte addressType;
    /**
     * Parallel with ports and addressTypes; index i in all three describes one address.
     */
    public String[] addresses;
    public int[] ports;
    public byte[] addressTypes;
    public byte protocol;
    public int onlineNum;
    public byte status;
    public String extraText;
    public int extraCode;
    public int majorVersion;
    public int minorVersion;
    public int patchVersion;
    public byte lineIndex;

    public ServerNode() {
    }

    /**
     * Compares only host and port, through StreamUtil.safeEquals; name, id, status and the address
     * arrays are ignored. An argument that is not a ServerNode falls back to Object identity.
     */
    @Override
    public final boolean equals(Object obj) {
        boolean result;
        if (obj instanceof ServerNode) {
            ServerNode another = (ServerNode) obj;
            result = StreamUtil.safeEquals(this.host, another.host) &&
                     (this.port == another.port);
        } else {
            result = super.equals(obj);
        }
        return result;
    }

    /**
     * Lists each address from the three parallel arrays, so addressTypes, addresses and ports must
     * all be set and at least as long as addressTypes. Protocol 1 prints socket, 2 prints http and
     * any other value prints unknow.
     */
    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("UEServerNode@");
        sb.append(hashCode());
        sb.append("[");
        sb.append("name=");
        sb.append(this.name);
        sb.append("{");
        sb.append("addressCount:").append(this.addressTypes.length).append(":");
        for (int i = 0; i < this.addressTypes.length; i++) {
            sb.append(i).append("->(").
                    append("addressType=").append(this.addressTypes[i]).append(
                            ",").
                    append("address=").append(this.addresses[i]).append(",").
                    append("port=").append(this.ports[i]).append(
                            "),");
        }
        sb.append("}");
        sb.append(",");
        sb.append("protocol=").
                append((this.protocol == 2) ? "http" :
                       ((this.protocol == 1) ?
                        "socket" : "unknow"));
        sb.append(",");
        sb.append("onlineNum=").append(this.onlineNum);
        sb.append(",");
        sb.append("status=").append(this.status);
        sb.append(",");
        sb.append("major=").append(this.majorVersion);
        sb.append(",");
        sb.append("minor=").append(this.minorVersion);
        sb.append(",");
        sb.append("revsion=").append(this.patchVersion);

        return sb.toString();
    }
}
