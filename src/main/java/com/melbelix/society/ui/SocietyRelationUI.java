/*
 * A singleton dialog for the player's social relations, built around a three-tab panel. Tab 0
 * holds a switcher over six paged relation lists, tab 1 lists the current team's members, and tab
 * 2 hands over to an ArmyPanel. Two more screens replace the tabs: an invite list and a single
 * scrolling relation list. The byte field state records which of these five screens is showing,
 * and onEngineEvent, onDismiss and the menu handlers route every event through it. Data comes from
 * the relation module and the team manager held by GameState, which call back into this object
 * because the constructor registers it with both. showMode must run first, because it creates the
 * tab containers that initTabs and refreshFriends fill.
 */
package com.melbelix.society.ui;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.map2.FunctionCenter;
import com.melbelix.slot.HireManager;
import com.melbelix.relation.RelationInfo;
import com.melbelix.relation.RelationModule;
import com.melbelix.group.GroupListener;
import com.melbelix.group.GroupModule;
import com.melbelix.group.RecordData;
import com.melbelix.notice.msg.ActivityNoticePacket;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.ui.touch.army.ArmyPanel;
import com.melbelix.client.GameClient;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.mail.ui.TouchMailUI;
import com.alveza.EngineListener;
import com.alveza.engine.GameImage;
import com.alveza.messages.Messages;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.ModeManager;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.ScrollPane;
import com.alveza.o.widget.SliderPanel;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.ToolBar;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.ShortPoint;
import com.alveza.util.TaskQueue;

/**
 * Implements GroupListener so the team manager can push membership changes that rebuild the team
 * tab, and VisibilityListener because every row wrapper it creates is given this object as its
 * visibility listener. The constructor is public, but getInstance keeps a single shared dialog in
 * the static field.
 */
public final class SocietyRelationUI extends DialogPanel implements GroupListener, VisibilityListener {

    /**
     * The shared dialog returned by getInstance. It is null until the first call and again after
     * resetInstance.
     */
    private static SocietyRelationUI                  instance;

    // 关系列表相关
    private ComponentContainer[]                             listPanels;           // 关系列表容器
    /**
     * One list widget per relation type, indexed like listTitles. listPanels, lists, pagers,
     * currentPages, pageCounts and pageSizes are parallel arrays, all allocated together by
     * initTabs with listTitles.length (six) entries. Any index chosen by the switcher tabbedPanel
     * addresses the same type in each of them.
     */
    private ToolBar[]                                      lists;           // 关系列表
    /**
     * Each entry is the root container returned by createPager. reloadPage and refreshPageItems
     * find the page label through getChild(0).getChild(0) and cast it to IconLabel, so the child
     * order that createPager builds must not change.
     */
    private ComponentContainer[]                             pagers;      // 页码容器
    /**
     * Zero-based page index per list. The label shows it plus one. For example, index 0 reads "1
     * /  n".
     */
    private int[]                                            currentPages;           // 当前页码索引
    /**
     * Total pages per list. After reloadPage it is at least 1. updatePageCount can set it to 0 for
     * an empty list, and the label then still prints 1.
     */
    private int[]                                            pageCounts;           // 总页数
    /**
     * Rows per page per list, copied from the list widget's visible row count in reloadPage. It is
     * the divisor in every page calculation. updatePageCount falls back to 1 when it is zero or
     * less, but reloadPage divides by it directly, so the widget must report at least one visible
     * row before that call.
     */
    private int[]                                            pageSizes;          // 每页显示条数
    // 添加好友弹窗
    private PopupPanel                              addFriendPopup;
    /**
     * Name input of the add-friend popup. Event 9880114 reads it, and each time the popup opens
     * the field is emptied.
     */
    private MultiTapTextField                                addFriendField;
    // 搜索弹窗及相关组件
    private PopupPanel                              searchPop;         // 搜索弹窗
    /**
     * Header label of the search popup. showSearchDialog rewrites it on every opening from the
     * current relation, or with a fallback text when there is none.
     */
    private IconLabel                                      countLabel;           // 标题文本
    /**
     * Number input of the search popup. validateNumberInput parses its text. It is emptied only
     * when the popup is first built, so earlier input is still there on later openings.
     */
    private MultiTapTextField                                searchField;           // 编号输入
    private IconLabel                                      hintLabel;         // 提示文本
    // 操作菜单
    private MenuBar                                  menuC;
    /**
     * Single-tab panel that wraps resultScroll for the state-4 relation list screen. It is created
     * once and then reused.
     */
    private TabbedPanel                        resultTab;
    /**
     * Row container of the state-4 screen. showRequestList empties and refills it on every call.
     */
    private ComponentContainer                             resultContainer;
    private ScrollPane                     resultScroll;
    /**
     * Filter and click mode for the state-4 list. With 0, every entry is listed and a click opens
     * mail. With 1, only marked entries are listed and a click goes to HireManager.requestOpen. It
     * is set by showFriendList and showRequests.
     */
    private int                                            listMode;           
    /**
     * User id taken from the last clicked row in state 4. Events 55661, 55662 and 55663 look the
     * contact up again by this id.
     */
    private long                                           selectedId;               // 当前选中ID
    /**
     * Row container of the invite screen. It must exist before refreshInvites runs, and
     * showInvites creates it just before the first call.
     */
    private ComponentContainer                             applyContainer;
    private ScrollPane                     applyScroll;
    /**
     * Shared row index with two meanings. In state 0, event 1122334402 sets it to the selected
     * list row, and the 98801xx menu actions read the row key at this index. In state 3, event
     * 55644 sets it to the clicked invite, and events 55645 and 55646 use it to index getNames and
     * getKinds.
     */
    private int                                            selectedIndex;
    /**
     * Context menu for an invite row. It is built once with a single item that raises 55645.
     */
    private MenuBar                                  inviteMenu;
    /**
     * Current screen: 0 is the relation lists tab, 1 the team tab, 2 the ArmyPanel tab, 3 the
     * invite screen and 4 the scrolling relation list. showMode finally copies the selected main
     * tab index into it, and showInvites, showFriendList and showRequests set 3 or 4 directly.
     */
    private byte                                             state;             // 当前界面状态
    /**
     * Top-level panel with one tab per tabTitles entry. Its selection events (100000993 from this
     * source) are what move state between 0, 1 and 2.
     */
    private TabbedPanel                             tabbedPrivate;                   // 主标签页面板
    /**
     * One BorderLayout container per main tab, created by showMode. Index 0 receives the switcher,
     * index 1 the team member rows, and index 2 is handed to ArmyPanel.init.
     */
    private ComponentContainer[]                             tabContents;     // 标签页内容容器
    /**
     * Vertical list of team rows inside tabContents[1]. Every rebuild empties it, adds headerRow
     * first, then adds one addRecordRow wrapper per member.
     */
    private ComponentContainer                             contactsContainer;      // 联系人容器
    /**
     * Header of the team list, built once by refreshFriends. The same object is added back after
     * every clear, so it must stay non-null once the team tab has been shown.
     */
    private ComponentContainer                             headerRow;            // 表头行
    /**
     * Id of the team member whose row was last clicked. Every item of contactMenu handled by
     * handleMenuAction acts on this id, except 9877120, which uses the leader id.
     */
    private long                                             memberId;          // 操作目标ID
    /**
     * Context menu for a team row. It is rebuilt item by item on each click, because the offered
     * actions depend on who is clicked and on the player's role.
     */
    private MenuBar                                  contactMenu;    // 联系人菜单
    /**
     * Switcher inside tab 0 with one tab per listTitles entry. Its selected index is the array
     * index used for lists, pagers and the page arrays, and the paging and menu events read it at
     * the moment they fire.
     */
    private TabbedPanel                             tabbedPanel;                   // 关系类型切换面板
    /**
     * Set only when tab 1 is selected. It becomes 1 when the team is non-empty and its leader id
     * equals the main role's uid, 2 when the team is non-empty and someone else leads, and 0
     * otherwise.
     */
    private byte                                             teamRole = 0;

    /**
     * Three main tab titles. Their count sets the size of tabContents and the number of tabs in
     * tabbedPrivate.
     */
    private String[]                            tabTitles = {
            Messages.translate("SocietyRelationUI.0"), Messages.translate("SocietyRelationUI.1"),
            Messages.translate("SocietyRelationUI.2")                                     };

    /**
     * ArmyPanel shown in tab 2. It is created lazily the first time tab 2 is opened, or by
     * showMode(2), and attach() detaches it whenever this dialog is attached.
     */
    private ArmyPanel                             requestTab         = null;

    /**
     * Six relation list titles. Their count sizes all the parallel list arrays, and their order
     * fixes which data source each index shows, as listed in reloadPage.
     */
    private String[]                            listTitles        = {
    		Messages.translate("SocietyRelationUI.46"), Messages.translate("SocietyRelationUI.47"),
    		Messages.translate("SocietyRelationUI.48"), Messages.translate("SocietyRelationUI.49"),
    		Messages.translate("SocietyRelationUI.50"), Messages.translate("SocietyRelationUI.51")                                  };
    /**
     * Item texts of the friend list menu. showFriendMenu pairs entry i with friendMenuIds[i], so
     * both arrays must keep the same length (seven).
     */
    private String[]                            friendMenuTitles = {
    		Messages.translate("SocietyRelationUI.52"), Messages.translate("SocietyRelationUI.53"),
    		Messages.translate("SocietyRelationUI.54"), Messages.translate("SocietyRelationUI.55"),
    		Messages.translate("SocietyRelationUI.56"), Messages.translate("SocietyRelationUI.57"),
    		Messages.translate("SocietyRelationUI.58")                        };
    /**
     * Action ids raised by the friend menu items. Each comes back to onEngineEvent and is handled
     * in the state-0 branch against the row at selectedIndex.
     */
    private int[]                               friendMenuIds    = {9880101, 9880102, 9880103,
            9880104, 9880105, 9880122, 9880126                               };
    
    // 各标签页表头定义
    private String[]                            friendColumns = {
    		Messages.translate("SocietyRelationUI.59"), Messages.translate("SocietyRelationUI.60"),
    		Messages.translate("SocietyRelationUI.61"), Messages.translate("SocietyRelationUI.62"),
    		Messages.translate("SocietyRelationUI.63"), Messages.translate("SocietyRelationUI.64")                                 };
    /**
     * Six column headers for lists 1 to 5, while list 0 uses friendColumns. Both have six entries,
     * matching the six weights set in initTabs and the six cells built for each row in reloadPage
     * and refreshPageItems.
     */
    private String[]                            relationColumns  = {
    		Messages.translate("SocietyRelationUI.65"), Messages.translate("SocietyRelationUI.66"),
    		Messages.translate("SocietyRelationUI.67"), Messages.translate("SocietyRelationUI.68"),
    		Messages.translate("SocietyRelationUI.69"), Messages.translate("SocietyRelationUI.70")                                  };
    
    // 各标签页菜单项定义
    private String[]                            applyMenuTitles = {
    		Messages.translate("SocietyRelationUI.71"), Messages.translate("SocietyRelationUI.72"),
    		Messages.translate("SocietyRelationUI.73"), Messages.translate("SocietyRelationUI.74")                                     };
    /**
     * Ids of the tab-1 menu, paired by index with applyMenuTitles. The first id equals the only
     * entry of removeMenuIds, so one handler (9880125, selecting the role by the row's key) serves
     * tab 1 and tabs 4 and 5.
     */
    private int[]                               applyMenuIds   = {9880125, 9880109, 9880110,
            9880111                                                  };
    /**
     * Texts of the tab-2 menu, paired with currentMenuIds. Those three handlers act on the current
     * relation chosen by role side, not on the selected row.
     */
    private String[]                            currentMenuTitles = {
    		Messages.translate("SocietyRelationUI.75"), Messages.translate("SocietyRelationUI.76"),
    		Messages.translate("SocietyRelationUI.77")                                  };
    /**
     * Ids for the tab-2 menu. Each handler returns early when the relation module reports no
     * current relation.
     */
    private int[]                               currentMenuIds   = {9880112, 9880113, 9880121};
    /**
     * Texts of the tab-3 menu, paired with partnerMenuIds. Both handlers look the row up in the
     * recent list.
     */
    private String[]                            partnerMenuTitles   = {Messages.translate("SocietyRelationUI.78"),
    	Messages.translate("SocietyRelationUI.79")                              };
    /**
     * Ids for the tab-3 menu: 9880123 adds the recent contact to the team, and 9880124 starts a
     * whisper.
     */
    private int[]                               partnerMenuIds    = {9880123, 9880124};
    /**
     * Single-item menu text shared by tabs 4 and 5.
     */
    private String[]                            removeMenuTitles = {Messages.translate("SocietyRelationUI.80")};
    /**
     * The shared id 9880125, also the first tab-1 id.
     */
    private int[]                               removeMenuIds   = {9880125};

    /**
     * Registers with the relation module as an observer and with the team manager as a group
     * listener, so GroupListener callbacks such as onMemberJoined reach this instance. Every new
     * instance registers again.
     */
    public SocietyRelationUI() {
        GameState.getGameState().getRelationModule().addObserver(this);
        GameState.getGameState().getTeamManager().addListener(this);
    }

    /**
     * Builds a paging bar whose previous and next icons raise prevLabel and nextLabel to the
     * listener, with a page label between them. It returns a FlowLayout root whose child 0 is the
     * BorderLayout bar, and the bar's child 0 is the label that the page code casts to IconLabel.
     */
    public static ComponentContainer createPager(int prevLabel, int nextLabel, EngineListener listener) {
        // 创建底部分页栏容器
        ComponentContainer bottomContainer = new ComponentContainer();
        // A 10-pixel gap separates the arrows from the centred page label.
        BorderLayout rootLayout = new BorderLayout();
        rootLayout.setHorizontalGap(10);
        bottomContainer.setContainerHandler(rootLayout);

        // 创建前一页和后一页图标标签
        IconLabel prevIcon = new IconLabel();
        prevIcon.setActive(false);
        prevIcon.setListener(listener);
        prevIcon.setActionId(prevLabel);

        IconLabel nextIcon = new IconLabel();
        nextIcon.setActive(false);
        nextIcon.setListener(listener);
        nextIcon.setActionId(nextLabel);

        // 加载翻页图标
        if (GongTouchUI.iconSheet == null) {
            GongTouchUI.iconSheet = ResourceManager.getInstance().getImage(-765961268);
        }
        // Both arrows use the 32x32 region at (0,0) for the normal icon and the region at (32,0)
        // for state 3. Only the next arrow additionally gets setIconFrame with 2.
        prevIcon.setIconBounds(GongTouchUI.iconSheet, 0, 0, 32, 32);
        prevIcon.setStateIcon((byte) 3, GongTouchUI.iconSheet, 32, 0, 32, 32);

        nextIcon.setIconFrame(GongTouchUI.iconSheet, 2);
        nextIcon.setIconBounds(GongTouchUI.iconSheet, 0, 0, 32, 32);
        nextIcon.setStateIcon((byte) 3, GongTouchUI.iconSheet, 32, 0, 32, 32);

        // 创建页码标签
        IconLabel pageInfo = new IconLabel();
        // Initial text in the same "current  /  total" form that reloadPage and refreshPageItems
        // write later.
        pageInfo.setText("1  /  1");
        pageInfo.setFocusable(false);

        // 将组件添加到容器中
        bottomContainer.addChildAt(pageInfo, -1, "CENTER"); // 中央：页码标签
        bottomContainer.addChildAt(prevIcon, -1, "WEST");      // 西侧：前一页图标
        bottomContainer.addChildAt(nextIcon, -1, "EAST");      // 东侧：后一页图标

        // 创建根容器并添加底部栏
        ComponentContainer rootContainer = new ComponentContainer();
        FlowLayout rootFlow = new FlowLayout();
        rootFlow.setAlignment(0);
        rootContainer.setContainerHandler(rootFlow);
        // The bar becomes child 0 of the returned root, which is the first getChild(0) of the
        // label lookup.
        rootContainer.addChildAt(bottomContainer, -1, null);
        return rootContainer;
    }

