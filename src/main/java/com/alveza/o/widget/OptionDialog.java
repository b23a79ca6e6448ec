/*
 * A popup dialog with a title bar on top, a body in the middle and a row of option buttons at the
 * bottom; the body starts with a single word-wrapped text view. Each button added by addOptionFull
 * gets a slot in three parallel arrays, indexed by its position in the button bar. The slot holds
 * the button's action code, whether it closes the dialog, and an optional handler. Button presses
 * come back through onEngineEvent, which finds the slot whose code and button both match,
 * dismisses the dialog if asked, then runs the handler. popupAt saves the focused component so
 * attach can hand focus back to it later.
 */
package com.alveza.o.widget;

import com.alveza.EngineListener;
import com.alveza.engine.GameEngine;
import com.alveza.messages.Messages;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.alveza.layout.listeners.AttachListener;
import com.alveza.layout.listeners.ChildListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.util.CountdownTask;

public class OptionDialog extends PopupPanel implements AttachListener, ChildListener {
    Component2 content;
    private ComponentContainer titleBar;
    private ComponentContainer body;
    private ComponentContainer buttonBar;
    private IconLabel titleLabel;
    private int itemCount;
    /**
     * Slot i of itemCodes, checkedStates and itemHandlers describes button i of buttonBar; unused
     * slots hold -1, false and null.
     */
    private int[] itemCodes;
    private EngineListener[] itemHandlers;
    private boolean[] checkedStates;
    private CountdownTask animator;

    public OptionDialog() {
        setAutoPopup(true);

        this.setContainerHandler(new BorderLayout());

        this.titleBar = new ComponentContainer();

        FlowLayout fl = new FlowLayout();
        fl.setAlignment(0);
        this.titleBar.setContainerHandler(fl);

        titleBar.setComponentId(25);

        this.body = new ComponentContainer();
        this.body.setComponentId(26);

        buttonBar = new ComponentContainer();
        // This dialog listens to the button bar's children, which drives insert and remove below.
        buttonBar.addChildListener(this);
        buttonBar.setComponentId(27);

        GridLayout buttonLayout = new GridLayout();
        buttonLayout.enableCentering();
        buttonBar.setContainerHandler(buttonLayout);

        addChildAt(titleBar, - 1, "NORTH");
        addChildAt(body, - 1, "CENTER");
        addChildAt(buttonBar, - 1, "SOUTH");

        this.titleLabel = new IconLabel();
        titleBar.addChildAt(titleLabel, - 1, null);

        FormatView text = new FormatView();
        text.setActive(false);

        body.setContainerHandler(new BorderLayout());
        body.addChildAt(text, - 1, null);

        this.titleLabel.setActive(false);

        this.titleLabel.setComponentId(28);
        text.setComponentId(29);
        text.setActive(true);
        setComponentId(30);

        int w = GameEngine.getInstance().getWidth();

        text.setWordWrap(true);
        // The text wraps at two thirds of the engine width: with a width of 240 the limit is 160.
        text.setMaxWidth(w * 2 / 3);

        titleLabel.setText(Messages.translate("UEDialog.0"));
        // The dialog is its own listener, so button actions reach onEngineEvent.
        setListener(this);
        addAttachListener(this);

        setBlocksInput(true);
    }

    /**
     * title goes to the title label. content goes to the body's first child through setTitle,
     * which only writes into a MultiTapTextField or an IconLabel.
     */
    public OptionDialog(String title, String content) {
        this();
        setTitleText(title);
        setTitle(content);
    }

    /**
     * Creates the three slot arrays with three entries on first use. It grows them by three when
     * the button bar holds more children than there are slots, copying the old entries and setting
     * the new ones to -1, false and null. For example, adding a fourth button finds length 3 below
     * count 4 and grows the arrays to 6. Because each call grows them only once, it must be called
     * after every single addition.
     */
    private void ensureCapacity() {
        int btnCount = buttonBar.getChildCount();

        if (itemCodes == null) {
            int growth = 3;

            itemCodes = new int[growth];
            checkedStates = new boolean[growth];
            itemHandlers = new EngineListener[growth];

            for (int i = 0; i < itemCodes.length; i++) {
                itemCodes[i] = - 1;
                checkedStates[i] = false;
            }
        } else if (itemCodes.length < btnCount) {
            int growth = 3;

            int[] oldCodes = itemCodes;
            boolean[] oldstates = checkedStates;
            EngineListener[] oldHandlers = itemHandlers;

            itemCodes = new int[oldCodes.length + growth];
            checkedStates = new boolean[oldCodes.length + growth];
            itemHandlers = new EngineListener[oldCodes.length + growth];

            for (int i = 0; i < checkedStates.length; i++) {
                if (i < oldCodes.length) {
                    itemCodes[i] = oldCodes[i];
                    checkedStates[i] = oldstates[i];
                    itemHandlers[i] = oldHandlers[i];
                } else {
                    itemCodes[i] = - 1;
                    checkedStates[i] = false;
                    itemHandlers[i] = null;
                }
            }
        }
    }


    public final IconLabel addOption(String text, int actionCode) {
    	return addOptionFull(text, actionCode, true, null);
    }


    public final IconLabel addOptionFull(String text, int actionCode, boolean isAutoClose, EngineListener fin) {
        // itemCount limits the search in onEngineEvent, so it must rise with each button added
        // here.
        itemCount++;

        IconLabel field = new IconLabel();
        field.setComponentId(31);
        field.setText(text);
        field.setActionId(actionCode);
        field.setIcon(null);

        // The button is appended first, so its slot is the child count minus one and
        // ensureCapacity sees the new count.
        buttonBar.addChildAt(field, - 1, null);

        ensureCapacity();
        checkedStates[buttonBar.getChildCount() - 1] = isAutoClose;

        int btnCount = buttonBar.getChildCount();
        ensureCapacity();
        itemCodes[btnCount - 1] = actionCode;
        itemHandlers[btnCount - 1] = fin;

        return field;
    }

