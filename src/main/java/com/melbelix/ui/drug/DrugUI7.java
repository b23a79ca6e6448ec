/*
 * Shows a dialog for picking an entry from the trade manager's extra groups and ordering a chosen
 * quantity of it, then animates a progress bar until the result arrives. buildUI lazily creates
 * the widgets, wires every tab to one shared list container, and fills it through populateList for
 * the selected group. Pressing use or use-all validates the amount and calls startUse, which needs
 * two passes: one to open a confirmation window and one, from the confirm action, to place the
 * order and submit a StateHolder task to the IO queue. The trade manager reports back through
 * onSlotSwap, which records the result, or onRoomMessage, which aborts. execute then shows the
 * result and refreshes the counts.
 */
package com.melbelix.ui.drug;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.InfoPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.melbelix.core.guard.GameState;
import com.melbelix.room.DishModule;
import com.melbelix.room.RoomInfo;
import com.melbelix.room.RoomListener;
import com.melbelix.slot.HireManager;
import com.melbelix.props.PropsBase;
import com.alveza.EngineListener;
import com.alveza.messages.Messages;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.ModeManager;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.ScrollPane;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.util.ShortPoint;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

public final class DrugUI7 extends DialogPanel implements RoomListener, VisibilityListener, TaskAction {

   /**
    * Singleton slot filled lazily by onTick and cleared by reset; it stays registered as a
    * trade-manager listener between those calls.
    */
   public static  DrugUI7 instance;
   private        InfoPanel                 progressBar;
   /**
    * Progress task; execute ignores any StateHolder other than the one stored here, so a replaced
    * task stops affecting the bar.
    */
   private        StateHolder               task;
   /**
    * True from a successful order until the result dialog, an abort message or dismiss; while
    * true, startUse places no order and action 103 does not close the dialog.
    */
   private        boolean                   taskRunning;
   private        int                       progress;
   /**
    * Set between the confirmation prompt and its answer, so the next startUse call places the
    * order instead of asking again.
    */
   private        boolean                   confirming;
   /**
    * Id and amount held while the confirmation window is open, then passed back into startUse by
    * the confirm action.
    */
   private        short                     pendingDrugId;
   private        short                     pendingAmount;
   private        TabbedPanel               itemList;
   private        PagedListPanel            infoPanel;
   private        ScrollPane                scrollPane;
   private        ComponentContainer        tabContent;
   private        ComponentContainer        drugList;
   private        short                     selectedDrug;
   private        ComponentContainer        buttonPanel;
   private        IconLabel                 useButton;
   private        IconLabel                 useAllButton;
   private        MultiTapTextField         countField;
   /**
    * Index of the group currently listed; stays -1 until populateList succeeds once.
    */
   private        int                       setIndex;
   /**
    * Result reported by onSlotSwap; -1 means no result yet, which keeps execute cycling the
    * progress bar.
    */
   private        short                     pendingId;
   private        short                     pendingCount;
   /**
    * Row last shown through the visibility listener; button handlers put focus back on it.
    */
   Component2                               lastClicked;


   /**
    * Registers with the trade manager at once, so GameState must already hold a trade manager when
    * this runs.
    */
   public DrugUI7() {
      setIndex = -1;
      pendingId = -1;
      pendingCount = -1;
      lastClicked = null;
      GameState.getGameState().getTradeManager().addListener(this);
   }

