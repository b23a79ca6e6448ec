/*
 * Plain data record for one mail: header fields from list or push replies, plus body, four money
 * amounts and up to two attachments filled when opened.
 */
package com.melbelix.g.mail;

import com.melbelix.props.PropsBase;

public final class MailItem {
    public long messageId;
    public long senderId;
    public long timestamp = -1;
    public String subject;
    public String body;
    public boolean locked = false;
    public String senderName;
    public byte status;
    public byte readState;
    public PropsBase firstItem;
    public PropsBase secondItem;
    public int fee;
    public int discount;
    public int deposit;
    public int surcharge;
}
