/*
 * Builds and drives the title and achievement screens: a two-tab list of titles, a tabbed list of
 * achievement categories, a modal detail popup and a two-item award menu. One shared instance
 * registers itself with TitleManager when constructed and reads its title and achievement nodes
 * from there. buildPanel and buildTabPanel create the long-lived widgets on first use, then lay
 * them into the container they are given and refill the rows. Title rows keep the title's
 * timestamp as a decimal string, and achievement rows keep their DataNode; show() and the event
 * handlers tell them apart by that payload type. show() records the selected title id in
 * selectedId, hide() clears it to -1, and onCommand acts on that id to activate, discard or detail
 * a title.
 */
package com.melbelix.title.achieve;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.title.DataNode;
import com.melbelix.title.TitleManager;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.ui.roleinfo.RoleStatUI;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.EngineListener;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.LineBorder;
import com.alveza.ui.TipRenderer;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.ScrollPane;
import com.alveza.o.widget.SliderPanel;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.ShortPoint;

public final class TitleAchieve implements EngineListener, VisibilityListener
{
  /**
   * Shared instance created by getInstance; reset() clears it, so the next getInstance builds
   * fresh widgets and registers a new listener.
   */
  private static TitleAchieve instance;

  /**
   * Rows for titles whose node is not compressed, shown under the first tab of tabPanel. It is
   * created once in buildPanel and emptied and refilled by rebuildList.
   */
  private ComponentContainer achieveListPanel;

  /**
   * Header label for the worn title, created lazily in buildPanel; refreshCurrentTitle does
   * nothing until it exists.
   */
  private IconLabel currentLabel;

  /**
   * Created once in buildPanel and reused on later calls, so its two scroll panes keep pointing at
   * the same two list panels.
   */
  private TabbedPanel tabPanel;

  /**
   * Rows for titles whose node is compressed, shown under the second tab of tabPanel.
   */
  private ComponentContainer titleListPanel;

  /**
   * Timestamp of the title row last passed to show(), parsed from the row's string payload; hide()
   * sets it to -1.
   */
  private long selectedId;

  /**
   * Modal popup built lazily by buildDetailWindow and shared by showDetail and event 211005;
   * titleLabel and descArea exist only once it is built.
   */
  private PopupPanel detailWindow;

  private IconLabel titleLabel;

  private PagedListPanel descArea;

  /**
   * One tab per node of TitleManager.getAchieves(); tab i, itemPanels[i] and itemScrolls[i] all
   * belong to the achievement node at index i.
   */
  private TabbedPanel achieveTabs;

  /**
   * Sized once, from the achievement count at the first buildTabPanel call, and not resized
   * afterwards; fillTab checks each index against this length.
   */
  private ComponentContainer[] itemPanels;

  private ScrollPane[] itemScrolls;

  /**
   * Achievement node from the row picked with action 4550; its sequence is sent when the menu item
   * with action 85122 is chosen.
   */
  private DataNode selectedItem;

  /**
   * Award menu built on the first 4550 event with two items; only the first item has an action id
   * (85122) that onEngineEvent handles.
   */
  private MenuBar detailDialog;

  private IconLabel summaryLabel;

  String[] titleKeys = { Messages.translate("TitleAcheve.30"), Messages.translate("TitleAcheve.31"),
      Messages.translate("TitleAcheve.32"), Messages.translate("TitleAcheve.33"), Messages.translate("TitleAcheve.34"),
      Messages.translate("TitleAcheve.35"), Messages.translate("TitleAcheve.36"), Messages.translate("TitleAcheve.37"),
      Messages.translate("TitleAcheve.38"), Messages.translate("TitleAcheve.39") };

  /**
   * Icons loaded in the constructor; index 0 marks compressed nodes and index 1 marks the others,
   * in both the rows and the popup header.
   */
  private GameImage[] fonts;

  public TitleAchieve()
  {
    // Registers with TitleManager before anything else, and each new instance registers again.
    TitleManager.getInstance().addListener(this);
    fonts = new GameImage[3];
    fonts[0] = ResourceManager.getInstance().getImage(-754960673);
    fonts[1] = ResourceManager.getInstance().getImage(-753113631);
    fonts[2] = ResourceManager.getInstance().getImage(-754037152);
  }

