/*
 * A popup menu: items sit in a locked ComponentContainer laid out by a BoxLayout inside a
 * ScrollPane, under a header row with searchItem in the centre and closeItem to the east. openItem
 * is kept outside this panel's own layout and opens the menu beside itself when its action 60001
 * reaches onEngineEvent, while an action from any item closes the whole chain of menus from the
 * root down through refreshSubMenus. labels holds each item's plain text in step with the item
 * list, so renumberItems can rebuild numbered captions on add, attach, detach and popup. Key
 * handling is split: isReleased only claims keys, isHeld acts on them, and visibleFlag makes one
 * later isHeld report a claimed key as handled.
 */
package com.alveza.o.widget;

import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.layout.listeners.AttachListener;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.ui.Background;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.LineBorder;
import com.alveza.ui.ModeManager;
import com.alveza.ui.TipRenderer;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Point2;

public class MenuBar extends PopupPanel implements AttachListener, VisibilityListener
{
    /**
     * Root menu last recorded by detach with itself as argument; attach with itself clears it
     * while it still points here.
     */
    private static MenuBar instance;
    /**
     * Back layer applied by setHidden(true); setFocusRenderer replaces it.
     */
    private static TipRenderer defaultRenderer = new Background(0x55555555);
    /**
     * Overlay applied by setHidden(true); setDefaultRenderer replaces it.
     */
    private static TipRenderer focusRenderer = new LineBorder(0x0AAAAAAA);
    /**
     * Lets key 13 fire activeItem.
     */
    private boolean autoNumber;
    /**
     * Lets key 14 dismiss the menu.
     */
    private boolean mnemonicEnabled;
    /**
     * Component that had focus just before popupAt; notifyParent calls isFocusedVisible on it once
     * and clears it.
     */
    private Component2 pendingTask;
    private String title;
    /**
     * Non-null marks a submenu: it changes where onEngineEvent pops up, lets key 17 close the
     * menu, and makes notifyParent close from the root.
     */
    private MenuBar parentMenu;
    private boolean leftAligned;
    private boolean rightAligned;
    /**
     * Set whenever a key is consumed; the next isHeld that matches no action clears it and still
     * reports handled.
     */
    private boolean visibleFlag;
    
    /**
     * Item of this menu that held focus when show last ran; key 13 fires it.
     */
    private IconLabel activeItem;
    private boolean numbered = false;
    /**
     * Gates the number-key shortcuts in both key handlers.
     */
    private boolean wrapAround = true;
    /**
     * detach records a root menu as instance only while this is set.
     */
    private boolean topLevel;

    // List of string labels for each item
    private ArrayBackedList labels;
    /**
     * When set, hide dismisses the menu once focus has left it.
     */
    private boolean alwaysVisible;
    private ComponentContainer items;
    private BoxLayout subLayout;
    private ScrollPane layout;
    private IconLabel openItem;
    private IconLabel searchItem;
    private IconLabel closeItem;
    /**
     * Menus that refreshSubMenus closes before this one.
     */
    private ArrayBackedList subMenus;