    /**
     * Maps a relation kind byte to a translated description for the first list column. Kinds 1 and
     * 3 to 8 give a fixed text, and any other value except 2 gives the text of key 154. Kind 2
     * starts from key 141 and is refined by checks in order: current partner, then friend, request
     * and recent. For example, kind 2 for a role that is a friend but not the current partner
     * yields key 144.
     */
    private static String relationText(byte kind, long roleId) {
        String desc;
        switch (kind) {
            case 1 : {
                desc = Messages.translate("SocietyRelationUI.147");
                break;
            }
            case 3 : {
                desc = Messages.translate("SocietyRelationUI.148");
                break;
            }
            case 4 : {
                desc = Messages.translate("SocietyRelationUI.149");
                break;
            }
            case 5 : {
                desc = Messages.translate("SocietyRelationUI.150");
                break;
            }
            case 6 : {
                desc = Messages.translate("SocietyRelationUI.151");
                break;
            }
            case 7 : {
                desc = Messages.translate("SocietyRelationUI.152");
                break;
            }
            case 8 : {
                desc = Messages.translate("SocietyRelationUI.153");
                break;
            }
            // A null relation module leaves key 141. A role found in more than one list gets the
            // text of the first matching check, so the order of these checks decides the label.
            case 2 : {
                desc = Messages.translate("SocietyRelationUI.141");
                RelationModule relationModule = GameState.getGameState().getRelationModule();
                if (relationModule != null) {
                    if (relationModule.hasCurrentRelation()) {
                        RelationInfo current = relationModule.getCurrentRelation();
                        // Both partner checks need the current relation's user id to equal roleId.
                        // They then branch on mapTypeIndex of the main role's class: 0 gives key
                        // 142 and 1 gives key 143. Any other index falls through to the friend,
                        // request and recent checks.
                        if (current.getUserId() == roleId && RelationModule.mapTypeIndex(GameSession
                                .getInstance().getMainRole().getClassId()) == 0) {
                            desc = Messages.translate("SocietyRelationUI.142");
                            break;
                        }
                        if (current.getUserId() == roleId && RelationModule.mapTypeIndex(GameSession
                                .getInstance().getMainRole().getClassId()) == 1) {
                            desc = Messages.translate("SocietyRelationUI.143");
                            break;
                        }
                    }
                    // Each lookup returns as soon as it finds a match. A role present both as
                    // friend and as request is labelled as a friend (key 144).
                    if (relationModule.findFriendById(roleId) != null) {
                        desc = Messages.translate("SocietyRelationUI.144");
                        break;
                    }
                    if (relationModule.findRequestById(roleId) != null) {
                        desc = Messages.translate("SocietyRelationUI.145");
                        break;
                    }
                    if (relationModule.findRecentById(roleId) != null) {
                        desc = Messages.translate("SocietyRelationUI.146");
                        break;
                    }
                    break;
                }
                break;
            }
            default : {
                desc = Messages.translate("SocietyRelationUI.154");
                break;
            }
        }
        return desc;
    }

    /**
     * Appends one team member row to contactsContainer. The wrapper carries the member id as a
     * Long payload and raises action 9876101, which handleMenuAction reads back to set memberId
     * and open the member menu. It does nothing for a null record, or before refreshFriends has
     * created the container.
     */
    private void addRecordRow(RecordData recordData) {
        if (recordData == null || contactsContainer == null) {
            return;
        }

        // 创建包装面板
        WrapperPanel wrapper = new WrapperPanel();
        wrapper.setFocusable(true);
        wrapper.setListener((EngineListener) this);
        wrapper.setVisibilityListener((VisibilityListener) this);
        wrapper.setActionId(9876101);
        // handleMenuAction casts this payload to Long, so it must stay a Long.
        wrapper.setPayload(new Long(recordData.getId()));
        wrapper.setComponentId(70001);
        
        // 创建昵称标签
        IconLabel nameLabel = new IconLabel();
        nameLabel.setFocusable(false);
        nameLabel.setText(recordData.getName());
        // 在线状态
        IconLabel 在线状态 = new IconLabel();
        在线状态.setFocusable(false);
        // Quality 1 shows the key-38 text and every other value shows key 39.
        在线状态.setText(recordData.getQuality() == 1 ? Messages.translate("SocietyRelationUI.38")
                : Messages.translate("SocietyRelationUI.39"));
        // 创建种族标签
        IconLabel rommIdLabel = new IconLabel();
        rommIdLabel.setFocusable(false);
        // Race name derived from the record's status value.
        rommIdLabel.setText(Hero.raceName(recordData.getStatus()));
        
        // 创建等级标签
        IconLabel levelLabel = new IconLabel();
        levelLabel.setFocusable(false);
        // Level text formed as level, key 40, columns, key 41. For example, level 30 with columns
        // 2 reads "30", then the key-40 text, "2", then the key-41 text.
        levelLabel.setText(new StringBuffer().append(recordData.getLevel())
                .append(Messages.translate("SocietyRelationUI.40")).append(recordData.getColumns())
                .append(Messages.translate("SocietyRelationUI.41")).toString());

        // 创建模式标签
        IconLabel modeLabel = new IconLabel();
        modeLabel.setFocusable(false);
        // A mode above 0 shows the key-42 text. The transfer action 9877103 refuses members whose
        // mode is 0 or below, so this label shows whether transfer is possible.
        modeLabel.setText(
                recordData.getMode() > 0 ? Messages.translate("SocietyRelationUI.42")
                        : Messages.translate("SocietyRelationUI.43"));
        
        // 创建详情容器
        ComponentContainer detailsContainer = new ComponentContainer();
        // The detail grid has a fixed preferred height of 34 and width 0.
        GridLayout detailsLayout = new GridLayout(4, 1);
        detailsContainer.fillPreferredSize(new ShortPoint(0, 34));
        detailsContainer.setContainerHandler(detailsLayout);

        // 添加所有标签到详情容器
        detailsContainer.addChildAt(nameLabel, -1, null);
        detailsContainer.addChildAt(在线状态, -1, null);
        detailsContainer.addChildAt(rommIdLabel, -1, null);
        detailsContainer.addChildAt(levelLabel, -1, null);
        detailsContainer.addChildAt(modeLabel, -1, null);
        
        // 设置包装面板内容
        wrapper.setChild(detailsContainer);
        // 将项目添加到联系人容器
        contactsContainer.addChildAt(wrapper, -1, null);
    }

    /**
     * Rebuilds the team tab from the team manager's members: header first, then one row per
     * member. The group callbacks call it even when another tab is visible. It returns without
     * work until showMode has created tabContents.
     */
    private void refreshFriends() {
        if (tabContents == null || tabContents[1] == null) {
            return;
        }

        // Soft button captions are only changed while the team tab is the current screen.
        if (1 == state) {
            getLeftButton().setText(Messages.translate("SocietyRelationUI.4"));
            getRightButton().setText(Messages.translate("SocietyRelationUI.5"));
        }
        
        // The row container is created once and reused, so later rebuilds only clear and refill
        // it.
        if (contactsContainer == null) {
            contactsContainer = new ComponentContainer();
            BoxLayout boxLayout = new BoxLayout();
            boxLayout.setFill(true);
            boxLayout.setGap(2);
            contactsContainer.setContainerHandler(boxLayout);
            contactsContainer.setComponentId(10007);
        }

        // The tab is cleared and the container re-added on every call, so it is restored even if
        // other code replaced the tab's children.
        tabContents[1].removeAllChildren();
        tabContents[1].addChildAt(contactsContainer, -1, "CENTER");
        contactsContainer.removeAllChildren();

        // 创建表头行（如果尚未创建）
        if (headerRow == null) {
            headerRow = new ComponentContainer();
            GridLayout gridLayout = new GridLayout(4, 1);
            headerRow.setContainerHandler(gridLayout);
            headerRow.setComponentId(70001);

            String[] operationLabels = {
                    Messages.translate("SocietyRelationUI.6"),
                    Messages.translate("SocietyRelationUI.7"),
                    Messages.translate("SocietyRelationUI.8"),
                    Messages.translate("SocietyRelationUI.9"), Messages.translate("SocietyRelationUI.10")
            };

            for (int i = 0; i < operationLabels.length; i++) {
                IconLabel opLabel = new IconLabel();
                opLabel.setFocusable(false);
                opLabel.setText(operationLabels[i]);
                headerRow.addChildAt(opLabel, -1, null);
            }
        }

        contactsContainer.addChildAt(headerRow, -1, null);

        // 添加队伍成员
        ArrayBackedList teamMembers = GameState.getGameState().getTeamManager().members;
        if (teamMembers != null) {
            int size = teamMembers.size();
            for (int i = 0; i < size; i++) {
                // Every element is cast to RecordData. null elements are skipped by addRecordRow's
                // null check.
                addRecordRow((RecordData) teamMembers.get(i));
            }
        }
    }

    /**
     * Lazily creates the single modal menu shared by all six relation lists. Callers empty it and
     * add their own items, so the tab whose showTabMenu or showFriendMenu ran last decides which
     * action ids the menu raises.
     */
    private void ensureMenu() {
        if (menuC == null) {
            menuC = new MenuBar((byte) 0);
            menuC.setModal(true);
            menuC.setCloseOnAction(true);
            menuC.setCloseOnAction(true);
            menuC.setTitle(Messages.translate("SocietyRelationUI.81"));
            menuC.setListener((EngineListener) this);
        }
    }

    /**
     * Builds the six list panels, their pagers and the switcher on the first call. Later calls
     * only put the switcher back into tab 0 and reset the soft buttons. It expects showMode to
     * have allocated tabContents already.
     */
    private void initTabs() {
        if (tabContents[0] == null) {
            return;
        }

        // A null listPanels means none of the six parallel arrays exist yet, so all of them are
        // allocated together here.
        if (listPanels == null) {
            listPanels = new ComponentContainer[listTitles.length];
            lists = new ToolBar[listTitles.length];
            pagers = new ComponentContainer[listTitles.length];
            currentPages = new int[listTitles.length];
            pageCounts = new int[listTitles.length];
            pageSizes = new int[listTitles.length];

            for (int i = 0; i < listTitles.length; i++) {
                // 为每个类型创建面板
                listPanels[i] = new ComponentContainer();
                listPanels[i].setContainerHandler(new BorderLayout());
                listPanels[i].setComponentId(10007);

                // 创建关系列表
                if (i == 0) {
                    lists[i] = GongTouchUI.createToolBar(friendColumns);
                } else {
                    lists[i] = GongTouchUI.createToolBar(relationColumns);
                }
                // Six weights, one per column. They add up to 10, so the second (name) column gets
                // three tenths of the total weight.
                int[] columnWidths = {
                        1, 3, 1, 2, 2, 1
                };
                lists[i].setWeights(columnWidths);
                // 创建翻页栏
                pagers[i] = createPager(9880107, 9880108, this);
                listPanels[i].addChildAt(lists[i], -1, "CENTER");
                listPanels[i].addChildAt(pagers[i], -1, "SOUTH");
            }

        }

        // 创建切换面板（如果尚未创建）
        if (tabbedPanel == null) {
            tabbedPanel = GongTouchUI.createSwitcher((byte) 1);

            // Tabs are added in array order, so switcher index i shows listPanels[i] and selects
            // lists[i] in every handler.
            for (int i = 0; i < listTitles.length; i++) {
                tabbedPanel.addTabNamed(listTitles[i], listPanels[i]);
            }
        }

        // Replacing tab 0's children each time restores the switcher if anything else was put
        // there.
        tabContents[0].removeAllChildren();
        tabContents[0].addChildAt(tabbedPanel, -1, null);

        // Soft buttons are enabled for the list tab and the body panel is disabled. The same three
        // calls appear when tab 0 is selected in onEngineEvent.
        getRightButton().setEnabled(true);
        getLeftButton().setEnabled(true);
        getBodyPanel().setEnabled(false);

        if (tabbedPrivate != null) {
            tabbedPrivate.setBorder(new Frame(5, 5, 10, 5));
        }
    }

    /**
     * Loads the shared menu with the seven friend-list actions and sets the soft button captions
     * for list 0. It only fills the menu; event 1122334402 shows it. It depends on initTabs having
     * allocated listPanels.
     */
    private void showFriendMenu() {
        if (listPanels[0] == null) {
            return;
        }

        // 确保菜单存在并清除它
        ensureMenu();
        menuC.removeAllItems();

        getLeftButton().setText(Messages.translate("SocietyRelationUI.83"));
        getRightButton().setText(Messages.translate("SocietyRelationUI.84"));
        
        // The body panel is emptied and given a BorderLayout each time a list menu is set up.
        getBodyPanel().removeAllChildren();
        getBodyPanel().setContainerHandler(new BorderLayout());
        
        // 将菜单项添加到菜单
        for (int i = 0; i < friendMenuTitles.length; i++) {
            menuC.addItem(friendMenuTitles[i], null, friendMenuIds[i]);
        }
    }

    /**
     * Builds the modal search popup once, then on every call refreshes its header from the current
     * relation and shows it centred. Its search button raises 9880120, handled by
     * validateNumberInput, and its close button raises 9880119, which dismisses it.
     */
    private void showSearchDialog() {
        // 如果需要，创建搜索对话框
        if (searchPop == null) {
            searchPop = new PopupPanel();
            searchPop.setModal(true);
            searchPop.setContainerHandler(new BorderLayout());
            searchPop.setComponentId(50007);
            searchPop.setListener((EngineListener) this);

            // 对话框尺寸比屏幕略小
            searchPop.fillPreferredSize(
                    new ShortPoint(ModeManager.getRootContainer().getWidth() - 50,
                            ModeManager.getRootContainer().getHeight()
                                    - 50));

            // 创建标题标签
            countLabel = new IconLabel();
            countLabel.setFocusable(false);
            countLabel.setText(Messages.translate("SocietyRelationUI.121"));

            // 创建关闭按钮
            IconLabel closeBtn = new IconLabel();
            closeBtn.setActive(false);
            closeBtn.setActionId(9880119);
            closeBtn.setListener((EngineListener) this);
            closeBtn.setComponentId(50018);
            closeBtn.setComponentId(70000);

            // 创建头部容器
            ComponentContainer 头部 = new ComponentContainer();
            头部.setContainerHandler(new BorderLayout());
            头部.addChildAt(countLabel, -1, "CENTER");
            头部.addChildAt(closeBtn, -1, "EAST");
            searchPop.addChildAt(头部, -1, "NORTH");

            // 创建主内容区域
            ComponentContainer contentArea = new ComponentContainer();
            BoxLayout contentLayout = new BoxLayout();
            contentLayout.setFill(false);
            contentLayout.setHorizontalAlignment(0);
            contentLayout.setGap(0);
            contentArea.setContainerHandler(contentLayout);

            // 创建编号字段
            searchField = MultiTapTextField.create();
            searchField.setLabel(Messages.translate("SocietyRelationUI.122"));
            searchField.setText("");

            // 创建提示标签
            hintLabel = new IconLabel();
            hintLabel.setFocusable(false);
            hintLabel.setText(Messages.translate("SocietyRelationUI.124"));

            // 创建输入容器
            ComponentContainer inputContainer = new ComponentContainer();
            inputContainer.setContainerHandler(new BorderLayout());

            // 创建标签
            IconLabel label = new IconLabel();
            label.setFocusable(false);
            label.setText(Messages.translate("SocietyRelationUI.125"));
            inputContainer.addChildAt(label, -1, "WEST");
            inputContainer.addChildAt(searchField, -1, "CENTER");

            // 添加到内容区域
            contentArea.addChildAt(hintLabel, -1, null);
            contentArea.addChildAt(inputContainer, -1, null);
            searchPop.addChildAt(contentArea, -1, "CENTER");

            // 创建搜索按钮
            IconLabel searchButton = new IconLabel();
            searchButton.setActive(false);
            searchButton.setText(Messages.translate("SocietyRelationUI.126"));
            searchButton.setListener((EngineListener) this);
            searchButton.setActionId(9880120);
            searchButton.setComponentId(31);

            // 创建搜索按钮容器
            ComponentContainer searchButtonContainer = new ComponentContainer();
            FlowLayout flowLayout = new FlowLayout();
            flowLayout.setAlignment(0);
            searchButtonContainer.setContainerHandler(flowLayout);

            searchButtonContainer.addChildAt(searchButton, -1, null);

            searchPop.addChildAt(searchButtonContainer, -1, "SOUTH");
        }

        // 显示当前关系
        GameSession.getInstance().getMainRole();
        // A null current relation switches the header to the key-128 text instead of the prefixed
        // name.
        RelationInfo current = GameState.getGameState().getRelationModule().getCurrentRelation();

        if (current != null) {
            countLabel.setText(new StringBuffer().append(Messages.translate("SocietyRelationUI.127"))
                    .append(current.getName()).toString());
        } else {
            countLabel.setText(Messages.translate("SocietyRelationUI.128"));
        }

        // 显示对话框
        searchPop.reselect();
        searchField.setCursorPos(searchField.getText().length());
        searchPop.popupCentered();
    }

