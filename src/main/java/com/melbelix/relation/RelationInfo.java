/*
 * Holds one relation entry as plain mutable fields that callers fill through setters, with no
 * validation and no derived values. Several fields can be written but have no getter, and a few
 * accessors have names that differ from the fields they touch. The static describeRelation turns a
 * relation code into a translated label and does not depend on any instance.
 */
package com.melbelix.relation;

import com.alveza.messages.Messages;

public final class RelationInfo {
	
	private String name;
	private long userId;
	private long totalPoints;
	private byte rank;
	private long lastSeen;
	private long lastLogin;
	private String guildName;
	private short level;
	private byte job;
	private byte tier;
	private byte stars;
	private String nickname;
	private byte relation;
	private String remark;
	private byte grade;
	private boolean hidden;
	private byte gender;
	private byte status;
	private long score;
	/**
	 * This is a separate int from the byte rank field and has no getter.
	 */
	private int rankNo;
	/**
	 * Package access with no setter: only classes in com.melbelix.relation can change it, and it stays
	 * false until they do.
	 */
	boolean online;
	private boolean vip;
	private long roleId;
	private long groupId;
	private long relationId;
	private byte icon;
	private byte line;
	private byte listType;
	private byte flags;
	private byte side;
	private String location;
	private boolean marked;
	/**
	 * Set by RelationModule for an applicant entry whose open byte is 0.
	 */
	boolean closed;
	
	/**
	 * Every field keeps its default, so strings are null, numbers are zero and flags are false
	 * until a setter runs.
	 */
	public RelationInfo() {
	}
	
	/**
	 * Code 1 maps to key Relation.2 and code 2 to Relation.1, while codes 3 to 8 use the key with
	 * the same number. Any other code, including 0 and negative bytes, gives Relation.9, so the
	 * initial empty string is always replaced.
	 */
	public static String describeRelation(byte relation) {
		String string = "";
		switch (relation) {
		case 1: {
			string = Messages.translate("Relation.2");
			break;
		}
		case 2: {
			string = Messages.translate("Relation.1");
			break;
		}
		case 3: {
			string = Messages.translate("Relation.3");
			break;
		}
		case 4: {
			string = Messages.translate("Relation.4");
			break;
		}
		case 5: {
			string = Messages.translate("Relation.5");
			break;
		}
		case 6: {
			string = Messages.translate("Relation.6");
			break;
		}
		case 7: {
			string = Messages.translate("Relation.7");
			break;
		}
		case 8: {
			string = Messages.translate("Relation.8");
			break;
		}
		default: {
			string = Messages.translate("Relation.9");
			break;
		}}
		return string;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public long getUserId() {
		return userId;
	}
	
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public long getTotalPoints() {
		return totalPoints;
	}
	
	public void setTotalPoints(long totalPoints) {
		this.totalPoints = totalPoints;
	}
	
	public byte getRank() {
		return rank;
	}
	
	public void setRank(byte rank) {
		this.rank = rank;
	}
	
	public boolean isOnline() {
		return online;
	}
	
	/**
	 * This returns lastSeen, which is set by setLastSeen; getLastLogin reads the separate
	 * lastLogin field.
	 */
	public long getLastLoginTime() {
		return lastSeen;
	}
	
	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}
	
	public long getLastLogin() {
		return lastLogin;
	}
	
	public void setLastLogin(long lastLogin) {
		this.lastLogin = lastLogin;
	}
	
	/**
	 * The value is stored in guildName, which has no getter.
	 */
	public void setGroupName(String guildName) {
		this.guildName = guildName;
	}
	
	public short getLevel() {
		return level;
	}
	
	public void setLevel(short level) {
		this.level = level;
	}
	
	public byte getJob() {
		return job;
	}
	
	public void setJob(byte job) {
		this.job = job;
	}
	
	public byte getTier() {
		return tier;
	}
	
	public void setTier(byte tier) {
		this.tier = tier;
	}
	
	public byte getStars() {
		return stars;
	}
	
	public void setStars(byte stars) {
		this.stars = stars;
	}
	
	/**
	 * The nickname can be stored but not read back through this class.
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public void setRelationKind(byte relation) {
		this.relation = relation;
	}
	
	/**
	 * The value is stored in remark, which has no getter.
	 */
	public void setNote(String remark) {
		this.remark = remark;
	}
	
	/**
	 * This returns grade, the value passed to setGrade.
	 */
	public byte getSubLevel() {
		return grade;
	}
	
	public void setGrade(byte grade) {
		this.grade = grade;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public void setGender(byte gender) {
		this.gender = gender;
	}
	
	public byte getStatus() {
		return status;
	}
	
	public void setStatus(byte status) {
		this.status = status;
	}
	
	public long getScore() {
		return score;
	}
	
	public void setScore(long score) {
		this.score = score;
	}
	
	public void setRankNo(int rankNo) {
		this.rankNo = rankNo;
	}
	
	public boolean isVip() {
		return vip;
	}
	
	public void setVip(boolean vip) {
		this.vip = vip;
	}
	
	public long getRoleId() {
		return roleId;
	}
	
	public void setRoleId(long roleId) {
		this.roleId = roleId;
	}
	
	public long getGroupId() {
		return groupId;
	}
	
	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	
	public long getRelationId() {
		return relationId;
	}
	
	public void setRelationId(long relationId) {
		this.relationId = relationId;
	}
	
	/**
	 * The result can be passed straight to describeRelation to get its label.
	 */
	public byte getRelationKind() {
		return relation;
	}
	
	public void setOnline(boolean online) {
		this.online = online;
	}
	
	public void setIcon(byte icon) {
		this.icon = icon;
	}
	
	public void setLine(byte line) {
		this.line = line;
	}
	
	public void setListType(byte listType) {
		this.listType = listType;
	}
	
	public void setFlags(byte flags) {
		this.flags = flags;
	}
	
	public void setSide(byte side) {
		this.side = side;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}
	
	public boolean isMarked() {
		return marked;
	}
	
	public void setMarked(boolean marked) {
		this.marked = marked;
	}
	
	/**
	 * This reflects the package-level closed field, which is false until code in this package sets
	 * it.
	 */
	public boolean isClosed() {
		return closed;
	}
	
}
