/*
 * Shows a popup mission tracker with two tabs: a mission tab listing one selected mission and at
 * most two of its unfinished steps, and a content tab holding whatever replaceContent puts in. One
 * shared instance is reached through show or getInstance, and release drops it so the next call
 * builds a new one. detach registers the panel as a mission listener, and record, step, cancel and
 * fail events rebuild the list through refreshMissionList. Clicks on its buttons and entry panels
 * are handled in onEngineEvent. It acts on selectedMission and entryIndex as the last refresh or
 * entry click left them, fills path arguments through loadRewards and passes them to
 * FunctionCenter.
 */
package com.melbelix.mission.ui;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.g.mission.Mission;
import com.melbelix.g.mission.MissionListener;
import com.melbelix.g.mission.MissionStep;
import com.melbelix.map2.FunctionCenter;
import com.alveza.engine.GameImage;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Background;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.LineBorder;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.WrapperPanel;

public final class MissionTouchUI extends PopupPanel implements MissionListener {
	
    /**
     * Shared instance, created lazily by show and getInstance and cleared by release.
     */
    private static MissionTouchUI instance;
    /**
     * True while the panel is folded by the toggle button; showTab then leaves centerPanel empty
     * and both tab buttons stay disabled.
     */
    private boolean collapsed;

    /**
     * Mission the list shows and the click handlers act on; refreshMissionList resets it to null
     * and picks it again on each rebuild.
     */
    private Mission selectedMission = null;

    /**
     * Last argument of the FunctionCenter move calls; loadRewards sets it to false for types 0 and
     * 1 and to the mission's isIgnoreLimit for type 2.
     */
    private boolean trackingFlag;
    /**
     * Step index used by the action buttons and by loadRewards type 2; refreshMissionList leaves
     * it at the first unfinished step it drew, and an entry click sets it to the clicked step.
     */
    private int entryIndex;
    /**
     * Number of finished steps skipped while the last step list was built.
     */
    private int completedCount;
    /**
	 * 0 任务面板 <br>
	 * 1 内容面板
	 */
    private int currentTab = 0;
    
    /**
     * Entry panels carry ENTRY_ID_BASE plus their step index, which keeps them above the button
     * ids 10000 to 10005 so onEngineEvent can tell them apart by range; step 2 gives 20002.
     */
    private final int ENTRY_ID_BASE = 20000;
    
    /**
     * Button action ids run from 10000 to 10005 and are matched in the switch of onEngineEvent;
     * ACTION_MISSION is also the payload of the single summary entry.
     */
    private final int ACTION_MISSION = 10000;
    private final int ACTION_ACCEPT = ACTION_MISSION + 1;
    private final int ACTION_SHOW_MAIN = ACTION_MISSION + 2;
    private final int ACTION_SHOW_DETAIL = ACTION_MISSION + 3;
    private final int ACTION_TOGGLE_PANEL = ACTION_MISSION + 4;
    private final int ACTION_SECONDARY = ACTION_MISSION + 5;
    
    /**
     * Sprite sheet for both tab buttons, each icon 57 by 29: tab one uses x 56 when idle and x 0
     * when selected, tab two x 171 when idle and x 115 when selected.
     */
    private GameImage buttonImage =
            ResourceManager.getInstance().getImage(475834519);

    /**
     * Toggle sprite whose two frames are half its height wide; the expanded state draws the frame
     * at x height/2, the collapsed state the frame at x 0.
     */
    private GameImage toggleImage =
            ResourceManager.getInstance().getImage(556038522);

    /**
     * Entry labels are panelWidth minus 40 wide, which is 130 at this value.
     */
    private int panelWidth = 170;
	/**
	 * The constructor assigns this again after the root layout is set, and that later container is
	 * the one replaceContent fills and showTab(1) shows.
	 */
	private ComponentContainer contentPanel;
    //内容面板--容纳两个面板
    
    private ComponentContainer centerPanel;
    private IconLabel tabOneButton;
    private IconLabel secondaryButton;
    private IconLabel acceptButton;
    //面板切换按钮
    private IconLabel toggleButton;
    private IconLabel tabTwoButton;
    
