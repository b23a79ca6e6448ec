/*
 * Builds a payment screen where the user picks a command from the CommandRegistry, fills in its
 * arguments and runs it on a separate thread. The single instance comes from onTick, and onStop
 * builds the widgets once through onPropsCleared. After that, engine events either re-map the
 * dropdown selection to a command through updateSelection or read and check the inputs. A new
 * thread then calls run, which executes the selected command with pendingParams and shows any
 * result text in the footer through appendStatus. The fields menu, items, startIndex and selected
 * are shared between the selection mapping and the input reading, so updateSelection must run
 * before a submit uses them.
 */
package com.melbelix.o.a.touchpay;

import com.melbelix.command.Argument;
import com.melbelix.command.CommandRegistry;
import com.melbelix.command.CommandResult;
import com.melbelix.command.CommandSpec;
import com.melbelix.command.ProtocolException;
import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.guard.GameState;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.EngineListener;
import com.alveza.engine.GameEngine;
import com.alveza.messages.Messages;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.o.widget.DropdownBox;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.util.ArrayBackedList;

public final class TouchPayUI extends ComponentContainer implements EngineListener, Runnable {
    /**
     * Single shared screen, created lazily by onTick and never reset.
     */
    static TouchPayUI instance;
    /**
     * Commands offered: only the registry default when one exists, otherwise every registered
     * spec; null until onPropsCleared runs.
     */
    CommandSpec[] entries = null;
    /**
     * Shared dropdown listing argument-less commands by name plus the options of kind-2 arguments;
     * being non-null marks the screen as built.
     */
    DropdownBox menu = null;
    PagedListPanel footer = null;
    Frame margins = new Frame();
    // label, input, label, input, ...
    ArrayBackedList items = null;
    /**
     * First menu index covered by the selected entry, set by updateSelection; a kind-2 value is
     * the menu index minus this offset.
     */
    short startIndex;
    /**
     * Arguments passed from onEngineEvent to run on the worker thread; set just before each thread
     * starts.
     */
    Argument[] pendingParams = null;
    /**
     * One FlowLayout instance shared by every row; whichever branch creates it first decides
     * whether it stretches.
     */
    FlowLayout rowLayout = null;
    /**
     * Entry matched to the current menu selection; while null, event 101 does nothing.
     */
    CommandSpec selected;
    /**
     * Last text built by appendStatus; onStop requests the pay list only while this is still null.
     */
    String statusText;

    protected TouchPayUI() {
        this.margins.setBounds(4, 6, 4, 6);
        this.setBorder(this.margins);
    }

    /**
     * Kind 2 appends its options to the shared menu and returns that menu itself, kinds 0 and 1
     * get a multi-tap text field described by the label, kind 3 gets a fresh two-choice dropdown,
     * and any other kind yields null.
     */
    private Component2 createItem(Argument argument) {
        Component2 component;
        if (argument.kind == 2) {
            for (int i = 0; i < argument.options.length; ++i) {
                this.menu.addItem(argument.options[i]);
            }

            component = this.menu;
        } else {
            if (argument.kind == 1 || argument.kind == 0 || argument.kind == 0) {
                MultiTapTextField field = MultiTapTextField.create();
                component = field;
                field.setDescription(argument.label);
            } else {
                if (argument.kind == 3) {
                    DropdownBox box = new DropdownBox();
                    box.addItem(Messages.translate("TouchPayUI.2"));
                    box.addItem(Messages.translate("TouchPayUI.3"));
                    component = box;
                } else {
                    component = null;
                }
            }
        }

        return component;
    }


    public static TouchPayUI onTick() {
        if (instance == null) {
            instance = new TouchPayUI();
        }
        return instance;
    }

