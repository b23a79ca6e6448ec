/*
 * Shows the player's missions in a dialog with three tabs. Tab 0 lists accepted missions with
 * status text, tabs 1 and 2 list the open and done missions from the same game-state source, and
 * clicking a mission row inserts its steps beneath it. Rows, menu items, buttons and dialogs all
 * route through onEngineEvent by action id. show records the picked row into selectedMission,
 * selectedPair and pendingAction, which later actions read. A pop-up detail window renders text
 * from buildMissionText, while detach registers the panel as a mission listener and fills tab 0,
 * and attach unregisters it.
 */
package com.melbelix.mission.ui;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.g.mission.Mission;
import com.melbelix.g.mission.MissionListener;
import com.melbelix.g.mission.MissionStep;
import com.melbelix.map2.FunctionCenter;
import com.alveza.EngineListener;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.LineBorder;
import com.alveza.ui.TipRenderer;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.listeners.PaintListener;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.FormatView;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.ScrollPane;
import com.alveza.o.widget.SliderPanel;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.ShortPoint;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

public final class MissionPanel extends DialogPanel implements MissionListener, VisibilityListener, PaintListener, TaskAction {

   /**
    * Shared panel handed out by getInstance; reset clears it so the next call builds a fresh one.
    */
   private static MissionPanel instance;
   private ComponentContainer missionListAll;
   private ComponentContainer missionListTypeOne;
   private ComponentContainer missionListTypeTwo;
   /**
    * Passed as the last argument of both FunctionCenter movement calls; fillTrackingData sets it,
    * true only for a step row whose mission reports isIgnoreLimit.
    */
   private boolean isSpecialMission;
   /**
    * Mission row whose step list is currently inserted right after it, or null; clicking that row
    * again collapses the list.
    */
   private WrapperPanel expandedRow;
   /**
    * These values match action ids handled in onEngineEvent: 3 and 4 call the two FunctionCenter
    * movement methods, 32 opens the abandon confirmation and 64 carries it out, 6 and 7 are set on
    * the rows built before and after the step rows, 131072 on mission rows and 262144 on step
    * rows, and 20110 to 20113 and 20150 close the detail window, track, close the menu, cancel and
    * claim a reward.
    */
   private final int ACTION_SET_TRACK = 3;
   private final int ACTION_SET_TRACK_ALT = 4;
   private final int ACTION_ABANDON = 32;
   private final int ACTION_RESUME = 64;
   private final int ACTION_FILTER_FIRST = 6;
   private final int ACTION_FILTER_SECOND = 7;
   private final int FLAG_ONE = 131072;
   private final int FLAG_TWO = 262144;
   private final int BUTTON_DETAIL = 20110;
   private final int BUTTON_TRACK = 20111;
   private final int BUTTON_CLOSE_MENU = 20112;
   private final int BUTTON_CONFIRM_CANCEL = 20113;
   private final int BUTTON_SHOW_REWARD = 20150;
   private TabbedPanel tabGroup;
   private ComponentContainer firstTabPanel;
   private ComponentContainer secondTabPanel;
   private ComponentContainer thirdTabPanel;
   /**
    * Arrays last loaded by refreshCounts or refreshAllList; missionsAll backs tab 0 and the
    * completed count, the other two back tabs 1 and 2.
    */
   private Mission[] missionsAll;
   private Mission[] missionsTypeOne;
   private Mission[] missionsTypeTwo;
   /**
    * Mission of the last row passed to show, either directly or as element 0 of a step pair; most
    * actions do nothing while it is null.
    */
   private Mission selectedMission;
   /**
    * Two-element list of mission and step taken from a step row's payload; the movement case drops
    * it when its mission id no longer matches selectedMission.
    */
   private ArrayBackedList selectedPair;
   /**
    * Mission whose row was last expanded; cleared when that row is collapsed.
    */
   private Mission lastSelectedMission;
   /**
    * Timers handled by execute: listTimer clears two lists, blinkTimer refreshes timed status
    * text.
    */
   private StateHolder listTimer;
   private StateHolder blinkTimer;
   /**
    * Action id of the last step-list row passed to show: 6, 7 or 262144. It picks the mode in the
    * movement case and stays set until another such row is shown.
    */
   private int pendingAction;
   /**
    * 0 after the first tab was last rebuilt, 1 after either other tab; fillTrackingData and show
    * branch on it.
    */
   private int tabIndex;
   /**
    * Position in the two-entry background id pool of createMissionRow; reset to 0 before each
    * expansion so the first row always gets the first id.
    */
   byte iconIndex;
   /**
    * Holds the rows built for the expanded mission; created once and moved under whichever mission
    * row is expanded.
    */
   ComponentContainer expandedContainer;
   private PopupPanel detailWindow;
   private IconLabel detailTitleLabel;
   private IconLabel abandonButton;
   private PagedListPanel detailContent;
   /**
    * True while the abandon confirmation is open; show ignores rows meanwhile, and actions 64 and
    * 20113 clear it.
    */
   private boolean confirmPending;
   /**
    * Set by show for rows with action 6, 7 or 262144; on tab 0 refreshMenu enables the two
    * movement items only when it is set.
    */
   boolean actionRequested;
   /**
    * Set in detach and cleared in attach; execute refreshes countdowns and returns true for
    * blinkTimer only while it is set.
    */
   private boolean isVisible;
   private MenuBar menuWindow;
   /**
    * Both fields hold the same image; headers use different regions of it, offset 0 for collapsed
    * rows and 21 for the expanded one.
    */
   private GameImage normalImage;
   private GameImage selectedImage;
   /**
    * Each body button's action id, set in the constructor, decides what it does: filterAllButton
    * sends 32, trackButton 20111, rewardButton 20150, filterFourButton 4 and filterThreeButton 3.
    */
   private IconLabel filterAllButton;
   private IconLabel trackButton;
   private IconLabel rewardButton;
   private IconLabel filterFourButton;
   private IconLabel filterThreeButton;