    /**
     * Mission tab body, emptied and refilled by refreshMissionList; its filling BoxLayout stacks
     * the entry panels and the button row.
     */
    private ComponentContainer missionPanel;
    private IconLabel missionButton;
	/**
	 * 构造
	 */
	public MissionTouchUI() {
        super();
        setScrollable(false);

        contentPanel = new ComponentContainer();
        contentPanel.setContainerHandler(new BorderLayout());

        centerPanel = new ComponentContainer();
        centerPanel.setContainerHandler(new BorderLayout());

        // 顶部任务一、任务二button按钮行
        ComponentContainer rowPanel = new ComponentContainer();
        
        rowPanel.setContainerHandler(new BorderLayout());

        // Both tab buttons start on their idle frames; showTab swaps in the selected frame for the
        // current tab.
        tabOneButton = new IconLabel();
        tabOneButton.setListener(this);
        tabOneButton.setActive(false);
        tabOneButton.setActionId(ACTION_SHOW_MAIN);
        tabOneButton.setIconBounds(buttonImage, 56, 0, 57, 29);
        
        secondaryButton = new IconLabel();
        secondaryButton.setComponentId(2309);
        secondaryButton.setListener(this);
        secondaryButton.setActive(false);
        secondaryButton.setActionId(ACTION_SECONDARY);

        // acceptButton and secondaryButton are placed in each rebuilt mission list rather than
        // here, and showTab enables acceptButton only on tab 0.
        acceptButton = new IconLabel();
        acceptButton.setComponentId(2308);
        acceptButton.setListener(this);
        acceptButton.setActive(false);
        acceptButton.setActionId(ACTION_ACCEPT);
        
        //缩放菜单
        toggleButton = new IconLabel();
        // Starts on the expanded frame, matching collapsed being false.
        toggleButton.setIcon(toggleImage,toggleImage.getHeight() / 2, 0,
                toggleImage.getHeight() / 2, toggleImage.getWidth());
        toggleButton.setListener(this);
        toggleButton.setActive(false);
        toggleButton.setActionId(ACTION_TOGGLE_PANEL);

        tabTwoButton = new IconLabel();
        tabTwoButton.setListener(this);
        tabTwoButton.setActionId(ACTION_SHOW_DETAIL);
        tabTwoButton.setActive(false);
        tabTwoButton.setIconBounds(buttonImage, 171, 0, 57, 29);

        ComponentContainer buttonRow = new ComponentContainer();
        buttonRow.setContainerHandler(new FlowLayout(true, 0));
        
        buttonRow.addChildAt(tabOneButton, -1, null);
        buttonRow.addChildAt(tabTwoButton, -1, null);
        
        rowPanel.addChildAt(buttonRow, -1, "CENTER");
        rowPanel.addChildAt(toggleButton, -1, "EAST");

        ComponentContainer westRow = new ComponentContainer();
        westRow.setContainerHandler(new FlowLayout(true, 0));
        
        // The popup itself: tab row on top and centerPanel in the middle, where showTab swaps the
        // tab bodies.
        setContainerHandler(new BorderLayout());
        addChildAt(rowPanel, -1, "NORTH");
        addChildAt(centerPanel, -1, "CENTER");
        addChildAt(westRow, -1, "WEST");

        contentPanel = new ComponentContainer();
        contentPanel.setContainerHandler(new BorderLayout());

        missionPanel = new ComponentContainer();
        missionPanel.setListener(this);
        Background background = new Background(2184545);
        background.setColorMask(175);
        missionPanel.setAllOverlays(background);
        missionPanel.setPinned(true);

        LineBorder border = new LineBorder(413261);
        border.setBounds(1, 0, 0, 0);
        border.setTopVisible(true);
        border.setBottomVisible(false);
        border.setLeftLine(true);
        border.setRightLine(false);
        missionPanel.setBorder(border);

        BoxLayout fillLayout = new BoxLayout();
        fillLayout.setFill(true);
        missionPanel.setContainerHandler(fillLayout);

        missionButton = new IconLabel();
        missionButton.setAllStateColors(16776960);
        missionButton.setActive(false);
        missionButton.setText("");
        missionButton.setListener(this);
        missionButton.setActionId(ACTION_MISSION);
        missionButton.setFont(ItemTooltipHelper.smallFont);

        ComponentContainer rightPanel = new ComponentContainer();
        rightPanel.setContainerHandler(new BorderLayout());

        IconLabel acceptLabel = new IconLabel();
        acceptLabel.setActive(false);
        acceptLabel.setText(Messages.translate("MissionTouchUI.1"));
        rightPanel.addChildAt(acceptLabel, -1, null);
        rightPanel.setActive(false); 
        
        acceptLabel.setListener(this);
        acceptLabel.setActionId(ACTION_ACCEPT);
        
        ComponentContainer root = new ComponentContainer();
        root.setContainerHandler(new BorderLayout());
        root.addChildAt(missionPanel, -1, "CENTER");
        root.addChildAt(rightPanel, -1, "EAST");
        
        // Runs last because showTab reads the buttons and panels built above.
        showTab(0);
    }