    /**
     * Builds the tree: the scroll pane with items at CENTER and the header with searchItem and
     * closeItem at NORTH. searchItem starts disabled through setLeftAligned(false), closeItem
     * through setEnabled(false), and the padding limit is the screen size.
     */
    private MenuBar()
    {
        topLevel = true;
        setPaused(true);
        labels = new ArrayBackedList();
        setPinned(true);
        setMenuEnabled(true);
        setAutoPopup(true);
        alwaysVisible = true;
        items = new ComponentContainer();
        items.setLocked(true);
        setPinned(true);
        subLayout = new BoxLayout();
        subLayout.setFill(true);
        subLayout.setHorizontalAlignment(0);
        subLayout.setCrossAlignment(0);
        items.setContainerHandler(subLayout);
        layout = new ScrollPane();
        items.setComponentId(48);
        layout.setContent(items);
        openItem = new IconLabel();
        openItem.setActionId(60001);
        openItem.setHAlign(0);
        openItem.setVAlign(0);
        openItem.setComponentId(22);
        openItem.setListener(this);
        searchItem = new IconLabel();
        searchItem.setActive(false);
        searchItem.setHAlign(0);
        searchItem.setVAlign(0);
        searchItem.setComponentId(21);
        closeItem = new IconLabel();
        closeItem.setActive(false);
        closeItem.setComponentId(46);
        closeItem.setEnabled(false);
        closeItem.setActionId(117);
        closeItem.setListener(this);
        ComponentContainer header = new ComponentContainer();
        header.setContainerHandler(new BorderLayout());
        header.addChildAt(searchItem, -1, "CENTER");
        header.addChildAt(closeItem, -1, "EAST");
        header.setComponentId(47);
        subMenus = new ArrayBackedList();
        super.setContainerHandler(new BorderLayout());
        super.addChildAt(layout, -1, "CENTER");
        super.addChildAt(header, -1, "NORTH");
        setLeftAligned(false);
        addAttachListener(this);
        setNumbered(false);
        setBlocksInput(true);
        setMnemonicBoth(true);
        selectCenterPopup();
        setComponentId(17);
        setPaddingMax(GameEngine.getInstance().getWidth(), GameEngine.getInstance().getHeight());
    }

    /**
     * The byte argument is ignored.
     */
    public MenuBar(byte unused)
    {
        this();
    }

    public MenuBar(String title)
    {
        this((byte) 0);
        setTitle(title);
    }

    public static MenuBar getInstance()
    {
        return instance;
    }

    /**
     * Replaces focusRenderer, the overlay used when the menu is hidden.
     */
    public static void setDefaultRenderer(TipRenderer renderer)
    {
        focusRenderer = renderer;
    }

    /**
     * Replaces defaultRenderer, the back layer used when the menu is hidden.
     */
    public static void setFocusRenderer(TipRenderer renderer)
    {
        defaultRenderer = renderer;
    }

    /**
     * Rebuilds each visible item's caption from its stored plain text, so repeated calls never
     * stack prefixes; hidden items keep their text and are not counted. When labels is empty the
     * current text is read instead by casting the child to IconLabel.
     */
    private void renumberItems()
    {
        int count = items.getChildCount();
        int visibleIndex = 0;

        for (int index = 0; index < count; ++index)
        {
            Component2 child = items.getChild(index);
            if (child.isVisible())
            {
                String itemLabel;
                if (labels.isEmpty())
                {
                    itemLabel = ((IconLabel) child).getText();
                }
                else
                {
                    // labels is indexed by child position, not visible position, so it must stay
                    // parallel to items, as addChildItem, removeItem and removeAllItems keep it.
                    itemLabel = (String) labels.get(index);
                }

                // The first nine visible items are numbered 1-9, the tenth 0, later ones get no number
                int number = visibleIndex + 1;
                // Example: visible positions 0, 8, 9 and 10 give 1, 9, 0 and -1; with numbered on,
                // Save at position 9 becomes 0.Save.
                if (number == 10)
                {
                    number = 0;
                }
                else if (number > 10)
                {
                    number = -1;
                }

                if (numbered && number >= 0)
                {
                    itemLabel = (new StringBuffer(String.valueOf(number))).append(".").append(itemLabel).toString();
                }

                // Children that are neither IconLabel nor MultiTapTextField still take a number
                // but keep their text.
                if (child instanceof IconLabel)
                {
                    ((IconLabel) child).setText(itemLabel);
                }
                else if (child instanceof MultiTapTextField)
                {
                    ((MultiTapTextField) child).setText(itemLabel);
                }

                ++visibleIndex;
            }
        }

    }

    /**
     * Closes depth first: each menu in subMenus closes its own sub-menus before dismissing, and
     * this menu dismisses last.
     */
    private void refreshSubMenus()
    {
        int count = subMenus.size();

        for (int index = 0; index < count; ++index)
        {
            ((MenuBar) subMenus.get(index)).refreshSubMenus();
        }

        dismiss();
    }