   /**
    * Builds the dialog once: title and left-button text, a tab group of three bordered tabs each
    * holding a scroll list from createTabPanel, and a row of five action buttons on the east side
    * of the body panel.
    */
   public MissionPanel() {
      this.tabGroup = null;
      this.firstTabPanel = null;
      this.secondTabPanel = null;
      this.thirdTabPanel = null;
      this.missionsAll = null;
      this.missionsTypeOne = null;
      this.missionsTypeTwo = null;
      this.selectedMission = null;
      this.selectedPair = null;
      this.lastSelectedMission = null;
      this.listTimer = null;
      this.blinkTimer = null;
      this.pendingAction = 0;
      this.tabIndex = 0;
      this.iconIndex = 0;
      this.expandedContainer = null;
      this.detailWindow = null;
      this.detailTitleLabel = null;
      this.abandonButton = null;
      this.detailContent = null;
      this.confirmPending = false;
      this.actionRequested = false;
      this.isVisible = false;
      this.menuWindow = null;
      this.normalImage = ResourceManager.getInstance().getImage(629476755);
      this.selectedImage = this.normalImage;
      this.setTitle(Messages.translate("MissionUI.0"));
      this.getLeftButton().setText(Messages.translate("MissionUI.1"));
      this.getRightButton().setEnabled(false);
      BorderLayout layout = new BorderLayout();
      this.getContentPanel().setContainerHandler(layout);
      ComponentContainer tabContainer = new ComponentContainer();
      BorderLayout tabLayout = new BorderLayout();
      tabContainer.setContainerHandler(tabLayout);
      tabContainer.setBorder(new Frame(10, 7, 0, 7));
      // Tab order fixes the indices used everywhere else: index 0 holds missionListAll, 1
      // missionListTypeOne and 2 missionListTypeTwo.
      this.tabGroup = GongTouchUI.createSwitcher((byte)0);
      this.firstTabPanel = new ComponentContainer();
      BorderLayout firstLayout = new BorderLayout();
      this.firstTabPanel.setContainerHandler(firstLayout);
      this.firstTabPanel.setComponentId(20060);
      this.firstTabPanel.setBorder(new Frame(5, 10, 10, 10));
      // createTabPanel also assigns the list field for this tab, so the three list fields exist
      // only once these calls have run.
      this.firstTabPanel.addChildAt(this.createTabPanel(1), -1, "CENTER");
      this.tabGroup.addTabNamed(Messages.translate("MissionUI.2"), this.firstTabPanel);
      this.secondTabPanel = new ComponentContainer();
      BorderLayout secondLayout = new BorderLayout();
      this.secondTabPanel.setContainerHandler(secondLayout);
      this.secondTabPanel.setComponentId(20060);
      this.secondTabPanel.setBorder(new Frame(5, 10, 10, 10));
      this.secondTabPanel.addChildAt(this.createTabPanel(2), -1, "CENTER");
      this.tabGroup.addTabNamed(Messages.translate("MissionUI.3"), this.secondTabPanel);
      this.thirdTabPanel = new ComponentContainer();
      BorderLayout thirdLayout = new BorderLayout();
      this.thirdTabPanel.setContainerHandler(thirdLayout);
      this.thirdTabPanel.setComponentId(20060);
      this.thirdTabPanel.setBorder(new Frame(5, 10, 10, 10));
      this.thirdTabPanel.addChildAt(this.createTabPanel(3), -1, "CENTER");
      this.tabGroup.addTabNamed(Messages.translate("MissionUI.4"), this.thirdTabPanel);
      tabContainer.addChildAt(this.tabGroup, -1, "CENTER");
      this.getContentPanel().addChildAt(tabContainer, -1, "CENTER");
      BorderLayout bodyLayout = new BorderLayout();
      this.getBodyPanel().setContainerHandler(bodyLayout);
      ComponentContainer buttonRow = new ComponentContainer();
      buttonRow.setContainerHandler(new FlowLayout());
      this.filterAllButton = new IconLabel(Messages.translate("MissionUI.5"));
      this.filterAllButton.setComponentId(423);
      this.filterAllButton.setActionId(32);
      this.trackButton = new IconLabel(Messages.translate("MissionUI.6"));
      this.trackButton.setComponentId(423);
      this.trackButton.setActionId(20111);
      this.rewardButton = new IconLabel(Messages.translate("MissionUI.7"));
      this.rewardButton.setComponentId(423);
      this.rewardButton.setActionId(20150);
      this.filterFourButton = new IconLabel(Messages.translate("MissionUI.8"));
      this.filterFourButton.setComponentId(423);
      this.filterFourButton.setActionId(4);
      this.filterThreeButton = new IconLabel(Messages.translate("MissionUI.9"));
      this.filterThreeButton.setComponentId(423);
      this.filterThreeButton.setActionId(3);
      // All buttons start inactive, and the track button also starts disabled; show and the list
      // rebuild in onEngineEvent later enable them by selection and tab.
      this.trackButton.setEnabled(false);
      this.trackButton.setActive(false);
      this.filterThreeButton.setActive(false);
      this.filterFourButton.setActive(false);
      this.filterAllButton.setActive(false);
      this.rewardButton.setActive(false);
      buttonRow.addChildAt(this.filterAllButton, -1, null);
      buttonRow.addChildAt(this.trackButton, -1, null);
      buttonRow.addChildAt(this.filterFourButton, -1, null);
      buttonRow.addChildAt(this.filterThreeButton, -1, null);
      buttonRow.addChildAt(this.rewardButton, -1, null);
      this.getBodyPanel().addChildAt(buttonRow, -1, "EAST");
   }

   /**
    * Returns the label at index 0 of the row's wrapped container, the single label that
    * createMissionRow adds.
    */
   private static IconLabel getTitleLabel(WrapperPanel wrapper) {
      return (IconLabel)((ComponentContainer)wrapper.getChild()).getChild(0);
   }

   /**
    * Builds one row of an expanded step list: a padded box panel holding one label, wrapped so the
    * payload can carry the step. Background ids alternate through iconIndex: with iconIndex 0 the
    * row gets 2201 and the counter moves to 1, then the next row gets 2202 and the counter wraps
    * to 0. The caller sets text, icon and action id; a null step leaves the payload null until the
    * caller replaces it.
    */
   private WrapperPanel createMissionRow(MissionStep step) {
      BoxLayout layout = new BoxLayout();
      Frame padding = new Frame();
      layout.setFill(true);
      padding.setBounds(0, 5, 0, 0);
      ComponentContainer panel = new ComponentContainer();
      panel.setBorder(padding);
      panel.setContainerHandler(layout);
      // Rows alternate between two background ids
      int[] idPool = new int[]{2201, 2202};
      int componentId = idPool[this.iconIndex];
      ++this.iconIndex;
      if(this.iconIndex >= idPool.length) {
         this.iconIndex = 0;
      }

      panel.setComponentId(componentId);
      IconLabel label = new IconLabel();
      label.setStateTextColor(16776960, (byte)2);
      label.setHAlign(1);
      panel.addChildAt(label, -1, null);
      WrapperPanel row = new WrapperPanel(panel);
      row.setPayload(step);
      row.setVisibilityListener((VisibilityListener)this);
      return row;
   }

   /**
    * Builds the scroll pane for one tab and stores its inner list in that tab's field: 1 fills
    * missionListAll, 2 missionListTypeOne and any other value missionListTypeTwo. Each list stacks
    * rows vertically with fill on, and the pane has no horizontal bar.
    */
   private ComponentContainer createTabPanel(int tabIndex) {
      ScrollPane scrollPane = new ScrollPane();
      scrollPane.setHorizontalBar((SliderPanel)null);
      scrollPane.setComponentId(10007);
      Frame padding = new Frame();
      padding.setBounds(2, 5, 2, 5);
      if(tabIndex == 1) {
         this.missionListAll = new ComponentContainer();
         BoxLayout layout = new BoxLayout();
         layout.setFill(true);
         this.missionListAll.setContainerHandler(layout);
         this.missionListAll.setBorder(padding);
         scrollPane.setContent(this.missionListAll);
      } else if(tabIndex == 2) {
         this.missionListTypeOne = new ComponentContainer();
         BoxLayout layout = new BoxLayout();
         layout.setFill(true);
         this.missionListTypeOne.setContainerHandler(layout);
         this.missionListTypeOne.setBorder(padding);
         scrollPane.setContent(this.missionListTypeOne);
      } else {
         this.missionListTypeTwo = new ComponentContainer();
         BoxLayout layout = new BoxLayout();
         layout.setFill(true);
         this.missionListTypeTwo.setContainerHandler(layout);
         this.missionListTypeTwo.setBorder(padding);
         scrollPane.setContent(this.missionListTypeTwo);
      }

      return scrollPane;
   }

