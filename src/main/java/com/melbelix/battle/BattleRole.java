/*
 * Models one combatant on the battle screen: it wraps a game role's animation, holds the role's
 * HP, MP and status flags, and draws the body, name label, HP/MP bars, floating numbers, effect
 * animations and a speech bubble. buildBarImages fills the shared gradient images, and setState
 * must run after it, because setState copies one size set of them into the instance fields that
 * drawSelf paints. Health changes go through changeHp or setHp, which switch to a death animation
 * (at once or on the next update) and back again when HP rises above zero. bindRole attaches a
 * game role and builds a chain of mirror roles for its followers; facing and sequence changes are
 * sent to the parent as dispatched messages of kinds 1 and 2, and mirrors send their position as
 * kind 0. Effect animations started by playAction are kept in two parallel lists, and
 * setParent(AnimPlayer) drops each one when its play count runs out.
 */
package com.melbelix.battle;

import com.melbelix.client.GameClient;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.map2.TaskMarkerIcon;
import com.alveza.EngineListener;
import com.alveza.EventEngine;
import com.alveza.anim.AnimListener;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.engine.TextFont;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.ui.Insets;
import com.alveza.ui.LineBorder;
import com.alveza.o.widget.FormatView;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.util.LinkedObjectList;
import com.alveza.util.ListNode;
import com.alveza.util.Logger;
import com.alveza.util.Point2;
import com.alveza.util.Rect2;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

