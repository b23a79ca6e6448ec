/*
 * Shows a dialog of union skills with one tab per skill type code, a left grid of skill labels and
 * a right text panel that describes the chosen skill. open() builds the widgets once, fills the
 * tabs and pops the dialog up, then buildSkillList fills the left grid for the selected tab's
 * type. Each label carries its skill id offset by 5000 as its action id, and show() recovers that
 * id into selectedId when the label's visibility callback fires. selectedId then drives focus, the
 * description text and upgrades. One instance is kept in a static field, created lazily by onTick
 * and dropped by reset.
 */
package com.melbelix.o.a.menu;

import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.guard.GameState;
import com.melbelix.skill.QuestInfo;
import com.melbelix.skill.SkillModule;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.engine.GameEngine;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.messages.Messages;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.ShortPoint;

public final class UnionSkillMenu extends DialogPanel implements VisibilityListener {
   /**
    * Skill id of the label last passed to show(); it is compared by skill group, so any skill of
    * the same group counts as the selection.
    */
   private int selectedId;
   private static UnionSkillMenu instance = null;
   private ComponentContainer leftPanel;
   private TabbedPanel skillList;
   private PagedListPanel rightPanel;
   private ComponentContainer rootPanel;
   /**
    * Type codes read from the skill module at the last open(); the tab at position i stands for
    * entry i.
    */
   private byte[] skillTypes;

   /**
    * Registers the new menu as a listener on the skill module returned by getRoleStatus().
    */
   public UnionSkillMenu() {
      GameState.getGameState().getRoleStatus().addListener(this);
   }

   /**
    * Returns the shared instance and creates it on first use; after reset() the next call builds a
    * fresh menu.
    */
   public static UnionSkillMenu onTick() {
      if(instance == null) {
         instance = new UnionSkillMenu();
      }

      return instance;
   }

   /**
    * Rebuilds the left panel for one type code. It returns without change if the module, its
    * definition list or the type is missing; otherwise every definition whose category equals the
    * code gets a label. open() must have created leftPanel first.
    */
   private void buildSkillList(byte type) {
      SkillModule skills = GameState.getGameState().getRoleStatus();
      if(skills != null) {
         ArrayBackedList defs = skills.getSkillDefs();
         if(defs != null && !defs.isEmpty()) {
            int typeIndex = skills.indexOfType(type);
            if(typeIndex != -1) {
               int size = defs.size();
               ComponentContainer grid = new ComponentContainer();
               GridLayout layout = new GridLayout(3, 0);
               layout.setHorizontalGap((byte)5);
               layout.setVerticalGap((byte)5);
               grid.setContainerHandler(layout);
               IconLabel focused = null;

               for(int i = 0; i < size; ++i) {
                  QuestInfo info = (QuestInfo)defs.get(i);
                  if(info.getCategory() == type) {
                     IconLabel label = new IconLabel();
                     label.setComponentId(423);
                     label.setActive(true);
                     label.setVisibilityListener(this);
                     // The id is offset by 5000 so show() can recover it by subtraction; e.g.
                     // skill 12 becomes action 5012.
                     label.setActionId(info.getQuestId() + 5000);
                     label.fillPreferredSize(new ShortPoint(80, 32));
                     int level = SkillModule.getSkillLevel(info.getQuestId());
                     // The level is added in brackets only when it is above zero: a skill named
                     // Fire at level 3 reads Fire(3), and at level 0 it reads just Fire.
                     label.setText((new StringBuffer(String.valueOf(info.getName()))).append(level > 0?(new StringBuffer("(")).append(level).append(")").toString():"").toString());
                     ComponentContainer cell = new ComponentContainer();
                     cell.setContainerHandler(new FlowLayout());
                     cell.addChildAt(label, -1, null);
                     grid.addChildAt(cell, -1, null);
                     // the last entry in the selected skill's group gets the focus
                     if(SkillModule.getSkillGroup(this.selectedId) == SkillModule.getSkillGroup(info.getQuestId())) {
                        focused = label;
                     }
                  }
               }

               // The old grid is replaced rather than updated, so each rebuild starts from the
               // current definitions and levels.
               this.leftPanel.removeAllChildren();
               this.leftPanel.addChildAt(grid, -1, "CENTER");
               this.leftPanel.isFocusedVisible();
               if(focused != null) {
                  focused.isFocusedVisible();
               }

            }
         }
      }
   }

   public static void reset() {
      instance = null;
   }