   /**
    * Builds the markup for the detail view: name, description and summary line, then each step
    * with icon and progress, then every numeric field above zero under its own label, then item
    * and target entries. Icons are registered with handler, and all three callers pass the same
    * list view that receives the text.
    */
   private static String buildMissionText(FormatView handler, Mission mission) {
      MarkupBuilder builder = new MarkupBuilder();
      builder.appendObject((Object)mission.name);
      builder.appendChar('\n');
      builder.appendObject((Object)mission.getDesc());
      builder.appendChar('\n');
      builder.appendChar('\n');
      builder.appendObject((Object) Messages.translate("MissionUI.41"));
      builder.appendObject((Object)mission.getSummary());
      builder.appendChar('\n');
      builder.appendChar('\n');
      MissionStep[] steps = mission.getSteps();
      // A null or empty step array skips the whole steps section, its heading included.
      if(steps != null && steps.length > 0) {
         builder.appendObject((Object)Messages.translate("MissionUI.42"));

         for(int i = 0; i < steps.length; ++i) {
            MissionStep step = steps[i];
            // Finished steps are wrapped in a color style keyed by stepId and flag, closed by
            // styleDefaultDialog after the progress, so only the finished line changes style.
            if(step.isFinished()) {
               FunctionCenter.styleItemDialogWithColor(builder, step.stepId, step.flag);
            }

            builder.appendObject((Object)"    ");
            if(step.icon != null) {
               // Without a reward rectangle the whole registered image is shown; otherwise only
               // the region at reward x, y, width and height.
               int imageToken = handler.registerImage(step.icon);
               if(step.reward == null) {
                  builder.appendImageIndex(imageToken);
               } else {
                  builder.appendImageRect(imageToken, step.reward.x, step.reward.y, step.reward.width, step.reward.height);
               }

               builder.appendObject((Object)"  ");
            }

            // The step text sits between the #ul and ~ul markers, and progress follows, e.g.
            // progress 3 with target 10 gives (3/10).
            builder.appendObject((Object)"#ul");
            builder.appendObject((Object)step.text);
            builder.appendObject((Object)"~ul");
            builder.appendChar('(');
            builder.appendInt(step.progress);
            builder.appendChar('/');
            builder.appendInt(step.target);
            builder.appendChar(')');
            if(step.isFinished()) {
               FunctionCenter.styleDefaultDialog(builder);
            }

            builder.appendChar('\n');
         }
      }

      // Each field from here is printed only when above zero, so a zero or negative value leaves
      // no line at all.
      if(mission.money2 > 0) {
         builder.appendObject((Object)Messages.translate("MissionUI.47"));
         builder.appendInt(mission.money2);
         builder.appendChar('\n');
      }

      if(mission.bonusReward > 0) {
         builder.appendObject((Object)Messages.translate("MissionUI.48"));
         builder.appendInt(mission.bonusReward);
         builder.appendChar('\n');
      }

      if(mission.sortOrder > 0) {
         builder.appendObject((Object)Messages.translate("MissionUI.49"));
         builder.appendInt(mission.sortOrder);
         builder.appendChar('\n');
      }

      if(mission.getExp() > 0) {
         builder.appendObject((Object)Messages.translate("MissionUI.50"));
         builder.appendInt(mission.getExp());
         builder.appendChar('\n');
      }

      if(mission.getBonus() > 0) {
         builder.appendObject((Object)Messages.translate("MissionUI.51"));
         builder.appendInt(mission.getBonus());
         builder.appendChar('\n');
      }

      if(mission.minLevel > 0) {
         builder.appendObject((Object)Messages.translate("MissionUI.52"));
         builder.appendInt(mission.minLevel);
         builder.appendChar('\n');
      }

      if(mission.maxLevel > 0) {
         builder.appendObject((Object)Messages.translate("MissionUI.53"));
         builder.appendInt(mission.maxLevel);
         builder.appendChar('\n');
      }

      if(mission.expReward > 0) {
         builder.appendObject((Object)Messages.translate("MissionUI.54"));
         builder.appendInt(mission.expReward);
         builder.appendChar('\n');
      }

      if(mission.rank > 0) {
         builder.appendObject((Object)Messages.translate("MissionUI.55"));
         builder.appendInt(mission.rank);
         builder.appendChar('\n');
      }

      if(mission.money > 0) {
         builder.appendObject((Object)Messages.translate("MissionUI.56"));
         builder.appendInt(mission.money);
         builder.appendChar('\n');
      }

      if(mission.priority > 0) {
         builder.appendObject((Object)Messages.translate("MissionUI.57"));
         builder.appendInt(mission.priority);
         builder.appendChar('\n');
      }

      // The item entries read five parallel arrays by the same index, so each must hold at least
      // getItemCount entries.
      int itemCount = mission.getItemCount();
      if(itemCount > 0) {
         builder.appendObject((Object)Messages.translate("MissionUI.58"));
         String[] names = mission.stepNames;
         byte[] counts = mission.itemCounts;
         byte[] states = mission.stepTypes;
         short[] icons = mission.rewardIds;
         short[] stars = mission.itemIds;

         for(int i = 0; i < itemCount; ++i) {
            appendSubEntry(handler, builder, names[i], stars[i], states[i], icons[i], counts[i]);
         }
      }

      // The target entries likewise index five parallel arrays, each needing at least
      // getTargetCount entries.
      int targetCount = mission.getTargetCount();
      if(targetCount > 0) {
         builder.appendObject((Object)Messages.translate("MissionUI.59"));

         for(int i = 0; i < targetCount; ++i) {
            appendSubEntry(handler, builder, mission.stepDescs[i], mission.targetIds[i], mission.stepParams[i], mission.rewardCounts[i], mission.targetCounts[i]);
         }
      }

      return builder.build();
   }

   /**
    * Builds a header such as [type]Herbs(Lv.12) for name Herbs and level 12, with the bracketed
    * part from Mission.describeType of type and category; used for row headers and the detail
    * title.
    */
   private static String formatMissionTag(String name, byte type, byte category, byte level) {
      return (new StringBuffer()).append('[').append(Mission.describeType(type, category)).append(']').append(name).append('(').append('L').append('v').append('.').append(level).append(')').toString();
   }

   /**
    * Joins title and progress and, when minLevel is above zero, appends two spaces, a label with
    * the name GameSession gives for minLevel, and the other two values in parentheses. Callers
    * pass the same three values fillTrackingData later loads for movement, so 5, 30 and 40 end in
    * (30,40), while 0 or -1 omits the suffix.
    */
   private static String formatRequirement(String title, String progress, short minLevel, short maxLevel, short petId) {
      StringBuffer sb = new StringBuffer();
      sb.append(title);
      sb.append(progress);
      if(minLevel > 0) {
         sb.append("  ");
         sb.append(((new StringBuffer(String.valueOf(Messages.translate("MissionUI.16")))).append(GameSession.getInstance().getSoundName(minLevel))).toString());
         sb.append('(');
         sb.append(maxLevel);
         sb.append(',');
         sb.append(petId);
         sb.append(')');
      }

      return sb.toString();
   }

