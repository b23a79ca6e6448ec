package com.melbelix.chat;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.Hero;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.net.UnionModule;
import com.melbelix.pet.Pet;
import com.melbelix.relation.RelationModule;
import com.melbelix.title.TitleManager;
import com.melbelix.vip.VipModule;
import com.melbelix.map2.FunctionCenter;
import com.melbelix.map2.TaskMarker;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.alveza.EngineListener;
import com.alveza.EventEngine;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.storage.DataStore;
import com.alveza.o.widget.FormatView;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.ItemSwitcher;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.Translator;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.LinkedObjectList;
import com.alveza.util.Logger;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ChatModule implements NoticeManager,EngineListener,Translator,TaskAction {
	public static short filterMask = -1;
	public static final String whisperChannelTag = Messages.translate("ChatModule.3");
	public static final String guildChannelTag = Messages.translate("ChatModule.4");
	public static final String systemTag = Messages.translate("ChatModule.5");
	public static final String privateChannelTag = Messages.translate("ChatModule.6");
	public static final String nearbyChannelTag = Messages.translate("ChatModule.7");
	public static final String worldChannelTag = Messages.translate("ChatModule.8");
	public static final String teamChannelTag = Messages.translate("ChatModule.9");
	public static final String speakerChannelTag = Messages.translate("ChatModule.10");
	public static final String vipChannelTag = Messages.translate("ChatModule.11");
	public static final String unknownChannelTag = Messages.translate("ChatModule.12");
	private static final Object youMarker = Messages.translate("ChatModule.13");
	private static final String noChannelTag = null;
	
	private static int flowerAnimId;
	
	public static boolean logEnabled = true;
	/**
	 * 是否启用渠道权限限制
	 */
	public static boolean rateLimitEnabled = true;
	/**
	 * 是否启用渠道冷却时间
	 */
	public static boolean cooldownEnabled = true;
	
	private static int vipTagAnimId = -1;
	
	private static int[] emojiIds;
	
	private boolean inboundParsing;

    private IconLabel sendButton;

    private MultiTapTextField recipientField;

    private MultiTapTextField messageField;

    private String currentName;

    private short[] itemIds;

    private long[] itemSerials;

    private long[] itemExpiries;

    private byte[] itemLevels;

    private byte[] itemFlags;

    private String[] itemNames;

    private int itemCount;

    private long messageSeq;

    private String[] bannedWords;

    private ArrayBackedList recentMessages;

    private long petId;

    private byte petLevel;

    private long[] lastSendTimes = new long[9];

    private int[] cooldownEnds = new int[9];

    private int[] rateLimits = new int[9];

    private byte[] channelLevels = new byte[] {0, 1, 2, 3, 4, 5, 7};


    // 频道下拉选择
    private ItemSwitcher chatSession;

    private String[] channelTags = new String[]{worldChannelTag, teamChannelTag, guildChannelTag, nearbyChannelTag, whisperChannelTag, privateChannelTag, speakerChannelTag};


    private LinkedObjectList pendingLogs;

    private final int sendEventId;

    private final int sendDoneEventId;

    private String[] sensitiveWords;

    private int pendingIndex;

    private final int recentLimit;

    private String[] quickPhrases;

    private ArrayBackedList listeners;

    public static String channelTag(byte tag) {
        String label;

        switch(tag) {
            case 0 -> label = worldChannelTag;
            case 1 -> label = teamChannelTag;
            case 2 -> label = guildChannelTag;
            case 3 -> label = nearbyChannelTag;
            case 4 -> label = whisperChannelTag;
            case 5 -> label = privateChannelTag;
            case 6 -> label = systemTag;
            case 7 -> label = speakerChannelTag;
            case 8 -> label = vipChannelTag;
            case -1 -> label = noChannelTag;
            default -> label = unknownChannelTag;
        }

        return label;
    }

    public static void sendFilterMask() {
        Message2 message = NetManager2.getInstance().newServerMessage(1703);
        message.writeShort(filterMask);
        message.enqueue();
    }

    private void sendSystemMessage(byte channel, byte showMode, String s) {
        if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug("添加系统公告-").debug(channel).debug(":").debug(s).newLine();
        }

        String parsed = parseItemLinks(s);
        MarkupBuilder builder = new MarkupBuilder();
        builder.appendColor(colorForChannel((byte)6));
        builder.appendChar('[');
        builder.appendObject(systemTag);
        builder.appendChar(']');
        builder.appendObject(parsed);
        builder.appendColorEnd();

        if (channel == 1) {
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug("消息是系统通知").newLine();
            }
            GameClient.getInstance().logWithLevel(builder.build(), showMode);
        }

        queueSystemLog(builder.build());
        int count = this.listeners.size();

        for(int i = 0; i < count; ++i) {
            DialogListener listener = (DialogListener) listeners.get(i);
            listener.showTip(parsed);
        }
    }

    private static int colorForChannel(byte channel) {
        int color = 16777215;
        switch(channel) {
            case -1:
            case 0:
                break;
            case 1:
                color = 10079487;
                break;
            case 2:
                color = '\uffff';
                break;
            case 3:
                color = 10053171;
                break;
            case 4:
                color = 39423;
                break;
            case 5:
                color = 13382553;
                break;
            case 6:
                color = 16776960;
                break;
            case 7:
                color = 10079283;
                break;
            case 8:
        		color = 0x00FF00;
        		break;
            default:
                color = 0;
                break;
        }

        return color;
    }

    private String formatChatMessage(byte channel, String sender, String text) {
        int vipPos = text.indexOf("^vip");
        int vipLevel;
        StringBuffer buffer;
        if (vipPos != -1 && text.length() >= vipPos + 4 + 2) {
            String vipTag = text.substring(vipPos, vipPos + 4 + 2);
            buffer = new StringBuffer(String.valueOf(text.substring(0, vipPos)));
            vipPos += 4;
            text = buffer.append(text.substring(vipPos + 2, text.length())).toString();
            String digits = vipTag.substring(4, vipTag.length());
            vipLevel = 0;

            try {
                vipLevel = Integer.parseInt(digits);
            } catch (NumberFormatException ignored) {
                ;
            }
        } else {
            vipLevel = 0;
        }

        int flowerPos = text.indexOf("^鲜^花^宝^贝");
        if (flowerPos != -1) {
            text = (new StringBuffer(String.valueOf(text.substring(0, flowerPos)))).append(text.substring(flowerPos + 8, text.length())).toString();
        }

        MarkupBuilder builder = new MarkupBuilder();
        this.currentName = sender;
        if (channel == 4) {
            if (text.indexOf("#ec<") != -1) {
                builder.appendColor(16738560);
            } else {
                builder.appendColor(colorForChannel(channel));
            }
        } else {
            builder.appendColor(colorForChannel(channel));
        }

        String channelLabel = channelTag(channel);
        String myName;
        if (channelLabel != null) {
            builder.appendChar('[');
            builder.appendObject(channelLabel);
            builder.appendChar(']');
        }

        if (sender != null) {
            builder.appendObject("#c<cccc66>");
            myName = GameSession.getInstance().getMainRole().getName3();
            if (myName != null && myName.equals(sender)) {
                builder.appendObject(Messages.translate("ChatModule.55"));
                this.currentName = null;
            } else {
                if (flowerPos != -1) {
                    builder.appendAnimation(flowerAnimId);
                }

                GameImage image;
                if (vipLevel > 0) {
                    builder.appendImageSentinel();
                    if (vipLevel < 10) {
                        image = ResourceManager.getInstance().getImage(-2115302936);
                        if (image != null) {
                            builder.appendImage(vipLevel * (image.getHeight() / 10), image.getHeight() / 10, image.getWidth());
                        }
                    } else {
                        image = ResourceManager.getInstance().getImage(-2115302936);
                        if (image != null) {
                            builder.appendImage(vipLevel / 10 * (image.getHeight() / 10), image.getHeight() / 10, image.getWidth());
                            builder.appendImage(vipLevel % 10 * (image.getHeight() / 10), image.getHeight() / 10, image.getWidth());
                        }
                    }
                }

                builder.appendObject("#ul");
                builder.appendObject(sender);
                builder.appendObject("~ul");
                this.currentName = sender;
            }

            builder.appendObject("~c");
            builder.appendChar('：');
        }

        builder.appendObject(text);
        builder.appendColorEnd();
        return builder.build();
    }

    private String replaceItemTag(String tag, String text) {
        int from = 0;

        while(true) {
            int idx = text.indexOf(tag, from);
            if (idx == -1) {
                return text;
            }

            String before = text.substring(0, idx);
            String after = text.substring(tag.length() + idx, text.length());
            String name = tag.substring(tag.indexOf("/") + 1, tag.length());
            int matchIdx;
            if (this.bannedWords != null) {
                matchIdx = 0;

                while(true) {
                    if (matchIdx >= this.bannedWords.length) {
                        matchIdx = -1;
                        break;
                    }

                    if (this.bannedWords[matchIdx].equals(name)) {
                        break;
                    }

                    ++matchIdx;
                }
            } else {
                matchIdx = -1;
            }

            if (matchIdx != -1 && matchIdx < 21) {
                MarkupBuilder builder = new MarkupBuilder();
                builder.appendAnimationAt(emojiIds[matchIdx], matchIdx);
                String replacement = (new StringBuffer(String.valueOf(builder.build()))).append(" ").toString();
                text = new StringBuffer(String.valueOf(before)).append(replacement).append(after).toString();
            }

            from = tag.length() + idx;
        }
    }
  

    private static void loadDictionaries() {
        if (emojiIds == null) {
            AnimPlayer player1 = AnimPlayer.createPlayer(606935214);
            int count = player1.getSequenceCount();
            emojiIds = new int[count];

            for(int i = 0; i < count; ++i) {
                emojiIds[i] = FormatView.registerStaticAnimation(player1.copy());
            }

            AnimPlayer player2 = AnimPlayer.createPlayer(-1056349139);
            if (player2 != null) {
                flowerAnimId = FormatView.registerStaticAnimation(player2.copy());
            }

            AnimPlayer player3 = AnimPlayer.createPlayer(-1014884251);
            if (player3 == null) {
                vipTagAnimId = -1;
            } else {
                vipTagAnimId = FormatView.registerStaticAnimation(player3.copy());
            }

        }
    }

    public static String padNumber(int number) {
        String text;
        for(text = (new StringBuffer()).append(number).toString(); text.length() < 3; text = (new StringBuffer("0")).append(text).toString()) {
            ;
        }
        return text;
    }

    private void loadWordList() {
        InputStream stream = ResourceManager.getInstance().getResourceStream(3135069);
        if (stream != null) {
            DataInputStream dataStream = new DataInputStream(stream);

            try {
                int count = dataStream.readInt();
                this.bannedWords = new String[count];

                for(int i = 0; i < count; ++i) {
                    this.bannedWords[i] = dataStream.readUTF();
                }

                dataStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private boolean isChannelAllowed(byte channel) {
        boolean allowed = true;
        if (rateLimitEnabled && channel >= 0) {
            byte level = GameSession.getInstance().getMainRole().getLevel();
            if (this.rateLimits[channel] > level) {
                allowed = false;
            }
        }

        return allowed;
    }

    private void recordSendTime(byte channel) {
        if (channel >= 0) {
            this.lastSendTimes[channel] = EventEngine.currentTime();
        }
    }

    public static boolean checkPetLinks(String text) {
        boolean result = false;
        int petCount = 0;
        int idx = 0;

        while(true) {
            idx = text.indexOf("/p:", idx);
            if (idx == -1) {
                break;
            }

            int end = idx + 3 + 1;
            if (end > text.length()) {
                break;
            }

            String digits = text.substring(idx + 3, end);

            try {
                int petIndex = Integer.parseInt(digits);
                Pet pet = GameState.getGameState().getBagManager().getPetById((byte)petIndex);
                if (pet != null) {
                    ++petCount;
                }
            } catch (NumberFormatException ignored) {
                ;
            }

            idx += 3;
        }

        if (petCount > 0) {
            ItemTooltipHelper.openOkDialog(Messages.translate("ChatModule.167"), (new StringBuffer(String.valueOf(Messages.translate("ChatModule.168")))).append(1).append(Messages.translate("ChatModule.169")).toString());
        } else {
            result = true;
        }

        return result;
    }

    private int cooldownLeft(byte channel) {
        int left = 0;
        if (cooldownEnabled && channel >= 0) {
            long lastSent = this.lastSendTimes[channel];
            long now = EventEngine.currentTime();
            long remaining = lastSent + (this.cooldownEnds[channel] - now);
            left = remaining < 0L ? -1 : (int)remaining;
        }

        return left;
    }

    private void queueSystemLog(String text) {
        synchronized(this.pendingLogs) {
            this.pendingLogs.addLast(text);
        }

        StateHolder holder = new StateHolder(this, 0);
        TaskQueue.getIoQueue().submit(holder);
    }

    // Turns "&NNN" bag slot references into item link tags (at most two per message)
    private String convertItemLinks(String text) {
        int logIndex = 0;
        int convertedCount = 0;
        long[] itemIdList = null;
        int idCount = 0;
        int searchFrom = 0;

        while(true) {
            int indexOf = text.indexOf("&", searchFrom);
            if (indexOf == -1 || text.length() < indexOf + 4) {
                String result = stripItemTags(text);
                if (idCount > 0) {
                    Message2 message = NetManager2.getInstance().newServerMessage(1702);
                    message.writeByte(idCount);

                    for(int i = 0; i < idCount; ++i) {
                        message.writeLong(itemIdList[i]);
                    }

                    if (Logger.instance.isDebugEnabled()) {
                        Logger logger = Logger.instance;
                        logger.debug("发送物品链接：");

                        for(; logIndex < idCount; ++logIndex) {
                            logger.debug(itemIdList[logIndex]);
                            if (logIndex != idCount - 1) {
                                logger.debug(",");
                            }
                        }

                        logger.newLine();
                    }

                    message.enqueue();
                }

                VipModule vip = GameState.getGameState().getUnionManager();
                if (vip != null && vip.vipLevel > 0) {
                    result = "^vip" + (vip.vipLevel < 10 ? "0" + vip.vipLevel : "" + vip.vipLevel) + result;
                }

                return TitleManager.getInstance().findTitleByLabel("鲜花宝贝") != null ? "^鲜^花^宝^贝" + result : result;
            }

            String digits = text.substring(indexOf + 1, indexOf + 4);
            char[] chars = digits.toCharArray();

            boolean isDigits = true;
            for(int i = 0; i < chars.length; ++i) {
                if (chars[i] < '0' || chars[i] > '9') {
                    isDigits = false;
                    break;
                }
            }

            if (!isDigits) {
                searchFrom = indexOf + 1;
            } else {
                int slot = Integer.parseInt(digits);
                PropsBase item;
                if (slot >= 0) {
                    PropsBase[] items = PropsManager.getInstance().bagItems;
                }

                if (slot >= 0 && slot < PropsManager.getInstance().bagItems.length) {
                    item = PropsManager.getInstance().bagItems[slot];
                } else {
                    item = null;
                }

                int newCount;
                String link;
                if (convertedCount < 2 && item != null) {
                    byte grade = item instanceof EquipmentProps ? ((EquipmentProps)item).getEquipGrade() : -1;
                    link = "&" + item.getSlot() + "," + item.getCreateTime() + "," + GameSession.getInstance().getMainRole().getUid() + "," + item.getRankIndex() + "," + grade + "|" + item.getName() + "&";
                    long[] array;
                    if (itemIdList != null && itemIdList.length > idCount) {
                        array = itemIdList;
                    } else {
                        array = new long[itemIdList == null ? 2 : itemIdList.length + 2];
                        if (itemIdList != null) {
                            System.arraycopy(itemIdList, 0, array, 0, itemIdList.length);
                        }
                    }

                    newCount = idCount + 1;
                    array[idCount] = item.getCreateTime();
                    itemIdList = array;
                } else {
                    link = "";
                    newCount = idCount;
                }

                String head = text.substring(0, indexOf);
                String tail = text.substring(indexOf + 4, text.length());
                text = (new StringBuffer(String.valueOf(head))).append(link).append(tail).toString();
                searchFrom = link.length() + indexOf;
                ++convertedCount;
                idCount = newCount;
            }
        }
    }

    private String stripItemTags(String text) {
        int[] found = null;
        int sweep = 1;
        if (this.bannedWords != null) {
            int bannedIdx = 0;
            String[] tags = null;

            while(true) {
                if (bannedIdx >= this.bannedWords.length) {
                    if (tags == null || found == null) {
                        return text;
                    }

                    int outer;
                    for(outer = 1; outer < found.length; ++outer) {
                        for(int inner = 0; inner < found.length; ++inner) {
                            if (found[outer] < found[inner]) {
                                int tmpPos = found[outer];
                                found[outer] = found[inner];
                                found[inner] = tmpPos;
                                String tmpTag = tags[outer];
                                tags[outer] = tags[inner];
                                tags[inner] = tmpTag;
                            }
                        }
                    }

                    if (tags != null && sweep < tags.length) {
                        outer = found[sweep];

                        while(sweep < found.length) {
                            while(true) {
                                int foundAt = text.indexOf(tags[sweep], outer);
                                if (foundAt == -1) {
                                    ++sweep;
                                    break;
                                }

                                String head = text.substring(0, foundAt);
                                String tail = text.substring(foundAt + tags[sweep].length(), text.length());
                                text = (new StringBuffer(String.valueOf(head))).append(tail).toString();
                            }
                        }
                    }

                    return text;
                }

                int searchPos = 0;

                while(true) {
                    int foundAt = text.indexOf((new StringBuffer("/")).append(this.bannedWords[bannedIdx]).toString(), searchPos);
                    if (foundAt == -1) {
                        ++bannedIdx;
                        break;
                    }

                    String[] tagsTmp;
                    if (tags == null) {
                        tagsTmp = new String[]{(new StringBuffer("/")).append(this.bannedWords[bannedIdx]).toString()};
                    } else {
                        tagsTmp = new String[tags.length + 1];
                        System.arraycopy(tags, 0, tagsTmp, 0, tags.length);
                        tagsTmp[tags.length] = (new StringBuffer("/")).append(this.bannedWords[bannedIdx]).toString();
                    }

                    int[] posTmp;
                    if (found == null) {
                        posTmp = new int[]{foundAt};
                    } else {
                        posTmp = new int[found.length + 1];
                        System.arraycopy(found, 0, posTmp, 0, found.length);
                        posTmp[found.length] = foundAt;
                    }

                    searchPos = (new StringBuffer("/")).append(this.bannedWords[bannedIdx]).toString().length() + foundAt;
                    tags = tagsTmp;
                    found = posTmp;
                }
            }
        } else {
            return text;
        }
    }

    private String buildMessage(String text) {
        MarkupBuilder builder = new MarkupBuilder();
        String prefix = "";
        if (this.currentName != null) {
            prefix = (new StringBuffer("name:")).append(this.currentName).append("/name").toString();
        }

        if (this.itemIds != null) {
            for(int i = 0; i < this.itemIds.length; ++i) {
                if (this.itemIds[i] >= 0) {
                    prefix = (new StringBuffer(String.valueOf(prefix))).append("item:").append(this.itemIds[i]).append(",").append(this.itemSerials[i]).append(",").append(this.itemExpiries[i]).append(",").append(this.itemLevels[i]).append(",").append(this.itemFlags[i]).append(",").append(this.itemNames[i]).append("/item").toString();
                }
            }
        }

        String withPet = this.petId > 0L ? (new StringBuffer(String.valueOf(prefix))).append("pet:").append(this.petId).append(",").append(this.petLevel).append("/pet").toString() : prefix;
        String tagged = (new StringBuffer(String.valueOf(withPet))).append("/picth").append(this.messageSeq++).toString();
        this.itemCount = 0;
        this.itemIds = null;
        this.itemSerials = null;
        this.petId = 0L;
        builder.appendLink(tagged);
        builder.appendFontColor(65280);
        builder.appendObject(text);
        builder.appendFontEnd();
        builder.appendLinkEnd();
        builder.appendChar('\n');
        String result = builder.toString();
        this.currentName = null;
        return result;
    }

    // Renders "&id,serial,expiry,level[,flags]|name&" item links as markup
    private String parseItemLinks(String text) {
        int searchFrom = 0;

        while(true) {
            int open = text.indexOf("&", searchFrom);
            if (open == -1) {
                return text;
            }

            int close = text.indexOf("&", open + 1);
            if (close == -1) {
                return text;
            }

            String body = text.substring(open + 1, close);
            int pipePos = body.indexOf("|");
            if (pipePos == -1) {
                searchFrom = close + 1;
                continue;
            }

            String idPart = body.substring(0, pipePos);
            ++pipePos;
            String name = body.substring(pipePos, body.length());
            String trimmed = idPart.trim();
            String csv = (new StringBuffer(String.valueOf(trimmed))).append(",").toString();
            int fieldStart = 0;
            short itemId = 0;
            long serial = 0L;
            long expiry = 0L;
            byte level = 0;
            byte flags = -1;
            int fieldCount = 0;

            while(true) {
                int comma = csv.indexOf(",", fieldStart);
                if (comma == -1) {
                    if (fieldCount < 3) {
                        searchFrom = close + 1;
                        break;
                    }

                    if (!this.inboundParsing) {
                        short[] newIds;
                        long[] nSerials;
                        long[] newExpiries;
                        byte[] newLevels;
                        byte[] newFlags;
                        String[] newNames;
                        if (this.itemIds == null) {
                            this.itemIds = new short[1];
                            this.itemSerials = new long[1];
                            this.itemExpiries = new long[1];
                            this.itemLevels = new byte[1];
                            this.itemFlags = new byte[1];
                            this.itemNames = new String[1];
                        }

                        if (this.itemCount >= this.itemIds.length) {
                            newIds = new short[this.itemIds.length + 1];
                            nSerials = new long[this.itemIds.length + 1];
                            newExpiries = new long[this.itemIds.length + 1];
                            newLevels = new byte[this.itemIds.length + 1];
                            newFlags = new byte[this.itemIds.length + 1];
                            newNames = new String[this.itemIds.length + 1];
                            System.arraycopy(this.itemIds, 0, newIds, 0, this.itemIds.length);
                            System.arraycopy(this.itemSerials, 0, nSerials, 0, this.itemSerials.length);
                            System.arraycopy(this.itemExpiries, 0, newExpiries, 0, this.itemExpiries.length);
                            System.arraycopy(this.itemLevels, 0, newLevels, 0, this.itemLevels.length);
                            System.arraycopy(this.itemFlags, 0, newFlags, 0, this.itemFlags.length);
                            System.arraycopy(this.itemNames, 0, newNames, 0, this.itemNames.length);
                            this.itemIds = newIds;
                            this.itemSerials = nSerials;
                            this.itemExpiries = newExpiries;
                            this.itemLevels = newLevels;
                            this.itemFlags = newFlags;
                            this.itemNames = newNames;
                        }

                        this.itemIds[this.itemCount] = itemId;
                        this.itemSerials[this.itemCount] = serial;
                        this.itemExpiries[this.itemCount] = expiry;
                        this.itemLevels[this.itemCount] = level;
                        this.itemFlags[this.itemCount] = flags;
                        this.itemNames[this.itemCount] = name;
                        ++this.itemCount;
                    }

                    MarkupBuilder builder = new MarkupBuilder();
                    int color = PropsBase.getColorOf(level);
                    GameImage icon = ItemTooltipHelper.getIcon(itemId, level);
                    if (icon != null) {
                        builder.appendImageWidth(FormatView.registerStaticImage(icon));
                    }

                    builder.appendObject(" ");
                    builder.appendColor(color);
                    builder.appendObject("#ul");
                    builder.appendObject(name);
                    if (flags != -1 && flags > 0) {
                        builder.appendObject((new StringBuffer("(+")).append(flags).append(")").toString());
                    }

                    builder.appendObject("~ul");
                    builder.appendColorEnd();
                    builder.appendObject(" ");
                    String built = builder.build();
                    String head = text.substring(0, open);
                    String tail = text.substring(close + 1, text.length());
                    text = (new StringBuffer(String.valueOf(head))).append(built).append(tail).toString();
                    searchFrom = 0;
                    break;
                }

                String fieldText = csv.substring(fieldStart, comma);
                fieldStart = comma + 1;
                if (!fieldText.equals("")) {
                    try {
                    if (fieldCount == 0) {
                        itemId = Short.parseShort(fieldText);
                    } else if (fieldCount == 1) {
                        serial = Long.parseLong(fieldText);
                    } else if (fieldCount == 2) {
                        expiry = Long.parseLong(fieldText);
                    } else if (fieldCount == 3) {
                        level = Byte.parseByte(fieldText);
                    } else if (fieldCount == 4) {
                        flags = Byte.parseByte(fieldText);
                    }
                    } catch (NumberFormatException e) {
                        searchFrom = close + 1;
                        break;
                    }
                    ++fieldCount;
                }
            }
        }
    }

    private static String readLocalString(String key) {
        DataStore store = DataStore.getInstance();
        if (store != null) {
            byte[] bytes = store.load(key);
            if (bytes == null) {
                return "";
            }

            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            DataInputStream dataStream = new DataInputStream(stream);

            try {
                String text = dataStream.readUTF();
                dataStream.close();
                stream.close();
                return text;
            } catch (IOException ignored) {
                ;
            }
        }

        return "";
    }

    private void addRecentMessage(String text) {
        if (this.recentMessages == null) {
            this.recentMessages = new ArrayBackedList();
        }

        if (this.recentMessages.size() < 5) {
            if (this.isNotRecent(text)) {
                this.recentMessages.addLast(text);
            }
        } else {
            this.recentMessages.removeAt(0);
            if (this.isNotRecent(text)) {
                this.recentMessages.addLast(text);
            }
        }

    }

    private boolean isNotRecent(String text) {
        if (this.recentMessages != null) {
            int count = this.recentMessages.size();

            for(int i = 0; i < count; ++i) {
                if (text.equals((String)this.recentMessages.get(i))) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    // Turns "/p:N" pet references into "@p:...//@p" tags (only the first valid one is kept)
    private static String convertPetLinks(String text) {
        int converted = 0;
        int pos = 0;

        while(true) {
            pos = text.indexOf("/p:", pos);
            if (pos == -1) {
                return text;
            }

            int end = pos + 3 + 1;
            if (end > text.length()) {
                return text;
            }

            int afterKey = pos + 3;
            String digits = text.substring(pos + 3, end);

            try {
                int petIndex = Integer.parseInt(digits);
                Pet pet = GameState.getGameState().getBagManager().getPetById((byte)petIndex);

                String head;
                String tail;
                if (pet == null) {
                    head = text.substring(0, pos);
                    tail = text.substring(end, text.length());
                    text = (new StringBuffer(String.valueOf(head))).append(tail).toString();
                } else if (converted > 0) {
                    head = text.substring(0, pos);
                    tail = text.substring(end, text.length());
                    text = (new StringBuffer(String.valueOf(head))).append(tail).toString();
                } else {
                    String body = (new StringBuffer(String.valueOf(GameSession.getInstance().getMainRole().getUid()))).append(",").append(pet.skin).append(",").append(pet.getName()).append(",").append(pet.quality).toString();
                    String tag = (new StringBuffer("@p:")).append(body).append("/@p").toString();
                    head = text.substring(0, pos);
                    tail = text.substring(end, text.length());
                    text = (new StringBuffer(String.valueOf(head))).append(tag).append(tail).toString();
                    pos += tag.length();
                    ++converted;
                }
            } catch (NumberFormatException e) {
                pos = afterKey;
            }
        }
    }

    private String parsePetLinks(String text) {
        int pos = 0;
        this.petId = 0L;
        this.petLevel = 0;

        while(true) {
            pos = text.indexOf("@p:", pos);
            if (pos == -1) {
                return text;
            }

            int close = text.indexOf("/@p", pos);
            if (close == -1) {
                return text;
            }

            String body = text.substring(pos + 3, close);
            long id = 0L;
            byte level = 0;
            String petName = "";
            byte quality = 0;
            String csv = (new StringBuffer(String.valueOf(body))).append(",").toString();
            int fieldStart = 0;
            int fieldCount = 0;

            while(true) {
                int comma = csv.indexOf(",", fieldStart);
                if (comma == -1) {
                    if (fieldCount < 4) {
                        pos = close + 3;
                        break;
                    }

                    MarkupBuilder builder = new MarkupBuilder();
                    builder.appendColor(Pet.rarityColor(quality));
                    builder.appendObject("#ul");
                    builder.appendObject(Messages.translate("ChatModule.2"));
                    builder.appendObject(petName);
                    builder.appendObject("]");
                    builder.appendObject("~ul");
                    builder.appendColorEnd();
                    String head = text.substring(0, pos);
                    String tail = text.substring(close + 3, text.length());
                    text = (new StringBuffer(String.valueOf(head))).append(builder.build()).append(tail).toString();
                    this.petId = id;
                    this.petLevel = level;
                    break;
                }

                String field = csv.substring(fieldStart, comma);
                fieldStart = comma + 1;
                if (!field.equals("")) {
                    try {
                    if (fieldCount == 0) {
                        id = Long.parseLong(field);
                    } else if (fieldCount == 1) {
                        level = Byte.parseByte(field);
                    } else if (fieldCount == 2) {
                        petName = field;
                    } else if (fieldCount == 3) {
                        quality = Byte.parseByte(field);
                    }
                    } catch (NumberFormatException e) {
                        pos = close + 3;
                        break;
                    }
                    ++fieldCount;
                }
            }
        }
    }

    public final String formatOutgoing(byte channel, String sender, String text) {
        String content = formatChatMessage(channel, sender, text);
        return buildMessage(content);
    }

    public final String getItem(int index) {
        String word = null;
        if (this.bannedWords == null) {
            this.loadWordList();
        }

        if (this.bannedWords != null && index >= 0 && index < this.bannedWords.length) {
            word = this.bannedWords[index];
        }

        return word;
    }

    public final String receivePrivateChat(String from, String to, String text) {
        String parsed = parseItemLinks(text);
        String body = parsePetLinks(parsed);
        int vipPos = body.indexOf("^vip");
        int vipLevel;
        StringBuffer buffer;
        if (vipPos != -1 && body.length() >= vipPos + 4 + 2) {
            String vipTag = body.substring(vipPos, vipPos + 4 + 2);
            buffer = new StringBuffer(String.valueOf(body.substring(0, vipPos)));
            vipPos += 4;
            body = buffer.append(body.substring(vipPos + 2, body.length())).toString();
            String digits = vipTag.substring(4, vipTag.length());
            vipLevel = 0;

            try {
                vipLevel = Integer.parseInt(digits);
            } catch (NumberFormatException ignored) {
                ;
            }
        } else {
            vipLevel = 0;
        }

        int flowerPos = body.indexOf("^鲜^花^宝^贝");
        if (flowerPos != -1) {
            body = (new StringBuffer(String.valueOf(body.substring(0, flowerPos)))).append(body.substring(flowerPos + 8, body.length())).toString();
        }

        String myName = GameSession.getInstance().getMainRole().getName3();
        MarkupBuilder builder = new MarkupBuilder();
        builder.appendColor(colorForChannel((byte)5));
        if (myName.equals(from)) {
            builder.appendObject(Messages.translate("ChatModule.21"));
            builder.appendChar('你');
            builder.appendObject(youMarker);
            builder.appendObject("#c<cccc66>");
            builder.appendObject("#ul");
            builder.appendObject(to);
            builder.appendObject("~ul");
            builder.appendObject("~c");
            builder.appendObject(Messages.translate("ChatModule.26"));
            builder.appendObject(body);
            builder.appendColorEnd();
            this.currentName = to;
        } else {
            GameImage image;
            if (myName.equals(to)) {
                builder.appendObject(Messages.translate("ChatModule.27"));
                if (vipLevel > 0) {
                    builder.appendImageSentinel();
                    if (vipLevel < 10) {
                        image = ResourceManager.getInstance().getImage(-2115302936);
                        if (image != null) {
                            builder.appendImage(vipLevel * (image.getHeight() / 10), image.getHeight() / 10, image.getWidth());
                        }
                    } else {
                        image = ResourceManager.getInstance().getImage(-2115302936);
                        if (image != null) {
                            builder.appendImage(vipLevel / 10 * (image.getHeight() / 10), image.getHeight() / 10, image.getWidth());
                            builder.appendImage(vipLevel % 10 * (image.getHeight() / 10), image.getHeight() / 10, image.getWidth());
                        }
                    }
                }

                builder.appendObject("#c<cccc66>");
                builder.appendObject("#ul");
                builder.appendObject(from);
                builder.appendObject("~ul");
                builder.appendObject("~c");
                if (flowerPos != -1) {
                    builder.appendAnimation(flowerAnimId);
                }

                builder.appendObject(youMarker);
                builder.appendObject(Messages.translate("ChatModule.32"));
                builder.appendObject(body);
                builder.appendColorEnd();
                this.currentName = from;
                if (GameState.getGameState().getActionHandler().isBusy() && this.cooldownLeft((byte)5) < 0 && this.isChannelAllowed((byte)5)) {
                    String prompt = GameSession.getInstance().getMainRole().getGender() == 0 ? Messages.translate("ChatModule.34") : Messages.translate("ChatModule.35");
                    this.sendWhisper(from, (new StringBuffer(String.valueOf(prompt))).append(Messages.translate("ChatModule.36")).toString());
                }
            } else {
                builder.appendObject(Messages.translate("ChatModule.37"));
                builder.appendObject("#c<cccc66>");
                builder.appendObject("#ul");
                builder.appendObject(from);
                builder.appendObject("~ul");
                builder.appendObject("~c");
                builder.appendObject(youMarker);
                builder.appendObject("#c<cccc66>");
                builder.appendObject("#ul");
                builder.appendObject(to);
                builder.appendObject("~ul");
                builder.appendObject("~c");
                builder.appendObject(Messages.translate("ChatModule.46"));
                builder.appendObject(body);
                builder.appendColorEnd();
                this.currentName = from;
            }
        }

        return this.buildMessage(builder.build());
    }

    public final void sendChat(byte channel, String text) {
        String shown;
        while(true) {
            if (text.startsWith("@")) {
                String command = text.substring(1);
                if (FunctionCenter.getInstance().handleDebugCommand(command)) {
                    return;
                }
            }

            if (text.length() > 100) {
                shown = text.substring(0, 100);
            } else {
                shown = text;
            }

            int wait;
            if (channel == 8) {
                PropsBase[] bagItems = PropsManager.getInstance().bagItems;
                if (bagItems == null) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("ChatModule.59"), Messages.translate("ChatModule.60"));
                    return;
                }

                boolean hasItem = false;
                int index = 0;

                while(true) {
                    if (index >= bagItems.length) {
                        if (!hasItem) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("ChatModule.61"), Messages.translate("ChatModule.62"));
                            return;
                        }
                        break;
                    }

                    PropsBase item = bagItems[index];
                    if (item != null && item.getType() == 13 && ((ConsumableProps)item).getEffectType() == 55) {
                        hasItem = true;
                        break;
                    }

                    ++index;
                }
            }

            addRecentMessage(shown);
            if (isChannelAllowed(channel)) {
                wait = cooldownLeft(channel);
                if (wait <= 0) {
                    break;
                }

                text = (new StringBuffer(String.valueOf(Messages.translate("ChatModule.66")))).append(wait / 1000).append(Messages.translate("ChatModule.67")).toString();
                channel = -1;
            } else {
                text = (new StringBuffer(String.valueOf(Messages.translate("ChatModule.63")))).append(rateLimits[channel]).append(Messages.translate("ChatModule.64")).append(channelTag(channel)).append(Messages.translate("ChatModule.65")).toString();
                channel = -1;
            }
        }

        if (channel == -1) {
            showMessage((byte)-1, null, shown, true);
        } else if (channel == 5) {
            if (Logger.instance.isErrorEnabled()) {
                Logger.instance.error("不能用SayNormal方法发送私聊").newLine();
            }
        } else {
            if (channel == 4) {
                UnionModule union = GameState.getGameState().getTaskManager();
                if (union != null && union.isJoined() && (union.position == 2 || union.position == 1 || union.position == 3)) {
                    MarkupBuilder builder = new MarkupBuilder();
                    builder.appendColorCode(16738560);
                    builder.appendObject(shown);
                    builder.appendColorEnd();
                    shown = builder.build();
                }
            }

            shown = convertItemLinks(shown);
            shown = convertPetLinks(shown);
            Message2 message = NetManager2.getInstance().newServerMessage(1701);
            message.writeByte(channel);
            message.writeString(shown);
            NetManager2.getInstance();
            TaskQueue.getIoQueue().submit(message);
            this.recordSendTime(channel);
        }
    }

    public final void showMessage(byte channel, String sender, String text, boolean notifyListeners) {
        int listenerIndex = 0;
        if (sender != null) {
            text = text.replace('\n', '\u0000');
        }

        String withItems = parseItemLinks(text);
        String parsed = parsePetLinks(withItems);
        if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug("添加聊天记录：").debug(channel).debug(",").debug(sender).debug(",").debug(parsed).newLine();
        }

        Hero hero;
        String plain;
        int hit;
        if (GameSession.enableChatPopup) {
            hero = GameSession.getInstance().findRoleByName(sender);
            if (hero != null && !hero.isHidden()) {
                hit = parsed.indexOf("^vip");
                if (hit != -1 && parsed.length() >= hit + 4 + 2) {
                    plain = parsed.substring(0, hit) + parsed.substring(hit + 4 + 2, parsed.length());
                } else {
                    plain = parsed;
                }

                hit = plain.indexOf("^鲜^花^宝^贝");
                if (hit != -1) {
                    plain = plain.substring(0, hit) + plain.substring(hit + 8, plain.length());
                }

                TaskMarker.show(GameState.getGameState().finishTransition(), hero, plain);
            }
        }

        if (GameSession.getInstance().getMainRole().isHidden()) {
            hit = parsed.indexOf("^vip");
            if (hit != -1 && parsed.length() >= hit + 4 + 2) {
                plain = parsed.substring(0, hit) + parsed.substring(hit + 4 + 2, parsed.length());
            } else {
                plain = parsed;
            }

            hit = plain.indexOf("^鲜^花^宝^贝");
            if (hit != -1) {
                plain = plain.substring(0, hit) + plain.substring(hit + 8, plain.length());
            }

            GameState.getGameState().getUiManager().addChatRecord(channel, sender, plain);
        }

        if (channel != 8) {
            this.queueSystemLog(formatChatMessage(channel, sender, parsed));
        }

        if (notifyListeners) {
            int count = this.listeners.size();

            for(; listenerIndex < count; ++listenerIndex) {
                DialogListener listener = (DialogListener) listeners.get(listenerIndex);
                listener.showNotice(channel, sender, parsed);
            }
        }

    }

    @Override
    public final void onEvent(int code, Object detail) {
        this.sendChat((byte)-1, (new StringBuffer(String.valueOf(Messages.translate("ChatModule.110")))).append(code == 1 ? "ERROR" : (code == 3 ? Messages.translate("ChatModule.112") : (code == 2 ? "WARN" : "UNKNOW"))).append("],消息:\n").append(detail).toString());
    }

    public final void addListener(DialogListener listener) {
        if (listener != null) {
            this.listeners.addLast(listener);
        }

    }

    @Override
    public final void onSessionReady(GameState state) {
        this.loadWordList();
        sendFilterMask();
        FormatView.setTextFilter(this);
        GameClient.getInstance().closeChat();
    }

    @Override
    public final void onMessage(Message2 message) {
        if (message.getMsgId() == 1701) {
            byte count = message.readByte();

            for(int i = 0; i < count; ++i) {
                byte type = message.readByte();
                String text = message.readString();
                if (type == 6) {
                    byte subType = message.readByte();
                    byte level = -1;
                    if (subType == 1) {
                        level = message.readByte();
                    }

                    this.sendSystemMessage(subType, level, text);
                } else {
                    String sender = message.readString();
                    String receiver = type == 5 ? message.readString() : null;
                    if (GameState.getGameState().getRelationModule().findBlockedByName(sender) == null) {
                        if (type == 5) {
                            String formatted = this.receivePrivateChat(sender, receiver, text);
                            this.queueSystemLog(formatted);
                            int count2 = this.listeners.size();

                            for(int k = 0; k < count2; ++k) {
                                DialogListener listener = (DialogListener) listeners.get(k);
                                listener.showWarning(sender, receiver, text);
                            }
                        } else {
                            if (type == 8) {
                            	 this.inboundParsing = true;
                                 String parsed = this.parseItemLinks(text);
                                 this.inboundParsing = false;
                                 String body = this.parsePetLinks(parsed);
                                 int vipPos = body.indexOf("^vip");
                                 int vipLevel = 0;
                                 if (vipPos != -1 && body.length() >= vipPos + 4 + 2) {
                                     String vipTag = body.substring(vipPos, vipPos + 4 + 2);
                                     StringBuffer buffer = new StringBuffer(String.valueOf(body.substring(0, vipPos)));
                                     vipPos += 4;
                                     body = buffer.append(body.substring(vipPos + 2, body.length())).toString();
                                     String digits = vipTag.substring(4, vipTag.length());

                                     try {
                                         vipLevel = Integer.parseInt(digits);
                                     } catch (NumberFormatException ignored) {
                                         ;
                                     }
                                 }

                                 int flowerPos = body.indexOf("^鲜^花^宝^贝");
                                 if (flowerPos != -1) {
                                     body = (new StringBuffer(String.valueOf(body.substring(0, flowerPos)))).append(body.substring(flowerPos + 8, body.length())).toString();
                                 }

                                 MarkupBuilder builder = new MarkupBuilder();
                                 builder.appendBoldStart();
                                 builder.appendColor(colorForChannel((byte)8));
                                 if (vipTagAnimId == -1) {
                                     builder.appendChar('[');
                                     builder.appendObject(vipChannelTag);
                                     builder.appendChar(']');
                                 } else {
                                     builder.appendAnimation(vipTagAnimId);
                                 }

                                 if (flowerPos != -1) {
                                     builder.appendAnimation(flowerAnimId);
                                 }

                                 GameImage image;
                                 if (vipLevel > 0) {
                                     builder.appendImageSentinel();
                                     if (vipLevel < 10) {
                                         image = ResourceManager.getInstance().getImage(-2115302936);
                                         if (image != null) {
                                             builder.appendImage(vipLevel * (image.getHeight() / 10), image.getHeight() / 10, image.getWidth());
                                         }
                                     } else {
                                         image = ResourceManager.getInstance().getImage(-2115302936);
                                         if (image != null) {
                                             builder.appendImage(vipLevel / 10 * (image.getHeight() / 10), image.getHeight() / 10, image.getWidth());
                                             builder.appendImage(vipLevel % 10 * (image.getHeight() / 10), image.getHeight() / 10, image.getWidth());
                                         }
                                     }
                                 }

                                 builder.appendObject("#ul");
                                 builder.appendObject(sender);
                                 builder.appendObject("~ul");
                                 builder.appendObject("：");
                                 builder.appendObject(body);
                                 builder.appendColorEnd();
                                 builder.appendBoldEnd();
                                 GameClient.getInstance().setSubtitle(builder.build());
                            }

                            // each bit of the mask enables recording of one channel
                            if ((filterMask >>> type & 1) != 0) {
                                this.showMessage(type, sender, text, true);
                            }
                        }
                    }
                }
            }
        }

    }

    public final void sendAnnouncement(String text) {
        this.sendSystemMessage((byte)0, (byte)0, text);
    }

    public final void sendWhisper(String target, String text) {
        this.addRecentMessage(text);
        int cooldown = cooldownLeft((byte)5);
        if (cooldown > 0) {
            this.sendChat((byte)-1, (new StringBuffer(String.valueOf(Messages.translate("ChatModule.83")))).append(cooldown / 1000).append(Messages.translate("ChatModule.84")).toString());
        } else if (!this.isChannelAllowed((byte)5)) {
            this.sendChat((byte)-1, (new StringBuffer(String.valueOf(Messages.translate("ChatModule.85")))).append(this.rateLimits[5]).append(Messages.translate("ChatModule.86")).append(channelTag((byte)5)).append(Messages.translate("ChatModule.87")).toString());
        } else if (target.equals(RelationModule.moduleName)) {
            this.sendChat((byte)-1, (new StringBuffer("@kw:")).append(text).toString());
        } else {
            text = this.convertItemLinks(text);
            text = convertPetLinks(text);
            Message2 message = NetManager2.getInstance().newServerMessage(1701);
            message.writeByte(5);
            message.writeString(text);
            message.writeString(target);
            message.enqueue();
            this.recordSendTime((byte)5);
        }
    }

    @Override
    public final boolean execute(StateHolder holder) {
        String pending;
        synchronized(this.pendingLogs) {
            pending = (String)this.pendingLogs.poll();
        }

        if (pending != null) {
            GameClient.getInstance().removeName(pending);
        }

        return false;
    }

    @Override
    public final boolean onEngineEvent(Object source, int event) {
        String text;
        String[] words;
        int wordIndex;
        String word;
        StringBuffer buffer;
        int pos;
        int wordLength;
        int found;
        if (event == 101012516) {
            text = this.messageField.getText();
            words = this.sensitiveWords;
            int wordTotal = words.length;

            // mask every sensitive word with asterisks
            for(wordIndex = 0; wordIndex < wordTotal; ++wordIndex) {
                word = words[wordIndex];
                buffer = new StringBuffer();
                pos = 0;

                for(wordLength = word.length(); (found = text.indexOf(word, pos)) != -1; pos = found + wordLength) {
                    buffer.append(text.substring(pos, found));

                    for(int k = 0; k < wordLength; ++k) {
                        buffer.append("*");
                    }
                }

                buffer.append(text.substring(pos, text.length()));
                text = buffer.length() != 0 ? buffer.toString() : text;
            }

            if (!text.equals("")) {
                if (this.channelLevels[this.chatSession.getSelectedIndex()] == 5) {
                    String target = this.recipientField.getText();
                    if (target != null && !target.trim().equals("")) {
                        this.sendWhisper(target, text);
                    } else {
                        ItemTooltipHelper.openOkDialog(Messages.translate("ChatModule.92"), Messages.translate("ChatModule.93"));
                    }
                } else {
                    this.sendChat(this.channelLevels[this.chatSession.getSelectedIndex()], text);
                }
            } else {
                ItemTooltipHelper.openOkDialog(Messages.translate("ChatModule.94"), Messages.translate("ChatModule.95"));
            }

            return true;
        } else if (event == 101012517) {
            return true;
        } else {
            if (event == 5) {
                if (source == this.chatSession) {
                    if (this.channelLevels[this.chatSession.getSelectedIndex()] == 5) {
                        if (this.sendButton != null && this.recipientField != null) {
                            this.sendButton.setEnabled(true);
                            this.recipientField.setEnabled(true);
                            this.recipientField.setEditable(true);
                        }
                    } else if (this.sendButton != null && this.recipientField != null) {
                        this.sendButton.setEnabled(false);
                        this.recipientField.setEnabled(false);
                        this.recipientField.setEditable(false);
                    }
                }

                return true;
            } else {
                return false;
            }
        }
    }

    public final String buildSystemMessage(String text) {
        MarkupBuilder builder = new MarkupBuilder();
        builder.appendColor(colorForChannel((byte)6));
        builder.appendChar('[');
        builder.appendObject(systemTag);
        builder.appendChar(']');
        builder.appendObject(text);
        builder.appendColorEnd();
        return buildMessage(builder.build());
    }

    @Override
    public final void onStatus(int code) {
        this.sendChat((byte)-1, (new StringBuffer(String.valueOf(Messages.translate("ChatModule.116")))).append(code).append("/").append(NetManager2.getInstance().getRetryCount()).toString());
    }

    public final boolean hasListener(DialogListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public final String translate(String text) {
        if (text != null && !text.equals("")) {
            if (text.indexOf("/") != -1) {
                if (this.bannedWords != null) {
                    for(int i = 0; i < this.bannedWords.length; ++i) {
                        text = this.replaceItemTag((new StringBuffer("/")).append(this.bannedWords[i]).toString(), text);
                    }
                }
            }
        } else {
            text = null;
        }

        return text;
    }

    @Override
    public final void onError(int code) {
    }

    public final String getShortcut(int index) {
        return index >= 0 && index < this.quickPhrases.length ? readLocalString(this.quickPhrases[index]) : Messages.translate("ChatModule.163");
    }

    @Override
    public final void release() {
        if (this.listeners != null) {
            this.listeners.clear();
        }

    }

    @Override
    public final void onOpen() {
        this.sendChat((byte)-1, Messages.translate("ChatModule.107"));
    }

    @Override
    public final void onClose() {
        this.sendChat((byte)-1, Messages.translate("ChatModule.108"));
        this.sendChat((byte)-1, Messages.translate("ChatModule.109"));
    }

    public ChatModule() {
        
        this.pendingLogs = new LinkedObjectList();
        this.sendEventId = 101012516;
        this.sendDoneEventId = 101012517;
        this.sensitiveWords = new String[]{Messages.translate("ChatModule.96"), Messages.translate("ChatModule.97"), Messages.translate("ChatModule.98"), Messages.translate("ChatModule.99"), Messages.translate("ChatModule.100"), Messages.translate("ChatModule.101"), Messages.translate("ChatModule.102"), Messages.translate("ChatModule.103"), Messages.translate("ChatModule.104"), Messages.translate("ChatModule.105")};
        this.pendingIndex = 0;
        this.recentLimit = 5;
        this.quickPhrases = new String[]{"kuai_jie_yu_1", "kuai_jie_yu_2", "kuai_jie_yu_3", "kuai_jie_yu_4", "kuai_jie_yu_5"};
        loadDictionaries();
        this.listeners = new ArrayBackedList(1);
        this.cooldownEnds[0] = rateLimits[0] = 0;
        this.cooldownEnds[1] = rateLimits[1] = 0;
        this.cooldownEnds[2] = rateLimits[2] = 0;
        this.cooldownEnds[3] = rateLimits[3] = 0;
        this.cooldownEnds[4] = rateLimits[4] = 0;
        this.cooldownEnds[5] = rateLimits[5] = 0;
        this.cooldownEnds[6] = rateLimits[6] = 0;
        this.cooldownEnds[7] = rateLimits[7] = 0;
        this.chatSession = new ItemSwitcher();

        for(int i = 0; i < this.channelTags.length; ++i) {
            this.chatSession.addItem(this.channelTags[i]);
        }

        this.chatSession.select(0);
        this.chatSession.setListener(this);
    }
}
