/*
 * Serializable holder for a game's id, cp id, channel id, server id and an ExInfo object. Values
 * are set and read only through plain getters and setters, with no checks or defaults beyond
 * Java's zero and null.
 */
package cn.uc.gamesdk.info;

import java.io.Serializable;

public class GameParamInfo implements Serializable {

	/**
	 * Fixed value, so serialized instances can still be read while the field layout stays
	 * compatible; changing it makes older serialized data fail to deserialize.
	 */
	private static final long serialVersionUID = -764793689144915374L;

	private int gameId;
	
	private int cpId;
	
	private int channelId;
	
	private int serverId;
	
	private ExInfo exInfo;
	
	public int getChannelId() {
		return channelId;
	}

	public int getCpId() {
		return cpId;
	}

	public ExInfo getExInfo() {
		return exInfo;
	}

	public int getGameId() {
		return gameId;
	}

	public int getServerId() {
		return serverId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public void setCpId(int cpId) {
		this.cpId = cpId;
	}

	public void setExInfo(ExInfo exInfo) {
		this.exInfo = exInfo;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

}