   /**
    * Appends one mission row: a bordered panel with the title label at index 0 and the detail
    * label at index 1 on the east side, the indices getHeaderLabel and getDetailLabel rely on. The
    * row carries the mission as payload, reports to this panel and sends action 131072, so a click
    * reaches the expand case of onEngineEvent.
    */
   private void addMissionRow(Mission mission, ComponentContainer container, boolean showStatus) {
      ComponentContainer panel = new ComponentContainer();
      panel.setComponentId(70001);
      Frame padding = new Frame();
      padding.setBounds(1, 2, 1, 2);
      panel.setBorder(padding);
      BorderLayout layout = new BorderLayout();
      panel.setContainerHandler(layout);
      IconLabel title = new IconLabel();
      title.setIconGap(5);
      title.setHAlign(1);
      title.setStateTextColor(16776960, (byte)2);
      IconLabel detail = new IconLabel();
      detail.setFocusable(false);
      detail.setActive(false);
      panel.addChildAt(title, -1, null);
      panel.addChildAt(detail, -1, "EAST");
      WrapperPanel row = new WrapperPanel(panel);
      row.setPayload(mission);
      row.setVisibilityListener((VisibilityListener)this);
      row.setListener((EngineListener)this);
      row.setActive(true);
      IconLabel header = getHeaderLabel(row);
      header.setIcon(this.normalImage, 0, 21, 21, 21);
      header.setText(formatMissionTag(mission.name, mission.group, mission.category, mission.level));
      row.setActionId(131072);
      IconLabel detailLabel = getDetailLabel(row);
      // Only tab 0 shows status; states 0, 1 and 2 each get their own color and any other state
      // shares a fourth. Other tabs keep the detail label disabled.
      if(showStatus) {
         detailLabel.setText(getStatusText(mission));
         int color;
         switch(mission.state) {
         case 0:
            color = 16777215;
            break;
         case 1:
            color = 16711680;
            break;
         case 2:
            color = 65280;
            break;
         default:
            color = 5592405;
         }

         detailLabel.setAllStateColors(color);
         detailLabel.setEnabled(true);
      } else {
         detailLabel.setEnabled(false);
      }

      container.addChildAt(row, -1, null);
   }

   /**
    * Appends one item or target line: color style from itemId and variantId, an icon from
    * ItemTooltipHelper.getIcon when one exists, the name in brackets, default style, then the
    * count, e.g. [name] x 3 for a count of 3.
    */
   private static void appendSubEntry(FormatView handler, MarkupBuilder builder, String name, short itemId, byte variantId, short rankIndex, byte count) {
      FunctionCenter.styleItemDialogWithColor(builder, itemId, variantId);
      GameImage rankIcon = ItemTooltipHelper.getIcon(rankIndex, variantId);
      if(rankIcon != null) {
         builder.appendImageWidth(handler.registerImage(rankIcon));
      }

      builder.appendChar('[');
      builder.appendObject((Object)name);
      builder.appendChar(']');
      FunctionCenter.styleDefaultDialog(builder);
      builder.appendChar(' ');
      builder.appendChar('x');
      builder.appendChar(' ');
      builder.appendInt(count);
      builder.appendChar('\n');
   }

   /**
    * Loads three location values into posX and one into posY for the movement actions and sets
    * isSpecialMission; returns false for a null mission or when mode 2 cannot proceed. On tab 0,
    * mode 0 reads rewardPet, preId, postId and endTime, the values shown on the row with action 7;
    * mode 1 reads nextId, minPetLevel, maxPetLevel and startTime, those of the row with action 6;
    * mode 2 reads the selected step.
    */
   private boolean fillTrackingData(byte mode, Mission mission, short[] posX, long[] posY) {
      boolean result;
      if(mission == null) {
         result = false;
      } else {
         if(this.tabIndex == 0) {
            if(mode == 0) {
               posX[0] = mission.rewardPet;
               posX[1] = mission.preId;
               posX[2] = mission.postId;
               posY[0] = mission.endTime;
               this.isSpecialMission = false;
            } else if(mode == 1) {
               posX[0] = mission.nextId;
               posX[1] = mission.minPetLevel;
               posX[2] = mission.maxPetLevel;
               posY[0] = mission.startTime;
               this.isSpecialMission = false;
            } else if(mode == 2) {
               // A step row must have been picked first; otherwise a tip is shown and false is
               // returned.
               if(this.selectedPair == null) {
                  ItemTooltipHelper.showTip(Messages.translate("MissionUI.39"));
                  return false;
               }

               MissionStep step = (MissionStep)this.selectedPair.get(1);
               posX[0] = step.groupId;
               posX[1] = step.extra1;
               posX[2] = step.extra2;
               // posY is written only for step kind 0; the caller passes a fresh array, so
               // otherwise it stays 0.
               if(step.kind == 0) {
                  posY[0] = step.stepId;
               }

               // isSpecialMission is set before the -1 check below, so a rejected step still
               // updates it.
               this.isSpecialMission = this.selectedMission.isIgnoreLimit();
               // A groupId of -1 is rejected with a tip; formatRequirement prints no location
               // suffix for that value either.
               if(posX[0] == -1) {
                  ItemTooltipHelper.showTip(Messages.translate("MissionUI.40"));
                  return false;
               }
            }
         }

         // On tabs 1 and 2 tabIndex is 1 and these mission fields are used whatever the mode.
         if(this.tabIndex == 1) {
            posX[0] = mission.nextId;
            posX[1] = mission.minPetLevel;
            posX[2] = mission.maxPetLevel;
            posY[0] = mission.startTime;
            this.isSpecialMission = false;
         }

         result = true;
      }

      return result;
   }

   /**
    * Removes the row for mission, matched by id. The expanded list sits right after its row, so
    * removing an expanded row shifts that list into the same index and a second removeChildAt
    * there takes it out too. Refreshes the tab counts, which reloads missionsAll, and returns
    * whether a row was found.
    */
   private boolean removeMissionRow(Mission mission, ComponentContainer container) {
      WrapperPanel row = findRowFor(mission, container);
      boolean removed;
      if(row != null) {
         int idx = container.indexOfChild(row);
         container.removeChildAt(idx);
         // An expanded row is followed by its step list, which goes too
         if(row == this.expandedRow) {
            container.removeChildAt(idx);
         }

         this.refreshCounts();
         removed = true;
      } else {
         removed = false;
      }

      return removed;
   }

   /**
    * Same child as getTitleLabel: the label at index 0, here the title of a row from
    * addMissionRow.
    */
   private static IconLabel getHeaderLabel(WrapperPanel wrapper) {
      return (IconLabel)((ComponentContainer)wrapper.getChild()).getChild(0);
   }