  public static TitleAchieve getInstance()
  {
    // Creates the instance lazily on first use.
    if (instance == null)
      instance = new TitleAchieve();
    return instance;
  }

  /**
   * Fills and opens the shared popup for one title node. The text is built in order: an optional
   * header with one formatted line per payload byte, a section header, an activation date
   * (compressed nodes only), then the node's label.
   */
  private void showDetail(DataNode selected)
  {
    if (detailWindow == null)
      buildDetailWindow();

    boolean compressed = selected.isCompressed();

    if (compressed)
      titleLabel.setIcon(fonts[0]);
    else
      titleLabel.setIcon(fonts[1]);

    byte[] payload = selected.getPayload();
    int[] indices = selected.getIndices();

    MarkupBuilder builder = new MarkupBuilder();
    if (payload != null && indices != null)
    {
      builder.appendObject(Messages.translate("TitleAcheve.18"));
      builder.appendObject("\n");
      // The loop is bounded by payload.length, so indices must hold at least as many entries. For
      // example, two payload bytes give the header line followed by two formatted lines.
      for (int i = 0; i < payload.length; i++)
      {
        builder.appendObject(ItemTooltipHelper.formatValue(payload[i], indices[i]));
        builder.appendObject("\n");
      }
    }
    builder.appendObject(Messages.translate("TitleAcheve.21"));
    builder.appendObject("\n");
    if (compressed)
    {
      long activation = selected.getSize();
      // A size of zero or less leaves the date line out.
      if (activation > 0)
      {
        builder.appendObject(Messages.translate("TitleAcheve.23"));
        // The time must be set on GameSession before the getters below are read, because they
        // return the fields of that set time; this replaces GameSession's shared local time.
        GameSession.getInstance().setLocalTime(activation);
        int year = GameSession.getInstance().getLocalYear();
        int month = GameSession.getInstance().getLocalMonth();
        int day = GameSession.getInstance().getLocalDay();
        int hour = GameSession.getInstance().getLocalHour();
        int minute = GameSession.getInstance().getLocalMinute();
        builder.appendObject(String.valueOf(year) + Messages.translate("TitleAcheve.24") + month + Messages.translate("TitleAcheve.25") + day
            + Messages.translate("TitleAcheve.26") + hour + Messages.translate("TitleAcheve.27") + minute + Messages.translate("TitleAcheve.28"));
        builder.appendObject("\n");
      }
    }
    builder.appendObject(selected.getLabel());
    titleLabel.setText(selected.getText());
    descArea.getListView().setText(builder.build());

    // The popup is reselected before it is shown centred, so each call opens it again with the new
    // text.
    detailWindow.reselect();
    detailWindow.popupCentered();
    detailWindow.isFocusedVisible();
  }

  /**
   * Writes the mark on one title row built by rebuildList. The row's first child is the
   * icon-and-text container and its second is the status label, so children[1] is the label that
   * gets changed. true puts text .14 there and false puts a single space.
   */
  private static void markItem(WrapperPanel wrapper, boolean flag)
  {
    Component2[] children = ((ComponentContainer) wrapper.getChild()).getChildren();
    if (children.length > 0)
    {
      IconLabel label = (IconLabel) children[1];
      if (flag)
        label.setText(Messages.translate("TitleAcheve.14"));
      else
        label.setText(" ");
    }
  }

  /**
   * Drops only the static reference; the next getInstance constructs and registers a new instance.
   */
  public static void reset()
  {
    instance = null;
  }