public final class BattleRole extends Element
  implements AnimListener, EngineListener, TaskAction
{
  /**
   * Bar images shared by every role and filled by buildBarImages: the small set is 25 by 4 pixels
   * and the big set 35 by 6. setState copies one set into hpFill, mpFill, hpTrail and mpTrail, so
   * these stay null until buildBarImages has run.
   */
  private static GameImage smallHpFill;
  private static GameImage smallMpFill;
  private static GameImage smallHpTrail;
  private static GameImage smallMpTrail;
  private static GameImage bigHpFill;
  private static GameImage bigMpFill;
  private static GameImage bigHpTrail;
  private static GameImage bigMpTrail;
  /**
   * Action type codes assigned in the static block at the end of the class; callers turn them into
   * bytes for actionNameFor, and actionIdle picks the idle sequence in setAnim, setHp and
   * onEngineEvent.
   */
  private static final Integer actionDeath;
  private static final Integer actionCast;
  private static final Integer actionHit;
  private static final Integer actionGuard;
  private static final Integer actionIdle;
  private static final Integer actionMove;
  /**
   * Trail image widths: buildBarImages makes each trail this many columns wide, with an alpha ramp
   * across the columns.
   */
  private static int smallBarHeight = 4;
  private static int bigBarHeight = 6;
  /**
   * RGB values that buildBarImages ORs with a per-column alpha to make the trail images.
   */
  private static int smallHpTrailColor = 16711680;
  private static int smallMpTrailColor = 16574737;
  private static int bigHpTrailColor = 16711680;
  private static int bigMpTrailColor = 16574737;
  /**
   * Applied as horizontal mirroring to effect animations in playAction and drawStatusIcons;
   * setHighlighted also sets focused to the opposite value.
   */
  private boolean highlighted;
  /**
   * The normal animation set aside while the death animation plays; setHp puts it back on revive,
   * and setAnim on a mirror with no HP stores the new player here instead of in anim.
   */
  private AnimPlayer savedAnim;

  /**
   * Offset at which drawSelf paints the name label, computed in setName so that the label sits
   * centred above the animation's top edge.
   */
  private int labelY;

  private int labelX;

  private boolean showLabel;

  /**
   * Vertical offset for floating texts, set in setAnim to the animation's top plus 10.
   */
  private int hudY;
  private byte sideIndex;

  /**
   * Low 48 bits hold effect flags written by setStatusBits, addStatusBits and removeStatusBits;
   * the upper 16 bits are left alone by those and changed only through addStatus and clearStatus,
   * as setState does for bit 55.
   */
  private long statusBits;

  /**
   * 1, 2 and 3 select bar colours and status text in setColorType; a viewer of type 3 suppresses
   * other roles' status text in drawNameBox.
   */
  private byte colorType;

  /**
   * Maxima for the bars; setMaxHp and setMaxMp also derive hpRate and mpRate from them.
   */
  private int maxHp;

  private int maxMp;

  private int statusTextColor;

  private int statusShadowColor;

  private int mp;

  /**
   * Values the bars currently show; drawSelf moves them toward hp and mp.
   */
  private int shownHp;

  private int shownMp;

  /**
   * Points per second that the shown value moves toward the real one: half the maximum, at least
   * 1.
   */
  private int hpRate;

  private int mpRate;

  /**
   * Time of the last setHp or setMp call, the base for the bar step in drawSelf.
   */
  private long hpTime;

  private long mpTime;

  /**
   * Read by the predicates: 0 idle, 2 walking, 3 special (big bars), 5 dead; isBusy is true for 1,
   * 3, 4 and 5.
   */
  private byte state;

  private boolean marked;

  private String name;
  /**
   * Set by setHp when the death animation must wait; update then runs playDeath.
   */
  private boolean pendingDeath;
  private boolean showHint;
  private GameImage hpFill;
  private GameImage mpFill;
  private GameImage hpTrail;
  private GameImage mpTrail;
  /**
   * Speech bubble view and its pointer icon, created on the first showBubble call.
   */
  private FormatView bubble;
  private TaskMarkerIcon marker;
  /**
   * Passed to setMirrorX of the current and saved animation and forwarded to the parent by
   * notifyChanged.
   */
  private boolean focused;
  private boolean pendingFlag;
  private String statusText;
  GameRole gameRole;
  AnimPlayer anim;
  /**
   * Battle slot of the role, packed by getId and written into the message in sendBattleInfo.
   */
  byte slotRow;
  byte slotIndex;
  BattleState battle;
  long unitId;
  long ownerId;
  public short anchorX;
  String label;
  public String tooltip;
  public String nickname;
  public boolean enabled;
  /**
   * setHp compares this point with the current position to decide whether the death animation
   * plays at once or waits for update.
   */
  public Point2 hudOffset = new Point2();

  /**
   * Clickable area in coordinates relative to the role's position; hitTest subtracts the position
   * before testing.
   */
  public Rect2 hitBox = new Rect2();

  private int labelOffset = 0;
  private short barWidth = 25;
  private short barHeight = 4;
  private short barGap = 2;
  private short labelBaseY = 5;
  /**
   * Computed once from the initial width: -25 / 2 gives -12.
   */
  private short barX = (short)(-barWidth / 2);

  private int hpColor = 16777215;

  private int mpColor = 16777215;

  private int hpBackColor = 5592405;

  private int mpBackColor = 5592405;

  boolean drawOverlay = false;

  /**
   * Starts above zero so that hasNoHp is false before the first setHp and a first setHp(0) counts
   * as a death.
   */
  private int hp = 1;

  /**
   * True until setHp handles a drop to zero HP, and true again after a revive; it also gates
   * setSequence.
   */
  private boolean alive = true;

  /**
   * Both set only by the private constructor for follower roles; child roles ignore setHp, setMp,
   * setMaxHp, setMaxMp, setName and setShowLabel and skip the HUD in drawSelf.
   */
  boolean isMirror = false;

  private boolean isChild = false;
  private boolean showBubble = false;

  /**
   * Timer that calls execute to hide the bubble; showBubble replaces it on each call.
   */
  private StateHolder bubbleTimer = null;

   int rowIndex = 0;
   private IconLabel nameLabel;
   private LinkedObjectList floatingTexts;
   /**
    * Parallel lists kept in step: each effect player has a Point2 at the same position whose
    * yCoord is the number of plays left, and -1 means it is not counted down.
    */
   private LinkedObjectList playingAnims;
   private LinkedObjectList playCounts;
   /**
    * For a mirror role, the primary role it was created for in bindRole.
    */
   private BattleRole leader;

  /**
   * Builds a primary role; the mirror constructor below sets up no name label or lists, and the
   * isChild checks in setName, setShowLabel and drawSelf keep those paths away from them.
   */
  public BattleRole()
  {
    nameLabel = new IconLabel();
    floatingTexts = new LinkedObjectList();
    playingAnims = new LinkedObjectList();
    playCounts = new LinkedObjectList();
    GameClient.getInstance().refresh();
    setShowLabel(false);
  }

  private BattleRole(BattleRole leader)
  {
    this.isChild = true;
    this.isMirror = true;
    this.leader = leader;
  }

  public static void clearStatics()
  {
  }

  /**
   * Swaps in a copy of the scene's death frames, so that each role plays its own instance, while
   * savedAnim keeps the normal animation for a revive in setHp. It runs from setHp directly or
   * later from update.
   */
  private void playDeath()
  {
    // While the state is dead, the bit-55 flag that setState raises is cleared here.
    if (isDead()) {
      clearStatus(36028797018963968L);
    }
    pendingDeath = false;
    savedAnim = anim;
    anim = BattleState.getSceneFrames().copy();
    anim.scheduleLoad();
    anim.playSequence(0, false, true);
    anim.addListener(this);
    if (Logger.instance.isDebugEnabled())
      Logger.instance.debug(new StringBuffer().append("角色死亡:").append(this).toString())
        .newLine();
  }

  /**
   * Pushes the facing flag into both animations so that the saved one matches when it comes back,
   * then tells the parent with a message of kind 1 carrying the flag.
   */
  private void notifyChanged()
  {
    anim.setMirrorX(focused);
    if (savedAnim != null) {
      savedAnim.setMirrorX(focused);
    }
    if (parent != null)
      obtain()
        .prepare(parent, (byte)1, new Boolean(focused))
        .dispatch();
  }

  /**
   * Mixes two RGB colours channel by channel as color1 * ratio + color2 * (1 - ratio), truncating
   * each part, and returns a value with no alpha. With ratio 0.5 and red channels 200 and 100 the
   * result is 100 + 50 = 150. A ratio within 0 to 1 keeps each channel within 0 to 255.
   */
  private static int blendColor(int color1, int color2, float ratio)
  {
    float invRatio = 1.0F - ratio;
    return (int)(((color1 >> 16) & 0xFF) * ratio) + (int)(((color2 >> 16) & 0xFF) * invRatio) << 16 | (int)(((color1 >> 8) & 0xFF) * ratio) + (int)(((color2 >> 8) & 0xFF) * invRatio) << 8 | (int)((color1 & 0xFF) * ratio) + (int)((color2 & 0xFF) * invRatio);
  }

  /**
   * Shifts the text by the role's x position before queueing it; drawFloatingTexts draws and later
   * removes it.
   */
  private void queueText(FloatingText text)
  {
    text.moveBy(position.xCoord);
    floatingTexts.addLast(text);
  }

  public static Integer idleAction()
  {
    return actionIdle;
  }

  /**
   * Debug-only dump of the known effect flags by name, followed by the flags in binary; it leaves
   * the role's state unchanged.
   */
  private void logStatusFlags(long flags)
  {
    if (Logger.instance.isDebugEnabled()) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(new StringBuffer().append(this).append(":").toString());
      buffer.append("effects[");
      if ((0x2 & flags) != 0L) {
        buffer.append("EFFECT_ID_ATTACK_ADD");
        buffer.append(',');
      }
      if ((0x800 & flags) != 0L) {
        buffer.append("EFFECT_ID_ATTACK_LESSEN");
        buffer.append(',');
      }
      if ((0x800 & flags) != 0L) {
        buffer.append("EFFECT_ID_ATTACK_LESSEN");
        buffer.append(',');
      }
      if ((0x8 & flags) != 0L) {
        buffer.append("EFFECT_ID_ATTACK_SPEED_ADD");
        buffer.append(',');
      }
      if ((0x8000 & flags) != 0L) {
        buffer.append("EFFECT_ID_CHANNEL");
        buffer.append(',');
      }
      if ((0x4000 & flags) != 0L) {
        buffer.append("EFFECT_ID_CLOSE_CHANNEL");
        buffer.append(',');
      }
      if ((0x10 & flags) != 0L) {
        buffer.append("EFFECT_ID_CURE");
        buffer.append(',');
      }
      if ((0x20 & flags) != 0L) {
        buffer.append("EFFECT_ID_DAMAGE_SHARE");
        buffer.append(',');
      }
      if ((0x4 & flags) != 0L) {
        buffer.append("EFFECT_ID_DEFENSE_ADD");
        buffer.append(',');
      }
      if ((0x1000 & flags) != 0L) {
        buffer.append("EFFECT_ID_DEFENSE_LESSEN");
        buffer.append(',');
      }
      if ((0x20000 & flags) != 0L) {
        buffer.append("EFFECT_ID_LESSEN_HP");
        buffer.append(',');
      }
      if ((0x40000 & flags) != 0L) {
        buffer.append("EFFECT_ID_LESSEN_MP");
        buffer.append(',');
      }
      if ((0x2000 & flags) != 0L) {
        buffer.append("EFFECT_ID_PALSY");
        buffer.append(',');
      }
      if ((0x200 & flags) != 0L) {
        buffer.append("EFFECT_ID_PALSY_REMOVE");
        buffer.append(',');
      }
      if ((0x400 & flags) != 0L) {
        buffer.append("EFFECT_ID_RELIVE");
        buffer.append(',');
      }
      if ((0x40 & flags) != 0L) {
        buffer.append("EFFECT_ID_TURN_DAMAGE");
        buffer.append(',');
      }
      if ((0x10000 & flags) != 0L) {
        buffer.append("EFFECT_ID_VIRULENCE");
        buffer.append(',');
      }
      if ((0x20000000 & flags) != 0L) {
        buffer.append("EFFECT_ID_FLEE");
        buffer.append(',');
      }
      if ((0x10000000 & flags) != 0L) {
        buffer.append("EFFECT_ID_NORMAL");
        buffer.append(',');
      }
      if ((0x40000000 & flags) != 0L) {
        buffer.append("EFFECT_ID_DEATH");
        buffer.append(',');
      }
      // Only the low 32 bits survive the int cast in the binary part.
      buffer.append(new StringBuffer().append("]:").append(Integer.toBinaryString((int)flags)).toString());
      

      Logger.instance.debug(buffer)
        .newLine();
    }
  }

  public static Integer castAction()
  {
    return actionCast;
  }

  public static Integer deathAction()
  {
    return actionDeath;
  }

  public static Integer hitAction()
  {
    return actionHit;
  }

  public static Integer guardAction()
  {
    return actionGuard;
  }

  /**
   * Returns a new Integer on every call, so compare results with equals rather than ==.
   */
  public static Integer noneAction()
  {
    return new Integer(0);
  }

  public static Integer moveAction()
  {
    return actionMove;
  }

  /**
   * Creates the shared bar images. Each fill is a horizontal gradient: column i uses ratio (25 -
   * i) / 25, so column 0 is the first colour and column 24 is 1/25 of it. All rows are equal, and
   * pixels go row by row at index row * width + column.
   */
  public static void buildBarImages()
  {
    int[] Rgb = new int[100];

    for (int i = 0; i < 25; i++) {
      float f = 1.0F * (25 - i) / 25;
      int k = blendColor(16156949, 16708866, f) | 0xFF000000;
      for (int j = 0; j < 4; j++) {
        Rgb[(j * 25 + i)] = k;
      }
    }

    smallHpFill = GameImage.loadFromPixels(Rgb, 25, 4);

    for (int i = 0; i < 25; i++) {
      float f = 1.0F * (25 - i) / 25;
      int k = blendColor(169727, 1310705, f) | 0xFF000000;
      for (int j = 0; j < 4; j++) {
        Rgb[(j * 25 + i)] = k;
      }
    }

    smallMpFill = GameImage.loadFromPixels(Rgb, 25, 4);

    // Trail images are smallBarHeight columns wide with alpha i * 255 / 4: 0, 63, 127, 191 from
    // left to right, so the trail fades in toward its right edge.
    int[] mRgb = new int[smallBarHeight * 4];

    for (int i = 0; i < smallBarHeight; i++) {
      int j = smallHpTrailColor;
      int k = i * 255 / smallBarHeight << 24 | j;
      for (int m = 0; m < 4; m++) {
        mRgb[(m * smallBarHeight + i)] = k;
      }
    }

    smallHpTrail = GameImage.loadFromPixels(mRgb, smallBarHeight, 4);

    mRgb = new int[smallBarHeight * 4];

    for (int i = 0; i < smallBarHeight; i++) {
      int j = smallMpTrailColor;
      int k = i * 255 / smallBarHeight << 24 | j;
      for (int m = 0; m < 4; m++) {
        mRgb[(m * smallBarHeight + i)] = k;
      }
    }

    smallMpTrail = GameImage.loadFromPixels(mRgb, smallBarHeight, 4);

    // Big set: 35 columns by 6 rows, 210 pixels, filled the same way as the small set.
    mRgb = new int[210];

    for (int i = 0; i < 35; i++) {
      float f = 1.0F * (35 - i) / 35;
      int k = blendColor(16156949, 16708866, f) | 0xFF000000;
      for (int j = 0; j < 6; j++) {
        mRgb[(j * 35 + i)] = k;
      }
    }

    bigHpFill = GameImage.loadFromPixels(mRgb, 35, 6);

    for (int i = 0; i < 35; i++) {
      float f = 1.0F * (35 - i) / 35;
      int k = blendColor(169727, 1310705, f) | 0xFF000000;
      for (int j = 0; j < 6; j++) {
        mRgb[(j * 35 + i)] = k;
      }
    }

    bigMpFill = GameImage.loadFromPixels(mRgb, 35, 6);

    // Big trails use six columns; for HP the alpha goes 0, 42, 85, 128, 170, 213.
    mRgb = new int[bigBarHeight * 6];

    for (int i = 0; i < bigBarHeight; i++) {
      int j = bigHpTrailColor;
      int k = i * 256 / bigBarHeight << 24 | j;
      for (int m = 0; m < 6; m++) {
        mRgb[(m * bigBarHeight + i)] = k;
      }
    }

    bigHpTrail = GameImage.loadFromPixels(mRgb, bigBarHeight, 6);

    mRgb = new int[bigBarHeight * 6];

    for (int i = 0; i < bigBarHeight; i++) {
      int j = bigMpTrailColor;
      int k = i * 255 / bigBarHeight << 24 | j;
      for (int m = 0; m < 6; m++) {
        mRgb[(m * bigBarHeight + i)] = k;
      }
    }

    bigMpTrail = GameImage.loadFromPixels(mRgb, bigBarHeight, 6);
  }

  public final boolean isRedTeam()
  {
    return colorType == 2;
  }

  /**
   * Builds the tooltip markup: HP as current/max, MP only when maxMp > 0, then a buff section and
   * a debuff section, each shown only if one of its bits is set. Only the low 48 bits are tested,
   * so the bit-55 flag never shows. Entries follow the order of the checks, not bit order.
   */
  public final String getStatusDescription()
  {
    long bits = statusBits & 0xFFFFFFFFFFFFL;
    MarkupBuilder builder = new MarkupBuilder();
    builder.appendColor(16777215);
    builder.appendObject((Object) new StringBuffer().append(hp).append("/").append(maxHp)
      .toString());
    builder.appendNewline();
    if (maxMp > 0) {
      builder.appendObject((Object) new StringBuffer().append(mp).append("/").append(maxMp)
        .toString());
      builder.appendNewline();
    }
    builder.appendColorEnd();

    // Buff section: a header and one translated entry per set bit, added to the result only if
    // hasBuffs ends up true.
    MarkupBuilder buffBuilder = new MarkupBuilder();
    buffBuilder.appendColor(65280);
    buffBuilder.appendObject((Object) Messages.translate("BattleRole.48"));

    boolean hasBuffs = false;
    if ((0x80 & bits) != 0L) {
      hasBuffs = true;
      buffBuilder.appendObject((Object) Messages.translate("BattleRole.49"));
    }
    if ((0x100 & bits) != 0L) {
      hasBuffs = true;
      buffBuilder.appendObject((Object) Messages.translate("BattleRole.50"));
    }

    if ((0x20000 & bits) != 0L) {
      hasBuffs = true;
      buffBuilder.appendObject((Object) Messages.translate("BattleRole.51"));
    }
    if ((0x40000 & bits) != 0L) {
      hasBuffs = true;
      buffBuilder.appendObject((Object) Messages.translate("BattleRole.52"));
    }

    if ((0x2 & bits) != 0L) {
      hasBuffs = true;
      buffBuilder.appendObject((Object) Messages.translate("BattleRole.53"));
    }
    if ((0x8 & bits) != 0L) {
      hasBuffs = true;
      buffBuilder.appendObject((Object) Messages.translate("BattleRole.54"));
    }

    if ((0x10 & bits) != 0L) {
      hasBuffs = true;
      buffBuilder.appendObject((Object) Messages.translate("BattleRole.55"));
    }
    if ((0x20 & bits) != 0L) {
      hasBuffs = true;
      buffBuilder.appendObject((Object) Messages.translate("BattleRole.56"));
    }

    if ((0x4 & bits) != 0L) {
      hasBuffs = true;
      buffBuilder.appendObject((Object) Messages.translate("BattleRole.57"));
    }
    if ((0x40 & bits) != 0L) {
      hasBuffs = true;
      buffBuilder.appendObject((Object) Messages.translate("BattleRole.58"));
    }

    if ((0x80000 & bits) != 0L) {
      hasBuffs = true;
      buffBuilder.appendObject((Object) Messages.translate("BattleRole.59"));
    }

    if ((0x100000 & bits) != 0L) {
      hasBuffs = true;
      buffBuilder.appendObject((Object) Messages.translate("BattleRole.60"));
    }

    if ((0x2000000000L & bits) != 0L) {
      hasBuffs = true;
      buffBuilder.appendObject((Object) Messages.translate("BattleRole.61"));
    }

    if ((0x200000 & bits) != 0L) {
      hasBuffs = true;
      buffBuilder.appendObject((Object) Messages.translate("BattleRole.62"));
    }
    if ((0x400000 & bits) != 0L) {
      hasBuffs = true;
      buffBuilder.appendObject((Object) Messages.translate("BattleRole.63"));
    }

    if ((0x800000 & bits) != 0L) {
      hasBuffs = true;
      buffBuilder.appendObject((Object) Messages.translate("BattleRole.64"));
    }

    if ((0x200 & bits) != 0L) {
      hasBuffs = true;
      buffBuilder.appendObject((Object) Messages.translate("BattleRole.65"));
    }

    if ((0x1000000 & bits) != 0L) {
      hasBuffs = true;
      buffBuilder.appendObject((Object) Messages.translate("BattleRole.66"));
    }
    buffBuilder.appendColorEnd();

    if (hasBuffs) {
      builder.appendObject((Object) buffBuilder.build());
    }
    // Debuff section, built the same way; 0x2000 and 0x10000 are the bits that logStatusFlags
    // names PALSY and VIRULENCE.
    MarkupBuilder debuffBuilder = new MarkupBuilder();
    debuffBuilder.appendColor(16711680);
    debuffBuilder.appendObject((Object) Messages.translate("BattleRole.67"));
    boolean hasDebuffs = false;

    if ((0x80000000L & bits) != 0L) {
      hasDebuffs = true;
      debuffBuilder.appendObject((Object) Messages.translate("BattleRole.68"));
    }
    if ((0x100000000L & bits) != 0L) {
      hasDebuffs = true;
      debuffBuilder.appendObject((Object) Messages.translate("BattleRole.69"));
    }
    if ((0x200000000L & bits) != 0L) {
      hasDebuffs = true;
      debuffBuilder.appendObject((Object) Messages.translate("BattleRole.70"));
    }

    if ((0x400000000L & bits) != 0L) {
      hasDebuffs = true;
      debuffBuilder.appendObject((Object) Messages.translate("BattleRole.71"));
    }

    if ((0x1 & bits) != 0L) {
      hasDebuffs = true;
      debuffBuilder.appendObject((Object) Messages.translate("BattleRole.72"));
    }
    if ((0x10000 & bits) != 0L) {
      hasDebuffs = true;
      debuffBuilder.appendObject((Object) Messages.translate("BattleRole.73"));
    }
    if ((0x2000 & bits) != 0L) {
      hasDebuffs = true;
      debuffBuilder.appendObject((Object) Messages.translate("BattleRole.74"));
    }
    if ((0x1000 & bits) != 0L) {
      hasDebuffs = true;
      debuffBuilder.appendObject((Object) Messages.translate("BattleRole.75"));
    }
    if ((0x4000 & bits) != 0L) {
      hasDebuffs = true;
      debuffBuilder.appendObject((Object) Messages.translate("BattleRole.76"));
    }
    if ((0x8000 & bits) != 0L) {
      hasDebuffs = true;
      debuffBuilder.appendObject((Object) Messages.translate("BattleRole.77"));
    }
    if ((0x800 & bits) != 0L) {
      hasDebuffs = true;
      debuffBuilder.appendObject((Object) Messages.translate("BattleRole.78"));
    }
    if ((0x2000000 & bits) != 0L) {
      hasDebuffs = true;
      debuffBuilder.appendObject((Object) Messages.translate("BattleRole.79"));
    }
    debuffBuilder.appendColorEnd();
    if (hasDebuffs) {
      builder.appendObject((Object) debuffBuilder.build());
    }
    // With no buff and no debuff bit set, a single fallback text follows the HP/MP lines.
    if ((!hasBuffs) && (!hasDebuffs)) {
      builder.appendObject((Object) Messages.translate("BattleRole.80"));
    }
    return builder.build();
  }

  public final boolean isIdle()
  {
    return state == 0;
  }

  public final boolean isWalking()
  {
    return state == 2;
  }

  public final boolean isDead()
  {
    return state == 5;
  }

  /**
   * True for states 1, 3, 4 and 5; false for 0, 2 and any other value.
   */
  public final boolean isBusy()
  {
    return (state == 1) || (isSpecial()) || (state == 4) || (isDead());
  }

  public final boolean isSpecial()
  {
    return state == 3;
  }

  public final void clearPendingFlag()
  {
    pendingFlag = false;
  }

  public final boolean hasPendingFlag() {
    return pendingFlag;
  }

  public final String getName() {
    return name;
  }

  /**
   * State 3 switches to the 35 by 6 bar images, every other state to the 25 by 4 ones. Afterwards
   * the bit-55 flag is rebuilt so that it is set exactly when the new state is 5.
   */
  public final void setState(byte newState) {
    state = newState;
    if (newState == 3) {
      barHeight = 6;
      barWidth = 35;
      hpFill = bigHpFill;
      mpFill = bigMpFill;
      hpTrail = bigHpTrail;
      mpTrail = bigMpTrail;
    } else {
      barHeight = 4;
      barWidth = 25;
      hpFill = smallHpFill;
      mpFill = smallMpFill;
      hpTrail = smallHpTrail;
      mpTrail = smallMpTrail;
    }

    clearStatus(36028797018963968L);
    if (isDead())
      addStatus(36028797018963968L);
  }

  /**
   * Applies a relative HP change and shows it as floating text. Kind 1 picks text type 1 for gains
   * and 0 otherwise and starts the battle's countdown animation; other kinds use 2 for gains and 3
   * otherwise. The new HP is clamped to 0..maxHp: with hp 30 and maxHp 100, -50 gives 0 and +90
   * gives 100. The text shows the raw amount, not the clamped change.
   */
  public final void changeHp(byte kind, int amount)
  {
    int textType;
    if (kind == 1) {
      textType = amount > 0 ? 1 : 0;
      battle.startCountdownAnim();
    }
    else {
      textType = amount > 0 ? 2 : 3;
    }

    int newHp = hp + amount;
    if (newHp > maxHp) {
      newHp = maxHp;
    }
    else if (newHp < 0) {
      newHp = 0;
    }

    setHp(newHp);

    FloatingText text = new FloatingText();
    if (kind == 1)
      text.showNumberWithSuffix((byte)textType, amount, 1);
    else if (kind == 2)
      text.showNumberWithSuffix((byte)textType, amount, 0);
    else {
      text.showNumber((byte)textType, amount);
    }
    queueText(text);
  }

  /**
   * Ignored on child roles. It also passes the value to the game role's setPower and sets hpRate:
   * maxHp 100 gives 50 points per second, and maxHp 1 gives 0, which is raised to 1.
   */
  public final void setMaxHp(int value) {
    if (!isChild) {
      maxHp = value;
      if (gameRole != null) {
        gameRole.setPower(value);
      }
      hpRate = (value / 2);
      if (hpRate <= 0)
        hpRate = 1;
    }
  }

  /**
   * A primary role moves its parent along with itself; a mirror instead dispatches a kind-0
   * message with the new point to its parent.
   */
  @Override
  public final void setPosition(int x, int y)
  {
    super.setPosition(x, y);
    if (isMirror) {
      if (parent != null)
        obtain()
          .prepare(parent, (byte)0, new Point2(x, y))
          .dispatch();
    }
    else if (parent != null)
      parent.setPosition(x, y);
  }

  public final void setBounds(int x, int y, int width, int height)
  {
    hitBox.set(x, y, width, height);
  }

  @Override
  public final void onBoundsChanged(int value1, int value2, int value3, int value4, int value5, int value6, int value7, int value8)
  {
  }

  /**
   * Replaces the low 48 status bits with those of the argument and keeps the upper 16; the
   * constant is the mask of those upper bits. With bit 55 and 0x2 set, setStatusBits(0x2000)
   * leaves bit 55 and 0x2000.
   */
  public final void setStatusBits(long bits) {
    statusBits &= -281474976710656L;
    statusBits = (bits & 0xFFFFFFFFFFFFL | statusBits);

    logStatusFlags(statusBits & 0xFFFFFFFFFFFFL);
  }

  /**
   * Detaches a previous Hero (unbind and deactivate its animation), then adopts the new role's
   * animation and name. setAnim runs before setName because setName reads the animation's bounds.
   * A role whose animation is the shared GameState resource must be a Hero, since it is cast
   * without a check. A null role clears gameRole and keeps the old animation and name.
   */
  public final void bindRole(GameRole role)
  {
    if ((gameRole != null) && ((gameRole instanceof Hero))) {
      Hero oldHero = (Hero)gameRole;
      oldHero.unbindRole(this);
      oldHero.getAnimation().setActive(false);
    }
    gameRole = role;
    if (gameRole != null) {
      if (gameRole.getAnimation() == GameState.getResources()) {
        Hero hero = (Hero)gameRole;
        hero.refreshSprite();
        hero.restoreEquipment();
      }

      AnimPlayer roleAnim = role.getAnimation();
      roleAnim.setActive(true);
      String roleName = role.getName();
      setAnim(roleAnim);
      setName(roleName);

      if ((gameRole instanceof Hero)) {
        ((Hero)gameRole).bindRole(this);
      }
      GameRole follower = role.getParent();
      BattleRole last = this;

      // every follower of the role gets a mirror role chained behind the previous one
      while (follower != null) {
        // Each mirror gets the primary's role as target, which actionNameFor casts to Hero, and
        // the follower's own animation.
        BattleRole mirror = new BattleRole(this);
        mirror.target = role;
        mirror.gameRole = follower;
        mirror.anim = follower.getAnimation();
        last.setParent(mirror);
        follower = follower.getParent();
        last = mirror;
      }
    }
  }

  /**
   * Receives an animation player. For this role's own animation at zero HP it starts sequence 1 at
   * once; for a tracked effect it uses the matching play counter. A count of 2 reaches 0 on the
   * second call and the effect is dropped; a count of 0 becomes -1 on the first call and is
   * dropped as well.
   */
  @Override
  public final void setParent(AnimPlayer player)
  {
    if ((player == anim) && 
      (hp <= 0)) {
      anim.playSequenceNow(1);
    }
    int found = -1;
    int cursor = 0;
    ListNode sentinel = playingAnims.getSentinel();
    ListNode node = sentinel.getPrev();
    while (node != sentinel) {
      AnimPlayer playing = (AnimPlayer)node.getValue();
      node = node.getPrev();

      if (playing == player) {
        found = cursor;

        break;
      }

      cursor++;
    }

    // counts down the remaining plays of the effect and drops it when none are left
    if (found != -1) {
      Point2 counter = (Point2)playCounts.get(found);
      if (counter.yCoord != -1) {
        counter.yCoord -= 1;
        if (counter.yCoord <= 0) {
          playingAnims.removeAt(found);
          playCounts.removeAt(found);
        }
      }
    }
  }

  public final void playAction(AnimPlayer player, String action, int count)
  {
    // The named action is looked up on the player, and a null name gives sequence 0. A result
    // of -1 is logged and nothing is tracked.
    int sequence = action != null ? player.findSequence(action) : 0;
    if (sequence == -1) {
      if (Logger.instance.isDebugEnabled())
        Logger.instance.debug(new StringBuffer().append("没有找到动作：").append(action).toString())
          .newLine();
    }
    else {
      // xCoord is not read here; yCoord is the play count that setParent counts down.
      Point2 counter = new Point2();
      counter.xCoord = -1;
      counter.yCoord = count;

      // Registering this role as listener lets setParent count this player's plays; mirroring
      // follows highlighted.
      player.addListener(this);
      player.playSequenceNow(sequence);
      player.setMirrorX(highlighted);
      player.play();
      playingAnims.addLast(player);
      playCounts.addLast(counter);
    }
  }

  /**
   * While HP is zero or below, nothing of Element.draw runs for this role.
   */
  @Override
  public final void draw(GraphicsContext g)
  {
    if (!hasNoHp())
      super.draw(g);
  }

  /**
   * Draws statusText centred above labelBaseY with a one-pixel outline in four directions under
   * it. It is skipped for the viewer's own role and when the viewer's colorType is 3; a null
   * viewer still sees it.
   */
  public final void drawNameBox(GraphicsContext g, BattleRole viewer)
  {
    if (statusText == null) {
      return;
    }
    if ((this != viewer) && ((viewer == null) || (viewer.colorType != 3))) {

      int y = labelBaseY - g.getFont().getHeight() - 1;
      int x = -g.getFont().stringWidth(statusText) >> 1;

      g.setColor(statusShadowColor);
      g.drawString(statusText, x + 1, y);
      g.drawString(statusText, x - 1, y);
      g.drawString(statusText, x, y + 1);
      g.drawString(statusText, x, y - 1);
      g.setColor(statusTextColor);
      g.drawString(statusText, x, y);
    }
  }

  /**
   * Ignored on child roles. It needs anim set, since the label is placed centred above the
   * animation's top edge, lifted by labelOffset and the label's height.
   */
  public final void setName(String newName) {
    if (!isChild) {
      name = newName;
      nameLabel.setText(newName);
      nameLabel.setActionId(nameLabel.getPreferredSize().cellX);
      labelY = (anim.getBoundsTop() - labelOffset - nameLabel.getHeight());
      labelX = (-nameLabel.getWidth() >> 1);
    }
  }

  public final void setShowLabel(boolean show) {
    if (!isChild)
      showLabel = show;
  }

  /**
   * Called by bubbleTimer once its time is up; it hides the bubble but keeps the view for reuse.
   */
  @Override
  public final boolean execute(StateHolder timer)
  {
    showBubble = false;
    return false;
  }

  /**
   * Reacts only to Hero sources. Event 60001 deactivates the animation being shown (the saved one
   * while dead) and adopts the hero's current animation; event 60002 restarts the idle sequence.
   */
  @Override
  public final boolean onEngineEvent(Object source, int eventId)
  {
    if ((source instanceof Hero))
      if (eventId == 60001) {
        if ((hasNoHp()) && (savedAnim != null)) {
          savedAnim.setActive(false);
        } else {
          anim.setActive(false);
        }
        AnimPlayer heroAnim = ((Hero)source).getAnimation();
        heroAnim.setActive(true);
        setAnim(heroAnim);
      } else if (60002 == eventId) {
        String action = actionNameFor(actionIdle.byteValue());
        anim.playSequenceNow(anim.findSequence(action));
      }
    return false;
  }

  /**
   * Turns the action type into a name with actionNameFor, the name into a sequence index, and
   * returns that sequence's length.
   */
  public final int getSequenceLength(byte actionType) {
    return getSequenceLength(actionNameFor(actionType));
  }

  public final int getSequenceLength(String action) {
    return anim.getSequenceLength(anim.findSequence(action));
  }

  public final GameRole getGameRole() {
    return gameRole;
  }

  /**
   * Same as setMaxHp for MP, passing the value to the game role's setSpeed.
   */
  public final void setMaxMp(int value) {
    if (!isChild) {
      maxMp = value;
      if (gameRole != null) {
        gameRole.setSpeed(value);
      }
      mpRate = (value / 2);
      if (mpRate <= 0)
        mpRate = 1;
    }
  }

  /**
   * ORs in the low 48 bits of the argument and clears nothing.
   */
  public final void addStatusBits(long bits)
  {
    statusBits = (bits & 0xFFFFFFFFFFFFL | statusBits);

    logStatusFlags(statusBits & 0xFFFFFFFFFFFFL);
  }

  @Override
  public final void onStopped(AnimPlayer player)
  {
  }

  /**
   * Paints in layers: the death layer while dead, the shadow setting and body, then for primary
   * roles only the name label and the bars.
   */
  @Override
  public final void drawSelf(GraphicsContext g) {
    if (isDead()) {
      BattleState.getDeathLayer().draw(g);
    }
    if (!isChild) {
      GameRole.setShadowRenderer(g);
    }
    if (anim != null) {
      anim.draw(g);
    }

    if (!isChild)
    {
      if (showLabel) {
        g.translate(labelX, labelY);
        nameLabel.onPaint(g);
        g.translate(-labelX, -labelY);
      }

      long now = EventEngine.currentTime();
      // The step is the time since the last setHp multiplied by the rate: with hpRate 50 and 200
      // time units elapsed, the bar moves 10 points. Overshoot is clamped to hp.
      int hpStep = (int)((now - hpTime) * hpRate / 1000L);
      if (shownHp > hp) {
        shownHp -= hpStep;
        if (shownHp < hp) {
          shownHp = hp;
        }
      }
      else if (shownHp < hp) {
        shownHp += hpStep;
        if (shownHp > hp) {
          shownHp = hp;
        }
      }
      int mpStep = (int)((now - mpTime) * mpRate / 1000L);
      if (shownMp > mp) {
        shownMp -= mpStep;
        if (shownMp < mp) {
          shownMp = mp;
        }
      }
      else if (shownMp < mp) {
        shownMp += mpStep;
        if (shownMp > mp) {
          shownMp = mp;
        }
      }

      // Fill length is shownHp * barWidth / maxHp, clamped to 0..barWidth; 40 of 100 on a 25-wide
      // bar gives 10, and maxHp 0 gives 0.
      int hpLength = maxHp == 0 ? 0 : shownHp * barWidth / maxHp;
      if (hpLength > barWidth) {
        hpLength = barWidth;
      }
      else if (hpLength < 0) {
        hpLength = 0;
      }

      // Without an MP bar, the HP bar is lowered by half its height: labelBaseY 5 and height 4
      // give y 7. With an MP bar, HP sits at 5 and MP at 5 + 2 + 4 = 11.
      int barY = labelBaseY + (maxMp <= 0 ? barHeight / 2 : 0);
      g.setColor(hpBackColor);
      g.drawLine(barX, barY, barWidth, barHeight);
      g.drawImageTransformed(hpFill, 0, 0, hpLength, barHeight, 0, barX, barY, 0);

      // The trail sits at the right end of the fill. When the fill is shorter than the trail, the
      // trail's left part is cut off: a length of 2 with a 4-wide trail draws only source columns
      // 2 and 3 at x 0.
      if (hpLength > 0) {
        int trailWidth = hpTrail.getHeight();
        int trailX = hpLength - trailWidth;
        int srcX = 0;
        if (trailX < 0) {
          trailWidth += trailX;
          srcX = -trailX;
          trailX = 0;
        }
        g.drawImageTransformed(hpTrail, srcX, 0, trailWidth, barHeight, 0, barX + trailX, barY, 0);
      }

      g.setColor(hpColor);
      // The outline reaches one pixel past the bar on each side.
      g.drawRect(barX - 1, barY, barWidth + 2, barHeight);
      barY += barGap + barHeight;

      // The MP bar is drawn only when maxMp is positive, which also keeps the division below away
      // from zero.
      if (maxMp > 0) {
        int mpLength = shownMp * barWidth / maxMp;
        if (mpLength > barWidth) {
          mpLength = barWidth;
        }
        else if (mpLength < 0) {
          mpLength = 0;
        }

        g.setColor(mpBackColor);
        g.drawLine(barX, barY, barWidth, barHeight);
        g.drawImageTransformed(mpFill, 0, 0, mpLength, barHeight, 0, barX, barY, 0);

        if (mpLength > 0) {
          int trailWidth = mpTrail.getHeight();
          int trailX = mpLength - trailWidth;
          int srcX = 0;
          if (trailX < 0) {
            trailWidth += trailX;
            srcX = -trailX;
            trailX = 0;
          }
          g.drawImageTransformed(mpTrail, srcX, 0, trailWidth, barHeight, 0, barX + trailX, barY, 0);
        }

        g.setColor(mpColor);
        g.drawRect(barX - 1, barY, barWidth + 2, barHeight);
      }
    }
  }

  /**
   * Leaves focused opposite to highlighted; notifyChanged then applies focused as mirroring.
   */
  public final void setHighlighted(boolean highlighted) {
    this.highlighted = highlighted;
    if (highlighted) {
      setFocused(false);
    } else {
      setFocused(true);
    }
  }

  public final boolean hitTest(int x, int y) {
    return hitBox.contains(x - position.xCoord, y - position.yCoord);
  }

  public final int findSequence(String action) {
    return anim.findSequence(action);
  }

  /**
   * Ignored on child roles. The value passed to the game role is mp / maxMp scaled by its speed:
   * with maxMp 80, speed 80 and mp 30 it passes 30.
   */
  public final void setMp(int value)
  {
    if (!isChild) {
      if (!isMirror) {
        shownMp = value;
      }
      mpTime = EventEngine.currentTime();
      mp = value;
      if (gameRole != null) {
        gameRole.setMp((int)(1.0D * value / maxMp * gameRole.getSpeed()));
      }
    }
  }

  /**
   * Clears the given low-48 bits and leaves the upper 16 untouched.
   */
  public final void removeStatusBits(long bits)
  {
    long masked = bits & 0xFFFFFFFFFFFFL;
    if (Logger.instance.isDebugEnabled()) {
      Logger.instance.debug("BattleRole.java").debug(":").debug("BattleRole").debug(".").debug("removeStatus").debug("():").debug(this).debug(":").debug(masked)
        .newLine();
      logStatusFlags(masked);
      System.out.println("==============");
    }
    statusBits = ~masked & statusBits;
    logStatusFlags(statusBits & 0xFFFFFFFFFFFFL);
  }

  @Override
  public final void onLoaded(AnimPlayer player)
  {
  }

  /**
   * Centres the label horizontally and places it from the animation's bounds, with a
   * four-direction outline under the text.
   */
  final void drawLabel(GraphicsContext g) {
    if ((label != null) && (label.length() != 0)) {
      TextFont font = g.getFont();
      int x = -font.stringWidth(label) >> 1;
      int y = anim.getBoundsTop() + (anim.getBoundsBottom() >> 1) - font.getHeight();
      g.setColor(16711935);
      g.drawString(label, x + 1, y);
      g.drawString(label, x - 1, y);
      g.drawString(label, x, y + 1);
      g.drawString(label, x, y - 1);
      g.setColor(16776960);
      g.drawString(label, x, y);
    }
  }

  public final void setShowHint(boolean show)
  {
    showHint = show;
  }

  public final boolean isFocused() {
    return focused;
  }

  public final boolean hasAction(byte actionType) {
    return anim.findSequence(actionNameFor(actionType)) != -1;
  }

  /**
   * Busy states use the default action table and walking uses the alternate table; otherwise the
   * name comes from the hero itself, which for a child role is target as set in bindRole. Each
   * call prints the state and the result to standard output.
   */
  final String actionNameFor(byte actionType) {
    String action;
    if (isBusy()) {
      action = GameRole.getDefaultAction(actionType);
    }
    else if (isWalking()) {
      action = GameRole.getDefaultActionAlt(actionType);
    } else {
      action = GameRole.actionNameOf(isChild ? (Hero)target : (Hero)gameRole, actionType);
    }

    System.out.println(new StringBuffer().append("type=").append(state).append(",actionType=").append(actionType).append(",action=").append(action).toString());
    return action;
  }

  /**
   * Runs a death that setHp deferred because the role was not at hudOffset.
   */
  @Override
  public final void update()
  {
    super.update();
    if (pendingDeath)
      playDeath();
  }

  /**
   * Ignored on child roles. It forwards the value to the game role scaled by its power. A drop to
   * zero or below while alive plays the death animation at once if the role stands at hudOffset,
   * and otherwise defers it. A rise from zero or below to a positive value restores savedAnim and
   * its idle sequence. Any other change returns before notifyChanged.
   */
  public final void setHp(int value)
  {
    if (!isChild) {
      if (!isMirror) {
        shownHp = value;
      }
      hpTime = EventEngine.currentTime();
      int oldHp = hp;

      hp = value;
      if (gameRole != null) {
        gameRole.setHp((int)(1.0D * value / maxHp * gameRole.getPower()));
      }
      if ((alive) && (value <= 0)) {
        // otherwise the death animation waits for the next update()
        if (hudOffset.matches(position.xCoord, position.yCoord))
          playDeath();
        else {
          pendingDeath = true;
        }
        alive = false;
      } else {
        if ((oldHp > 0) || (value <= 0) || (savedAnim == null)) {
          return;
        }
        alive = true;
        anim = savedAnim;
        savedAnim = null;
        int sequence = anim.findSequence(actionNameFor(actionIdle.byteValue()));
        anim.playSequenceNow(sequence);
        if (Logger.instance.isDebugEnabled())
          Logger.instance.debug(new StringBuffer().append("角色复活:").append(this).toString())
            .newLine();
      }
      notifyChanged();
    }
  }

  /**
   * ORs in any bits, including the upper 16 that the *StatusBits methods leave alone.
   */
  public final void addStatus(long bits) {
    statusBits |= bits;
  }

  /**
   * A mirror with no HP keeps the death animation on screen and stores the new player as
   * savedAnim. The idle sequence starts if the player has one, and hudY follows the player's top
   * edge.
   */
  public final void setAnim(AnimPlayer player) {
    if (isMirror) {
      if (hp <= 0) {
        savedAnim = player;
      }
      else anim = player; 
    }
    else
    {
      anim = player;
    }
    if (player != null) {
      int sequence = player.findSequence(actionNameFor(actionIdle.byteValue()));

      if (sequence != -1) {
        player.playSequenceNow(sequence);
      }
      hudY = (player.getBoundsTop() + 10);
    }
    notifyChanged();
  }

  /**
   * Centres the bubble above the animation and keeps it on screen. When it is pushed inward, the
   * marker's offset follows the role: at x 20 a 100-wide bubble would start at -30, so it moves to
   * 0 and the marker sits at 20. Drawing is translated relative to the role's position.
   */
  final void drawBubble(GraphicsContext g) {
    if ((bubble == null) || (!showBubble)) {
      return;
    }
    int top = 0; int left = 0;
    if (anim != null) {
      top = position.yCoord - anim.getBoundsBottom() - bubble.getHeight();
      left = position.xCoord - (bubble.getWidth() >> 1);
      g.setColor(16711680);
    }

    if (left < 0) {
      left = 0;
      marker.xOffset = (short)position.xCoord;
    }
    if (left + bubble.getWidth() > GameEngine.getInstance().getWidth()) {
      left = GameEngine.getInstance().getWidth() - bubble.getWidth();
      marker.xOffset = (short)(position.xCoord - left);
    }
    int dx = left - position.xCoord;
    int dy = top - position.yCoord;
    g.translate(dx, dy);
    bubble.onPaint(g);
    g.translate(-dx, -dy);
  }

  /**
   * Going through setSequence means a dead role ignores the call and the parent is told about the
   * change.
   */
  public final void setActionByName(String action)
  {
    setSequence(anim.findSequence(action));
  }

  public final void setDrawOverlay(boolean draw) {
    drawOverlay = draw;
    setShowLabel(draw);
  }

  public final void setSideIndex(byte index) {
    sideIndex = index;
  }

  /**
   * Clamps MP to 0..maxMp before setMp, so with maxMp 0 any gain ends at 0; the text shows the raw
   * amount as type 4.
   */
  public final void changeMp(int amount) {
    int newMp = mp + amount;
    if (newMp > maxMp)
      newMp = maxMp;
    else if (newMp < 0) {
      newMp = 0;
    }
    setMp(newMp);
    FloatingText text = new FloatingText();
    text.showNumber((byte)4, amount);
    queueText(text);
  }

  /**
   * XOR with all ones inverts the argument, so this clears exactly the given bits anywhere in the
   * 64.
   */
  public final void clearStatus(long bits) {
    statusBits &= (bits ^ 0xFFFFFFFFFFFFFFFFL);
  }

  final void drawTip(GraphicsContext g)
  {
    if (showHint)
      battle.tipLayer.draw(g);
  }

  /**
   * A null text is ignored and leaves any current bubble as it is. The view is built on first use,
   * wrapping at two thirds of the screen width.
   */
  public final void showBubble(String text)
  {
    if (text == null) {
      return;
    }
    if (bubble == null) {
      bubble = new FormatView();
      bubble.setComponentId(1386045);
      bubble.setWordWrap(true);
      bubble.setMaxWidth(GameEngine.getInstance().getWidth() * 2 / 3);
      marker = new TaskMarkerIcon();
      bubble.setAllOverlays(marker);
      bubble.setPinned(true);

      LineBorder border = new LineBorder(0);
      border.setFilled(false);
      border.setInsets(new Insets(5, 5, 10, 5));
      bubble.setBorder(border);
    }
    bubble.setText(text);
    bubble.setComponentId(bubble.getComponentId());
    showBubble = true;

    if (bubbleTimer == null) {
      bubbleTimer = new StateHolder(this, 6000);
      TaskQueue.getGameQueue().submit(bubbleTimer);
    } else {
      // Stops the old timer so that it cannot hide the new text early, then starts a fresh 6000
      // timer.
      bubbleTimer.stopIfRunning();
      bubbleTimer = new StateHolder(this, 6000);
      TaskQueue.getGameQueue().submit(bubbleTimer);
    }
  }

  public final void setFocused(boolean focused) {
    this.focused = focused;
    notifyChanged();
  }

  /**
   * Types 1, 2 and 3 set the bar colours and a translated status text; any other type clears
   * statusText, so drawNameBox draws nothing, and resets the bar colours.
   */
  public final void setColorType(byte type) {
    colorType = type;
    if (type == 2) {
      mpColor = 16711680;
      hpColor = 16711680;
      statusText = Messages.translate("BattleRole.43");
      statusTextColor = 16711680;
      statusShadowColor = 0;
    } else if (type == 1) {
      mpColor = 65280;
      hpColor = 65280;
      statusText = Messages.translate("BattleRole.44");
      statusTextColor = 65280;
      statusShadowColor = 0;
    } else if (type == 3) {
      mpColor = 16777215;
      hpColor = 16777215;
      statusText = Messages.translate("BattleRole.45");
      statusTextColor = 16776960;
      statusShadowColor = 0;
    } else {
      statusText = null;
      mpColor = 16777215;
      hpColor = 16777215;
    }
  }

  /**
   * Does nothing once the role has died; otherwise it also sends the sequence to the parent as a
   * kind-2 message.
   */
  public final void setSequence(int sequence) {
    if (alive) {
      anim.playSequenceNow(sequence);
      if (parent != null)
        obtain()
          .prepare(parent, (byte)2, new Integer(sequence))
          .dispatch();
    }
  }

  /**
   * Draws every tracked effect; entries leave the list only in setParent(AnimPlayer).
   */
  final void drawAnims(GraphicsContext g)
  {
    ListNode sentinel = playingAnims.getSentinel();
    ListNode node = sentinel.getPrev();

    while (node != sentinel) {
      AnimPlayer player = (AnimPlayer)node.getValue();
      node = node.getPrev();

      player.draw(g);
    }
  }

  /**
   * Message 1607 carries the acting role's row and index, then this role's row and index, then the
   * text, with null sent as an empty string.
   */
  public final void sendBattleInfo(String text) {
    Message2 message = NetManager2.getInstance().newServerMessage(1607);
    BattleRole current = battle.getCurrentRole();
    message.writeByte(current.slotRow);
    message.writeByte(current.slotIndex);
    message.writeByte(slotRow);
    message.writeByte(slotIndex);
    message.writeString(text == null ? "" : text);
    message.enqueue();
  }

  public final void setPendingFlag(boolean flag) {
    pendingFlag = flag;
  }

  public final boolean isHighlighted()
  {
    return highlighted;
  }

  /**
   * Shows the hover effect while highlighted and the normal effect otherwise, and only when
   * drawOverlay is on.
   */
  final void drawOverlayEffect(GraphicsContext g) {
    if (!drawOverlay)
      return;
    if (highlighted)
      battle.hoverEffect.draw(g);
    else
      battle.normalEffect.draw(g);
  }

  final void setLabel(String text)
  {
    label = text;
  }

  public final boolean isDrawOverlay() {
    return drawOverlay;
  }

  public final int getHp() {
    return hp;
  }

  /**
   * Walks the queued texts, unlinking finished ones after taking the next node, so removal does
   * not break the walk. Each glyph is drawn whole when it has no clip rectangle and clipped
   * otherwise. The hudY shift is undone at the end.
   */
  final void drawFloatingTexts(GraphicsContext g) {
    if (floatingTexts.isEmpty()) {
      return;
    }
    g.translate(0, hudY);
    ListNode sentinel = floatingTexts.getSentinel();
    ListNode node = sentinel.getPrev();

    while (node != sentinel) {
      FloatingText text = (FloatingText)node.getValue();

      if (text.isFinished()) {
        ListNode next = node.getPrev();
        floatingTexts.unlink(node);

        node = next; continue;
      }

      text.update();

      for (int i = 0; i < text.chars.length; i++) {
        byte glyph = text.chars[i];
        Rect2 clip = FloatingText.glyphs[glyph];
        GameImage image = FloatingText.fonts[glyph];

        if (clip == null)
          g.drawImage(image, text.xs[i], text.ys[i], 0);
        else {
          g.drawImageTransformed(image, clip.x, clip.y, clip.width, clip.height, 0, text.xs[i], text.ys[i], 0);
        }
      }

      node = node.getPrev();
    }

    g.translate(0, -hudY);
  }

  public final int getMaxHp() {
    return maxHp;
  }

  /**
   * Draws battle effect i for each mask in BattleState.statusMasks that shares a bit with
   * statusBits.
   */
  public final void drawStatusIcons(GraphicsContext g) {
    int count = BattleState.statusMasks.length;
    for (int i = 0; i < count; i++)
      if ((BattleState.statusMasks[i] & statusBits) != 0L) {
        AnimPlayer effect = battle.getEffectAt(i);

        if (effect != null) {
          effect.setMirrorX(highlighted);
          effect.draw(g);
        }
      }
  }

  public final int getMp()
  {
    return mp;
  }

  public final byte getSideIndex() {
    return sideIndex;
  }

  public final long getStatusBits() {
    return statusBits;
  }

  /** The role's position in the battle: side * 8 + index. */
  public final byte getId() {
    // Row 1 and index 3 give 11; an index of 8 or more would spill into the row bits.
    return (byte)(slotRow << 3 | slotIndex);
  }

  /** On the player's side. */
  public final boolean isFront() {
    return slotRow == 1;
  }

  /** Paralysed (EFFECT_ID_PALSY): the role cannot act this round. */
  public final boolean isLocked() {
    return (statusBits & 0x2000L) != 0L;
  }

  public final void markDirty()
  {
    marked = true;
  }

  public final void showHealText() {
    FloatingText text = new FloatingText();
    text.showHeal();
    queueText(text);
  }

  public final void showMissText() {
    FloatingText text = new FloatingText();
    text.showMiss();
    queueText(text);
  }

  public final void loadAnim() {
    if (anim != null)
      anim.scheduleLoad();
  }

  @Override
  public final String toString()
  {
    // The "type" field in this debug text is state.
    return new StringBuffer().append(name).append("[hp:").append(hp).append(",mp:").append(mp).append(",sPos:").append(slotRow).append(",sIndex:").append(slotIndex).append(",type:").append(state).append("]").toString();
  }

  public final void loadImages()
  {
    if (anim != null)
      anim.loadImages();
  }

  public final void unloadImages()
  {
    if (anim != null)
      anim.unloadImages();
  }

  public final boolean hasNoHp()
  {
    return hp <= 0;
  }

  static {
    // Action type codes; the accessor methods hand these out, and the rest of the class passes
    // them as bytes to actionNameFor.
    actionDeath = new Integer(13);

    actionCast = new Integer(3);

    actionHit = new Integer(6);

    actionGuard = new Integer(7);

    actionIdle = new Integer(1);

    actionMove = new Integer(2);
  }
}
