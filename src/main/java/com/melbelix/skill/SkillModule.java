/*
 * Mirrors the player's skill state from the server and turns player actions on it into requests.
 * Server replies enter through onMessage, which dispatches by message id to reader methods that
 * parse fields in wire order into the skill lists and notify registered listeners. Four of those
 * readers chain a follow-up request for details of the ids they just read: 2207 leads to 2209,
 * 2208 to 2210, 2201 to 2203 and 2202 to 2204. Learning is guarded by local checks and a yes/no
 * window, and the pending choice is held in fields until onEngineEvent receives the answer. Costs
 * are charged locally from pills first and from gold for any shortfall.
 */
package com.melbelix.skill;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.chat.ChatModule;
import com.melbelix.meridian.Meridian;
import com.melbelix.meridian.MeridianManager;
import com.melbelix.net.UnionModule;
import com.alveza.EngineListener;
import com.alveza.StringTranslator;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.OptionDialog;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves at once as server-message handler, dialog callback target and queued task. Skill ids
 * encode a group in id / 100 and a level in id % 100, so 1203 is level 3 of group 12. Most lookups
 * below match on the group alone, which lets a stored entry be found whatever level it is at.
 */
public final class SkillModule implements NoticeManager, EngineListener, TaskAction {
	/**
	 * Base for the listener event codes. It is a non-final static, so the constants below take its
	 * value once, in textual order, when the class initialises; changing it later does not move
	 * them.
	 */
	private static int eventBase = 32000000;

	/**
	 * Codes passed to listeners as the event argument of onEngineEvent through notifyListeners.
	 */
	public static final int EVENT_SKILL_UPDATED = 32000000;
	public static final int EVENT_SKILL_LEARNED = eventBase + 1;
	public static final int EVENT_SKILL_CHANGED = eventBase + 2;
	public static final int EVENT_SKILL_RESERVED = eventBase + 3;
	public static final int EVENT_SKILL_REFRESH = eventBase + 4;
	public static final int EVENT_SKILL_ENHANCED = eventBase + 5;
	public static final int EVENT_MESSAGE = eventBase + 6;
	/**
	 * Events returned by the learn-confirmation window that tryLearnSkill opens. onEngineEvent
	 * maps them back to a second call or a cancel.
	 */
	private static final int EVENT_CONFIRM_YES = eventBase + 7;
	private static final int EVENT_CONFIRM_NO = eventBase + 8;
	public static final int EVENT_NOTICE = eventBase + 7;

	/**
	 * Item choice stored by promptSkillUse. It is sent with request 2213 when the window answers
	 * with event 55612.
	 */
	private int pendingSkillId;
	private byte pendingType;
	private long pendingValue;
	/**
	 * Passive-learn confirmation state. The flag is true between the window opening in
	 * tryLearnPassive and its answer; the id and value are reset to -1000 when cleared.
	 */
	private boolean awaitingConfirm;
	private short pendingPassiveId;
	private long pendingPassiveValue;
	
	/**
	 * Row count of the resource table read in onSessionReady. The five arrays below are parallel
	 * and indexed by the same row.
	 */
	private int tableSize;

	/**
	 * Group ids that getSkillLimit, getSkillName, getSkillRank and getSkillRequirement compare
	 * against skillId / 100 to find a row.
	 */
	private int[] skillGroupIds;
	private String[] skillNames;
	private int[] maxLevels;
	private int[] requiredLevels;
	private int[] requiredRanks;
	
	/**
	 * Builds the markup text for a group skill: its name, its description (or a fallback line when
	 * that is null), and then, only for upgradable skills, the prerequisites, required level,
	 * required union level, cost and effect text. A null skill gives an empty string.
	 */
	public static String describeSkill(QuestInfo skill) {
		if (skill == null)
			return "";
		
		MarkupBuilder helper = new MarkupBuilder();
		helper.appendObject((Object) Messages.translate("SkillModule.22"));
		helper.appendObject((Object) skill.getName());
		helper.appendObject((Object) "\n");
		helper.appendObject((Object) Messages.translate("SkillModule.24"));
		
		if (skill.getDescription() == null) {
			helper.appendObject((Object) Messages.translate("SkillModule.25"));
			helper.appendObject((Object) "\n");
		} else {
			helper.appendObject((Object) skill.getDescription());
			helper.appendObject((Object) "\n");
		}
		
		if (skill.isUpgradable()) {
			helper.appendObject((Object) Messages.translate("SkillModule.28"));
			
			if (skill.hasPrerequisites()) {
				helper.appendObject((Object) "\n");
				helper.appendObject((Object) Messages.translate("SkillModule.30"));
				// Prerequisites are joined with an ideographic comma. Each one is shown as its
				// group skill's name followed by the level its id asks for, so 1503 is written as
				// that name and 3. When a prerequisite's group is not found its text is skipped,
				// but the separator before it is still written.
				final int[] grp = skill.getPrerequisites();
				
				if (grp != null)
					for (int i = 0; i < grp.length; i++) {
						if (i > 0)
							helper.appendObject((Object) "、");
						
						QuestInfo prereq = GameState.getGameState().getRoleStatus().findGroupSkill(grp[i]);
						
						if (prereq != null)
							helper.appendObject((Object) (prereq.getName() + (grp[i] % 100) + Messages.translate("SkillModule.32")));
					}
			}
			
			helper.appendObject((Object) "\n");
			helper.appendObject((Object) Messages.translate("SkillModule.34"));
			helper.appendObject((Object) (skill.getRequiredLevel() + ""));
			helper.appendObject((Object) "\n");
			helper.appendObject((Object) (Messages.translate("SkillModule.37") + skill.getRequiredUnionLevel()));
			helper.appendObject((Object) "\n");
			
			helper.appendObject((Object) (Messages.translate("SkillModule.39") + skill.getCost()));
			helper.appendObject((Object) "\n");
			helper.appendObject((Object) Messages.translate("SkillModule.41"));
			helper.appendObject((Object) "\n");
			helper.appendObject((Object) skill.getEffectText());
			helper.appendObject((Object) "\n");
		}
		
		return helper.build();
	}

	/**
	 * Sends the four list requests. Each reply triggers its own detail request, so this one call
	 * refills the whole skill state. onSessionReady sends the same four.
	 */
	public static void requestAll() {
		requestConfig();
		requestLearnable();
		requestCatalog();
		requestOwned();
	}

	/**
	 * Reorders in place by getSortOrder. For each i from 1, every j below the last index is
	 * compared, and the two entries swap whenever the one at i has the smaller order, so smaller
	 * orders move toward the front. A null or empty list is left alone, and every entry must be a
	 * UnitStats or the cast throws.
	 */
	public static void sortByPosition(ArrayBackedList owned) {
		if (owned == null || owned.isEmpty())
			return;

		int size = owned.size();
		for (int i = 1; i < size; i++)
			for (int j = 0 ; j < size - 1; j++) {
				UnitStats src = (UnitStats) owned.get(i);
				UnitStats dest = (UnitStats) owned.get(j);
				
				if (src.getSortOrder() < dest.getSortOrder()) {
					owned.set(j, src);
					owned.set(i, dest);
				}
			}
	}

	/**
	 * Busy indicator shared by the request methods. It is created on first use and dismissed by
	 * hideDialog when a reply arrives.
	 */
	OptionDialog dialog;

	/**
	 * Obtains the dialog lazily from GameClient and makes it modal. On each call it replaces the
	 * title with the given text, and it pops the dialog up centred only when it is not already
	 * showing, so repeated calls reuse one window.
	 */
	private void showMessage(String text) {
		if (dialog == null) {
			dialog = GameClient.getInstance().getConnection();
			dialog.setModal(true);
			dialog.setTitle(Messages.translate("SkillModule.0"));
		}
		
		dialog.setTitle(text);
		dialog.reselect();
		
		if (!dialog.isVisible())
			dialog.popupCentered();
	}

	/**
	 * Runs the same checks as tryLearnSkill but shows no messages; sortLearnable uses it to order
	 * the list. The player's level must reach getDamage() and their grade the required grade. HP2
	 * plus energy must reach getDuration(), and pills plus gold must reach getCooldown(). Every
	 * required meridian must exist at a level no lower than the one encoded in its id.
	 */
	public static boolean meetsRequirements(UnitStats skill) {
		boolean successful = false;
		
		final short requiredLvl = skill.getDamage();
		final PlayerUnit player = GameSession.getInstance().getMainRole();
		
		if (player.getLevel() >= requiredLvl && 
			player.getGrade() >= skill.getRequiredGrade()) {
			final int requiredEnergy = skill.getDuration();
			
			if (player.getHp2() + player.getEnergy() < requiredEnergy)
				return successful;
			
			final int requiredCost = skill.getCooldown();
			final int energyStack = player.getGold();
			
			if ((long) (player.getPills() + energyStack) < requiredCost)
				return successful;
			
			final short[] conditions = skill.getRequiredMeridians();
			
			if (conditions != null && conditions.length > 0) {
				final MeridianManager buffs = GameState.getGameState().getBuffManager();
				
				for (int c = 0; c < conditions.length; c++) {
					Meridian mer = buffs.findMeridian(conditions[c]);
					
					// A missing meridian fails the check. Otherwise levels are compared on id %
					// 100 only: a requirement of 407 needs a meridian whose code % 100 is 7 or
					// more.
					if (mer == null || mer.getCode() % 100 < conditions[c] % 100)
						return successful;
				}
			}
			
			successful = true;
		}
		
		return successful;
	}

	/**
	 * Linear search of the group-skill list filled by message 3140. It returns the first entry in
	 * the same group, so asking for 1203 finds a stored 1201 or 1209 alike. It returns null when
	 * the list is empty or no group matches.
	 */
	public final QuestInfo findGroupSkill(int skillId) {
		if (skillDefs == null || skillDefs.isEmpty())
			return null;

		int i = 0;
		QuestInfo entry;
		int size = skillDefs.size();

		for (; i < size; i++) {
			entry = (QuestInfo) skillDefs.get(i);

			if (skillId / 100 == entry.getQuestId() / 100) {
				return entry;
			}
		}

		return null;
	}