    /**
     * Handles the search button. It parses the field as an int and, for 100 or more with a main
     * role present, sends RelationModule.sendQueryAll. Values below 100 open the key-129/130
     * dialog. Input that is not a number, including an empty field, opens the key-131/132 dialog.
     * For example, "42" and "-5" give the first dialog, "abc" the second, and "250" sends the
     * query.
     */
    private void validateNumberInput() {
        if (searchField == null) {
            return;
        }

        String numStr = searchField.getText();
        try {
            int num = Integer.parseInt(numStr);

            // 检查编号是否小于100
            if (num < 100) {
                ItemTooltipHelper.openOkDialog(Messages.translate("SocietyRelationUI.129"), Messages.translate("SocietyRelationUI.130"));
            } else if (GameSession.getInstance().getMainRole() != null) {
                GameState.getGameState().getRelationModule();
                RelationModule.sendQueryAll();
            }
        } catch (NumberFormatException e) {
            ItemTooltipHelper.openOkDialog(Messages.translate("SocietyRelationUI.131"), Messages.translate("SocietyRelationUI.132"));
        }
    }

    /**
     * 显示下一页
     */
    private void nextPage() {
        // 获取当前关系类型索引
        int tabIndex = tabbedPanel.getSelectedIndex();
        // Steps the selected list one page forward and clamps the result to the range 0 to
        // pageCounts-1 before redrawing. With 3 pages and the index at 2, it becomes 3 and is
        // clamped back to 2.
        currentPages[tabIndex]++;
        // 不超过最后一页
        if (currentPages[tabIndex] >= pageCounts[tabIndex] - 1) {
            currentPages[tabIndex] = pageCounts[tabIndex] - 1;
        }
        // When pageCounts is 0, the first clamp leaves -1, and this lower clamp restores page 0.
        if (currentPages[tabIndex] < 0) {
            currentPages[tabIndex] = 0;
        }
        // Only the rows and label are redrawn; the page count is not recomputed here.
        refreshPageItems(tabIndex);
    }

    /**
     * Shows the scrolling relation screen (state 4) built from the relation module's sorted friend
     * list. Each row shows name, race and online text and carries the user id as a Long payload
     * with action 66550. The container, scroll pane and tab are built once, the rows are rebuilt
     * on every call, and the tab replaces the dialog content before it pops up.
     */
    private void showRequestList() {
        state = 4;

        // 创建列表容器（如果尚未创建）
        if (resultContainer == null) {
            resultContainer = new ComponentContainer();
            resultContainer.setComponentId(10007);
            BoxLayout listLayout = new BoxLayout();
            listLayout.setFill(true);
            listLayout.setGap(2);
            resultContainer.setContainerHandler(listLayout);
        }

        if (resultScroll == null) {
            resultScroll = new ScrollPane();
            resultScroll.setVerticalBar((SliderPanel) null);
            resultScroll.setComponentId(20060);
            resultScroll.setContent(resultContainer);
        }
        // The scroll border is reset on each call, even when the scroll pane already exists.
        resultScroll.setBorder(new Frame(5, 5, 5, 5));

        if (resultTab == null) {
            resultTab = GongTouchUI.createDefaultTab();
            resultTab.addTabNamed(Messages.translate("SocietyRelationUI.209"), resultScroll);
        }

        if (resultContainer != null) {
            resultContainer.removeAllChildren();
            RelationModule relationModule = GameState.getGameState().getRelationModule();
            if (relationModule != null) {
                ArrayBackedList friends = relationModule.getSortedFriends();
                if (friends != null && !friends.isEmpty()) {
                    int size = friends.size();
                    for (int i = 0; i < size; i++) {
                        RelationInfo relationInfo = (RelationInfo) friends.get(i);
                        // listMode 为 1 时只列出已标记的关系
                        if (relationInfo.getUserId() != -100L && (listMode != 1 || relationInfo.isMarked())) {
                            WrapperPanel wrapper;
                            if (relationInfo == null) {
                                wrapper = null;
                            } else {
                                wrapper = new WrapperPanel();
                                wrapper.setListener((EngineListener) this);
                                wrapper.setVisibilityListener((VisibilityListener) this);
                                wrapper.setActionId(66550);
                                // The state-4 handler for 66550 casts this payload to Long and
                                // stores it in selectedId.
                                wrapper.setPayload(new Long(relationInfo.getUserId()));
                                wrapper.setActive(true);
                                ComponentContainer content = new ComponentContainer();
                                content.setContainerHandler(new GridLayout());
                                content.setComponentId(70001);
                                // Each row has a fixed preferred height of 30.
                                content.fillPreferredSize(new ShortPoint(0, 30));
                                IconLabel nameLabel = new IconLabel();
                                IconLabel raceLabel = new IconLabel();
                                IconLabel onlineLabel = new IconLabel();
                                nameLabel.setText(new StringBuffer().append(Messages.translate("SocietyRelationUI.211"))
                                        .append(relationInfo.getName()).toString());
                                nameLabel.setHAlign(1);
                                raceLabel.setText(new StringBuffer().append(Messages.translate("SocietyRelationUI.212"))
                                        .append(Hero.raceName(relationInfo.getJob())).toString());
                                raceLabel.setHAlign(1);
                                onlineLabel.setText(new StringBuffer().append(Messages.translate("SocietyRelationUI.213"))
                                        .append(relationInfo.isOnline() ? Messages.translate("SocietyRelationUI.214")
                                        : Messages.translate("SocietyRelationUI.215")).toString());
                                onlineLabel.setHAlign(1);
                                content.addChildAt(nameLabel, -1, null);
                                content.addChildAt(raceLabel, -1, null);
                                content.addChildAt(onlineLabel, -1, null);
                                wrapper.setChild(content);
                            }
                            resultContainer.addChildAt(wrapper, -1, null);
                        }
                    }
                }
            }
        }

        // 设置标题
        setTitle(Messages.translate("SocietyRelationUI.210"));

        // 隐藏操作栏
        getBodyPanel().setEnabled(false);
        getLeftButton().setEnabled(false);
        getRightButton().setEnabled(false);
        // The content panel gets a new layout and a 5,6,10,6 frame, and resultTab becomes its only
        // child, which replaces the main tabs until showMode runs again.
        getContentPanel().setContainerHandler(new BorderLayout());
        getContentPanel().setBorder(new Frame(5, 6, 10, 6));
        getContentPanel().removeAllChildren();
        getContentPanel().addChildAt(resultTab, -1, null);
        reselect();
        popupCentered();
    }