    /**
     * Builds the screen at most once; the menu being non-null is the built flag.
     */
    private void onPropsCleared() {
        if (this.menu == null) {
            CommandRegistry registry = CommandRegistry.getInstance();
            CommandSpec defaultSpec;
            if ((defaultSpec = registry.getDefault()) != null) {
                this.entries = new CommandSpec[]{defaultSpec};
            } else {
                this.entries = registry.getSpecs();
            }

            // With no commands the method returns before the menu is created, so a later call
            // tries again.
            if (this.entries == null || this.entries.length == 0) {
                return;
            }
        } else {
            // the screen is built only once
            return;
        }

        this.setContainerHandler(new BorderLayout());
        ComponentContainer content = new ComponentContainer();
        BoxLayout boxLayout = new BoxLayout();
        boxLayout.setFill(true);
        boxLayout.setGap(4);
        content.setContainerHandler(boxLayout);
        this.addChildAt(content, -1, "CENTER");
        // Items hold label/input pairs in order, so the input for argument i sits at position
        // i*2+1.
        if (this.items == null) {
            this.items = new ArrayBackedList();
        } else {
            this.items.clear();
        }

        if (this.menu == null) {
            this.menu = new DropdownBox();
            this.menu.setListener(this);
            this.menu.setSize(220, -1);
        }

        // Menu slots are added in entry order, which updateSelection relies on to map a menu index
        // back to its entry.
        for (int i = 0; i < this.entries.length; ++i) {
            CommandSpec commandSpec = this.entries[i];
            if (commandSpec.getArguments().length == 0) {
                this.menu.addItem(commandSpec.getName());
            } else if (this.items.size() == 0) {
                for (int j = 0; j < commandSpec.getArguments().length; ++j) {
                    Argument argument;
                    if ((argument = commandSpec.getArguments()[j]) != null) {
                        IconLabel label = new IconLabel(argument.label);
                        label.setHAlign(1);
                        label.setComponentId(50018);
                        Component2 input = this.createItem(argument);
                        this.items.addLast(label);
                        this.items.addLast(input);
                        ComponentContainer row = new ComponentContainer();
                        row.addChildAt(label, -1, null);
                        row.addChildAt(input, -1, null);
                        if (this.rowLayout == null) {
                            this.rowLayout = new FlowLayout();
                            this.rowLayout.enableStretch();
                            this.rowLayout.setGap(4);
                        }

                        row.setContainerHandler(this.rowLayout);
                        content.addChildAt(row, -1, null);
                    }
                }
            } else {
                // Later entries with arguments get no rows; this call still appends a kind-2 first
                // argument's options to the menu, keeping menu slots in entry order.
                this.createItem(commandSpec.getArguments()[0]);
            }
        }

        // When no rows were built, the menu is not yet on screen, so it gets its own labelled row.
        if (this.items.size() == 0) {
            ComponentContainer row = new ComponentContainer();
            if (this.rowLayout == null) {
                this.rowLayout = new FlowLayout();
                this.rowLayout.setGap(4);
            }

            row.setContainerHandler(this.rowLayout);
            IconLabel label = new IconLabel(Messages.translate("TouchPayUI.0"));
            label.setHAlign(1);
            label.setComponentId(50018);
            row.addChildAt(label, -1, null);
            row.addChildAt(this.menu, -1, null);
            content.addChildAt(row, -1, null);
        }

        // Selecting slot 0 gives updateSelection a defined starting point for the first mapping.
        this.menu.selectIndex(0);
        this.footer = new PagedListPanel();
        this.footer.getListView().setText(Messages.translate("TouchPayUI.1"));
        // The footer takes a fifth of the engine height, e.g. 320 gives 64.
        this.footer.setSize(0, GameEngine.getInstance().getHeight() / 5);
        this.addChildAt(this.footer, -1, "SOUTH");
        this.updateSelection();
    }

    /**
     * Maps the flat menu index to an entry by walking entries and summing the slots each covers.
     * Example: entries A (no arguments), B (first argument with 3 options), C; index 2 skips A
     * (startIndex 1), falls in B's range 1..3, so selected is B with startIndex 1.
     */
    private void updateSelection() {
        if (this.entries != null && this.footer != null) {
            int selectedIndex = this.menu.getSelectedIndex();
            this.startIndex = 0;
            // falls back to the selected index when no entry covers it
            int index = selectedIndex;

            for (int i = 0; i < this.entries.length; ++i) {
                // An argument-less entry covers one slot; otherwise it covers its first argument's
                // option count, or 0 when that argument has no options.
                int count = this.entries[i].getArguments().length == 0 ? 1 : (this.entries[i].getArguments()[0].options == null ? 0 : this.entries[i].getArguments()[0].options.length);
                if (selectedIndex >= this.startIndex && selectedIndex < this.startIndex + count) {
                    index = i;
                    break;
                }

                this.startIndex = (short) (count + this.startIndex);
            }

            // With no match, index keeps the raw menu index and is used only when it is below the
            // entry count.
            if (index < this.entries.length) {
                this.selected = this.entries[index];
                boolean enabled = this.selected.getArguments().length != 0;

                // Every label/input pair after the first is enabled only when the selected entry
                // takes arguments.
                for (int i = 2; i < this.items.size(); ++i) {
                    ((Component2) this.items.get(i)).setEnabled(enabled);
                }
            }
        }

    }