   @Override
   public final boolean onEngineEvent(Object source, int event) {
      // Event 103 closes the dialog and 101 upgrades the skill found for the selected group; the
      // next two cases rebuild the grid for the selected tab, and any other event goes to the
      // parent.
      if(event == 103) {
         this.dismiss();
         return true;
      } else if(event == 101) {
         SkillModule skills = GameState.getGameState().getRoleStatus();
         if(skills != null) {
            QuestInfo info = skills.findGroupSkill(this.selectedId);
            if(info != null) {
               skills.upgradeSkill(info.getQuestId());
            }
         }

         return true;
      } else if(event == 100000993) {
         SkillModule skills = GameState.getGameState().getRoleStatus();
         if(skills == null) {
            return true;
         } else {
            byte[] types = skills.getTypeCodes();
            if(types == null || types.length <= 0) {
               return true;
            }

            // The tab index selects the type code, so tabs must stay in the order of
            // getTypeCodes(); this event is then also passed on to the parent dialog.
            byte selectedType = types[this.skillList.getSelectedIndex()];
            this.buildSkillList(selectedType);
            return super.onEngineEvent(source, event);
         }
      } else if(event == SkillModule.EVENT_NOTICE) {
         SkillModule skills = GameState.getGameState().getRoleStatus();
         if(skills != null) {
            byte[] types = skills.getTypeCodes();
            if(types != null && types.length > 0) {
               byte selectedType = types[this.skillList.getSelectedIndex()];
               this.buildSkillList(selectedType);
               return true;
            } else {
               return true;
            }
         } else {
            return true;
         }
      } else {
         return super.onEngineEvent(source, event);
      }
   }

   @Override
   public final void show(Component2 component) {
      // Only skill labels carry a selection; the id is decoded from the action id, and the
      // matching group skill's description fills the right panel.
      if(component instanceof IconLabel) {
         IconLabel label = (IconLabel)component;
         int actionId = label.getActionId();
         this.selectedId = actionId - 5000;
         SkillModule skills = GameState.getGameState().getRoleStatus();
         QuestInfo info = skills.findGroupSkill(this.selectedId);
         if(info != null) {
            String description = SkillModule.describeSkill(info);
            this.rightPanel.getListView().setText(description);
         }
      }

   }

   /**
    * Nothing happens when a label hides, so selectedId keeps its last value.
    */
   @Override
   public final void hide(Component2 component) {
   }

   /**
    * Does nothing when there is no module or no type codes. The widgets are created only on the
    * first call that has type codes; later calls reuse them and just rebuild the grid.
    */
   public final void open() {
      SkillModule skills = GameState.getGameState().getRoleStatus();
      if(skills != null) {
         this.skillTypes = skills.getTypeCodes();
         if(this.skillTypes != null && this.skillTypes.length > 0) {
            if(this.skillList == null) {
               this.skillList = GongTouchUI.createDefaultTab();
               this.rightPanel = new PagedListPanel();
               this.rightPanel.setActive(false);
               this.rightPanel.getListView().setActive(false);
               // Each half of the root panel is given half the screen width, e.g. 160 on a
               // 320-pixel screen.
               this.rightPanel.fillPreferredSize(new ShortPoint(GameEngine.getInstance().getWidth() >> 1, 0));
               this.leftPanel = new ComponentContainer();
               this.leftPanel.setContainerHandler(new BorderLayout());
               this.leftPanel.fillPreferredSize(new ShortPoint(GameEngine.getInstance().getWidth() >> 1, 0));
               this.rootPanel = new ComponentContainer();
               this.rootPanel.setContainerHandler(new BorderLayout());
               this.rootPanel.setComponentId(20060);
               Frame padding = new Frame(5, 5, 5, 5);
               this.rootPanel.setBorder(padding);
               this.rootPanel.addChildAt(this.leftPanel, -1, "WEST");
               this.rootPanel.addChildAt(this.rightPanel, -1, "EAST");

               // Every tab is given the same rootPanel, so switching tabs only changes which type
               // buildSkillList shows inside it.
               for(int i = 0; i < this.skillTypes.length; ++i) {
                  TabbedPanel tabs = this.skillList;
                  String tabName;
                  // Type codes 1 to 4 have their own tab names; any other code uses a shared
                  // fallback name.
                  switch(this.skillTypes[i]) {
                  case 1:
                     tabName = Messages.translate("UnionSkill.0");
                     break;
                  case 2:
                     tabName = Messages.translate("UnionSkill.1");
                     break;
                  case 3:
                     tabName = Messages.translate("UnionSkill.2");
                     break;
                  case 4:
                     tabName = Messages.translate("UnionSkill.3");
                     break;
                  default:
                     tabName = Messages.translate("UnionSkill.4");
                  }

                  tabs.addTabNamed(tabName, this.rootPanel);
               }
            }

            // The content panel is cleared on each open, so the tab panel is present once even
            // when the dialog is reopened.
            this.getContentPanel().setContainerHandler(new BorderLayout());
            this.getContentPanel().removeAllChildren();
            Frame contentPadding = new Frame(5, 5, 0, 5);
            this.getContentPanel().setBorder(contentPadding);
            this.getContentPanel().addChildAt(this.skillList, -1, null);
            this.getLeftButton().setEnabled(false);
            this.getRightButton().setText(Messages.translate("UnionSkillUI.0"));
            // The grid is built last, after the popup, from the tab that is selected at that
            // moment.
            this.reselect();
            this.popupCentered();
            this.buildSkillList(this.skillTypes[this.skillList.getSelectedIndex()]);
         }
      }

   }
}
