/*
 * Keeps the client's list of the player's pets in step with the server and draws pets next to
 * their owners on the map. onMessage receives each server message, picks a handler by message id,
 * and that handler reads the pet fields into Pet objects in exactly the order they arrive. After
 * the pet list changes, the handlers tell each registered PetListener. The send methods build
 * outgoing server messages, and several of them open a modal message box that a later handler
 * closes through hideMessage. activeId, selectedId, the pets list and the cached lookup tables are
 * shared by the handlers, the senders and the public getters.
 */
package com.melbelix.pet;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.skill.UnitStats;
import com.melbelix.props.PropsBase;
import com.alveza.EngineListener;
import com.alveza.anim.AnimPlayer;
import com.alveza.map.MapDriver;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.o.widget.OptionDialog;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;

public final class PetModule implements NoticeManager, EngineListener {
   /**
    * Parallel arrays, one entry per row, replaced as a set by readPetTable and searched by
    * lookupText. They are static, so every caller sees the same table.
    */
   private static byte[] rowKeys;
   private static byte[] rowTypes;
   private static short[] rowMinValues;
   private static short[] rowMaxValues;
   private static String[] rowTexts;
   private static PetModule instance = null;
   /**
    * Stays null until the first addListener call, which is why every notification loop checks it
    * for null first.
    */
   private ArrayBackedList listeners = null;
   /**
    * The player's own pets. Each one is found by the id held in its skin field (see getPetById)
    * and kept in order of quality by sortPets.
    */
   private ArrayBackedList pets = null;
   private int capacity = 5;
   /**
    * Set from the 1651 list header and by message 1664, and returned by getDisplayMode.
    */
   private byte displayMode = 2;
   /**
    * Upper bound used by isFull and by the 1653 handler, which drops a new pet once the list has
    * reached this size.
    */
   private byte maxCount = 2;
   /**
    * Id of the active pet, or -1 for none. It is set from the 1651 header and by onPetActivated,
    * and reset to -1 when that pet is removed.
    */
   private byte activeId = -1;
   /**
    * Id of the selected pet, or -1 for none. The selected pet is the one showPetOnMap places
    * beside the main role. It is toggled by onPetSelected and reset when that pet is removed.
    */
   private byte selectedId = -1;
   /**
    * Cleared on each 1654 message when people are shown.
    */
   private ArrayBackedList tempPets = null;
   /**
    * Pets of other roles currently placed on the map. In this class a pet's birthTime holds its
    * owner's uid, so removePetFromMap and onPetMessage search this list by that field.
    */
   private ArrayBackedList nearbyPets = null;
   /**
    * Loaded by readPetStats and read by getTypeIdByKey, which returns typeIds at the index of the
    * first matching code.
    */
   private int[] typeIds = null;
   private int[] typeCodes = null;
   /**
    * The base value and the per-slot tables that calcPetBonus combines. All three are loaded
    * together by readPetStats.
    */
   private byte baseBonus = 0;
   private int[] bonusIds;
   private int[] bonusScales;
   /**
    * Jagged tables loaded by readPetTables. For group i, subKeys[i], firstValues[i] and
    * secondValues[i] all have the same length, and getPetValueA and getPetValueB search them by
    * group key and then sub key.
    */
   private int[] groupKeys = null;
   private int[][] subKeys = null;
   private int[][] firstValues = null;
   private int[][] secondValues = null;
   private Hero pendingPet = null;
   /**
    * Created on first use by showMessage and dismissed by hideMessage. hideMessage does nothing
    * while it is still null.
    */
   private OptionDialog messageBox = null;

   /**
    * The three pet lists are created here, so the handlers add to and search them without null
    * checks. listeners is left null until addListener runs.
    */
   public PetModule() {
      this.pets = new ArrayBackedList();
      this.tempPets = new ArrayBackedList();
      this.nearbyPets = new ArrayBackedList();
   }

   /**
    * Maps a value in 0..1000 to one of four translated grade names. The upper bound of each band
    * is inclusive, so 200 gives the first name and 201 the second. For example 650 passes the
    * third test and returns "PetModule.62". Negative values, or values above 1000, match no band
    * and return "".
    */
   public static String getGradeName(int hunger) {
      String name = "";
      if(hunger >= 0 && hunger <= 200) {
         name = Messages.translate("PetModule.60");
      } else if(200 < hunger && hunger <= 600) {
         name = Messages.translate("PetModule.61");
      } else if(600 < hunger && hunger <= 800) {
         name = Messages.translate("PetModule.62");
      } else if(800 < hunger && hunger <= 1000) {
         name = Messages.translate("PetModule.63");
      }

      return name;
   }

   // Finds the text of the row whose key and type match and whose range contains the value.
   private static String lookupText(int key, int value, byte type) {
      if(rowKeys != null && rowTypes != null && rowMinValues != null && rowMaxValues != null && rowTexts != null) {
         for(int i = 0; i < rowKeys.length; ++i) {
            // Both range bounds are inclusive, and the first matching row wins. The text returned
            // already ends with the "%" that readPetTable appended.
            if(rowKeys[i] == key && rowTypes[i] == type && rowMinValues[i] <= value && value <= rowMaxValues[i]) {
               return "" + rowTexts[i];
            }
         }

         return "";
      } else {
         return "";
      }
   }

   /**
    * Builds a multi-line description, one line per stat. A stat's bracketed bonus suffix is added
    * only when hasStatBonus is true for that stat's number. Positive bonuses get an explicit "+",
    * negative ones keep the minus sign that number formatting gives, and zero has no sign. Four of
    * the lines (stats 1, 2, 8 and 9) also append the lookupText row for that key, using the pet's
    * hunger as the value and its growthStage as the type.
    */
   public static String describePet(Pet pet) {
      StringBuffer text = new StringBuffer();
      // Example: courage 5 gives "+5", -3 gives "-3" and 0 gives "0", each placed between the two
      // translated pieces.
      String courageSuffix = pet.hasStatBonus(1)?Messages.translate("PetModule.102") + (pet.courage > 0?"+":"") + pet.courage + Messages.translate("PetModule.105"):"";
      text.append(Messages.translate("PetModule.107") + pet.happiness + courageSuffix + Messages.translate("PetModule.108") + lookupText(1, pet.getHunger(), pet.growthStage) + ")\n");
      String senseSuffix = pet.hasStatBonus(2)?Messages.translate("PetModule.112") + (pet.sense > 0?"+":"") + pet.sense + "%)":"";
      text.append(Messages.translate("PetModule.117") + pet.health + senseSuffix + Messages.translate("PetModule.118") + lookupText(2, pet.getHunger(), pet.growthStage) + ")\n");
      String nimblenessSuffix = pet.hasStatBonus(6)?Messages.translate("PetModule.122") + (pet.nimbleness > 0?"+":"") + pet.nimbleness + "%)":"";
      text.append(Messages.translate("PetModule.127") + pet.experience + nimblenessSuffix + "\n");
      String focusSuffix = pet.hasStatBonus(4)?Messages.translate("PetModule.130") + (pet.focus2 > 0?"+":"") + pet.focus2 + "%)":"";
      text.append(Messages.translate("PetModule.135") + pet.agility + focusSuffix + "\n");
      String vigorSuffix = pet.hasStatBonus(3)?Messages.translate("PetModule.138") + (pet.vigor > 0?"+":"") + pet.vigor + "%)":"";
      text.append(Messages.translate("PetModule.143") + pet.strength + vigorSuffix + "\n");
      String resolveSuffix = pet.hasStatBonus(7)?Messages.translate("PetModule.146") + (pet.resolve > 0?"+":"") + pet.resolve + "%)":"";
      // stamina, speed2 and luck are passed through ItemTooltipHelper.absValue before display. The
      // other stats are appended as raw numbers.
      text.append(Messages.translate("PetModule.151") + ItemTooltipHelper.absValue(pet.stamina) + resolveSuffix + "\n");
      String graceSuffix = pet.hasStatBonus(5)?Messages.translate("PetModule.154") + (pet.grace > 0?"+":"") + pet.grace + "%)":"";
      text.append(Messages.translate("PetModule.159") + pet.intellect + graceSuffix + "\n");
      String temperSuffix = pet.hasStatBonus(8)?Messages.translate("PetModule.162") + (pet.temper > 0?"+":"") + pet.temper + "%)":"";
      text.append(Messages.translate("PetModule.167") + ItemTooltipHelper.absValue(pet.speed2) + temperSuffix + Messages.translate("PetModule.168") + lookupText(8, pet.getHunger(), pet.growthStage) + ")\n");
      String calmSuffix = pet.hasStatBonus(9)?Messages.translate("PetModule.172") + (pet.calm > 0?"+":"") + pet.calm + "%)":"";
      text.append(Messages.translate("PetModule.177") + ItemTooltipHelper.absValue(pet.luck) + calmSuffix + Messages.translate("PetModule.178") + lookupText(9, pet.getHunger(), pet.growthStage) + ")\n");
      String fortuneSuffix;
      if(pet.hasStatBonus(10)) {
         fortuneSuffix = Messages.translate("PetModule.181") + (pet.fortune > 0?"+":"") + pet.fortune + "%)";
      } else {
         fortuneSuffix = "";
      }

      // Unlike the lines above, the whole line for stat 10 is left out when the pet lacks that
      // bonus. The line for stat 11 below works the same way.
      text.append(fortuneSuffix.equals("")?"":Messages.translate("PetModule.188") + pet.getExtraStat() + fortuneSuffix + "\n");
      String wisdomSuffix;
      if(pet.hasStatBonus(11)) {
         wisdomSuffix = Messages.translate("PetModule.190") + (pet.wisdom > 0?"+":"") + pet.wisdom + "%)";
      } else {
         wisdomSuffix = "";
      }

      text.append(wisdomSuffix.equals("")?"":Messages.translate("PetModule.197") + pet.getSecondExtraStat() + wisdomSuffix + "\n");
      return text.toString();
   }