    @Override
    public final boolean onEngineEvent(Object source, int eventId) {
        if (eventId == 101) {
            if (this.selected == null) {
                return true;
            }

            System.out.println(this.selected.getName());
            // Argument-less commands skip input reading and run at once with the empty argument
            // array.
            if (this.selected.getArguments().length == 0) {
                this.pendingParams = this.selected.getArguments();
                (new Thread(this)).start();
                return true;
            }

            // Reads the input at items position i*2+1 for each argument of the selected entry, so
            // those pairs must come from this entry.
            Argument[] arguments = this.selected.getArguments();
            Argument[] values = new Argument[arguments.length];

            for (int i = 0; i < arguments.length; ++i) {
                Argument argument;
                // Values are written into the spec's own Argument objects; when a later check
                // fails, earlier ones keep their new values and no thread starts.
                if ((argument = arguments[i]).kind == 1) {
                    if (((MultiTapTextField) this.items.get(i * 2 + 1)).getText().equals("")) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("TouchPayUI.5"), Messages.translate("TouchPayUI.6"));
                        return true;
                    }

                    argument.value = ((MultiTapTextField) this.items.get(i * 2 + 1)).getText();
                } else {
                    String text;
                    if (argument.kind == 0) {
                        if ((text = ((MultiTapTextField) this.items.get(i * 2 + 1)).getText()).equals("")) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("TouchPayUI.8"), Messages.translate("TouchPayUI.9"));
                            return true;
                        }

                        // Unparsable text such as "12a" opens an error dialog and aborts the
                        // submit.
                        int intValue;
                        try {
                            intValue = Integer.parseInt(text);
                        } catch (Exception e) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("TouchPayUI.10"), Messages.translate("TouchPayUI.11"));
                            return true;
                        }

                        argument.value = new Integer(intValue);
                    } else if (argument.kind == 0) {
                        if ((text = ((MultiTapTextField) this.items.get(i * 2 + 1)).getText()).equals("")) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("TouchPayUI.13"), Messages.translate("TouchPayUI.14"));
                            return true;
                        }

                        double doubleValue;
                        try {
                            doubleValue = Double.parseDouble(text);
                        } catch (Exception e) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("TouchPayUI.15"), Messages.translate("TouchPayUI.16"));
                            return true;
                        }

                        argument.value = new Double(doubleValue);
                    } else {
                        DropdownBox box;
                        if (argument.kind == 2) {
                            box = (DropdownBox) this.items.get(i * 2 + 1);
                            // The stored value is the option offset within the entry, e.g. menu
                            // index 2 with startIndex 1 gives 1.
                            argument.value = new Integer(box.getSelectedIndex() - this.startIndex);
                        } else if (argument.kind == 3) {
                            box = (DropdownBox) this.items.get(i * 2 + 1);
                            // True when the first of the two choices is selected.
                            argument.value = new Boolean(box.getSelectedIndex() == 0);
                        }
                    }
                }

                values[i] = argument;
            }

            // The thread reads pendingParams and selected, so both are set before it starts.
            this.pendingParams = values;
            (new Thread(this)).start();
            this.onPropsCleared();
        } else if (eventId == 50002) {
            this.updateSelection();
        }

        return true;
    }

    /**
     * Each call rebuilds the text from the translated prefix plus the new text, so only the latest
     * message is kept; before the footer exists the text is only stored.
     */
    public final void appendStatus(String text) {
        this.statusText = Messages.translate("TouchPayUI.17");
        String prefix = this.statusText;
        this.statusText = (new StringBuffer(String.valueOf(prefix))).append(text).toString();
        if (this.footer != null) {
            this.footer.getListView().setText(this.statusText);
        }

    }

    /**
     * Builds the screen if needed, then requests the pay list.
     */
    public final void onStop() {
        this.onPropsCleared();
        // The pay list (4603, answered by 3502) is requested only while no status text has ever been set.
        if (this.statusText == null) {
            GameState.getGameState().getShopModule().requestAll();
        }
    }

    @Override
    public final void run() {
        CommandRegistry.getInstance();
        try {
            CommandResult result = CommandRegistry.execute(this.selected, this.pendingParams);
            // The command's result text (for a UC payment "uc#<pay way name>#<pay way>") is shown in
            // the footer; a result without text leaves the footer as it is.
            if (result.message != null) {
                this.appendStatus(result.message);
            }
        } catch (ProtocolException e) {
            ItemTooltipHelper.openOkDialog(Messages.translate("TouchPayUI.18"), Messages.translate("TouchPayUI.19"));
        }
    }
}
