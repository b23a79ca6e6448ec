/*
 * Records a battle as a replay stream and plays one back. Recording needs startRecording, then
 * splitUnits (which builds the hero lists) and optionally addUnit, then recordPacket for each
 * message. toBytes writes the mode as an int, then a snapshot of the player id and the front and
 * back heroes, then every recorded packet as message id, byte length and bytes. startReplay
 * reverses this: it resets the battle, reads the mode and snapshot into the battle's own unit
 * lists, queues this object as a task and dispatches the first record. Each later task run feeds
 * records to EventEngine until a stop code.
 */
package com.melbelix.battle;

import com.melbelix.entity.Hero;
import com.melbelix.entity.GameRole;
import com.alveza.EventEngine;
import com.alveza.message.NetManager2;
import com.alveza.message.Message2;
import com.alveza.messages.Messages;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;
import com.alveza.util.ObjectList;
import com.alveza.util.PooledByteBuffer;
import com.alveza.util.TaskQueue;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BattleReplay implements TaskAction {

    /**
     * 回放数据模式
     */
    private int mode = 0;

    private BattleState battle;
    /**
     * Holds the recorded packets; toBytes appends its contents after the snapshot, so
     * startRecording must have run before toBytes.
     */
    private ByteArrayOutputStream baos;
    /**
     * 1 while recording, 0 otherwise; recordPacket throws unless it is 1.
     */
    private byte recording;
    private DataOutputStream sout;
    /**
     * Heroes saved in the snapshot; both lists are created by splitUnits, which must run before
     * addUnit or toBytes.
     */
    private ObjectList frontUnits, backUnits;

    /**
     * Replay input, positioned just after the snapshot once startReplay has read it; each
     * readRecord call consumes one record from it.
     */
    private DataInputStream sin;

    private StateHolder task;

    public BattleReplay() {
    }

    public BattleReplay(BattleState battle) {
        this.battle = battle;
    }

    /**
     * Unit layout: uid as long, class id and weapon kind as one byte each, then the equip count as
     * int followed by that many ints; a null equipValues writes count 0, and a hero with three
     * equips takes 8+1+1+4+12 = 26 bytes.
     */
    private static void writeUnit(Hero hero, DataOutputStream dos) throws IOException {
        dos.writeLong(hero.getUid());
        dos.writeByte(hero.getClassId());
        dos.writeByte(hero.getWeaponKind());
        if (hero.equipValues != null) {
            dos.writeInt(hero.equipValues.length);
            for (int i = 0; i < hero.equipValues.length; i++) {
                dos.writeInt(hero.equipValues[i]);
            }
        } else {
            dos.writeInt(0);
        }
    }

    /**
     * Appends heroes to the battle's lists rather than replacing them, which is why startReplay
     * resets the battle first. Counts are single signed bytes, so a count read as negative skips
     * its loop. The IOException is printed and rethrown so startReplay stops before any task is
     * queued.
     */
    private void readSnapshot(DataInputStream inputStream) throws IOException {
        try {
            battle.playerId = inputStream.readLong();

            int number = inputStream.readByte();
            for (int i = 0; i < number; i++) {
                Hero hero = readUnit(inputStream);
                battle.frontUnits.addLast(hero);
            }

            number = inputStream.readByte();
            for (int i = 0; i < number; i++) {
                Hero hero = readUnit(inputStream);
                battle.backUnits.addLast(hero);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Mirrors readSnapshot field for field; an IOException is printed and swallowed, leaving
     * whatever was already written in the stream.
     */
    private void writeSnapshot(DataOutputStream stream) {
        try {
            switch (mode) {
                case 0:
                    stream.writeLong(battle.playerId);

                    // 前排英雄信息
                    int number = frontUnits.size();
                    stream.writeByte(number);
                    for (int i = 0; i < number; i++) {
                        Hero hero = (Hero) frontUnits.get(i);
                        writeUnit(hero, stream);
                    }

                    // 后排英雄信息
                    number = backUnits.size();
                    stream.writeByte(number);
                    for (int i = 0; i < number; i++) {
                        Hero hero = (Hero) backUnits.get(i);
                        writeUnit(hero, stream);
                    }
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the layout written by writeUnit and builds a fresh, active, flipped hero from it.
     */
    private static Hero readUnit(DataInputStream inputStream) throws IOException {
        Hero hero;
        long heroId = inputStream.readLong();

        byte classId = inputStream.readByte();
        byte weaponKind = inputStream.readByte();
        int length = inputStream.readInt();
        // Each equip is a 4-byte int, so the count cannot exceed the remaining bytes divided by 4;
        // with 10 bytes left at most 2 are allowed, and a count of 3 is rejected before the array
        // is allocated.
        if (length < 0 || length > inputStream.available() / 4) {
            throw new IOException("equips length=" + length);
        }
        int[] heroEquips = new int[length];
        for (int j = 0; j < heroEquips.length; j++) {
            heroEquips[j] = inputStream.readInt();
        }

        hero = new Hero();
        hero.setActive(true);
        hero.flipped = true;
        hero.setClassId(classId);
        hero.refreshSprite();
        hero.setWeaponKind(weaponKind);
        // An empty equip list leaves equipValues as the new Hero has it, and restoreEquipment only
        // runs when equips were read; class and weapon are set before refreshAll.
        if (length > 0) {
            hero.equipValues = heroEquips;
        }
        hero.refreshAll();
        if (heroEquips.length > 0) {
            hero.restoreEquipment();
        }

        // Uid and name are set last, after the refresh calls.
        hero.setUid(heroId);
        hero.setName(Messages.translate("BattleReplay.2"));
        return hero;
    }

    /**
     * 模式处理，根据当前模式解析数据
     */
    private int processCurrentMode() {
        // Stays 0 for any mode but 0, which stops runReplay.
        int code = 0;
        switch (mode) {
            case 0:
                code = readRecord();
                break;
        }
        return code;
    }

    /**
     * 读取数据
     */
    private int readRecord() {
        // Record layout: message id int, byte length int, then the payload; a record with id 5 and
        // 12 payload bytes spans 20 bytes. The id is returned so runReplay can stop on it.
        int code = 0;
        try {
            code = sin.readInt();
            int length = sin.readInt();
            // The length must fit in the remaining input, so the read below fills the whole slice
            // from the byte array stream.
            if (length < 0 || length > sin.available()) {
                throw new IOException("record length=" + length);
            }
            PooledByteBuffer buffer = NetManager2.getInstance().receivePacket(length);
            byte[] data = buffer.getData();
            sin.read(data, buffer.getStart(), length);
            // The mark ends the packet data (as Message2.writeBlob does); reading starts at the slice's start.
            buffer.setMark(buffer.getStart() + length);
            // A new message is built around the pooled slice and handed to EventEngine.onMessage
            // for parsing.
            Message2 packet = new Message2(NetManager2.getInstance());
            packet.release();
            packet.setMsgId(code);
            packet.setBuffer(buffer);

            // 解析数据
            EventEngine.getInstance().onMessage(packet);
        } catch (IOException e) {
            e.printStackTrace();
            // Any read failure, including EOFException once the input is used up, yields 0, which
            // ends runReplay's loop.
            code = 0;
        }
        return code;
    }

    /**
     * 开始录制
     */
    public final void startRecording() {
        // Each call starts a new, empty record buffer, dropping packets recorded before.
        recording = 1;
        baos = new ByteArrayOutputStream();
        sout = new DataOutputStream(baos);
    }

    /**
     * 添加单位信息
     */
    public final void addUnit(BattleRole unit) {
        // Non-hero roles are ignored; a hero goes to the front or back list by BattleRole.isFront.
        GameRole role = unit.getGameRole();
        boolean ok = role instanceof Hero;
        if (ok) {
            if (unit.isFront()) {
                frontUnits.addLast(role);
            } else {
                backUnits.addLast(role);
            }
        }
    }

    /**
     * 开始录制后，实时记录收到的消息
     */
    public final void recordPacket(Message2 packet) {
        // Rejects packets unless startRecording ran and stopRecording has not run since.
        if (recording != 1) {
            throw new RuntimeException(Messages.translate("BattleReplay.0"));
        }
        int code = packet.getMsgId();
        byte[] bytes = packet.toBytes();
        try {
            // Written in the layout readRecord expects: id, length, then bytes.
            sout.writeInt(code);
            sout.writeInt(bytes.length);
            sout.write(bytes);
            if (Logger.isDebugEnabled()) {
                Logger.debug("记录数据:" + bytes.length).newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始播放
     */
    public final void startReplay(byte[] bytes) throws IOException {
        // Clears the battle before readSnapshot appends heroes to it, and links this replay to the
        // battle.
        battle.reset();
        battle.replay = this;

        sin = new DataInputStream(new ByteArrayInputStream(bytes));
        // The first int selects the mode for both the snapshot and every record read afterwards.
        mode = sin.readInt();

        DataInputStream stream = sin;
        int mode = this.mode;
        stream = sin;
        switch (mode) {
            case 0:
                readSnapshot(stream);
                break;
        }

        // The task is queued before the first record is read; processCurrentMode then dispatches
        // one record at once, and the rest are read when the queue calls execute.
        task = TaskQueue.obtainTask(this, 5000);
        TaskQueue.getGameQueue().submit(task);
        processCurrentMode();
    }

    /**
     * 播放
     */
    @Override
    public final boolean execute(StateHolder task) {
        // Drains records up to the next stop code on each run; the result is false on every call.
        runReplay();
        return false;
    }

    /**
     * 是否正在录制
     */
    public final boolean isRecording() {
        return recording == 1;
    }

    public final void stopRecording() {
        // Only blocks further recordPacket calls; the recorded bytes and hero lists are kept for
        // toBytes.
        recording = 0;
    }

    /**
     * 连续处理记录，直到遇到 2701 或 0
     */
    public final void runReplay() {
        int code;
        // Records are consumed one at a time; 2701 and 0 stop the loop, and 0 also comes from a
        // read failure or the end of the input, so a later run resumes after a 2701 record.
        do {
            code = processCurrentMode();
        } while (code != 2701 && code != 0);
    }

    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // The mode int, snapshot and record bytes are laid out in the order startReplay reads
            // them.
            out.writeInt(mode);
            int mode = this.mode;
            writeSnapshot(out);
            // Flushes the record stream so everything written through it is in baos before its
            // contents are copied.
            sout.flush();

            out.write(baos.toByteArray());
            out.flush();
            return buffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // null is returned only when writing to the in-memory output fails.
        return null;
    }

    /**
     * Rebuilds both hero lists from the battle's current roles, replacing lists from any earlier
     * call; collectRoles fills the temporary front and back lists, and roles whose GameRole is not
     * a Hero are skipped.
     */
    public final void splitUnits() {
        int i;
        ObjectList front = new ArrayBackedList();
        ObjectList back = new ArrayBackedList();
        battle.collectRoles(front, back);
        int size = front.size();
        frontUnits = new ArrayBackedList();
        backUnits = new ArrayBackedList();
        for (i = 0; i < size; i++) {
            BattleRole role = (BattleRole) front.get(i);
            GameRole unit = role.getGameRole();
            if (unit instanceof Hero) {
                frontUnits.addLast(unit);
            }
        }
        size = back.size();
        for (i = 0; i < size; i++) {
            BattleRole role = (BattleRole) back.get(i);
            GameRole unit = role.getGameRole();
            if (unit instanceof Hero) {
                backUnits.addLast(unit);
            }
        }
    }
}