   /**
    * Sends message 1586 with three fields in this order: pet id byte, skill id int, count byte.
    */
   public static void sendPetSlotRequest(byte petId, int skillId, byte count) {
      Message2 message = NetManager2.getInstance().newServerMessage(1586);
      message.writeByte(petId);
      message.writeInt(skillId);
      message.writeByte(count);
      message.enqueue();
   }

   /**
    * Sends nothing when slotPetIds is null. Entries equal to -1 are skipped in both passes, so the
    * count written matches the ids that follow. Example: {3, -1, 7} writes petId, then 2, then 3
    * and 7, then useItem.
    */
   public static void sendPetListRequest(byte petId, byte[] slotPetIds, byte useItem) {
      if(slotPetIds != null) {
         int count = 0;

         for(int i = 0; i < slotPetIds.length; ++i) {
            if(slotPetIds[i] != -1) {
               ++count;
            }
         }

         // The count has to go before the ids, which is why the array is scanned twice.
         Message2 message = NetManager2.getInstance().newServerMessage(1567);
         message.writeByte(petId);
         message.writeByte(count);

         for(int i = 0; i < slotPetIds.length; ++i) {
            if(slotPetIds[i] != -1) {
               message.writeByte(slotPetIds[i]);
            }
         }

         message.writeByte(useItem);
         message.enqueue();
      }
   }

   /**
    * Sends message 1582 carrying the uid and the shown flag.
    */
   public static void sendPetUseRequest(long uid, boolean shown, byte zone) {
      Message2 message = NetManager2.getInstance().newServerMessage(1582);
      message.writeLong(uid);
      message.writeBoolean(shown);
      // The trailing byte is written only when shown is true.
      if(shown) {
         message.writeByte(zone);
      }

      message.enqueue();
   }

   /**
    * Makes the pet follow its owner. It clears any queued movement, sets the owner as leader, and
    * puts the pet on the owner's tile. Any pet role the owner already has is removed first, then
    * the new pet is added to the map at a fixed priority. Nothing happens when either argument is
    * null.
    */
   private void showPetOnMap(Pet pet, Hero owner) {
      if(owner != null && pet != null) {
         pet.clearMoveQueue();
         pet.stopMove();
         pet.setLeader(owner);
         pet.setPosition(owner.getTileX(), owner.getTileY());
         MapDriver map = GameState.getGameState().finishTransition();
         pet.setPriority((byte)7);
         // Removing the old pet before setPetRole keeps the owner from leaving a stale pet entity
         // on the map. removePetFromMap itself does nothing unless people are shown or the uid is
         // the main role's.
         if(owner.getPetRole() != null) {
            this.removePetFromMap(owner.getUid());
         }

         // Only pets of other roles are tracked in nearbyPets. The main role's pet is reached
         // through selectedId instead.
         if(this.nearbyPets != null && owner != GameSession.getInstance().getMainRole()) {
            this.nearbyPets.addLast(pet);
         }

         owner.setPetRole(pet);
         map.addEntity(pet);
         pet.setHidden(true);
         pet.setHudOffset(1846204, 12500017);
      }
   }

   /**
    * Reads one full pet record, in the fixed order shared by the 1652 and 1653 messages and by
    * onPetUpdated. The three slot counts (eyeStyle, tailStyle, hairStyle) must be read before
    * equips is allocated and readPetSkillSlots runs, because the filled slot records sit in the
    * middle of the record and are followed by the stat fields.
    */
   private static void readPetDetails(Pet pet, Message2 message) {
      pet.setKind2(message.readByte());
      pet.loyalty = message.readInt();
      pet.maxExp = message.readInt();
      pet.setMp(message.readInt());
      pet.setMaxHp(message.readInt());
      pet.setHp(message.readInt());
      pet.setMaxMp(message.readInt());
      pet.quality = message.readByte();
      pet.battleLevel = message.readByte();
      pet.setThirst(message.readShort());
      pet.setFatigue(message.readShort());
      pet.tier = message.readByte();
      pet.growthStage = message.readByte();
      // These four bytes are read into locals and then assigned. Only the read order matters for
      // staying aligned with the message.
      byte sex = message.readByte();
      byte mood = message.readByte();
      byte colorIndex = message.readByte();
      byte personality = message.readByte();
      pet.sex = sex;
      pet.mood = mood;
      pet.colorIndex = colorIndex;
      pet.personality = personality;
      pet.bodyType = message.readByte();
      pet.cooldown = message.readByte();
      pet.injury = message.readByte();
      pet.scar = message.readByte();
      pet.skinVariant = message.readByte();
      pet.eyeVariant = message.readByte();
      pet.moodBoost = message.readByte();
      pet.energy = message.readByte();
      pet.eyeStyle = message.readByte();
      pet.tailStyle = message.readByte();
      pet.hairStyle = message.readByte();
      // The array is sized by the total slot count, and readPetSkillSlots fills every index.
      pet.equips = new UnitStats[pet.eyeStyle];
      readPetSkillSlots(pet, message);
      pet.attack = message.readShort();
      pet.defense2 = message.readShort();
      pet.weight = message.readShort();
      pet.sickness = message.readShort();
      pet.happiness = message.readInt();
      pet.health = message.readInt();
      pet.strength = message.readShort();
      pet.agility = message.readShort();
      pet.intellect = message.readShort();
      pet.experience = message.readInt();
      pet.stamina = message.readShort();
      pet.speed2 = message.readShort();
      pet.luck = message.readShort();
      pet.setAlphaLayer(message.readShort());
   }

   /**
    * Reads a count byte, then that many pairs of a byte id and a short value. Each id is stored in
    * skills and its value is passed to setAttribute. A count of 0 leaves an empty array.
    */
   public static void readPetSkills(Message2 message, Pet pet) {
      pet.skills = null;
      byte count = message.readByte();
      pet.skills = new int[count];

      for(int i = 0; i < count; ++i) {
         byte skillId = message.readByte();
         short value = message.readShort();
         pet.skills[i] = skillId;
         pet.setAttribute(skillId, value);
      }

   }

   // Filled slots are read from the message; the rest become open (-1) or locked (-2) slots.
   private static void readPetSkillSlots(Pet pet, Message2 message) {
      // Example: eyeStyle 5, hairStyle 2, tailStyle 1 gives slots 0 and 1 read from the message,
      // slot 2 open and slots 3 and 4 locked. Only the filled slots take any bytes from the
      // message.
      for(int i = 0; i < pet.eyeStyle; ++i) {
         if(i < pet.hairStyle) {
            pet.equips[i] = new UnitStats();
            // maxHp holds the slot's skill id, or the -1 and -2 markers. onPetSkillUpdate and
            // onPetSkillReset match slots on this value.
            pet.equips[i].setMaxHp(message.readInt());
            pet.equips[i].setDisplayName(message.readString());
            pet.equips[i].setElementType(message.readByte());
            pet.equips[i].setDamage((short)message.readByte());
            pet.equips[i].setRank(message.readByte());
            pet.equips[i].setSpeed(message.readShort());
            pet.equips[i].setRange(message.readInt());
            pet.equips[i].setCost(message.readByte());
            pet.equips[i].setHealth(message.readShort());
            pet.equips[i].setEnabled(message.readBoolean());
            pet.equips[i].setIconName(message.readString());
         } else if(i < pet.tailStyle + pet.hairStyle) {
            pet.equips[i] = new UnitStats();
            pet.equips[i].setMaxHp(-1);
            pet.equips[i].setDisplayName(Messages.translate("PetModule.49"));
            pet.equips[i].setSkillId((short)-1);
            pet.equips[i].setIconName(Messages.translate("PetModule.50"));
         } else if(i < pet.eyeStyle) {
            pet.equips[i] = new UnitStats();
            pet.equips[i].setMaxHp(-2);
            pet.equips[i].setDisplayName(Messages.translate("PetModule.51"));
            pet.equips[i].setSkillId((short)-2);
            pet.equips[i].setIconName(Messages.translate("PetModule.52"));
         }
      }

   }