   /**
    * Scans only direct children that are WrapperPanel, so the expanded container, a plain
    * ComponentContainer, is skipped. Each payload is cast to Mission and matched by id rather than
    * identity, so a new Mission object with the same id still finds its row; returns null when
    * none matches.
    */
   private static WrapperPanel findRowFor(Mission mission, ComponentContainer container) {
      int count = container.getChildCount();

      for(int i = 0; i < count; ++i) {
         Component2 child = container.getChild(i);
         if(child instanceof WrapperPanel) {
            WrapperPanel row = (WrapperPanel)child;
            Mission other = (Mission)row.getPayload();
            if(other.id == mission.id) {
               return row;
            }
         }
      }

      return null;
   }

   /**
    * Label at index 1, present only in rows from addMissionRow.
    */
   private static IconLabel getDetailLabel(WrapperPanel wrapper) {
      return (IconLabel)((ComponentContainer)wrapper.getChild()).getChild(1);
   }

   /**
    * States 0, 1 and 2 map to their own texts and any other state to a label followed by the
    * number, e.g. state 5 gives the MissionUI.31 text plus 5. A timed mission not in state 1 also
    * gets timeLimit minus the current game time, formatted, in brackets; a passed limit gives a
    * negative difference, which is formatted as is.
    */
   private static String getStatusText(Mission mission) {
      String status;
      switch(mission.state) {
      case 0:
         status = Messages.translate("MissionUI.29");
         break;
      case 1:
         status = Messages.translate("MissionUI.30");
         break;
      case 2:
         status = Messages.translate("MissionUI.28");
         break;
      default:
         status = (new StringBuffer(String.valueOf(Messages.translate("MissionUI.31")))).append(mission.state).toString();
      }

      if(mission.timed && mission.state != 1) {
         long now = GameSession.getInstance().getGameTimeMillis();
         String timeText = ItemTooltipHelper.formatDuration(ItemTooltipHelper.splitTime(mission.timeLimit - now));
         status = (new StringBuffer(String.valueOf(status))).append("[").append(timeText).append("]").toString();
      }

      return status;
   }

   /**
    * Creates the panel on first use and returns that same one until reset.
    */
   public static MissionPanel getInstance() {
      if(instance == null) {
         instance = new MissionPanel();
      }

      return instance;
   }

   public static void reset() {
      instance = null;
   }

   /**
    * Rebuilds tab 0 from scratch: clears its list, reloads accepted missions and adds one row with
    * status per mission; a null array leaves the list empty.
    */
   private void refreshAllList() {
      this.missionListAll.removeAllChildren();
      this.missionsAll = GameState.getGameState().getFightDisplay().getAcceptedMissions();
      if(this.missionsAll != null) {
         for(int i = 0; i < this.missionsAll.length; ++i) {
            this.addMissionRow(this.missionsAll[i], this.missionListAll, true);
         }
      }

      this.missionListAll.isFocusedVisible();
   }

   /**
    * Reloads all three mission arrays and rewrites the tab labels. Tab 0 shows completed over
    * total, e.g. 2 of 5 gives 2/5], and tabs 1 and 2 append [n] only when n is above zero, so 3
    * open missions add [3] and none adds nothing. The open and done arrays are read for their
    * length, so they must be non-null.
    */
   private void refreshCounts() {
      this.missionsAll = GameState.getGameState().getFightDisplay().getAcceptedMissions();
      this.missionsTypeOne = GameState.getGameState().getFightDisplay().getOpenMissions();
      this.missionsTypeTwo = GameState.getGameState().getFightDisplay().getDoneMissions();
      int typeOneCount = this.missionsTypeOne.length;
      int typeTwoCount = this.missionsTypeTwo.length;
      ((IconLabel)this.tabGroup.getTab(0)).setText((new StringBuffer(String.valueOf(Messages.translate("MissionUI.17")))).append(this.countCompleted()).append("/").append(this.missionsAll.length).append("]").toString());
      ((IconLabel)this.tabGroup.getTab(1)).setText((new StringBuffer(String.valueOf(Messages.translate("MissionUI.20")))).append(typeOneCount > 0?(new StringBuffer("[")).append(typeOneCount).append("]").toString():"").toString());
      ((IconLabel)this.tabGroup.getTab(2)).setText((new StringBuffer(String.valueOf(Messages.translate("MissionUI.24")))).append(typeTwoCount > 0?(new StringBuffer("[")).append(typeTwoCount).append("]").toString():"").toString());
   }

   /**
    * Counts missions in missionsAll whose isCompleted is true, giving 0 for a null array; callers
    * reload missionsAll first.
    */
   private int countCompleted() {
      int completed = 0;
      if(this.missionsAll != null) {
         for(int i = 0; i < this.missionsAll.length; ++i) {
            if(this.missionsAll[i].isCompleted()) {
               ++completed;
            }
         }
      }

      return completed;
   }

   /**
    * Opens the context menu for the current selection. The menu is created once with this panel as
    * listener; each call clears and re-adds five items with action ids 20111, 20150, 3, 4 and 32,
    * then enables them by tab. On tab 0 it reads selectedMission, so a selection must exist there.
    */
   private void refreshMenu() {
      if(this.menuWindow == null) {
         this.menuWindow = new MenuBar((byte)0);
         this.menuWindow.setListener((EngineListener)this);
         this.menuWindow.setModal(true);
         this.menuWindow.getSearchItem().setText(Messages.translate("MissionUI.62"));
         this.menuWindow.getSearchItem().setEnabled(true);
         this.menuWindow.setCloseOnAction(true);
      }

      this.menuWindow.removeAllItems();
      IconLabel iconTrack = this.menuWindow.addItem(Messages.translate("MissionUI.63"), null, 20111);
      IconLabel iconReward = this.menuWindow.addItem(Messages.translate("MissionUI.64"), null, 20150);
      iconReward.setEnabled(false);
      IconLabel iconMode1 = this.menuWindow.addItem(Messages.translate("MissionUI.65"), null, 3);
      iconMode1.setActive(false);
      IconLabel iconMode2 = this.menuWindow.addItem(Messages.translate("MissionUI.66"), null, 4);
      iconMode2.setActive(false);
      IconLabel iconAbandon = this.menuWindow.addItem(Messages.translate("MissionUI.67"), null, 32);
      iconAbandon.setActive(false);
      // On tab 0 abandon is on and track only when rewardPet is zero or less; category 7 instead
      // enables reward, disables both movement items and opens the menu at once.
      if(this.tabGroup.getSelectedIndex() == 0) {
         iconAbandon.setEnabled(true);
         iconTrack.setEnabled(this.selectedMission.rewardPet <= 0);
         if(this.selectedMission.category == 7) {
            iconReward.setEnabled(true);
            iconMode2.setEnabled(false);
            iconMode1.setEnabled(false);
            this.menuWindow.reselect();
            this.menuWindow.popupCentered();
            return;
         }
      } else if(this.tabGroup.getSelectedIndex() == 1 || this.tabGroup.getSelectedIndex() == 2) {
         iconTrack.setEnabled(false);
         iconAbandon.setEnabled(false);
      }

      // On tab 0 the movement items stay off until show has recorded a step-list row; on tabs 1
      // and 2 they are enabled.
      if(!this.actionRequested && this.tabGroup.getSelectedIndex() == 0) {
         iconMode1.setEnabled(false);
         iconMode2.setEnabled(false);
      } else {
         iconMode1.setEnabled(true);
         iconMode2.setEnabled(true);
      }

      this.menuWindow.reselect();
      this.menuWindow.popupCentered();
   }