    @Override
    public final void attach(Component2 c) {
        super.attach(c);

        // When this dialog reports its own attach callback, focus goes back to the component saved
        // in popupAt.
        if (content != null && c == this) {
            content.isFocusedVisible();
        }
    }
    
    @Override
    public final void attachWithBounds(Component2 c, int x, int y, int w, int h) {
        super.attachWithBounds(c, x, y, w, h);
    }

    @Override
    public final void insert(ComponentContainer c, Component2 child) {
        // When an active child is inserted into the button bar, the body's text view is made
        // inactive; remove below makes it active again.
        if (body.getChildCount() != 0) {
            Component2 firstChild = body.getChild(0);

            if (child.isActive() && firstChild instanceof FormatView) {
                firstChild.setActive(false);
            }
        }
    }

    public final boolean containsOption(Object optionField) {
        return (optionField instanceof Component2) && (buttonBar.indexOfChild((Component2) optionField) != - 1);
    }

    @Override
    public final boolean onEngineEvent(Object source, int actionCode) {
        boolean consumed = false;

        if (itemCodes != null) {
            for (int i = 0; i < itemCount; i++) {
                // Both the code and the source must match, so two buttons that share an action
                // code are still told apart by their position.
                if (itemCodes[i] == actionCode && source == buttonBar.getChild(i)) {
                    // An auto-closing button dismisses the dialog before its handler runs. Without
                    // a handler, the event counts as not consumed even though the dialog closed.
                    if (checkedStates[i]) {
                        dismiss();
                    }

                    if (itemHandlers[i] != null) {
                        consumed = itemHandlers[i].onEngineEvent(source, actionCode);
                    }
                    break;
                }
            }
        }

        return consumed;
    }

    @Override
    public final void detach(Component2 c) {
        super.detach(c);
        isFocusedVisible();
    }

    @Override
    public final void detachWithBounds(Component2 c, int x, int y, int w, int h) {
        super.detachWithBounds(c, x, y, w, h);
    }

    @Override
    public final void remove(ComponentContainer c, Component2 child) {
        if (body.getChildCount() != 0) {
            Component2 firstChild = body.getChild(0);
            if (firstChild instanceof FormatView) {
                firstChild.setActive(true);
            }
        }
    }

    public final void setTitle(String title) {
        if (body.getChildCount() != 0) {
            Component2 firstChild = body.getChild(0);
            if (firstChild instanceof MultiTapTextField) {
                ((MultiTapTextField) firstChild).setText(title);
            } else if (firstChild instanceof IconLabel) {
                ((IconLabel) firstChild).setText(title);
            }
        }
    }

    @Override
    public final boolean isReleased(byte state) {
    	boolean released = false;
        // Reports released whenever the superclass does or the dialog is modal, so a modal dialog
        // claims every release state; isHeld below follows the same rule.
        if (super.isReleased(state)) {
        	released = true;
        } else if (isModal()) {
            released = true;
        }
        return released;
    }

    public final ComponentContainer getTitleBar() {
        return titleBar;
    }

    public final void setTitleText(String title) {
        titleLabel.setText(title);
        // The title label is enabled only for a title that is neither null nor empty.
        titleLabel.setEnabled(title != null && ! title.equals(""));
    }

    public final void setBodyContent(Component2 c) {
        // Replaces everything in the body; after this, setTitle and getSelectedOption only see the
        // new component.
        body.removeAllChildren();
        body.addChildAt(c, - 1, null);
    }
    
    @Override
    public final boolean isHeld(byte state) {
    	boolean held = false;
        if (super.isHeld(state)) {
        	held = true;
        } else if (isModal()) {
            held = true;
        }
        return held;
    }

    @Override
    public final void popupAt(int x, int y) {
        // The focused component is saved before showing, so attach can restore it. The first
        // button then receives focus, if there are any buttons.
        content = ModeManager.getFocusedComponent();
        super.popupAt(x, y);

        if (buttonBar.getChildCount() > 0) {
            buttonBar.getChild(0).isFocusedVisible();
        }
    }


    /**
     * Lays the dialog out again and shows it centred, as the wait dialog.
     */
    public final void showWaitDialog() {
        reselect();
        popupCentered();
    }

    public final ComponentContainer getBody() {
        return body;
    }

    /**
     * returns the text view of the body or null if the body holds none
     */
    public final FormatView getSelectedOption() {
    	FormatView result = null;
        if (body.getChildCount() == 0) {
        	result = null;
        } else {
            Component2 firstChild = body.getChild(0);
            result = firstChild instanceof FormatView ? (FormatView) firstChild : null;
        }
        return result;
    }

    public final IconLabel getTitleLabel() {
        return titleLabel;
    }

    public final ComponentContainer getButtonBar() {
        return buttonBar;
    }

    public final void startAnimation(int index, int delay) {
        // Only one countdown runs at a time; the previous one is finished before a new one starts.
        if (animator != null) {
            animator.finish();
        }

        // The child at index must be an IconLabel, because the cast and its text feed the
        // countdown.
        IconLabel item = (IconLabel) buttonBar.getChild(index);
        animator = new CountdownTask(item, item.getText(), delay);
        animator.attach((Object) this);
        animator.start();
    }
}