   /**
    * Replaces all three grouped tables. The message has a group count; then, for each group, a key
    * byte and an entry count; then, for each entry, a sub key byte, a first value byte and a
    * second value int.
    */
   private void readPetTables(Message2 message) {
      byte groupCount = message.readByte();
      this.groupKeys = new int[groupCount];
      this.subKeys = new int[groupCount][];
      this.firstValues = new int[groupCount][];
      this.secondValues = new int[groupCount][];

      for(int i = 0; i < groupCount; ++i) {
         byte groupKey = message.readByte();
         this.groupKeys[i] = groupKey;
         byte entryCount = message.readByte();
         this.subKeys[i] = new int[entryCount];
         this.firstValues[i] = new int[entryCount];
         this.secondValues[i] = new int[entryCount];

         for(int j = 0; j < entryCount; ++j) {
            byte subKey = message.readByte();
            byte firstValue = message.readByte();
            int secondValue = message.readInt();
            this.subKeys[i][j] = subKey;
            this.firstValues[i][j] = firstValue;
            this.secondValues[i][j] = secondValue;
         }
      }

   }

   /**
    * Sends message 1583 with the two pet ids in order.
    */
   public static void sendPetPairRequest(byte firstPetId, byte secondPetId) {
      Message2 message = NetManager2.getInstance().newServerMessage(1583);
      message.writeByte(firstPetId);
      message.writeByte(secondPetId);
      message.enqueue();
   }

   /**
    * Does nothing unless people are shown or the uid belongs to the main role. Otherwise it drops
    * from nearbyPets every pet whose owner uid matches. Then, if the owner is found and has a pet
    * role, it takes that entity off the map and clears the owner's pet role.
    */
   private void removePetFromMap(long uid) {
      if(GameSession.showPeople || uid == GameSession.getInstance().getMainRole().getUid()) {
         Hero owner = GameSession.getInstance().findRoleById(uid);
         int i;
         if(this.nearbyPets != null) {
            for(i = 0; i < this.nearbyPets.size(); ++i) {
               Pet pet = (Pet)this.nearbyPets.get(i);
               // birthTime is used as the owner's uid here. The handlers that build pets for this
               // list all set it to the owner uid.
               if(pet != null && pet.birthTime == uid) {
                  this.nearbyPets.removeAt(i);
               }
            }
         }

         MapDriver map = GameState.getGameState().finishTransition();
         if(owner != null && owner.getPetRole() != null) {
            map.removeEntity(owner.getPetRole());
            this.tempPets.remove(owner);
            owner.clearPetRole();
         }

      }
   }

   /**
    * typeIds and typeCodes are parallel arrays. bonusIds are one-based slot numbers, which
    * calcPetBonus matches as level + 1.
    */
   private void readPetStats(Message2 message) {
      byte typeCount = message.readByte();
      this.typeIds = new int[typeCount];
      this.typeCodes = new int[typeCount];

      for(int i = 0; i < typeCount; ++i) {
         int typeId = message.readInt();
         byte typeCode = message.readByte();
         this.typeIds[i] = typeId;
         this.typeCodes[i] = typeCode;
      }

      // baseBonus sits between the type table and the bonus table in the message, so these reads
      // must keep this order.
      this.baseBonus = message.readByte();
      byte bonusCount = message.readByte();
      this.bonusIds = new int[bonusCount];
      this.bonusScales = new int[bonusCount];

      for(int i = 0; i < bonusCount; ++i) {
         byte bonusId = message.readByte();
         byte bonusScale = message.readByte();
         this.bonusIds[i] = bonusId;
         this.bonusScales[i] = bonusScale;
      }

   }

   /**
    * On failure it shows the server text in chat and leaves any earlier table in place. On success
    * it allocates all five arrays at the row count and fills one row per iteration.
    */
   private static void readPetTable(Message2 message) {
      boolean success = message.readBoolean();
      if(!success) {
         ItemTooltipHelper.sendChatMessage(message.readString());
      } else {
         short rowCount = message.readShort();
         rowKeys = new byte[rowCount];
         rowTypes = new byte[rowCount];
         rowMinValues = new short[rowCount];
         rowMaxValues = new short[rowCount];
         rowTexts = new String[rowCount];

         for(int i = 0; i < rowCount; ++i) {
            byte key = message.readByte();
            byte type = message.readByte();
            short minValue = message.readShort();
            short maxValue = message.readShort();
            String text = message.readString();
            rowKeys[i] = key;
            rowTypes[i] = type;
            rowMinValues[i] = minValue;
            rowMaxValues[i] = maxValue;
            // The "%" is added here once, so lookupText callers never add it again.
            rowTexts[i] = text + "%";
         }
      }

   }

   /**
    * Returns a translated name for types 1 to 4, and "" for any other value.
    */
   public static String getPetTypeName(byte type) {
      String name;
      switch(type) {
      case 1:
         name = Messages.translate("PetModule.54");
         break;
      case 2:
         name = Messages.translate("PetModule.55");
         break;
      case 3:
         name = Messages.translate("PetModule.56");
         break;
      case 4:
         name = Messages.translate("PetModule.57");
         break;
      default:
         name = "";
      }

      return name;
   }

   /**
    * Listeners receive the busy flag before anything else is read. On success the second pet is
    * dropped from the list and the first pet's thirst is set to its current fatigue value.
    */
   private void onPetResult(Message2 message) {
      boolean success = message.readBoolean();
      int i;
      if(this.listeners != null) {
         for(i = 0; i < this.listeners.size(); ++i) {
            ((PetListener)this.listeners.get(i)).onBusyChanged(success);
         }
      }

      if(!success) {
         ItemTooltipHelper.openOkDialog(Messages.translate("PetModule.9"), "" + message.readString());
      } else {
         byte firstPetId = message.readByte();
         byte secondPetId = message.readByte();
         this.pets.remove(this.getPetById(secondPetId));
         Pet firstPet = this.getPetById(firstPetId);
         if(firstPet != null) {
            firstPet.setThirst(firstPet.getFatigue());
         }
      }

   }

   /**
    * On success it refreshes an existing pet in this order: it stamps the main role's uid as
    * owner, then sets the id, name and animation, then the full record and skills, then handles a
    * list of removed ids, and finally reads the main role's speed2 and gold. Listeners get the
    * busy flag whatever the outcome, after the message is read.
    */
   private void onPetUpdated(Message2 message) {
      boolean success = message.readBoolean();
      if(success) {
         byte petId = message.readByte();
         Pet pet = this.getPetById(petId);
         pet.birthTime = GameSession.getInstance().getMainRole().getUid();
         pet.skin = petId;
         pet.setName(message.readString());
         pet.skillPoints = message.readInt();
         AnimPlayer anim = AnimPlayer.createPlayer(pet.skillPoints);
         if(anim != null) {
            anim.playSequenceNow(0);
            anim.scheduleLoad();
            anim.play();
            pet.setAnimation(anim);
         }

         readPetDetails(pet, message);
         readPetSkills(message, pet);
         // Each removed id also clears activeId or selectedId when it matches. A removed selected
         // pet is taken off the map as well.
         byte removedCount = message.readByte();

         for(int i = 0; i < removedCount; ++i) {
            byte removedId = message.readByte();
            this.pets.remove(this.getPetById(removedId));
            if(this.activeId == removedId) {
               this.activeId = -1;
            }

            if(this.selectedId == removedId) {
               this.selectedId = -1;
               this.removePetFromMap(GameSession.getInstance().getMainRole().getUid());
            }
         }

         GameSession.getInstance().getMainRole().setSpeed2(message.readInt());
         GameSession.getInstance().getMainRole().setGold(message.readInt());
      } else {
         ItemTooltipHelper.openOkDialog(Messages.translate("PetModule.11"), message.readString());
      }

      if(this.listeners != null) {
         for(int i = 0; i < this.listeners.size(); ++i) {
            ((PetListener)this.listeners.get(i)).onBusyChanged(success);
         }
      }

   }

