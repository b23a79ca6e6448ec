/*
 * Shows one shared arena ranking dialog with a four-column paged list, and on demand a modal
 * report of arena statistics. open() registers the panel with the bulletin, queues request 2803
 * and shows the dialog through onTick, which also makes the panel the rank module's listener.
 * onDismiss then queues 2804, takes the page size from the laid-out list and asks for page 1. Rank
 * pages arrive in onRankDataLoaded, and the pager's previous and next actions move currentPage and
 * request the matching offset. onArenaState builds the report text and shows it in a popup that is
 * built on first use; attach drops both listener registrations and detach re-adds the bulletin
 * one.
 */
package com.melbelix.ui.arena;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.arena.ArenaListener;
import com.melbelix.arena.ArenaModule;
import com.melbelix.rank.RankListener;
import com.alveza.util.ArrayBackedList;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.society.ui.SocietyRelationUI;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.LineBorder;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.ToolBar;
import com.alveza.messages.Messages;
import com.alveza.message.NetManager2;
import com.alveza.util.ShortPoint;

public final class ArenaRoleListPanel extends DialogPanel implements
                                                          ArenaListener, RankListener {
    /**
     * Shared panel, created on the first getInstance call and cleared by release, so the next use
     * builds a new one.
     */
    private static ArenaRoleListPanel instance = null;
    /**
     * Highest page the next action may reach. Each loaded page sets it to the current page or one
     * past it; it stays 0 until the first page arrives, and 0 blocks the next action.
     */
    private int maxPage;
    /**
     * Built by SocietyRelationUI; updatePageLabel reaches its page label as the first child of its
     * first child.
     */
    private ComponentContainer pagerPanel = null;
    /**
     * One-based page on screen. onDismiss resets it to 1, and the pager actions change it by
     * exactly one before each request.
     */
    private int currentPage = 1;
    /**
     * Rows per page, read from the list's visible row count in onDismiss. It is both the request
     * length and the step between page offsets, and it stays 0 until onDismiss runs.
     */
    private int pageSize = 0;
    /**
     * Modal statistics report, created on the first onArenaState call and reused afterwards;
     * action 12000 closes it.
     */
    private PopupPanel reportDialog = null;
    private PagedListPanel reportText = null;
    /**
     * Four columns: absolute position, then the three strings of each row passed to
     * onRankDataLoaded.
     */
    private ToolBar roleList;

    public ArenaRoleListPanel() {
        // The dialog's back arrow and both side buttons are switched off; page changes go through
        // the pager added below.
        getPrevArrow().setAllStateIcons(null);
        getLeftButton().setEnabled(false);
        getRightButton().setEnabled(false);
        setTitle(Messages.translate("ArenaRoleListUI.0"));
        getContentPanel().setContainerHandler(new BorderLayout());

        ComponentContainer contentPanel = getContentPanel();

        ComponentContainer container = new ComponentContainer();
        BorderLayout layout = new BorderLayout();
        container.setContainerHandler(layout);
        roleList = GongTouchUI.createToolBar(new String[] { Messages
                .translate("ArenaRoleListUI.1"), Messages.translate(
                "ArenaRoleListUI.2"), Messages
                .translate("ArenaRoleListUI.3"), Messages
                .translate("ArenaRoleListUI.4"), });
        // The weights 15/45/20/20 add up to 100, so the second column gets the widest share.
        roleList.setWeights(new int[] { 15, 45, 20, 20 });
        container.addChildAt(roleList, -1, "CENTER");

        // The two ids passed here are the ones onEngineEvent handles as previous (12100) and next
        // (12101).
        pagerPanel = SocietyRelationUI.createPager(12100, 12101, this);
        container.addChildAt(pagerPanel, -1, "SOUTH");

        contentPanel.addChildAt(container, -1, null);

        getContentPanel().setBorder(new Frame(10, 10, 10, 10));
    }

    /**
     * Writes "current  /  max" into the pager label and shows 1 as the maximum while maxPage is 0
     * or less, so it reads "1  /  1" before any page has loaded. The cast expects the pager's
     * first child to be a container whose first child is an IconLabel.
     */
    private void updatePageLabel(int currentPage) {
        if (pagerPanel != null) {
            IconLabel pageLabel = (IconLabel) ((ComponentContainer) pagerPanel
                .getChild(0)).getChild(0);
            pageLabel.setText(new StringBuffer(String.valueOf(currentPage))
                .append("  /  ").append(
                    this.maxPage <= 0 ? 1 : this.maxPage).toString());
        }
    }

    /**
     * Centres the shared panel on screen and registers it for rank rows; it does not request any
     * rows itself.
     */
    public static void onTick() {
        getInstance().reselect();
        getInstance().popupCentered();
        // The rank rows (reply 0x0933) come through RankModule; page 1 is asked for in onDismiss,
        // once the opened list has its size and knows how many rows fit.
        GameState.getGameState().getRankModule().setListener(getInstance());
    }

    /**
     * One page of the arena ranking: rows are {name, rank, value}. A full page lets the pager
     * go one page further; a short page is the last one.
     */
    @Override
    public final void onRankDataLoaded(ArrayBackedList rows) {
        // Old rows are cleared first, so a short page leaves no stale rows from a longer one.
        roleList.clearRows();
        // A null list counts as an empty page; with a positive pageSize this makes maxPage equal
        // to currentPage.
        int count = rows == null ? 0 : rows.size();
        for (int i = 0; i < count; i++) {
            String[] row = (String[]) rows.get(i);
            // The position is absolute across pages: with pageSize 8 on page 3, row i = 0 shows
            // 17. Each row needs at least three strings.
            roleList.setItems(new String[] {
                    String.valueOf((currentPage - 1) * pageSize + i + 1), row[0], row[1], row[2] }, null);
        }
        // With pageSize 8, eight rows on page 2 set maxPage to 3 so next may ask for page 3. Five
        // rows set it to 2, and next is then ignored.
        maxPage = count < pageSize ? currentPage : currentPage + 1;
        updatePageLabel(currentPage);
    }

    /**
     * Both rank callbacks are empty here; only onRankDataLoaded changes the list.
     */
    @Override
    public final void onRankUpdated(int rank) {
    }

    @Override
    public final void onRankListLoaded(ArrayBackedList pages) {
    }

    /**
     * Creates the shared panel on first call; release and getInstance decide whether a new one is
     * built.
     */
    private static ArenaRoleListPanel getInstance() {
        if (instance == null) {
            instance = new ArenaRoleListPanel();
        }
        return instance;
    }

    /**
     * Registers for arena updates, sends request 2803 and shows the ranking list (onTick).
     */
    public static void open() {
        // The panel joins the bulletin's listeners before request 2803 is queued and the dialog is
        // shown.
        GameState.getGameState().getBulletin().addListener(getInstance());
        GameState.getGameState().getBulletin();
        NetManager2.getInstance().newServerMessage(2803).enqueue();
        onTick();
    }

    public static void release() {
        // Only the static reference is cleared; listener registrations held by the old panel are
        // left as they are.
        instance = null;
    }

    @Override
    public final void attach(Component2 component) {
        // Undoes both registrations, the bulletin one from open and the rank module one from
        // onTick, before the base class runs.
        GameState.getGameState().getBulletin().removeListener(this);
        GameState.getGameState().getRankModule().clearListener();
        super.attach(component);
    }

    @Override
    public final void onArenaState(short cntDuel1, short cntLose1, short cntTie1,
                             short cntDuel2, short cntLose2, short cntTie2, short cntDuel4,
                             short cntLose4, short cntTie4, short cntjjc, int gold,
                             int score, long time, byte continousWinning,
                             byte continousWinning2, byte continousWinning4,
                             int maxSecore, int maxMedal) {
        // The bulletin level is the denominator of each streak. A 1v1 streak of 3 with level 10
        // reads 3/10.
        int rounds = GameState.getGameState().getBulletin().getLevel();
        MarkupBuilder chat = new MarkupBuilder();

        // Each mode line shows wins, draws and losses in that order, while the parameters arrive
        // as wins, losses, draws.
        chat.appendChar('\n');
        chat.appendObject("1v1:");
        chat.appendColor(0xffff00);
        chat.appendShort(cntDuel1);
        chat.appendColorEnd();
        chat.appendChar('胜');
        chat.appendColor(0xffff00);
        chat.appendShort(cntTie1);
        chat.appendColorEnd();
        chat.appendChar('平');
        chat.appendColor(0xffff00);
        chat.appendShort(cntLose1);
        chat.appendColorEnd();
        chat.appendChar('负');
        chat.appendObject(Messages.translate("ArenaRoleListUI.10"));
        // The win rate truncates: 3 wins, 1 draw and 1 loss give 300 / 5 = 60, passed to
        // formatHundredths as 6000. A total of zero prints 0 and skips the division.
        int total1 = cntDuel1 + cntLose1 + cntTie1;
        if (total1 <= 0) {
            chat.appendObject("0");
        } else {
            int percent = cntDuel1 * 100 / total1;
            chat.appendObject(ItemTooltipHelper.formatHundredths(percent * 100));
        }

        chat.appendChar('\n');
        chat.appendObject("2v2:");
        chat.appendColor(0xffff00);
        chat.appendShort(cntDuel2);
        chat.appendColorEnd();
        chat.appendChar('胜');
        chat.appendColor(0xffff00);
        chat.appendShort(cntTie2);
        chat.appendColorEnd();
        chat.appendChar('平');
        chat.appendColor(0xffff00);
        chat.appendShort(cntLose2);
        chat.appendColorEnd();
        chat.appendChar('负');
        chat.appendObject(Messages.translate("ArenaRoleListUI.13"));
        // Same calculation as the 1v1 line, using the 2v2 counts.
        int total2 = cntDuel2 + cntLose2 + cntTie2;
        if (total2 <= 0) {
            chat.appendObject("0");
        } else {
            int percent2v2 = cntDuel2 * 100 / total2;
            chat.appendObject(ItemTooltipHelper
                .formatHundredths(percent2v2 * 100));
        }

        chat.appendChar('\n');
        chat.appendObject("4v4:");
        chat.appendColor(0xffff00);
        chat.appendShort(cntDuel4);
        chat.appendColorEnd();
        chat.appendChar('胜');
        chat.appendColor(0xffff00);
        chat.appendShort(cntTie4);
        chat.appendColorEnd();
        chat.appendChar('平');
        chat.appendColor(0xffff00);
        chat.appendShort(cntLose4);
        chat.appendColorEnd();
        chat.appendChar('负');
        chat.appendObject(Messages.translate("ArenaRoleListUI.16"));
        // Same calculation again, using the 4v4 counts.
        int total4 = cntDuel4 + cntLose4 + cntTie4;
        if (total4 <= 0) {
            chat.appendObject("0");
        } else {
            int percent4v4 = cntDuel4 * 100 / total4;
            chat.appendObject(ItemTooltipHelper
                .formatHundredths(percent4v4 * 100));
        }

        chat.appendChar('\n');
        chat.appendObject(Messages.translate("ArenaRoleListUI.18"));
        chat.appendColor(0xffff00);
        // cntjjc is shown as received and is not derived from the per-mode counts.
        chat.appendShort(cntjjc);
        chat.appendColorEnd();
        chat.appendChar('场');
        chat.appendChar('\n');
        chat.appendObject(Messages.translate("ArenaRoleListUI.19"));
        chat.appendObject("1v1:");
        chat.appendColor(0xffff00);
        chat.appendByte(continousWinning);
        chat.appendObject(new StringBuffer("/").append(rounds).toString());
        chat.appendColorEnd();
        chat.appendChar('场');
        chat.appendObject("    ");
        chat.appendObject("2v2:");
        chat.appendColor(0xffff00);
        chat.appendByte(continousWinning2);
        chat.appendObject(new StringBuffer("/").append(rounds).toString());
        chat.appendColorEnd();
        chat.appendChar('场');
        chat.appendObject("    ");
        chat.appendObject("4v4:");
        chat.appendColor(0xffff00);
        chat.appendByte(continousWinning4);
        chat.appendObject(new StringBuffer("/").append(rounds).toString());
        chat.appendColorEnd();
        chat.appendChar('场');
        chat.appendChar('\n');
        chat.appendObject(Messages.translate("ArenaRoleListUI.28"));
        chat.appendColor(0xffff00);
        chat.appendInt(gold);
        chat.appendColorEnd();
        chat.appendChar('\n');
        chat.appendObject(Messages.translate("ArenaRoleListUI.29"));
        chat.appendColor(0xffff00);
        chat.appendLong(time);
        chat.appendColorEnd();
        chat.appendChar('\n');
        chat.appendObject(Messages.translate("ArenaRoleListUI.30"));
        chat.appendColor(0xffff00);

        // The overall rate pools all nine counts instead of averaging the three mode rates. 2 wins
        // of 4 in 1v1 and 0 of 1 in 2v2 give 2 * 100 / 5 = 40. The sums are ints, so even nine
        // maximal shorts cannot overflow.
        int totalBattles = cntDuel1 + cntLose1 + cntTie1 + cntDuel2 + cntLose2
                + cntTie2 + cntDuel4 + cntLose4 + cntTie4;
        int totalWins = cntDuel1 + cntDuel2 + cntDuel4;
        if (totalBattles <= 0) {
            chat.appendObject("0");
        } else {
            int avgPercent = totalWins * 100 / totalBattles;
            chat.appendObject(ItemTooltipHelper
                .formatHundredths(avgPercent * 100));
        }

        chat.appendColorEnd();
        chat.appendChar('\n');

        chat.appendObject(Messages.translate("ArenaRoleListUI.32"));
        chat.appendColor(0xffff00);
        // The current score from the bulletin is the value the best score is compared against
        // below.
        int arenaLevel = GameState.getGameState().getBulletin().getScore();
        // A best score of zero or less, or one below the current score, is replaced by the current
        // score plus a suffix.
        if (maxSecore <= 0 || maxSecore < arenaLevel) {
            chat.appendObject(new StringBuffer(String.valueOf(arenaLevel))
                .append(Messages.translate("ArenaRoleListUI.33")).toString());
        } else {
            chat.appendInt(maxSecore);
        }
        chat.appendColorEnd();
        chat.appendChar('\n');

        String version = GameSession.getInstance().getMainRole()
            .getName3();

        String text = chat.build();

        // The dialog and its widgets are built only once. Later reports only replace the text, so
        // the title keeps the name3 read on the first build.
        if (reportDialog == null) {
            reportDialog = new PopupPanel();
            reportDialog.setContainerHandler(new BorderLayout());
            reportDialog.setComponentId(50007);
            reportDialog.setModal(true);

            ComponentContainer titleContainer = new ComponentContainer();
            titleContainer.setContainerHandler(new BorderLayout());
            IconLabel titleLabel = new IconLabel();
            titleLabel.setComponentId(50018);
            titleLabel.setIconGap(4);
            titleLabel
                .setText(new StringBuffer(String.valueOf(version)).append(
                    Messages.translate("ArenaRoleListUI.34"))
                    .toString());
            titleContainer.addChildAt(titleLabel, -1, "CENTER");
            titleContainer.setBorder(new Frame(0, 0, 4, 0));
            reportDialog.addChildAt(titleContainer, -1, "NORTH");

            reportText = new PagedListPanel();
            reportText.setBorder(null);
            reportText.getListView().setActive(false);
            reportText.getListView().setBorder(null);
            LineBorder border = new LineBorder(0x5e6ec);
            border.setAllSides(false);
            border.setRightLine(false);
            border.setBounds(2, 2, 2, 2);
            reportText.setBorder(border);
            reportDialog.addChildAt(reportText, -1, "CENTER");

            // First size is the screen less a margin; the fillPreferredSize call below runs on
            // every report.
            int width = GameEngine.getInstance().getWidth() - 10;
            int height = GameEngine.getInstance().getHeight() - 40;
            reportDialog.setSize(width, height);

            ComponentContainer toolbar = new ComponentContainer();
            FlowLayout toolLayout = new FlowLayout();
            toolLayout.setAlignment(0);
            toolLayout.setGap(4);
            toolbar.setContainerHandler(toolLayout);
            toolbar.setBorder(new Frame(2, 0, 2, 0));
            reportDialog.addChildAt(toolbar, -1, "SOUTH");

            IconLabel closeBtn = new IconLabel(Messages
                .translate("ArenaRoleListUI.35"));
            closeBtn.setComponentId(423);
            closeBtn.setListener(this);
            // Action 12000 is handled in onEngineEvent, which dismisses the report only while it
            // is showing.
            closeBtn.setActionId(12000);
            toolbar.addChildAt(closeBtn, -1, null);
        }

        // reportText is assigned in the same block as reportDialog, so the list text is replaced
        // on every call.
        if (reportText != null) {
            reportText.getListView().setText(text);
        }

        // the report always takes 80% of the screen in each direction
        GameEngine game = GameEngine.getInstance();
        int fixedWidth = game.getWidth() * 80 / 100;
        int fixedHeight = game.getHeight() * 80 / 100;
        reportDialog.fillPreferredSize(new ShortPoint(fixedWidth, fixedHeight));

        // The popup is reselected and centred on every call, including when it was already built.
        reportDialog.reselect();
        reportDialog.popupCentered();
    }

    @Override
    public final boolean onEngineEvent(Object source, int eventId) {
        // Every event is reported as handled, including ids that are not listed.
        switch (eventId) {
            case 12000:
                if (this.reportDialog != null && this.reportDialog.isShowing()) {
                    this.reportDialog.dismiss();
                }
                break;
            case 103:
                dismiss();
                break;
            case 12100:
                // Previous stops at page 1. The label changes before the request, and the old rows
                // stay until onRankDataLoaded replaces them; going from page 3 to 2 with pageSize
                // 8 requests offset 8.
                if (currentPage > 1) {
                    currentPage--;
                    updatePageLabel(currentPage);

                    GameState.getGameState().getBulletin();
                    ArenaModule.requestArenaRank(((currentPage - 1) * pageSize),
                        pageSize);
                }
                break;
            case 12101:
                // Next is refused before any page has loaded or on the last known page. Because
                // maxPage is at most one past the loaded page, each press moves at most one page
                // beyond data already seen; page 2 to 3 with pageSize 8 requests offset 16.
                if (maxPage == 0 || currentPage == maxPage) {
                    break;
                }

                currentPage++;
                updatePageLabel(currentPage);

                GameState.getGameState().getBulletin();
                ArenaModule.requestArenaRank(((currentPage - 1) * pageSize),
                    pageSize);
                break;
        }
        return true;
    }

    /**
     * Runs when the list has opened (DialogPanel calls it at the end of the opening): 2804, then
     * page 1 with as many rows as the laid-out list shows.
     */
    @Override
    public final void onDismiss() {
        GameState.getGameState().getBulletin();
        // 2804 is queued each time the list opens, before the first page request.
        NetManager2.getInstance().newServerMessage(2804).enqueue();
        // The page size depends on layout being done: a list showing 10 rows asks for rows
        // starting at offset 0 with length 10. A list showing no rows gives pageSize 0.
        pageSize = roleList.getVisibleRowCount();
        // Each opening restarts at page 1, whatever page was shown before.
        currentPage = 1;
        updatePageLabel(currentPage);
        ArenaModule.requestArenaRank(0, pageSize);
        super.onDismiss();
    }

    @Override
    public final void detach(Component2 component) {
        // Only the bulletin registration comes back here; the rank module listener is set again by
        // onTick.
        GameState.getGameState().getBulletin().addListener(this);
        super.detach(component);
    }
}