    /**
     * Creates a top-left aligned IconLabel with the given text, icon and action and passes it to
     * addChildItem, which stores its label and renumbers.
     */
    public final IconLabel addItem(String text, GameImage icon, int actionId)
    {
        IconLabel item = new IconLabel();
        item.setVAlign(0);
        item.setHAlign(0);
        item.setText(text);
        item.setIcon(icon);
        item.setActionId(actionId);
        item.clearRepaint();
        item.setComponentId(18);
        addChildItem(item);
        return item;
    }

    /**
     * Unhooks the listeners and drops the label and child at the same index, keeping labels
     * parallel; when getChild returns null nothing changes.
     */
    public final void removeItem(int index)
    {
        Component2 child = items.getChild(index);
        if (child != null)
        {
            child.removeVisibilityListener(this);
            child.removeListener(this);
            child.removeAttachListener(this);
            labels.removeAt(index);
            items.removeChildAt(index);
        }

    }

    /**
     * With this menu as argument it clears instance if this root menu is the recorded one; for one
     * of the items it renumbers the captions.
     */
    @Override
    public final void attach(Component2 child)
    {
        super.attach(child);
        if (child == this)
        {
            if (parentMenu == null && instance == this)
            {
                instance = null;
            }
        }
        else if (items.indexOfChild(child) != -1)
        {
            renumberItems();
        }
    }

    /**
     * When an item reports an action, focus goes back to the component saved by popupAt and the
     * menu chain closes from its root; every action, from an item or not, is then passed up with
     * this menu as source.
     */
    @Override
    protected final void notifyParent(Component2 child, int actionId)
    {
        if (items.indexOfChild(child) >= 0)
        {
            if (pendingTask != null)
            {
                pendingTask.isFocusedVisible();
                pendingTask = null;
            }

            if (parentMenu != null)
            {
                MenuBar menu = parentMenu;

                // Climbs parentMenu to the root, which closes itself after its subMenus tree.
                while (true)
                {
                    if (menu == null)
                    {
                        break;
                    }

                    if (menu.parentMenu == null)
                    {
                        menu.refreshSubMenus();
                        break;
                    }

                    menu = menu.parentMenu;
                }
            }
            else
            {
                refreshSubMenus();
            }
        }

        super.notifyParent(this, actionId);
    }

    @Override
    public final void attachWithBounds(Component2 child, int x, int y, int width, int height)
    {
        super.attachWithBounds(child, x, y, width, height);
    }

    /**
     * Treats openItem's action 60001 as a toggle: a showing menu closes with its sub-menus, a root
     * menu opens at openItem's right edge and top, and a submenu opens at the parent menu's right
     * edge, level with openItem. Action 117, which closeItem carries, dismisses from any
     * Component2 source.
     */
    @Override
    public final boolean onEngineEvent(Object source, int actionId)
    {
        boolean handled;
        if (source instanceof Component2)
        {
            Component2 component = (Component2) source;
            if (actionId == 60001 && source == openItem)
            {
                if (isShowing())
                {
                    refreshSubMenus();
                }
                else if (parentMenu == null)
                {
                    Point2 position = component.copyPositionTo((Point2) null);
                    // Example: openItem at x 10 and 50 wide opens the menu at x 60.
                    int x = position.xCoord + component.getWidth();
                    int y = position.yCoord;
                    reselect();
                    popupAt(x, y);
                }
                else
                {
                    Point2 parentPosition = parentMenu.copyPositionTo((Point2) null);
                    Point2 position = component.copyPositionTo((Point2) null);
                    int x = parentPosition.xCoord + parentMenu.getWidth();
                    int y = position.yCoord;
                    reselect();
                    popupAt(x, y);
                }

                handled = true;
                return handled;
            }

            if (actionId == 117)
            {
                dismiss();
                handled = true;
                return handled;
            }

            handled = false;
        }
        else
        {
            handled = false;
        }

        return handled;
    }