   /**
    * Builds a standalone Pet for the given owner and does not add it to pets. Its record is read
    * inline with a layout that differs from readPetDetails: there is no tier byte, and filled
    * slots carry only an id, a name and an icon. Listeners receive the new pet through
    * onRecordAdded.
    */
   private void onPetCreated(Message2 message) {
      boolean success = message.readBoolean();
      if(success) {
         long ownerUid = message.readLong();
         // This byte is read and thrown away, only so that the fields after it stay aligned.
         message.readByte();
         String name = message.readString();
         int animId = message.readInt();
         Pet pet = new Pet();
         pet.setName(name);
         pet.skillPoints = animId;
         pet.birthTime = ownerUid;
         AnimPlayer anim = AnimPlayer.createPlayer(pet.skillPoints);
         if(anim != null) {
            anim.playSequenceNow(0);
            anim.scheduleLoad();
            anim.play();
            pet.setAnimation(anim);
         }

         pet.setKind2(message.readByte());
         pet.loyalty = message.readInt();
         pet.maxExp = message.readInt();
         pet.setMp(message.readInt());
         pet.setMaxHp(message.readInt());
         pet.setHp(message.readInt());
         pet.setMaxMp(message.readInt());
         pet.quality = message.readByte();
         pet.battleLevel = message.readByte();
         pet.setThirst(message.readShort());
         pet.setFatigue(message.readShort());
         pet.growthStage = message.readByte();
         byte sex = message.readByte();
         byte mood = message.readByte();
         byte colorIndex = message.readByte();
         byte personality = message.readByte();
         pet.sex = sex;
         pet.mood = mood;
         pet.colorIndex = colorIndex;
         pet.personality = personality;
         pet.bodyType = message.readByte();
         pet.cooldown = message.readByte();
         pet.injury = message.readByte();
         pet.scar = message.readByte();
         pet.skinVariant = message.readByte();
         pet.eyeVariant = message.readByte();
         pet.moodBoost = message.readByte();
         pet.energy = message.readByte();
         pet.eyeStyle = message.readByte();
         pet.tailStyle = message.readByte();
         pet.hairStyle = message.readByte();
         pet.equips = new UnitStats[pet.eyeStyle];

         int i;
         for(i = 0; i < pet.eyeStyle; ++i) {
            if(i < pet.hairStyle) {
               int skillId = message.readInt();
               String skillName = message.readString();
               String iconName = message.readString();
               pet.equips[i] = new UnitStats();
               pet.equips[i].setMaxHp(skillId);
               pet.equips[i].setDisplayName(skillName);
               pet.equips[i].setIconName(iconName);
            } else if(i < pet.tailStyle + pet.hairStyle) {
               pet.equips[i] = new UnitStats();
               pet.equips[i].setMaxHp(-1);
               pet.equips[i].setDisplayName(Messages.translate("PetModule.13"));
               pet.equips[i].setIconName(Messages.translate("PetModule.14"));
            } else if(i < pet.eyeStyle) {
               pet.equips[i] = new UnitStats();
               pet.equips[i].setMaxHp(-2);
               pet.equips[i].setDisplayName(Messages.translate("PetModule.15"));
               pet.equips[i].setIconName(Messages.translate("PetModule.16"));
            }
         }

         pet.attack = message.readShort();
         pet.defense2 = message.readShort();
         pet.weight = message.readShort();
         pet.sickness = message.readShort();
         pet.happiness = message.readInt();
         pet.health = message.readInt();
         pet.strength = message.readShort();
         pet.agility = message.readShort();
         pet.intellect = message.readShort();
         pet.experience = message.readInt();
         pet.stamina = message.readShort();
         pet.speed2 = message.readShort();
         pet.luck = message.readShort();
         pet.setAlphaLayer(message.readShort());
         readPetSkills(message, pet);
         // The trailing boolean decides whether the pet is passed to GameClient.findHandler.
         if(message.readBoolean()) {
            GameClient.getInstance().findHandler(pet);
         }

         if(this.listeners != null) {
            for(i = 0; i < this.listeners.size(); ++i) {
               ((PetListener)this.listeners.get(i)).onRecordAdded(pet);
            }
         }
      } else {
         String error = message.readString();
         ItemTooltipHelper.sendChatMessage("" + error);
      }

   }

   /**
    * An id of -1 means no pet, so nothing is sent. Otherwise it sends message 1571 with the id.
    */
   public static void sendPetBattleRequest(byte petId) {
      if(petId != -1) {
         Message2 message = NetManager2.getInstance().newServerMessage(1571);
         message.writeByte(petId);
         message.enqueue();
      }
   }

   /**
    * Reads a partial layout. tier follows maxExp, there are no quality, battle level, thirst or
    * fatigue fields, and skills come before the slot counts, unlike in readPetDetails. If the id
    * is unknown, the rest of the message is left unread and no listener is told.
    */
   private void onPetRefresh(Message2 message) {
      boolean success = message.readBoolean();
      int i;
      if(!success) {
         ItemTooltipHelper.openOkDialog(Messages.translate("PetModule.17"), Messages.translate("PetModule.18") + message.readString());
      } else {
         ItemTooltipHelper.sendChatMessage(Messages.translate("PetModule.19"));
         Pet pet = this.getPetById(message.readByte());
         if(pet != null) {
            pet.setKind2(message.readByte());
            pet.loyalty = message.readInt();
            pet.maxExp = message.readInt();
            pet.tier = message.readByte();
            pet.setMp(message.readInt());
            pet.setMaxHp(message.readInt());
            pet.setHp(message.readInt());
            pet.setMaxMp(message.readInt());
            byte sex = message.readByte();
            byte mood = message.readByte();
            byte colorIndex = message.readByte();
            byte personality = message.readByte();
            pet.sex = sex;
            pet.mood = mood;
            pet.colorIndex = colorIndex;
            pet.personality = personality;
            pet.attack = message.readShort();
            pet.defense2 = message.readShort();
            pet.weight = message.readShort();
            pet.sickness = message.readShort();
            pet.happiness = message.readInt();
            pet.health = message.readInt();
            pet.strength = message.readShort();
            pet.agility = message.readShort();
            pet.intellect = message.readShort();
            pet.experience = message.readInt();
            pet.stamina = message.readShort();
            pet.speed2 = message.readShort();
            pet.luck = message.readShort();
            // Here the skill list comes before the slot counts, so this order must not be aligned
            // with readPetDetails.
            readPetSkills(message, pet);
            pet.eyeStyle = message.readByte();
            pet.tailStyle = message.readByte();
            pet.hairStyle = message.readByte();
            pet.equips = new UnitStats[pet.eyeStyle];
            readPetSkillSlots(pet, message);
            if(this.listeners != null) {
               for(i = 0; i < this.listeners.size(); ++i) {
                  ((PetListener)this.listeners.get(i)).onRecordUpdated(pet);
               }
            }
         }
      }

   }

   /**
    * Skips id -1. Otherwise it sends message 1572 with the pet id.
    */
   public static void sendPetCancelRequest(byte petId) {
      if(petId != -1) {
         Message2 message = NetManager2.getInstance().newServerMessage(1572);
         message.writeByte(petId);
         message.enqueue();
      }
   }

   // Turns the first locked slot (-2) into an open slot (-1).
   private void onPetSkillReset(Message2 message) {
      if(message.readBoolean()) {
         byte petId = message.readByte();
         Pet pet = this.getPetById(petId);
         if(pet != null) {
            // When no slot is locked, the loop ends without any change or notification. The return
            // after the first unlock keeps it to one slot per message.
            for(int slot = 0; slot < pet.equips.length; ++slot) {
               if(pet.equips[slot].getMaxHp() == -2) {
                  pet.equips[slot].setMaxHp(-1);
                  pet.equips[slot].setDisplayName(Messages.translate("PetModule.20"));
                  pet.equips[slot].setSkillId((short)-1);
                  pet.equips[slot].setIconName(Messages.translate("PetModule.21"));
                  if(this.listeners != null) {
                     for(int i = 0; i < this.listeners.size(); ++i) {
                        ((PetListener)this.listeners.get(i)).onPetExpGained(pet, slot);
                     }
                  }

                  return;
               }
            }
         }
      } else {
         String title = Messages.translate("PetModule.22");
         String error = "" + message.readString();
         ItemTooltipHelper.openOkDialog(title, Messages.translate("PetModule.23") + error);
      }

   }

