/*
 * Drives one reusable dialog that swaps between several screens: a list of activity notices with a
 * clock and a rank tab, a stage and task reward page, a ticket exchange form, a member selection
 * grid, a waiting list and a separate order popup. The constructor registers the panel with
 * ActivityNoticeManager and the team manager, and their callbacks rebuild whichever screen fits
 * the new state. Every clickable widget reports back through onEngineEvent with a numeric action
 * id. Each branch there either rebuilds content, sends a server message through NetManager2, or
 * asks FunctionCenter to move to a position. The screens share the selection array, the busy and
 * loaded flags, and one-second StateHolder tasks submitted to the engine TaskQueue.
 */
package com.melbelix.o.a.menu;

import com.melbelix.notice.msg.ActivityNoticePacket;
import com.melbelix.ItemTooltipHelper;
import com.melbelix.battle.BattleState;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.group.GroupListener;
import com.melbelix.group.GroupModule;
import com.melbelix.group.RecordData;
import com.melbelix.map2.FunctionCenter;
import com.melbelix.notice.impl.ActivityNoticeManager;
import com.melbelix.shop.ShopManager;
import com.melbelix.props.PropsManager;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.EventEngine;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.ImageView2;
import com.alveza.ui.ModeManager;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.SliderPanel;
import com.alveza.o.widget.ScrollPane;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Point2;
import com.alveza.util.ShortPoint;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

public final class ActivityPanel extends DialogPanel implements GroupListener, VisibilityListener, TaskAction {
   /**
    * Lazily created by getInstance; reset clears it so the next getInstance call builds a new
    * panel, whose constructor registers listeners again.
    */
   private static ActivityPanel instance;
   private TabbedPanel tabsView;
   private ComponentContainer panel;
   private ScrollPane scroll;
   private ComponentContainer itemList;
   /**
    * Ids ticked in the selection grid, in no fixed order because removal swaps in the last
    * element. It is null rather than empty when nothing is ticked, and the invite and toggle code
    * test for that null.
    */
   private int[] selectedIds;
   private IconLabel infoLabel;
   private ComponentContainer rowContainer;
   private ScrollPane detailScroll;
   private PopupPanel orderDialog;
   private IconLabel dialogLabel;
   /**
    * Set to EventEngine.currentTime() by onExtraIdsChanged and back to 0 by onExtraIdsCleared.
    * Together with timing, it is read from outside only through the static accessors
    * onRecordUpdated and isTiming.
    */
   private long startTime;
   private boolean timing;
   /**
    * Row index of the notice whose context menu is open. It is stored by event 66550 and used as
    * the index for the 77884, 3120 and 3122 actions that follow.
    */
   private int selectedItem;
   /**
    * Set to 0 when the exchange input parses, and set to the requested count only after every
    * check passes and message 1952 is queued.
    */
   private int selectedPage;
   private int[][] levelRanges = new int[][]{{1, 40}, {41, 60}, {61, 80}};
   /**
    * Countdown task for the reward label; showItemsPage stops a running one before it starts a
    * replacement.
    */
   private StateHolder timer;
   private ComponentContainer columnHeader;
   /**
    * True while the reward page is shown, so event 100 requests notice data instead of sending
    * invites; dismiss resets it.
    */
   private boolean busy;
   /**
    * Becomes true the first time the reward page is built. After that, refreshData rebuilds the
    * page directly and event 159710 does nothing.
    */
   private boolean loaded;
   private IconLabel countLabel;
   private IconLabel totalLabel;
   private IconLabel pageLabel;
   private MultiTapTextField pageField;
   private ScrollPane headerScroll;
   private MenuBar menu;
   private IconLabel rewardLabel;
   private ComponentContainer headerPanel;
   private TabbedPanel tabs;
   private IconLabel timerLabel;
   private PagedListPanel rankInfo;
   private ComponentContainer itemsPanel;

   /**
    * Both registrations happen once per instance, so a panel made after reset registers again.
    */
   public ActivityPanel() {
      ActivityNoticeManager.getInstance().addListener(this);
      GameState.getGameState().getTeamManager().addListener(this);
   }