  /**
   * Rebuilds the rows of one achievement tab from the children of the achievement node at the same
   * index. Out-of-range indices, missing panels or an empty achievement list return early. Each
   * child becomes a row with its text on the left and a ready or not-ready label on the right.
   */
  private void fillTab(int tabIndex)
  {
    if (itemPanels == null || tabIndex < 0 || tabIndex >= itemPanels.length || itemPanels[tabIndex] == null)
      return;

    // The panel is cleared before any other check, so repeated calls do not stack rows, and a
    // category with no children is left empty.
    itemPanels[tabIndex].removeAllChildren();

    ArrayBackedList achieves = TitleManager.getInstance().getAchieves();
    int count = achieves.size();
    if (count <= 0 || tabIndex >= count || tabIndex < 0)
      return;

    DataNode[] children = ((DataNode) achieves.get(tabIndex)).getChildren();

    if (children == null || children.length <= 0)
      return;

    for (int j = 0; j < children.length; j++)
    {
      ComponentContainer panel = itemPanels[tabIndex];
      DataNode child = children[j];
      ComponentContainer row = new ComponentContainer();
      row.setComponentId(70001);
      row.setContainerHandler(new BorderLayout());

      IconLabel left = new IconLabel();
      left.setIconGap(5);
      left.setHAlign(1);
      left.setStateTextColor(0xFFFF00, (byte) 2);

      IconLabel right = new IconLabel();
      right.setFocusable(false);
      right.setActive(false);

      row.addChild(left);
      row.addChildWithConstraint(right, "EAST");
      row.fillPreferredSize(new ShortPoint(0, 24));

      WrapperPanel wrapper = new WrapperPanel(row);
      // The payload is the DataNode itself, not a string, which lets show() and the 4550 handler
      // tell these rows apart from title rows.
      wrapper.setPayload(child);
      wrapper.setVisibilityListener(this);
      wrapper.setListener((EngineListener) this);
      ((IconLabel) ((ComponentContainer) wrapper.getChild()).getChild(0)).setText(child.getText());
      // Activating the row sends action 4550 to onEngineEvent, which opens the award menu for this
      // node.
      wrapper.setActionId(4550);

      IconLabel label = (IconLabel) ((ComponentContainer) wrapper.getChild()).getChild(1);
      // Ready children get white text and label .41; others get the other colour and label .42.
      if (child.isReady())
        label.setAllStateColors(0xFFFFFF);
      else
        label.setAllStateColors(0x9E8B74);

      label.setText(child.isReady() ? Messages.translate("TitleAcheve.41") : Messages.translate("TitleAcheve.42"));
      label.setEnabled(true);

      panel.addChild(wrapper);

      panel.setStyleFlags(0x80000L);
      panel.setLayoutFlags(0x10000L);
    }
    // Reattaches the refilled panel to its scroll pane so the new rows are laid out.
    itemScrolls[tabIndex].setContent(itemPanels[tabIndex]);
  }

  /**
   * Rebuilds both title lists from TitleManager.getTitles(). Compressed nodes go to titleListPanel
   * and the rest go to achieveListPanel. It needs both panels to exist; buildPanel creates them
   * before calling it.
   */
  private void rebuildList()
  {
    ArrayBackedList achieves = TitleManager.getInstance().getTitles();
    String currentName = GameSession.getInstance().getMainRole().getNickname();
    // The current title is looked up by the worn title's text. A row counts as current when its
    // timestamp equals that title's timestamp.
    DataNode current = TitleManager.getInstance().findTitleByLabel(currentName);

    int count = achieves.size();
    achieveListPanel.removeAllChildren();
    titleListPanel.removeAllChildren();

    for (int index = 0; index < count; index++)
    {
      DataNode node = (DataNode) achieves.get(index);

      boolean compressed = node.isCompressed();
      String text = node.getText();
      // With no current title found, no row is marked.
      boolean matched = (current != null) && (current.getTimestamp() == node.getTimestamp());

      long timestamp = node.getTimestamp();
      WrapperPanel wrapper = new WrapperPanel();
      wrapper.setVisibilityListener(this);
      wrapper.setListener((EngineListener) this);
      wrapper.setComponentId(70001);
      // The row keeps its title id as text; it is parsed back on selection.
      wrapper.setPayload(new StringBuffer().append(timestamp).toString());
      // The status label is added after the inner container; markItem relies on it being the
      // second child.
      wrapper.setActionId(52210);

      ComponentContainer row = new ComponentContainer();
      row.setContainerHandler(new BorderLayout());

      IconLabel icon = new IconLabel();
      icon.setActive(false);

      if (compressed)
        icon.setIcon(fonts[0]);
      else
        icon.setIcon(fonts[1]);

      IconLabel textLabel = new IconLabel();
      textLabel.setActive(true);
      textLabel.setText(text);
      textLabel.setAllStateColors(0xFFFFFF);

      ComponentContainer inner = new ComponentContainer();
      BorderLayout innerLayout = new BorderLayout();
      innerLayout.setHorizontalGap(5);
      inner.setContainerHandler(innerLayout);
      inner.addChildWithConstraint(icon, "WEST");
      inner.addChildWithConstraint(textLabel, "EAST");

      IconLabel status = new IconLabel();
      status.setActive(false);
      status.setAllStateColors(0xCE213);

      // Only the matching row shows .12; the others get a space.
      if (matched)
        status.setText(Messages.translate("TitleAcheve.12"));
      else
        status.setText(" ");

      row.addChildWithConstraint(inner, "WEST");
      row.addChildWithConstraint(status, "EAST");

      row.fillPreferredSize(new ShortPoint(0, 24));
      wrapper.setChild(row);
      if (node.isCompressed())
        titleListPanel.addChild(wrapper);
      else
        achieveListPanel.addChild(wrapper);
    }
  }