	/**
	 * Handles message 1791. A false flag is followed by an error text that is shown in a dialog.
	 * Otherwise it reads the new skill id, gold and pills, stores both amounts on the player, and
	 * rewrites the matching group skill from the rest of the message.
	 */
	private void readSkillUpdate(Message2 msg) {
		if (!msg.readBoolean()) {
			String errMsg = msg.readString();

			ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.2"), errMsg);
			
			return;
		}
		
		int skillId = msg.readInt();
		int gold    = msg.readInt();
		int pill    = msg.readInt();
		
		GameSession.getInstance().getMainRole().setGold(gold);
		GameSession.getInstance().getMainRole().setPills(pill);
		
		QuestInfo skill = findGroupSkill(skillId);

		if (skill != null) {
			// The id from the message replaces the stored one, which moves the entry to that level
			// while keeping it findable by group.
			skill.setId(skillId);
			skill.setGrade(skill.getGrade());
			skill.setPrice(skill.getPrice());
			skill.setDescription(skill.getEffectText());
			
			boolean upgradable = msg.readBoolean();
			skill.setUpgradeAvailable(upgradable);
			
			// the upgrade requirements follow only when the skill can be upgraded
			if (upgradable) {
				// This int is read and dropped so that the prerequisite count after it lines up.
				msg.readInt();
				
				byte sz = msg.readByte();
				skill.setHasPrerequisites(false);
				int[] smth = null;
				
				// A zero or negative count leaves the prerequisite array null and the flag false.
				// describeSkill and upgradeSkill both test the flag before using the array.
				if (sz > 0) {
					skill.setHasPrerequisites(true);
					smth = new int[sz];
				}
				
				for (int i = 0; i < sz; i++)
					smth[i] = msg.readInt();
				
				skill.setPrerequisites(smth);

				byte price = msg.readByte();
				int progress = msg.readInt();

				byte reqSpeed = msg.readByte();
				byte reqAttack = msg.readByte();
				int energy = msg.readInt();

				String id = msg.readString();
				
				skill.setRequiredLevel(price);
				skill.setCost(progress);
				skill.setRequiredUnionLevel(reqSpeed);
				skill.setUpgradeStage(reqAttack);
				skill.setUpgradeValue(energy);
				skill.setUpgradeNote(id);
			}
			
			// Listeners get an empty string with EVENT_NOTICE only when a matching group skill was
			// found.
			notifyListeners("", EVENT_NOTICE);
		}
	}

	/**
	 * Orders by sortByPosition, then moves the entries that pass meetsRequirements and the ones
	 * that fail into two lists. It refills the original list with the passing entries followed by
	 * the rest, keeping each group in its sorted order. Example: [A ok, B fails, C ok] becomes [A,
	 * C, B].
	 */
	public static void sortLearnable(ArrayBackedList skills) {
		if (skills == null || skills.isEmpty())
			return;

		sortByPosition(skills);

		ArrayBackedList enabled = new ArrayBackedList();
		ArrayBackedList infeasible = new ArrayBackedList();

		while (skills.size() > 0) {
			UnitStats skill = (UnitStats) skills.removeAt(0);

			if (meetsRequirements(skill)) {
				enabled.addLast(skill);
			} else {
				infeasible.addLast(skill);
			}
		}

		skills.clear();

		while (enabled.size() > 0) {
			skills.addLast(enabled.removeAt(0));
		}
		
		while (infeasible.size() > 0) {
			skills.addLast(infeasible.removeAt(0));
		}
	}
	
	/**
	 * Calls each registered listener in list order with the payload and event code. Null entries
	 * are skipped and the boolean results are ignored. The size is taken once before the loop
	 * starts.
	 */
	private void notifyListeners(Object param, int event) {
		if (listeners == null || listeners.isEmpty())
			return;
		
		int i = 0;
		final int size = listeners.size();
		
		for (; i < size; i++) {
			EngineListener el = (EngineListener) listeners.get(i);
			
			if (el == null)
				continue;
			
			el.onEngineEvent(param, event);
		}
	}

	/**
	 * Handles message 3140. It rebuilds the group-skill list and the set of distinct category
	 * codes. Each entry is added to skillDefs before its fields are read, and all entries take the
	 * list type from the single byte at the head of the message.
	 */
	private void readSkillList(Message2 msg) {
		byte type = msg.readByte();
		byte n        = msg.readByte();
		
		skillDefs.clear();
		typeCodes = null;
		
		for (int i = 0; i < n; i++) {
			QuestInfo def = new QuestInfo();
			skillDefs.addLast(def);
			def.setListType(type);
			
			int roleSkillId = msg.readInt();
			String          id        = msg.readString();
			byte category = msg.readByte();
			
			// The first category seeds the array. The search below then finds it, so it is not
			// added twice.
			if (typeCodes == null) {
				typeCodes = new byte[1];
				typeCodes[0] = category;
			}
			
			// each category code is kept only once
			boolean found = false;
			
			for (int j = 0; j < typeCodes.length; j++) {
				if (typeCodes[j] == category) {
					found = true;
					
					break;
				}
			}
			
			// A new category grows the array by one and keeps first-seen order: categories 3, 1, 3
			// give [3, 1].
			if (!found) {
				byte[] snap = new byte[typeCodes.length + 1];
				System.arraycopy(typeCodes, 0, snap, 0, typeCodes.length);
				snap[typeCodes.length] = category;
				typeCodes = snap;
			}
			
			boolean forSale = msg.readBoolean();
		
			def.setId(roleSkillId);
			def.setName(id);
			def.setCategory(category);
			def.setTradable(forSale);
			
			// Grade, price and description are on the wire only when the entry is marked for sale.
			if (forSale) {
				byte level = msg.readByte();
				int energy = msg.readInt();

				String description = msg.readString();
				
				def.setGrade(level);
				def.setPrice(energy);
				def.setDescription(description);
			}
			
			boolean affordable = msg.readBoolean();
			def.setUpgradeAvailable(affordable);
			
			// The upgrade block has the same layout as in readSkillUpdate, except that no int
			// comes before its prerequisite count.
			if (affordable) {
				byte mediumNum = msg.readByte();

				def.setHasPrerequisites(false);
				
				int[] medium = null;
				
				if (mediumNum > 0) {
					def.setHasPrerequisites(true);
					medium = new int[mediumNum];
				}
				
				for (int j = 0; j < mediumNum; j++)
					medium[j] = msg.readInt();
				
				def.setPrerequisites(medium);

				byte price = msg.readByte();
				int progress = msg.readInt();

				byte reqSpeed = msg.readByte();
				byte reqAttack = msg.readByte();
				int reqRank = msg.readInt();

				String id2 = msg.readString();
				
				def.setRequiredLevel(price);
				def.setCost(progress);
				def.setRequiredUnionLevel(reqSpeed);
				def.setUpgradeStage(reqAttack);
				def.setUpgradeValue(reqRank);
				def.setUpgradeNote(id2);
			}
		}
	}
	
	/**
	 * Distinct categories from the last 3140 message. indexOfType returns a position in this
	 * array. It is null before the first list arrives and after release.
	 */
	private byte[] typeCodes;

	public final byte[] getTypeCodes() {
		return typeCodes;
	}

	/**
	 * Handles message 2218. For each listed id it finds the owned skill and stores true as state 1
	 * and false as state 2 on its two enhancement slots. Unknown ids are skipped after their
	 * fields have been read, so the next entry stays aligned.
	 */
	private void readSkillToggles(Message2 msg) {
		int i = 0;
		
		final byte count = msg.readByte();
		
		while (i < count) {
			final int skillId    = msg.readInt();
			final boolean equip = msg.readBoolean();
			final boolean enable = msg.readBoolean();
			
			UnitStats skill = findOwnedSkill(skillId);
			
			if (skill != null) {
				skill.setFirstEnhanceState(equip ? (byte) 1 : (byte) 2);
				skill.setSecondEnhanceState(enable ? (byte) 1 : (byte) 2);
			}
			
			i++;
		}
	}
	
	/**
	 * Choice held while the learn-confirmation window is open. Both values are reset to -100 when
	 * the request is sent or the window is cancelled.
	 */
	private int pendingLearnId;
	private long pendingLearnValue;
	private boolean confirmPending;

	/**
	 * Handles the 2205 reply to a learn request. It closes the busy dialog and looks up the active
	 * definition by group. On failure it shows either the max-level notice or the server's error.
	 * On success it stores points and energy. Below the cap it copies the definition into the
	 * owned list, then overwrites the definition with the next level read from the message. At the
	 * cap it copies the definition and drops it from the active list.
	 */
	private void readLearnResult(Message2 msg) {
		hideDialog();
		
		if (msg.getMsgId() != 2205)
			return;

		int id = msg.readInt();
		UnitStats preview = findActiveSkill(id);
		
		// The label lets the failure branch leave the else block without returning.
		mark0:if (preview == null) {
			ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.78"), 
										   Messages.translate("SkillModule.79") + id + Messages.translate("SkillModule.80"));
		} else {
			final boolean successful = msg.readByte() == 0;
			
			if (!successful) {
				final String err = msg.readString();
				
				// The text shown depends on the level in the id, not on the server's reason: level
				// 5 of a skill capped at 5 gets the fixed max-level notice.
				if (id % 100 >= preview.getMaxLevel()) {
					ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.81"), 
												   Messages.translate("SkillModule.82"));
				} else {
					ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.83"), err);
				}
				
				break mark0;
			}
			
			final int gold = msg.readInt();
			final int effect = msg.readInt();
			
			GameSession.getInstance().getMainRole().setPoints(gold);
			GameSession.getInstance().getMainRole().setEnergy(effect);
			
			final int lastId = id;
			