   @Override
   public final void onRecordUpdated(Mission item) {
   }

   @Override
   public final void onStepUpdate(Mission mission, MissionStep step) {
   }

   @Override
   public final void onMissionMessage(Mission item, String message) {
   }

   @Override
   public final void drawNormal(FormatView handler, int color, int width, String height) {
   }

   /**
    * Stops listening to mission events and clears isVisible before the base class runs; detach
    * does the reverse.
    */
   @Override
   public final void attach(Component2 component) {
      GameState.getGameState().getFightDisplay().removeListener(this);
      this.isVisible = false;
      super.attach(component);
   }

   /**
    * Handles both timers. listTimer clears the first two lists. blinkTimer, while isVisible is set
    * and missionsAll is loaded, rewrites the detail label of each timed mission row found in tab 0
    * so the remaining time stays current. The result is isVisible for blinkTimer and false
    * otherwise.
    */
   @Override
   public final boolean execute(StateHolder holder) {
      boolean repeat = false;
      if(holder == this.listTimer) {
         this.missionListAll.removeAllChildren();
         this.missionListTypeOne.removeAllChildren();
      } else if(holder == this.blinkTimer) {
         if(this.isVisible && this.missionsAll != null) {
            for(int i = 0; i < this.missionsAll.length; ++i) {
               Mission mission = this.missionsAll[i];
               if(mission.timed) {
                  WrapperPanel row = findRowFor(mission, this.missionListAll);
                  if(row != null) {
                     getDetailLabel(row).setText(getStatusText(mission));
                  }
               }
            }
         }

         repeat = this.isVisible;
      }

      return repeat;
   }