   /**
    * Rebuilds the shared row container for one group. Only entries that findExtra resolves and
    * whose status does not exceed the hire rank get a row. An index at or past the number of
    * groups leaves the list cleared and this.setIndex unchanged.
    */
   private void populateList(int setIndex) {
      if(drugList != null) {
         drugList.removeAllChildren();
      }
      DishModule tradeManager = GameState.getGameState().getTradeManager();
      if(tradeManager != null) {
         short[][] drugGroups = tradeManager.getExtraGroups();
         if (drugGroups != null && setIndex < drugGroups.length) {
            int length = drugGroups[setIndex].length;
            for (int i = 0; i < length; i++) {
               RoomInfo drugEntry;
               if ((drugEntry = tradeManager.findExtra(drugGroups[setIndex][i])) != null && drugEntry.getStatus() <= HireManager.getInstance().rank) {
                  WrapperPanel slotItem;
                  (slotItem = new WrapperPanel()).setActive(true);
                  IconLabel drugName = new IconLabel();
                  drugName.setHAlign(1);
                  drugName.setActive(false);
                  // The boxed id is what selection, show and refreshItems read back from each row.
                  slotItem.setPayload(new Short(drugEntry.getId()));
                  slotItem.setListener(this);
                  slotItem.setVisibilityListener(this);
                  slotItem.setActionId(5010);
                  slotItem.setComponentId(70002);
                  IconLabel drugCount = new IconLabel();
                  drugCount.setActive(false);
                  byte drugStatus = drugEntry.getStatus();
                  byte playerRank = HireManager.getInstance().rank;
                  // Same three colour values as refreshItems, written in decimal: 65280 is
                  // 0x00FF00, 11316396 is 0xACACAC and 16711680 is 0xFF0000.
                  int slotColor = 65280;
                  short itemCount = DishModule.maxServings(drugEntry);
                  if (playerRank < drugStatus) {
                     slotColor = 11316396;
                  } else if (itemCount <= 0) {
                     slotColor = 16711680;
                  }
                  drugName.setAllStateColors(slotColor);
                  drugCount.setAllStateColors(slotColor);
                  drugName.setText(drugEntry.getName());
                  // For example, maxServings of 3 gives the count text " × 3".
                  drugCount.setText(new StringBuffer(" \u00d7 ").append(itemCount).toString());
                  ComponentContainer row = new ComponentContainer();
                  // The name must be child 0 and the count child 1; refreshItems reads the labels
                  // back by these positions.
                  row.setContainerHandler(new GridLayout(2, 0));
                  row.addChildAt(drugName, -1, null);
                  row.addChildAt(drugCount, -1, null);
                  row.setPaddingMin(0, 38);
                  slotItem.setChild(row);
                  drugList.addChildAt(slotItem, -1, null);
               }
            }
            this.setIndex = setIndex;
            drugList.isFocusedVisible();
         }
      }
   }

   // The first call asks for confirmation, the confirmed call places the order.
   private void startUse(short orderId, short quantity) {
      // Without a trade manager an error dialog opens and the confirmation state is left as it
      // was.
      DishModule tradeManager = GameState.getGameState().getTradeManager();
      if (tradeManager == null) {
         ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.17"), Messages.translate("DrugUI.18"));
         return;
      }
      if (!confirming) {
         confirming = true;
         RoomInfo drugEntry;
         if ((drugEntry = tradeManager.findExtra(orderId)) == null) {
            confirming = false;
            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.19"), Messages.translate("DrugUI.20"));
            return;
         }
         // The window reports 65510 or 65511 back to this listener; onEngineEvent turns 65510 into
         // the second startUse call and 65511 into a cancel.
         ItemTooltipHelper.openWindow(Messages.translate("DrugUI.21"), new StringBuffer(String.valueOf(Messages.translate("DrugUI.22"))).append(drugEntry.getName()).append(Messages.translate("DrugUI.23")).toString(), Messages.translate("DrugUI.24"), 65510, Messages.translate("DrugUI.25"), 65511, this);
         pendingDrugId = orderId;
         pendingAmount = quantity;
      } else {
         confirming = false;
         pendingDrugId = 0;
         pendingAmount = 0;
         if (taskRunning) {
            return;
         }
         // The task is created only when orderExtra returns true; on false the dialog simply
         // returns to idle.
         if (tradeManager.orderExtra(orderId, quantity)) {
            if (task != null && !task.isIdle()) {
               task.stopIfRunning();
            }
            progress = 0;
            task = new StateHolder(this, (short)0);
            TaskQueue.getIoQueue().submit(task);
            taskRunning = true;
            // Clearing the result marker here means only an onSlotSwap that comes after this order
            // can end the new task.
            pendingId = -1;
            pendingCount = -1;
         }
      }
   }

   public static DrugUI7 onTick() {
      if (instance == null) {
         instance = new DrugUI7();
      }
      return instance;
   }