  /**
   * Sets the header to .4 when TitleManager has no current title; otherwise it is .5, the title
   * text, and .9 or .10 in parentheses depending on whether the node is compressed.
   */
  private void refreshCurrentTitle()
  {
    if (currentLabel == null)
      return;

    DataNode current = TitleManager.getInstance().getCurrentTitle();
    if (current == null)
      currentLabel.setText(Messages.translate("TitleAcheve.4"));
    else
      currentLabel.setText(Messages.translate("TitleAcheve.5") + current.getText() + "（ "
          + (current == null ? null : (current.isCompressed() ? Messages.translate("TitleAcheve.9") : Messages.translate("TitleAcheve.10"))) + " ）");
  }

  /**
   * Builds the modal popup once: a header with the title label and a close button across the top,
   * and the scrolling description in the centre.
   */
  private void buildDetailWindow()
  {
    detailWindow = new PopupPanel();
    detailWindow.setModal(true);
    detailWindow.setContainerHandler(new BorderLayout());
    detailWindow.setComponentId(50007);
    detailWindow.setListener((EngineListener) this);
    // Sized 40 pixels smaller than the screen in each direction; for example, a 240 by 320 screen
    // gives 200 by 280.
    detailWindow.fillPreferredSize(new ShortPoint(GameEngine.getInstance().getWidth() - 40, GameEngine.getInstance().getHeight() - 40));
    detailWindow.setSuppressKeys(true);

    ComponentContainer body = new ComponentContainer();
    body.setContainerHandler(new BorderLayout());

    body.setComponentId(70002);
    body.fillPreferredSize(new ShortPoint(100, 24));
    body.setBorder(new Frame(0, 5, 0, 5));

    titleLabel = new IconLabel();
    titleLabel.setActive(false);
    titleLabel.setIcon(fonts[0]);
    titleLabel.setIconGap(4);
    titleLabel.setText(Messages.translate("TitleAcheve.16"));

    descArea = new PagedListPanel();
    descArea.setActive(false);
    descArea.setAllOverlays((TipRenderer) null);
    descArea.setHoverOverlay((TipRenderer) null, (byte) 2);
    descArea.getListView().setForegroundColors(0xffffff);
    // Placeholder text; showDetail and event 211005 replace it before the popup is shown.
    descArea.getListView().setText(Messages.translate("TitleAcheve.17"));

    LineBorder border = new LineBorder(0x5E6EC);
    border.setLeftLine(false);
    border.setRightLine(false);
    border.setBounds(2, 2, 2, 2);
    descArea.setBorder(border);

    ComponentContainer descPanel = new ComponentContainer();
    descPanel.setContainerHandler(new BorderLayout());
    descPanel.addChildWithConstraint(descArea, "CENTER");
    descPanel.setBorder(new Frame(0, 5, 0, 5));
    detailWindow.addChildWithConstraint(descPanel, "CENTER");

    IconLabel closeButton = new IconLabel();
    closeButton.setActive(false);
    // Action 35210 reaches onEngineEvent, which dismisses the popup.
    closeButton.setActionId(35210);
    closeButton.setListener((EngineListener) this);
    closeButton.setComponentId(50018);
    closeButton.setComponentId(70000);
    ComponentContainer header = new ComponentContainer();
    header.setContainerHandler(new BorderLayout());
    header.addChildWithConstraint(titleLabel, "CENTER");
    header.addChildWithConstraint(closeButton, "EAST");
    detailWindow.addChildWithConstraint(header, "NORTH");
  }