    /**
     * Finds one of the three labels in a panel from createEntryPanel: rows 0 and 1 are the title
     * and status labels in the inner row, and row 2 is lowered to 1 and read from the outer
     * container, which yields the bottom label. It depends on the child order that
     * createEntryPanel builds.
     */
    private static IconLabel processKeys(WrapperPanel panel, int row) {
        ComponentContainer component = (ComponentContainer) panel.getChild();
        if (row == 0 || row == 1) {
            component = (ComponentContainer) component.getChild(0);
        } else {
            row--;
        }
        return (IconLabel) component.getChild(row);
    }
    
    /**
     * Clears centerPanel, records the tab, and sets both tab frames and the accept button state
     * before the collapsed check, so those hold even while folded. Only when expanded does it add
     * the tab body, and for tab 0 it also rebuilds the list. A collapsed call returns without
     * reselect.
     */
    private void showTab(int tabNum) {
    	centerPanel.removeAllChildren();
    	currentTab = tabNum;
    	if (tabNum == 0) {
    		tabOneButton.setIconBounds(buttonImage, 0, 0, 57, 29);
            tabTwoButton.setIconBounds(buttonImage, 171, 0, 57, 29);
            acceptButton.setEnabled(true);
            if (collapsed) {
            	return ;
            }
            centerPanel.addChildAt(missionPanel, -1, null);
            refreshMissionList();
		} else if (tabNum == 1) {
			
			tabTwoButton.setIconBounds(buttonImage, 115, 0, 57, 29);
			tabOneButton.setIconBounds(buttonImage, 56, 0, 57, 29);
            acceptButton.setEnabled(false);
            
            if (collapsed) {
            	return ;
            }
            centerPanel.addChildAt(contentPanel, -1, null);
        }
    	// Reached only when expanded, or for a tab number other than 0 and 1, which just leaves
    	// centerPanel empty.
    	reselect();
    }

    /**
     * Fills params with the three values later passed to tryMoveToPosition, and mt[0] with the
     * path goal id, so callers need arrays of at least 3 and 1. Type 0 reads the reward fields,
     * type 1 the next and level fields, and type 2 the step at entryIndex. Returns false for a
     * null mission, a missing step, or a step whose groupId is -1; the last two also post a chat
     * message. Any other type returns true with the arrays untouched. Also sets trackingFlag,
     * which callers pass on as the last path argument.
     */
    private boolean loadRewards(byte type, Mission req, short[] params, long[] mt) {
        boolean ret = false;
        if (req == null) {
            return ret;
        }
        if (type == 0) {
            params[0] = req.rewardPet;
            params[1] = req.preId;
            params[2] = req.postId;
            mt[0] = req.endTime;
            trackingFlag = false;
        } else if (type == 1) {
            params[0] = req.nextId;
            params[1] = req.minPetLevel;
            params[2] = req.maxPetLevel;
            mt[0] = req.startTime;
            trackingFlag = false;
        } else if (type == 2) {
            MissionStep step = req.getStep(entryIndex);
            if (step == null) {
                ItemTooltipHelper.sendChatMessage(Messages.translate("MissionTouchUI.2"));
                return ret;
            }
            params[0] = step.groupId;
            params[1] = step.extra1;
            params[2] = step.extra2;
            // Only kind 0 steps write mt[0]; otherwise it keeps the caller's value, which is 0 for
            // the fresh arrays made in onEngineEvent.
            if (step.kind == 0) {
                mt[0] = step.stepId;
            }
            // trackingFlag is set before the groupId check, so it changes even when the -1 case
            // returns false.
            trackingFlag = req.isIgnoreLimit();
            if (params[0] == -1) {
                ItemTooltipHelper.sendChatMessage(Messages.translate("MissionTouchUI.3"));
                return ret;
            }
        }
        ret = true;
        return ret;
    }