    /**
     * Rebuilds the invite list from three parallel arrays of the relation module: names, scores
     * and levels. Row i carries Integer i as payload with action 55644, so later actions index the
     * module's arrays by position. A null array leaves the list empty. The loop runs over
     * names.length, so scores and levels must be at least that long.
     */
    private void refreshInvites() {
        // 清除现有邀请内容
        applyContainer.removeAllChildren();

        // 获取邀请数据
        String[] names = GameState.getGameState().getRelationModule().getNames();
        int[] ids = GameState.getGameState().getRelationModule().getScores();
        int[] levels = GameState.getGameState().getRelationModule().getLevels();

        if (names == null || ids == null || levels == null)
            return;

        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            int score = ids[i];
            int level = levels[i];

            // 创建此邀请的包装器
            WrapperPanel wrapper = new WrapperPanel();
            wrapper.setListener((EngineListener) this);
            wrapper.setVisibilityListener((VisibilityListener) this);
            wrapper.setActionId(55644);
            // The index is stored as an Integer. The 55644 handler reads it only when the payload
            // is an Integer.
            wrapper.setPayload(new Integer(i)); // 存储索引
            wrapper.setActive(true);

            // 创建内容
            ComponentContainer content = new ComponentContainer();
            content.setContainerHandler(new GridLayout());
            content.setComponentId(70001);
            // Invite rows have a fixed preferred height of 38.
            content.fillPreferredSize(new ShortPoint(0, 38));

            // 创建标签
            IconLabel nameLabel = new IconLabel();
            nameLabel.setText(name);

            IconLabel scoreLabel = new IconLabel();
            scoreLabel
                    .setText(new StringBuffer().append(Messages.translate("SocietyRelationUI.236")).append(score)
                    .toString());

            IconLabel levelLabel = new IconLabel();
            levelLabel
                    .setText(new StringBuffer().append(Messages.translate("SocietyRelationUI.237")).append(level)
                    .toString());

            content.addChildAt(nameLabel, -1, null);
            content.addChildAt(scoreLabel, -1, null);
            content.addChildAt(levelLabel, -1, null);

            wrapper.setChild(content);

            applyContainer.addChildAt(wrapper, -1, null);
        }
    }

    /**
     * Loads the shared menu and the soft button captions for the selected relation list. Tab 0
     * delegates to showFriendMenu. Tabs 1, 2 and 3 use their own id arrays, and tabs 4 and 5 share
     * the single 9880125 item. It does nothing before initTabs, and does nothing for indices
     * outside 0 to 5. The menu is only filled here, not shown.
     */
    private void showTabMenu(int tabIndex) {
        if (listPanels == null)
            return;

        switch (tabIndex) {
            case 0 :
            {
                showFriendMenu();
            }
                break;
            case 1 :
            {
                // Each case returns early when its list panel is missing, which leaves the menu
                // and captions unchanged.
                if (listPanels[1] == null)
                    return;
                ensureMenu();
                menuC.removeAllItems();
                getBodyPanel().removeAllChildren();
                getBodyPanel().setContainerHandler(new BorderLayout());
                getLeftButton().setText(Messages.translate("SocietyRelationUI.86"));
                getRightButton().setText(Messages.translate("SocietyRelationUI.87"));

                for (int i = 0; i < applyMenuTitles.length; i++) {
                    menuC.addItem(applyMenuTitles[i], null, applyMenuIds[i]);
                }
            }
                break;
            case 2 :
            {
                if (listPanels[2] == null)
                    return;
                ensureMenu();
                menuC.removeAllItems();
                getBodyPanel().removeAllChildren();
                getBodyPanel().setContainerHandler(new BorderLayout());
                getLeftButton().setText(Messages.translate("SocietyRelationUI.88"));
                getRightButton().setText(Messages.translate("SocietyRelationUI.89"));

                for (int i = 0; i < currentMenuTitles.length; i++) {
                    menuC.addItem(currentMenuTitles[i], null, currentMenuIds[i]);
                }
            }
                break;
            case 3 :
            {
                if (listPanels[3] == null)
                    return;
                getBodyPanel().removeAllChildren();
                getBodyPanel().setContainerHandler(new BorderLayout());
                getLeftButton().setText(Messages.translate("SocietyRelationUI.90"));
                getRightButton().setText(Messages.translate("SocietyRelationUI.91"));
                ensureMenu();
                menuC.removeAllItems();
                for (int i = 0; i < partnerMenuTitles.length; i++) {
                    menuC.addItem(partnerMenuTitles[i], null, partnerMenuIds[i]);
                }
            }
                break;
            case 4 :
            {
                if (listPanels[4] == null)
                    return;
                getBodyPanel().removeAllChildren();
                getBodyPanel().setContainerHandler(new BorderLayout());
                ensureMenu();
                menuC.removeAllItems();
                for (int i = 0; i < removeMenuTitles.length; i++) {
                    menuC.addItem(removeMenuTitles[i], null, removeMenuIds[i]);
                }
                getLeftButton().setText(Messages.translate("SocietyRelationUI.92"));
                getRightButton().setText(Messages.translate("SocietyRelationUI.93"));
            }
                break;
            case 5 :
            {
                if (listPanels[5] == null)
                    return;
                getBodyPanel().removeAllChildren();
                getBodyPanel().setContainerHandler(new BorderLayout());
                ensureMenu();
                menuC.removeAllItems();
                for (int i = 0; i < removeMenuTitles.length; i++) {
                    menuC.addItem(removeMenuTitles[i], null, removeMenuIds[i]);
                }
                getLeftButton().setText(Messages.translate("SocietyRelationUI.94"));
                getRightButton().setText(Messages.translate("SocietyRelationUI.95"));
            }
                break;
            default :
                break;
        }
    }

    /**
     * Handles events while the team tab is current (state 1). It returns true when it consumed the
     * event and false to let onEngineEvent pass it to the base dialog. Unknown ids and 9877121
     * return false, so 9877121 reaches the base class after notifyMembers. Most branches take the
     * member from memberId, which the row click sets first.
     */
    private boolean handleMenuAction(Object source, int eventType) {
        // 103 closes the dialog, the same handling onEngineEvent gives it at the top.
        if (eventType == 103) {
            dismiss();
            return true;
        }

        // A team row click, recognised by both the event id and the wrapper's own action id. It
        // records the member and builds the member menu.
        if (eventType == 9876101) {
            // 队伍成员项被点击
            if (source instanceof WrapperPanel) {
                WrapperPanel wrapperPanel = (WrapperPanel) source;
                if (wrapperPanel.getActionId() == 9876101) {
                    // 存储成员ID
                    memberId = ((Long) wrapperPanel.getPayload()).longValue();

                    // The member menu is created once and then emptied before each use.
                    if (contactMenu == null) {
                        contactMenu = new MenuBar((byte) 0);
                        contactMenu.setModal(true);
                        contactMenu.setCloseOnAction(true);
                        contactMenu.setCloseOnAction(true);
                        contactMenu.setTitle(Messages.translate("SocietyRelationUI.11"));
                        contactMenu.setListener((EngineListener) this);
                    }

                    // 清除旧项目并添加适当的项目
                    contactMenu.removeAllItems();

                    PlayerUnit mainRole = GameSession.getInstance().getMainRole();
                    GroupModule teamManager = GameState.getGameState().getTeamManager();
                    RelationModule relationModule = GameState.getGameState().getRelationModule();

                    // If the main role, team manager or relation module is missing, no menu is
                    // shown, although memberId has already been updated.
                    if (mainRole != null && teamManager != null && relationModule != null) {
                        // The items depend on whose row was clicked and on isFollowLeader. The player's
                        // own row, when leader, offers disband, leave and 9877118. When not leader
                        // it offers the invite toggle and leave. Other rows offer view, whisper,
                        // chat, and "add contact" when the member is not already a contact. Leaders
                        // also get transfer, disband, kick, leave and 9877118.
                        boolean isCurrentUser = (mainRole.getUid() == memberId);

                        if (isCurrentUser) {
                            boolean isLeader = GameSession.getInstance().getMainRole()
                                    .isFollowLeader();
                            if (isLeader) {
                                contactMenu.addItem(Messages.translate("SocietyRelationUI.12"), null, 9877121);
                                contactMenu.addItem(Messages.translate("SocietyRelationUI.13"), null, 9877101);
                                contactMenu.addItem(Messages.translate("SocietyRelationUI.14"), null, 9877118);
                            } else {
                                // Leader state follows isFollowLeader. A player who is not leader
                                // gets 9877106 when the team is ready or the player isHidden3, and
                                // 9877105 otherwise. Because 9877106 refuses when the team is not
                                // ready, an isHidden3 player in an unready team is offered an item
                                // that only opens the key-36/37 dialog.
                                if (teamManager.ready || mainRole.isHidden3()) {
                                    contactMenu.addItem(Messages.translate("SocietyRelationUI.15"), null, 9877106);
                                } else {
                                    contactMenu.addItem(Messages.translate("SocietyRelationUI.16"), null, 9877105);
                                }
                                contactMenu.addItem(Messages.translate("SocietyRelationUI.17"), null, 9877101);
                            }

                        } else {
                            // 添加标准成员选项
                            contactMenu.addItem(Messages.translate("SocietyRelationUI.18"), null, 9877117);
                            contactMenu.addItem(Messages.translate("SocietyRelationUI.19"), null, 9877108);
                            contactMenu.addItem(Messages.translate("SocietyRelationUI.20"), null, 9877115);

                            // The add-contact item appears only when findContactById finds nothing
                            // for this member.
                            RelationInfo relationInfo = relationModule.findContactById(memberId);
                            if (relationInfo == null) {
                                contactMenu.addItem(Messages.translate("SocietyRelationUI.21"), null, 9877119);
                            }

                            if (GameSession.getInstance().getMainRole().isFollowLeader()) {
                                contactMenu.addItem(Messages.translate("SocietyRelationUI.22"), null, 9877103);
                                contactMenu.addItem(Messages.translate("SocietyRelationUI.23"), null, 9877121);
                                contactMenu.addItem(Messages.translate("SocietyRelationUI.24"), null, 9877104);
                                contactMenu.addItem(Messages.translate("SocietyRelationUI.25"), null, 9877101);
                                contactMenu.addItem(Messages.translate("SocietyRelationUI.26"), null, 9877118);

                            } else {
                                // For a player who is not leader, 9877120 appears only when the
                                // clicked member is the leader, has no role in the session, and
                                // the player is not isHidden3.
                                if (GameSession.getInstance()
                                        .findRoleById(memberId) == null
                                        && !mainRole.isHidden3()
                                        && memberId == GameState.getGameState().getTeamManager()
                                                .getLeaderId()) {
                                    contactMenu.addItem(Messages.translate("SocietyRelationUI.27"), null, 9877120);
                                }

                                if (teamManager.ready || mainRole.isHidden3()) {
                                    contactMenu.addItem(Messages.translate("SocietyRelationUI.28"), null, 9877106);
                                } else {
                                    contactMenu.addItem(Messages.translate("SocietyRelationUI.29"), null, 9877105);
                                }
                                contactMenu.addItem(Messages.translate("SocietyRelationUI.30"), null, 9877101);

                            }

                            // The 9877123 item appears only when the current relation's user is
                            // this member and isPending reports the member as pending in the team
                            // manager.
                            if (relationModule != null && teamManager != null) {
                                RelationInfo requestInfo = relationModule.findRequestById(memberId);
                                boolean linked = teamManager.isPending(memberId);

                                if (requestInfo != null && !requestInfo.isClosed() && !linked) {
                                    teamManager.getLeaderId();
                                }

                                RelationInfo currentRelationInfo = relationModule.getCurrentRelation();
                                if (currentRelationInfo != null
                                        && currentRelationInfo.getUserId() == memberId
                                        && linked) {
                                    contactMenu.addItem(Messages.translate("SocietyRelationUI.31"), null, 9877123);
                                }
                            }

                        }

                        // 显示菜单
                        contactMenu.reselect();
                        contactMenu.popupCentered();
                    }
                }
            }
            // The row click is always reported as handled, even when the source was not a
            // WrapperPanel.
            return true;
        }

        // Sends an add-contact request for the member. It does nothing when the member is not in
        // the team or is the player, and it is always reported as handled.
        if (eventType == 9877119) {
            RecordData data = GameState.getGameState().getTeamManager().findMember(memberId);
            if (data != null && data.getId() != GameSession.getInstance()
                    .getMainRole().getUid()) {
                RelationModule relationManager = GameState.getGameState().getRelationModule();
                relationManager.requestAddById(memberId);
                return true;
            }
            return true;
        } else if (eventType == 9877108) {
            RecordData data = GameState.getGameState().getTeamManager().findMember(memberId);
            if (data != null && data.getId() != GameSession.getInstance()
                    .getMainRole().getUid()) {
                GameClient.getInstance().startWhisper(data.getName());

                return true;
            }
            return true;
        } else if (eventType == 9877121) {
            GroupModule teamManager = GameState.getGameState().getTeamManager();
            teamManager.notifyMembers();
            return false;
        } else if (eventType == 9877103) {
            RecordData data = GameState.getGameState().getTeamManager().findMember(memberId);
            if (data != null && data.getId() != GameSession.getInstance()
                    .getMainRole().getUid()) {
                if (data.getMode() <= 0) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("SocietyRelationUI.32"),
                            new StringBuffer().append(data.getName())
                            .append(Messages.translate("SocietyRelationUI.33")).toString());
                    return true;
                }
                GroupModule teamManager = GameState.getGameState().getTeamManager();
                teamManager.sendTransfer(data.getId());
                return true;
            }
            return true;
        } else if (eventType == 9877104) {
            RecordData data = GameState.getGameState().getTeamManager().findMember(memberId);
            if (data != null && data.getId() != GameSession.getInstance()
                    .getMainRole().getUid()) {
                GroupModule teamManager = GameState.getGameState().getTeamManager();
                teamManager.sendKick(data.getId());
                return true;
            }
            return true;
        } else if (eventType == 9877120) {
            // 选中队长
            RecordData data = GameState.getGameState().getTeamManager()
                    .findMember(GameState.getGameState().getTeamManager()
                            .getLeaderId());
            if (data != null) {
                FunctionCenter.getInstance();
                FunctionCenter.sendSelectTarget(data.getId());
            }
            return true;
        } else if (eventType == 9877101) {
            GroupModule teamManager = GameState.getGameState().getTeamManager();
            teamManager.sendLeaveRequest();
            return true;
        } else if (eventType == 9877118) {
            GameState.getGameState().getTeamManager();
            ActivityNoticePacket notice = (ActivityNoticePacket) GameState.getGameState()
                    .finishTransition().getMapData();
            if (notice.flagQ) {
                ItemTooltipHelper.openOkDialog(Messages.translate("GroupModule.10"), Messages.translate("GroupModule.11"));
            } else {
                Message2 msg = NetManager2.getInstance().newServerMessage(2306);
                msg.writeInt(0);
                NetManager2.getInstance();
                TaskQueue.getIoQueue().submit(msg);
            }
            return true;
        } else if (eventType == 9877105) {
            GroupModule teamManager = GameState.getGameState().getTeamManager();
            if (teamManager.ready) {
                ItemTooltipHelper.openOkDialog(Messages.translate("SocietyRelationUI.34"), Messages.translate("SocietyRelationUI.35"));
                return true;
            } else {
                teamManager.sendStart();
                return true;
            }
        } else if (eventType == 9877106) {
            GroupModule teamManager = GameState.getGameState().getTeamManager();
            if (!teamManager.ready) {
                ItemTooltipHelper.openOkDialog(Messages.translate("SocietyRelationUI.36"), Messages.translate("SocietyRelationUI.37"));
                return true;
            } else {
                teamManager.sendReady();
                return true;
            }
        } else if (eventType == 9877115) {
            // 聊天
            RecordData data = GameState.getGameState().getTeamManager().findMember(memberId);
            // Opens mail to the member and closes this dialog. A member who is not in the team is
            // ignored.
            if (data != null) {
                TouchMailUI.getInstance().open(data
                        .getId(), data.getName());
                dismiss();
                return true;
            }
            return true;

        } else if (eventType == 9877117) {
            // 查看资料
            Hero role = GameSession.getInstance().findRoleById(memberId);
            // A member with a role in the session is selected directly. Otherwise the team
            // record's name is used with selectRoleByName.
            if (role != null) {
                GameSession.getInstance().selectRole(role);
            } else {
                GroupModule teamManager = GameState.getGameState().getTeamManager();
                if (teamManager != null) {
                    RecordData data = teamManager.findMember(memberId);
                    if (data != null) {
                        GameSession.getInstance().selectRoleByName(data.getName());
                    }
                }
            }
            return true;
        } else if (eventType == 9877122) {
            // Requests a team slot for the member when the team manager exists.
            GroupModule teamManager = GameState.getGameState().getTeamManager();
            if (teamManager != null) {
                teamManager.requestTeamSlot(memberId);
            }
            return true;
        } else if (eventType == 9877123) {
            // Sends the relation module's clear-all request when the module exists.
            if (GameState.getGameState().getRelationModule() != null) {
                RelationModule.sendClearAll();
            }
            return true;
        }

        return false;
    }

    /**
     * Reloads a relation list from its data source and shows its first page. It takes the page
     * size from the widget's visible rows, computes the page count by ceiling division, and resets
     * the page index to 0. For example, 23 entries with 10 visible rows give 23/10 = 2 with
     * remainder 3, so 3 pages, and the label reads "1  /  3". It divides by the page size, so the
     * widget must report at least one visible row.
     */
    private void reloadPage(int tabIndex) {
        pageSizes[tabIndex] = lists[tabIndex].getVisibleRowCount();

        // 根据标签获取数据源
        ArrayBackedList dataList = null;
        int dataSize = 0;

        // Data source per list: 0 sorted friends, 1 requests followed by friends, 2 at most one
        // current relation, 3 recent, 4 strangers and 5 blocked. updatePageCount and
        // refreshPageItems repeat this mapping, so all three must be changed together.
        switch (tabIndex) {
            case 0 :
            {
                dataList = GameState.getGameState().getRelationModule()
                        .getSortedFriends();
                dataSize = dataList.size();
            }
                break;
            case 1 :
            {
                // A new merged list is built on each call, so requests always come before friends
                // and row positions shift when either list changes.
                dataList = new ArrayBackedList();
                ArrayBackedList requests = GameState.getGameState().getRelationModule()
                        .getRequests();
                ArrayBackedList friends = GameState.getGameState().getRelationModule()
                        .getFriends();
                // 将两个列表合并
                for (int i = 0; i < requests.size(); i++) {
                    dataList.addLast(requests.get(i));
                }
                for (int i = 0; i < friends.size(); i++) {
                    dataList.addLast(friends.get(i));
                }
                dataSize = dataList.size();
            }
                break;
            case 2 :
            {
                dataList = new ArrayBackedList();
                // The primary relation is preferred and the secondary one is the fallback. If both
                // are null, a null entry is still added, which counts as one item for paging and
                // is skipped when rows are drawn.
                if (GameState.getGameState().getRelationModule().hasCurrentRelation()) {
                    RelationInfo requestRalation = GameState.getGameState()
                            .getRelationModule().getPrimaryRelation();
                    if (requestRalation == null) {
                        requestRalation = GameState.getGameState()
                                .getRelationModule().getSecondaryRelation();
                    }
                    dataList.addLast(requestRalation);
                }
                dataSize = dataList.size();
            }
                break;

            case 3 :
            {
                dataList = GameState.getGameState().getRelationModule()
                        .getRecentList();
                dataSize = dataList.size();
            }
                break;
            case 4 :
            {
                dataList = GameState.getGameState().getRelationModule().getStrangers();
                dataSize = dataList.size();
            }
                break;
            case 5 :
            {
                dataList = GameState.getGameState().getRelationModule().getBlocked();
                dataSize = dataList.size();
            }
                break;

        }

        // 更新页面计数
        pageCounts[tabIndex] = dataSize / pageSizes[tabIndex];
        if (dataSize % pageSizes[tabIndex] != 0) {
            pageCounts[tabIndex]++;
        }
        // The page index always returns to the first page, unlike updatePageCount, which tries to
        // keep the current page.
        currentPages[tabIndex] = 0;
        if (pageCounts[tabIndex] <= 0) {
            pageCounts[tabIndex] = 1;
        }

        // 更新页码标签
        ((IconLabel) ((ComponentContainer) pagers[tabIndex].getChild(0)).getChild(0))
                .setText(new StringBuffer().append(currentPages[tabIndex] + 1).append("  /  ")
                .append(pageCounts[tabIndex] <= 0 ? 1 : pageCounts[tabIndex]).toString());

        // Old rows are removed before the first page is filled.
        lists[tabIndex].clearRows();

        // 填充第一页
        if (dataList != null && !dataList.isEmpty()) {
            int itemCount = dataList.size();

            // Fills at most one page of rows from index 0, stopping early when the data runs out.
            for (int i = 0; i < pageSizes[tabIndex]; i++) {
                if (i >= itemCount) {
                    break;
                }

                RelationInfo relationInfo = (RelationInfo) dataList.get(i);
                if (relationInfo == null) {
                    continue;
                }

                ToolBar list = lists[tabIndex];

                // Six cells in column order: relation text, name, score for list 0 or a type text
                // from mapTypeIndex for the others, race name, level with sub level, and online
                // text. The menu handlers later look rows up by getRowKey and pass the key to the
                // name-based finders of the relation module.
                String miniString[] = {
                        relationText(relationInfo.getRelationKind(),
                                relationInfo.getUserId()),
                        relationInfo.getName(),
                        tabIndex == 0
                                ? new StringBuffer()
                                        .append(relationInfo.getScore()).toString()
                                : RelationModule.mapTypeIndex(relationInfo.getJob()) == 0
                                        ? Messages.translate(
                                                "SocietyRelationUI.135")
                                        : Messages.translate(
                                                "SocietyRelationUI.136"),
                        Hero.raceName(relationInfo.getJob()),
                        new StringBuffer().append(relationInfo.getLevel())
                                .append(Messages.translate("SocietyRelationUI.137"))
                                .append(relationInfo.getSubLevel()).toString(),
                        relationInfo.isOnline()
                                ? Messages.translate("SocietyRelationUI.138")
                                : Messages.translate("SocietyRelationUI.139")
                };
                // 等级图标
                GameImage[] images = new GameImage[2];
                // Only slot 1 of the image pair holds an image, the rank-based level icon; slot 0
                // stays null.
                images[1] = ItemTooltipHelper
                        .createLevelImage(relationInfo.getRank());

                // setItems appends one row per call, so the row order follows the data list.
                list.setItems(miniString, images);
            }
        }
    }

    /**
     * 更新指定标签页的总页码
     *
     * @param tabIndex 标签页索引
     */
    private void updatePageCount(int tabIndex) {
        // Recomputes the page count of one list after its data changed, without returning to the
        // first page. It reuses the page size from the last reloadPage, falling back to 1 when
        // that is 0 or less. When the count shrinks and the current index equals the new count, it
        // steps back one page. For example, with page size 10, 3 pages and the index at 2, a list
        // of 20 gives 2 pages and the index moves to 1.
        ArrayBackedList dataList = null;
        
        // 根据 tabIndex 获取对应的数据列表
        switch (tabIndex) {
            case 0:
                dataList = GameState.getGameState().getRelationModule().getSortedFriends();
                dataList.size();
                break;
            case 1:
                dataList = new ArrayBackedList();
                ArrayBackedList requests = GameState.getGameState().getRelationModule().getRequests();
                ArrayBackedList friends = GameState.getGameState().getRelationModule().getFriends();
                for (int i = 0; i < requests.size(); i++) {
                    dataList.addLast(requests.get(i));
                }
                for (int i = 0; i < friends.size(); i++) {
                    dataList.addLast(friends.get(i));
                }
                dataList.size();
                break;
            case 2:
                dataList = new ArrayBackedList();
                if (GameState.getGameState().getRelationModule().hasCurrentRelation()) {
                    RelationInfo requestRelation = GameState.getGameState().getRelationModule().getPrimaryRelation();
                    if (requestRelation == null) {
                        requestRelation = GameState.getGameState().getRelationModule().getSecondaryRelation();
                    }
                    dataList.addLast(requestRelation);
                }
                dataList.size();
                break;
            case 3:
                dataList = GameState.getGameState().getRelationModule().getRecentList();
                dataList.size();
                break;
            case 4:
                dataList = GameState.getGameState().getRelationModule().getStrangers();
                dataList.size();
                break;
            case 5:
                dataList = GameState.getGameState().getRelationModule().getBlocked();
                dataList.size();
                break;
        }
        
        // 计算总页数
        if (dataList != null) {
            int dataSize = dataList.size();
            int pageSizeValue;
            // The fallback keeps the division defined when reloadPage has never run for this list,
            // because the page size array then still holds 0.
            if (pageSizes[tabIndex] <= 0) {
                pageSizeValue = 1;  // 防止除零错误
            } else {
                pageSizeValue = pageSizes[tabIndex];
            }
            int totalPage = dataSize / pageSizeValue;
            if (dataSize % pageSizeValue != 0) {
                totalPage++;
            }
            
            // 页数减少且当前页已越界时退回一页
            if (totalPage < pageCounts[tabIndex] && currentPages[tabIndex] == totalPage) {
                currentPages[tabIndex]--;
                currentPages[tabIndex] = currentPages[tabIndex] > 0 ? currentPages[tabIndex] : 0;
            }
            
            // 更新总页数
            pageCounts[tabIndex] = totalPage;
        }
    }

    /**
     * 更新指定标签页的页面项
     * 
     * @param tabIndex 标签页索引
     */
    private void refreshPageItems(int tabIndex) {
        // 更新页码标签
        ((IconLabel) ((ComponentContainer) pagers[tabIndex].getChild(0)).getChild(0))
                .setText(new StringBuffer()
                        .append(currentPages[tabIndex] + 1).append("  /  ")
                        .append(pageCounts[tabIndex] <= 0 ? 1 : pageCounts[tabIndex]).toString());

        // Redraws the current page of one list: the label first, then the rows from index
        // currentPage x pageSize onward. For example, page index 2 with 10 rows per page starts at
        // entry 20 and shows entries 20 to 29 or fewer. Page counts are not recomputed, so callers
        // that change the data run updatePageCount first.
        int startIndex = currentPages[tabIndex] * pageSizes[tabIndex];

        // 获取当前标签页的数据列表
        ArrayBackedList dataList = null;
        int dataSize = 0;

        switch (tabIndex) {
            case 0 :
            {
                dataList = GameState.getGameState().getRelationModule()
                        .getSortedFriends();
                dataSize = dataList.size();

            }
                break;
            case 1 :
            {
                dataList = new ArrayBackedList();
                ArrayBackedList requests = GameState.getGameState().getRelationModule()
                        .getRequests();
                ArrayBackedList friends = GameState.getGameState().getRelationModule()
                        .getFriends();
                // 将两个列表合并
                for (int i = 0; i < requests.size(); i++) {
                    dataList.addLast(requests.get(i));
                }
                for (int i = 0; i < friends.size(); i++) {
                    dataList.addLast(friends.get(i));
                }
                dataSize = dataList.size();
            }
                break;
            case 2 :
            {
                dataList = new ArrayBackedList();
                if (GameState.getGameState().getRelationModule().hasCurrentRelation()) {
                    RelationInfo requestRelation = GameState.getGameState()
                            .getRelationModule().getPrimaryRelation();
                    if (requestRelation == null) {
                        requestRelation = GameState.getGameState()
                                .getRelationModule().getSecondaryRelation();
                    }
                    dataList.addLast(requestRelation);
                }
                dataSize = dataList.size();
            }
                break;

            case 3 :
            {
                dataList = GameState.getGameState().getRelationModule()
                        .getRecentList();
                dataSize = dataList.size();
            }
                break;
            case 4 :
            {
                dataList = GameState.getGameState().getRelationModule().getStrangers();
                dataSize = dataList.size();
            }
                break;
            case 5 :
            {
                dataList = GameState.getGameState().getRelationModule().getBlocked();
                dataSize = dataList.size();
            }
                break;
        }
        // 如果没有数据，显示空白页面
        if (dataList == null || dataSize <= 0) {
            lists[tabIndex].clearRows();
            return;
        }

        // 确保列表存在
        if (lists == null || tabIndex >= lists.length) {
            return;
        }

        // 清除以前的项目
        lists[tabIndex].clearRows();

        int itemsPerPage = pageSizes[tabIndex];

        // Stops at the end of the data, and skips null entries such as the empty partner slot of
        // list 2.
        for (int i = 0; i < itemsPerPage; i++) {
            int itemIndex = startIndex + i;

            if (itemIndex >= dataSize) {
                break;
            }

            RelationInfo item = (RelationInfo) dataList.get(itemIndex);
            if (item == null) {
                continue;
            }

            ToolBar toolList = lists[tabIndex];
            // Builds the same six cells as reloadPage, using translation keys 157 to 161 for the
            // type, level and online texts.
            String texts[] = {
                    relationText(item.getRelationKind(), item.getUserId()),
                    item.getName(),
                    tabIndex == 0
                            ? new StringBuffer()
                                    .append(item.getScore()).toString()
                            : RelationModule.mapTypeIndex(item.getJob()) == 0
                                    ? Messages.translate("SocietyRelationUI.157")
                                    : Messages.translate("SocietyRelationUI.158"),
                    Hero.raceName(item.getJob()),
                    new StringBuffer().append(item.getLevel())
                            .append(Messages.translate("SocietyRelationUI.159"))
                            .append(item.getSubLevel()).toString(),
                    item.isOnline()
                            ? Messages.translate("SocietyRelationUI.160")
                            : Messages.translate("SocietyRelationUI.161")
            };
            // 等级图标
            GameImage[] images = new GameImage[2];
            images[1] = ItemTooltipHelper
                    .createLevelImage(item.getRank());

            toolList.setItems(texts, images);
        }
    }

    /**
     * Lazily creates the shared dialog. Creating it registers it with the relation module and the
     * team manager.
     */
    public static SocietyRelationUI getInstance() {
        if (instance == null) {
            instance = new SocietyRelationUI();
        }
        return instance;
    }

    /**
     * Clears the shared reference, so the next getInstance builds and registers a new dialog.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * The team manager reports that the group data arrived, so the team tab is rebuilt.
     */
    @Override
    public final void onGroupLoaded() {
        refreshFriends();
    }

    /**
     * 选择指定索引的关系类型
     * 
     * @param tabIndex 关系类型索引
     */
    public final void selectTab(int tabIndex) {
        // Changes the relation list only while state is 0, the switcher exists and the index is
        // within the six lists; any other call is ignored.
        if (state == 0
                && tabbedPanel != null
                && tabIndex >= 0
                && tabIndex < listTitles.length) {
            tabbedPanel.setSelectedIndex(tabIndex);
        }
    }

    /**
     * After the base dialog attaches, the ArmyPanel is detached whenever it exists.
     */
    @Override
    public final void attach(Component2 parent) {
        super.attach(parent);

        if (requestTab != null) {
            requestTab.detach();
        }
    }

    /**
     * Member data updates need no work here. Team rows are rebuilt by the other group callbacks.
     */
    @Override
    public final void onMemberDataUpdate(short code, long[] ids, String[] svrNames, byte[] sex,
            byte[] classes, byte[] fractions, short[] levels, short[] extras, byte[] flags) {
    }

    /**
     * Central event dispatcher. Id 103 closes the dialog, and 100000993 from tabbedPrivate
     * switches the main tab and sets state. Every other event is routed by state to the list,
     * team, army, invite or relation-list handlers. Only when a state handler leaves handled false
     * does the base dialog see the event, and the method returns the base result in that case and
     * true otherwise.
     */
    @Override
    public final boolean onEngineEvent(Object source, int eventType) {
        // handled records whether a state handler consumed the event, and processed is the value
        // returned, which only the base dialog can make false.
        boolean handled = false;
        boolean processed = true;

        if (eventType == 103) {
            dismiss();
        } else if (eventType == 100000993 && source instanceof TabbedPanel && (TabbedPanel) source == tabbedPrivate) {
            // 主标签页切换
            switch (tabbedPrivate.getSelectedIndex()) {
                case 0 :
                    getRightButton().setEnabled(true);
                    getLeftButton().setEnabled(true);
                    getBodyPanel().setEnabled(false);
                    if (tabbedPrivate != null) {
                        tabbedPrivate.setBorder(new Frame(5, 5, 10, 5));
                    }
                    // Selecting tab 0 sets state 0. The first visit builds the lists and loads the
                    // friend menu.
                    state = 0;
                    if (tabbedPanel == null) {
                        initTabs();
                        showFriendMenu();
                    }
                    // On every visit the selected list is reloaded from page 1 and its menu is
                    // reset.
                    if (tabbedPanel != null) {
                        int tabIndex = tabbedPanel.getSelectedIndex();
                        reloadPage(tabIndex);
                        showTabMenu(tabIndex);
                    }
                    break;
                case 1 : {
                    getRightButton().setEnabled(false);
                    getLeftButton().setEnabled(false);
                    getBodyPanel().setEnabled(false);
                    if (tabbedPrivate != null) {
                        tabbedPrivate.setBorder(new Frame(5, 5, 10, 5));
                    }
                    // Selecting tab 1 sets state 1. refreshFriends is used only to create the
                    // container the first time; the rows are rebuilt right below in either case.
                    state = 1;
                    if (contactsContainer == null) {
                        refreshFriends();
                    }
                    ArrayBackedList members = GameState.getGameState().getTeamManager().getMembers();
                    if (members != null && !members.isEmpty()) {
                        // teamRole depends on whether the leader id equals the main role's uid, so
                        // a main role must exist whenever the team has members.
                        if (GameState.getGameState().getTeamManager().getLeaderId() == GameSession.getInstance()
                                .getMainRole().getUid()) {
                            teamRole = 1;
                        } else {
                            teamRole = 2;
                        }
                    } else {
                        teamRole = 0;
                    }
                    // A null member list still produces a header-only tab, because size falls back
                    // to 0.
                    int size = members != null ? members.size() : 0;
                    contactsContainer.removeAllChildren();
                    contactsContainer.addChildAt(headerRow, -1, null);
                    for (int i = 0; i < size; i++) {
                        addRecordRow((RecordData) members.get(i));
                    }
                    break;
                }
                // Selecting tab 2 sets state 2 and disables the soft buttons. If the task manager
                // reports not joined, a dialog opens instead and the ArmyPanel is neither created
                // nor attached.
                case 2 :
                    getRightButton().setEnabled(false);
                    getLeftButton().setEnabled(false);
                    state = 2;
                    if (!GameState.getGameState().getTaskManager().isJoined()) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("SocietyRelationUI.44"), Messages.translate("SocietyRelationUI.45"));
                        break;
                    }
                    // The ArmyPanel is created once, bound to the main tabs and the third tab
                    // container, then attached on every visit.
                    if (requestTab == null) {
                        requestTab = new ArmyPanel();
                        requestTab.init(tabbedPrivate, tabContents[2]);
                    }
                    requestTab.attach();
                    break;
                default :
                    break;
            }
        } else {
            switch (state) {
                case 0 :
                    // Here 100000993 comes from a source other than tabbedPrivate, in practice the
                    // list switcher. The menu is reset to the new list before that list is
                    // reloaded from page 1.
                    if (eventType == 100000993) {
                        // 关系类型切换
                        int selectedTab = tabbedPanel.getSelectedIndex();
                        showTabMenu(selectedTab);
                        reloadPage(selectedTab);
                        handled = true;
                        break;
                    }
                    // Row activation. It stores the selected row in selectedIndex for the
                    // following menu actions and shows the shared menu when one exists. In list 0,
                    // a row whose key equals RelationModule.moduleName gets a one-item menu
                    // raising 9880101, and other rows get the full friend menu. Other lists show
                    // whatever showTabMenu last loaded. Before the first ensureMenu call no menu
                    // appears.
                    if (eventType == 1122334402) {
                        if (tabbedPanel != null) {
                            int tabIndex = tabbedPanel.getSelectedIndex();
                            if (lists[tabIndex].getRowCount() <= 0) {
                                handled = true;
                                break;
                            }
                            selectedIndex = lists[tabIndex].getSelected();
                            if (menuC != null) {
                                int current = tabbedPanel.getSelectedIndex();
                                if (current == 0 && lists[current].getRowCount() > 0) {
                                    if (lists[current].getRowKey(selectedIndex).equals(RelationModule.moduleName)) {
                                        menuC.removeAllItems();
                                        menuC.addItem(Messages.translate("SocietyRelationUI.82"), null, 9880101);
                                    } else {
                                        menuC.removeAllItems();
                                        showFriendMenu();
                                    }
                                }
                                menuC.reselect();
                                menuC.popupCentered();
                            }
                        }
                        handled = true;
                        break;
                    }
                    // Event 100 acts on the selected row of the current list. Lists 0, 2 and 3
                    // select an online contact's role, or show an info dialog for an offline one.
                    // List 1 asks for confirmation by role id. Lists 4 and 5 send sendMoveRelation
                    // with arguments 1,2 and 3,2. Empty lists do nothing, and the event is always
                    // handled.
                    if (eventType == 100) {
                        switch (tabbedPanel.getSelectedIndex()) {
                            case 0 : {
                                if (lists[0].getRowCount() > 0) {
                                    int row = lists[0].getSelected();
                                    String name = lists[0].getRowKey(row);
                                    RelationInfo relationInfo = GameState.getGameState().getRelationModule().findContactByName(name);
                                    if (relationInfo != null) {
                                        boolean isOnline = relationInfo.isOnline();
                                        if (isOnline) {
                                            GameSession.getInstance().selectRoleByName(relationInfo.getName());
                                            break;
                                        }
                                        // The info body lists name, sub level, race and online
                                        // text. Since online contacts have already been handled by
                                        // selecting their role, this dialog only appears for
                                        // offline ones.
                                        MarkupBuilder builder = new MarkupBuilder();
                                        builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.162"))
                                                .append(relationInfo.getName()).toString());
                                        builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.163"))
                                                .append(relationInfo.getSubLevel()).toString());
                                        builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.164"))
                                                .append(Hero.raceName(relationInfo.getJob())).toString());
                                        builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.165"))
                                                .append(isOnline ? Messages.translate("SocietyRelationUI.166")
                                                : Messages.translate("SocietyRelationUI.167")).toString());
                                        if (!isOnline) {
                                            long time = relationInfo.getLastLoginTime();
                                            // The last login time is loaded into the session clock
                                            // before the getLocal* reads, which then return the
                                            // date parts of that time. The text is joined as year,
                                            // key 168, month, key 169, day, key 170, hour, key
                                            // 171, minute, key 172. This branch then calls
                                            // updateClock.
                                            GameSession.getInstance().setLocalTime(time);
                                            int year = GameSession.getInstance().getLocalYear();
                                            int month = GameSession.getInstance().getLocalMonth();
                                            int day = GameSession.getInstance().getLocalDay();
                                            int hour = GameSession.getInstance().getLocalHour();
                                            int min = GameSession.getInstance().getLocalMinute();
                                            String timeDate = new StringBuffer().append(year)
                                                    .append(Messages.translate("SocietyRelationUI.168")).append(month)
                                                    .append(Messages.translate("SocietyRelationUI.169")).append(day)
                                                    .append(Messages.translate("SocietyRelationUI.170")).append(hour)
                                                    .append(Messages.translate("SocietyRelationUI.171")).append(min)
                                                    .append(Messages.translate("SocietyRelationUI.172")).toString();
                                            builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.173"))
                                                    .append(timeDate).toString());
                                            GameSession.getInstance().updateClock();
                                        }
                                        String infoString = builder.build();
                                        // The dialog title is the relation kind's description, "[
                                        // ", the name and the key-175 text.
                                        ItemTooltipHelper.openOkDialog(new StringBuffer().append(RelationInfo.describeRelation(relationInfo.getRelationKind()))
                                                .append("[ ").append(relationInfo.getName())
                                                .append(Messages.translate("SocietyRelationUI.175")).toString(), infoString);
                                    }
                                }
                                break;
                            }
                            case 1 : {
                                if (lists[1].getRowCount() > 0) {
                                    int row = lists[1].getSelected();
                                    String name = lists[1].getRowKey(row);
                                    RelationInfo relationInfo = GameState.getGameState().getRelationModule().findApplicantByName(name);
                                    if (relationInfo == null) {
                                        relationInfo = GameState.getGameState().getRelationModule().findFriendByName(name);
                                    }
                                    if (relationInfo != null) {
                                        // List 1 rows are looked up as applicants first and
                                        // friends second, and the confirmation uses the role id
                                        // rather than the user id.
                                        GameState.getGameState().getRelationModule().showConfirm(relationInfo.getRoleId());
                                    }
                                }
                                break;
                            }
                            case 2 : {
                                if (lists[2].getRowCount() > 0) {
                                    int row = lists[2].getSelected();
                                    String name = lists[2].getRowKey(row);
                                    RelationInfo relationInfo = GameState.getGameState().getRelationModule().findContactByName(name);
                                    if (relationInfo != null) {
                                        MarkupBuilder builder = new MarkupBuilder();
                                        boolean isOnline = relationInfo.isOnline();
                                        if (isOnline) {
                                            GameSession.getInstance().selectRoleByName(relationInfo.getName());
                                            break;
                                        }
                                        builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.176"))
                                                .append(relationInfo.getName()).toString());
                                        builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.177"))
                                                .append(relationInfo.getSubLevel()).toString());
                                        builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.178"))
                                                .append(Hero.raceName(relationInfo.getJob())).toString());
                                        builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.179"))
                                                .append(isOnline ? Messages.translate("SocietyRelationUI.180")
                                                : Messages.translate("SocietyRelationUI.181")).toString());
                                        if (!isOnline) {
                                            long time = relationInfo.getLastLoginTime();
                                            GameSession.getInstance().setLocalTime(time);
                                            int year = GameSession.getInstance().getLocalYear();
                                            int month = GameSession.getInstance().getLocalMonth();
                                            int day = GameSession.getInstance().getLocalDay();
                                            int hour = GameSession.getInstance().getLocalHour();
                                            int min = GameSession.getInstance().getLocalMinute();
                                            String timeDate = new StringBuffer().append(year)
                                                    .append(Messages.translate("SocietyRelationUI.182")).append(month)
                                                    .append(Messages.translate("SocietyRelationUI.183")).append(day)
                                                    .append(Messages.translate("SocietyRelationUI.184")).append(hour)
                                                    .append(Messages.translate("SocietyRelationUI.185")).append(min)
                                                    .append(Messages.translate("SocietyRelationUI.186")).toString();
                                            builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.187"))
                                                    .append(timeDate).toString());
                                        }
                                        String infoString = builder.build();
                                        ItemTooltipHelper.openOkDialog(new StringBuffer().append(RelationInfo.describeRelation(relationInfo.getRelationKind()))
                                                .append("[ ").append(relationInfo.getName())
                                                .append(Messages.translate("SocietyRelationUI.189")).toString(), infoString);
                                    }
                                }
                                break;
                            }
                            case 3 : {
                                if (lists[3].getRowCount() > 0) {
                                    int row = lists[3].getSelected();
                                    String name = lists[3].getRowKey(row);
                                    RelationInfo relationInfo = GameState.getGameState().getRelationModule().findRecentByName(name);
                                    if (relationInfo != null) {
                                        MarkupBuilder builder = new MarkupBuilder();
                                        boolean isOnline = relationInfo.isOnline();
                                        if (isOnline) {
                                            GameSession.getInstance().selectRoleByName(relationInfo.getName());
                                            break;
                                        }
                                        builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.190"))
                                                .append(relationInfo.getName()).toString());
                                        builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.191"))
                                                .append(relationInfo.getSubLevel()).toString());
                                        builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.192"))
                                                .append(Hero.raceName(relationInfo.getJob())).toString());
                                        builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.193"))
                                                .append(isOnline ? Messages.translate("SocietyRelationUI.194")
                                                : Messages.translate("SocietyRelationUI.195")).toString());
                                        if (!isOnline) {
                                            long time = relationInfo.getLastLoginTime();
                                            GameSession.getInstance().setLocalTime(time);
                                            int year = GameSession.getInstance().getLocalYear();
                                            int month = GameSession.getInstance().getLocalMonth();
                                            int day = GameSession.getInstance().getLocalDay();
                                            int hour = GameSession.getInstance().getLocalHour();
                                            int min = GameSession.getInstance().getLocalMinute();
                                            String timeDate = new StringBuffer().append(year)
                                                    .append(Messages.translate("SocietyRelationUI.196")).append(month)
                                                    .append(Messages.translate("SocietyRelationUI.197")).append(day)
                                                    .append(Messages.translate("SocietyRelationUI.198")).append(hour)
                                                    .append(Messages.translate("SocietyRelationUI.199")).append(min)
                                                    .append(Messages.translate("SocietyRelationUI.200")).toString();
                                            builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.201"))
                                                    .append(timeDate).toString());
                                        }
                                        String infoString = builder.build();
                                        ItemTooltipHelper.openOkDialog(new StringBuffer().append(RelationInfo.describeRelation(relationInfo.getRelationKind()))
                                                .append("[ ").append(relationInfo.getName())
                                                .append(Messages.translate("SocietyRelationUI.203")).toString(), infoString);
                                    }
                                }
                                break;
                            }
                            case 4 : {
                                if (lists[4].getRowCount() > 0) {
                                    int row = lists[4].getSelected();
                                    String name = lists[4].getRowKey(row);
                                    RelationInfo relationInfo = GameState.getGameState().getRelationModule().findStrangerByName(name);
                                    if (relationInfo != null) {
                                        // A stranger row sends sendMoveRelation with the role id
                                        // and the arguments 1 and 2.
                                        GameState.getGameState().getRelationModule();
                                        RelationModule.sendMoveRelation(relationInfo.getRoleId(), 1L, 2L);
                                    }
                                }
                                break;
                            }
                            case 5 : {
                                if (lists[5].getRowCount() > 0) {
                                    int row = lists[5].getSelected();
                                    String name = lists[5].getRowKey(row);
                                    RelationInfo relationInfo = GameState.getGameState().getRelationModule().findBlockedByName(name);
                                    if (relationInfo != null) {
                                        GameState.getGameState().getRelationModule();
                                        // A blocked row uses the same call with arguments 3 and 2.
                                        RelationModule.sendMoveRelation(relationInfo.getRoleId(), 3L, 2L);
                                    }
                                }
                                break;
                            }
                            default :
                                break;
                        }
                        handled = true;
                        break;
                    }
                    // Event 101 acts on the current list. List 0 opens the add-friend popup; lists
                    // 1 to 3 open mail to the selected contact or current partner and close this
                    // dialog; list 4 requests blocking and list 5 unblocking by user id. The event
                    // is always handled.
                    if (eventType == 101) {
                        switch (tabbedPanel.getSelectedIndex()) {
                            case 0 : {
                                // 添加好友弹窗
                                if (addFriendPopup == null) {
                                    addFriendPopup = new PopupPanel();
                                    addFriendPopup.setModal(true);
                                    BorderLayout popupLayout = new BorderLayout();
                                    popupLayout.setVerticalGap(3);
                                    addFriendPopup.setContainerHandler(popupLayout);
                                    addFriendPopup.setComponentId(50007);
                                    IconLabel titleLabel = new IconLabel();
                                    titleLabel.setFocusable(false);
                                    titleLabel.setText(Messages.translate("SocietyRelationUI.204"));
                                    IconLabel nameLabel = new IconLabel();
                                    nameLabel.setFocusable(false);
                                    nameLabel.setText(Messages.translate("SocietyRelationUI.205"));
                                    addFriendField = MultiTapTextField.create();
                                    ComponentContainer inputRow = new ComponentContainer();
                                    inputRow.setContainerHandler(new BorderLayout());
                                    inputRow.addChildWithConstraint(nameLabel, "WEST");
                                    inputRow.addChildWithConstraint(addFriendField, "CENTER");
                                    IconLabel okButton = new IconLabel();
                                    okButton.setText(Messages.translate("SocietyRelationUI.206"));
                                    okButton.setComponentId(423);
                                    okButton.setFocusable(true);
                                    okButton.setListener((EngineListener) this);
                                    okButton.setActionId(9880114);
                                    IconLabel cancelButton = new IconLabel();
                                    cancelButton.setFocusable(true);
                                    cancelButton.setText(Messages.translate("SocietyRelationUI.207"));
                                    cancelButton.setComponentId(423);
                                    cancelButton.setListener((EngineListener) this);
                                    cancelButton.setActionId(9880115);
                                    ComponentContainer buttonRow = new ComponentContainer();
                                    buttonRow.setContainerHandler(new BorderLayout());
                                    buttonRow.addChildWithConstraint(okButton, "WEST");
                                    buttonRow.addChildWithConstraint(cancelButton, "EAST");
                                    addFriendPopup.addChildWithConstraint(titleLabel, "NORTH");
                                    addFriendPopup.addChildWithConstraint(inputRow, "CENTER");
                                    addFriendPopup.addChildWithConstraint(buttonRow, "SOUTH");
                                }
                                addFriendPopup.reselect();
                                // The width is half the root width with height -1. For example, a
                                // 480-wide root gives a 240-wide popup. reselect runs before and
                                // after the resize.
                                addFriendPopup.setSize(ModeManager.getRootContainer().getWidth() >> 1, -1);
                                addFriendPopup.reselect();
                                addFriendPopup.popupCentered();
                                addFriendField.isFocusedVisible();
                                // The name field is emptied on every opening, so no earlier input
                                // remains.
                                addFriendField.setText("");
                                break;
                            }
                            case 1 : {
                                if (lists[1].getRowCount() > 0) {
                                    int row = lists[1].getSelected();
                                    String name = lists[1].getRowKey(row);
                                    RelationInfo relationInfo = GameState.getGameState().getRelationModule().findApplicantByName(name);
                                    if (relationInfo == null) {
                                        relationInfo = GameState.getGameState().getRelationModule().findFriendByName(name);
                                    }
                                    if (relationInfo != null) {
                                        TouchMailUI.getInstance().open(relationInfo.getUserId(), relationInfo.getName());
                                        dismiss();
                                    }
                                }
                                break;
                            }
                            case 2 : {
                                if (lists[2].getRowCount() > 0 && GameState.getGameState().getRelationModule().hasCurrentRelation()) {
                                    RelationInfo relationInfo;
                                    // The partner is chosen by role side: side 0 takes the
                                    // secondary relation and any other side the primary one.
                                    // Events 9880112, 9880113, 9880121 and 9880116 use the same
                                    // rule.
                                    if (GameSession.getInstance().getMainRole().getRoleSide() == 0) {
                                        relationInfo = GameState.getGameState().getRelationModule().getSecondaryRelation();
                                    } else {
                                        relationInfo = GameState.getGameState().getRelationModule().getPrimaryRelation();
                                    }
                                    if (relationInfo != null) {
                                        TouchMailUI.getInstance().open(relationInfo.getUserId(), relationInfo.getName());
                                        dismiss();
                                    }
                                }
                                break;
                            }
                            case 3 : {
                                if (lists[3].getRowCount() > 0) {
                                    int row = lists[3].getSelected();
                                    String name = lists[3].getRowKey(row);
                                    RelationInfo relationInfo = GameState.getGameState().getRelationModule().findRecentByName(name);
                                    if (relationInfo != null) {
                                        TouchMailUI.getInstance().open(relationInfo.getUserId(), relationInfo.getName());
                                        dismiss();
                                    }
                                }
                                break;
                            }
                            case 4 : {
                                if (lists[4].getRowCount() > 0) {
                                    int row = lists[4].getSelected();
                                    String name = lists[4].getRowKey(row);
                                    RelationInfo relationInfo = GameState.getGameState().getRelationModule().findStrangerByName(name);
                                    if (relationInfo != null) {
                                        GameState.getGameState().getRelationModule().requestBlockById(relationInfo.getUserId());
                                    }
                                }
                                break;
                            }
                            case 5 : {
                                if (lists[5].getRowCount() > 0) {
                                    int row = lists[5].getSelected();
                                    String name = lists[5].getRowKey(row);
                                    RelationInfo relationInfo = GameState.getGameState().getRelationModule().findBlockedByName(name);
                                    if (relationInfo != null) {
                                        GameState.getGameState().getRelationModule().requestUnblockById(relationInfo.getUserId());
                                    }
                                }
                                break;
                            }
                            default :
                                break;
                        }
                        handled = true;
                        break;
                    }
                    // Steps the selected list one page back, clamped at 0, and redraws without
                    // recomputing the page count.
                    if (eventType == 9880107) {
                        // 上一页
                        int tabIndex = tabbedPanel.getSelectedIndex();
                        currentPages[tabIndex]--;
                        if (currentPages[tabIndex] < 0) {
                            currentPages[tabIndex] = 0;
                        }
                        refreshPageItems(tabIndex);
                        handled = true;
                        break;
                    }
                    if (eventType == 9880108) {
                        // 下一页
                        nextPage();
                        handled = true;
                        break;
                    }
                    // Selects a role by the key of the row at selectedIndex, the row stored at the
                    // last activation rather than the current selection. A null or empty key is
                    // ignored.
                    if (eventType == 9880125) {
                        int tabIndex = tabbedPanel.getSelectedIndex();
                        if (lists[tabIndex].getRowCount() <= 0) {
                            handled = true;
                            break;
                        }
                        String name = lists[tabIndex].getRowKey(selectedIndex);
                        if (name != null && !name.equals("")) {
                            GameSession.getInstance().selectRoleByName(name);
                        }
                        handled = true;
                        break;
                    }
                    // List 0 only. The contact is moved with sendMoveRelation(roleId, 2, 1) unless
                    // it is already in the recent list, in which case the key-97/98 dialog opens
                    // instead.
                    if (eventType == 9880104) {
                        int tabIndex = tabbedPanel.getSelectedIndex();
                        if (lists[tabIndex].getRowCount() <= 0) {
                            handled = true;
                            break;
                        }
                        // The result of getSelected is not used. The row always comes from the
                        // stored selectedIndex.
                        lists[tabIndex].getSelected();
                        String name = lists[tabIndex].getRowKey(selectedIndex);
                        if (tabIndex == 0) {
                            RelationInfo relationInfo = GameState.getGameState().getRelationModule().findContactByName(name);
                            if (relationInfo == null) {
                                handled = true;
                                break;
                            }
                            if (GameState.getGameState().getRelationModule().findRecentById(relationInfo.getUserId()) != null) {
                                ItemTooltipHelper.openOkDialog(Messages.translate("SocietyRelationUI.97"),
                                        Messages.translate("SocietyRelationUI.98"));
                                handled = true;
                                break;
                            }
                            GameState.getGameState().getRelationModule();
                            RelationModule.sendMoveRelation(relationInfo.getRoleId(), 2L, 1L);
                        }
                        handled = true;
                        break;
                    }
                    // List 0 only: starts a whisper to the contact found by the row key.
                    if (eventType == 9880101) {
                        int tabIndex = tabbedPanel.getSelectedIndex();
                        if (lists[tabIndex].getRowCount() <= 0) {
                            handled = true;
                            break;
                        }
                        lists[tabIndex].getSelected();
                        String name = lists[tabIndex].getRowKey(selectedIndex);
                        if (tabIndex == 0) {
                            RelationInfo relationInfo = GameState.getGameState().getRelationModule().findContactByName(name);
                            if (relationInfo == null) {
                                handled = true;
                                break;
                            }
                            GameClient.getInstance().startWhisper(relationInfo.getName());
                        }
                        handled = true;
                        break;
                    }
                    // List 0 only: sends an add-friend request by the contact's user id.
                    if (eventType == 9880105) {
                        int tabIndex = tabbedPanel.getSelectedIndex();
                        if (lists[tabIndex].getRowCount() <= 0) {
                            handled = true;
                            break;
                        }
                        lists[tabIndex].getSelected();
                        String name = lists[tabIndex].getRowKey(selectedIndex);
                        if (tabIndex == 0) {
                            RelationInfo relationInfo = GameState.getGameState().getRelationModule().findContactByName(name);
                            if (relationInfo == null) {
                                handled = true;
                                break;
                            }
                            GameState.getGameState().getRelationModule().requestAddFriendById(relationInfo.getUserId());
                        }
                        handled = true;
                        break;
                    }
                    // List 0 only: removes the friend by role id.
                    if (eventType == 9880122) {
                        int tabIndex = tabbedPanel.getSelectedIndex();
                        if (lists[tabIndex].getRowCount() <= 0) {
                            handled = true;
                            break;
                        }
                        String name = lists[tabIndex].getRowKey(selectedIndex);
                        if (tabIndex == 0) {
                            RelationInfo relationInfo = GameState.getGameState().getRelationModule().findContactByName(name);
                            if (relationInfo == null) {
                                handled = true;
                                break;
                            }
                            GameState.getGameState().getRelationModule();
                            RelationModule.sendRemoveFriend(relationInfo.getRoleId());
                        }
                        handled = true;
                        break;
                    }
                    // List 0 only: selects the contact's role by name.
                    if (eventType == 9880126) {
                        int tabIndex = tabbedPanel.getSelectedIndex();
                        if (lists[tabIndex].getRowCount() <= 0) {
                            handled = true;
                            break;
                        }
                        String name = lists[tabIndex].getRowKey(selectedIndex);
                        if (tabIndex == 0) {
                            RelationInfo relationInfo = GameState.getGameState().getRelationModule().findContactByName(name);
                            if (relationInfo == null) {
                                handled = true;
                                break;
                            }
                            GameSession.getInstance().selectRoleByName(relationInfo.getName());
                        }
                        handled = true;
                        break;
                    }
                    // List 0 only: opens mail to the contact and closes this dialog.
                    if (eventType == 9880103) {
                        int tabIndex = tabbedPanel.getSelectedIndex();
                        if (lists[tabIndex].getRowCount() <= 0) {
                            handled = true;
                            break;
                        }
                        lists[tabIndex].getSelected();
                        String name = lists[tabIndex].getRowKey(selectedIndex);
                        if (tabIndex == 0) {
                            RelationInfo relationInfo = GameState.getGameState().getRelationModule().findContactByName(name);
                            if (relationInfo == null) {
                                handled = true;
                                break;
                            }
                            TouchMailUI.getInstance().open(relationInfo.getUserId(), relationInfo.getName());
                            dismiss();
                        }
                        handled = true;
                        break;
                    }
                    // List 0 only: adds the contact to the team by user id with an empty string.
                    // Offline contacts get the key-99/100 dialog instead.
                    if (eventType == 9880102) {
                        int tabIndex = tabbedPanel.getSelectedIndex();
                        if (lists[tabIndex].getRowCount() <= 0) {
                            handled = true;
                            break;
                        }
                        lists[tabIndex].getSelected();
                        String name = lists[tabIndex].getRowKey(selectedIndex);
                        if (tabIndex == 0) {
                            RelationInfo relationInfo = GameState.getGameState().getRelationModule().findContactByName(name);
                            if (relationInfo == null) {
                                handled = true;
                                break;
                            }
                            if (!relationInfo.isOnline()) {
                                ItemTooltipHelper.openOkDialog(Messages.translate("SocietyRelationUI.99"),
                                        Messages.translate("SocietyRelationUI.100"));
                                handled = true;
                                break;
                            }
                            GameState.getGameState().getTeamManager().addMember(relationInfo.getUserId(), "");
                        }
                        handled = true;
                        break;
                    }
                    // Recent list: adds the contact to the team without the online check that the
                    // other add actions make.
                    if (eventType == 9880123) {
                        int tabIndex = tabbedPanel.getSelectedIndex();
                        if (lists[tabIndex].getRowCount() <= 0) {
                            handled = true;
                            break;
                        }
                        String name = lists[tabIndex].getRowKey(selectedIndex);
                        RelationInfo relationInfo = GameState.getGameState().getRelationModule().findRecentByName(name);
                        if (relationInfo == null) {
                            handled = true;
                            break;
                        }
                        GameState.getGameState().getTeamManager().addMember(relationInfo.getUserId(), "");
                        handled = true;
                        break;
                    }
                    // Recent list: starts a whisper to the contact found by the stored row.
                    if (eventType == 9880124) {
                        int tabIndex = tabbedPanel.getSelectedIndex();
                        if (lists[tabIndex].getRowCount() <= 0) {
                            handled = true;
                            break;
                        }
                        String name = lists[tabIndex].getRowKey(selectedIndex);
                        RelationInfo relationInfo = GameState.getGameState().getRelationModule().findRecentByName(name);
                        if (relationInfo == null) {
                            handled = true;
                            break;
                        }
                        GameClient.getInstance().startWhisper(relationInfo.getName());
                        handled = true;
                        break;
                    }
                    // Request and friend list: the row key is looked up as applicant first and
                    // friend second, then a whisper starts.
                    if (eventType == 9880110) {
                        int tabIndex = tabbedPanel.getSelectedIndex();
                        if (lists[tabIndex].getRowCount() <= 0) {
                            handled = true;
                            break;
                        }
                        lists[tabIndex].getSelected();
                        String name = lists[tabIndex].getRowKey(selectedIndex);
                        RelationInfo relationInfo = GameState.getGameState().getRelationModule().findApplicantByName(name);
                        if (relationInfo == null) {
                            relationInfo = GameState.getGameState().getRelationModule().findFriendByName(name);
                        }
                        if (relationInfo == null) {
                            handled = true;
                            break;
                        }
                        GameClient.getInstance().startWhisper(relationInfo.getName());
                        handled = true;
                        break;
                    }
                    // Same lookup as 9880110, but it adds the contact to the team and refuses
                    // offline contacts with the key-103/104 dialog.
                    if (eventType == 9880109) {
                        int tabIndex = tabbedPanel.getSelectedIndex();
                        if (lists[tabIndex].getRowCount() <= 0) {
                            handled = true;
                            break;
                        }
                        lists[tabIndex].getSelected();
                        String name = lists[tabIndex].getRowKey(selectedIndex);
                        RelationInfo relationInfo = GameState.getGameState().getRelationModule().findApplicantByName(name);
                        if (relationInfo == null) {
                            relationInfo = GameState.getGameState().getRelationModule().findFriendByName(name);
                        }
                        if (relationInfo == null) {
                            handled = true;
                            break;
                        }
                        if (!relationInfo.isOnline()) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("SocietyRelationUI.103"), Messages.translate("SocietyRelationUI.104"));
                            handled = true;
                            break;
                        }
                        GameState.getGameState().getTeamManager().addMember(relationInfo.getUserId(), "");
                        handled = true;
                        break;
                    }
                    // Same lookup again, but it opens mail to the contact and closes this dialog.
                    if (eventType == 9880111) {
                        int tabIndex = tabbedPanel.getSelectedIndex();
                        if (lists[tabIndex].getRowCount() <= 0) {
                            handled = true;
                            break;
                        }
                        lists[tabIndex].getSelected();
                        String name = lists[tabIndex].getRowKey(selectedIndex);
                        RelationInfo relationInfo = GameState.getGameState().getRelationModule().findApplicantByName(name);
                        if (relationInfo == null) {
                            relationInfo = GameState.getGameState().getRelationModule().findFriendByName(name);
                        }
                        if (relationInfo == null) {
                            handled = true;
                            break;
                        }
                        TouchMailUI.getInstance().open(relationInfo.getUserId(), relationInfo.getName());
                        dismiss();
                        handled = true;
                        break;
                    }
                    // Acts on the current partner, not on a row, and starts a whisper. Without a
                    // current relation nothing happens.
                    if (eventType == 9880113) {
                        if (!GameState.getGameState().getRelationModule().hasCurrentRelation()) {
                            handled = true;
                            break;
                        }
                        RelationInfo relationInfo;
                        if (GameSession.getInstance().getMainRole().getRoleSide() == 0) {
                            relationInfo = GameState.getGameState().getRelationModule().getSecondaryRelation();
                        } else {
                            relationInfo = GameState.getGameState().getRelationModule().getPrimaryRelation();
                        }
                        if (relationInfo == null) {
                            handled = true;
                            break;
                        }
                        GameClient.getInstance().startWhisper(relationInfo.getName());
                        handled = true;
                        break;
                    }
                    // Adds the online current partner to the team. An offline partner gets the
                    // key-106/107 dialog.
                    if (eventType == 9880112) {
                        if (!GameState.getGameState().getRelationModule().hasCurrentRelation()) {
                            handled = true;
                            break;
                        }
                        RelationInfo relationInfo;
                        if (GameSession.getInstance().getMainRole().getRoleSide() == 0) {
                            relationInfo = GameState.getGameState().getRelationModule().getSecondaryRelation();
                        } else {
                            relationInfo = GameState.getGameState().getRelationModule().getPrimaryRelation();
                        }
                        if (relationInfo == null) {
                            handled = true;
                            break;
                        }
                        if (!relationInfo.isOnline()) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("SocietyRelationUI.106"), Messages.translate("SocietyRelationUI.107"));
                            handled = true;
                            break;
                        }
                        GameState.getGameState().getTeamManager().addMember(relationInfo.getUserId(), "");
                        handled = true;
                        break;
                    }
                    // Sends target action 3 for the online current partner through FunctionCenter
                    // and closes this dialog.
                    if (eventType == 9880121) {
                        if (!GameState.getGameState().getRelationModule().hasCurrentRelation()) {
                            handled = true;
                            break;
                        }
                        RelationInfo relationInfo;
                        if (GameSession.getInstance().getMainRole().getRoleSide() == 0) {
                            relationInfo = GameState.getGameState().getRelationModule().getSecondaryRelation();
                        } else {
                            relationInfo = GameState.getGameState().getRelationModule().getPrimaryRelation();
                        }
                        if (relationInfo == null) {
                            handled = true;
                            break;
                        }
                        if (!relationInfo.isOnline()) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("SocietyRelationUI.109"), Messages.translate("SocietyRelationUI.110"));
                            handled = true;
                            break;
                        }
                        FunctionCenter.getInstance();
                        FunctionCenter.sendTargetAction(relationInfo.getUserId(), (byte) 3);
                        dismiss();
                        handled = true;
                        break;
                    }
                    // Calls RelationModule.inviteTeamMembers only when the partner is online, the
                    // team has members, the partner is one of them, and the team has at most two
                    // members. For example, a team of the player and the partner passes, while a
                    // team of three gets the key-115/116 dialog.
                    if (eventType == 9880116) {
                        if (!GameState.getGameState().getRelationModule().hasCurrentRelation()) {
                            handled = true;
                            break;
                        }
                        RelationInfo relationInfo;
                        if (GameSession.getInstance().getMainRole().getRoleSide() == 0) {
                            relationInfo = GameState.getGameState().getRelationModule().getSecondaryRelation();
                        } else {
                            relationInfo = GameState.getGameState().getRelationModule().getPrimaryRelation();
                        }
                        if (relationInfo == null) {
                            handled = true;
                            break;
                        }
                        if (!relationInfo.isOnline()) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("SocietyRelationUI.111"), Messages.translate("SocietyRelationUI.112"));
                            handled = true;
                            break;
                        }
                        GroupModule teamManager = GameState.getGameState().getTeamManager();
                        if (teamManager == null) {
                            handled = true;
                            break;
                        }
                        if (!teamManager.hasMembers()) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("SocietyRelationUI.113"), Messages.translate("SocietyRelationUI.114"));
                            handled = true;
                            break;
                        }
                        if (teamManager.findMember(relationInfo.getUserId()) != null && teamManager.getMembers().size() <= 2) {
                            if (GameState.getGameState().getRelationModule() != null) {
                                RelationModule.inviteTeamMembers();
                            }
                            handled = true;
                            break;
                        }
                        ItemTooltipHelper.openOkDialog(Messages.translate("SocietyRelationUI.115"), Messages.translate("SocietyRelationUI.116"));
                        handled = true;
                        break;
                    }
                    // Opens or re-shows the search popup.
                    if (eventType == 65463) {
                        // 显示搜索对话框
                        showSearchDialog();
                        handled = true;
                        break;
                    }
                    // Consumed without action, so the base dialog never sees this id.
                    if (eventType == 65465) {
                        handled = true;
                        break;
                    }
                    if (eventType == 65466) {
                        handled = true;
                        break;
                    }
                    // The source is cast to String and shown as the body of a result dialog, so
                    // this id must always carry a String source.
                    if (eventType == 65467) {
                        String results = (String) source;
                        ItemTooltipHelper.openOkDialog(Messages.translate("SocietyRelationUI.117"), results);
                        handled = true;
                        break;
                    }
                    if (eventType == 9880120) {
                        // 搜索按钮
                        validateNumberInput();
                        handled = true;
                        break;
                    }
                    if (eventType == 9880119) {
                        // 关闭搜索对话框
                        if (searchPop != null) {
                            searchPop.dismiss();
                        }
                        handled = true;
                        break;
                    }
                    // Updates paging and redraws list 1 only when the source is a RelationInfo.
                    // Other sources are consumed without a refresh.
                    if (eventType == 54540) {
                        if (!(source instanceof RelationInfo)) {
                            handled = true;
                            break;
                        }
                        if ((RelationInfo) source == null) {
                            handled = true;
                            break;
                        }
                        updatePageCount(1);
                        refreshPageItems(1);
                        handled = true;
                        break;
                    }
                    // Unlike 54540, this fully reloads list 1 from page 1 and loads the list-1
                    // menu, even when another list is selected.
                    if (eventType == 54541) {
                        if (!(source instanceof RelationInfo)) {
                            handled = true;
                            break;
                        }
                        showTabMenu(1);
                        reloadPage(1);
                        handled = true;
                        break;
                    }
                    if (eventType == 65468) {
                        if (!(source instanceof RelationInfo)) {
                            handled = true;
                            break;
                        }
                        showTabMenu(1);
                        reloadPage(1);
                        handled = true;
                        break;
                    }
                    // Ids 54542 to 54555 keep the current page and redraw one list each:
                    // 54542–54543 list 1, 54544–54547 list 0, 54548–54551 list 4, and 54552–54555
                    // list 5.
                    if (eventType == 54542) {
                        updatePageCount(1);
                        refreshPageItems(1);
                        handled = true;
                        break;
                    }
                    if (eventType == 54543) {
                        updatePageCount(1);
                        refreshPageItems(1);
                        handled = true;
                        break;
                    }
                    if (eventType == 54544) {
                        updatePageCount(0);
                        refreshPageItems(0);
                        handled = true;
                        break;
                    }
                    if (eventType == 54545) {
                        updatePageCount(0);
                        refreshPageItems(0);
                        handled = true;
                        break;
                    }
                    if (eventType == 54546) {
                        updatePageCount(0);
                        refreshPageItems(0);
                        handled = true;
                        break;
                    }
                    if (eventType == 54547) {
                        updatePageCount(0);
                        refreshPageItems(0);
                        handled = true;
                        break;
                    }
                    if (eventType == 54548) {
                        updatePageCount(4);
                        refreshPageItems(4);
                        handled = true;
                        break;
                    }
                    if (eventType == 54549) {
                        updatePageCount(4);
                        refreshPageItems(4);
                        handled = true;
                        break;
                    }
                    if (eventType == 54550) {
                        updatePageCount(4);
                        refreshPageItems(4);
                        handled = true;
                        break;
                    }
                    if (eventType == 54551) {
                        updatePageCount(4);
                        refreshPageItems(4);
                        handled = true;
                        break;
                    }
                    if (eventType == 54552) {
                        updatePageCount(5);
                        refreshPageItems(5);
                        handled = true;
                        break;
                    }
                    if (eventType == 54553) {
                        updatePageCount(5);
                        refreshPageItems(5);
                        handled = true;
                        break;
                    }
                    if (eventType == 54554) {
                        updatePageCount(5);
                        refreshPageItems(5);
                        handled = true;
                        break;
                    }
                    if (eventType == 54555) {
                        updatePageCount(5);
                        refreshPageItems(5);
                        handled = true;
                        break;
                    }
                    // These ids redraw a list without recomputing its page count: 54557 list 4,
                    // 54556 list 0, 54558 list 5, 65459 list 0 and 65460 list 4.
                    if (eventType == 54557) {
                        refreshPageItems(4);
                        handled = true;
                        break;
                    }
                    if (eventType == 54556) {
                        refreshPageItems(0);
                        handled = true;
                        break;
                    }
                    if (eventType == 54558) {
                        refreshPageItems(5);
                        handled = true;
                        break;
                    }
                    if (eventType == 65459) {
                        refreshPageItems(0);
                        handled = true;
                        break;
                    }
                    if (eventType == 65460) {
                        refreshPageItems(4);
                        handled = true;
                        break;
                    }
                    if (eventType == 65460) {
                        refreshPageItems(5);
                        handled = true;
                        break;
                    }
                    // Redraws the recent list and list 0 but leaves handled false, so the base
                    // dialog also receives these ids.
                    if (eventType == 1231) {
                        refreshPageItems(3);
                        refreshPageItems(0);
                        break;
                    }
                    if (eventType == 1230) {
                        refreshPageItems(3);
                        refreshPageItems(0);
                        break;
                    }
                    // Sends an add-friend request by the typed name and closes the popup. An empty
                    // or null name shows the key-119/120 dialog and leaves the popup open.
                    if (eventType == 9880114) { // 添加好友确认
                        if (addFriendField == null) {
                            handled = true;
                            break;
                        }
                        RelationModule relationModule = GameState.getGameState().getRelationModule();
                        if (relationModule == null) {
                            handled = true;
                            break;
                        }
                        String name = addFriendField.getText();
                        if (name != null && !name.equals("")) {
                            relationModule.requestAddFriend(name);
                            if (addFriendPopup != null) {
                                addFriendPopup.dismiss();
                            }
                            handled = true;
                            break;
                        }
                        ItemTooltipHelper.openOkDialog(Messages.translate("SocietyRelationUI.119"), Messages.translate("SocietyRelationUI.120"));
                        handled = true;
                        break;
                    }
                    // Closes the add-friend popup. This is the last check of state 0, so any other
                    // id reaches the base dialog.
                    if (eventType == 9880115) { // 取消按钮
                        if (addFriendPopup != null) {
                            addFriendPopup.dismiss();
                        }
                        handled = true;
                    }
                    break;
                // The team tab handler decides whether the base dialog also sees the event.
                case 1 :
                    handled = handleMenuAction(source, eventType);
                    break;
                // In the army tab, the ArmyPanel's own result decides whether the base dialog sees
                // the event.
                case 2 :
                    if (requestTab != null) {
                        handled = requestTab.onEngineEvent(source, eventType);
                    }
                    break;
                // Invite screen: 54559 rebuilds the rows, 55644 opens the row menu, 55645 asks for
                // confirmation and 55646 sends the choice.
                case 3 :
                    if (eventType == 54559) {
                        refreshInvites();
                        handled = true;
                        break;
                    }
                    if (eventType == 55644) { // 邀请列表点击
                        // The menu is shown first and the clicked row's index stored right after,
                        // in the same call, so selectedIndex is set before 55645 can arrive.
                        if (inviteMenu == null) {
                            inviteMenu = new MenuBar((byte) 0);
                            inviteMenu.setListener((EngineListener) this);
                            inviteMenu.setModal(true);
                            inviteMenu.setCloseOnAction(true);
                            inviteMenu.setCloseOnAction(true);
                            inviteMenu.setTitle(Messages.translate("SocietyRelationUI.238"));
                            inviteMenu.addItem(Messages.translate("SocietyRelationUI.239"), null, 55645);
                        }
                        inviteMenu.reselect();
                        inviteMenu.popupCentered();
                        // 存储选定索引
                        if (source instanceof WrapperPanel) {
                            Object data = ((WrapperPanel) source).getPayload();
                            if (data instanceof Integer) {
                                selectedIndex = ((Integer) data).intValue();
                            }
                        }
                        handled = true;
                        break;
                    }
                    // Opens a confirmation window naming the invite at selectedIndex, whose
                    // confirm action raises 55646 back to this dialog. Missing or empty names, or
                    // an index out of range, do nothing.
                    if (eventType == 55645) {
                        String[] names = GameState.getGameState().getRelationModule().getNames();
                        if (names == null) {
                            handled = true;
                            break;
                        }
                        if (names.length == 0) {
                            handled = true;
                            break;
                        }
                        if (selectedIndex >= 0 && selectedIndex < names.length) {
                            ItemTooltipHelper.openWindow(Messages.translate("SocietyRelationUI.240"),
                                    new StringBuffer().append(Messages.translate("SocietyRelationUI.241"))
                                    .append(names[selectedIndex]).append(Messages.translate("SocietyRelationUI.242")).toString(),
                                    Messages.translate("SocietyRelationUI.243"),
                                    55646, Messages.translate("SocietyRelationUI.244"), 0, this, 1,
                                    30000);
                            handled = true;
                            break;
                        }
                        handled = true;
                        break;
                    }
                    // Sends sendSetGroupType with the main role's uid and
                    // getKinds()[selectedIndex]. This indexes the kinds array with a position
                    // taken from the names list, so the two must stay in the same order. An index
                    // out of range sends nothing.
                    if (eventType == 55646) { // 确认对话框
                        byte[] types = GameState.getGameState().getRelationModule().getKinds();
                        if (types != null && types.length > 0) {
                            if (selectedIndex >= 0 && selectedIndex < types.length) {
                                GameState.getGameState().getRelationModule();
                                RelationModule.sendSetGroupType(GameSession.getInstance().getMainRole().getUid(),
                                        types[selectedIndex]);
                                handled = true;
                                break;
                            }
                            handled = true;
                            break;
                        }
                        handled = true;
                    }
                    break;
                // Relation-list screen. A row click stores the user id in selectedId, then opens
                // mail and closes the dialog in listMode 0, or calls HireManager.requestOpen with
                // the role id and the main uid otherwise. 55661, 55662 and 55663 repeat those
                // actions, or show info, for the stored id.
                case 4 :
                    if (eventType == 66550) { // 关系列表项被点击
                        if (source instanceof WrapperPanel) {
                            Object param = ((WrapperPanel) source).getPayload();
                            if (param instanceof Long) {
                                selectedId = ((Long) param).longValue();
                                RelationInfo relationInfo = GameState.getGameState()
                                        .getRelationModule().findContactById(selectedId);
                                if (listMode == 0) {
                                    if (relationInfo != null) {
                                        TouchMailUI.getInstance().open(relationInfo.getUserId(),
                                                relationInfo.getName());
                                        dismiss();
                                    }
                                } else if (relationInfo != null) {
                                    HireManager.getInstance();
                                    HireManager.requestOpen(relationInfo.getRoleId(),
                                            GameSession.getInstance().getMainRole().getUid());
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    if (eventType == 55661) {
                        RelationInfo relationInfo = GameState.getGameState()
                                .getRelationModule().findContactById(selectedId);
                        if (relationInfo != null) {
                            TouchMailUI.getInstance().open(relationInfo.getUserId(),
                                    relationInfo.getName());
                            dismiss();
                        }
                        handled = true;
                        break;
                    }
                    if (eventType == 55662) {
                        RelationInfo relationInfo = GameState.getGameState()
                                .getRelationModule().findContactById(selectedId);
                        if (relationInfo != null) {
                            HireManager.getInstance();
                            HireManager.requestOpen(relationInfo.getRoleId(),
                                    GameSession.getInstance().getMainRole().getUid());
                        }
                        handled = true;
                        break;
                    }
                    // Builds the same info dialog as the list tabs, but the level line shows
                    // level, key 222 and sub level, and the session clock is not updated
                    // afterwards.
                    if (eventType == 55663) { // 信息选项
                        RelationInfo relationInfo = GameState.getGameState()
                                .getRelationModule().findContactById(selectedId);
                        if (relationInfo != null) {
                            MarkupBuilder builder = new MarkupBuilder();
                            boolean isOnline = relationInfo.isOnline();

                            builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.220"))
                                    .append(relationInfo.getName()).toString());

                            builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.221"))
                                    .append(relationInfo.getLevel()).append(Messages.translate("SocietyRelationUI.222"))
                                    .append(relationInfo.getSubLevel()).toString());

                            builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.223"))
                                    .append(Hero.raceName(relationInfo.getJob()))
                                    .toString());

                            builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.224"))
                                    .append(
                                            isOnline ? Messages.translate("SocietyRelationUI.225")
                                                    : Messages.translate("SocietyRelationUI.226"))
                                    .toString());

                            // 如果离线，添加最后登录时间
                            if (!isOnline) {
                                long time = relationInfo.getLastLoginTime();
                                GameSession.getInstance().setLocalTime(time);
                                int year = GameSession.getInstance().getLocalYear();
                                int month = GameSession.getInstance().getLocalMonth();
                                int day = GameSession.getInstance().getLocalDay();
                                int hour = GameSession.getInstance().getLocalHour();
                                int min = GameSession.getInstance().getLocalMinute();

                                String timeDate = new StringBuffer().append(year)
                                        .append(Messages.translate("SocietyRelationUI.227")).append(month)
                                        .append(Messages.translate("SocietyRelationUI.228")).append(day)
                                        .append(Messages.translate("SocietyRelationUI.229")).append(hour)
                                        .append(Messages.translate("SocietyRelationUI.230")).append(min)
                                        .append(Messages.translate("SocietyRelationUI.231")).toString();
                                builder.appendObject((Object) new StringBuffer().append(Messages.translate("SocietyRelationUI.232"))
                                        .append(timeDate)
                                        .toString());
                            }

                            // 显示信息对话框
                            String infoString = builder.build();
                            ItemTooltipHelper.openOkDialog(
                                    new StringBuffer().append(RelationInfo
                                            .describeRelation(relationInfo.getRelationKind()))
                                            .append("[ ").append(relationInfo.getName())
                                            .append(Messages.translate("SocietyRelationUI.234")).toString(),
                                    infoString);
                        }
                        handled = true;
                    }
                    break;
                default :
                    break;
            }

            // 如果未处理，则交给父类处理
            if (!handled) {
                // Only events that no state handler marked as handled reach the base dialog, and
                // its answer becomes the return value.
                processed = super.onEngineEvent(source, eventType);
            }
        }

        return processed;
    }

    /**
     * Runs when the dialog closes. In state 0 it resets the menu and reloads the selected list,
     * which also returns it to page 1. In state 1 it reselects the team tab and disables the soft
     * buttons. Other states need nothing.
     */
    @Override
    public final void onDismiss() {
        switch (state) {
            case 0 :
                if (tabbedPanel != null) {
                    int selectedTab = tabbedPanel.getSelectedIndex();
                    showTabMenu(selectedTab);
                    reloadPage(selectedTab);
                }
                break;
            case 1 :
                if (tabbedPrivate != null) {
                    tabbedPrivate.setSelectedIndex(1);
                }
                getLeftButton().setEnabled(false);
                getRightButton().setEnabled(false);
                break;
            default :
                break;
        }
    }

    /**
     * After leaving the group only the header row remains in the team tab. The list is refilled by
     * the next refreshFriends.
     */
    @Override
    public final void onGroupLeft() {
        if (contactsContainer != null) {
            contactsContainer.removeAllChildren();
            contactsContainer.addChildAt(headerRow, -1, null);
        }
    }

    /**
     * The current state is read into a local that is not used, so showing needs no extra work
     * here.
     */
    @Override
    public final void show(Component2 component) {
        byte currentState = state;
    }

    /**
     * Group changes clear the team rows the same way as onGroupLeft.
     */
    @Override
    public final void onGroupChanged() {
        // Same as onGroupLeft: only the header row stays in the team tab.
        if (contactsContainer != null) {
            contactsContainer.removeAllChildren();
            contactsContainer.addChildAt(headerRow, -1, null);
        }
    }

    /**
     * Main entry that opens the three-tab dialog on a tab. It creates the tab containers and main
     * tabs once, puts the main tabs in as the only content, prepares and selects the tab given by
     * mode, pops up, and enables the soft buttons only on tab 0. state is finally overwritten with
     * the selected tab index. For example, showMode(3) prepares nothing and leaves state equal to
     * the tab that was already selected.
     */
    public final void showMode(byte mode) {
        state = mode;

        setTitle(Messages.translate("SocietyRelationUI.3"));

        // The previous arrow's icon is cleared and the body panel enabled before the content is
        // rebuilt.
        getPrevArrow().setIcon((GameImage) null);
        getBodyPanel().setEnabled(true);

        // 创建内容面板（如果尚未创建）
        if (tabContents == null) {
            tabContents = new ComponentContainer[tabTitles.length];

            for (int i = 0; i < tabTitles.length; i++) {
                tabContents[i] = new ComponentContainer();
                tabContents[i].setContainerHandler(new BorderLayout());
                tabContents[i].setComponentId(20060);
                tabContents[i].setBorder(new Frame(5, 10, 10, 10));
            }
        }

        // 创建主标签页（如果尚未创建）
        if (tabbedPrivate == null) {
            tabbedPrivate = GongTouchUI.createDefaultTab();
            tabbedPrivate.invalidateLayout();

            for (int i = 0; i < tabTitles.length; i++) {
                tabbedPrivate.addTabNamed(tabTitles[i], tabContents[i]);
            }

            tabbedPrivate.setBorder(new Frame(5, 5, 10, 5));
        }

        // 刷新对话框区域
        getContentPanel().removeAllChildren();
        getContentPanel().setContainerHandler(new BorderLayout());
        // A zero frame lets the main tabs fill the content panel. The state-3 and state-4 screens
        // set their own borders.
        getContentPanel().setBorder(new Frame(0, 0, 0, 0));
        getContentPanel().addChildAt(tabbedPrivate, -1, null);

        switch (mode) {
            case 0 :
                // Mode 0 builds the lists; mode 1 rebuilds the team rows; mode 2 creates the
                // ArmyPanel when needed. Each then selects its tab.
                initTabs();
                tabbedPrivate.setSelectedIndex(0);
                break;
            case 1 :
                refreshFriends();
                tabbedPrivate.setSelectedIndex(1);
                break;
            case 2 :
                if (requestTab == null) {
                    requestTab = new ArmyPanel();
                    requestTab.init(tabbedPrivate, tabContents[2]);
                }
                tabbedPrivate.setSelectedIndex(2);
                break;
            default :
                break;
        }

        // The dialog is reselected and centred before the soft button states are applied.
        reselect();
        popupCentered();

        // 仅在第一个标签页显示左右软键
        if (tabbedPrivate.getSelectedIndex() == 0) {
            getLeftButton().setEnabled(true);
            getRightButton().setEnabled(true);
        } else {
            getLeftButton().setEnabled(false);
            getRightButton().setEnabled(false);
        }

        // 状态与当前标签页保持一致
        if (tabbedPrivate != null) {
            // Keeps state consistent with the visible tab, whatever mode was passed in.
            state = (byte) tabbedPrivate.getSelectedIndex();
        }
    }

    @Override
    public final void hide(Component2 component) {
    }

    /**
     * A member joining rebuilds the team rows.
     */
    @Override
    public final void onMemberJoined() {
        refreshFriends();
    }

    @Override
    public final void onMemberLeft() {
        // A member leaving rebuilds the team rows.
        refreshFriends();
    }

    @Override
    public final void onMemberStateChanged() {
        // A member state change rebuilds the team rows, so ready and mode labels stay current.
        refreshFriends();
    }

    /**
     * Leader changes need no rebuild here. The member menu reads leadership again each time it
     * opens.
     */
    @Override
    public final void onLeaderChanged() {
    }

    @Override
    public final void onExtraIdsChanged() {
    }

    @Override
    public final void onExtraIdsCleared() {
    }

    @Override
    public final void onLevelsChanged() {
    }

    /**
     * 打开关系列表（全部）
     */
    public final void showFriendList() {
        // Opens the relation-list screen with every entry listed, and clicks opening mail.
        state = 4;
        listMode = 0;
        showRequestList();
    }

    /**
     * 打开关系列表（仅已标记）
     */
    public final void showRequests() {
        // Opens the same screen listing only marked entries, with clicks going to
        // HireManager.requestOpen.
        state = 4;
        listMode = 1;
        showRequestList();
    }

    /**
     * Shows the invite screen (state 3) in place of the main tabs. When the relation module
     * reports incomplete data, it first sends the blocked-list query. The list is drawn from the
     * arrays already held, and event 54559 in state 3 redraws it.
     */
    public final void showInvites() {
        state = 3;
        // 数据未加载时向服务器请求
        if (!GameState.getGameState().getRelationModule().hasAllData()) {
            GameState.getGameState().getRelationModule();
            RelationModule.sendQueryBlocked();
        }

        getContentPanel().removeAllChildren();
        getContentPanel().setContainerHandler(new BorderLayout());
        setTitle(Messages.translate("SocietyRelationUI.235"));

        // 隐藏操作栏
        getBodyPanel().setEnabled(false);
        getLeftButton().setEnabled(false);
        getRightButton().setEnabled(false);

        // The container and scroll pane are created once. The scroll pane is re-added each time
        // because the content panel was just cleared.
        if (applyContainer == null) {
            applyContainer = new ComponentContainer();
            BoxLayout listLayout = new BoxLayout();
            listLayout.setFill(true);
            listLayout.setGap(2);
            applyContainer.setContainerHandler(listLayout);
        }
        // 创建可滚动面板
        if (applyScroll == null) {
            applyScroll = new ScrollPane();
            applyScroll.setVerticalBar((SliderPanel) null);
            applyScroll.setComponentId(10007);
            applyScroll.setContent(applyContainer);
        }
        getContentPanel().addChildAt(applyScroll, -1, null);
        getContentPanel().setBorder(new Frame(5, 5, 5, 5));

        // Rows are rebuilt before the dialog is reselected and centred.
        refreshInvites();
        reselect();
        popupCentered();
    }

    /**
     * A change of member roles rebuilds the team rows.
     */
    @Override
    public final void onMemberRolesChanged() {
        refreshFriends();
    }

}