  /**
   * Lays out the title screen into the given container, clearing it first: the worn-title header
   * on top, the two-tab title list in the centre, and padded spacers on both sides. Labels, list
   * panels and tabs survive between calls; the header container and spacers are new on each call.
   * It finishes with rebuildList, so the rows match TitleManager at build time.
   */
  public final void buildPanel(ComponentContainer panel)
  {
    if (panel == null)
      return;

    panel.removeAllChildren();
    BorderLayout layout = new BorderLayout();
    layout.setHorizontalGap(3);
    panel.setContainerHandler(layout);
    panel.setBorder(new Frame(5, 10, 10, 10));
    // Also relabels the shared RoleStatUI buttons for this screen.
    RoleStatUI.getInstance().getLeftButton().setText(Messages.translate("TitleAcheve.0"));
    RoleStatUI.getInstance().getRightButton().setText(Messages.translate("TitleAcheve.1"));
    if (currentLabel == null)
    {
      currentLabel = new IconLabel();
      currentLabel.setActive(false);
      currentLabel.setComponentId(10007);
    }
    ComponentContainer northPanel = new ComponentContainer();
    FlowLayout flow = new FlowLayout();
    flow.setAlignment(0);
    northPanel.setContainerHandler(flow);
    northPanel.addChild(currentLabel);
    panel.addChildWithConstraint(northPanel, "NORTH");
    // Runs after currentLabel exists, so the header text is filled on the first build.
    refreshCurrentTitle();

    if (achieveListPanel == null)
    {
      achieveListPanel = new ComponentContainer();
      BoxLayout box = new BoxLayout();
      box.setGap(2);
      box.setFill(true);
      achieveListPanel.setContainerHandler(box);
      achieveListPanel.setComponentId(10007);
      achieveListPanel.setBorder(new Frame(5, 10, 0, 10));
    }
    if (titleListPanel == null)
    {
      titleListPanel = new ComponentContainer();
      BoxLayout box = new BoxLayout();
      box.setGap(2);
      box.setFill(true);
      titleListPanel.setContainerHandler(box);
      titleListPanel.setComponentId(10007);
      titleListPanel.setBorder(new Frame(5, 10, 0, 10));
    }

    if (tabPanel == null)
    {
      tabPanel = GongTouchUI.createSwitcher((byte) 1);

      ScrollPane scrollA = new ScrollPane();
      scrollA.setHorizontalBar((SliderPanel) null);
      scrollA.setContent(achieveListPanel);

      tabPanel.addTabNamed(Messages.translate("TitleAcheve.2"), scrollA);

      ScrollPane scrollB = new ScrollPane();
      scrollB.setHorizontalBar((SliderPanel) null);
      scrollB.setContent(titleListPanel);

      tabPanel.addTabNamed(Messages.translate("TitleAcheve.3"), scrollB);
    }

    IconLabel westSpacer = new IconLabel();
    westSpacer.setFocusable(false);
    westSpacer.setComponentId(2301);
    Frame westPadding = new Frame();
    westPadding.setBounds(50, 1, 20, 1);
    westSpacer.setBorder(westPadding);

    IconLabel eastSpacer = new IconLabel();
    eastSpacer.setFocusable(false);
    eastSpacer.setComponentId(2301);
    Frame eastPadding = new Frame();
    eastPadding.setBounds(50, 1, 20, 1);
    eastSpacer.setBorder(eastPadding);

    panel.addChildWithConstraint(tabPanel, "CENTER");
    panel.addChildWithConstraint(westSpacer, "WEST");
    panel.addChildWithConstraint(eastSpacer, "EAST");

    // Must come after the list panels are created above, since rebuildList writes into both.
    rebuildList();
  }