   /**
    * Toggles selection. Choosing the pet that is already selected takes it off the map and sets
    * selectedId to -1. Choosing another pet selects it, marks only that pet dynamic, and places it
    * beside the main role unless the team manager is busy.
    */
   private void onPetSelected(Message2 message) {
      this.hideMessage();
      int i;
      if(message.readBoolean()) {
         byte petId = message.readByte();

         // The dynamic flag is cleared on every pet first, so at most the newly selected pet keeps
         // it.
         for(i = 0; i < this.pets.size(); ++i) {
            Pet entry = (Pet)this.pets.get(i);
            if(entry != null) {
               entry.setDynamic(false);
            }
         }

         Pet pet = this.getPetById(petId);
         if(pet != null) {
            if(this.selectedId == petId) {
               this.removePetFromMap(GameSession.getInstance().getMainRole().getUid());
               this.selectedId = -1;
            } else {
               this.selectedId = petId;
               pet.setDynamic(true);
               if(!GameState.getGameState().getTeamManager().isBusy()) {
                  this.showPetOnMap(pet, GameSession.getInstance().getMainRole());
               } else {
                  ItemTooltipHelper.sendChatMessage(Messages.translate("PetModule.24"));
               }
            }
         }

         // The chat line and the listener calls run even when the id is not in the list, and they
         // pass the raw id.
         ItemTooltipHelper.sendChatMessage(Messages.translate("PetModule.25"));
         if(this.listeners != null) {
            for(i = 0; i < this.listeners.size(); ++i) {
               ((PetListener)this.listeners.get(i)).onPetLevelUp(petId);
            }
         }

      } else {
         String title = Messages.translate("PetModule.26");
         String error = "" + message.readString();
         ItemTooltipHelper.openOkDialog(title, Messages.translate("PetModule.27") + error);
      }
   }

   /**
    * Sums the held amounts of owner id 636 without the flag-15 filter the other counters use.
    * Returns 0 when there is no item array.
    */
   public static int getPetItemTotal() {
      PropsBase[] items = GameState.getGameState().getItemManager().bagItems;
      if(items != null) {
         int total = 0;

         for(int i = 0; i < items.length; ++i) {
            PropsBase item = items[i];
            if(item != null && item.getOwnerId() == 636) {
               total += item.getCount();
            }
         }

         return total;
      } else {
         return 0;
      }
   }

   /**
    * Returns a translated name for qualities 1 to 4, and "" for any other value.
    */
   public static String getPetQualityName(byte quality) {
      String name = "";
      switch(quality) {
      case 1:
         name = Messages.translate("PetModule.70");
         break;
      case 2:
         name = Messages.translate("PetModule.71");
         break;
      case 3:
         name = Messages.translate("PetModule.72");
         break;
      case 4:
         name = Messages.translate("PetModule.73");
      }

      return name;
   }

   /**
    * Every field is read before the pet is looked up. On success it updates the alpha layer and
    * four stats, tells listeners, then posts a chat line with the new hunger and its grade from
    * getGradeName, except when hunger is exactly 1000.
    */
   private void onPetExpChanged(Message2 message) {
      if(message.readBoolean()) {
         byte petId = message.readByte();
         short alphaLayer = message.readShort();
         int happiness = message.readInt();
         int health = message.readInt();
         short speed = message.readShort();
         short luck = message.readShort();
         Pet pet = this.getPetById(petId);
         pet.setAlphaLayer(alphaLayer);
         pet.happiness = happiness;
         pet.health = health;
         pet.speed2 = speed;
         pet.luck = luck;
         if(this.listeners != null) {
            for(int i = 0; i < this.listeners.size(); ++i) {
               ((PetListener)this.listeners.get(i)).onStatusChanged(petId);
            }
         }

         if(pet.getHunger() != 1000) {
            ItemTooltipHelper.sendChatMessage(Messages.translate("PetModule.28") + pet.getName() + Messages.translate("PetModule.29") + pet.getHunger() + Messages.translate("PetModule.30") + getGradeName(pet.getHunger()));
         }
      } else {
         String title = Messages.translate("PetModule.31");
         String error = "" + message.readString();
         ItemTooltipHelper.openOkDialog(title, Messages.translate("PetModule.32") + error);
      }

   }

   /**
    * Types 1–4 map to owner ids 651–654, and any other value falls back to 651. Items with flag 15
    * set are left out of the sum of held amounts.
    */
   public static int getItemCountByType(byte type) {
      PropsBase[] items = GameState.getGameState().getItemManager().bagItems;
      if(items != null) {
         int total = 0;

         for(int i = 0; i < items.length; ++i) {
            int ownerId;
            // The switch depends only on type, so the id chosen is the same for every item in the
            // loop.
            switch(type) {
            case 1:
               ownerId = 651;
               break;
            case 2:
               ownerId = 652;
               break;
            case 3:
               ownerId = 653;
               break;
            case 4:
               ownerId = 654;
               break;
            default:
               ownerId = 651;
            }

            PropsBase item = items[i];
            if(item != null && item.getOwnerId() == ownerId && !item.isFlagSet((byte)15)) {
               total += item.getCount();
            }
         }

         return total;
      } else {
         return 0;
      }
   }

   /**
    * Closes the modal box that showMessage opened. Handlers call it at the start so the box closes
    * on any reply.
    */
   private void hideMessage() {
      if(this.messageBox != null) {
         this.messageBox.dismiss();
      }

   }

   /**
    * On success the chat confirmation is posted whether or not any slot matched. On failure
    * listeners get onPetReset after the error dialog. damage arrives as a byte and is widened to
    * short when stored.
    */
   private void onPetSkillUpdate(Message2 message) {
      this.hideMessage();
      if(message.readBoolean()) {
         byte petId = message.readByte();
         Pet pet = this.getPetById(petId);
         int skillId = message.readInt();
         int matchId = message.readInt();
         String name = message.readString();
         byte elementType = message.readByte();
         byte damage = message.readByte();
         byte rank = message.readByte();
         short speed = message.readShort();
         int range = message.readInt();
         byte cost = message.readByte();
         short health = message.readShort();
         boolean enabled = message.readBoolean();
         String iconName = message.readString();

         for(int slot = 0; slot < pet.eyeStyle; ++slot) {
            // Slots are matched on the value held in maxHp, so matchId can target an open slot (-1)
            // or a locked one (-2) as well as a filled slot's id. Only the first match is
            // replaced. Every field is read before this loop, so the message is consumed even when
            // nothing matches.
            if(matchId == pet.equips[slot].getMaxHp()) {
               pet.equips[slot].setMaxHp(skillId);
               pet.equips[slot].setDisplayName(name);
               pet.equips[slot].setElementType(elementType);
               pet.equips[slot].setRank(rank);
               pet.equips[slot].setSpeed(speed);
               pet.equips[slot].setRange(range);
               pet.equips[slot].setCost(cost);
               pet.equips[slot].setHealth(health);
               pet.equips[slot].setEnabled(enabled);
               pet.equips[slot].setIconName(iconName);
               pet.equips[slot].setDamage((short)damage);
               if(this.listeners != null) {
                  for(int i = 0; i < this.listeners.size(); ++i) {
                     ((PetListener)this.listeners.get(i)).onPetExpGained(pet, slot);
                  }
               }
               break;
            }
         }

         ItemTooltipHelper.sendChatMessage(Messages.translate("PetModule.33"));
      } else {
         String title = Messages.translate("PetModule.34");
         String error = "" + message.readString();
         ItemTooltipHelper.openOkDialog(title, Messages.translate("PetModule.35") + error);
         if(this.listeners != null) {
            for(int i = 0; i < this.listeners.size(); ++i) {
               ((PetListener)this.listeners.get(i)).onPetReset();
            }
         }
      }

   }

   // Orders the pets by quality, highest first.
   private void sortPets() {
      // Swaps a pair whenever the later pet has strictly higher quality, so equal qualities are
      // never swapped. Example [1,3,2]: at i=0 the 3 swaps forward, giving [3,1,2]; at i=1 the 2
      // swaps with the 1, giving [3,2,1].
      if(this.pets.size() > 1) {
         for(int i = 0; i < this.pets.size(); ++i) {
            for(int j = i + 1; j < this.pets.size(); ++j) {
               Pet first = (Pet)this.pets.get(i);
               Pet second = (Pet)this.pets.get(j);
               if(second.quality > first.quality) {
                  this.pets.set(i, second);
                  this.pets.set(j, first);
               }
            }
         }
      }

   }