   /**
    * Linear scan returning the position of id in selectedIds, or -1 when the array is null or
    * lacks it; for example, with [4, 9] an id of 9 gives 1 and 5 gives -1.
    */
   private int indexOfSelected(int id) {
      if (this.selectedIds != null) {
         for(int i = 0; i < this.selectedIds.length; ++i) {
            if (this.selectedIds[i] == id) {
               return i;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   /**
    * Returns the stored startTime as it stands, which is 0 after onExtraIdsCleared.
    */
   static long onRecordUpdated(ActivityPanel owner) {
      return owner.startTime;
   }

   /**
    * Builds one clickable grid entry, or null when there is no team manager. The id is stored as a
    * decimal string payload, which the 88445 handler reads back with Integer.parseInt. Clicks
    * arrive with action 88445.
    */
   private WrapperPanel createItem(int id, String name, byte minLevel, byte maxLevel) {
      if (GameState.getGameState().getTeamManager() == null) {
         return null;
      } else {
         WrapperPanel item = new WrapperPanel();
         item.setListener(this);
         item.setVisibilityListener(this);
         item.setActionId(88445);
         item.setPayload(new StringBuffer().append(id).toString());
         item.setActive(false);
         IconLabel checkIcon = new IconLabel();
         checkIcon.setSize(16, 16);
         checkIcon.fillPreferredSize(new ShortPoint(25, 25));
         checkIcon.setComponentId(20002);
         IconLabel nameLabel = new IconLabel();
         // The label reads name(min - max); for a name "A" with 10 and 20 it shows "A(10 - 20)".
         nameLabel.setText((new StringBuffer(String.valueOf(name))).append("(").append(minLevel).append(" - ").append(maxLevel).append(")").toString());
         nameLabel.setAllStateColors(16777215);
         ComponentContainer row = new ComponentContainer();
         BorderLayout rowLayout = new BorderLayout();
         rowLayout.setHorizontalGap(5);
         row.setContainerHandler(rowLayout);
         // The check icon must be the row's first child because setItemSelected finds it with
         // getChild(0).
         row.addChildAt(checkIcon, -1, "WEST");
         row.addChildAt(nameLabel, -1, "EAST");
         item.setChild(row);
         return item;
      }
   }

   /**
    * Shows or clears the tick on an entry by replacing all state icons of the row's first child.
    * If the tick image cannot be loaded, the icon is left as it was.
    */
   private static void setItemSelected(WrapperPanel item, boolean selected) {
      IconLabel checkIcon = null;
      if (item != null) {
         checkIcon = (IconLabel)((ComponentContainer)item.getChild()).getChild(0);
      }

      if (checkIcon != null) {
         if (!selected) {
            checkIcon.setAllStateIcons(null);
         } else {
            GameImage image = ResourceManager.getInstance().getImage(-403014863);
            if (image != null) {
               checkIcon.setAllStateIcons(image);
            }
         }
      }

   }

   /**
    * Rebuilds the member grid. It first adds a sample entry to measure how many columns fit, then
    * sets a GridLayout with that many columns. The sample is dropped with the other children
    * before the real entries go in. For example, a 400-wide list with a 120-wide sample gives 400
    * / 120 = 3 columns.
    */
   private void rebuildItems() {
      if (this.itemList != null) {
         int width = this.itemList.getWidth();
         // a wide sample entry decides how many columns fit
         WrapperPanel sample = this.createItem(1, "高高高高高高高高高", (byte)12, (byte)12);
         this.itemList.addChildAt(sample, -1, null);
         int columns = width / sample.getWidth();
         GridLayout grid = new GridLayout(columns, 0);
         this.itemList.setContainerHandler(grid);
         this.itemList.removeAllChildren();
         GroupModule group = GameState.getGameState().getTeamManager();
         if (group != null) {
            // Entries come from getExtraIds, and the states, roles and names arrays are indexed
            // with the same i. Those three arrays must be at least as long as the id array.
            int[] ids = group.getExtraIds();
            if (ids != null) {
               byte[] states = group.getMemberStates();
               byte[] roles = group.getMemberRoles();
               String[] names = group.getMemberNames();
               if (states != null && roles != null && names != null) {
                  for(int i = 0; i < ids.length; ++i) {
                     // Roles fill the minLevel slot and states the maxLevel slot, so the label
                     // range shows those two values.
                     WrapperPanel item = this.createItem(ids[i], names[i], roles[i], states[i]);
                     if (item != null) {
                        // Re-applies ticks from selectedIds so a rebuild keeps what the user had
                        // chosen.
                        if (this.indexOfSelected(ids[i]) != -1) {
                           setItemSelected(item, true);
                        }

                        ComponentContainer cell = new ComponentContainer();
                        // Each entry sits in its own FlowLayout cell, so it keeps its preferred
                        // size inside the grid cell.
                        cell.setContainerHandler(new FlowLayout());
                        cell.addChildAt(item, -1, null);
                        this.itemList.addChildAt(cell, -1, null);
                     }
                  }

               }
            }
         }
      }
   }

   /**
    * Shows the waiting list of member ids with name and two byte values each. Only the right
    * button stays enabled here, and it maps to event 101, which cancels the wait. The containers
    * are built once and refilled on later calls.
    */
   private void showSelectionList() {
      GroupModule group = GameState.getGameState().getTeamManager();
      if (group != null) {
         int[] ids = group.getMemberIds();
         if (ids != null) {
            this.getLeftButton().setEnabled(false);
            this.getRightButton().setEnabled(true);
            this.getRightButton().setText(Messages.translate("OtherUI.8"));
            // The right button takes focus only when the player is solo or is the group leader,
            // matching the check in event 101.
            if (group.hasMembers() && group.getLeaderId() != GameSession.getInstance().getMainRole().getUid()) {
               this.getRightButton().setFocusable(false);
            } else {
               this.getRightButton().setFocusable(true);
            }

            this.getContentPanel().removeAllChildren();
            this.getContentPanel().setContainerHandler(new BorderLayout());
            this.getContentPanel().setBorder(new Frame(10, 5, 5, 5));
            if (this.infoLabel == null) {
               this.infoLabel = new IconLabel();
               this.infoLabel.setActive(false);
            }

            // Both numbers in the header text are written as literal 0 here. The same label object
            // is returned by onRecordAdded.
            this.infoLabel.setText((new StringBuffer(String.valueOf(Messages.translate("OtherUI.9")))).append(0).append(Messages.translate("OtherUI.10")).append(0).append(Messages.translate("OtherUI.11")).toString());
            this.infoLabel.setAllStateColors(16777215);
            this.getContentPanel().addChildAt(this.infoLabel, -1, "NORTH");
            if (this.rowContainer == null) {
               this.rowContainer = new ComponentContainer();
               BoxLayout rowLayout = new BoxLayout();
               rowLayout.setGap(2);
               rowLayout.setFill(false);
               rowLayout.setHorizontalAlignment(0);
               rowLayout.setVerticalAlignment(0);
               this.rowContainer.setContainerHandler(rowLayout);
            }

            if (this.detailScroll == null) {
               this.detailScroll = new ScrollPane();
               this.detailScroll.setVerticalBar((SliderPanel)null);
               this.detailScroll.setContent(this.rowContainer);
            }

            this.getContentPanel().addChildAt(this.detailScroll, -1, "CENTER");
            // The rows are cleared after the scroll pane is re-added, so repeated calls do not
            // stack old rows.
            this.rowContainer.removeAllChildren();

            for(int i = 0; i < ids.length; ++i) {
               String name = group.getMemberName(ids[i]);
               byte role = group.getMemberRole(ids[i]);
               byte state = group.getMemberState(ids[i]);
               IconLabel row = new IconLabel();
               row.setActive(false);
               row.setHAlign(1);
               row.setText((new StringBuffer(String.valueOf(name))).append("（").append(role).append(" - ").append(state).append(Messages.translate("OtherUI.14")).toString());
               row.setAllStateColors(16777215);
               this.rowContainer.addChildAt(row, -1, null);
            }

            // When the dialog is already on screen, only its content is replaced and it is not
            // popped up again.
            if (!this.isShowing()) {
               this.reselect();
               this.popupCentered();
            }
         }
      }

   }

   /**
    * Hides the main dialog and shows the modal order popup. The popup is built once with three
    * action buttons (77880 move towards, 77881 try move, 77882 later) and a close icon (77883).
    * Later calls only refresh the message text.
    */
   private void showOrderDialog() {
      if (this.isShowing()) {
         this.dismiss();
      }

      if (this.orderDialog == null) {
         this.orderDialog = new PopupPanel();
         this.orderDialog.setModal(true);
         this.orderDialog.setContainerHandler(new BorderLayout());
         this.orderDialog.setComponentId(50007);
         ComponentContainer root = ModeManager.getRootContainer();
         // Integer division runs before the multiply; a 480 by 320 root gives 480 / 5 * 4 = 384
         // wide and 320 / 6 * 5 = 265 high.
         this.orderDialog.fillPreferredSize(new ShortPoint(root.getWidth() / 5 * 4, root.getHeight() / 6 * 5));
         IconLabel title = new IconLabel();
         title.setText(Messages.translate("OtherUI.16"));
         title.setActive(false);
         IconLabel closeButton = new IconLabel();
         GameImage closeImage = ResourceManager.getInstance().getImage(-1519210969);
         closeButton.setIconBounds(closeImage, 0, 0, 35, 35);
         // The close icon uses the left 35x35 cell of the image normally and the cell at x 35 for
         // state 3.
         closeButton.setStateIcon((byte)3, closeImage, 35, 0, 35, 35);
         closeButton.setComponentId(50018);
         closeButton.setHAlign(2);
         closeButton.setActionId(77883);
         closeButton.setListener(this);
         ComponentContainer header = new ComponentContainer();
         header.setContainerHandler(new BorderLayout());
         header.addChildAt(title, -1, "CENTER");
         header.addChildAt(closeButton, -1, "EAST");
         this.orderDialog.addChildAt(header, -1, "NORTH");
         this.dialogLabel = new IconLabel();
         this.dialogLabel.setActive(false);
         this.dialogLabel.setText(Messages.translate("OtherUI.17"));
         this.dialogLabel.setAllStateColors(16777215);
         IconLabel moveButton = new IconLabel();
         moveButton.setActive(true);
         moveButton.setText(Messages.translate("OtherUI.18"));
         moveButton.setListener(this);
         moveButton.setActionId(77880);
         moveButton.setComponentId(423);
         IconLabel gotoButton = new IconLabel();
         gotoButton.setActive(true);
         gotoButton.setText(Messages.translate("OtherUI.19"));
         gotoButton.setListener(this);
         gotoButton.setActionId(77881);
         gotoButton.setComponentId(423);
         IconLabel laterButton = new IconLabel();
         laterButton.setActive(true);
         laterButton.setText(Messages.translate("OtherUI.20"));
         laterButton.setListener(this);
         laterButton.setActionId(77882);
         laterButton.setComponentId(423);
         ComponentContainer body = new ComponentContainer();
         BoxLayout bodyLayout = new BoxLayout();
         bodyLayout.setFill(false);
         bodyLayout.setHorizontalAlignment(0);
         bodyLayout.setVerticalAlignment(0);
         body.setContainerHandler(bodyLayout);
         body.addChildAt(this.dialogLabel, -1, null);
         this.orderDialog.addChildAt(body, -1, "CENTER");
         ComponentContainer buttons = new ComponentContainer();
         GridLayout buttonLayout = new GridLayout();
         buttonLayout.setHorizontalGap((byte)5);
         buttons.setContainerHandler(buttonLayout);
         buttons.addChildAt(moveButton, -1, null);
         buttons.addChildAt(gotoButton, -1, null);
         buttons.addChildAt(laterButton, -1, null);
         this.orderDialog.addChildAt(buttons, -1, "SOUTH");
      }

      GroupModule group = GameState.getGameState().getTeamManager();
      if (group != null) {
         // The name shown is looked up with getMemberLimit() as the member id.
         String name = group.getMemberName(group.getMemberLimit());
         this.dialogLabel.setText((new StringBuffer(String.valueOf(Messages.translate("OtherUI.21")))).append(name).toString());
      }

      this.orderDialog.reselect();
      this.orderDialog.popupCentered();
   }

   /**
    * Null-safe, so it can run from onGroupLeft before the popup was ever built.
    */
   private void hideOrderDialog() {
      if (this.orderDialog != null) {
         this.orderDialog.dismiss();
      }

   }

   /**
    * Refills the notice list from ActivityNoticeManager. There is one row per stage index, with
    * name, description and a type text chosen from codes 1 to 4, and any other code uses the
    * fallback text. It runs only after buildMainView has created itemsPanel.
    */
   private void refreshNotices() {
      if (this.itemsPanel != null) {
         this.itemsPanel.removeAllChildren();
         int count = ActivityNoticeManager.getInstance().getStageCount();

         for(int i = 0; i < count; ++i) {
            String name = ActivityNoticeManager.getInstance().getNameAt(i);
            String desc = ActivityNoticeManager.getInstance().getDescAt(i);
            String typeText;
            switch(ActivityNoticeManager.getInstance().getTypeAt(i)) {
            case 1:
               typeText = Messages.translate("ActivityNoticeModule.27");
               break;
            case 2:
               typeText = Messages.translate("ActivityNoticeModule.28");
               break;
            case 3:
               typeText = Messages.translate("ActivityNoticeModule.29");
               break;
            case 4:
               typeText = Messages.translate("ActivityNoticeModule.30");
               break;
            default:
               typeText = Messages.translate("ActivityNoticeModule.31");
            }

            WrapperPanel item = new WrapperPanel();
            item.setListener(this);
            item.setVisibilityListener(this);
            item.setActionId(66550);
            // The boxed index lets the 66550 handler recover which row was clicked.
            item.setPayload(new Integer(i));
            IconLabel nameLabel = new IconLabel();
            nameLabel.setText(name);
            IconLabel descLabel = new IconLabel();
            descLabel.setText(desc);
            IconLabel typeLabel = new IconLabel();
            typeLabel.setText(typeText);
            ComponentContainer row = new ComponentContainer();
            row.setContainerHandler(new GridLayout());
            row.fillPreferredSize(new ShortPoint(0, 38));
            row.setComponentId(70001);
            row.addChildAt(nameLabel, -1, null);
            row.addChildAt(descLabel, -1, null);
            row.addChildAt(typeLabel, -1, null);
            item.setChild(row);
            this.itemsPanel.addChildAt(item, -1, null);
         }
      }

   }

   /**
    * Refreshes the clock line after GameSession.updateClock. Only the minute is zero-padded, so
    * 9:05 shows as "9 : 05" while 7 minutes alone becomes "07". execute calls it while the dialog
    * is visible.
    */
   private void updateTimeText() {
      if (this.timerLabel != null) {
         GameSession.getInstance().updateClock();
         int year = GameSession.getInstance().getYear(false);
         int month = GameSession.getInstance().getMonth(false);
         int day = GameSession.getInstance().getDay(false);
         int hour = GameSession.getInstance().getHour(false);
         int minute = GameSession.getInstance().getMinute(false);
         this.timerLabel.setText((new StringBuffer(String.valueOf(year))).append(Messages.translate("OtherUI.28")).append(month).append(Messages.translate("OtherUI.29")).append(day).append(Messages.translate("OtherUI.30")).append(hour).append(" : ").append(minute < 10 ? (new StringBuffer("0")).append(minute).toString() : (new StringBuffer()).append(minute).toString()).toString());
      }

   }

   /**
    * Builds the reward page. It shows a row of stage reward icons with the current stage
    * highlighted and, below it, the task rewards plus a countdown label. Nothing happens unless
    * all four stage arrays are present. Building the page sets busy and loaded, so the left button
    * now requests notice data through event 100.
    */
   private void showItemsPage() {
      ActivityNoticeManager notices = ActivityNoticeManager.getInstance();
      if (notices != null) {
         short[] taskValues = notices.getTaskValues();
         notices.getTaskIds();
         notices.getTaskNames();
         byte[] taskFlags = notices.getTaskFlags();
         short[] stageValues = notices.getStageValues();
         short[] stageIds = notices.getStageIds();
         String[] stageNames = notices.getStageNames();
         byte[] stageFlags = notices.getStageFlags();
         if (stageValues != null && stageIds != null && stageNames != null && stageFlags != null) {
            this.busy = true;
            this.loaded = true;
            this.setTitle(Messages.translate("OtherUI.92"));
            this.getLeftButton().setEnabled(true);
            // The request button can take focus only while the manager reports the activity as not
            // active; events 159711 and 159712 flip this later.
            this.getLeftButton().setFocusable(!notices.isActive());
            this.getLeftButton().setText(Messages.translate("OtherUI.93"));
            this.getRightButton().setEnabled(false);
            ComponentContainer content = new ComponentContainer();
            BoxLayout contentLayout = new BoxLayout();
            contentLayout.setFill(true);
            contentLayout.setGap(15);
            contentLayout.setHorizontalAlignment(0);
            contentLayout.setVerticalAlignment(0);
            content.setContainerHandler(contentLayout);
            content.setBorder(new Frame(0, 20, 0, 20));
            ComponentContainer stageSection = new ComponentContainer();
            stageSection.setComponentId(10007);
            BoxLayout sectionLayout = new BoxLayout();
            sectionLayout.setFill(true);
            sectionLayout.setGap(5);
            sectionLayout.setHorizontalAlignment(0);
            sectionLayout.setVerticalAlignment(0);
            stageSection.setContainerHandler(sectionLayout);
            ComponentContainer taskSection = new ComponentContainer();
            taskSection.setComponentId(10007);
            // The stage and task sections share one BoxLayout instance, so changing sectionLayout
            // affects both.
            taskSection.setContainerHandler(sectionLayout);
            content.addChildAt(stageSection, -1, null);
            content.addChildAt(taskSection, -1, null);
            IconLabel stageTitle = new IconLabel();
            stageTitle.setActive(false);
            stageTitle.setText((new StringBuffer(String.valueOf(Messages.translate("OtherUI.94")))).append(notices.getStageNumber()).append(Messages.translate("OtherUI.95")).toString());
            stageSection.addChildAt(stageTitle, -1, null);
            ComponentContainer stageGrid = new ComponentContainer();
            GridLayout stageLayout = new GridLayout(stageValues.length, 0);
            stageGrid.setContainerHandler(stageLayout);
            ImageView2 highlight = new ImageView2();
            // One looping animation is shared by every icon, either as the default overlay of the
            // current stage or as a border shown in state 2.
            AnimPlayer anim = AnimPlayer.createPlayer(1810920270);
            anim.scheduleLoad();
            anim.playSequenceNow(0);
            anim.play();
            highlight.setImage(anim);
            new Frame().setBounds(3, 3, 3, 3);
            highlight.setOffset(19, 42);

            for(int i = 0; i < stageValues.length; ++i) {
               IconLabel icon = new IconLabel();
               icon.setListener(this);
               icon.setActive(true);
               icon.setActive(true);
               icon.setComponentId(20101);
               icon.fillPreferredSize(new ShortPoint(38, 38));
               // the current stage (or the last one once all are passed) gets the highlight
               if (i + 1 == notices.getStageNumber()) {
                  icon.setDefaultOverlay(highlight);
               } else if (notices.getStageNumber() >= stageValues.length && i == stageValues.length - 1) {
                  icon.setDefaultOverlay(highlight);
               } else {
                  icon.setStateBorder(highlight, (byte)2);
               }

               // Action ids 555440 + i are decoded in the fallback branch of onEngineEvent; the
               // third icon (i = 2) sends 555442, which maps back to stage id index 2.
               icon.setActionId(555440 + i);
               icon.setAllStateColors(16777215);
               // stageFlags is indexed in step with stageValues and must be at least as long.
               icon.setIcon(ItemTooltipHelper.loadIcon(stageValues[i], (byte)4, 16711935, stageFlags[i]));
               IconLabel indexLabel = new IconLabel();
               indexLabel.setActive(false);
               indexLabel.setText((new StringBuffer("(")).append(i + 1).append(Messages.translate("OtherUI.97")).toString());
               ComponentContainer cell = new ComponentContainer();
               BoxLayout cellLayout = new BoxLayout();
               cellLayout.setGap(3);
               cellLayout.setHorizontalAlignment(0);
               cellLayout.setVerticalAlignment(0);
               cell.setContainerHandler(cellLayout);
               cell.addChildAt(icon, -1, null);
               cell.addChildAt(indexLabel, -1, null);
               stageGrid.addChildAt(cell, -1, null);
            }

            stageSection.addChildAt(stageGrid, -1, null);
            IconLabel taskTitle = new IconLabel();
            taskTitle.setActive(false);
            taskTitle.setText(Messages.translate("OtherUI.98"));
            taskSection.addChildAt(taskTitle, -1, null);
            ComponentContainer taskGrid = new ComponentContainer();
            int taskCount = 0;
            // Three cases set taskCount. Missing or empty task values give 0 icons and one title
            // text. A negative sequence gives 0 icons and a different title. Otherwise every task
            // value gets an icon.
            if (taskValues != null && taskValues.length > 0) {
               taskCount = taskValues.length;
               if (ActivityNoticeManager.getInstance().getSequence() < 0) {
                  taskTitle.setText(Messages.translate("OtherUI.99"));
                  taskCount = 0;
               }
            } else {
               taskTitle.setText(Messages.translate("OtherUI.100"));
            }

            GridLayout taskLayout = new GridLayout(taskCount, 0);
            taskLayout.setHorizontalGap((byte)5);
            taskLayout.setVerticalGap((byte)5);
            taskGrid.setContainerHandler(taskLayout);

            for(int i = 0; i < taskCount; ++i) {
               IconLabel icon = new IconLabel();
               icon.setListener(this);
               icon.setActive(true);
               icon.setActive(true);
               icon.setComponentId(20101);
               icon.fillPreferredSize(new ShortPoint(38, 38));
               icon.setStateBorder(highlight, (byte)2);
               // Task icons use 55330 + i, decoded the same way against getTaskIds in
               // onEngineEvent.
               icon.setActionId(55330 + i);
               icon.setAllStateColors(16777215);
               icon.setIcon(ItemTooltipHelper.loadIcon(taskValues[i], (byte)4, 16711935, taskFlags[i]));
               ComponentContainer cell = new ComponentContainer();
               FlowLayout cellLayout = new FlowLayout();
               cellLayout.setAlignment(0);
               cell.setContainerHandler(cellLayout);
               cell.addChildAt(icon, -1, null);
               taskGrid.addChildAt(cell, -1, null);
            }

            // A new label is made on every rebuild, and getTimerLabel hands the current one to the
            // countdown task.
            this.rewardLabel = new IconLabel();
            this.rewardLabel.setActive(false);
            ComponentContainer taskRow = new ComponentContainer();
            taskRow.setContainerHandler(new BorderLayout());
            taskRow.addChildAt(taskGrid, -1, "CENTER");
            taskRow.addChildAt(this.rewardLabel, -1, "EAST");
            taskSection.addChildAt(taskRow, -1, null);
            this.getContentPanel().removeAllChildren();
            this.getContentPanel().setContainerHandler(new BorderLayout());
            this.getContentPanel().addChildAt(content, -1, "CENTER");
            this.reselect();
            this.popupCentered();
            taskSection.isFocusedVisible();
            // The countdown restarts only when the manager asks for a refresh. A running timer is
            // stopped first so two tasks never write the same label.
            if (ActivityNoticeManager.getInstance().needsRefresh()) {
               if (this.timer != null && !this.timer.isIdle()) {
                  this.timer.stopIfRunning();
               }

               short minutesLeft = ActivityNoticeManager.getInstance().getSequence();
               if (minutesLeft >= 0) {
                  // The sequence is read as minutes; 125 gives hours 2 and minutes 5, shown as
                  // "2:5:00" because minutes are not padded.
                  int hours = minutesLeft / 60;
                  int minutes = minutesLeft % 60;
                  this.rewardLabel.setText((new StringBuffer(String.valueOf(hours))).append(":").append(minutes).append(":00").toString());
                  this.timer = new StateHolder(new CountdownTimer(this), 1000);
                  TaskQueue.getEngineQueue().submit(this.timer);
                  // The refresh flag is cleared only when a countdown was started, so a negative
                  // sequence leaves it set for the next rebuild.
                  ActivityNoticeManager.getInstance().clearDirty();
               }
            }

         }
      }
   }

   /**
    * Static accessors give code outside this class, such as the helper tasks constructed with this
    * panel, access to private state.
    */
   static IconLabel onRecordAdded(ActivityPanel owner) {
      return owner.infoLabel;
   }

   static boolean isTiming(ActivityPanel owner) {
      return owner.timing;
   }

   static void refreshOrderDialog(ActivityPanel owner) {
      owner.showOrderDialog();
   }

   static IconLabel getTimerLabel(ActivityPanel owner) {
      return owner.rewardLabel;
   }

   /**
    * Creates the panel on first use and returns the same one until reset is called.
    */
   public static ActivityPanel getInstance() {
      if (instance == null) {
         instance = new ActivityPanel();
      }

      return instance;
   }

   public static void reset() {
      instance = null;
   }

   @Override
   public final void onMemberJoined() {
   }

   /**
    * Fills the given container with the ticket exchange form: grade times two, cost total, ticket
    * count, number of rounds and an input prefilled with that number. A missing container is
    * ignored.
    */
   public final void setupContent(ComponentContainer container) {
      if (container != null) {
         container.removeAllChildren();
         container.setContainerHandler(new BorderLayout());
         int limit = ActivityNoticeManager.getInstance().getLimitCount();
         int tickets = ActivityNoticeManager.getInstance().getTicketCount();
         // A limit of zero or less is treated as 1 so the division below cannot fail.
         if (limit <= 0) {
            limit = 1;
         }

         int cost = ActivityNoticeManager.getInstance().getCostTotal();
         IconLabel gradeLabel = new IconLabel();
         gradeLabel.setActive(false);
         gradeLabel.setText((new StringBuffer(String.valueOf(Messages.translate("OtherUI.61")))).append(GameSession.getInstance().getMainRole().getGrade() * 2).toString());
         this.countLabel = new IconLabel();
         this.countLabel.setActive(false);
         this.countLabel.setText((new StringBuffer(String.valueOf(Messages.translate("OtherUI.62")))).append(cost).toString());
         this.totalLabel = new IconLabel();
         this.totalLabel.setActive(false);
         this.totalLabel.setText((new StringBuffer(String.valueOf(Messages.translate("OtherUI.63")))).append(tickets).toString());
         this.pageLabel = new IconLabel();
         this.pageLabel.setActive(false);
         // The round count rounds up; 25 tickets with a limit of 10 give 2 plus 1 for the
         // remainder, so 3.
         int pages = tickets / limit;
         if (tickets % limit != 0) {
            ++pages;
         }

         this.pageLabel.setText((new StringBuffer(String.valueOf(Messages.translate("OtherUI.64")))).append(pages).append(Messages.translate("OtherUI.65")).toString());
         this.pageField = MultiTapTextField.create();
         this.pageField.setDescription(Messages.translate("OtherUI.66"));
         this.pageField.lockSize();
         this.pageField.setText((new StringBuffer()).append(pages).toString());
         IconLabel unitLabel = new IconLabel();
         unitLabel.setActive(false);
         unitLabel.setText(Messages.translate("OtherUI.68"));
         ComponentContainer inputRow = new ComponentContainer();
         inputRow.setContainerHandler(new BorderLayout());
         inputRow.addChildAt(this.pageField, -1, "CENTER");
         inputRow.addChildAt(unitLabel, -1, "EAST");
         inputRow.markDirty();
         ComponentContainer column = new ComponentContainer();
         BoxLayout columnLayout = new BoxLayout();
         columnLayout.setFill(false);
         columnLayout.setHorizontalAlignment(0);
         columnLayout.setVerticalAlignment(0);
         column.setContainerHandler(columnLayout);
         column.addChildAt(gradeLabel, -1, null);
         column.addChildAt(this.countLabel, -1, null);
         column.addChildAt(this.totalLabel, -1, null);
         column.addChildAt(this.pageLabel, -1, null);
         column.addChildAt(inputRow, -1, null);
         ComponentContainer wrapper = new ComponentContainer();
         FlowLayout wrapperLayout = new FlowLayout();
         wrapperLayout.setAlignment(0);
         wrapper.setContainerHandler(wrapperLayout);
         wrapper.addChildAt(column, -1, null);
         container.addChildAt(wrapper, -1, "CENTER");
         this.reselect();
         // Pins the field's preferred width to its current width and passes -1 for the height.
         this.pageField.fillPreferredSize(new ShortPoint(this.pageField.getWidth(), -1));
      }

   }

   @Override
   public final void onMemberDataUpdate(short count, long[] roleIds, String[] names, byte[] levels, byte[] classes, byte[] flags, short[] mapIds, short[] values, byte[] kinds) {
   }

   /**
    * Called by a StateHolder task. It returns false once the dialog is hidden, and true after
    * refreshing the clock text while it shows.
    */
   @Override
   public final boolean execute(StateHolder holder) {
      if (!this.isShowing()) {
         return false;
      } else {
         this.updateTimeText();
         return true;
      }
   }

   /**
    * Central dispatcher for every action id this panel assigns to its widgets, buttons, menu items
    * and popups. Ids it does not recognize, including out-of-range icon ids, go to DialogPanel.
    */
   @Override
   public final boolean onEngineEvent(Object source, int eventId) {
      // These two ids belong to the exchange form and are handled by handleInput.
      if (eventId == 32904 || eventId == 32905) {
         return this.handleInput(source, eventId);
      } else if (eventId == 103) {
         this.dismiss();
         return true;
      } else if (eventId == 66550) {
         if (source instanceof WrapperPanel) {
            Object payload = ((WrapperPanel)source).getPayload();
            if (payload instanceof Integer) {
               this.selectedItem = (Integer)payload;
            }
         }

         if (this.menu == null) {
            this.menu = new MenuBar((byte)0);
            this.menu.setModal(true);
            this.menu.setRightAligned(true);
            this.menu.setLeftAligned(true);
            this.menu.setTitle(Messages.translate("OtherUI.34"));
            this.menu.setListener(this);
         }

         this.menu.removeAllItems();
         this.menu.addItem(Messages.translate("OtherUI.35"), null, 77884);
         if (ActivityNoticeManager.getInstance().getCountAt(this.selectedItem) > 0) {
            this.menu.addItem(Messages.translate("OtherUI.36"), null, 3120);
            this.menu.addItem(Messages.translate("OtherUI.37"), null, 3122);
         }

         this.menu.reselect();
         this.menu.popupCentered();
         return true;
      } else if (eventId == 91051) {
         this.refreshNotices();
         return true;
      } else if (eventId == 77884) {
         // Sends message 1344 with the selected notice id, unless the manager returns -1 for that
         // row.
         int noticeId = ActivityNoticeManager.getInstance().getIdAt(this.selectedItem);
         if (noticeId != -1) {
            ActivityNoticeManager.getInstance();
            Message2 message = NetManager2.getInstance().newServerMessage(1344);
            message.writeInt(noticeId);
            message.enqueue();
         }

         return true;
      } else if (eventId == 3120) {
         // The row's count value serves as the map id; a negative one ends the handler without
         // action.
         int mapId = ActivityNoticeManager.getInstance().getCountAt(this.selectedItem);
         if (mapId < 0) {
            return true;
         }

         Point2 position = ActivityNoticeManager.getInstance().getRewardAt(this.selectedItem);
         // With no stored position, an information dialog opens; otherwise the move is requested
         // and the main dialog closes.
         if (position == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("OtherUI.38"), Messages.translate("OtherUI.39"));
         } else {
            FunctionCenter.getInstance().tryMoveToPosition((short)mapId, (short)position.xCoord, (short)position.yCoord);
            this.dismiss();
         }

         return true;
      } else if (eventId == 3122) {
         int mapId = ActivityNoticeManager.getInstance().getCountAt(this.selectedItem);
         if (mapId < 0) {
            return true;
         }

         Point2 position = ActivityNoticeManager.getInstance().getRewardAt(this.selectedItem);
         if (position == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("OtherUI.40"), Messages.translate("OtherUI.41"));
         } else {
            // Same flow as 3120 but calls moveTowardsPosition instead of tryMoveToPosition.
            FunctionCenter.getInstance().moveTowardsPosition((short)mapId, (short)position.xCoord, (short)position.yCoord);
            this.dismiss();
         }

         return true;
      } else if (eventId == 88445) {
         if (!(source instanceof WrapperPanel)) {
            return true;
         } else {
            WrapperPanel item = (WrapperPanel)source;
            int memberId = Integer.parseInt((String)item.getPayload());
            GroupModule group = GameState.getGameState().getTeamManager();
            if (group != null) {
               if (group.indexOfMember(memberId) == -1) {
                  return true;
               }

               byte minLevel = group.getMemberRole(memberId);
               byte maxLevel = group.getMemberState(memberId);
               byte ownLevel = GameSession.getInstance().getMainRole().getLevel();
               // In a group, every non-null member must have a level within the range, and the
               // first one outside it opens a dialog naming that member. Solo, only the player's
               // own level is checked.
               if (group.hasMembers()) {
                  ArrayBackedList members = group.members;
                  if (members == null || members.isEmpty()) {
                     return true;
                  }

                  int size = members.size();
                  for(int i = 0; i < size; ++i) {
                     RecordData member = (RecordData)members.get(i);
                     if (member != null) {
                        byte level = member.getLevel();
                        if (level < minLevel || level > maxLevel) {
                           ItemTooltipHelper.openOkDialog(Messages.translate("OtherUI.42"), (new StringBuffer(String.valueOf(Messages.translate("OtherUI.43")))).append(member.getName()).append(Messages.translate("OtherUI.44")).toString());
                           return true;
                        }
                     }
                  }
               } else if (ownLevel < minLevel || ownLevel > maxLevel) {
                  ItemTooltipHelper.openOkDialog(Messages.translate("OtherUI.45"), Messages.translate("OtherUI.46"));
                  return true;
               }
            }

            // toggle the entry in the selection
            if (this.selectedIds == null) {
               setItemSelected(item, true);
               this.selectedIds = new int[1];
               this.selectedIds[0] = memberId;
            } else {
               int index = this.indexOfSelected(memberId);
               if (index == -1) {
                  setItemSelected(item, true);
                  // Adding grows the array by one and appends the id at the end.
                  int[] grown = new int[this.selectedIds.length + 1];
                  System.arraycopy(this.selectedIds, 0, grown, 0, this.selectedIds.length);
                  grown[this.selectedIds.length] = memberId;
                  this.selectedIds = grown;
               } else {
                  setItemSelected(item, false);
                  if (this.selectedIds != null && index >= 0 && index < this.selectedIds.length) {
                     // Removing the only id sets the array back to null, which the invite check in
                     // event 100 treats as no selection.
                     if (this.selectedIds.length == 1) {
                        this.selectedIds = null;
                     } else {
                        // Removal moves the last id into the freed slot and truncates. For
                        // example, [4, 7, 9] removing 4 becomes [9, 7, 9], then [9, 7].
                        if (index != this.selectedIds.length - 1) {
                           this.selectedIds[index] = this.selectedIds[this.selectedIds.length - 1];
                        }

                        int[] shrunk = new int[this.selectedIds.length - 1];
                        System.arraycopy(this.selectedIds, 0, shrunk, 0, shrunk.length);
                        this.selectedIds = shrunk;
                     }
                  }
               }
            }

            return true;
         }
      } else if (eventId == 100000993) {
         if (source instanceof TabbedPanel) {
            // Switching tabs in the selection view rebuilds the grid; switching tabs in the notice
            // view only changes the title.
            if (source == this.tabsView) {
               this.tabsView.getSelectedIndex();
               this.rebuildItems();
            } else if (source == this.tabs) {
               this.setTitle(this.tabs.getSelectedIndex() == 0 ? Messages.translate("OtherUI.47") : Messages.translate("OtherUI.48"));
            }
         }

         return true;
      } else if (eventId == 100) {
         // While the reward page is up, the left button re-requests notice data and loses focus
         // until event 159712 restores it.
         if (this.busy) {
            ActivityNoticeManager.getInstance();
            ActivityNoticeManager.requestNoticeData();
            this.getLeftButton().setFocusable(false);
            return true;
         } else {
            GroupModule group = GameState.getGameState().getTeamManager();
            if (group == null) {
               return true;
            } else if (this.selectedIds == null) {
               ItemTooltipHelper.openOkDialog(Messages.translate("OtherUI.49"), Messages.translate("OtherUI.50"));
               return true;
            } else if (group.isFlagged()) {
               ItemTooltipHelper.openOkDialog(Messages.translate("OtherUI.51"), Messages.translate("OtherUI.52"));
               return true;
            } else if (group.hasMembers() && group.getLeaderId() != GameSession.getInstance().getMainRole().getUid()) {
               ItemTooltipHelper.openOkDialog(Messages.translate("OtherUI.53"), Messages.translate("OtherUI.54"));
               return true;
            } else {
               group.inviteMembers(this.selectedIds);
               return true;
            }
         }
      } else if (eventId == 101) {
         // Cancels the waiting list only when the group is flagged and the player is solo or
         // leader.
         GroupModule group = GameState.getGameState().getTeamManager();
         if (!group.isFlagged()) {
            ItemTooltipHelper.openOkDialog(Messages.translate("OtherUI.55"), Messages.translate("OtherUI.56"));
            return true;
         } else if (group.hasMembers() && group.getLeaderId() != GameSession.getInstance().getMainRole().getUid()) {
            ItemTooltipHelper.openOkDialog(Messages.translate("OtherUI.57"), Messages.translate("OtherUI.58"));
            return true;
         } else {
            group.cancelWaitList();
            return true;
         }
      } else if (eventId == 77880) {
         // 77880 and 77881 travel to the position given by the group's three level values. They
         // differ only in the FunctionCenter call, and both close the order popup and the main
         // dialog.
         GroupModule group = GameState.getGameState().getTeamManager();
         if (group != null) {
            FunctionCenter.getInstance().moveTowardsPosition(group.getLevelA(), group.getLevelB(), group.getLevelC());
         }

         this.hideOrderDialog();
         this.dismiss();
         return true;
      } else if (eventId == 77881) {
         GroupModule group = GameState.getGameState().getTeamManager();
         if (group != null) {
            FunctionCenter.getInstance().tryMoveToPosition(group.getLevelA(), group.getLevelB(), group.getLevelC());
         }

         this.hideOrderDialog();
         this.dismiss();
         return true;
      } else if (eventId == 77882) {
         // Defers the order: the group refresh is cleared, an information dialog opens and only
         // the popup closes.
         GroupModule group = GameState.getGameState().getTeamManager();
         if (group != null) {
            group.clearRefresh();
            ItemTooltipHelper.openOkDialog(Messages.translate("OtherUI.59"), Messages.translate("OtherUI.60"));
         }

         this.hideOrderDialog();
         return true;
      } else if (eventId == 77883) {
         // The close icon of the order popup clears the group refresh without any extra dialog.
         GroupModule group = GameState.getGameState().getTeamManager();
         if (group != null) {
            group.clearRefresh();
         }

         this.hideOrderDialog();
         return true;
      } else if (eventId == 88410) {
         ActivityNoticeManager.getInstance();
         ActivityNoticeManager.requestNoticeData();
         return true;
      } else if (eventId == 159710) {
         // Builds the reward page only the first time; after that, refreshData rebuilds it.
         if (!this.loaded) {
            this.showItemsPage();
         }

         return true;
      } else if (eventId == 159711) {
         this.getLeftButton().setFocusable(false);
         return true;
      } else if (eventId == 159712) {
         this.getLeftButton().setFocusable(true);
         return true;
      } else {
         // Decodes icon ids. Ids from 555440 upward index stage ids, and ids from 55330 upward
         // index task ids. For example, 55331 selects task id index 1 in PropsManager. An id
         // beyond the array falls through to the superclass.
         short[] ids;
         ActivityNoticeManager notices;
         if (eventId >= 555440) {
            notices = ActivityNoticeManager.getInstance();
            if (notices != null && (ids = notices.getStageIds()) != null && eventId >= 555440 && eventId < ids.length + 555440) {
               int index = eventId - 555440;
               if (index < ids.length && index >= 0) {
                  PropsManager.getInstance().selectItem(ids[index]);
               }

               return true;
            }
         } else if (eventId >= 55330) {
            notices = ActivityNoticeManager.getInstance();
            if (notices != null && (ids = notices.getTaskIds()) != null && eventId >= 55330 && eventId < ids.length + 55330) {
               int index = eventId - 55330;
               if (index < ids.length && index >= 0) {
                  PropsManager.getInstance().selectItem(ids[index]);
               }

               return true;
            }
         }

         return super.onEngineEvent(source, eventId);
      }
   }

   /**
    * Handles the exchange form; onEngineEvent passes only 32904 and 32905, so the 101 and 100
    * branches run only for direct callers. It returns false for ids it does not know.
    */
   public final boolean handleInput(Object source, int eventId) {
      boolean handled = true;
      if (eventId == 101) {
         if (this.pageField != null) {
            String text = this.pageField.getText();
            int tickets = ActivityNoticeManager.getInstance().getTicketCount();
            if (tickets <= 0) {
               ItemTooltipHelper.openOkDialog(Messages.translate("OtherUI.69"), Messages.translate("OtherUI.70"));
            } else {
               try {
                  // The checks run in order: the count must parse, be positive, not exceed the bag
                  // count of item 608, and not exceed the round count. Only then is message 1952
                  // sent with the count.
                  int pages = Integer.parseInt(text);
                  this.selectedPage = 0;
                  if (pages <= 0) {
                     ItemTooltipHelper.openOkDialog(Messages.translate("OtherUI.71"), Messages.translate("OtherUI.72"));
                     return true;
                  }

                  if (pages > PropsManager.countById((short)608, PropsManager.getInstance().bagItems)) {
                     ItemTooltipHelper.openOkDialog(Messages.translate("OtherUI.73"), Messages.translate("OtherUI.74"));
                     return true;
                  }

                  int limit = ActivityNoticeManager.getInstance().getLimitCount();
                  if (limit <= 0) {
                     limit = 1;
                  }

                  // The round count rounds up the same way as in setupContent; 7 tickets with a
                  // limit of 3 give 2 + 1 = 3.
                  int maxPages = limit == 0 ? 0 : tickets / limit;
                  if (tickets % limit != 0) {
                     ++maxPages;
                  }

                  if (pages > maxPages) {
                     ItemTooltipHelper.openOkDialog(Messages.translate("OtherUI.75"), Messages.translate("OtherUI.76"));
                     return true;
                  }

                  this.selectedPage = pages;
                  ActivityNoticeManager.getInstance();
                  Message2 message = NetManager2.getInstance().newServerMessage(1952);
                  message.writeInt(pages);
                  message.enqueue();
               } catch (NumberFormatException e) {
                  ItemTooltipHelper.openOkDialog(Messages.translate("OtherUI.77"), Messages.translate("OtherUI.78"));
               }
            }
         }
      } else if (eventId == 100) {
         // Message 1953 is sent only when the cost total is positive; otherwise a dialog explains
         // why nothing happened.
         if (ActivityNoticeManager.getInstance().getCostTotal() > 0) {
            ActivityNoticeManager.getInstance();
            NetManager2.getInstance().newServerMessage(1953).enqueue();
         } else {
            ItemTooltipHelper.openOkDialog(Messages.translate("OtherUI.79"), Messages.translate("OtherUI.80"));
         }
      } else if (eventId == 32904) {
         // Recomputes the ticket and round labels and resets the input to the new round count
         // after the manager's numbers change.
         int limit = ActivityNoticeManager.getInstance().getLimitCount();
         int tickets = ActivityNoticeManager.getInstance().getTicketCount();
         if (this.totalLabel != null) {
            this.totalLabel.setText((new StringBuffer(String.valueOf(Messages.translate("OtherUI.81")))).append(tickets).toString());
         }

         if (limit <= 0) {
            limit = 1;
         }

         int pages = tickets / limit;
         if (tickets % limit != 0) {
            ++pages;
         }

         this.pageLabel.setText((new StringBuffer(String.valueOf(Messages.translate("OtherUI.82")))).append(pages).append(Messages.translate("OtherUI.83")).toString());
         if (this.pageField != null) {
            this.pageField.setText((new StringBuffer()).append(pages).toString());
         }
      } else if (eventId == 32905) {
         // The source carries the amount obtained; the dialog reports it and the cost label is
         // refreshed from the manager.
         if (source instanceof Integer) {
            int amount = (Integer)source;
            ItemTooltipHelper.openOkDialog(Messages.translate("OtherUI.85"), (new StringBuffer(String.valueOf(Messages.translate("OtherUI.86")))).append(amount).append(Messages.translate("OtherUI.87")).toString());
            int cost = ActivityNoticeManager.getInstance().getCostTotal();
            this.countLabel.setText((new StringBuffer(String.valueOf(Messages.translate("OtherUI.88")))).append(cost).toString());
         }
      } else {
         handled = false;
      }

      return handled;
   }

   /**
    * Leaving the group closes the order popup if it is open.
    */
   @Override
   public final void onGroupLeft() {
      this.hideOrderDialog();
   }

   @Override
   public final void show(Component2 component) {
   }

   @Override
   public final void onMemberLeft() {
   }

   @Override
   public final void hide(Component2 component) {
   }

   @Override
   public final void onLeaderChanged() {
   }

   @Override
   public final void onGroupLoaded() {
   }

   @Override
   public final void onMemberStateChanged() {
   }

   /**
    * Any group change rebuilds the main screen.
    */
   @Override
   public final void onGroupChanged() {
      this.showMain();
   }

   /**
    * Starts the wait. It records the start time, marks timing, submits a TimeoutCheck task every
    * 1000 ticks, and shows the waiting list.
    */
   @Override
   public final void onExtraIdsChanged() {
      this.startTime = EventEngine.currentTime();
      this.timing = true;
      StateHolder holder = new StateHolder(new TimeoutCheck(this), 1000);
      TaskQueue.getEngineQueue().submit(holder);
      this.showSelectionList();
   }

   /**
    * Ends the wait. The main screen returns unless the order popup is showing or a battle has
    * started; in those cases the dialog just closes.
    */
   @Override
   public final void onExtraIdsCleared() {
      this.startTime = 0L;
      this.timing = false;
      BattleState battle = GameState.getGameState().getUiManager();
      if ((this.orderDialog == null || !this.orderDialog.isShowing()) && (battle == null || !battle.isStarted())) {
         this.showMain();
      } else {
         this.dismiss();
      }

   }

   /**
    * Reacts to a level change. When the player is solo, leader, or the group is not ready, shop
    * auto-refresh is cancelled. The order popup opens right away unless a battle has started, in
    * which case a CloseCheck task is polled every 1000 ticks. The main dialog closes whenever a
    * group exists.
    */
   @Override
   public final void onLevelsChanged() {
      GroupModule group = GameState.getGameState().getTeamManager();
      if (group != null) {
         if (!group.hasMembers() || group.getLeaderId() == GameSession.getInstance().getMainRole().getUid() || !group.ready) {
            BattleState battle = GameState.getGameState().getUiManager();
            ShopManager.getInstance().cancelAutoRefresh();
            if (battle != null) {
               if (battle.isStarted()) {
                  // wait until the battle is over before showing the dialog
                  StateHolder holder = new StateHolder(new CloseCheck(this), 1000);
                  TaskQueue.getEngineQueue().submit(holder);
               } else {
                  this.showOrderDialog();
               }
            } else {
               this.showOrderDialog();
            }
         }

         this.dismiss();
      }
   }

   /**
    * Shows the selection screen. A flagged group goes to the waiting list. Otherwise the entry
    * grid is shown inside a tab with the invite button. Nothing is rebuilt when there is no group
    * or the current map data is locked.
    */
   public final void showMain() {
      this.setTitle(Messages.translate("OtherUI.15"));
      this.getContentPanel().removeAllChildren();
      this.getContentPanel().setContainerHandler(new BorderLayout());
      GroupModule group = GameState.getGameState().getTeamManager();
      if (group != null && !((ActivityNoticePacket) GameState.getGameState().finishTransition().getMapData()).locked) {
         if (group.isFlagged()) {
            this.showSelectionList();
         } else {
            this.getLeftButton().setEnabled(true);
            this.getRightButton().setEnabled(false);
            this.getLeftButton().setText(Messages.translate("OtherUI.0"));
            this.setTitle(Messages.translate("OtherUI.1"));
            if (this.panel == null) {
               this.panel = new ComponentContainer();
               this.panel.setContainerHandler(new BorderLayout());
               this.panel.setComponentId(462);
               this.panel.setBorder(new Frame(5, 10, 10, 10));
            }

            if (this.tabsView == null) {
               this.tabsView = GongTouchUI.createDefaultTab();
               this.tabsView.addTabNamed(Messages.translate("OtherUI.2"), this.panel);
            }

            if (this.itemList == null) {
               this.itemList = new ComponentContainer();
               BoxLayout listLayout = new BoxLayout();
               listLayout.setGap(2);
               listLayout.setFill(false);
               listLayout.setHorizontalAlignment(0);
               listLayout.setVerticalAlignment(0);
               this.itemList.setContainerHandler(listLayout);
            }

            if (this.scroll == null) {
               this.scroll = new ScrollPane();
               this.scroll.setVerticalBar((SliderPanel)null);
               this.scroll.setComponentId(10007);
               this.scroll.setContent(this.itemList);
               this.panel.addChildAt(this.scroll, -1, null);
            }

            this.getContentPanel().addChildAt(this.panel, -1, null);
            this.getContentPanel().setBorder(new Frame(5, 5, 0, 5));
            GroupModule current = GameState.getGameState().getTeamManager();
            if (current != null) {
               // The invite button takes focus only for a solo player or the leader, mirroring the
               // check in event 100.
               if (current.hasMembers() && current.getLeaderId() != GameSession.getInstance().getMainRole().getUid()) {
                  this.getLeftButton().setFocusable(false);
               } else {
                  this.getLeftButton().setFocusable(true);
               }

               if (!this.isShowing()) {
                  this.reselect();
                  this.popupCentered();
               }

               this.tabsView.getSelectedIndex();
               this.rebuildItems();
            }
         }

         // Ensures the dialog is on screen for both the waiting list and the grid path without
         // popping it twice.
         if (!this.isShowing()) {
            this.reselect();
            this.popupCentered();
         }

      }
   }

   /**
    * Builds the notice screen. It has a notice tab with a clock, column headers and the scrolling
    * notice list, and a rank tab. Persistent parts are created once, while the tabs and rank panel
    * are recreated on each call.
    */
   public final void buildMainView() {
      if (this.headerPanel == null) {
         this.headerPanel = new ComponentContainer();
         this.headerPanel.setContainerHandler(new BorderLayout());
         this.headerPanel.setComponentId(10007);
      }

      if (this.timerLabel == null) {
         this.timerLabel = new IconLabel();
         this.timerLabel.setActive(false);
         this.timerLabel.setComponentId(200050);
      }

      if (this.columnHeader == null) {
         this.columnHeader = new ComponentContainer();
         GridLayout headerLayout = new GridLayout();
         this.columnHeader.setContainerHandler(headerLayout);
         this.columnHeader.setComponentId(70001);
         IconLabel nameTitle = new IconLabel();
         nameTitle.setActive(false);
         nameTitle.setText(Messages.translate("OtherUI.22"));
         IconLabel descTitle = new IconLabel();
         descTitle.setActive(false);
         descTitle.setText(Messages.translate("OtherUI.23"));
         IconLabel typeTitle = new IconLabel();
         typeTitle.setActive(false);
         typeTitle.setText(Messages.translate("OtherUI.24"));
         this.columnHeader.addChildAt(nameTitle, -1, null);
         this.columnHeader.addChildAt(descTitle, -1, null);
         this.columnHeader.addChildAt(typeTitle, -1, null);
         this.headerPanel.addChildAt(this.columnHeader, -1, "NORTH");
      }

      if (this.itemsPanel == null) {
         this.itemsPanel = new ComponentContainer();
         BoxLayout listLayout = new BoxLayout();
         listLayout.setFill(true);
         listLayout.setGap(2);
         this.itemsPanel.setContainerHandler(listLayout);
      }

      if (this.headerScroll == null) {
         this.headerScroll = new ScrollPane();
         this.headerScroll.setVerticalBar((SliderPanel)null);
         this.headerScroll.setContent(this.itemsPanel);
         this.headerPanel.addChildAt(this.headerScroll, -1, "CENTER");
      }

      ComponentContainer timeRow = new ComponentContainer();
      FlowLayout timeLayout = new FlowLayout();
      timeLayout.setAlignment(0);
      timeRow.setContainerHandler(timeLayout);
      timeRow.setBorder(new Frame(5, 0, 2, 0));
      timeRow.addChildAt(this.timerLabel, -1, null);
      ComponentContainer listBox = new ComponentContainer();
      listBox.setContainerHandler(new BorderLayout());
      listBox.addChildAt(this.headerPanel, -1, "CENTER");
      listBox.setBorder(new Frame(5, 5, 5, 5));
      this.updateTimeText();
      this.setTitle(Messages.translate("OtherUI.25"));
      this.getContentPanel().removeAllChildren();
      this.getContentPanel().setContainerHandler(new BorderLayout());
      this.getContentPanel().setBorder(new Frame(5, 5, 10, 5));
      ComponentContainer noticeTab = new ComponentContainer();
      noticeTab.setContainerHandler(new BorderLayout());
      noticeTab.setComponentId(462);
      noticeTab.addChildAt(listBox, -1, "CENTER");
      this.rankInfo = new PagedListPanel();
      this.rankInfo.getListView().setText(ActivityNoticeManager.getInstance().getRankIndex());
      this.tabs = GongTouchUI.createDefaultTab();
      this.tabs.addTabNamed(Messages.translate("OtherUI.26"), noticeTab);
      this.tabs.addTabNamed(Messages.translate("OtherUI.27"), this.rankInfo);
      this.getContentPanel().addChildAt(this.tabs, -1, null);
      this.getLeftButton().setEnabled(false);
      this.getRightButton().setEnabled(false);
      this.refreshNotices();
      this.reselect();
      this.popupCentered();
      // When no stages are loaded yet, the list is requested from the manager so the rows can be
      // filled later.
      if (ActivityNoticeManager.getInstance().getStageCount() <= 0) {
         ActivityNoticeManager.getInstance().requestNoticeList();
      }

   }

   /**
    * Before the reward page exists, this sends message 1535; afterwards, it rebuilds the page from
    * the data already held.
    */
   public final void refreshData() {
      if (!this.loaded) {
         ActivityNoticeManager.getInstance();
         NetManager2.getInstance().newServerMessage(1535).enqueue();
      } else {
         this.showItemsPage();
      }

   }

   /**
    * Also re-enables both buttons and clears busy, so the next event 100 goes to the invite path.
    */
   @Override
   public final void dismiss() {
      super.dismiss();
      this.getLeftButton().setEnabled(true);
      this.getRightButton().setEnabled(true);
      this.busy = false;
   }

   @Override
   public final void onMemberRolesChanged() {
   }
}