  /**
   * Lays out the achievement screen into the given container: category tabs in the centre and the
   * title score on top. The arrays and tabs are created only on the first call, using the
   * achievement count at that moment. Only the selected tab is filled here; onTabEvent fills the
   * others when they are selected.
   */
  public final void buildTabPanel(ComponentContainer panel)
  {
    if (panel == null)
      return;

    ArrayBackedList achieves = TitleManager.getInstance().getAchieves();
    int count = achieves.size();

    if (itemPanels == null)
    {
      // One BoxLayout instance is shared by all category panels.
      itemPanels = new ComponentContainer[count];
      BoxLayout box = new BoxLayout();
      box.setFill(true);

      for (int index = 0; index < count; index++)
      {
        itemPanels[index] = new ComponentContainer();
        itemPanels[index].setContainerHandler(box);
      }
    }

    if (itemScrolls == null)
    {
      itemScrolls = new ScrollPane[count];

      for (int index = 0; index < count; index++)
      {
        itemScrolls[index] = new ScrollPane();
        itemScrolls[index].setHorizontalBar((SliderPanel) null);
        itemScrolls[index].setContent(itemPanels[index]);
        itemScrolls[index].setComponentId(10007);
      }
    }

    if (achieveTabs == null)
    {
      achieveTabs = GongTouchUI.createSwitcher((byte) 1);
      achieveTabs.setListener((EngineListener) this);
      for (int index = 0; index < count; index++)
      {
        DataNode node = (DataNode) achieves.get(index);

        TabbedPanel tabs = achieveTabs;
        String tabName;
        // The tab name comes from the node kind. Kinds 1 to 10 map to TitleAndAchieveModule.0 to
        // .9, and any other kind gets .10; for example, kind 3 gives .2.
        switch (node.getKind())
        {
        case 1:
          tabName = Messages.translate("TitleAndAchieveModule.0");
          break;

        case 2:
          tabName = Messages.translate("TitleAndAchieveModule.1");
          break;

        case 3:
          tabName = Messages.translate("TitleAndAchieveModule.2");
          break;

        case 4:
          tabName = Messages.translate("TitleAndAchieveModule.3");
          break;

        case 5:
          tabName = Messages.translate("TitleAndAchieveModule.4");
          break;

        case 6:
          tabName = Messages.translate("TitleAndAchieveModule.5");
          break;

        case 7:
          tabName = Messages.translate("TitleAndAchieveModule.6");
          break;

        case 8:
          tabName = Messages.translate("TitleAndAchieveModule.7");
          break;

        case 9:
          tabName = Messages.translate("TitleAndAchieveModule.8");
          break;

        case 10:
          tabName = Messages.translate("TitleAndAchieveModule.9");
          break;

        default:
          tabName = Messages.translate("TitleAndAchieveModule.10");
        }

        tabs.addTabNamed(tabName, itemScrolls[index]);
      }
    }

    panel.removeAllChildren();
    panel.setContainerHandler(new BorderLayout());
    panel.setBorder(new Frame(5, 10, 10, 10));

    panel.addChildWithConstraint(achieveTabs, "CENTER");

    if (summaryLabel == null)
    {
      summaryLabel = new IconLabel();
      summaryLabel.setActive(false);
      summaryLabel.setComponentId(10007);
    }

    if (summaryLabel != null)
    {
      // Rebuilt on every call so the score is current each time the screen is built.
      summaryLabel.setText(new StringBuffer(String.valueOf(Messages.translate("TitleAcheve.40"))).append(TitleManager.getInstance().getTitleScore()).toString());
    }

    ComponentContainer headerPanel = new ComponentContainer();
    FlowLayout flow = new FlowLayout();
    flow.setAlignment(0);
    headerPanel.setContainerHandler(flow);
    headerPanel.addChild(summaryLabel);
    panel.addChildWithConstraint(headerPanel, "NORTH");

    fillTab(achieveTabs.getSelectedIndex());
  }