   /**
    * Handles a rename result for any owner. For the main role it renames the owned pet and, when
    * that pet isSleeping, the pet role on the map. For other owners it renames the first matching
    * pet in nearbyPets. A failure is read and shown only for the main role. For other roles the
    * error text is left unread.
    */
   private void onPetMessage(Message2 message) {
      this.hideMessage();
      long uid = message.readLong();
      boolean success = message.readBoolean();
      PlayerUnit mainRole = GameSession.getInstance().getMainRole();
      if(success) {
         byte petId = message.readByte();
         String name = message.readString();
         if(uid == mainRole.getUid()) {
            if(this.checkPetExists(petId)) {
               this.getPetById(petId).setName(name);
               if(this.getPetById(petId).isSleeping()) {
                  GameRole petRole = mainRole.getPetRole();
                  if(petRole != null) {
                     petRole.setName(name);
                     petRole.setHidden(true);
                     petRole.setHudOffset(1846204, 12500017);
                  }
               }

               if(this.listeners != null) {
                  for(int i = 0; i < this.listeners.size(); ++i) {
                     ((PetListener)this.listeners.get(i)).onStageChanged(petId);
                  }
               }
            }
         } else {
            Pet found = null;
            if(this.nearbyPets != null) {
               for(int i = 0; i < this.nearbyPets.size(); ++i) {
                  Pet nearby = (Pet)this.nearbyPets.get(i);
                  if(nearby != null && nearby.birthTime == uid) {
                     found = nearby;
                     break;
                  }
               }
            }

            if(found != null) {
               found.setName(name);
               found.setHidden(true);
               found.setHudOffset(1846204, 12500017);
            }
         }
      } else if(uid == mainRole.getUid()) {
         String error = message.readString();
         if(Logger.instance.isDebugEnabled()) {
            Logger.instance.debug(Messages.translate("PetModule.39") + error).newLine();
         }

         ItemTooltipHelper.openOkDialog(Messages.translate("PetModule.40"), Messages.translate("PetModule.41") + error);
      }

   }

   /**
    * The success flag and the error text are read only when the id is known. On success the pet is
    * removed, activeId and selectedId are reset as needed, listeners get onTick2 and a
    * confirmation dialog opens.
    */
   private void onPetRemoved(Message2 message) {
      this.hideMessage();
      byte petId = message.readByte();
      if(this.checkPetExists(petId)) {
         if(message.readBoolean()) {
            this.pets.remove(this.getPetById(petId));
            if(this.activeId == petId) {
               this.activeId = -1;
            }

            if(this.selectedId == petId) {
               this.selectedId = -1;
               this.removePetFromMap(GameSession.getInstance().getMainRole().getUid());
            }

            if(this.listeners != null) {
               for(int i = 0; i < this.listeners.size(); ++i) {
                  ((PetListener)this.listeners.get(i)).onTick2();
               }
            }

            ItemTooltipHelper.openOkDialog(Messages.translate("PetModule.42"), Messages.translate("PetModule.43"));
         } else {
            String error = message.readString();
            ItemTooltipHelper.openOkDialog(Messages.translate("PetModule.44"), Messages.translate("PetModule.45") + error);
            if(Logger.instance.isDebugEnabled()) {
               Logger.instance.debug(Messages.translate("PetModule.46") + error).newLine();
            }
         }
      }

   }

   /**
    * Returns true only when the list has a pet with this id. The empty-list case and the
    * missing-id case each log their own debug message and return false.
    */
   private boolean checkPetExists(byte petId) {
      boolean exists = false;
      if(this.pets != null && !this.pets.isEmpty()) {
         if(this.getPetById(petId) == null) {
            if(Logger.instance.isDebugEnabled()) {
               Logger.instance.debug(Messages.translate("PetModule.6") + petId + Messages.translate("PetModule.7")).newLine();
            }
         } else {
            exists = true;
         }
      } else if(Logger.instance.isDebugEnabled()) {
         Logger.instance.debug(Messages.translate("PetModule.4") + petId + Messages.translate("PetModule.5")).newLine();
      }

      return exists;
   }

   /**
    * Returns the first value of the last matching entry across every group with this key, because
    * the loops never stop early. It returns 0 when the tables are not loaded or nothing matches.
    */
   public final int getPetValueA(byte groupKey, byte subKey) {
      if(this.groupKeys != null && this.subKeys != null && this.firstValues != null) {
         int value = 0;

         for(int i = 0; i < this.groupKeys.length; ++i) {
            if(this.groupKeys[i] == groupKey) {
               for(int j = 0; j < this.subKeys[i].length; ++j) {
                  if(this.subKeys[i][j] == subKey) {
                     value = this.firstValues[i][j];
                  }
               }
            }
         }

         return value;
      } else {
         return 0;
      }
   }

   // Base bonus plus the scaled bonus for the given slot, capped at 100.
   public final int calcPetBonus(int amount, int level) {
      byte bonus = this.baseBonus;
      if(this.bonusScales != null && this.bonusIds != null) {
         for(int i = 0; i < this.bonusIds.length; ++i) {
            // level is zero-based while bonusIds holds one-based slot numbers. Example: baseBonus
            // 10, matching scale 5 and amount 3 give 5*3+10 = 25. With amount 20 the sum is 110, which
            // is capped at 100. There is no lower cap.
            if(this.bonusIds[i] == level + 1) {
               int total = this.bonusScales[i] * amount + bonus;
               return total >= 100?100:total;
            }
         }

         // With no matching slot, amount is ignored and only baseBonus counts, still capped at
         // 100.
         return bonus >= 100?100:bonus;
      } else {
         return bonus >= 100?100:bonus;
      }
   }

   /**
    * Returns the live list, not a copy, so changes made through it reach every handler.
    */
   public final ArrayBackedList getPets() {
      return this.pets;
   }

   /**
    * Only for an owned pet: opens the modal box and sends message 1563. The box stays up until a
    * handler calls hideMessage.
    */
   public final void sendPetEquip(byte petId) {
      if(this.checkPetExists(petId)) {
         this.showMessage(Messages.translate("PetModule.0"));
         Message2 message = NetManager2.getInstance().newServerMessage(1563);
         message.writeByte(petId);
         message.enqueue();
      }

   }

   /**
    * Only for an owned pet: opens the modal box and sends message 1565 with the id and the new
    * name. The 1661 reply, handled in onPetMessage, closes the box.
    */
   public final void sendPetRename(byte petId, String name) {
      if(this.checkPetExists(petId)) {
         this.showMessage(Messages.translate("PetModule.2"));
         Message2 message = NetManager2.getInstance().newServerMessage(1565);
         message.writeByte(petId);
         message.writeString(name);
         message.enqueue();
      }

   }

   @Override
   public final void onEvent(int messageCode, Object messageData) {
   }

   /**
    * Called with the main role's uid after the 1651 list has been rebuilt.
    */
   public final void refreshMainPet(long uid) {
      // Only the main role's uid passes this check. A selected pet already placed (hidden by
      // showPetOnMap) is not redrawn.
      if((GameSession.showPeople || uid == GameSession.getInstance().getMainRole().getUid()) && uid == GameSession.getInstance().getMainRole().getUid() && this.getSelectedPet() != null && !this.getSelectedPet().isHidden()) {
         this.showPetOnMap(this.getSelectedPet(), GameSession.getInstance().getMainRole());
      }

   }

   /**
    * Creates the list on first use. The same listener can be added twice and would then be
    * notified twice.
    */
   public final void addListener(PetListener listener) {
      if(this.listeners == null) {
         this.listeners = new ArrayBackedList();
      }

      this.listeners.addLast(listener);
   }

   @Override
   public final void onSessionReady(GameState session) {
      NetManager2.getInstance().newServerMessage(1560).enqueue();
      NetManager2.getInstance().newServerMessage(1585).enqueue();
      NetManager2.getInstance().newServerMessage(1587).enqueue();
      NetManager2.getInstance().newServerMessage(1588).enqueue();
      session.getUiManager().addListener(this);
   }