    /**
     * Picks the status label color from the mission state: states 1 and 2 get their own colors,
     * and any other state keeps the default that entry labels also start with.
     */
    private static int colorFor(Mission req) {
        int color = 16776960;
        switch (req.state) {
            case 1:
                color = 15597568;
                break;
            case 2:
                color = 65280;
                break;
            default:
                break;
        }
        return color;
    }

    /**
     * Creates the instance if needed, calls reselect and pops it up at x 0, y 81; it does not
     * rebuild the list itself.
     */
    public static void show() {
        if (instance == null) {
            instance = new MissionTouchUI();
        }
        getInstance().reselect();
        getInstance().popupAt(0, 81);
    }

    /**
     * A mission counts as active when its id appears among the fight display's pending missions; a
     * null or empty array gives false. Matching is by id, so another Mission object with the same
     * id also counts.
     */
    private static boolean isActiveMission(Mission req) {
        boolean ret = false;
        Mission[] arr = GameState.getGameState().getFightDisplay().getPendingMissions();
        if (arr == null || arr.length == 0) {
            return ret;
        }
        for (int j = 0; j < arr.length; j++) {
            if (req.id == arr[j].id) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public static MissionTouchUI getInstance() {
        if (instance == null) {
            instance = new MissionTouchUI();
        }
        return instance;
    }

    /**
     * Drops the shared instance; the next show or getInstance builds a fresh one, which the
     * constructor fills at once.
     */
    public static void release() {
        instance = null;
    }

    /**
     * Rebuilds missionPanel from the fight display. Accepted missions come first; when there are
     * none it uses open missions or, if those are null or empty, pending missions, under a
     * different title. The last mission of the chosen array is shown unless an open mission of
     * category 1 was found. A mission that is not pending, not completed and has steps shows its
     * first unfinished step in full; any other mission gets one summary entry.
     */
    private void refreshMissionList() {
        String title =  Messages.translate("MissionTouchUI.4");
        String info = "";
        missionPanel.removeAllChildren();
        selectedMission = null;
        Mission[] missions = GameState.getGameState().getFightDisplay().getAcceptedMissions();
        if (missions == null || missions.length == 0) {
            missions = GameState.getGameState().getFightDisplay().getOpenMissions();
            // With a non-empty open list the first mission of category 1 is preferred; if none has
            // it, the last open mission is chosen below.
            if (missions != null && (missions == null || missions.length != 0)) {
                for (int i = 0; i < missions.length; i++) {
                    if (missions[i].category == 1) {
                        selectedMission = missions[i];
                        break;
                    }
                }
            } else {
                missions = GameState.getGameState().getFightDisplay().getPendingMissions();
            }
            // info stays empty on this path, so the status label shows only two spaces.
            title = Messages.translate("MissionTouchUI.6");
        } else {
            // The status text comes from the last accepted mission, the same one shown below; an
            // unknown state appends its number to a generic text.
            Mission m = missions[missions.length - 1];
            switch (m.state) {
                case 0:
                    info = Messages.translate("MissionTouchUI.20");
                    break;
                case 1:
                    info = Messages.translate("MissionTouchUI.21");
                    break;
                case 2:
                    info = Messages.translate("MissionTouchUI.19");
                    break;
                default:
                    info = Messages.translate("MissionTouchUI.22") + m.state;
                    break;
            }
        }
        // missions can still be null or empty here when the pending list was too; then the panel
        // stays empty and only reselect runs.
        if (missions != null && missions.length > 0) {
            if (selectedMission == null) {
                selectedMission = missions[missions.length - 1];
            }
            final MissionStep[] miSteps = selectedMission.getSteps();
            // Pending, completed or step-less missions take the summary branch below instead.
            if (!isActiveMission(selectedMission) && !selectedMission.isCompleted()
                    && (miSteps != null && miSteps.length > 0)) {
                int otherNum = 0;
                completedCount = 0;
                // Example: for steps done, open, open, open, completedCount becomes 1, step 1 gets
                // a full entry with id 20001 and entryIndex 1, and step 2 gets only the ellipsis
                // entry before the loop stops. If every step is done, no entry is added but the
                // buttons still are.
                for (int i = 0; i < miSteps.length; i++) {
                    MissionStep nh = miSteps[i];
                    if (nh.isDone()) { // 去掉已完成的
                        completedCount++;
                        continue;
                    }
                    otherNum++;
                    WrapperPanel panel = createEntryPanel();
                    IconLabel details = processKeys(panel, 0);//标题
                    IconLabel soundName = processKeys(panel, 2);//具体任务信息
                    // 只完整显示第一个未完成步骤，其后以省略号表示
                    if (otherNum >= 2) {
                        // The ellipsis entry is added without a payload or listener, unlike the
                        // full entry below.
                        soundName.setText("......");
                        missionPanel.addChildAt(panel, -1, null);
                        break;
                    }
                    details.setText(title + selectedMission.name);
                    IconLabel detailLevel = processKeys(panel, 1);//任务进度
                    detailLevel.setText("  " + info);
                    detailLevel.setAllStateColors(colorFor(selectedMission));
                    String desc = nh.text;
                    String progress = Messages.translate("MissionTouchUI.23") + nh.progress + Messages.translate("MissionTouchUI.24") + nh.target + Messages.translate("MissionTouchUI.25");
                    final short soundIdx = nh.groupId;
                    final short extra1 = nh.extra1;
                    final short extra2 = nh.extra2;
                    StringBuffer buff = new StringBuffer();
                    buff.append(desc);
                    buff.append(progress);
                    // The name from getSoundName is appended only for a positive groupId.
                    if (soundIdx > 0) {
                        buff.append("  ");
                        buff.append(GameSession.getInstance().getSoundName(soundIdx));
                    }
                    soundName.setText(buff.toString());
                    
                    // entryIndex is left at this first unfinished step, which the action buttons
                    // then use.
                    entryIndex = i;
                    // Matches the range test at the end of onEngineEvent.
                    panel.setPayload(i+ENTRY_ID_BASE);
                    panel.setListener(this);
                    missionPanel.addChildAt(panel, -1, null);
                }
            } else {
                // The summary entry carries ACTION_MISSION, so clicking it takes the
                // ACTION_MISSION case in onEngineEvent.
                WrapperPanel panel = createEntryPanel();
                panel.setPayload(ACTION_MISSION);
                panel.setListener(this);
                IconLabel details = processKeys(panel, 0);//标题
                IconLabel soundName = processKeys(panel, 2);
                details.setText(title + selectedMission.name);//标题
                IconLabel detailLevel = processKeys(panel, 1);//任务状态
                detailLevel.setText("  " + info);
                detailLevel.setAllStateColors(colorFor(selectedMission));
                // The title shows which source was used: the open or pending fallback names the
                // NPC together with getSoundName for nextId, while accepted missions name the map
                // together with getSoundName for rewardPet.
                if (title.equals(Messages.translate("MissionTouchUI.6"))) {
                	//添加NPC接任务处地址    
                    if (!selectedMission.iconName.equals("")) {
                        soundName.setText("NPC:" 
                        		+ selectedMission.iconName + " ("
                        		+ GameSession.getInstance().getSoundName(selectedMission.nextId)
                                + ")");
                    }
                } else { 
                    if (selectedMission.mapName != null && !selectedMission.mapName.equals("")) {
                        soundName.setText( Messages.translate("MissionTouchUI.16") + selectedMission.mapName + Messages.translate("MissionTouchUI.17")
                                + GameSession.getInstance().getSoundName(selectedMission.rewardPet) + Messages.translate("MissionTouchUI.18"));
                        
                    }
                }
                missionPanel.addChildAt(panel, -1, null);
            }
            
            // The shared buttons go into a new container on each rebuild; removeAllChildren at the
            // top has already removed the previous one.
            ComponentContainer buttonContainer = new ComponentContainer();
            final FlowLayout layout = new FlowLayout(true, 8);
            layout.setAlignment(0);
            buttonContainer.setContainerHandler(layout);
            buttonContainer.addChildAt(secondaryButton, -1, null);
            
            buttonContainer.addChildAt(acceptButton, -1, null);
            missionPanel.addChildAt(buttonContainer, -1, null);
        }
        reselect();
    }
    
    /**
     * Builds one entry: a framed container whose first child is a row holding the title and status
     * labels and whose second child is the bottom label, wrapped in an inactive WrapperPanel.
     * processKeys finds the labels by this child order, so reordering them changes what each row
     * index returns. The local contentPanel hides the field of the same name.
     */
    private WrapperPanel createEntryPanel() {
        BoxLayout fillLayout;
        Frame bgImage; //背景框

        fillLayout = new BoxLayout();
        bgImage = new Frame();
        fillLayout.setFill(true);
        bgImage.setBounds(0, 5, 0, 0);

        ComponentContainer contentPanel = new ComponentContainer();

        contentPanel.setBorder(bgImage);

        contentPanel.setContainerHandler(fillLayout);

        IconLabel det = new IconLabel();
        det.setSize(panelWidth - 40, 30);
        det.setFont(ItemTooltipHelper.smallFont);
        det.setAllStateColors(16776960);
        det.setActive(false);
        det.setHAlign(1);

        IconLabel det3 = new IconLabel();
        det3.setSize(panelWidth - 40, 30);
        det3.setFont(ItemTooltipHelper.smallFont);
        det3.setAllStateColors(16776704);
        det3.setActive(false);
        det3.setHAlign(1);

        ComponentContainer rowPanel = new ComponentContainer();
        rowPanel.setContainerHandler(new FlowLayout());

        rowPanel.addChildAt(det, -1, null);
        rowPanel.addChildAt(det3, -1, null);

        contentPanel.addChildAt(rowPanel, -1, null);

        det = new IconLabel();
        det.setSize(panelWidth - 40, 30);
        det.setFont(ItemTooltipHelper.smallFont);
        det.setAllStateColors(16776960);
        det.setActive(false);
        det.setHAlign(1);
        contentPanel.addChildAt(det, -1, null);

        WrapperPanel wrapper = new WrapperPanel(contentPanel);

        wrapper.setActive(false);
        return wrapper;
    }

    /**
     * Empties the content tab and, for a non-null target, adds it and fires tabTwoButton's action,
     * whose id ACTION_SHOW_DETAIL makes onEngineEvent switch to tab 1. A null target only empties
     * it, and the container is returned either way.
     */
    public final ComponentContainer replaceContent(ComponentContainer target) {
        contentPanel.removeAllChildren();
        if (target != null) {
            contentPanel.addChildAt(target, -1, null);
            if (tabTwoButton != null) {
            	// 触发标签二，切换到内容面板
            	tabTwoButton.fireAction();
            }
        }
        return contentPanel;
    }

	@Override
	public final void onRecordUpdated(Mission record) {
		refreshMissionList();
	}

	@Override
	public final void onStepUpdate(Mission record, MissionStep step) {
		refreshMissionList();
	}

	@Override
	public final void onAllMissionsDone() {
		
	}

	@Override
	public final void onRecordAdded(Mission record) {
		
	}
	
	@Override
	public final void onMissionMessage(Mission record, String body) {
		
	}

	@Override
	public final boolean onEngineEvent(Object source, int actionId) {
		switch (actionId) {
		case ACTION_SHOW_MAIN:
			showTab(0);
			break;
		case ACTION_SHOW_DETAIL:
			showTab(1);
			break;
		case ACTION_TOGGLE_PANEL:
            // Collapsing switches to the frame at x 0, disables both tabs and reruns showTab,
            // which then leaves centerPanel empty; expanding reverses this and rebuilds the
            // current tab.
            if (!collapsed) {
                toggleButton.setIconBounds(toggleImage, 0, 0, toggleImage.getHeight() / 2, toggleImage.getWidth());
                tabOneButton.setEnabled(false);
                tabTwoButton.setEnabled(false);
                collapsed = true;
                showTab(currentTab);
                reselect();
            } else {
                toggleButton.setIconBounds(toggleImage, toggleImage.getHeight() / 2, 0, toggleImage
                        .getHeight() / 2, toggleImage.getWidth());
                collapsed = false;
                tabOneButton.setEnabled(true);
                tabTwoButton.setEnabled(true);
                showTab(currentTab);
                reselect();
            }
            break;
		case ACTION_MISSION:
			//点击整个任务框，寻路到任务地点
			if (selectedMission == null) {
				return true;
			}
			short[] params = new short[3];
			long[] mt = new long[1];
			boolean ret = true;
			if (isActiveMission(selectedMission)) {
				ret = loadRewards((byte) 1, selectedMission, params, mt);
			} else if (selectedMission.state == 2) {
				if (selectedMission.rewardPet <= 0) {
					GameClient.getInstance().removePacket(selectedMission);
                    return true;
				}
				ret = loadRewards((byte) 0, selectedMission, params, mt);
			} else {
				ret = loadRewards((byte) 1, selectedMission, params, mt);
			}
			if (!ret) {
				return true;
			}
			
			// mt[0] holds endTime for type 0 or startTime for type 1 when it reaches pathTargetId.
			FunctionCenter.getInstance().pathMissionId = selectedMission.id;
			FunctionCenter.getInstance().pathTargetId = mt[0];
			FunctionCenter.getInstance().tryMoveToPosition(params[0], params[1], params[2], trackingFlag);
			break;
		case ACTION_ACCEPT:
        case ACTION_SECONDARY:
            // Button clicks test state 2 before the pending check. Category 7 missions call
            // setLimit with the stepId at entryIndex instead of moving, and other missions use the
            // step at entryIndex (type 2).
            params = new short[3];
            mt = new long[1];
            ret = true;
            if (selectedMission.state == 2) {
                if (selectedMission.rewardPet <= 0) {
                    GameClient.getInstance().removePacket(selectedMission);
                    return true;
                }
                ret = loadRewards((byte) 0, selectedMission, params, mt);
            } else if (isActiveMission(selectedMission)) {
                ret = loadRewards((byte) 1, selectedMission, params, mt);
            } else if (selectedMission.category == 7) {
                int tmp = entryIndex;
                MissionStep nh = selectedMission.getStep(tmp);
                if (nh != null) {
                    GameClient.getInstance().setLimit(nh.stepId);
                    return true;
                }
                return false;
            } else {
                ret = loadRewards((byte) 2, selectedMission, params, mt);
            }
            if (!ret) {
                return true;
            }
            // The secondary button uses tryMoveToPosition and the accept button
            // moveTowardsMapPosition; both set the path goal fields first.
            if (actionId == ACTION_SECONDARY) {
                FunctionCenter.getInstance().pathMissionId = selectedMission.id;
				FunctionCenter.getInstance().pathTargetId = mt[0];
                FunctionCenter.getInstance().tryMoveToPosition(params[0], params[1], params[2], trackingFlag);
            } else {
                FunctionCenter.getInstance().pathMissionId = selectedMission.id;
				FunctionCenter.getInstance().pathTargetId = mt[0];
                FunctionCenter.getInstance().moveTowardsMapPosition(params[0], params[1], params[2], trackingFlag);
            }
            break;
        default :
        	break;
		}
		// 点击任务步骤条目：actionId 为 ENTRY_ID_BASE + 步骤下标
		if (selectedMission != null && selectedMission.getSteps() != null
				&& (ENTRY_ID_BASE <= actionId && actionId < selectedMission.getSteps().length + ENTRY_ID_BASE)) {
			// Example: a mission with 3 steps accepts ids 20000 to 20002, and 20001 sets
			// entryIndex to 1. This path has no state 2 branch: pending missions use type 1,
			// category 7 calls setLimit, and the rest use the clicked step.
			short[] params = new short[3];
            long[] mt = new long[1];
            boolean ret = true;
            entryIndex = actionId - ENTRY_ID_BASE;
            if (isActiveMission(selectedMission)) {
                ret = loadRewards((byte) 1, selectedMission, params, mt);
            } else if (selectedMission.category == 7) {
                int tmp = entryIndex;
                MissionStep nh = selectedMission.getStep(tmp);
                if (nh != null) {
                    GameClient.getInstance().setLimit(nh.stepId);
                    return true;
                }
                return false;
            } else {
                ret = loadRewards((byte) 2, selectedMission, params, mt);
            }
            if (!ret) {
                return true;
            }
			FunctionCenter.getInstance().pathMissionId = selectedMission.id;
			FunctionCenter.getInstance().pathTargetId = mt[0];
			FunctionCenter.getInstance().tryMoveToPosition(params[0], params[1], params[2], trackingFlag);
		}
		return true;
	}

	@Override
	public final void onMissionReset(Mission record) {
		
	}

	@Override
	public final void onMissionCancel(Mission record) {
		//取消任务刷新
		refreshMissionList();
	}

	@Override
	public final void onMissionFail(Mission record) {
		refreshMissionList();
	}

	@Override
	public final void onTick() {
		
	}

	@Override
	public final void onMissionNotify(Mission record, String text) {
		
	}

	@Override
	public final void onMissionDialog(Mission record, String text) {
	}
	
	@Override
	public final void detach(Component2 exitPanel) {
		GameState.getGameState().getFightDisplay().addListener(this);
		refreshMissionList();
		
		super.detach(exitPanel);
	}
}