  /**
   * Handles the soft commands for the selected title row and returns true for 100 and 101, false
   * otherwise. 101 activates or discards the title, and 100 shows its detail or asks the server
   * for it. When no node matches selectedId, 101 rebuilds the list and 100 does nothing.
   */
  public final boolean onCommand(int command)
  {
    boolean flag = true;
    if (command == 101)
    {
      DataNode node = TitleManager.getInstance().findTitleById(selectedId);
      if (node == null)
        rebuildList();
      else
      {
        String name = GameSession.getInstance().getMainRole().getNickname();
        // The title is discarded only when the worn title's text is non-empty and equals the title text.
        // Otherwise it is activated.
        if (name.equals("") || !name.equals(node.getText()))
          TitleManager.getInstance().activateTitle(node.getTimestamp());
        else
          TitleManager.getInstance().discardTitle(node.getTimestamp());
      }
    }
    else if (command == 100)
    {
      DataNode node = TitleManager.getInstance().findTitleById(selectedId);
      if (node != null)
      {
        String label = node.getLabel();
        if (label == null || label.equals(""))
        {
          // No detail text yet: ask the server for it.
          TitleManager.getInstance();
          long timestamp = node.getTimestamp();
          // Message 1518 carries only the title timestamp.
          Message2 message = NetManager2.getInstance().newServerMessage(1518);
          message.writeLong(timestamp);
          message.enqueue();
        }
        else
          showDetail(node);
      }
    }
    else
      flag = false;
    return flag;
  }

  /**
   * Dispatches engine and UI events by code and returns false for any code not listed. 201100 and
   * 201200 update the marks on title rows. 211003 and 211005 open the popup, 35210 closes it, 4550
   * opens the award menu, and 85122 requests the award. 201101, 201201 and 211004 are consumed
   * with no action.
   */
  @Override
  public final boolean onEngineEvent(Object eventData, int code)
  {
    boolean flag;
    if (code == 201100)
    {
      DataNode node = (DataNode) eventData;
      ComponentContainer list;
      // Only the list that matches the node's kind is scanned; rows in the other list keep their
      // marks.
      if (node.isCompressed())
        list = titleListPanel;
      else
        list = achieveListPanel;

      if (list != null)
      {
        int count = list.getChildCount();
        for (int index = 0; index < count; index++)
        {
          WrapperPanel wrapper = (WrapperPanel) list.getChild(index);
          // Every row in the title lists holds a decimal string payload from rebuildList, so the
          // cast and parse match how the rows were built.
          if (Long.parseLong((String) wrapper.getPayload()) == node.getTimestamp())
            markItem(wrapper, true);
          else
            markItem(wrapper, false);
        }
      }
      refreshCurrentTitle();
      // Applies to the shared RoleStatUI button; the 201200 branch sets .46 instead.
      RoleStatUI.getInstance().getRightButton().setText(Messages.translate("TitleAcheve.45"));
      flag = true;
    }
    else if (code == 201101)
    {
      flag = true;
    }
    else if (code == 201200)
    {
      DataNode node = (DataNode) eventData;
      ComponentContainer list;
      if (node.isCompressed())
        list = titleListPanel;
      else
        list = achieveListPanel;

      if (list != null)
      {
        int count = list.getChildCount();
        for (int index = 0; index < count; index++)
        {
          WrapperPanel wrapper = (WrapperPanel) list.getChild(index);
          // Only the first row with a matching timestamp is unmarked; the loop stops there.
          if (Long.parseLong((String) wrapper.getPayload()) == node.getTimestamp())
          {
            markItem(wrapper, false);
            break;
          }
        }
      }
      refreshCurrentTitle();
      RoleStatUI.getInstance().getRightButton().setText(Messages.translate("TitleAcheve.46"));
      flag = true;
    }
    else if (code == 201201)
    {
      flag = true;
    }
    else if (code == 211003)
    {
      if (eventData instanceof DataNode)
        showDetail((DataNode) eventData);
      flag = true;
    }
    else if (code == 211004)
    {
      flag = true;
    }
    else if (code == 35210)
    {
      if (detailWindow != null)
        detailWindow.dismiss();
      flag = true;
    }
    else if (code == 4550)
    {
      if (eventData instanceof WrapperPanel)
      {
        Object payload = ((WrapperPanel) eventData).getPayload();
        if (payload instanceof DataNode)
        {
          // Kept for the 85122 branch, which reads its sequence after the menu item is chosen.
          selectedItem = (DataNode) payload;

          if (detailDialog == null)
          {
            detailDialog = new MenuBar((byte) 0);
            detailDialog.setCloseOnAction(true);
            detailDialog.setRightAligned(true);
            detailDialog.setLeftAligned(true);
            detailDialog.setTitle(Messages.translate("TitleAcheve.49"));
            detailDialog.setListener((EngineListener) this);
            detailDialog.addItem(Messages.translate("TitleAcheve.50"), null, 85122);
            detailDialog.addItem(Messages.translate("TitleAcheve.51"), null, 0);
          }

          detailDialog.reselect();
          detailDialog.popupCentered();
        }
      }
      flag = true;
    }
    else if (code == 85122)
    {
      TitleManager.getInstance().requestTitleAward(selectedItem.getSequence());
      flag = true;
    }
    else if (code == 211005)
    {
      if (eventData != null && eventData instanceof DataNode)
      {
        DataNode node = (DataNode) eventData;
        if (node != null)
        {
          if (detailWindow == null)
            buildDetailWindow();
          // Unlike showDetail, this popup has no icon and its text is .47, the node text, then its
          // label.
          titleLabel.setIcon((GameImage) null);
          titleLabel.setText(node.getText());

          MarkupBuilder builder = new MarkupBuilder();
          builder.appendObject(Messages.translate("TitleAcheve.47"));
          builder.appendObject(node.getText());
          builder.appendObject("\n");
          builder.appendObject(node.getLabel());
          descArea.getListView().setText(builder.build());
          detailWindow.reselect();
          detailWindow.popupCentered();
        }
      }
      flag = true;
    }
    else
      flag = false;
    return flag;
  }