   /**
    * Dispatches every action id sent by rows, buttons, menu items and dialogs, and returns true in
    * every case. Most cases act on the selectedMission, selectedPair and pendingAction that show
    * recorded.
    */
   @Override
   public final boolean onEngineEvent(Object sender, int eventId) {
      // Filled by fillTrackingData: three shorts for the movement call and one long stored as the
      // path target id.
      short[] values = new short[3];
      long[] times = new long[1];
      switch(eventId) {
      // 3 and 4 differ only in the FunctionCenter call, tryMoveToPosition or
      // moveTowardsMapPosition; both first record the mission id and target id, then close the
      // detail window and the panel.
      case 3:
      case 4:
         if(this.selectedMission == null) {
            break;
         }

         byte mode = 0;
         boolean filled;
         // Mode 2 serves a step row; a pair left over from another mission is dropped, which makes
         // fillTrackingData show its tip and fail.
         if(this.pendingAction == 262144) {
            mode = 2;
            if(this.selectedPair != null && ((Mission)this.selectedPair.get(0)).id != this.selectedMission.id) {
               this.selectedPair = null;
            }

            filled = this.fillTrackingData(mode, this.selectedMission, values, times);
         } else {
            // pendingAction 6 gives mode 1; 7, 0 or any other value gives mode 0.
            mode = (byte)(this.pendingAction == 6?1:0);
            filled = this.fillTrackingData(mode, this.selectedMission, values, times);
         }

         if(filled) {
            if(eventId == 3) {
               FunctionCenter.getInstance().pathMissionId = this.selectedMission.id;
               FunctionCenter.getInstance().pathTargetId = times[0];
               FunctionCenter.getInstance().tryMoveToPosition(values[0], values[1], values[2], this.isSpecialMission);
            }

            if(eventId == 4) {
               FunctionCenter.getInstance().pathMissionId = this.selectedMission.id;
               FunctionCenter.getInstance().pathTargetId = times[0];
               FunctionCenter.getInstance().moveTowardsMapPosition(values[0], values[1], values[2], this.isSpecialMission);
            }

            if(this.detailWindow != null && this.detailWindow.isShowing()) {
               this.detailWindow.dismiss();
            }

            this.dismiss();
         }
      // A 3 or 4 event falls through into this break.
      default:
         break;
      case 6:
         this.refreshMenu();
         break;
      case 7:
         this.refreshMenu();
         break;
      // Opens a confirmation whose question ends with the mission name and ]?; confirmPending
      // blocks row selection until one of its two choices sends 64 or 20113.
      case 32:
         if(this.selectedMission == null) {
            break;
         }

         this.confirmPending = true;
         GameClient.getInstance().createProxiedConnection(Messages.translate("MissionUI.34"), (new StringBuffer(String.valueOf(Messages.translate("MissionUI.35")))).append(this.selectedMission.name).append("]?").toString(), Messages.translate("MissionUI.37"), 64, Messages.translate("MissionUI.38"), 20113, this, -1, 0);
         break;
      // Sends the abandon request for the selected mission when tab 0 still has rows and a
      // selection exists, then closes the detail window.
      case 64:
         this.confirmPending = false;
         if(this.missionListAll.getChildCount() == 0 || this.selectedMission == null) {
            break;
         }

         GameState.getGameState().getFightDisplay().abandonMission(this.selectedMission.id);
         if(this.detailWindow != null && this.detailWindow.isShowing()) {
            this.detailWindow.dismiss();
         }
         break;
      // Opens the detail window, first asking for more mission info. The first request goes out
      // when no summary is held, unless the mission is repeatable, accepted and has texts; the
      // second goes out whenever it is not both accepted and repeatable, so an unaccepted mission
      // without a summary asks twice. The flag passed is true when texts are missing.
      case 100:
         if(this.selectedMission == null) {
            break;
         }

         this.tabGroup.getSelectedIndex();
         Mission selected = this.selectedMission;
         if(selected.getSummary() == null && (!selected.repeatable || !selected.accepted || !selected.hasTexts())) {
            GameState.getGameState().getFightDisplay().requestMissionInfo(selected.id, !selected.hasTexts());
         }

         if((!selected.accepted || !selected.repeatable) && (!selected.repeatable || !selected.accepted || !selected.hasTexts())) {
            GameState.getGameState().getFightDisplay().requestMissionInfo(selected.id, !selected.hasTexts());
         }

         // The window is built on first use and reused; the list view reports painting to this
         // panel, and the size is the engine size less 10 and 40, e.g. 240 by 320 gives 230 by
         // 280.
         if(this.detailWindow == null) {
            this.detailWindow = new PopupPanel();
            this.detailWindow.setContainerHandler(new BorderLayout());
            this.detailWindow.setComponentId(50007);
            ComponentContainer header = new ComponentContainer();
            header.setContainerHandler(new BorderLayout());
            this.detailTitleLabel = new IconLabel();
            this.detailTitleLabel.setComponentId(50018);
            this.detailTitleLabel.setIconGap(4);
            this.detailTitleLabel.setText("");
            IconLabel closeBtn = new IconLabel();
            closeBtn.setActionId(20110);
            closeBtn.setListener((EngineListener)this);
            closeBtn.setComponentId(50018);
            closeBtn.setComponentId(70000);
            header.addChildAt(closeBtn, -1, "EAST");
            header.addChildAt(this.detailTitleLabel, -1, "CENTER");
            header.setBorder(new Frame(0, 0, 4, 0));
            this.detailWindow.addChildAt(header, -1, "NORTH");
            this.detailContent = new PagedListPanel();
            this.detailContent.setBorder((TipRenderer)null);
            this.detailContent.getListView().setActive(false);
            this.detailContent.getListView().setBorder((TipRenderer)null);
            this.detailContent.getListView().addListener((PaintListener)this);
            LineBorder contentBorder = new LineBorder(386796);
            contentBorder.setTopVisible(false);
            contentBorder.setBottomVisible(false);
            contentBorder.setBounds(2, 2, 2, 2);
            this.detailContent.setBorder(contentBorder);
            this.detailWindow.addChildAt(this.detailContent, -1, "CENTER");
            int detailWidth = GameEngine.getInstance().getWidth() - 10;
            int detailHeight = GameEngine.getInstance().getHeight() - 40;
            this.detailWindow.fillPreferredSize(new ShortPoint(detailWidth, detailHeight));
            ComponentContainer footer = new ComponentContainer();
            FlowLayout footerLayout = new FlowLayout();
            footerLayout.setAlignment(0);
            footerLayout.setGap(4);
            footer.setContainerHandler(footerLayout);
            footer.setBorder(new Frame(2, 0, 2, 0));
            this.detailWindow.addChildAt(footer, -1, "SOUTH");
            this.abandonButton = new IconLabel(Messages.translate("MissionUI.61"));
            this.abandonButton.setListener((EngineListener)this);
            this.abandonButton.setActionId(32);
            this.abandonButton.setComponentId(423);
            footer.addChildAt(this.abandonButton, -1, null);
         }

         // Title and text are rebuilt on every open, so the window shows the current selection.
         this.detailTitleLabel.setText(formatMissionTag(selected.name, selected.group, selected.category, selected.level));
         this.detailContent.getListView().setText(buildMissionText(this.detailContent.getListView(), selected));
         this.detailWindow.reselect();
         this.detailWindow.popupCentered();
         // Tab 0 enables abandon and tabs 1 and 2 disable it.
         if(this.tabGroup.getSelectedIndex() == 0 && this.abandonButton != null) {
            this.abandonButton.setEnabled(true);
         }

         if(this.tabGroup.getSelectedIndex() != 0 && this.abandonButton != null) {
            this.abandonButton.setEnabled(false);
         }
         break;
      case 101:
         if(this.selectedMission == null) {
            break;
         }

         this.refreshMenu();
         break;
      case 103:
         this.dismiss();
         break;
      case 20110:
         if(this.detailWindow != null && this.detailWindow.isShowing()) {
            this.detailWindow.dismiss();
         }
         break;
      case 20111:
         GameClient.getInstance().removePacket(this.selectedMission);
         break;
      case 20112:
         if(this.menuWindow != null && this.menuWindow.isShowing()) {
            this.menuWindow.dismiss();
         }
         break;
      case 20113:
         this.confirmPending = false;
         break;
      // Reward action: uses the step of the last picked step row and does nothing when none was
      // picked.
      case 20150:
         if(this.selectedPair == null) {
            break;
         }

         MissionStep rewardStep = (MissionStep)this.selectedPair.get(1);
         if(rewardStep != null) {
            GameClient.getInstance().removeItem(rewardStep.stepId);
         }
         break;
      case 131072:
         // Toggles the step list shown under the clicked mission row
         WrapperPanel clicked = (WrapperPanel)sender;
         // One container serves every expansion, so only one mission's steps are open at a time.
         if(this.expandedContainer == null) {
            this.expandedContainer = new ComponentContainer();
            Frame expandPadding = new Frame();
            expandPadding.setBounds(0, 20, 5, 0);
            this.expandedContainer.setBorder(expandPadding);
            BoxLayout expandLayout = new BoxLayout();
            expandLayout.setFill(true);
            this.expandedContainer.setContainerHandler(expandLayout);
         }

         // The previously expanded header goes back to the collapsed image region before anything
         // else.
         if(this.expandedRow != null) {
            getHeaderLabel(this.expandedRow).setIcon(this.normalImage, 0, 21, 21, 21);
         }

         // Clicking the expanded row again removes the container from its parent and leaves
         // nothing expanded.
         if(clicked == this.expandedRow) {
            this.expandedContainer.getParent().removeChild(this.expandedContainer);
            this.expandedRow = null;
            this.lastSelectedMission = null;
            break;
         }

         // Rebuild order: a row with action 6 when iconName is set, one row with action 262144 per
         // step carrying a mission and step pair, then a row with action 7 when mapName is set.
         this.iconIndex = 0;
         this.expandedContainer.removeAllChildren();
         Mission mission = (Mission)clicked.getPayload();
         this.lastSelectedMission = mission;
         if(mission.iconName != null) {
            WrapperPanel requirementRow = this.createMissionRow((MissionStep)null);
            // This row's payload is the mission, so picking it selects the mission; the action 7
            // row keeps a null payload and leaves the selection as it was.
            requirementRow.setPayload(mission);
            IconLabel titleLabel = getTitleLabel(requirementRow);
            titleLabel.setText(formatRequirement(Messages.translate("MissionUI.10"), mission.iconName, mission.nextId, mission.minPetLevel, mission.maxPetLevel));
            this.expandedContainer.addChildAt(requirementRow, -1, null);
            requirementRow.setActionId(6);
         }

         MissionStep[] steps = mission.getSteps();
         if(steps != null) {
            for(int i = 0; i < steps.length; ++i) {
               MissionStep step = steps[i];
               WrapperPanel stepRow = this.createMissionRow(step);
               ArrayBackedList pair = new ArrayBackedList(2);
               pair.addLast(mission);
               pair.addLast(step);
               stepRow.setPayload(pair);
               IconLabel stepLabel = getTitleLabel(stepRow);
               // Step rows show progress such as (3/10) plus the step's three location values, the
               // same ones fillTrackingData uses in mode 2.
               stepLabel.setText(formatRequirement(step.text, (new StringBuffer("(")).append(step.progress).append("/").append(step.target).append(")").toString(), step.groupId, step.extra1, step.extra2));
               if(step.icon != null) {
                  if(step.reward == null) {
                     stepLabel.setIcon(step.icon);
                  } else {
                     stepLabel.setIcon(step.icon, step.reward.x, step.reward.y, step.reward.width, step.reward.height);
                  }
               }

               stepRow.setActionId(262144);
               this.expandedContainer.addChildAt(stepRow, -1, null);
            }
         }

         if(mission.mapName != null) {
            WrapperPanel bonusRow = this.createMissionRow((MissionStep)null);
            IconLabel bonusLabel = getTitleLabel(bonusRow);
            bonusLabel.setText(formatRequirement(Messages.translate("MissionUI.11"), mission.mapName, mission.rewardPet, mission.preId, mission.postId));
            bonusRow.setActionId(7);
            this.expandedContainer.addChildAt(bonusRow, -1, null);
         }

         // The container goes right after the clicked row, the position removeMissionRow relies
         // on.
         this.expandedRow = clicked;
         getHeaderLabel(clicked).setIcon(this.selectedImage, 21, 21, 21, 21);
         int rowIndex = clicked.getParent().indexOfChild(clicked);
         clicked.getParent().addChildAt(this.expandedContainer, rowIndex + 1, null);
         break;
      case 262144:
         this.refreshMenu();
         break;
      // Rebuilds the selected tab's list and sets tabIndex: 0 for the first tab with the action-32
      // button enabled, 1 for tabs 1 and 2 with the action 32, track and reward buttons disabled.
      // selectedMission is cleared first, so a new pick is needed.
      case 100000993:
         this.refreshCounts();
         this.selectedMission = null;
         if(this.tabGroup.getSelectedIndex() == 0) {
            this.refreshAllList();
            this.filterAllButton.setEnabled(true);
            this.tabIndex = 0;
         } else if(this.tabGroup.getSelectedIndex() == 1) {
            this.missionListTypeOne.removeAllChildren();
            GameState.getGameState().getFightDisplay();
            if(this.missionsTypeOne != null) {
               for(int i = 0; i < this.missionsTypeOne.length; ++i) {
                  this.addMissionRow(this.missionsTypeOne[i], this.missionListTypeOne, false);
               }
            }

            this.missionListTypeOne.isFocusedVisible();
            this.filterAllButton.setEnabled(false);
            this.trackButton.setEnabled(false);
            this.rewardButton.setEnabled(false);
            this.tabIndex = 1;
         } else {
            this.missionListTypeTwo.removeAllChildren();
            if(this.missionsTypeTwo != null) {
               for(int i = 0; i < this.missionsTypeTwo.length; ++i) {
                  this.addMissionRow(this.missionsTypeTwo[i], this.missionListTypeTwo, false);
               }
            }

            this.missionListTypeTwo.isFocusedVisible();
            this.filterAllButton.setEnabled(false);
            this.trackButton.setEnabled(false);
            this.rewardButton.setEnabled(false);
            this.tabIndex = 1;
         }
      }

      return true;
   }