   /**
    * Unregisters before dropping the instance so the trade manager stops calling a discarded
    * dialog; the next onTick builds a fresh one.
    */
   public static void reset() {
      GameState state = GameState.getGameState();
      if (instance != null && state != null && state.getTradeManager() != null) {
         state.getTradeManager().removeListener(instance);
      }
      instance = null;
   }

   /**
    * Updates counts and colours of rows already built, without adding or removing any, so rows
    * whose entry became hidden or new ones stay as they were until populateList runs again.
    */
   private void refreshItems() {
      if (drugList == null) return;
      DishModule tm = GameState.getGameState().getTradeManager();
      if (tm == null) return;
      Component2[] rows = drugList.getChildren();
      for (int i = 0; i < rows.length; i++) {
         WrapperPanel wp = (WrapperPanel) rows[i];
         RoomInfo tentry = tm.findExtra(((Short) wp.getPayload()).shortValue());
         short count = DishModule.maxServings(tentry);
         // Relies on the row layout built in populateList: child 1 is the count label and child 0
         // the name label.
         IconLabel countLabel = (IconLabel) ((ComponentContainer) wp.getChild()).getChildren()[1];
         IconLabel nameLabel = (IconLabel) ((ComponentContainer) wp.getChild()).getChildren()[0];
         countLabel.setText(new StringBuffer(" \u00d7 ").append(count).toString());
         short drugId = ((Short) wp.getPayload()).shortValue();
         RoomInfo tradeEntry = tm.findExtra(drugId);
         // Colours change only when findExtra finds the id; otherwise the row keeps its previous
         // colours while the count text still updates.
         if (tradeEntry != null) {
            byte entryStatus = tradeEntry.getStatus();
            byte rank = HireManager.getInstance().rank;
            int color = 0x00FF00;
            short amount = DishModule.maxServings(tradeEntry);
            if (rank < entryStatus) {
               color = 0xACACAC;
            } else if (amount <= 0) {
               color = 0xFF0000;
            }
            nameLabel.setAllStateColors(color);
            countLabel.setAllStateColors(color);
         }
      }
   }

   @Override
   public final void onRoomMessage(String message) {
      if (task != null) {
         if (!task.isIdle()) {
            task.stopIfRunning();
         }
         if (progressBar != null) {
            progressBar.setProgress(0, 100);
         }
      }
      taskRunning = false;
      pendingId = -1;
      pendingCount = -1;
      if (!message.equals(Messages.translate("DrugUI.26"))) {
         ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.27"), message);
      }
   }

   @Override
   public final void onSlotSwap(short drugId, short quantity) {
      pendingId = drugId;
      pendingCount = quantity;
   }

   // Advances the progress bar; the task ends once a full round passed and a result has arrived.
   @Override
   public final boolean execute(StateHolder task) {
      // Returning false ends the task. For example, after 100 calls progress hits 100 and resets
      // to 0; if no result has arrived yet, true is returned and the bar fills again from zero.
      boolean continueTask = false;
      if (task == this.task) {
         progress++;
         if (progressBar != null) {
            progressBar.setProgress(progress, 100);
         }
         if (progress < 100) {
            continueTask = true;
         } else {
            progress = 0;
            if (progressBar != null) {
               progressBar.setProgress(progress, 100);
            }
            // With a result present the dialog shows the entry name and count, clears the amount
            // field and refreshes the row counts, while continueTask stays false.
            if (pendingId != -1) {
               DishModule tradeManager = GameState.getGameState().getTradeManager();
               if (tradeManager != null) {
                  RoomInfo tradeEntry = tradeManager.findExtra(pendingId);
                  if (tradeEntry != null) {
                     ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.28"), new StringBuffer(String.valueOf(Messages.translate("DrugUI.29"))).append(tradeEntry.getName()).append(" \u00d7 ").append(pendingCount).append(" ] .").toString());
                     countField.setText("");
                  }
               }
               taskRunning = false;
               refreshItems();
            } else {
               continueTask = true;
            }
         }
      }

