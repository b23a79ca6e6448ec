/*
 * Holds one union member's record in public fields, filled by either constructor or by direct
 * assignment, and turns some of them into localized text through Messages.translate. describeRank
 * maps an officer type and guild rank to a label. describeStatus maps the status byte.
 * describeTimeSinceJoin compares joinTime with GameSession's game clock and names the largest
 * whole unit of time elapsed.
 */
package com.melbelix.net;

import com.melbelix.core.GameSession;
import com.alveza.messages.Messages;

public final class UnionMember {
    public short vipLevel;

    public String memberName;

    public int contribution;

    public byte titleCode;

    public byte status;

    public byte officerType;

    public long lastLogin;

    public byte serverId;

    public byte quitFlag;

    public byte rankCode;

    /**
     * No constructor sets this, so unless a caller assigns it first, describeTimeSinceJoin
     * measures from game time zero.
     */
    public long joinTime = 0L;

    public UnionMember() {}

    public UnionMember(String memberName, short vipLevel, byte status, byte titleCode, byte officerType, byte rankCode,
            long lastLogin, byte quitFlag, byte serverId) {
        this.memberName = memberName;
        this.vipLevel = vipLevel;
        this.status = status;
        this.titleCode = titleCode;
        this.officerType = officerType;
        this.rankCode = rankCode;
        this.lastLogin = lastLogin;
        this.quitFlag = quitFlag;
        this.serverId = serverId;
    }

    /**
     * Sets officerType to -1, which describeRank sends to its default branch, and leaves quitFlag,
     * serverId, contribution and joinTime at 0.
     */
    public UnionMember(String memberName, short vipLevel, byte status, byte titleCode, byte rankCode, long lastLogin) {
        this.memberName = memberName;
        this.vipLevel = vipLevel;
        this.status = status;
        this.titleCode = titleCode;
        this.officerType = -1;
        this.rankCode = rankCode;
        this.lastLogin = lastLogin;
    }

    /**
     * Static and reads no fields, so callers pass both values. Officer types 1 to 5 each select
     * their own key, and type 2 also checks the guild rank. Any other type, including the -1 set
     * by the six-argument constructor, gets the default key.
     */
    public static String describeRank(byte officerType, byte guildRank) {
        String rankName = "";
        switch (officerType) {
            case 1:
                rankName = Messages.translate("UnionMember.0");
                break;
            case 2:
                if (guildRank == 0) {
                    rankName = Messages.translate("UnionMember.1");
                    break;
                }
                if (guildRank == 1) {
                    rankName = Messages.translate("UnionMember.2");
                    break;
                }
                // any other rank falls through to case 3
            case 3:
                rankName = Messages.translate("UnionMember.3");
                break;
            case 4:
                rankName = Messages.translate("UnionMember.4");
                break;
            case 5:
                rankName = Messages.translate("UnionMember.5");
                break;
            default:
                rankName = Messages.translate("UnionMember.6");
        }
        return rankName;
    }

    public final String describeStatus() {
        String statusText = "";
        // Only 0 and 1 have their own keys; every other byte value gets the fallback key.
        switch (status) {
            case 0:
                statusText = Messages.translate("UnionMember.8");
                break;
            case 1:
                statusText = Messages.translate("UnionMember.7");
                break;

            default:
                statusText = Messages.translate("UnionMember.9");
        }
        return statusText;
    }

    public final String describeTimeSinceJoin() {
        long timeDiff = GameSession.getInstance().getGameTimeMillis() - joinTime;
        // Integer division splits elapsed time into whole days, then leftover hours, then leftover
        // minutes, and drops seconds. For 90,061,000 ms: days = 1, hours = 3,661,000 / 3,600,000 =
        // 1, minutes = 61,000 / 60,000 = 1.
        long daysDiff = timeDiff / 24L / 60L / 60L / 1000L;
        long hoursDiff = (timeDiff - 1000L * daysDiff * 60L * 60L * 24L) / 60L / 60L / 1000L;
        long minutesDiff = (timeDiff - 1000L * daysDiff * 60L * 60L * 24L - 1000L * hoursDiff * 60L * 60L) / 60L / 1000L;

        String timeString = "";
        // Only the largest nonzero unit is kept, so the example above becomes "1" plus the day
        // suffix.
        if (daysDiff > 0L) {
            timeString = new StringBuffer(String.valueOf(daysDiff)).append(Messages.translate("UnionMember.13")).toString();
        } else if (hoursDiff > 0L) {
            timeString = new StringBuffer(String.valueOf(hoursDiff)).append(Messages.translate("UnionMember.14")).toString();
        } else if (minutesDiff > 0L) {
            timeString = new StringBuffer(String.valueOf(minutesDiff)).append(Messages.translate("UnionMember.15")).toString();
        }

        // Reached when under a minute has passed or the elapsed time is negative, because then no
        // unit is above zero.
        if (timeString.equals("")) {
            timeString = Messages.translate("UnionMember.17");
        }

        return new StringBuffer(String.valueOf(timeString)).append(Messages.translate("UnionMember.18")).toString();
    }
}