   @Override
   public final void onMessage(Message2 message) {
      switch(message.getMsgId()) {
      // Full pet list. pets is cleared, the header sets displayMode, maxCount and the active and
      // selected ids, and each entry adds a pet with an id, a name and an animation id.
      case 1651:
         if(this.pets != null) {
            this.pets.clear();
         }

         this.displayMode = message.readByte();
         this.maxCount = message.readByte();
         this.activeId = message.readByte();
         this.selectedId = message.readByte();
         byte petCount = message.readByte();
         byte[] petIds = new byte[petCount];

         int j;
         for(int i = 0; i < petCount; ++i) {
            byte petId = message.readByte();
            String name = message.readString();
            // j holds the animation id here, and the same variable is reused later as a loop
            // index.
            j = message.readInt();
            Pet pet = this.getPetById(petId);
            if(pet == null) {
               Pet newPet = new Pet();
               newPet.skin = petId;
               newPet.setName(name);
               newPet.skillPoints = j;
               AnimPlayer anim = AnimPlayer.createPlayer(j);
               if(anim != null) {
                  anim.playSequenceNow(0);
                  anim.scheduleLoad();
                  anim.play();
                  newPet.setAnimation(anim);
               }

               // The active and dynamic flags are set from the header ids, which were read before
               // the entries.
               if(petId == this.activeId) {
                  newPet.setActive(true);
               }

               if(petId == this.selectedId) {
                  newPet.setDynamic(true);
               }

               this.pets.addLast(newPet);
            } else {
               pet.skin = petId;
               pet.setName(name);
               pet.skillPoints = j;
               if(petId == this.activeId) {
                  pet.setActive(true);
               }

               AnimPlayer anim = AnimPlayer.createPlayer(j);
               if(anim != null) {
                  anim.playSequenceNow(0);
                  anim.scheduleLoad();
                  anim.play();
                  pet.setAnimation(anim);
               }

               this.pets.addLast(pet);
            }

            petIds[i] = petId;
         }

         // The collected ids are sent back in message 1561, and only when the list was not empty.
         if(petIds.length > 0) {
            Message2 reply = NetManager2.getInstance().newServerMessage(1561);
            reply.writeByte(petIds.length);

            for(j = 0; j < petIds.length; ++j) {
               reply.writeByte(petIds[j]);
            }

            reply.enqueue();
         }

         this.refreshMainPet(GameSession.getInstance().getMainRole().getUid());
         break;
      case 1652:
         // Detail records, each an id followed by a readPetDetails layout and a skill list. They
         // are parsed only for ids already in pets, and the list is re-sorted afterwards.
         byte recordCount = message.readByte();

         for(int i = 0; i < recordCount; ++i) {
            Pet pet = this.getPetById(message.readByte());
            if(pet != null) {
               readPetDetails(pet, message);
               readPetSkills(message, pet);
            } else if(Logger.instance.isDebugEnabled()) {
               Logger.instance.debug(Messages.translate("PetModule.53")).newLine();
            }
         }

         this.sortPets();
         break;
      case 1653:
         // Adds a single pet owned by the main role. It is added and listeners get onTick only
         // while the list is below maxCount. A known id is logged and its record is left unread.
         byte addedId = message.readByte();
         if(this.getPetById(addedId) == null) {
            Pet added = new Pet();
            added.birthTime = GameSession.getInstance().getMainRole().getUid();
            added.skin = addedId;
            added.setName(message.readString());
            added.skillPoints = message.readInt();
            AnimPlayer anim = AnimPlayer.createPlayer(added.skillPoints);
            if(anim != null) {
               anim.playSequenceNow(0);
               anim.scheduleLoad();
               anim.play();
               added.setAnimation(anim);
            }

            readPetDetails(added, message);
            readPetSkills(message, added);
            if(this.pets.size() < this.maxCount) {
               this.pets.addLast(added);
               if(this.listeners != null) {
                  for(j = 0; j < this.listeners.size(); ++j) {
                     ((PetListener)this.listeners.get(j)).onTick();
                  }
               }
            }
         } else if(Logger.instance.isDebugEnabled()) {
            Logger.instance.debug(Messages.translate("PetModule.48")).newLine();
         }

         this.sortPets();
         break;
      case 1654:
         // Pets of other roles, handled only while people are shown. Each pet is placed on the map
         // only when its owner is found and the owner's battle id is 0.
         if(GameSession.showPeople) {
            if(this.tempPets != null) {
               this.tempPets.clear();
            }

            if(this.pendingPet != null) {
               this.tempPets.addLast(this.pendingPet);
            }

            byte nearbyCount = message.readByte();

            for(j = 0; j < nearbyCount; ++j) {
               Pet nearby = new Pet();
               nearby.birthTime = message.readLong();
               nearby.skin = message.readByte();
               nearby.setName(message.readString());
               nearby.skillPoints = message.readInt();
               AnimPlayer anim = AnimPlayer.createPlayer(nearby.skillPoints);
               if(anim != null) {
                  anim.playSequenceNow(0);
                  anim.scheduleLoad();
                  anim.play();
                  nearby.setAnimation(anim);
               }

               Hero owner = GameSession.getInstance().findRoleById(nearby.birthTime);
               if(owner != null && owner.getBattleId() == 0L) {
                  this.showPetOnMap(nearby, owner);
               }
            }
         }
         break;
      case 1655:
         // 1655, 1656 and 1657 each update one number on a pet. 1656 ignores unknown ids without
         // logging, while the other two log through checkPetExists.
         byte mpPetId = message.readByte();
         if(this.checkPetExists(mpPetId)) {
            this.getPetById(mpPetId).setMp(message.readInt());
         }
         break;
      case 1656:
         byte hpPetId = message.readByte();
         int hp = message.readInt();
         Pet hpPet = this.getPetById(hpPetId);
         if(hpPet != null) {
            hpPet.setHp(hp);
         }
         break;
      case 1657:
         byte loyaltyPetId = message.readByte();
         if(this.checkPetExists(loyaltyPetId)) {
            this.getPetById(loyaltyPetId).loyalty = message.readInt();
         }
         break;
      case 1659:
         // Works like onPetRemoved, except that listeners get onPetTimer, no dialog is shown and a
         // failure is only logged. The list is sorted whatever the outcome.
         byte removedId = message.readByte();
         if(this.checkPetExists(removedId)) {
            this.hideMessage();
            if(message.readBoolean()) {
               this.pets.remove(this.getPetById(removedId));
               if(this.activeId == removedId) {
                  this.activeId = -1;
               }

               if(this.selectedId == removedId) {
                  this.selectedId = -1;
                  this.removePetFromMap(GameSession.getInstance().getMainRole().getUid());
               }

               if(this.listeners != null) {
                  for(int i = 0; i < this.listeners.size(); ++i) {
                     ((PetListener)this.listeners.get(i)).onPetTimer();
                  }
               }
            } else {
               String error = message.readString();
               if(Logger.instance.isDebugEnabled()) {
                  Logger.instance.debug(Messages.translate("PetModule.47") + error).newLine();
               }
            }
         }

         this.sortPets();
         break;
      case 1660:
         this.onPetRemoved(message);
         this.sortPets();
         break;
      case 1661:
         this.onPetMessage(message);
         break;
      case 1662:
         this.onPetActivated(message);
         break;
      case 1663:
         this.onPetUpdated(message);
         this.sortPets();
         break;
      case 1664:
         this.displayMode = message.readByte();
         break;
      case 1665:
         this.onPetSkillUpdate(message);
         break;
      case 1666:
         this.onPetExpChanged(message);
         break;
      case 1667:
         this.onPetSelected(message);
         break;
      case 1668:
         // One other role's pet: when the flag is true a new pet is built and placed beside that
         // owner, otherwise that owner's pet is removed from the map.
         if(GameSession.showPeople) {
            long ownerUid = message.readLong();
            if(message.readBoolean()) {
               String name = message.readString();
               int animId = message.readInt();
               Pet pet = new Pet();
               pet.setName(name);
               pet.skillPoints = animId;
               pet.birthTime = ownerUid;
               AnimPlayer anim = AnimPlayer.createPlayer(pet.skillPoints);
               if(anim != null) {
                  anim.playSequenceNow(0);
                  anim.scheduleLoad();
                  anim.play();
                  pet.setAnimation(anim);
               }

               Hero owner = GameSession.getInstance().findRoleById(pet.birthTime);
               this.showPetOnMap(pet, owner);
            } else {
               this.removePetFromMap(ownerUid);
            }
         }
         break;
      case 1673:
         this.onPetRefresh(message);
         break;
      case 1675:
         this.onPetSkillReset(message);
         break;
      case 1676:
         this.onPetCreated(message);
         break;
      case 1677:
         this.onPetResult(message);
         this.sortPets();
         break;
      case 1678:
         // Thirst update. An unknown id is ignored.
         byte thirstPetId = message.readByte();
         short thirst = message.readShort();
         if(this.getPetById(thirstPetId) != null) {
            this.getPetById(thirstPetId).setThirst(thirst);
         }
         break;
      case 1679:
         readPetTable(message);
         break;
      case 1680:
         this.readPetStats(message);
         break;
      case 1681:
         this.readPetTables(message);
      }

   }

   @Override
   public final boolean onEngineEvent(Object source, int eventCode) {
      if(GameState.getGameState() != null && source == GameState.getGameState().getUiManager()) {
         int i;
         if(eventCode == 109) {
            if(this.pets != null) {
               for(i = 0; i < this.pets.size(); ++i) {
                  Pet pet = (Pet)this.pets.get(i);
                  pet.restartAnim();
                  pet.setShown(false);
               }

               return false;
            }
         } else if(eventCode == 108 && this.getActivePet() != null) {
            this.getActivePet().setShown(true);
         }
      }

      return false;
   }

   public final byte getMaxCount() {
      return this.maxCount;
   }