      return continueTask;
   }

   @Override
   public final boolean onEngineEvent(Object source, int actionId) {
      // Every branch except the last counts as handled; unknown ids fall through to DialogPanel.
      boolean handled = true;

      if (actionId == 103) {
         if (!taskRunning) dismiss();
      } else if (actionId == 100000993) {
         if (itemList != null) {
            // Refills the shared list for whichever tab is now selected.
            populateList(itemList.getSelectedIndex());
         }
      } else if (actionId == 5010) {
         if (source instanceof WrapperPanel) {
            selectedDrug = ((Short) ((WrapperPanel) source).getPayload()).shortValue();
         }
      } else if (actionId == 5100) {
         ModeManager.setFocusedComponent(lastClicked);
         if (countField != null) {
            String text = countField.getText();
            try {
               // Input checks in order: positive, trade manager present, entry found, within
               // maxServings. For example, typing 12 when maxServings is 5 opens a dialog, sets
               // the field to "5" and orders nothing.
               short number = Short.parseShort(text);
               if (number <= 0) {
                  ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.7"), Messages.translate("DrugUI.8"));
                  return true;
               }
               DishModule tm = GameState.getGameState().getTradeManager();
               if (tm == null) {
                  ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.9"), Messages.translate("DrugUI.10"));
                  return true;
               }
               RoomInfo tentry = tm.findExtra(selectedDrug);
               // An unresolved selection is dropped with no dialog.
               if (tentry == null) {
                  return true;
               }
               short smax = DishModule.maxServings(tentry);
               if (number > smax) {
                  ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.11"), new StringBuffer(String.valueOf(Messages.translate("DrugUI.12"))).append(smax).append(Messages.translate("DrugUI.13")).toString());
                  countField.setText(new StringBuffer().append(smax).toString());
                  return true;
               }
               startUse(selectedDrug, number);
            } catch (NumberFormatException e) {
               ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.15"), Messages.translate("DrugUI.16"));
               ModeManager.setFocusedComponent(lastClicked);
            }
         }
      } else if (actionId == 5101) {
         ModeManager.setFocusedComponent(lastClicked);
         DishModule tradeManager = GameState.getGameState().getTradeManager();
         if (tradeManager != null) {
            RoomInfo entry = tradeManager.findExtra(selectedDrug);
            if (entry != null) {
               // Orders the whole available amount as computed by maxServings, skipping the checks
               // of the use button.
               short inv = DishModule.maxServings(entry);
               startUse(selectedDrug, inv);
            }
         }
      } else if (actionId == 65510) {
         startUse(pendingDrugId, pendingAmount);
      } else if (actionId == 65511) {
         confirming = false;
      } else {
         handled = super.onEngineEvent(source, actionId);
      }

      return handled;
   }

   @Override
   public final void show(Component2 wp) {
      if (wp instanceof WrapperPanel) {
         selectedDrug = ((Short) ((WrapperPanel) wp).getPayload()).shortValue();
         lastClicked = wp;
         DishModule tm = GameState.getGameState().getTradeManager();
         if (infoPanel != null && tm != null && tm.findExtra(selectedDrug) != null) {
            String desc = tm.describeExtra(selectedDrug);
            infoPanel.getListView().setText(desc);
         }
      }
   }

   @Override
   public final void hide(Component2 wp) {
      // intentionally empty
   }

   /**
    * Does nothing unless a trade manager and its groups exist. Widgets are created only on the
    * first call and reused afterwards, while the content panel is cleared and refilled on each
    * call.
    */
   public final void buildUI() {
      DishModule tradeManager;
      short[][] drugGroups;
      if (
         (tradeManager = GameState.getGameState().getTradeManager()) != null
         && (drugGroups = tradeManager.getExtraGroups()) != null
      ) {
         // Both dialog buttons are disabled; closing goes through onEngineEvent instead.
         getLeftButton().setEnabled(false);
         getRightButton().setEnabled(false);
         if (infoPanel == null) {
            infoPanel = new PagedListPanel();
         }
         if(drugList == null) {
            drugList = new ComponentContainer();
            BoxLayout bb = new BoxLayout();
            bb.setFill(true);
            bb.setGap(3);
            drugList.setContainerHandler(bb);
         }
         if (scrollPane == null) {
            scrollPane = new ScrollPane();
            scrollPane.setComponentId(10007);
            scrollPane.setContent(drugList);
         }
         if (tabContent == null) {
            tabContent = new ComponentContainer();
            GridLayout grid = new GridLayout(2, 0);
            tabContent.setContainerHandler(grid);
            tabContent.setComponentId(20060);
            tabContent.setBorder(new Frame(2, 4, 4, 4));
            tabContent.addChildAt(scrollPane, -1, null);
            tabContent.addChildAt(infoPanel, -1, null);
         }
         if (itemList == null) {
            itemList = GongTouchUI.createDefaultTab();
            // Each tab is named from the type of the first entry of its group, so every group
            // needs at least one entry whose id findExtra resolves. All tabs get the same
            // tabContent, so populateList swaps the rows shown under every tab.
            for (int i = 0; i < drugGroups.length; i++) {
               RoomInfo set = tradeManager.findExtra(drugGroups[i][0]);
               PropsBase dummyEntry = new PropsBase();
               dummyEntry.setType(set.getTypeCode());
               String categoryName = dummyEntry.getTypeName();
               // Groups with size code 1 get the DrugUI.1 text put in front of their category
               // name.
               if (set.getSizeCode() == 1) {
                  itemList.addTabNamed(new StringBuffer(String.valueOf(Messages.translate("DrugUI.1"))).append(categoryName).toString(), tabContent);
               } else {
                  itemList.addTabNamed(categoryName, tabContent);
               }
            }
         }
         if (useButton == null) {
            useButton = new IconLabel();
            useButton.setAutoRepeat(false);
            useButton.setActive(false);
            useButton.setText(Messages.translate("DrugUI.2"));
            useButton.setListener(this);
            useButton.setActionId(5100);
            useButton.setComponentId(423);
         }
         if (useAllButton == null) {
            useAllButton = new IconLabel();
            useAllButton.setAutoRepeat(false);
            useAllButton.setActive(false);
            useAllButton.setText(Messages.translate("DrugUI.3"));
            useAllButton.setListener(this);
            useAllButton.setActionId(5101);
            useAllButton.setComponentId(423);
         }
         if (countField == null) {
            countField = MultiTapTextField.create();
         }
         if (progressBar == null) {
            progressBar = new InfoPanel();
            progressBar.setMode((byte)2);
            progressBar.setProgress(0, 100);
            progressBar.onTick();
         }
         if (buttonPanel == null) {
            buttonPanel = new ComponentContainer();
            // Cells in order: amount label and field, use button, progress bar, use-all button.
            buttonPanel.setContainerHandler(new GridLayout());
            IconLabel countLabel = new IconLabel();
            countLabel.setActive(false);
            countLabel.setText(Messages.translate("DrugUI.4"));
            ComponentContainer counterPanel = new ComponentContainer();
            counterPanel.setContainerHandler(new BorderLayout());
            counterPanel.addChildAt(countLabel, -1, "WEST");
            counterPanel.addChildAt(countField, -1, "CENTER");
            buttonPanel.addChildAt(counterPanel, -1, null);
            buttonPanel.addChildAt(useButton, -1, null);
            buttonPanel.addChildAt(progressBar, -1, null);
            buttonPanel.addChildAt(useAllButton, -1, null);
         }
         getContentPanel().removeAllChildren();
         getContentPanel().setContainerHandler(new BorderLayout());
         getContentPanel().setBorder(new Frame(0, 5, 13, 5));
         getContentPanel().addChildAt(itemList, -1, "CENTER");
         getContentPanel().addChildAt(buttonPanel, -1, "SOUTH");
         reselect();
         popupCentered();
         // Filled after the dialog is placed, from whichever tab is selected at that moment.
         populateList(itemList.getSelectedIndex());
         if (drugList != null) {
            drugList.isFocusedVisible();
         }
      }
   }

   @Override
   public final void dismiss() {
      super.dismiss();
      if (task != null && !task.isIdle()) {
         task.stopIfRunning();
      }
      taskRunning = false;
      pendingId = -1;
      pendingCount = -1;
   }

}