   /**
    * When any accepted mission is timed, stops any existing blinkTimer, replaces it with a new one
    * built with 1000 and submits it to the game queue before the base dismissal.
    */
   @Override
   public final void onDismiss() {
      if(GameState.getGameState().getFightDisplay().hasTimedMission()) {
         if(this.blinkTimer != null) {
            this.blinkTimer.stopIfRunning();
         }

         this.blinkTimer = new StateHolder(this, 1000);
         TaskQueue.getGameQueue().submit(this.blinkTimer);
      }

      super.onDismiss();
   }

   /**
    * Refreshes the open detail text only when the added record has the selected mission's id.
    */
   @Override
   public final void onRecordAdded(Mission mission) {
      if(this.detailWindow != null && this.detailWindow.isShowing() && this.selectedMission != null && mission.id == this.selectedMission.id) {
         this.detailContent.getListView().setText(buildMissionText(this.detailContent.getListView(), mission));
      }
   }

   @Override
   public final void onMissionDialog(Mission item, String message) {
   }

   @Override
   public final void drawHover(FormatView handler, int color, int width, String height) {
   }

   /**
    * Starts listening to mission events, reloads counts and tab 0, sets isVisible and selects tab
    * 0 before the base class runs.
    */
   @Override
   public final void detach(Component2 component) {
      GameState.getGameState().getFightDisplay().addListener(this);
      this.refreshCounts();
      this.refreshAllList();
      this.isVisible = true;
      this.tabGroup.setSelectedIndex(0);
      super.detach(component);
   }

   @Override
   public final void onTick() {
   }

   /**
    * Rebuilds the detail text from the passed mission whenever the window is showing, without
    * comparing it to the selection.
    */
   @Override
   public final void onMissionReset(Mission mission) {
      if(this.detailWindow != null && this.detailWindow.isShowing()) {
         this.detailContent.getListView().setText(buildMissionText(this.detailContent.getListView(), mission));
      }
   }

   @Override
   public final void onMissionNotify(Mission item, String message) {
   }

   @Override
   public final void drawPressed(FormatView handler, int color, int width, String height) {
   }

   /**
    * Records a selection when a row arrives and no confirmation is pending. A mission payload sets
    * selectedMission and on tab 0 updates the buttons; a pair payload sets selectedPair and its
    * mission. actionRequested is cleared first and set again only for action 6, 7 or 262144, which
    * also becomes pendingAction; a mission row leaves pendingAction unchanged.
    */
   @Override
   public final void show(Component2 component) {
      if(component instanceof WrapperPanel && !this.confirmPending) {
         WrapperPanel clicked = (WrapperPanel)component;
         Object payload = clicked.getPayload();
         this.actionRequested = false;
         if(payload instanceof Mission) {
            this.selectedMission = (Mission)payload;
            if(this.tabIndex == 0) {
               short trackAmount = this.selectedMission.rewardPet;
               this.trackButton.setEnabled(trackAmount <= 0);
               // Category 7 enables reward and disables the two movement buttons, the same rule
               // refreshMenu applies.
               if(this.selectedMission.category == 7) {
                  this.rewardButton.setEnabled(true);
                  this.filterThreeButton.setEnabled(false);
                  this.filterFourButton.setEnabled(false);
               } else {
                  this.rewardButton.setEnabled(false);
                  this.filterThreeButton.setEnabled(true);
                  this.filterFourButton.setEnabled(true);
               }
            }
         }

         if(payload instanceof ArrayBackedList) {
            this.selectedPair = (ArrayBackedList)payload;
            this.selectedMission = (Mission)this.selectedPair.get(0);
         }

         int actionId = clicked.getActionId();
         if(actionId == 6) {
            this.pendingAction = 6;
            this.actionRequested = true;
         } else if(actionId == 7) {
            this.pendingAction = 7;
            this.actionRequested = true;
         } else if(actionId == 262144) {
            this.pendingAction = 262144;
            this.actionRequested = true;
         }

      }
   }

   @Override
   public final void onAllMissionsDone() {
   }

   /**
    * Removes the row only on tab 0; removeMissionRow reloads missionsAll when it finds the row, so
    * an empty array afterwards clears the selection.
    */
   @Override
   public final void onMissionCancel(Mission mission) {
      if(this.tabGroup.getSelectedIndex() == 0) {
         this.removeMissionRow(mission, this.missionListAll);
      }

      if(this.missionsAll != null && this.missionsAll.length == 0) {
         this.selectedMission = null;
      }

   }

   @Override
   public final void drawDisabled(FormatView handler, int color, int width, String height) {
   }

   @Override
   public final void hide(Component2 component) {
   }

   /**
    * Same row removal as a cancel, without touching the selection.
    */
   @Override
   public final void onMissionFail(Mission mission) {
      if(this.tabGroup.getSelectedIndex() == 0) {
         this.removeMissionRow(mission, this.missionListAll);
      }

   }
}