   /**
    * Works like getPetValueA but reads secondValues, so it also returns the last match across
    * groups, or 0.
    */
   public final int getPetValueB(byte groupKey, byte subKey) {
      if(this.groupKeys != null && this.subKeys != null && this.secondValues != null) {
         int value = 0;

         for(int i = 0; i < this.groupKeys.length; ++i) {
            if(this.groupKeys[i] == groupKey) {
               for(int j = 0; j < this.subKeys[i].length; ++j) {
                  if(this.subKeys[i][j] == subKey) {
                     value = this.secondValues[i][j];
                  }
               }
            }
         }

         return value;
      } else {
         return 0;
      }
   }

   /**
    * Only for an owned pet: opens the modal box and sends message 1564.
    */
   public final void sendPetFight(byte petId) {
      if(this.checkPetExists(petId)) {
         this.showMessage(Messages.translate("PetModule.1"));
         Message2 message = NetManager2.getInstance().newServerMessage(1564);
         message.writeByte(petId);
         message.enqueue();
      }

   }

   @Override
   public final void onStatus(int statusCode) {
   }

   /**
    * Removes the map pet of the role with this uid, under the same showPeople and main role check
    * as removePetFromMap.
    */
   public final void removePetById(long uid) {
      this.removePetFromMap(uid);
   }

   /**
    * Removes the listener passed in. Does nothing before any listener has been added.
    */
   public final void removeListener(PetListener listener) {
      if(this.listeners != null) {
         this.listeners.remove(listener);
      }

   }

   public final byte getDisplayMode() {
      return this.displayMode;
   }

   /**
    * Only for an owned pet: opens the modal box and sends message 1566.
    */
   public final void sendPetRelease(byte petId) {
      if(this.checkPetExists(petId)) {
         this.showMessage(Messages.translate("PetModule.3"));
         Message2 message = NetManager2.getInstance().newServerMessage(1566);
         message.writeByte(petId);
         message.enqueue();
      }

   }

   public final byte getActiveId() {
      return this.activeId;
   }

   /**
    * Pet ids are stored in the skin field, and the first match wins. Returns null when nothing
    * matches, which is how getActivePet and getSelectedPet report that activeId or selectedId is
    * -1 or no longer present.
    */
   public final Pet getPetById(byte petId) {
      if(this.pets != null) {
         for(int i = 0; i < this.pets.size(); ++i) {
            Pet pet = (Pet)this.pets.get(i);
            if(pet != null && pet.skin == petId) {
               return pet;
            }
         }
      }

      return null;
   }

   @Override
   public final void onError(int errorCode) {
   }

   public final Pet getActivePet() {
      return this.getPetById(this.activeId);
   }

   public final byte getSelectedId() {
      return this.selectedId;
   }

   /**
    * Unlike the other instance senders, it does not check that the pet exists. It opens the box
    * and sends message 1569.
    */
   public final void sendPetUpgrade(byte petId) {
      this.showMessage(Messages.translate("PetModule.64"));
      Message2 message = NetManager2.getInstance().newServerMessage(1569);
      message.writeByte(petId);
      message.enqueue();
   }

   public final Pet getSelectedPet() {
      return this.getPetById(this.selectedId);
   }

   /**
    * Blocked with a dialog only when the main role's battle id is non-zero and no pet is selected.
    * In every other case it opens the box and sends message 1570.
    */
   public final void sendPetBattle(byte petId) {
      if(GameSession.getInstance().getMainRole().getBattleId() != 0L && this.getSelectedPet() == null) {
         ItemTooltipHelper.openOkDialog(Messages.translate("PetModule.65"), Messages.translate("PetModule.66"));
      } else {
         this.showMessage(Messages.translate("PetModule.67"));
         Message2 message = NetManager2.getInstance().newServerMessage(1570);
         message.writeByte(petId);
         message.enqueue();
      }

   }

   /**
    * Sends the selected pet again through sendPetBattle. Does nothing when none is selected.
    */
   public final void refreshSelectedPet() {
      if(this.selectedId != -1) {
         this.sendPetBattle(this.selectedId);
      }

   }

   /**
    * Returns false when the list is missing, and true once the pet count has reached maxCount.
    */
   public final boolean isFull() {
      return this.pets != null && this.pets.size() >= this.maxCount;
   }

   /**
    * Returns the first non-null entry, which after sortPets is the one with the highest quality.
    */
   public final Pet getFirstPet() {
      for(int i = 0; i < this.pets.size(); ++i) {
         if(this.pets.get(i) != null) {
            return (Pet)this.pets.get(i);
         }
      }

      return null;
   }

   /**
    * Skips id -1. For a known pet at tier 0 it closes the box and sends nothing. Otherwise it
    * lowers the local tier by one before the request is sent. An unknown id still sends message
    * 1584.
    */
   public final void sendPetLevelDown(byte petId) {
      if(petId != -1) {
         this.showMessage(Messages.translate("PetModule.68"));
         if(this.getPetById(petId) != null) {
            System.out.println(this.getPetById(petId).tier == 0);
            if(this.getPetById(petId).tier == 0) {
               this.hideMessage();
               return;
            }

            --this.getPetById(petId).tier;
         }

         Message2 message = NetManager2.getInstance().newServerMessage(1584);
         message.writeByte(petId);
         message.enqueue();
      }

   }

   /**
    * Looks up the item owner id for the type through getTypeIdByKey, then sums the counts of
    * matching items that do not have flag 15 set. Returns 0 when the type tables or the item array
    * are missing. An unknown type maps to id 0.
    */
   public final int getItemCountForType(byte type) {
      if(this.typeCodes != null && this.typeIds != null) {
         int typeId = this.getTypeIdByKey(type);
         PropsBase[] items = GameState.getGameState().getItemManager().bagItems;
         if(items != null) {
            int total = 0;

            for(int i = 0; i < items.length; ++i) {
               PropsBase item = items[i];
               if(item != null && item.getOwnerId() == typeId && !item.isFlagSet((byte)15)) {
                  total += item.getCount();
               }
            }

            return total;
         } else {
            return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Precondition: readPetStats must have loaded typeCodes, because this method does not check for
    * null. Returns the id at the first matching code, or 0.
    */
   public final int getTypeIdByKey(byte key) {
      int typeId = 0;

      for(int i = 0; i < this.typeCodes.length; ++i) {
         if(this.typeCodes[i] == key) {
            typeId = this.typeIds[i];
            break;
         }
      }

      return typeId;
   }

   @Override
   public final void release() {
   }

   @Override
   public final void onOpen() {
   }

   @Override
   public final void onClose() {
   }

   /**
    * The dialog is fetched and made modal only once. Each later call just retitles it, reselects
    * it and pops it up centered.
    */
   private void showMessage(String title) {
      if(this.messageBox == null) {
         this.messageBox = GameClient.getInstance().getConnection();
         this.messageBox.setModal(true);
      }

      this.messageBox.setTitle(title);
      this.messageBox.reselect();
      this.messageBox.popupCentered();
   }

   /**
    * On success the active flag is cleared on every pet, then set on the new one, and the pet is
    * shown only if the main role's pet visibility is on. An unknown id leaves activeId at -1.
    * Listeners get onMoodChanged with the raw id either way.
    */
   private void onPetActivated(Message2 message) {
      this.hideMessage();
      byte petId = message.readByte();
      if(message.readBoolean()) {
         Pet pet = this.getPetById(petId);

         int i;
         for(i = 0; i < this.pets.size(); ++i) {
            Pet entry = (Pet)this.pets.get(i);
            if(entry != null) {
               entry.setActive(false);
            }
         }

         this.activeId = petId;
         if(pet != null) {
            pet.setActive(true);
            if(GameSession.getInstance().getMainRole().isPetVisible()) {
               pet.setShown(true);
            }
         } else {
            this.activeId = -1;
         }

         if(this.listeners != null) {
            for(i = 0; i < this.listeners.size(); ++i) {
               ((PetListener)this.listeners.get(i)).onMoodChanged(petId);
            }
         }

      } else {
         if(Logger.instance.isDebugEnabled()) {
            Logger.instance.debug(Messages.translate("PetModule.36")).newLine();
         }

         String error = message.readString();
         ItemTooltipHelper.openOkDialog(Messages.translate("PetModule.37"), Messages.translate("PetModule.38") + error);
      }
   }

   /**
    * Sends nothing for a null or empty array. Otherwise it writes the count as a byte, followed by
    * each uid as a long, in message 1562.
    */
   public static void sendPetIdsRequest(long[] roleIds) {
      if(roleIds != null && roleIds.length > 0) {
         Message2 message = NetManager2.getInstance().newServerMessage(1562);
         byte count = (byte)roleIds.length;
         message.writeByte(count);

         for(int i = 0; i < count; ++i) {
            message.writeLong(roleIds[i]);
         }

         message.enqueue();
      }

   }
}
