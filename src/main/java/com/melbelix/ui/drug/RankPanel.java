/*
 * Shows a dialog with two tabs whose rows are built from the relation module's sorted friend list;
 * both tabs read the same list. Rows carry action ids of 10000 plus the index in the first tab and
 * 20000 plus the index in the second, and onEngineEvent and show turn such an id back into
 * selectedIndex. Rebuilding a tab, which happens on a tab switch and in reselect, clears that
 * selection. Event 101 needs a selection: on the first tab it acts on the chosen friend through
 * HireManager, and on the second it only logs.
 */
package com.melbelix.ui.drug;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.slot.HireManager;
import com.melbelix.relation.RelationInfo;
import com.melbelix.ui.widget.DialogPanel;
import com.alveza.messages.Messages;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.util.ArrayBackedList;

public final class RankPanel 
		extends DialogPanel
		implements VisibilityListener {
	
	private static RankPanel instance = null;
	
	private TabbedPanel tabs;
	private boolean isFriendTab; //记住 是当前窗体是否是寻侠 好友列表
	/**
     * 保存好友列表的container.
     */
    private ComponentContainer friendList; 
    private ComponentContainer homeworkList; //好作业列表
    
    /**
     * List index of the chosen row, or -1 when none; shared by both tabs and reset by populateTab.
     */
    private int selectedIndex;

    /**
     * Builds the two tabs and their row containers that populateTab fills; populateTab, show and
     * onEngineEvent read these fields. No row is chosen yet.
     */
    public RankPanel() {
        setTitle(Messages.translate("HomeRankUI.0"));
        getLeftButton().setEnabled(false);
        friendList = new ComponentContainer();
        friendList.setContainerHandler(new BoxLayout());
        homeworkList = new ComponentContainer();
        homeworkList.setContainerHandler(new BoxLayout());
        tabs = GongTouchUI.createDefaultTab();
        tabs.addTabNamed(Messages.translate("HomeRankUI.1"), friendList);
        tabs.addTabNamed(Messages.translate("HomeRankUI.2"), homeworkList);
        getContentPanel().setContainerHandler(new BorderLayout());
        getContentPanel().addChildAt(tabs, -1, "CENTER");
        isFriendTab = true;
        selectedIndex = -1;
    }
    
    /**
     * Builds one focusable row of name, title, level and a fixed "1" label. gap becomes the row's
     * action id, which onEngineEvent and show turn back into a list index; e.g. the third friend
     * in the first tab gets 10002.
     */
    private WrapperPanel createRow(String name,String mainSchool,
    		byte level,int gap){
    	WrapperPanel panel = new WrapperPanel();
    	panel.setActionId(gap);        
    	panel.setVisibilityListener(this);
    	panel.setListener(this);
    	panel.setFocusable(true);
    	panel.setComponentId(20080);
       
    	ComponentContainer nameGroup = new ComponentContainer();        
        nameGroup.setContainerHandler(new GridLayout(4, 1));
        
        IconLabel nameLabel = new IconLabel(name);
        nameLabel.setActive(false);
        nameLabel.setAllStateColors(0xffffff);
        nameGroup.addChildAt(nameLabel, -1, null);
        
        IconLabel mainSchoolLabel = new IconLabel(mainSchool);
        mainSchoolLabel.setActive(false);
        mainSchoolLabel.setAllStateColors(0xffffff);
        nameGroup.addChildAt(mainSchoolLabel, -1, null);
        
        // The byte level becomes text through concatenation, so 35 shows as "35".
        IconLabel levelLabel = new IconLabel(level + "");
        levelLabel.setActive(false);
        levelLabel.setAllStateColors(0xffffff);
        ComponentContainer levelContent = new ComponentContainer();
        FlowLayout layout1 = new FlowLayout();
        layout1.setAlignment(0);
        levelContent.setContainerHandler(layout1);
        levelContent.addChildAt(levelLabel, -1, null);
        nameGroup.addChildAt(levelContent, -1, null);        
        
        IconLabel byaddLabel = new IconLabel(1+"");
        byaddLabel.setActive(false);
        byaddLabel.setAllStateColors(0xffffff);
        nameGroup.addChildAt(byaddLabel,-1,null);
       
        panel.setChild(nameGroup);
        
        return panel;
    }
    
    /**
     * Rebuilds one tab's rows from getSortedFriends: index 0 fills the first tab, 1 the second,
     * and any other index does nothing. The selection is cleared first because the rebuilt rows
     * may no longer match the old index.
     */
    private void populateTab(int index){
		selectedIndex = -1;
		switch(index){
		case 0://好友
			ArrayBackedList friends = GameState.getGameState().
					getRelationModule().getSortedFriends();
			friendList.removeAllChildren();
			// A missing or empty list still clears the old rows and refreshes the container before
			// returning.
			if(friends == null || friends.isEmpty()) {
				friendList.repaint();
				friendList.invalidateLayout();
				return;
			}
		
			if(friends != null){
				System.out.println("size:"+friends.size());
				for(int i = 0;i < friends.size();i++){
					RelationInfo ri = (RelationInfo)friends.get(i);					
					String school = getRankTitle(ri.getRelationKind());
					// A null title is replaced by HomeRankUI.19 here; the second tab passes the
					// title on unchanged.
					friendList.addChildAt(
							createRow(ri.getName(),
							        school==null?Messages.translate("HomeRankUI.19"):school,
									ri.getJob(),10000+i), -1, null);
				}
				
				friendList.repaint();
				friendList.invalidateLayout();
			}
			
			break;
		case 1://好作业
			ArrayBackedList homeworkFriends = GameState.getGameState().
					getRelationModule().getSortedFriends();			
			homeworkList.removeAllChildren();
		
			if(homeworkFriends != null){
				System.out.println("size:"+homeworkFriends.size());
				for(int i = 0;i < homeworkFriends.size();i++){
					RelationInfo ri = (RelationInfo)homeworkFriends.get(i);					
					String school = getRankTitle(ri.getRelationKind());
					homeworkList.addChildAt(
							createRow(ri.getName(), school,
									ri.getJob(),20000+i), -1, null);
				}
				
				homeworkList.repaint();
				homeworkList.invalidateLayout();
			}
			
			break;
		default: break;
		}
	}
    
    public static void clearInstance(){
    	instance = null;
    }
    
    /**
     * Maps relation kinds 1 to 6 to titles; kind 4 uses HomeRankUI.27 and kind 5 uses
     * HomeRankUI.26. Any other value, including 0 or a negative one, gets HomeRankUI.29.
     */
    private static String getRankTitle(byte rank){
    	String str;
    	
    	switch(rank) {
    	case 1:
    		str = Messages.translate("HomeRankUI.23");
    		break;
    	case 2:
    		str = Messages.translate("HomeRankUI.24");
    		break;
    	case 3:
    		str = Messages.translate("HomeRankUI.25");
    		break;
    	case 5:
            str = Messages.translate("HomeRankUI.26");
    		break;
    	case 4:
    		str = Messages.translate("HomeRankUI.27");
    		break;
    	case 6:
    		str = Messages.translate("HomeRankUI.28");
    		break;
    	default:
    		str = Messages.translate("HomeRankUI.29");
    		break;
    	}
    	
    	return str;
    }
    
    /**
     * After the switch, every event code is also checked against the row id ranges, so a row press
     * needs no case of its own. The method returns true in all cases, so no event reaches
     * DialogPanel.
     */
    @Override
    public final boolean onEngineEvent(Object obj, int evtCode) {
    	switch(evtCode){
    	case 103:
			dismiss();
			break;
    	case 100000993:
    		int index = tabs.getSelectedIndex();
    		// Tab 0 is the friend tab; any other index counts as the second tab.
    		if(index == 0){
    			isFriendTab = true;
    		} else {
    			isFriendTab = false;
    		}
    		
    		populateTab(index);
    		break;
    	case 101:
    		// With no chosen row only a hint dialog opens.
    		if(selectedIndex == -1){
    			ItemTooltipHelper.openOkDialog(Messages.translate("HomeRankUI.4"), Messages.translate("HomeRankUI.5"));
    			break;    			
    		}
    		
    		if(isFriendTab){//好友
    			System.out.println(Messages.translate("HomeRankUI.6"));
    			ArrayBackedList friends = GameState.getGameState().getRelationModule().getSortedFriends();
    			// The list is fetched again and the index bounds-checked, since the list may have
    			// changed after the rows were built.
    			RelationInfo ri = (friends != null && selectedIndex < friends.size()) ? (RelationInfo) friends.get(selectedIndex) : null;
    			if (ri != null){
    				// Opens that friend's home (its role id) for the current main role, as the society window does.
    				HireManager.getInstance().requestOpen(ri.getRoleId(),GameSession.
						getInstance().getMainRole().getUid());
    			}
    		} else {//好作业
    			System.out.println(Messages.translate("HomeRankUI.7"));
    		}
    		break;
    	}
    	
    	// The upper bound uses the current row count, so ids past the last row are ignored; e.g.
    	// with 4 friend rows, 10003 selects index 3 and 10004 changes nothing.
    	if(friendList != null && 10000<= evtCode && evtCode < 10000 + friendList.getChildCount()){
    		System.out.println("friend");
    		selectedIndex = (evtCode - 10000);
    	} else if(homeworkList != null && 20000<= evtCode  && evtCode < 20000 + homeworkList.getChildCount()){
    		System.out.println("hw");
    		selectedIndex = (evtCode - 20000);
    	}
    	
    	
    	return true;
	}
    
    /**
     * Applies the same id-to-index mapping as onEngineEvent, reading the action id of the row
     * passed in.
     */
    @Override
    public final void show(Component2 root) {
    	if(root instanceof WrapperPanel){
    		int hashCode = ((WrapperPanel)root).getActionId();
    		if(friendList != null && 10000 <= hashCode && hashCode < 10000 + friendList.getChildCount()){
    			System.out.println("friend");
    			selectedIndex = (hashCode - 10000);
    		} else if(homeworkList != null && 20000 <= hashCode && hashCode < 20000 + homeworkList.getChildCount() ){
    			System.out.println("hw");
    			selectedIndex = (hashCode - 20000);
    		}
    		
    	}
    
    }
    
    @Override
    public final void hide(Component2 root) {
    	
    }
    
	@Override
	public final void reselect(){
		// Both tabs are rebuilt, which also clears selectedIndex, before the base class reselect
		// runs.
		populateTab(0);
		populateTab(1);
    	super.reselect();
	}
    
    
}