  /**
   * Always returns false. It refills the achievement tab only for code 100000993 coming from
   * achieveTabs itself.
   */
  public final boolean onTabEvent(Object eventData, int code)
  {
    // Refill the achievement list when another tab is selected.
    if (code == 100000993 && eventData instanceof TabbedPanel && (TabbedPanel) eventData == achieveTabs)
      fillTab(achieveTabs.getSelectedIndex());
    return false;
  }

  /**
   * Title rows update selectedId and the right RoleStatUI button; achievement rows, which carry a
   * DataNode, leave selectedId unchanged.
   */
  @Override
  public final void show(Component2 component)
  {
    if (component instanceof WrapperPanel)
    {
      WrapperPanel wrapper = (WrapperPanel) component;
      Object payload = wrapper.getPayload();
      if (payload instanceof String)
      {
        // Remembers the title row's id for onCommand. The text set next is replaced by .54 only
        // when the worn title's text matches this title.
        selectedId = Long.parseLong((String) wrapper.getPayload());
        String name = GameSession.getInstance().getMainRole().getNickname();
        // .52 is set first and stays when the name is empty or no node matches the id.
        RoleStatUI.getInstance().getRightButton().setText(Messages.translate("TitleAcheve.52"));
        if (name.equals(""))
          return;
        DataNode node = TitleManager.getInstance().findTitleById(selectedId);
        if (node == null)
          return;
        if (name.equals(node.getText()))
          RoleStatUI.getInstance().getRightButton().setText(Messages.translate("TitleAcheve.54"));
      }
      else if (payload instanceof DataNode)
      {
        ((DataNode) payload).getLabel();
      }
    }
  }

  /**
   * Runs for any component, so after any hide, onCommand finds the id -1 until show() sets it
   * again.
   */
  @Override
  public final void hide(Component2 component)
  {
    selectedId = -1L;
  }
}