    /**
     * Returns the container holding the menu entries.
     */
    public final ComponentContainer getItemList()
    {
        return items;
    }

    public final Component2 getItem(int index)
    {
        return items.getChild(index);
    }

    @Override
    public final void detach(Component2 child)
    {
        super.detach(child);
        if (child == this)
        {
            if (parentMenu == null && topLevel)
            {
                if (instance != null && instance != this)
                {
                    instance.dismiss();
                }

                instance = this;
            }
        }
        else if (items.indexOfChild(child) != -1)
        {
            renumberItems();
        }
    }

    @Override
    public final void notifyChildBounds(Component2 child, int x, int y, int width, int height)
    {
        super.notifyChildBounds(child, x, y, width, height);
    }

    /**
     * Shows the title on both openItem and the header's searchItem.
     */
    public final void setTitle(String title)
    {
        this.title = title;
        openItem.setText(title);
        searchItem.setText(title);
    }

    /**
     * Acts only when the state changes: hiding applies focusRenderer as overlay and
     * defaultRenderer as back layer, and showing passes getState back to setState.
     */
    @Override
    public final void setHidden(boolean hidden)
    {
        if (isDisabled() != hidden)
        {
            super.setHidden(hidden);
            if (hidden)
            {
                setOverlayLayer(focusRenderer);
                setBackLayer(defaultRenderer);
            }
            else
            {
                setState(getState());
            }
        }

    }

    /**
     * Claims the same keys under the same conditions as isHeld but performs no action.
     */
    @Override
    public final boolean isReleased(byte key)
    {
        boolean handled = super.isReleased(key);
        int count = items.getChildCount();
        
        // Number keys map to the position of a visible item
        int shortcut = -1;
        if (key == 18)
        {
            Component2 focused = ModeManager.getFocusedComponent();
            if (focused instanceof IconLabel && ((IconLabel) focused).getActionId() == 60001)
            {
                visibleFlag = true;
                return true;
            }
        }
        else if (key == 17)
        {
            if (parentMenu != null)
            {
                visibleFlag = true;
                return true;
            }
        }
        else if (key == 2)
        {
            // Keys 2 to 10 select visible positions 0 to 8 and key 1 selects 9, matching the 1 to
            // 9 and 0 captions from renumberItems.
            shortcut = 0;
        }
        else if (key == 3)
        {
            shortcut = 1;
        }
        else if (key == 4)
        {
            shortcut = 2;
        }
        else if (key == 5)
        {
            shortcut = 3;
        }
        else if (key == 6)
        {
            shortcut = 4;
        }
        else if (key == 7)
        {
            shortcut = 5;
        }
        else if (key == 8)
        {
            shortcut = 6;
        }
        else if (key == 9)
        {
            shortcut = 7;
        }
        else if (key == 10)
        {
            shortcut = 8;
        }
        else if (key == 1)
        {
            shortcut = 9;
        }
        else if (key == 13)
        {
            if (autoNumber && activeItem != null)
            {
                visibleFlag = true;
                return true;
            }
        }
        else if (key == 14 && mnemonicEnabled)
        {
            visibleFlag = true;
            return true;
        }

        // count includes hidden children, so a shortcut can be claimed with no visible item at
        // that position.
        if (wrapAround && shortcut != -1 && count > shortcut)
        {
            visibleFlag = true;
            handled = true;
        }

        return handled;
    }

    /**
     * Remembers the focused label when isDescendantOf accepts it so key 13 can fire it; any other
     * focus clears activeItem.
     */
    @Override
    public final void show(Component2 component)
    {
        Component2 focused = ModeManager.getFocusedComponent();
        if (focused instanceof IconLabel && isDescendantOf(focused))
        {
            activeItem = (IconLabel) focused;
        }
        else
        {
            activeItem = null;
        }

    }

