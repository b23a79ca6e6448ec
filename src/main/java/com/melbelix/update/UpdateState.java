/*
 * Records the local resource version, an update status byte and the installed resource ids, and
 * turns them to and from bytes for storage. toBytes writes an int version, a byte state, an int
 * count and that many int ids, and loadState reads the same layout back. mergeEntries applies a
 * server list: kind 0 ids not yet present are appended and kind 1 ids present are removed.
 */
package com.melbelix.update;

import com.alveza.util.ArrayBackedList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class UpdateState{

	/**
	 * 系统当前的版本，以服务器版本为更新依据。
	 */
	public int version;

	/**
	 * 更新状态：0未更新，2正在更新，1更新完成
	 */
	public byte state;

	/**
	 * 已经安装的资源编号
	 */
	public int[] installedIds = new int[0];

	/**
	 * Linear scan; ids are kept in insertion order, not sorted.
	 */
	private boolean containsId(int id) {
		for (int i = 0; i < installedIds.length; i++) {
			int installedId = installedIds[i];
			if (installedId == id) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Fields are assigned only after the whole record is read; on an IOException the error is
	 * printed and the old values stay.
	 */
	public final void loadState(byte[] data) {
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
		try {
			int newVersion = input.readInt();
			byte newState = input.readByte();
			int count = input.readInt();
			int[] newIds = new int[count];
			for (int i = 0; i < count; i++) {
				newIds[i] = input.readInt();
			}
			version = newVersion;
			state = newState;
			installedIds = newIds;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据实体信息调整当前已经安装的资源编号
	 */
	public final void mergeEntries(ResourceEntry[] entries) {
		ArrayBackedList backedList = new ArrayBackedList();
		for (int i = 0; i < entries.length; i++) {
			ResourceEntry entry = entries[i];
			if (entry.kind == 0 && !containsId(entry.id)) {
				backedList.addLast(new Integer(entry.id));
			}
		}
		if (!backedList.isEmpty()) {
			int count = backedList.size();
			int[] list = new int[installedIds.length + count];
			System.arraycopy(installedIds, 0, list, 0, installedIds.length);
			for (int i = 0; i < count; i++) {
				list[installedIds.length + i] = ((Integer) backedList.get(i)).intValue();
			}
			installedIds = list;
		}
		backedList = new ArrayBackedList();
		for (int i = 0; i < entries.length; i++) {
			ResourceEntry entry = entries[i];
			if (entry.kind == 1 && containsId(entry.id)) {
				backedList.addLast(new Integer(entry.id));
			}
		}
		if (!backedList.isEmpty()) {
			int[] removableIds = new int[backedList.size()];
			for (int i = 0; i < removableIds.length; i++) {
				removableIds[i] = ((Integer) backedList.get(i)).intValue();
			}

			for(int i = 0; i < removableIds.length; i++) {
				int id = removableIds[i];
				for (int j = 0; j < installedIds.length; j++) {
					int id0 = installedIds[j];
					if (id0 == id) {
						//将后面的编号前移，覆盖被删除的编号
						System.arraycopy(installedIds, j + 1, installedIds, j, installedIds.length - j - 1);
						break;
					}
				}
			}

			int[] sa = new int[installedIds.length - removableIds.length];
			System.arraycopy(installedIds, 0, sa, 0, sa.length);
			installedIds = sa;
		}
	}

	/**
	 * For version 5, state 1 and ids {3,9} the record is 17 bytes: 4 for the version, 1 for the
	 * state, 4 for the count and 8 for the ids.
	 */
	public final byte[] toBytes() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bos);
			output.writeInt(version);
			output.writeByte(state);
			output.writeInt(installedIds.length);
			for (int i = 0; i < installedIds.length; i++) {
				output.writeInt(installedIds[i]);
			}
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
