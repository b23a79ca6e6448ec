/*
 * Lets the user step through a list of items shown as text in the center label of a three-label
 * BorderLayout row. The west, center and east labels carry action ids 1, 3 and 2, the same codes
 * that onEngineEvent handles as previous, next and next. isHeld maps one pair of action codes to
 * previous and next depending on orientation, and isReleased claims the same codes. select keeps
 * selectedIndex and the center text in step, wrapping at both ends of the list.
 */
package com.alveza.o.widget;

import com.alveza.EngineListener;
import com.alveza.ui.ComponentContainer;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.util.ArrayBackedList;

public final class ItemSwitcher extends ComponentContainer implements EngineListener {

    /**
     * -1 means nothing selected and the center text is null.
     */
    private int selectedIndex = -1;
    private IconLabel westItem, eastItem, centerItem;
    private ArrayBackedList items;
    /**
     * 0 uses actions 17 and 18 and 1 uses 16 and 19; the constructor sets 0.
     */
    private byte orientation;

    public ItemSwitcher() {
        super();

        setContainerHandler(new BorderLayout());

        westItem = new IconLabel();
        westItem.setActive(false);
        westItem.setActionId(1);

        eastItem = new IconLabel();
        eastItem.setActive(false);
        eastItem.setActionId(2);

        centerItem = new IconLabel();
        items = new ArrayBackedList();

        // This container receives the engine events itself, through onEngineEvent.
        setListener(this);
        centerItem.setActive(false);

        orientation = 0;

        removeAllChildren();
        // Children are cleared first so that the three labels are the only entries in the WEST,
        // CENTER and EAST slots.
        addChildAt(westItem, -1, "WEST");
        addChildAt(centerItem, -1, "CENTER");
        addChildAt(eastItem, -1, "EAST");
        notifyHandler();
        notifyHandler();

        centerItem.setActive(true);
        centerItem.setActionId(3);
    }

    /**
     * Wraps to 0 after the last item and does nothing on an empty list.
     */
    private void selectNext() {
        final int count = items.size();

        if (count == 0) {

        } else if (selectedIndex < (count - 1)) {
            select(selectedIndex + 1);
        } else
            select(0);
    }

    /**
     * Wraps to the last item from 0; on an empty list with nothing selected this is select(-1),
     * which changes nothing.
     */
    private void selectPrevious() {
        if (selectedIndex > 0) {
            select(selectedIndex - 1);
        } else {
            select(items.size() - 1);
        }
    }

    /**
     * Acts only when the index changes; an item shows through string concatenation, so a null item
     * reads "null".
     */
    public final void select(int index) {
        if (selectedIndex != index) {
            selectedIndex = index;

            if (index < 0) {
                centerItem.setText(null);
            } else {
                Object item = items.get(index);
                centerItem.setText("" + item);
            }

            repaintWith(5);
        }
    }

    public final void addItem(Object item) {
        items.addLast(item);
    }

    @Override
    public final boolean onEngineEvent(Object src, int e) {
        boolean b = false;

        // 1 steps back with wrap, 2 steps forward with wrap (skipped on an empty list), 3 uses
        // selectNext; each of them reports the event handled.
        if (e == 1) {
            int index = selectedIndex - 1;
            select(index < 0 ? items.size() - 1 : index);
            b = true;
        } else if (e == 2) {
            int i = selectedIndex + 1;
            if (items.size() > 0) select(i < items.size() ? i : 0);
            b = true;
        } else if (e == 3) {
            selectNext();
            b = true;
        }

        return b;
    }

    /**
     * Claims the release of the two step actions for the current orientation when the superclass
     * did not handle it.
     */
    @Override
    public final boolean isReleased(byte actionId) {
        boolean b = super.isReleased(actionId);

        if (!b) {
            if (orientation == 0) {
                if (actionId == 17 || actionId == 18) {
                    return true;
                }
            } else if (orientation == 1) {
                if (actionId == 16 || actionId == 19) {
                    return true;
                }
            }
        }

        return b;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Example with three items at index 0 in orientation 0: action 17 selects 2 and action 18
     * selects 1.
     */
    @Override
    public final boolean isHeld(byte actionId) {
        boolean b = super.isHeld(actionId);

        if (!b) {
            if (orientation == 0) {
                if (actionId == 17) {
                    selectPrevious();
                    return true;
                }

                if (actionId == 18) {
                    selectNext();
                    return true;
                }
            } else if (orientation == 1) {
                if (actionId == 16) {
                    selectPrevious();
                    return true;
                }

                if (actionId == 19) {
                    selectNext();
                    return true;
                }
            }
        }

        return b;
    }

    public final IconLabel getWestItem() {
        return westItem;
    }

    public final IconLabel getEastItem() {
        return eastItem;
    }

    public final IconLabel getCenterItem() {
        return centerItem;
    }

}