    @Override
    public final boolean isHeld(byte key)
    {
        boolean handled = super.isHeld(key);
        int count = items.getChildCount();
        
        // Number keys map to the position of a visible item
        int shortcut = -1;
        // Key 18 on a focused label with action 60001 fires it, which reaches onEngineEvent and
        // toggles that menu.
        if (key == 18)
        {
            Component2 focused = ModeManager.getFocusedComponent();
            if (focused instanceof IconLabel)
            {
                IconLabel focusedItem = (IconLabel) focused;
                if (focusedItem.getActionId() == 60001)
                {
                    focusedItem.fireAction();
                    visibleFlag = true;
                    return true;
                }
            }
        }
        else if (key == 17)
        {
            // Key 17 in a submenu closes it with its sub-menus and calls isFocusedVisible on
            // openItem.
            if (parentMenu != null)
            {
                refreshSubMenus();
                openItem.isFocusedVisible();
                visibleFlag = true;
                return true;
            }
        }
        else if (key == 2)
        {
            // Same key mapping as isReleased: 2 to 10 give positions 0 to 8, key 1 gives 9.
            shortcut = 0;
        }
        else if (key == 3)
        {
            shortcut = 1;
        }
        else if (key == 4)
        {
            shortcut = 2;
        }
        else if (key == 5)
        {
            shortcut = 3;
        }
        else if (key == 6)
        {
            shortcut = 4;
        }
        else if (key == 7)
        {
            shortcut = 5;
        }
        else if (key == 8)
        {
            shortcut = 6;
        }
        else if (key == 9)
        {
            shortcut = 7;
        }
        else if (key == 10)
        {
            shortcut = 8;
        }
        else if (key == 1)
        {
            shortcut = 9;
        }
        else if (key == 13)
        {
            if (autoNumber && activeItem != null)
            {
                activeItem.fireAction();
                visibleFlag = true;
                return true;
            }
        }
        else if (key == 14 && mnemonicEnabled)
        {
            dismiss();
            visibleFlag = true;
            return true;
        }

        if (wrapAround && shortcut != -1 && count > shortcut)
        {
            // Counts only visible children until the shortcut position; if fewer are visible,
            // target stays null and nothing fires, yet the key is still consumed. Example: A
            // hidden, B and C visible, shortcut 1 selects C.
            int total = items.getChildCount();
            Component2 target = null;
            int visibleIndex = -1;

            for (int index = 0; index < total; ++index)
            {
                Component2 child = items.getChild(index);
                if (child.isVisible())
                {
                    ++visibleIndex;
                    if (visibleIndex == shortcut)
                    {
                        target = child;
                        break;
                    }
                }
            }

            if (target instanceof IconLabel)
            {
                ((IconLabel) target).fireAction();
            }

            visibleFlag = true;
            return true;
        }
        else
        {
            // A key claimed earlier is reported handled once more, then forgotten.
            if (visibleFlag)
            {
                visibleFlag = false;
                handled = true;
            }

            return handled;
        }
    }

    /**
     * Dismisses when focus has moved to a component outside this menu and alwaysVisible is set; a
     * null focus leaves it open. activeItem is cleared either way.
     */
    @Override
    public final void hide(Component2 component)
    {
        Component2 focused = ModeManager.getFocusedComponent();
        if (focused != null && !isDescendantOf(focused) && alwaysVisible)
        {
            dismiss();
        }

        activeItem = null;
    }