			// Below the cap the server appends the next level's data: required level, energy,
			// cost, a meridian list, grade, rank, a short and a string.
			if (lastId % 100 < preview.getMaxLevel()) {
				final short atk = msg.readShort();
				final int cd = msg.readInt();
				final int interval = msg.readInt();
				
				final int costCount = msg.readByte();
				short[] upgradeCost = new short[costCount];
				
				for (int i = 0; i < upgradeCost.length; i++) {
					upgradeCost[i] = msg.readShort();
				}
				
				final byte virtuePrice = msg.readByte();
				final byte abilityPrice = msg.readByte();
				final short level = msg.readShort();
				final String name = msg.readString();
				
				UnitStats known = findOwnedSkill(id);
				UnitStats webster = findActiveSkill(id);
				
				final int store = GameSession.getInstance().getMainRole().getGold();
				final int pill = GameSession.getInstance().getMainRole().getPills();
				
				// The cost is taken from pills first, and any shortfall from gold. With 30 pills,
				// 100 gold and a cost of 50, pills become 0 and gold 80.
				if (pill >= webster.getCooldown()) {
					GameSession.getInstance().getMainRole().setPills(pill - webster.getCooldown());
				} else {
					final int delta = webster.getCooldown() - pill;
					final int result = store - delta;
					
					GameSession.getInstance().getMainRole().setPills(0);
					GameSession.getInstance().getMainRole().setGold(result);
				}
				
				// A skill learned for the first time gets a new owned entry built from the
				// definition. An existing one is updated in place with the same fields.
				if (known == null) {
					known = new UnitStats();
					
					if (webster == null) {
						if (Logger.instance.isDebugEnabled())
							Logger.instance.debug(Messages.translate("SkillModule.87")).newLine();
						
						return;
					}

					known.setMaxHp(id);
					
					known.setLevelLimit(webster.getTier());
					known.setSkillId(webster.getIconId());
					known.setDisplayName(webster.getDisplayName());
					known.setMaxLevel(webster.getMaxLevel());
					known.setSlot(webster.getSlot());
					known.setSortOrder(webster.getSortOrder());
					
					known.setPower(webster.getPower());
					known.setRange(webster.getRange());
					known.setRank(webster.getRank());
					known.setElementType(webster.getElementType());
					known.setHealth(webster.getHealth());
					known.setSpeed(webster.getCastTime());
					known.setCost(webster.getCost());
					known.setEffectMask(webster.getFlags());
					known.setIconName(webster.getIconName());
					known.setEnabled(webster.isEnabled());

					ownedSkills.addLast(known);
				} else {
					known.setMaxHp(id);
					
					known.setLevelLimit(webster.getTier());
					known.setSkillId(webster.getIconId());
					known.setDisplayName(webster.getDisplayName());
					known.setMaxLevel(webster.getMaxLevel());
					known.setSlot(webster.getSlot());
					known.setSortOrder(webster.getSortOrder());
					known.setIconName(webster.getIconName());
					known.setEnabled(webster.isEnabled());
					
					known.setPower(webster.getPower());
					known.setRange(webster.getRange());
					known.setRank(webster.getRank());
					known.setElementType(webster.getElementType());
					known.setHealth(webster.getHealth());
					known.setSpeed(webster.getCastTime());
					known.setCost(webster.getCost());
					known.setEffectMask(webster.getFlags());
				}

				// The id moves to the next level. The definition is rewritten only while that
				// level stays within the cap, so from 1204 with a cap of 5 it becomes 1205.
				id += 1;
				final int calved = id;
				
				if (calved % 100 <= preview.getMaxLevel()) {
					webster.setMaxHp(calved);

					webster.setDamage(atk);
					webster.setRequiredEnergy(cd);
					webster.setCooldown(interval);

					webster.setRequiredMeridians(upgradeCost);

					webster.setRequiredGrade(virtuePrice);
					webster.setRequiredRank(abilityPrice);
					webster.setHealth(level);
					webster.setIconName(name);

					notifyListeners(webster, EVENT_SKILL_CHANGED);
					
					GameState.getGameState().addChatLine(Messages.translate("SkillModule.88") + known.getDisplayName() + 
														   "] " + (known.getMaxHp() % 100) + Messages.translate("SkillModule.90"), 0xff0000);
				}
			} else {
				// At the cap no next-level data follows. The owned entry is filled from the
				// definition, and the definition leaves the active list.
				UnitStats newSkill = findOwnedSkill(id);
				
				if (newSkill == null) {
					newSkill = new UnitStats();

					ownedSkills.addLast(newSkill);
				}
				
				UnitStats webster = findActiveSkill(id);
				
				if (webster != null) {
					final int store = GameSession.getInstance().getMainRole().getGold();
					final int pill = GameSession.getInstance().getMainRole().getPills();
					
					if (pill >= webster.getCooldown()) {
						GameSession.getInstance().getMainRole().setPills(pill - webster.getCooldown());
					} else {
						final int delta = webster.getCooldown() - pill;
						final int result = store - delta;
						
						GameSession.getInstance().getMainRole().setPills(0);
						GameSession.getInstance().getMainRole().setGold(result);
					}
					
					newSkill.setMaxHp(id);
					
					newSkill.setLevelLimit(webster.getTier());
					newSkill.setSkillId(webster.getIconId());
					newSkill.setDisplayName(webster.getDisplayName());
					newSkill.setMaxLevel(webster.getMaxLevel());
					newSkill.setSlot(webster.getSlot());
					newSkill.setSortOrder(webster.getSortOrder());
					
					newSkill.setIconName(webster.getIconName());
					newSkill.setEnabled(webster.isEnabled());

					newSkill.setPower(webster.getPower());
					newSkill.setRange(webster.getRange());
					newSkill.setRank(webster.getRank());
					newSkill.setElementType(webster.getElementType());
					newSkill.setHealth(webster.getHealth());
					newSkill.setSpeed(webster.getCastTime());
					newSkill.setCost(webster.getCost());
					newSkill.setEffectMask(webster.getFlags());

					// After removal, findActiveSkill no longer finds this group.
					activeSkills.remove(webster);
					
					notifyListeners(webster, EVENT_SKILL_CHANGED);
					
					GameState.getGameState().addChatLine(Messages.translate("SkillModule.84") + newSkill.getDisplayName() + 
														   "] " + (newSkill.getMaxHp() % 100) + Messages.translate("SkillModule.86"), 0xff0000);
				}
			}
		}
	}
	
	/**
	 * Handles message 2201. It stores the leading int as the player's energy, rebuilds the active
	 * list, then requests details for every listed id with 2203.
	 */
	private void readLearnableSkills(Message2 msg) {
		if (msg.getMsgId() != 2201)
			return;
		
		int masterId = msg.readInt();
		
		GameSession.getInstance().getMainRole().setEnergy(masterId);
		
		int i      = 0;
		final int size = msg.readByte(); // 条数
		// The count is a signed byte, so the list holds at most 127 entries. The ids are kept to
		// build the follow-up request.
		int[]     ids = new int[size];
		
		// The list is cleared first, so the lookup below only finds entries added earlier in this
		// same message. A repeated group therefore updates that entry instead of adding another.
		activeSkills.clear();
		
		while (i < size) {
			int skillId = msg.readInt();
			UnitStats skill = findActiveSkill(skillId);
			
			if (skill == null) {
				skill = new UnitStats();
				
				skill.setMaxHp(skillId);

				skill.setLevelLimit(msg.readByte());
				skill.setDisplayName(msg.readString());
				skill.setMaxLevel(msg.readByte());
				skill.setSkillId(msg.readShort());
				skill.setSortOrder(msg.readByte());
				skill.setSlot(msg.readByte());
				
				skill.setEnabled(msg.readBoolean());
				
				activeSkills.addLast(skill);
			} else {
				skill.setMaxHp(skillId);

				skill.setLevelLimit(msg.readByte());
				skill.setDisplayName(msg.readString());
				skill.setMaxLevel(msg.readByte());
				skill.setSkillId(msg.readShort());
				skill.setSortOrder(msg.readByte());
				skill.setSlot(msg.readByte());
				
				skill.setEnabled(msg.readBoolean());
			}

			ids[i] = skillId;
			
			i++;
		}
		
		// The follow-up request lists the ids in the order received. readSkillDetails fills in the
		// definitions from its reply.
		if (ids.length > 0) {
			Message2 req = NetManager2.getInstance().newServerMessage(2203);
			req.writeByte(ids.length);

			for (i = 0; i < ids.length; i++)
				req.writeInt(ids[i]);
			
			NetManager2.getInstance();
			TaskQueue.getIoQueue().submit(req);
		}
	}
	
	/**
	 * Handles message 2204, the details for owned skills requested by readOwnedSkills. Every field
	 * of an entry is read before the lookup result is used, so an unknown id is logged and skipped
	 * without misreading the entries after it.
	 */
	private void readSkillUpdates(Message2 msg) {
		if (msg.getMsgId() != 2204)
			return;
		
		byte size   = msg.readByte();
		
		for(int i = 0; i < size; i++) {
			UnitStats skill = findOwnedSkill(msg.readInt());

			final int power = msg.readInt();
			final int range = msg.readInt();
			final byte state = msg.readByte();
			final byte targets = msg.readByte();
			final short castTime = msg.readShort();
			final int order = msg.readInt();
			final byte hits = msg.readByte();
			final short cooldown = msg.readShort();
			final long effectMask = msg.readLong();
			final String description = msg.readString();
			
			final byte firstState = msg.readByte();
			final byte firstUnlocked = msg.readByte();
			String name="";
			String desp="";
			// An enhancement's name and description are on the wire only when its unlocked flag is
			// 1. Otherwise the empty strings are kept here and the stored ones are left unchanged.
			if(firstUnlocked==1){
				name = msg.readString();
				desp = msg.readString();
			}
			
			final byte secondState = msg.readByte();
			final byte secondUnlocked = msg.readByte();
			String skillName="";
			String skillDesp="";
			if(secondUnlocked==1){
				 skillName = msg.readString();
				 skillDesp = msg.readString();
			}
			
			if (skill == null) {
				if (Logger.instance.isDebugEnabled()) {
					Logger.instance.debug(Messages.translate("SkillModule.49")).newLine();
				}
			} else {
				skill.setPower(power);
				skill.setRange(range);
				skill.setElementType(state);
				skill.setRank(targets);
				skill.setSpeed(castTime);
				skill.setDefense(order);
				skill.setCost(hits);
				skill.setHealth(cooldown);
				skill.setEffectMask(effectMask);
				skill.setIconName(description);
				
				skill.setFirstEnhanceState(firstState);
				skill.setPriority(firstUnlocked);
				if(firstUnlocked==1){
					skill.setFirstEnhanceName(name);
					skill.setFirstEnhanceDescription(desp);
				}
			
				skill.setSecondEnhanceState(secondState);
				skill.setSecondEnhanceUnlocked(secondUnlocked);
				if(secondUnlocked==1){
					skill.setSecondEnhanceName(skillName);
					skill.setSecondEnhanceDescription(skillDesp);
				}
			}
		}
	}
	
	/**
	 * Handles message 2202. It resets the placeholder entry, reads the enhancement cost that the
	 * 2213 reply later charges, rebuilds the owned list, sorts it by group, and requests details
	 * for the ids with 2204.
	 */
	private void readOwnedSkills(Message2 msg) {
		ownedSkills.clear();
		
		// A fresh placeholder with id -1 and skill id -1 is made on each list. It is exposed
		// through getDraftSkill and is not put in the owned list here.
		draftSkill = new UnitStats();
		draftSkill.setIconName(Messages.translate("SkillModule.50"));
		draftSkill.setDisplayName(Messages.translate("SkillModule.51"));
		draftSkill.setMaxHp(-1);
		draftSkill.setSkillId((short) -1);
		draftSkill.setRank((byte) 1);
		draftSkill.setDefense(0);
		draftSkill.setSpeed((short) 8);
		
		upgradeCost = msg.readInt();
		
		int i      = 0;
		
		final int size = msg.readByte(); // 条数
		final int[] ids = new int[size];
		
		while (i < size) {
			int skillId = msg.readInt();
			UnitStats def = findOwnedSkill(skillId);
			
			if (def == null) {
				def = new UnitStats();
				
				def.setMaxHp(skillId);

				def.setLevelLimit(msg.readByte());
				def.setDisplayName(msg.readString());
				def.setMaxLevel(msg.readByte());
				def.setSkillId(msg.readShort());
				def.setSortOrder(msg.readByte());
				def.setSlot(msg.readByte());
				
				def.setEnabled(msg.readBoolean());

				ownedSkills.addLast(def);
			} else {
				def.setMaxHp(skillId);

				def.setLevelLimit(msg.readByte());
				def.setDisplayName(msg.readString());
				def.setMaxLevel(msg.readByte());
				def.setSkillId(msg.readShort());
				def.setSortOrder(msg.readByte());
				def.setSlot(msg.readByte());
				
				def.setEnabled(msg.readBoolean());
			}

			ids[i] = skillId;
			
			i++;
		}
		
		// order the owned skills by skill group
		ArrayBackedList owned = this.ownedSkills;
		if (owned != null && !owned.isEmpty()) {
			int count = owned.size();
			for (int j = 1; j < count; j++)
				for (int k = 0; k < count - 1; k++) {
					UnitStats src = (UnitStats) owned.get(j);
					UnitStats dest = (UnitStats) owned.get(k);
					
					// Only id / 100 is compared, so two entries of the same group are never
					// swapped with each other.
					if (src.getMaxHp() / 100 < dest.getMaxHp() / 100) {
						owned.set(k, src);
						owned.set(j, dest);
					}
				}
		}

		// Details are requested in wire order, not in the sorted order.
		if (ids.length > 0) {
			Message2 req = NetManager2.getInstance().newServerMessage(2204);
			req.writeByte(ids.length);

			for (i = 0; i < ids.length; i++)
				req.writeInt(ids[i]);
			
			NetManager2.getInstance();
			TaskQueue.getIoQueue().submit(req);
		}
	}
	
	/**
	 * Cost of an enhancement, read with the owned list. The 2213 handler charges it locally, pills
	 * first.
	 */
	private int upgradeCost;

	/**
	 * Handles message 2203 for the definitions listed by readLearnableSkills. All fields are read
	 * before the null test, so a missing definition skips cleanly to the next entry. The required
	 * level is stored with setDamage and the cost with setCooldown; meetsRequirements and
	 * tryLearnSkill read back through getDamage and getCooldown.
	 */
	private void readSkillDetails(Message2 msg) {
		if (msg.getMsgId() != 2203)
			return;
		
		hideDialog();

		byte size = msg.readByte(); // 条数
		
		for (int i = 0; i < size; i++) {
			UnitStats skill = findActiveSkill(msg.readInt());

			final int power = msg.readInt();
			final int range = msg.readInt();
			final byte state = msg.readByte();
			final byte targets = msg.readByte();
			final short castTime = msg.readShort();
			final int order = msg.readInt();
			final byte hits = msg.readByte();
			final short requiredLevel = msg.readShort();
			final int requiredEnergy = msg.readInt();
			final int cost = msg.readInt();
			final long mEffect = msg.readLong();
			
			final byte mediumNum = msg.readByte();
			short[] medium = new short[mediumNum];
			
			for (int j = 0; j < mediumNum; j++) {
				medium[j] = msg.readShort();
			}
			
			final byte grade = msg.readByte();
			final byte rank = msg.readByte();
			final short cooldown = msg.readShort();
			final String effectName = msg.readString();
			
			if (skill == null) {
				if (Logger.instance.isDebugEnabled()) {
					Logger.instance.debug(Messages.translate("SkillModule.44")).newLine();
				}
				continue;
			}
			
			skill.setPower(power);
			skill.setRange(range);
			skill.setElementType(state);
			skill.setSpeed(castTime);
			skill.setDefense(order);
			skill.setRank(targets);
			skill.setCost(hits);
			skill.setDamage(requiredLevel);
			skill.setRequiredEnergy(requiredEnergy);
			skill.setCooldown(cost);
			skill.setEffectMask(mEffect);
			
			skill.setRequiredMeridians(medium);
			
			skill.setRequiredGrade(grade);
			skill.setRequiredRank(rank);
			skill.setHealth(cooldown);
			skill.setIconName(effectName);
		}
	}

	/**
	 * Handles message 2209, the details requested by readSkillConfig. Entries are matched in the
	 * known list with findKnownSkill, and unknown ids are logged with the id after their fields
	 * have been read.
	 */
	private void readPassiveUpdate(Message2 msg) {
		if (msg.getMsgId() != 2209) {
			return;
		}

		byte size = msg.readByte();
		
		for (int i = 0; i < size; i++) {
			short skillId = msg.readShort();
			short skillMapId = msg.readShort();
			final int effect = msg.readInt();
			final int price = msg.readInt();
			
			short[] medium = new short[msg.readByte()];
			
			for (int j = 0; j < medium.length; j++) {
				medium[j] = msg.readShort();
			}
			
			final byte need = msg.readByte();
			
			final String icon = msg.readString();
			ItemInfo skill = findKnownSkill(skillId);
			
			if (skill == null) {
				if (Logger.instance.isDebugEnabled()) {
					Logger.instance.debug(Messages.translate("SkillModule.96") + skillId)
					.newLine();
				}

				continue;
			}
			
			skill.setRequiredLevel(skillMapId);
			skill.setCost(effect);
			skill.setRequiredEnergy(price);
			skill.setRequiredMeridians(medium);
			skill.setGrade(need);
			skill.setDescription(icon);
		}
	}

	/**
	 * Handles message 2210, requested by readSkillCatalog. For each passive found by group, the
	 * string from the message is stored as its description.
	 */
	private void readPassiveNames(Message2 msg) {
		if (msg.getMsgId() != 2210) {
			return;
		}

		byte size = msg.readByte();
		
		for (int i = 0; i < size; i++) {
			short skillId = msg.readShort();
			String name = msg.readString();
			ItemInfo skill = findPassiveSkill(skillId);

			if (skill == null) {
				if (Logger.instance.isDebugEnabled())
					Logger.instance.debug(Messages.translate("SkillModule.97") + skillId).newLine();
				
				continue;
			}
			
			skill.setDescription(name);
		}
	}
	
	/**
	 * Asks for the owned list; readOwnedSkills reads the 2202 reply.
	 */
	private static void requestOwned() {
		Message2 req = NetManager2.getInstance().newServerMessage(2202);
		
		NetManager2.getInstance();
		TaskQueue.getIoQueue().submit(req);
	}
	
	/**
	 * Asks for the passive catalog; readSkillCatalog reads the 2208 reply.
	 */
	private static void requestCatalog() {
		Message2 req = NetManager2.getInstance().newServerMessage(2208);
		
		NetManager2.getInstance();
		TaskQueue.getIoQueue().submit(req);
	}

	/**
	 * Asks for the learnable list; readLearnableSkills reads the 2201 reply.
	 */
	private static void requestLearnable() {
		Message2 req = NetManager2.getInstance().newServerMessage(2201);
		
		NetManager2.getInstance();
		TaskQueue.getIoQueue().submit(req);
	}
	
	/**
	 * Returns the slot value of the first owned skill whose slot is not -1. It returns -1 when no
	 * owned skill has a slot or the list is null, and tryLearnSkill and notifyAffordable read -1
	 * as no slot taken.
	 */
	private int findEquippedIndex() {
		if (ownedSkills == null)
			return -1;
		
		int size = ownedSkills.size();
		int i = 0;
		int j = -1;
		
		for (i = 0; i < size; i++) {
			UnitStats t = (UnitStats) ownedSkills.get(i);
			
			if (t.getSlot() != -1)
				return t.getSlot();
		}
		
		return j;
	}

	/**
	 * Position of a category in the codes from the last 3140 message, or -1 when it is absent or
	 * no list has arrived.
	 */
	public final int indexOfType(byte type) {
		if (typeCodes == null || typeCodes.length <= 0)
			return -1;

		for (int i = 0; i < typeCodes.length; i++) {
			if (typeCodes[i] == type) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Validates a learn or level-up and runs a two-step confirmation. Each call repeats every
	 * check, and a failed check shows a dialog explaining why and changes nothing. The first
	 * passing call opens a yes/no window and stores the arguments. The YES event calls back here
	 * with confirmPending set, which shows the busy dialog and sends request 2205 with the id and
	 * value.
	 */
	public final void tryLearnSkill(int param, long value) {
		UnitStats skill = findOwnedSkill(param);
		
		// The owned skill is already at its cap: an owned 1205 with a maximum of 5 gives 5 >= 5
		// and stops here.
		if (skill != null && skill.getMaxHp() % 100 >= skill.getMaxLevel()) {
			ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.52"), 
										   Messages.translate("SkillModule.53"));
			
			return;
		}

		final int skillId = param;
		final UnitStats def = findActiveSkill(skillId);
		
		if (def == null) {
			if (Logger.instance.isErrorEnabled())
				Logger.instance.error(Messages.translate("SkillModule.54") + skillId + 
								  Messages.translate("SkillModule.55")).newLine();
			
			return;
		}

		PlayerUnit player = GameSession.getInstance().getMainRole();
		
		final short intWis = def.getDamage();
		
		if (player.getLevel() < intWis) {
			ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.56"), 
										   Messages.translate("SkillModule.57") + intWis + Messages.translate("SkillModule.58"));
			
			return;
		}
		
		final short[] conditions = def.getRequiredMeridians();
		
		if (conditions != null && conditions.length > 0) {
			final MeridianManager buffs = GameState.getGameState().getBuffManager();
			
			int i = 0;
			for (; i < conditions.length; i++) {
				Meridian mer = buffs.findMeridian(conditions[i]);
				
				// A meridian that is missing entirely also blocks, and the dialog then shows an
				// empty name in its place.
				if (mer == null || mer.getCode() % 100 < conditions[i] % 100) {
					ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.59"), 
												   Messages.translate("SkillModule.60") + (mer == null ? "" : mer.getName()) + 
												   Messages.translate("SkillModule.61") + (conditions[i] % 100) + Messages.translate("SkillModule.62"));
					
					return;
				}
			}
		}

		final int requiredEnergy = def.getDuration();
		
		if (player.getHp2() + player.getEnergy() < requiredEnergy) {
			ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.63"), 
					                       Messages.translate("SkillModule.64"));
			
			return;
		}
		
		final int requiredCost = def.getCooldown();
		final int energyStack = player.getGold();
		
		if ((long) (player.getPills() + energyStack) < requiredCost) {
			ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.65"), 
					                       Messages.translate("SkillModule.66"));
			
			return;
		}
		
		final int idx = findEquippedIndex();
		
		// the first call asks for confirmation, the confirmed call sends the request
		if (confirmPending || idx != -1) {
			// When an owned skill already holds a slot, the prompt names this skill and its level.
			// Otherwise the branch below uses a fixed prompt. Both lead to the same send once
			// confirmed.
			if (!confirmPending) {
				ItemTooltipHelper.openWindow(Messages.translate("SkillModule.71"), Messages.translate("SkillModule.72") + (def.getMaxHp() % 100) + Messages.translate("SkillModule.73") + def.getDisplayName() + Messages.translate("SkillModule.74"), Messages.translate("SkillModule.75"), EVENT_CONFIRM_YES, Messages.translate("SkillModule.76"), EVENT_CONFIRM_NO, this);
				
				confirmPending = true;
				pendingLearnId = param;
				pendingLearnValue = value;
			} else {
				// Pending state is cleared before the request goes out.
				pendingLearnId = -100;
				pendingLearnValue = -100;
				confirmPending = false;
				
				showMessage(Messages.translate("SkillModule.77"));
				
				Message2 req = NetManager2.getInstance().newServerMessage(2205);
				
				req.writeInt(param);
				req.writeLong(value);
				
				NetManager2.getInstance();
				TaskQueue.getIoQueue().submit(req);
			}
		} else {
			ItemTooltipHelper.openWindow(Messages.translate("SkillModule.67"), Messages.translate("SkillModule.68"), Messages.translate("SkillModule.69"), EVENT_CONFIRM_YES, Messages.translate("SkillModule.70"), EVENT_CONFIRM_NO, this);
			
			confirmPending = true;
			pendingLearnId = param;
			pendingLearnValue = value;
		}
	}

	/**
	 * Placeholder rebuilt by readOwnedSkills, with id -1.
	 */
	private UnitStats draftSkill;
	
	public final UnitStats getDraftSkill() {
		return draftSkill;
	}
	
	/**
	 * The known list holds the passive definitions from 2207, which tryLearnPassive checks
	 * against. The passive list holds the player's passives from 2208.
	 */
	private ArrayBackedList knownSkills = new ArrayBackedList();
	private ArrayBackedList passiveSkills = new ArrayBackedList();
	
	/**
	 * The active list holds the learnable definitions from 2201 and 2203. The owned list holds
	 * learned skills from 2202 and 2204. Both are keyed by the id stored with setMaxHp.
	 */
	private ArrayBackedList activeSkills = new ArrayBackedList();
	private ArrayBackedList ownedSkills = new ArrayBackedList();
	
	/**
	 * Returns the level of the player's passive in the same group as groupId, or -1 when there is
	 * none. With a passive read as 704, asking for 712 gives 4.
	 */
	public final int getPassiveLevel(int groupId) {
		int g = 0;

		if (!passiveSkills.isEmpty()) {
			int pick = groupId / 100;
			
			for (int i = g; i < passiveSkills.size(); i++) {
				short tmp = ((ItemInfo) passiveSkills.get(i)).getPrice();
				int u = tmp / 100;
				
				if (pick == u)
					return tmp % 100;
			}
			
			return -1;
		} else {
			return -1;
		}
	}
	
	/**
	 * True when some passive shares the group of groupId, compared through getPrice() / 100.
	 */
	public final boolean hasGroup(int groupId) {
		boolean success = false;
		
		if (!passiveSkills.isEmpty()) {
			int pick = groupId / 100;
			
			for (int i = 0; i < passiveSkills.size(); i++) {
				if (pick == ((ItemInfo) passiveSkills.get(i)).getPrice() / 100) {
					success = true;
					
					break;
				}
			}
		}
		
		return success;
	}
	
	/**
	 * @return the passiveSkills
	 */
	public final ArrayBackedList getPassiveSkills() {
		return passiveSkills;
	}
	
	/**
	 * @return the ownedSkills
	 */
	public final ArrayBackedList getOwnedSkills() {
		return ownedSkills;
	}

	/**
	 * @return the activeSkills
	 */
	public final ArrayBackedList getActiveSkills() {
		return activeSkills;
	}

	/**
	 * @return the knownSkills
	 */
	public final ArrayBackedList getKnownSkills() {
		return knownSkills;
	}

	/**
	 * Matches on getMaxHp() / 100, the field the readers store the skill id in. It returns the
	 * first definition in the group, or null.
	 */
	public final UnitStats findActiveSkill(int skillId) {
		if (activeSkills.isEmpty())
			return null;
		
		int group = skillId / 100;
		
		int i = 0;
		int s = activeSkills.size();
		UnitStats def;
		
		for (; i < s; i++) {
			def = (UnitStats) activeSkills.get(i);
			
			if (group == def.getMaxHp() / 100)
				return def;
		}
		
		return null;
	}

	/**
	 * Matches on getPrice() / 100 for each entry and returns the first one in the group, or null.
	 */
	public final ItemInfo findKnownSkill(int skillId) {
		if (knownSkills.isEmpty())
			return null;
		
		int group = skillId / 100;
		
		int i = 0;
		int s = knownSkills.size();
		ItemInfo def;
		
		for (; i < s; i++) {
			def = (ItemInfo) knownSkills.get(i);
			
			if (group == def.getPrice() / 100)
				return def;
		}
		
		return null;
	}

	private ArrayBackedList skillDefs = new ArrayBackedList();

	/**
	 * @return the skillDefs
	 */
	public final ArrayBackedList getSkillDefs() {
		return skillDefs;
	}

	/**
	 * -1 means no selection. The head of the 2208 message sets it, and the 2212 reply toggles it.
	 */
	private short selectedSkill = -1;
	public final short getSelectedSkill() {
		return selectedSkill;
	}
	
	/**
	 * Level cap for passives. It stays 10 until readSkillConfig stores the byte from 2207, and
	 * release restores 10.
	 */
	private int maxLevel = 10;
	
	/**
	 * Matches by group, plus a case for -1 that also accepts an entry whose id is exactly -1.
	 * Because -1 / 100 is 0 in Java, asking for -1 also matches any owned id from -99 to 99.
	 */
	public final UnitStats findOwnedSkill(int skillId) {
		if (ownedSkills.isEmpty())
			return null;
		
		int group = skillId / 100;
		
		int i = 0;
		int s = ownedSkills.size();
		UnitStats def;
		
		for (; i < s; i++) {
			def = (UnitStats) ownedSkills.get(i);
			
			if (skillId == -1 && def.getMaxHp() == skillId || group == def.getMaxHp() / 100) {
				return def;
			}
		}
		
		return null;
	}
	
	/**
	 * Handles message 2207. It stores the passive cap, rebuilds the known list from id, name and
	 * maximum level, then requests details for all ids with 2209. Clearing first means the lookup
	 * only finds repeats within this message.
	 */
	private void readSkillConfig(Message2 msg) {
		int i      = 0;
		maxLevel = msg.readByte();
		
		final int size = msg.readByte(); // 条数
		final short[] ids = new short[size];

		knownSkills.clear();
		
		while (i < size) {
			short skillId = msg.readShort();
			String name = msg.readString();
			short maxLevel = msg.readShort();
			
			ids[i] = skillId;

			ItemInfo skill = findKnownSkill(skillId);
			
			if (skill == null) {
				skill = new ItemInfo();
				
				skill.setId(skillId);
				skill.setName(name);
				skill.setMaxLevel(maxLevel);

				knownSkills.addLast(skill);
			} else {
				skill.setId(skillId);
				skill.setName(name);
				skill.setMaxLevel(maxLevel);
			}
			
			i++;
		}
		
		if (ids.length > 0) {
			Message2 req = NetManager2.getInstance().newServerMessage(2209);
			req.writeByte(ids.length);

			for (i = 0; i < ids.length; i++)
				req.writeShort(ids[i]);
			
			NetManager2.getInstance();
			TaskQueue.getIoQueue().submit(req);
		}
	}
	
	/**
	 * Handles message 2208. It stores the selected skill, rebuilds the passive list the same way
	 * as readSkillConfig, and requests names for the ids with 2210.
	 */
	private void readSkillCatalog(Message2 msg) {
		int i      = 0;
		
		selectedSkill = msg.readShort();
		
		final int size = msg.readByte(); // 条数
		final short[] ids = new short[size];
		
		passiveSkills.clear();
		
		while (i < size) {
			short skillId = msg.readShort();
			String name = msg.readString();
			short maxLevel = msg.readShort();
			
			ids[i] = skillId;

			ItemInfo skill = findPassiveSkill(skillId);
			
			if (skill == null) {
				skill = new ItemInfo();
				
				skill.setId(skillId);
				skill.setName(name);
				skill.setMaxLevel(maxLevel);

				passiveSkills.addLast(skill);
			} else {
				skill.setId(skillId);
				skill.setName(name);
				skill.setMaxLevel(maxLevel);
			}
			
			i++;
		}
		if (ids.length > 0) {
			if (ids.length > 0) {
				Message2 req = NetManager2.getInstance().newServerMessage(2210);
				req.writeByte(ids.length);
	
				for (i = 0; i < ids.length; i++) {
					req.writeShort(ids[i]);
				}
				
				NetManager2.getInstance();
				TaskQueue.getIoQueue().submit(req);
			}
		}
	}
	
	/**
	 * Matches on getPrice() / 100 of each passive and returns the first in the group, or null.
	 */
	public final ItemInfo findPassiveSkill(int skillId) {
		if (passiveSkills.isEmpty())
			return null;
		
		int group = skillId / 100;
		
		int i = 0;
		int s = passiveSkills.size();
		ItemInfo def;
		
		for (; i < s; i++) {
			def = (ItemInfo) passiveSkills.get(i);
			
			if (def.getPrice() / 100 == group)
				return def;
		}
		
		return null;
	}

	/**
	 * Receivers for notifyListeners, in the order they were added.
	 */
	private ArrayBackedList listeners = new ArrayBackedList();

	public final int getMaxLevel() {
		return maxLevel;
	}

	@Override
	public final void onStatus(int status) {
	}

	@Override
	public final void onOpen() {
	}

	@Override
	public final void onClose() {
	}

	@Override
	public final void onError(int i) {
	}

	/**
	 * Duplicates are not checked, so a listener added twice receives each event twice.
	 */
	public final void addListener(EngineListener l) {
		if (listeners != null) {
			listeners.addLast(l);
		}
	}
	
	/**
	 * Removes one listener. Nothing happens when the list is empty.
	 */
	public final void removeListener(EngineListener l) {
		if (listeners != null && !listeners.isEmpty()) {
			listeners.remove(l);
		}
	}
	
	@Override
	public final void onEvent(int i, Object obj) {
	}
	
	/**
	 * Level part of an id: 1203 gives 3.
	 */
	public static int getSkillLevel(int skillId) {
		return skillId % 100;
	}

	/**
	 * Group part of an id: 1203 gives 12.
	 */
	public static int getSkillGroup(int skillId) {
		return skillId / 100;
	}
	
	/**
	 * Messages waiting for execute. It is created in onSessionReady, and execute locks on it, so
	 * it must exist before execute runs.
	 */
	private ArrayBackedList pendingPackets;
	
	private StateHolder primaryHandle, secondaryHandle;
	
	/**
	 * Sends the four list requests and loads the group table from a bundled resource. It then
	 * creates the queue for execute and queues request 2435.
	 */
	@Override
	public final void onSessionReady(GameState context) {
		requestConfig();
		requestLearnable();
		requestCatalog();
		requestOwned();
		
		if (Logger.instance.isDebugEnabled())
			Logger.instance.debug(Messages.translate("SkillModule.154")).newLine();

		// The labelled block lets a non-positive row count skip the table without an error. An I/O
		// failure prints its trace and leaves the arrays as filled so far.
		load: {
			InputStream s = null;
			try {
				ResourceManager loader = ResourceManager.getInstance();
				s = loader.getResourceStream(109496913);
				DataInputStream dos = new DataInputStream(s);

				final int size = dos.readInt();
				
				if (size <= 0)
					break load;

				tableSize = size;
				
				skillGroupIds = new int[tableSize];
				skillNames = new String[tableSize];
				maxLevels = new int[tableSize];
				requiredLevels = new int[tableSize];
				requiredRanks = new int[tableSize];
				
				for(int i = 0; i < size; i++) {
					final int iPID = dos.readInt();
					
					// Each row holds a group id, a UTF name passed through the translator, and
					// three ints stored below in read order.
					final String sPName = StringTranslator.translate(dos.readUTF());
					final int iLevel = dos.readInt();
					final int iQuality = dos.readInt();
					final int iNeedUpTable = dos.readInt();
					
					skillGroupIds[i] = iPID;
					skillNames[i] = sPName;
					maxLevels[i] = iLevel;
					requiredLevels[i] = iQuality;
					requiredRanks[i] = iNeedUpTable;
				}
				
				dos.close();
				s.close();
			} catch (IOException p) {
				p.printStackTrace();
			} finally {
				if (s != null) {
					try {
						s.close();
					} catch (IOException e) {
					}
				}
			}
			
			if (Logger.instance.isDebugEnabled())
				Logger.instance.debug(Messages.translate("SkillModule.155")).newLine();
		}

		pendingPackets = new ArrayBackedList();
		
		// Request 2435 goes out through enqueue rather than the I/O task queue.
		NetManager2.getInstance().newServerMessage(2435).enqueue();
	}

	/**
	 * Finds the row for the skill's group in the resource table and returns its maximum level. It
	 * returns 0 when the table was not loaded or the group is absent.
	 */
	public final int getSkillLimit(int skillId) {
		if (skillGroupIds == null || maxLevels == null)
			return 0;
		
		final int group = skillId / 100;
		
		for (int i = 0; i < skillGroupIds.length; i++) {
			if (skillGroupIds[i] == group) {
				return i < maxLevels.length ? maxLevels[i] : 0;
			}
		}
		
		return 0;
	}
	
	/**
	 * Name from the resource row of the skill's group, or null when it is not found.
	 */
	public final String getSkillName(int skillId) {
		if (skillGroupIds == null)
			return null;
		
		final int group = skillId / 100;
		
		for (int i = 0; i < skillGroupIds.length; i++) {
			if (skillGroupIds[i] == group) {
				return i < skillNames.length ? skillNames[i] : null;
			}
		}
		
		return null;
	}
	
	/**
	 * Value from the last int column of the group's row, or 0 when it is not found.
	 */
	public final int getSkillRank(int skillId) {
		if (skillGroupIds == null || requiredRanks == null)
			return 0;
		
		final int group = skillId / 100;
		
		for (int i = 0; i < skillGroupIds.length; i++) {
			if (skillGroupIds[i] == group) {
				return i < requiredRanks.length ? requiredRanks[i] : 0;
			}
		}
		
		return 0;
	}
	
	/**
	 * Value from the middle int column of the group's row, or 0 when it is not found.
	 */
	public final int getSkillRequirement(int skillId) {
		if (skillGroupIds == null || requiredLevels == null)
			return 0;
		
		final int group = skillId / 100;
		
		for (int i = 0; i < skillGroupIds.length; i++) {
			if (skillGroupIds[i] == group) {
				return i < requiredLevels.length ? requiredLevels[i] : 0;
			}
		}
		
		return 0;
	}

	/**
	 * Posts a chat line for each learnable definition whose required level the player already
	 * meets and whose slot equals the one findEquippedIndex returns. The line names the skill and
	 * its level.
	 */
	public final void notifyAffordable() {
		byte level = GameSession.getInstance().getMainRole().getLevel();
		
		if (activeSkills == null || activeSkills.isEmpty())
			return;
		
		final int size = activeSkills.size();
		final int idx = findEquippedIndex();
		
		for (int i = 0; i < size; i++) {
			UnitStats skill = (UnitStats) activeSkills.get(i);

			if (level >= skill.getDamage()) {
				if (idx != skill.getSlot())
					continue;
				
				int smth = skill.getMaxHp() % 100;
				GameState.getGameState().getMessageBox()
				.sendChat((byte) -1, Messages.translate("SkillModule.150") + skill.getDisplayName() + Messages.translate("SkillModule.151")
										+ smth + Messages.translate("SkillModule.152"));
			}
		}
		
		// An extra hint is posted only when the player is above level 10, more than one definition
		// is learnable, and no owned skill holds a slot.
		if (level > 10 && size > 1) {
			if (idx == -1) {
				GameState.getGameState().getMessageBox().sendChat((byte) -1, Messages.translate("SkillModule.153"));
			}
		}
	}
	
	/**
	 * Looks for an active definition whose id / 100 is 0 and answers from its element type: 1
	 * gives true and 2 gives false. Other values keep the search going. No match or an empty list
	 * gives false.
	 */
	public final boolean isSkillEnabled() {
		if (activeSkills != null && !activeSkills.isEmpty()) {
			int size = activeSkills.size();
			UnitStats skill;
			
			for (int i = 0; i < size; i++) {
				skill = (UnitStats) activeSkills.get(i);
				
				if (skill.getMaxHp() / 100 == 0) {
					byte by = skill.getElementType();
					
					if (by == 1)
						return true;
					else if (by == 2)
						return false;
				}
			}
			
			return false;
		} else {
			if (Logger.instance.isDebugEnabled()) {
				Logger.instance.debug(Messages.translate("SkillModule.157")).newLine();
			}

			return false;
		}
	}

	/**
	 * Handles the answers from the confirmation windows. It returns true for the events it
	 * consumes and false for any other code.
	 */
	@Override
	public final boolean onEngineEvent(Object param, int event) {
		if (event == EVENT_CONFIRM_YES) {
			tryLearnSkill(pendingLearnId, pendingLearnValue);
			// The flag is also cleared after the call, so a confirmed attempt that fails a check
			// does not make the next attempt skip the prompt.
			confirmPending = false;
			
			return true;
		} else if (event == EVENT_CONFIRM_NO) {
			pendingLearnId = -100;
			pendingLearnValue = -100;
			confirmPending = false;
			
			return true;
		} else if (event == 55612) {
			showMessage(Messages.translate("SkillModule.146"));
			
			Message2 req = NetManager2.getInstance().newServerMessage(2213);
			
			req.writeInt(pendingSkillId);
			req.writeByte(pendingType);
			req.writeLong(pendingValue);
			
			NetManager2.getInstance();
			TaskQueue.getIoQueue().submit(req);

			return true;
		} else if (event == 665210) {
			tryLearnPassive(pendingPassiveId, pendingPassiveValue);
			
			return true;
		} else if (event == 665211) {
			awaitingConfirm = false;
			pendingPassiveId = -1000;
			pendingPassiveValue = -1000;
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Validates learning or levelling a passive against the known definition, then runs the same
	 * two-step confirmation as tryLearnSkill. The confirmed call sends request 2211 with the id
	 * and value.
	 */
	public final void tryLearnPassive(short param, long value) {
		ItemInfo tmp = findPassiveSkill(param);
		
		// The player's passive in this group is already at the cap: level 10 with the default cap
		// stops here.
		if (tmp != null && tmp.getPrice() % 100 >= maxLevel) {
			ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.98"), 
										   Messages.translate("SkillModule.99"));
			
			return;
		}

		final short skillId = param;
		final ItemInfo def = findKnownSkill(skillId);
		
		if (def == null) {
			if (Logger.instance.isErrorEnabled())
				Logger.instance.error(Messages.translate("SkillModule.100") + skillId + 
								  Messages.translate("SkillModule.101")).newLine();
			
			return;
		}

		PlayerUnit player = GameSession.getInstance().getMainRole();
		
		// getStackLimit serves as the required player level here.
		final short mind = def.getStackLimit();
		
		if (player.getLevel() < mind) {
			ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.102"), 
										   Messages.translate("SkillModule.103") + mind + Messages.translate("SkillModule.104"));
			
			return;
		}
		
		final int requiredEnergy = def.getRequiredEnergy();
		
		if (player.getHp2() + player.getEnergy() < requiredEnergy) {
			ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.105"), 
										   Messages.translate("SkillModule.106"));
			
			return;
		}

		final int requiredCost = def.getCost();
		final int energyStack = player.getGold();
		
		if ((long) (player.getPills() + energyStack) < requiredCost) {
			ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.107"), 
										   Messages.translate("SkillModule.108"));
			
			return;
		}
		
		final short[] conditions = def.getDropTable();
		
		if (conditions != null && conditions.length > 0) {
			final MeridianManager buffs = GameState.getGameState().getBuffManager();
			
			int i = 0;
			for (; i < conditions.length; i++) {
				Meridian mer = buffs.findMeridian(conditions[i]);
				
				// An absent meridian does not block here; only a meridian present at a lower level
				// does.
				if (mer != null && mer.getCode() % 100 < conditions[i] % 100) {
					ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.109"), 
												   Messages.translate("SkillModule.110") + mer.getName() + 
												   Messages.translate("SkillModule.111") + (conditions[i] % 100) + Messages.translate("SkillModule.112"));
					
					return;
				}
			}
		}
		
		// The first passing call opens a window answered by 665210 or 665211. 665210 calls back
		// into this method, which then takes the send branch.
		if (!awaitingConfirm) {
			awaitingConfirm = true;

			pendingPassiveId = skillId;
			pendingPassiveValue = value;
			
			ItemTooltipHelper.openWindow(Messages.translate("SkillModule.113"), 
										 Messages.translate("SkillModule.114") + (def.getPrice() % 100) + Messages.translate("SkillModule.115") + def.getItemName() + Messages.translate("SkillModule.116"), 
										 Messages.translate("SkillModule.117"), 665210, Messages.translate("SkillModule.118"), 665211, this);
		} else {
			awaitingConfirm = false;
			pendingPassiveId = -1000;
			pendingPassiveValue = -1000;
			
			showMessage(Messages.translate("SkillModule.119"));
			
			Message2 req = NetManager2.getInstance().newServerMessage(2211);
			
			req.writeShort(skillId);
			req.writeLong(value);
			
			NetManager2.getInstance();
			TaskQueue.getIoQueue().submit(req);
		}
	}

	/**
	 * Handles one queued message per call. The primary handle reads it as a learn result and the
	 * secondary handle as a passive-learn result; either way the message is then released. It
	 * returns true while messages remain, and false when the queue was empty or the handle matches
	 * neither.
	 */
	@Override
	public final boolean execute(StateHolder vessel) {
		boolean fuckup = false;
		
		if (vessel == primaryHandle) {
			synchronized (pendingPackets) {
				if (pendingPackets == null || pendingPackets.isEmpty())
					return false;

				Message2 msg = (Message2) pendingPackets.removeAt(0);
				
				this.readLearnResult(msg);
				
				msg.release();
			}
			
			synchronized (pendingPackets) {
				fuckup = !pendingPackets.isEmpty();
			}
		} else if (vessel == secondaryHandle) {
			synchronized (pendingPackets) {
				if (pendingPackets == null || pendingPackets.isEmpty())
					return false;

				Message2 msg = (Message2) pendingPackets.removeAt(0);
				
				this.readPassiveLearn(msg);
				
				msg.release();
			}
			
			synchronized (pendingPackets) {
				fuckup = !pendingPackets.isEmpty();
			}
		}
		
		return fuckup;
	}

	/**
	 * Shows the busy dialog and sends request 2212. The reply toggles selectedSkill.
	 */
	public final void toggleSkill(short param) {
		showMessage(Messages.translate("SkillModule.127"));

		Message2 req = NetManager2.getInstance().newServerMessage(2212);
		
		req.writeShort(param);
		
		NetManager2.getInstance();
		TaskQueue.getIoQueue().submit(req);
	}
	
	/**
	 * Handles the 2211 reply to a passive-learn request. On failure it shows the server's error.
	 * On success it stores points, charges the known definition's cost, and copies the definition
	 * into the player's passive entry, adding one if the group is new. It then notifies listeners
	 * of both entries and posts a chat line.
	 */
	private void readPassiveLearn(Message2 msg) {
		if (msg.getMsgId() != 2211) {
			return;
		}
		
		hideDialog();
		short id = msg.readShort();
		final boolean successful = msg.readByte() == 0;
		
		if (!successful) {
			final String err = msg.readString();
			
			ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.120"), err);
			
			return;
		}
		
		int gold = msg.readInt();
		GameSession.getInstance().getMainRole().setPoints(gold);
		
		// Below the passive cap the server appends the next level's data, which advances the known
		// definition.
		if (id % 100 < maxLevel) {
			short skillMapId = msg.readShort();
			
			final int price = msg.readInt();
			final int effect = msg.readInt();
			
			short[] medium = new short[msg.readByte()];
			
			for (int i = 0; i < medium.length; i++) {
				medium[i] = msg.readShort();
			}
			
			final byte need = msg.readByte();
			final String icon = msg.readString();
	
			ItemInfo webster = findPassiveSkill(id);
			ItemInfo known = findKnownSkill(id);
			
			final int store = GameSession.getInstance().getMainRole().getGold();
			final int pill = GameSession.getInstance().getMainRole().getPills();
			// The cost comes from the known definition before it advances, charged from pills
			// first and then gold.
			final int delta = known.getCost();

			if (pill >= delta) {
				GameSession.getInstance().getMainRole().setPills(pill - delta);
			} else {
				final int result = store - (delta - pill);
				
				GameSession.getInstance().getMainRole().setGold(result);
				GameSession.getInstance().getMainRole().setPills(0);
			}
			
			if (webster == null) {
				webster = new ItemInfo();
				passiveSkills.addLast(webster);
			}
			
			webster.setRequiredMeridians(known.getDropTable());
			webster.setMaxLevel(known.getMaxLevel());
			webster.setGrade(known.getQuality());
			webster.setId(known.getPrice());
			webster.setDescription(known.getDescription());
			webster.setCost(known.getCost());
			
			webster.setName(known.getItemName());
			webster.setRequiredEnergy(known.getRequiredEnergy());
			webster.setRequiredLevel(known.getStackLimit());
			webster.setMaxLevel(known.getMaxLevel());
			
			// The definition advances to id + 1 only while that level stays within the cap: from
			// 304 with a cap of 10 it becomes 305.
			if ((id + 1) % 100 <= maxLevel) {
				known.setId((short) (id + 1));
				known.setRequiredLevel(skillMapId);
				known.setCost(price);
				known.setRequiredEnergy(effect);
				known.setRequiredMeridians(medium);
				known.setGrade(need);
				known.setDescription(icon);
			}
			
			notifyListeners(known, EVENT_SKILL_UPDATED);
			notifyListeners(webster, EVENT_SKILL_LEARNED);
			
			GameState.getGameState().addChatLine(Messages.translate("SkillModule.124") + webster.getItemName() + 
												   "] " + (webster.getPrice() % 100) + Messages.translate("SkillModule.126"), 0xff0000);
			
			return;
		}

		// At the cap no next-level data follows. The passive entry copies the definition, and the
		// definition is not advanced.
		ItemInfo webster = findPassiveSkill(id);
		ItemInfo known = findKnownSkill(id);
		
		if (known != null) {
			if (webster == null) {
				webster = new ItemInfo();
				passiveSkills.addLast(webster);
			}
			
			final int store = GameSession.getInstance().getMainRole().getGold();
			final int pill = GameSession.getInstance().getMainRole().getPills();
			final int delta = known.getCost();

			if (pill >= delta) {
				GameSession.getInstance().getMainRole().setPills(pill - delta);
			} else {
				final int result = store - (delta - pill);
				
				GameSession.getInstance().getMainRole().setGold(result);
				GameSession.getInstance().getMainRole().setPills(0);
			}
			
			webster.setId(known.getPrice());
			webster.setRequiredLevel(known.getStackLimit());
			webster.setCost(known.getCost());
			webster.setRequiredEnergy(known.getRequiredEnergy());
			webster.setRequiredMeridians(known.getDropTable());
			webster.setDescription(known.getDescription());
			webster.setMaxLevel(known.getMaxLevel());
			
			notifyListeners(known, EVENT_SKILL_UPDATED);
			notifyListeners(webster, EVENT_SKILL_LEARNED);
			
			GameState.getGameState().addChatLine(Messages.translate("SkillModule.121") + webster.getItemName() + 
												   "] " + (webster.getPrice() % 100) + Messages.translate("SkillModule.123"), 0xff0000);
		}
	}

	/**
	 * Closes the busy dialog if it was ever created. Each reply handler calls this before reading
	 * its result.
	 */
	private void hideDialog() {
		if (dialog != null)
			dialog.dismiss();
	}

	/**
	 * Asks for the passive configuration; readSkillConfig reads the 2207 reply.
	 */
	private static void requestConfig() {
		Message2 req = NetManager2.getInstance().newServerMessage(2207);
		
		NetManager2.getInstance();
		TaskQueue.getIoQueue().submit(req);
	}

	/**
	 * Dispatches each server reply by its id. 2213, 2212, 2206 and 1792 are handled inline, the
	 * rest go to reader methods, and unknown ids are ignored.
	 */
	@Override
	public final void onMessage(Message2 msg) {
		final int opcode = msg.getMsgId();
		
		// Enhancement reply. On failure the error goes to listeners as EVENT_MESSAGE. On success
		// the stored enhancement cost is charged, and the named enhancement is unlocked on the
		// owned skill.
		if (opcode == 2213) {
			hideDialog();
			final boolean successful = msg.readByte() == 0;
			
			if (!successful) {
				final String err = msg.readString();

				if (Logger.instance.isDebugEnabled()) {
					Logger.instance.debug(Messages.translate("SkillModule.147") + err).newLine();
				}

				notifyListeners(err, EVENT_MESSAGE);
				
				return;
			}
			
			final short id = msg.readShort();
			byte type = msg.readByte();
			String name = msg.readString();
			String desp = msg.readString();
			UnitStats skill = findOwnedSkill(id);
			
			if (skill == null) {
				if (Logger.instance.isDebugEnabled()) {
					Logger.instance.debug(Messages.translate("SkillModule.148")).newLine();
				}
				notifyListeners(Messages.translate("SkillModule.149"), EVENT_MESSAGE);
				return;
			}
			
			final int store = GameSession.getInstance().getMainRole().getGold();
			final int pill = GameSession.getInstance().getMainRole().getPills();
			final int delta = upgradeCost;

			if (pill >= delta) {
				GameSession.getInstance().getMainRole().setPills(pill - delta);
			} else {
				final int result = store - (delta - pill);

				GameSession.getInstance().getMainRole().setGold(result);
				GameSession.getInstance().getMainRole().setPills(0);
			}
			// Type 1 unlocks the first enhancement; any other value unlocks the second.
			if(type==1){
				skill.setPriority((byte)1);
				skill.setFirstEnhanceName(name);
				skill.setFirstEnhanceDescription(desp);
			}else{
				skill.setSecondEnhanceUnlocked((byte)1);
				skill.setSecondEnhanceName(name);
				skill.setSecondEnhanceDescription(desp);
			}
		
			notifyListeners(skill, EVENT_SKILL_ENHANCED);
			
			return;
		}
		if(opcode==2209){
			readPassiveUpdate(msg);
		}
		 else if (opcode == 2211) {
			readPassiveLearn(msg);
		} else if (opcode == 2207) {
			readSkillConfig(msg);
		} else if (opcode == 2212) {
			hideDialog();
			
			if (msg.readByte() != 0) {
				String err = msg.readString();
				
				if (Logger.instance.isDebugEnabled()) {
					Logger.instance.debug(Messages.translate("SkillModule.128") + err).newLine();
				}
			} else {
				final short skillId = msg.readShort();

				// Selecting the skill that is already selected clears the selection to -1.
				if (selectedSkill == skillId) {
					selectedSkill = -1;
				} else {
					selectedSkill = skillId;
				}
				
				notifyListeners("" + skillId, EVENT_SKILL_REFRESH);
			}
		} else if (opcode == 2206) {
			hideDialog();
			
			if (msg.readByte() != 0) {
				String err = msg.readString();
				
				if (Logger.instance.isDebugEnabled()) {
					Logger.instance.debug(Messages.translate("SkillModule.92") + err).newLine();
				}
			} else {
				// Reset reply. The returned points are added to energy, the owned list is emptied,
				// and the learnable list is requested again; the owned list is not requested here.
				final int points = msg.readInt();
				final int energy = GameSession.getInstance().getMainRole().getEnergy() + points;
				
				GameSession.getInstance().getMainRole().setEnergy(energy);
				ownedSkills.clear();
				requestLearnable();
				GameClient.getInstance().refreshSkillPanel();
				
				ChatModule chat = GameState.getGameState().getMessageBox();
				
				if (chat != null) {
					chat.sendChat((byte) -1, Messages.translate("SkillModule.93") + points);
				}
				
				ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.94"), 
											   Messages.translate("SkillModule.95") + points);
			}
		} else if (opcode == 1791) {
			readSkillUpdate(msg);
		} else if (opcode == 2204) {
			readSkillUpdates(msg);
		} else if (opcode == 2202) {
			readOwnedSkills(msg);
		} else if (opcode == 2208) {
			readSkillCatalog(msg);
		} else if (opcode == 2210) {
			readPassiveNames(msg);
		} else if (opcode == 2201) {
			readLearnableSkills(msg);
		} else if (opcode == 2203) {
			readSkillDetails(msg);
		} else if (opcode == 2205) {
			readLearnResult(msg);
		} else if (opcode == 2218) {
			readSkillToggles(msg);
		} else if (opcode == 3140) {
			readSkillList(msg);
		} else if (opcode == 1792) {
			// On success one byte follows and is dropped.
			if (!msg.readBoolean()) {
				final String err = msg.readString();
				
				ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.1"), err);
			} else {
				msg.readByte();
			}
		}
	}

	/**
	 * Checks a group-skill upgrade locally, in order: the skill exists, the player is in a union
	 * at a high enough level, the skill is upgradable, the player's level is enough, pills plus
	 * gold cover the cost, and the prerequisites are met. Only then does it queue request 2436.
	 */
	public final void upgradeSkill(int skillId) {
		QuestInfo skill = findGroupSkill(skillId);
		
		if (skill == null) {
			ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.4"), 
										   Messages.translate("SkillModule.5") + skillId + Messages.translate("SkillModule.6"));
			
			return;
		}
		
		UnionModule union = GameState.getGameState().getTaskManager();
		
		if (!union.isJoined()) {
			ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.7"), Messages.translate("SkillModule.8"));
		} else if (union.level < skill.getRequiredUnionLevel()) {
			ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.9"), Messages.translate("SkillModule.10"));
		} else if (!skill.isUpgradable()) {
			ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.11"), Messages.translate("SkillModule.12"));
		} else if (GameSession.getInstance().getMainRole().getLevel() < skill.getRequiredLevel()) {
			ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.13"), Messages.translate("SkillModule.14"));
		} else {
			final int store = GameSession.getInstance().getMainRole().getGold();
			
			if ((long) GameSession.getInstance().getMainRole().getPills() + store < skill.getCost()) {
				ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.15"), Messages.translate("SkillModule.16"));
				
				return;
			}
			
			if (skill.hasPrerequisites()) {
				final int[] prereqs = skill.getPrerequisites();
				
				if (prereqs != null && prereqs.length > 0) {
					for (int i = 0; i < prereqs.length; i++) {
						QuestInfo prereq = findGroupSkill(prereqs[i]);
						
						// A prerequisite blocks when the level it names is above the stored level
						// of its group. A prerequisite group with no stored entry does not block.
						if (prereq != null && prereqs[i] % 100 > prereq.getQuestId() % 100) {
							ItemTooltipHelper.openOkDialog(Messages.translate("SkillModule.17"), 
														   Messages.translate("SkillModule.18") + prereq.getName() + Messages.translate("SkillModule.19")
														   + (prereqs[i] % 100) + Messages.translate("SkillModule.20"));
							
							return;
						}
					}
				}
			}
			
			Message2 req = NetManager2.getInstance().newServerMessage(2436);
			// The request carries the next level's id: upgrading 1203 sends 1204.
			req.writeInt(skillId + 1);
			req.enqueue();
		}
	}

	/**
	 * Sends request 2206 with the player's uid, only when the player owns at least one skill. The
	 * reply adds the returned points to energy.
	 */
	public final void resetSkills() {
		if (!ownedSkills.isEmpty()) {
			showMessage(Messages.translate("SkillModule.91"));
			
			Message2 req = NetManager2.getInstance().newServerMessage(2206);
			req.writeLong(GameSession.getInstance().getMainRole().getUid());
			
			NetManager2.getInstance();
			TaskQueue.getIoQueue().submit(req);
		}
	}

	/**
	 * Empties every skill list and the listeners, and restores the selection and the passive cap
	 * to their defaults. The resource table, pending choices and dialog are left as they are.
	 */
	@Override
	public final void release() {
		knownSkills.clear();
		passiveSkills.clear();
		activeSkills.clear();
		skillDefs.clear();
		listeners.clear();
		
		ownedSkills.clear();
		
		selectedSkill = -1;
		maxLevel = 10;
		
		typeCodes = null;
	}

	/**
	 * Stores the choice for request 2213. Then, only if the skill is owned, it opens one of four
	 * confirmation windows, chosen by itemType (1 or any other) and by the skill's buff or debuff
	 * type being 1. The YES button of each raises event 55612.
	 */
	public final void promptSkillUse(final int skillId, final byte itemType, final long itemValue) {
		pendingSkillId = skillId;
		pendingType = itemType;
		pendingValue = itemValue;
		
		UnitStats skill = findOwnedSkill(skillId);
		
		if (skill != null) {
			if (itemType == 1) {
				if (skill.getBuffType() == 1) {
					ItemTooltipHelper.openWindow(Messages.translate("SkillModule.130"), Messages.translate("SkillModule.131"), Messages.translate("SkillModule.132"), 55612, Messages.translate("SkillModule.133"), 1, this);
				} else {
					ItemTooltipHelper.openWindow(Messages.translate("SkillModule.134"), Messages.translate("SkillModule.135"), Messages.translate("SkillModule.136"), 55612, Messages.translate("SkillModule.137"), 1, this);
				}
			} else {
				if (skill.getDebuffType() == 1) {
					ItemTooltipHelper.openWindow(Messages.translate("SkillModule.138"), Messages.translate("SkillModule.139"), Messages.translate("SkillModule.140"), 55612, Messages.translate("SkillModule.141"), 1, this);
				} else {
					ItemTooltipHelper.openWindow(Messages.translate("SkillModule.142"), Messages.translate("SkillModule.143"), Messages.translate("SkillModule.144"), 55612, Messages.translate("SkillModule.145"), 1, this);
				}
			}
		}
	}

}
