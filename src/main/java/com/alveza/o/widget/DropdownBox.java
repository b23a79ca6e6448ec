/*
 * A text header that cannot be edited, with an arrow label beside it that opens a modal popup
 * listing the stored items; picking an entry in the popup makes it the selection. The arrow's
 * action id 50001 and the item ids with the high bit set both arrive through onEngineEvent. That
 * method either builds the popup in showPopup or decodes the item index and passes it to
 * selectIndex. The popup reference is shared by showPopup, onEngineEvent and the attach callback,
 * so an old popup is dismissed before a new one is built. Pointer movement recorded in onMove also
 * lets onHover open the popup.
 */
package com.alveza.o.widget;

import com.alveza.EngineListener;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.alveza.layout.listeners.AttachListener;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Point2;
import com.alveza.util.ShortPoint;

public class DropdownBox extends ComponentContainer implements EngineListener, AttachListener, VisibilityListener {
    private MultiTapTextField header;

    private IconLabel input;
    private ArrayBackedList items;
    /**
     * Kept in step with selectedIndex by selectIndex; clearList sets it to null before clearing
     * the header.
     */
    private Object selectedItem;
    /**
     * Holds 0 from the field default until something is selected; selectIndex stores a negative
     * value when it clears the selection.
     */
    private int selectedIndex;
    private PopupPanel popup;
    private boolean hovering;

    public DropdownBox() {
        this.items = new ArrayBackedList();

        setComponentId(14);

        this.header = MultiTapTextField.create();
        header.setEditable(false);
        header.setBlocksInput(false);
        header.setComponentId(15);

        this.input = new IconLabel();
        input.setText("\\/");
        input.setActionId(50001);
        input.setVisibilityListener(this);
        input.setListener(this);
        input.setComponentId(16);

        setContainerHandler(new BorderLayout());
        addChildAt(header, -1, "CENTER");
        addChildAt(input, -1, "EAST");
    }

    /**
     * Any open popup is dismissed first, so only one exists at a time. The list is rebuilt from
     * items on every call, so entries added with addItem appear the next time the popup opens.
     */
    private void showPopup() {
        if (popup != null) {
            popup.dismiss();
        }

        popup = new PopupPanel();
        popup.setModal(true);
        popup.setComponentId(40);
        popup.setCloseOnAction(true);
        popup.addAttachListener(this);

        ScrollPane ap = new ScrollPane();
        popup.setContainerHandler(new BorderLayout());
        popup.addChildAt(ap, -1, "CENTER");

        ComponentContainer bx = new ComponentContainer();
        BoxLayout bl = new BoxLayout();
        bl.setFill(true);
        bx.setContainerHandler(bl);

        int size = items.size();

        for (int i = 0; i < size; i++) {

            // For example, the entry at index 2 gets Integer.MIN_VALUE + 3, which onEngineEvent
            // decodes back to 2.
            IconLabel l = new IconLabel();
            l.setNotifyOnMove(true);
            // item action ids carry the high bit and the index plus one
            l.setActionId(Integer.MIN_VALUE + i + 1);

            Object obj = items.get(i);
            l.setText(obj != null ? obj.toString() : "");
            l.setComponentId(41);
            l.setListener(this);
            bx.addChildAt(l, -1, null);
        }

        ap.setContent(bx);

        // The popup may grow at most to the root container's size, passed as its cellX and cellY.
        ShortPoint sp = ModeManager.getRootContainer().getSize();

        popup.setPaddingMax(sp.cellX, sp.cellY);

        // After layout the popup keeps the height it worked out but takes this box's own width.
        popup.reselect();
        popup.setSize(width, popup.getHeight());

        Point2 location = copyPositionTo(null);
        // The popup is placed just below the box, then pulled up if it would run past the root's
        // bottom edge. With root height 200, the box bottom at 180 and a popup height of 50, y
        // becomes 150.
        int y = location.yCoord + height;
        int rootW = ModeManager.getRootContainer().getWidth();
        int rootH = ModeManager.getRootContainer().getHeight();

        if (y + popup.getHeight() > rootH) {
            y = rootH - popup.getHeight();
        }

        // The horizontal position is clamped the same way against the root's right edge.
        int x = location.xCoord;

        if (x + popup.getWidth() > rootW) {
            x = rootW - popup.getWidth();
        }

        popup.popupAt(x, y);
        popup.isFocusedVisible();
    }

    /**
     * Returns null for an empty list or for an index at or past the end; a negative index is
     * passed on to items.get.
     */
    public final Object itemAt(int i) {
        if (items == null || items.isEmpty() || i >= items.size()) {
            return null;
        }

        return items.get(i);
    }

    @Override
    public final void attach(Component2 c) {
        // Clears the stored popup reference when the popup this box registered with reports
        // through this callback, so later calls find no popup to dismiss.
        if (c == popup) {
            popup = null;
        }
    }

    @Override
    public final void attachWithBounds(Component2 c, int x, int y, int w, int h) {

    }

    public final void addItem(Object item) {
        items.addLast(item);
    }

    @Override
    public final boolean onEngineEvent(Object source, int actionCode) {
        // The arrow opens the popup only when there are items. With none, 50001 also fails the
        // high-bit test, and the event is reported as not handled.
        if (actionCode == 50001 && !items.isEmpty()) {
            showPopup();
        } else if ((actionCode & 0x80000000) != 0) {
            // Decodes the item index: 0x80000003 masks to 3, and minus one gives index 2.
            selectIndex((actionCode & 0x7FFFFFFF) - 1);

            if (popup != null) {
                popup.dismiss();
                popup = null;
            }

            // Focus returns to the header once the popup is gone.
            header.isFocusedVisible();
        } else {
            return false;
        }
        return true;
    }

    /**
     * logically select the item at the index.
     */
    public final void selectIndex(int index) {
        // A negative index clears the selection and empties the header. Indexes at or above the
        // item count are ignored.
        if (index < items.size()) {
            Object item = index < 0 ? null : items.get(index);

            // update the logical selection
            this.selectedIndex = index;
            this.selectedItem = item;

            // update the logical view
            header.setText(item == null ? "" : item.toString());

            // ensure the view is repainted
            repaintWith(50002);
        }
    }


    @Override
    public final void detach(Component2 c) {

    }

    @Override
    public final void detachWithBounds(Component2 c, int x, int y, int w, int h) {

    }


    /**
     * Replaces only the item at index 2, and only when at least three items exist; otherwise
     * nothing changes.
     */
    public final void setItemAt(Object item) {
        if (2 < items.size()) {
            items.set(2, item);
        }
    }

    public final Object getSelectedItem() {
        return selectedItem;
    }

    @Override
    public final void show(Component2 c) {
        // Called for the arrow label, which registered this box as its visibility listener:
        // showing the arrow moves the box to state 2, and hiding it moves the box to state 1.
        setState((byte) 2);

    }

    @Override
    public final boolean onMove(int x, int y) {
        // remember whether the pointer is over the header
        if (header.containsPointInside(x, y)) {
            hovering = true;
        } else {
            hovering = false;
        }

        return true;
    }

    @Override
    public final boolean onHover(int x, int y) {
        // open the popup if the pointer was over the header
        if (hovering) {
            showPopup();
        }
        return true;
    }

    @Override
    public final void hide(Component2 c) {
        setState((byte) 1);

    }

    public final void clearList() {
        items.clear();
        selectedItem = null;
        // The header is refreshed through selectIndex with the position that indexOf reports for
        // null in the emptied list; a negative result clears the header and stores that index.
        selectIndex(items.indexOf(null));
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }
}