    /**
     * Clamps to the screen: negatives go to 0, then the bottom and right edges are pulled in.
     * Example: on a 240 wide screen a 100 wide menu at x 200 moves to 140; the far-edge clamp runs
     * last, so a menu larger than the screen ends at a negative position.
     */
    @Override
    public final void popupAt(int x, int y)
    {
        if (x < 0)
        {
            x = 0;
        }

        if (y < 0)
        {
            y = 0;
        }

        int screenWidth = GameEngine.getInstance().getWidth();
        int screenHeight = GameEngine.getInstance().getHeight();
        if (height + y > screenHeight)
        {
            y = screenHeight - height;
        }

        if (width + x > screenWidth)
        {
            x = screenWidth - width;
        }

        // Labels are refreshed and the focused component is stored before super.popupAt runs, so
        // notifyParent restores the component that had focus ahead of the popup.
        renumberItems();
        pendingTask = ModeManager.getFocusedComponent();
        super.popupAt(x, y);
        if (items.getChildCount() != 0)
        {
            // Focus the first visible, focusable item, or the first item if there is none
            Component2 first = items.getChild(0);
            int count = items.getChildCount();
            int index = 0;
            Component2 target;

            while (true)
            {
                if (index >= count)
                {
                    target = first;
                    break;
                }

                target = items.getChild(index);
                if (target.isVisible() && target.isFocusable())
                {
                    break;
                }

                ++index;
            }

            target.isFocusedVisible();
        }
    }

    public final IconLabel getSearchItem()
    {
        return searchItem;
    }

    public final IconLabel getCloseItem()
    {
        return closeItem;
    }

    public final BoxLayout getLayoutOf()
    {
        return subLayout;
    }

    /**
     * Removes from the front count times so items and labels shrink together; no renumbering
     * follows.
     */
    public final void removeAllItems()
    {
        int count = items.getChildCount();

        for (int index = 0; index < count; ++index)
        {
            Component2 child = items.getChild(0);
            items.removeChildAt(0);
            labels.removeAt(0);
            child.removeVisibilityListener(this);
            child.removeListener(this);
            child.removeAttachListener(this);
        }

    }

    /**
     * Registers this menu as visibility and attach listener, stores the child's current text (null
     * for other types) as its plain label, appends it last and renumbers; the stored text must be
     * unnumbered because renumberItems prefixes it.
     */
    public final void addChildItem(Component2 child)
    {
        child.setVisibilityListener(this);
        child.addAttachListener(this);

        String itemLabel;
        if (child instanceof IconLabel)
        {
            itemLabel = ((IconLabel) child).getText();
            labels.addLast(itemLabel);
        }
        else if (child instanceof MultiTapTextField)
        {
            itemLabel = ((MultiTapTextField) child).getText();
            labels.addLast(itemLabel);
        }
        else
        {
            labels.addLast(null);
        }

        items.addChildAt(child, -1, null);
        renumberItems();
    }

    /**
     * Captions are rebuilt at once, so turning numbering off restores the plain labels.
     */
    public final void setNumbered(boolean numbered)
    {
        this.numbered = numbered;
        renumberItems();
    }

    /**
     * Writes alwaysVisible, which lets hide dismiss the menu; topLevel is not changed.
     */
    public final void setTopLevel(boolean value)
    {
        alwaysVisible = value;
    }

    /**
     * Reads alwaysVisible back, as setTopLevel left it when the menu was popped up.
     */
    public final boolean getSelection()
    {
        return alwaysVisible;
    }

    /**
     * Enables or disables searchItem in the header.
     */
    public final void setLeftAligned(boolean value)
    {
        leftAligned = value;
        searchItem.setEnabled(value);
    }

    /**
     * Enables or disables closeItem in the header.
     */
    public final void setRightAligned(boolean value)
    {
        rightAligned = value;
        closeItem.setEnabled(value);
    }

    /**
     * Sets both key switches: autoNumber for key 13 and mnemonicEnabled for key 14.
     */
    public final void setMnemonicBoth(boolean value)
    {
        mnemonicEnabled = autoNumber = value;
    }

    /**
     * Only toggles key 14 dismissal, like setMnemonicLeft.
     */
    @Override
    public final void setSuppressKeys(boolean value)
    {
        mnemonicEnabled = value;
    }

    /**
     * Toggles key 13 firing of the active item.
     */
    public final void setMnemonicRight(boolean value)
    {
        autoNumber = value;
    }

    public final void setMnemonicLeft(boolean value)
    {
        mnemonicEnabled = value;
    }
}
