/*
 * Exposes the engine's widgets and layout managers to Lua scripts as a global table of factories
 * plus per-class method tables. register fills static name-to-handler tables once, publishes the
 * factory table as the global uilib, and binds each widget class to its table through
 * Context2.registerType. Each handler is a ComponentInvoker carrying a kind code, which selects a
 * table, and an index, which is the name's position in that table's name array, so invoke is one
 * large switch over the pair. Most handlers outside the factories read their target widget from
 * argument 0, narrow script numbers from Double, and push any result back onto the same Arguments
 * object. The tables, class caches and fill flags are static, so every context passed to register
 * shares them.
 */
package com.alveza.i.script;

import com.alveza.engine.GameImage;
import com.alveza.engine.TextFont;
import com.alveza.lua.LuaTable;
import com.alveza.lua.vm.Context2;
import com.alveza.lua.util.Preconditions;
import com.alveza.ui.TipRenderer;
import com.alveza.layout.listeners.AttachListener;
import com.alveza.util.Point2;
import com.alveza.util.Rect2;
import com.alveza.util.ShortPoint;

/**
 * Each instance is one callable script function stored as a value in one of the static tables
 * below; the static members build and own those tables.
 */
public final class ComponentInvoker
implements com.alveza.lua.runtime.Function {
    /**
     * Class objects cached per widget or layout type; register loads each by name on its first run
     * and reuses it afterwards, so later runs only call registerType with the cached class.
     */
    static Class componentClass;
    static Class buttonClass;
    static Class textFieldClass;
    static Class labelClass;
    static Class containerClass;
    static Class popupClass;
    static Class dialogClass;
    static Class menuClass;
    static Class scrollPaneClass;
    static Class scrollBarClass;
    static Class tabbedPaneClass;
    static Class comboBoxClass;
    static Class rootClass;
    static Class borderLayoutClass;
    static Class horizontalLayoutClass;
    static Class verticalLayoutClass;
    static Class gridLayoutClass;
    /**
     * Position in this array is the case number in invoke's kind 0 branch: "newMenu" is entry 5,
     * so its handler is (0, 5) and case 5 builds a MenuBar. Inserting or reordering a name shifts
     * every later case, so the array and the switch must change together.
     */
    public static final String[] factoryMethodNames = new String[]{"newContainer", "newButton", "newTextField", "newFormatView", "newDialog", "newMenu", "newPopup", "newScrollPane", "newScrollBar", "newTabbedPane", "newCombobox", "newBorderlayout", "newGridLayout", "newHorizontalLayout", "newVerticalLayout", "getRoot"};
    /**
     * Kind 1 names; entry i reaches case i of the kind 1 branch, e.g. "getID" is entry 20 and
     * matches case 20, the last of 21 entries.
     */
    public static final String[] componentMethodNames = new String[]{"setPainter", "setPainters", "setBackgroundPainter", "setBackgroundPainters", "setBorderPainter", "setBorderPainters", "setInsets", "setOpaque", "setEnable", "isEnable", "getSize", "setSize", "getPreferredSize", "setPreferredSize", "getLocation", "setLocation", "isFocusOwner", "setFocusable", "isFocusable", "reqestFocus", "getID"};
    /**
     * Kind 16 names; "setLayout" is entry 9, so it reaches case 9, which passes argument 1 to
     * setContainerHandler.
     */
    static final String[] containerMethodNames = new String[]{"add", "doLayout", "getComponent", "getComponentAt", "remove", "removeAll", "removeComponentListener", "setCanMoveFocus", "setFocusCycleRoot", "setLayout", "setTurnNextFocusKeys", "setTurnPrevFocusKeys"};
    /**
     * Kind 2 names, 29 entries matching cases 0 to 28 of the kind 2 branch; "setVibratableSwitch",
     * entry 28, writes a static IconLabel field rather than a field of the receiver.
     */
    static final String[] buttonMethodNames = new String[]{"doClick", "getEventId", "getFont", "getIcon", "getIconRegion", "getText", "getTextColor", "setDisableTextColor", "setDrawTextBorder", "setDrawTextBottomBorder", "setDrawTextLeftBorder", "setDrawTextRightBorder", "setDrawTextTopBorder", "setEventId", "setFocusTextColor", "setFont", "setHorizontalAlignment", "setIcon", "setText", "setTextBorderColor", "setTextBorderColors", "setTextColor", "setTextColors", "setTextIconGap", "setTextPosition", "setTextScrollable", "setVerticalAlignment", "setVibratable", "setVibratableSwitch"};
    /**
     * Kind 3 names, 17 entries matching cases 0 to 16; "setPasswordChar" is entry 11 and so
     * reaches the case that keeps only the first character of its string.
     */
    static final String[] textFieldMethodNames = new String[]{"setCursor", "setCursorColor", "setCursorIndex", "setDrawTextBorder", "setDrawTextTopBorder", "setDrawTextBottomBorder", "setDrawTextLeftBorder", "setDrawTextRightBorder", "setEditable", "setMaxLength", "setPassword", "setPasswordChar", "setText", "setTextBorderColor", "setTextBorderColors", "setTextColor", "setTextColors"};
    /**
     * Kind 4 names, three entries matching cases 0 to 2; their table, labelDispatch, is created
     * with textFieldDispatch as its constructor argument.
     */
    static final String[] labelMethodNames = new String[]{"append", "setText", "setVerticalAlignment"};
    /**
     * Kind 5 names; entry 0 reaches case 0 and entry 1 reaches case 1 of the kind 5 branch,
     * whichever setter each case calls.
     */
    static final String[] dialogMethodNames = new String[]{"setText", "setTitle"};
    /**
     * Kind 6 names, ten entries matching cases 0 to 9; entry 4 reaches the case that always throws
     * once the count check passes.
     */
    static final String[] menuMethodNames = new String[]{"addItem", "removeAllItems", "removeItem", "setAutoAddTextPrefix", "setConsumeKeyEvents", "setEnableLeftOrRightsoft", "setEnableLeftsoft", "setEnableRightsoft", "setHideByPointerEvent", "setHideWhenLostFocus"};
    /**
     * Kind 7 names; invoke has no kind 7 branch, so the single "hide" handler ends at the final
     * return 0.
     */
    static final String[] popupMethodNames = new String[]{"hide"};
    /**
     * These arrays are empty, so the fill loops in register run zero times and the matching
     * dispatch tables get no handlers of their own; only the class binding made by registerType
     * has effect.
     */
    static final String[] scrollPaneMethodNames = new String[0];
    static final String[] scrollBarMethodNames = new String[0];
    static final String[] tabbedPaneMethodNames = new String[0];
    static final String[] comboBoxMethodNames = new String[0];
    static final String[] borderLayoutMethodNames = new String[0];
    static final String[] gridLayoutMethodNames = new String[0];
    static final String[] horizontalLayoutMethodNames = new String[0];
    static final String[] verticalLayoutMethodNames = new String[0];
    static final String[] rootMethodNames = new String[0];
    /**
     * Static name-to-handler tables filled by register. Each is created with null or another table
     * as its constructor argument, forming the chains labelDispatch to textFieldDispatch to
     * componentDispatch, dialogDispatch and menuDispatch to popupDispatch to containerDispatch to
     * componentDispatch, and the four layout tables to rootDispatch. Because they are static,
     * every Context2 passed to register receives these same table objects.
     */
    public static final LuaTable factories = new LuaTable(null);
    public static final LuaTable componentDispatch = new LuaTable(null);
    public static final LuaTable buttonDispatch = new LuaTable(componentDispatch);
    public static final LuaTable textFieldDispatch = new LuaTable(componentDispatch);
    public static final LuaTable labelDispatch = new LuaTable(textFieldDispatch);
    public static final LuaTable containerDispatch = new LuaTable(componentDispatch);
    public static final LuaTable popupDispatch = new LuaTable(containerDispatch);
    public static final LuaTable dialogDispatch = new LuaTable(popupDispatch);
    public static final LuaTable menuDispatch = new LuaTable(popupDispatch);
    public static final LuaTable scrollPaneDispatch = new LuaTable(containerDispatch);
    public static final LuaTable scrollBarDispatch = new LuaTable(containerDispatch);
    public static final LuaTable tabbedPaneDispatch = new LuaTable(containerDispatch);
    public static final LuaTable comboBoxDispatch = new LuaTable(containerDispatch);
    public static final LuaTable rootDispatch = new LuaTable(null);
    public static final LuaTable borderLayoutDispatch = new LuaTable(rootDispatch);
    public static final LuaTable gridLayoutDispatch = new LuaTable(rootDispatch);
    public static final LuaTable horizontalLayoutDispatch = new LuaTable(rootDispatch);
    public static final LuaTable verticalLayoutDispatch = new LuaTable(rootDispatch);
    /**
     * One flag per table, set just before its fill loop, so a table is filled once per class load
     * even when register runs for several contexts. Without them each run would overwrite every
     * name with a fresh handler of the same kind and index.
     */
    private static boolean initializedFactories = false;
    private static boolean initializedComponent = false;
    private static boolean initializedButton = false;
    private static boolean initializedTextField = false;
    private static boolean initializedLabel = false;
    private static boolean initializedContainer = false;
    private static boolean initializedPopup = false;
    private static boolean initializedDialog = false;
    private static boolean initializedMenu = false;
    private static boolean initializedScrollPane = false;
    private static boolean initializedScrollBar = false;
    private static boolean initializedTabbedPane = false;
    private static boolean initializedComboBox = false;
    private static boolean initializedRoot = false;
    private static boolean initializedBorderLayout = false;
    private static boolean initializedGridLayout = false;
    private static boolean initializedHorizontalLayout = false;
    private static boolean initializedVerticalLayout = false;
    // Which method table this handler belongs to, and its position in that table's name list.
    private byte kind;
    /**
     * A byte caps each name array at 127 entries; the largest, buttonMethodNames, has 29, so the
     * (byte) i casts in register never wrap.
     */
    private byte index;

    /**
     * Private, so handlers exist only as the values register stores into the static tables.
     */
    private ComponentInvoker(byte kind, byte index) {
        this.kind = kind;
        this.index = index;
    }

    // Publishes the "uilib" factory table and binds each UI class to its method table.
    public static void register(Context2 context) {
        // Fills the factory table once; each name maps to a kind 0 handler whose index is its
        // array position, e.g. "getRoot" at position 15 becomes (0, 15).
        if (!initializedFactories) {
            initializedFactories = true;
            for (int i = 0; i < factoryMethodNames.length; i++) {
                factories.rawSet(factoryMethodNames[i], new ComponentInvoker((byte) 0, (byte) i));
            }
        }
        // Runs on every call, unlike the fills, so each new context gets the global uilib even
        // after the table already exists; all contexts point at the same factories object.
        context.getGlobals().rawSet("uilib", factories);
        // Kind 1 handlers for the shared component methods; other tables reach this one only
        // through their constructor arguments, not through copies of these entries.
        if (!initializedComponent) {
            initializedComponent = true;
            for (int i = 0; i < componentMethodNames.length; i++) {
                componentDispatch.rawSet(componentMethodNames[i], new ComponentInvoker((byte) 1, (byte) i));
            }
        }
        // class_ is reused for every type in turn: it takes the cached Class when set, otherwise
        // the result of Class.forName, which is then written back to the cache.
        Class class_;
        if ((class_ = componentClass) == null) {
            // A missing class is rethrown as NoClassDefFoundError with the lookup's message, an
            // Error that handlers catching only Exception do not stop. The cache stays null, so a
            // later register retries the lookup, while bindings and table fills done before the
            // failure remain in place.
            try {
                class_ = Class.forName("com.alveza.ui.Component2");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            componentClass = class_;
        }
        // registerType runs on every call, cached class or not, so each context receives the
        // binding even when no lookup was needed.
        context.registerType(class_, componentDispatch);
        // Kind 2 handlers for IconLabel, the class newButton constructs.
        if (!initializedButton) {
            initializedButton = true;
            for (int i = 0; i < buttonMethodNames.length; i++) {
                buttonDispatch.rawSet(buttonMethodNames[i], new ComponentInvoker((byte) 2, (byte) i));
            }
        }
        if ((class_ = buttonClass) == null) {
            try {
                class_ = Class.forName("com.alveza.o.widget.IconLabel");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            buttonClass = class_;
        }
        // IconLabel objects are bound to buttonDispatch, which was created with componentDispatch
        // as its constructor argument.
        context.registerType(class_, buttonDispatch);
        // Kind 3 handlers for MultiTapTextField, the class whose create method newTextField calls.
        if (!initializedTextField) {
            initializedTextField = true;
            for (int i = 0; i < textFieldMethodNames.length; i++) {
                textFieldDispatch.rawSet(textFieldMethodNames[i], new ComponentInvoker((byte) 3, (byte) i));
            }
        }
        if ((class_ = textFieldClass) == null) {
            try {
                class_ = Class.forName("com.alveza.o.widget.MultiTapTextField");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            textFieldClass = class_;
        }
        context.registerType(class_, textFieldDispatch);
        // Kind 4 handlers; the class bound to them, FormatView, is the one newFormatView
        // constructs.
        if (!initializedLabel) {
            initializedLabel = true;
            for (int i = 0; i < labelMethodNames.length; i++) {
                labelDispatch.rawSet(labelMethodNames[i], new ComponentInvoker((byte) 4, (byte) i));
            }
        }
        if ((class_ = labelClass) == null) {
            try {
                class_ = Class.forName("com.alveza.o.widget.FormatView");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            labelClass = class_;
        }
        context.registerType(class_, labelDispatch);
        // Container handlers use kind 16 rather than the next number; the codes only need to be
        // distinct and to match the branches tested in invoke.
        if (!initializedContainer) {
            initializedContainer = true;
            for (int i = 0; i < containerMethodNames.length; i++) {
                containerDispatch.rawSet(containerMethodNames[i], new ComponentInvoker((byte) 16, (byte) i));
            }
        }
        if ((class_ = containerClass) == null) {
            try {
                class_ = Class.forName("com.alveza.ui.ComponentContainer");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            containerClass = class_;
        }
        // ComponentContainer, the class newContainer constructs, is bound to containerDispatch.
        context.registerType(class_, containerDispatch);
        // Kind 7 handlers for PopupPanel; with no kind 7 branch in invoke they return 0 without
        // reading arguments.
        if (!initializedPopup) {
            initializedPopup = true;
            for (int i = 0; i < popupMethodNames.length; i++) {
                popupDispatch.rawSet(popupMethodNames[i], new ComponentInvoker((byte) 7, (byte) i));
            }
        }
        if ((class_ = popupClass) == null) {
            try {
                class_ = Class.forName("com.alveza.o.widget.PopupPanel");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            popupClass = class_;
        }
        context.registerType(class_, popupDispatch);
        // Kind 5 handlers for OptionDialog, whose table is created with popupDispatch as its
        // constructor argument.
        if (!initializedDialog) {
            initializedDialog = true;
            for (int i = 0; i < dialogMethodNames.length; i++) {
                dialogDispatch.rawSet(dialogMethodNames[i], new ComponentInvoker((byte) 5, (byte) i));
            }
        }
        if ((class_ = dialogClass) == null) {
            try {
                class_ = Class.forName("com.alveza.o.widget.OptionDialog");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            dialogClass = class_;
        }
        context.registerType(class_, dialogDispatch);
        // Kind 6 handlers for MenuBar, the class newMenu constructs with a byte argument.
        if (!initializedMenu) {
            initializedMenu = true;
            for (int i = 0; i < menuMethodNames.length; i++) {
                menuDispatch.rawSet(menuMethodNames[i], new ComponentInvoker((byte) 6, (byte) i));
            }
        }
        if ((class_ = menuClass) == null) {
            try {
                class_ = Class.forName("com.alveza.o.widget.MenuBar");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            menuClass = class_;
        }
        context.registerType(class_, menuDispatch);
        // From here on every name array is empty, so each flag is set and each loop does nothing;
        // these blocks matter only for caching the class and calling registerType.
        if (!initializedScrollPane) {
            initializedScrollPane = true;
            for (int i = 0; i < scrollPaneMethodNames.length; i++) {
                scrollPaneDispatch.rawSet(scrollPaneMethodNames[i], new ComponentInvoker((byte) 8, (byte) i));
            }
        }
        if ((class_ = scrollPaneClass) == null) {
            try {
                class_ = Class.forName("com.alveza.o.widget.ScrollPane");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            scrollPaneClass = class_;
        }
        context.registerType(class_, scrollPaneDispatch);
        if (!initializedScrollBar) {
            initializedScrollBar = true;
            for (int i = 0; i < scrollBarMethodNames.length; i++) {
                scrollBarDispatch.rawSet(scrollBarMethodNames[i], new ComponentInvoker((byte) 9, (byte) i));
            }
        }
        if ((class_ = scrollBarClass) == null) {
            try {
                class_ = Class.forName("com.alveza.o.widget.SliderPanel");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            scrollBarClass = class_;
        }
        context.registerType(class_, scrollBarDispatch);
        if (!initializedTabbedPane) {
            initializedTabbedPane = true;
            for (int i = 0; i < tabbedPaneMethodNames.length; i++) {
                tabbedPaneDispatch.rawSet(tabbedPaneMethodNames[i], new ComponentInvoker((byte) 10, (byte) i));
            }
        }
        if ((class_ = tabbedPaneClass) == null) {
            try {
                class_ = Class.forName("com.alveza.o.widget.TabbedPanel");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            tabbedPaneClass = class_;
        }
        context.registerType(class_, tabbedPaneDispatch);
        if (!initializedComboBox) {
            initializedComboBox = true;
            for (int i = 0; i < comboBoxMethodNames.length; i++) {
                comboBoxDispatch.rawSet(comboBoxMethodNames[i], new ComponentInvoker((byte) 11, (byte) i));
            }
        }
        if ((class_ = comboBoxClass) == null) {
            try {
                class_ = Class.forName("com.alveza.o.widget.DropdownBox");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            comboBoxClass = class_;
        }
        context.registerType(class_, comboBoxDispatch);
        // Kind 17 is used for the root table; ContainerHandler is also the type the container's
        // setLayout handler casts its argument to.
        if (!initializedRoot) {
            initializedRoot = true;
            for (int i = 0; i < rootMethodNames.length; i++) {
                rootDispatch.rawSet(rootMethodNames[i], new ComponentInvoker((byte) 17, (byte) i));
            }
        }
        if ((class_ = rootClass) == null) {
            try {
                class_ = Class.forName("com.alveza.ui.ContainerHandler");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            rootClass = class_;
        }
        context.registerType(class_, rootDispatch);
        // The four layout tables follow, each created with rootDispatch as its constructor
        // argument and each bound to one layout manager class.
        if (!initializedBorderLayout) {
            initializedBorderLayout = true;
            for (int i = 0; i < borderLayoutMethodNames.length; i++) {
                borderLayoutDispatch.rawSet(borderLayoutMethodNames[i], new ComponentInvoker((byte) 12, (byte) i));
            }
        }
        if ((class_ = borderLayoutClass) == null) {
            try {
                class_ = Class.forName("com.alveza.layout.managers.BorderLayout");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            borderLayoutClass = class_;
        }
        context.registerType(class_, borderLayoutDispatch);
        // Kind 14 is paired with FlowLayout, the class newHorizontalLayout constructs.
        if (!initializedHorizontalLayout) {
            initializedHorizontalLayout = true;
            for (int i = 0; i < horizontalLayoutMethodNames.length; i++) {
                horizontalLayoutDispatch.rawSet(horizontalLayoutMethodNames[i], new ComponentInvoker((byte) 14, (byte) i));
            }
        }
        if ((class_ = horizontalLayoutClass) == null) {
            try {
                class_ = Class.forName("com.alveza.layout.managers.FlowLayout");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            horizontalLayoutClass = class_;
        }
        context.registerType(class_, horizontalLayoutDispatch);
        // Kind 15 is paired with BoxLayout, the class newVerticalLayout constructs.
        if (!initializedVerticalLayout) {
            initializedVerticalLayout = true;
            for (int i = 0; i < verticalLayoutMethodNames.length; i++) {
                verticalLayoutDispatch.rawSet(verticalLayoutMethodNames[i], new ComponentInvoker((byte) 15, (byte) i));
            }
        }
        if ((class_ = verticalLayoutClass) == null) {
            try {
                class_ = Class.forName("com.alveza.layout.managers.BoxLayout");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            verticalLayoutClass = class_;
        }
        context.registerType(class_, verticalLayoutDispatch);
        // Kind 13 is paired with GridLayout, the class newGridLayout constructs.
        if (!initializedGridLayout) {
            initializedGridLayout = true;
            for (int i = 0; i < gridLayoutMethodNames.length; i++) {
                gridLayoutDispatch.rawSet(gridLayoutMethodNames[i], new ComponentInvoker((byte) 13, (byte) i));
            }
        }
        if ((class_ = gridLayoutClass) == null) {
            try {
                class_ = Class.forName("com.alveza.layout.managers.GridLayout");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            gridLayoutClass = class_;
        }
        context.registerType(class_, gridLayoutDispatch);
        // The flag and cache were already set by the earlier horizontal layout block in this same
        // call, so the fill is skipped and registerType runs again with the same class and table.
        if (!initializedHorizontalLayout) {
            initializedHorizontalLayout = true;
            for (int i = 0; i < horizontalLayoutMethodNames.length; i++) {
                horizontalLayoutDispatch.rawSet(horizontalLayoutMethodNames[i], new ComponentInvoker((byte) 14, (byte) i));
            }
        }
        if ((class_ = horizontalLayoutClass) == null) {
            try {
                class_ = Class.forName("com.alveza.layout.managers.FlowLayout");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            horizontalLayoutClass = class_;
        }
        context.registerType(class_, horizontalLayoutDispatch);
        // Likewise the vertical layout flag and cache are already set here, so only the repeated
        // registerType call takes effect.
        if (!initializedVerticalLayout) {
            initializedVerticalLayout = true;
            for (int i = 0; i < verticalLayoutMethodNames.length; i++) {
                verticalLayoutDispatch.rawSet(verticalLayoutMethodNames[i], new ComponentInvoker((byte) 15, (byte) i));
            }
        }
        if ((class_ = verticalLayoutClass) == null) {
            try {
                class_ = Class.forName("com.alveza.layout.managers.BoxLayout");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            verticalLayoutClass = class_;
        }
        context.registerType(class_, verticalLayoutDispatch);
    }

    // Only getID reports a result count; the other handlers return 0 even when they push a value.
    @Override
    public final int invoke(com.alveza.lua.runtime.Arguments arguments, int n) {
        // The if chain tests kinds in the order 2, 4, 6, 5, 0, 3, 1, 16; since the codes are
        // distinct, the order only decides which test runs first. Within a branch, index picks the
        // case, and n is the number of arguments the script passed.
        byte kind = this.kind;
        // Kind 2 handlers cast argument 0 to IconLabel; passing any other object as the receiver
        // fails the cast with ClassCastException before the widget is touched.
        if (kind == 2) {
            switch (this.index) {
                case 0: {
                    // The count check comes before the cast, so a call with no arguments stops at
                    // the check rather than at arguments.get(0); the message string is passed as
                    // written.
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    // doClick pushes nothing; the action runs inside fireAction and its effects
                    // are whatever that method does.
                    iconLabel.fireAction();
                    return 0;
                }
                case 1: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    // The action id is boxed as Integer, unlike getTextColor and getID, which push
                    // Double.
                    arguments.push(new Integer(iconLabel.getActionId()));
                    return 0;
                }
                case 2: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    // getFont and getIcon push the widget's objects directly, so a script sees the
                    // same TextFont or GameImage the widget holds.
                    arguments.push(iconLabel.getFont());
                    return 0;
                }
                case 3: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    arguments.push(iconLabel.getIcon());
                    return 0;
                }
                case 4: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    // getIconRegion pushes nothing: the script passes its own Rect2 as argument 1
                    // and fillIconBounds writes the region into it.
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    Rect2 rect = (Rect2)arguments.get(1);
                    iconLabel.fillIconBounds(rect);
                    return 0;
                }
                case 5: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    arguments.push(iconLabel.getText());
                    return 0;
                }
                case 6: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    // With exactly two arguments the second is a state number narrowed to byte,
                    // e.g. 1.0 becomes 1, and that state's colour is pushed; with one argument, or
                    // with three or more, the normal colour is pushed instead. Either colour is
                    // boxed as Double.
                    if (n == 2) {
                        Double state = (Double)arguments.get(1);
                        arguments.push(new Double(iconLabel.getStateColor(state.byteValue())));
                        return 0;
                    }
                    arguments.push(new Double(iconLabel.getNormalColor()));
                    return 0;
                }
                case 7: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    Double value = (Double)arguments.get(1);
                    // intValue truncates toward zero, so 255.9 reaches setDisabledColor as 255 and
                    // -1.5 as -1.
                    iconLabel.setDisabledColor(value.intValue());
                    return 0;
                }
                case 8: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    // Cases 8 to 12 each cast argument 1 to Boolean and forward it to one
                    // IconLabel setter; names 8 to 12 in buttonMethodNames pair with setNavigable,
                    // setNavDown, setNavLeft, setNavRight and setNavUp in that order.
                    iconLabel.setNavigable(flag);
                    return 0;
                }
                case 9: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    iconLabel.setNavDown(flag);
                    return 0;
                }
                case 10: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    iconLabel.setNavLeft(flag);
                    return 0;
                }
                case 11: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    iconLabel.setNavRight(flag);
                    return 0;
                }
                case 12: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    iconLabel.setNavUp(flag);
                    return 0;
                }
                case 13: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    // Script numbers arrive as Double; this handler and several below take an int.
                    Integer value = new Integer(((Double)arguments.get(1)).intValue());
                    iconLabel.setActionId(value);
                    return 0;
                }
                case 14: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    Integer value = new Integer(((Double)arguments.get(1)).intValue());
                    // setFocusTextColor takes the same Double-to-int narrowing as setEventId
                    // above, e.g. 3.0 becomes 3.
                    iconLabel.setFocusColor(value);
                    return 0;
                }
                case 15: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    TextFont textFont = (TextFont)arguments.get(1);
                    // The font must be a TextFont object, such as one a script obtained from
                    // getFont; a number or string fails the cast.
                    iconLabel.setFont(textFont);
                    return 0;
                }
                case 16: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    Integer value = new Integer(((Double)arguments.get(1)).intValue());
                    // setHorizontalAlignment forwards the truncated number to setHAlign; the
                    // meaning of each value is decided by IconLabel.
                    iconLabel.setHAlign(value);
                    return 0;
                }
                case 17: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    GameImage gameImage = (GameImage)arguments.get(1);
                    // setIcon takes a GameImage in argument 1; any other type fails the cast with
                    // ClassCastException.
                    iconLabel.setIcon(gameImage);
                    return 0;
                }
                case 18: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    String string = (String)arguments.get(1);
                    // setText stores the string as given; no conversion is applied, so a script
                    // number in argument 1 fails the String cast.
                    iconLabel.setText(string);
                    return 0;
                }
                case 19: {
                    // setTextBorderColor needs three arguments: colour, then state. For (label,
                    // 255.0, 2.0) the widget receives setShadowColor(255, 2); the state goes
                    // through byteValue, so 258.0 would arrive as 2.
                    Preconditions.check(n >= 3, "\u53c2\u6570\u4e0d\u8db33\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    Double color = (Double)arguments.get(1);
                    Double state = (Double)arguments.get(2);
                    iconLabel.setShadowColor(color.intValue(), state.byteValue());
                    return 0;
                }
                case 20: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    Double value = (Double)arguments.get(1);
                    // setTextBorderColors sets one colour for all states at once, in contrast to
                    // case 19, which targets a single state.
                    iconLabel.setAllShadowColors(value.intValue());
                    return 0;
                }
                case 21: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    Double value = (Double)arguments.get(1);
                    // setTextColor forwards one int colour; the per-state form is case 22,
                    // setTextColors.
                    iconLabel.setTextColor(value.intValue());
                    return 0;
                }
                case 22: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    Integer value = new Integer(((Double)arguments.get(1)).intValue());
                    // setTextColors passes one colour to setAllStateColors, so every state gets
                    // the same value.
                    iconLabel.setAllStateColors(value);
                    return 0;
                }
                case 23: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    Integer value = new Integer(((Double)arguments.get(1)).intValue());
                    // setTextIconGap, e.g. 4.0 becomes a gap value of 4 passed to setIconGap.
                    iconLabel.setIconGap(value);
                    return 0;
                }
                case 24: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    Double value = (Double)arguments.get(1);
                    // setTextPosition forwards the truncated number to setLayoutMode; valid values
                    // are whatever IconLabel accepts.
                    iconLabel.setLayoutMode(value.intValue());
                    return 0;
                }
                case 25: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    // setTextScrollable forwards its Boolean to setBlinkEnabled.
                    iconLabel.setBlinkEnabled(flag);
                    return 0;
                }
                case 26: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.IconLabel iconLabel = (com.alveza.o.widget.IconLabel)arguments.get(0);
                    Integer value = new Integer(((Double)arguments.get(1)).intValue());
                    // setVerticalAlignment forwards the truncated number to setVAlign, mirroring
                    // case 16 for the horizontal axis.
                    iconLabel.setVAlign(value);
                    return 0;
                }
                case 27: {
                    // setVibratable checks that at least one argument arrived and then returns
                    // without reading or changing anything.
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    return 0;
                }
                case 28: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    // The field is static on IconLabel, so the change applies to every IconLabel,
                    // and argument 0 is never read. A null second argument throws
                    // NullPointerException at booleanValue.
                    com.alveza.o.widget.IconLabel.soundEnabled = ((Boolean)arguments.get(1)).booleanValue();
                    return 0;
                }
            }
        } else if (kind == 4) {
            // Kind 4 handlers cast argument 0 to FormatView and require two arguments each.
            switch (this.index) {
                case 0: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.FormatView formatView = (com.alveza.o.widget.FormatView)arguments.get(0);
                    String string = (String)arguments.get(1);
                    // append adds to the existing text through appendText, while case 1 replaces
                    // it through setText.
                    formatView.appendText(string);
                    return 0;
                }
                case 1: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.FormatView formatView = (com.alveza.o.widget.FormatView)arguments.get(0);
                    String string = (String)arguments.get(1);
                    formatView.setText(string);
                    return 0;
                }
                case 2: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.FormatView formatView = (com.alveza.o.widget.FormatView)arguments.get(0);
                    Double value = (Double)arguments.get(1);
                    // The alignment number is truncated to int, e.g. 1.0 becomes 1, before
                    // setAlignment receives it.
                    formatView.setAlignment(value.intValue());
                    return 0;
                }
            }
        } else if (kind == 6) {
            // Kind 6 handlers cast argument 0 to MenuBar.
            switch (this.index) {
                case 0: {
                    // addItem has two forms chosen by count: exactly two arguments add argument 1
                    // as a Component2 child; any other count passing the check reads text, image
                    // and a numeric value from arguments 1 to 3. For (menu, "Save", image, 4.0)
                    // the call is addItem("Save", image, 4).
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db33\u4e2a");
                    com.alveza.o.widget.MenuBar menuBar = (com.alveza.o.widget.MenuBar)arguments.get(0);
                    if (n == 2) {
                        com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(1);
                        menuBar.addChildItem(component);
                        return 0;
                    }
                    String string = (String)arguments.get(1);
                    GameImage gameImage = (GameImage)arguments.get(2);
                    Double value = (Double)arguments.get(3);
                    menuBar.addItem(string, gameImage, value.intValue());
                    return 0;
                }
                case 1: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.o.widget.MenuBar menuBar = (com.alveza.o.widget.MenuBar)arguments.get(0);
                    // Clears the menu through removeAllItems; only the receiver is needed.
                    menuBar.removeAllItems();
                    return 0;
                }
                case 2: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MenuBar menuBar = (com.alveza.o.widget.MenuBar)arguments.get(0);
                    Double value = (Double)arguments.get(1);
                    // removeItem receives the number truncated to int, e.g. 2.0 becomes 2.
                    menuBar.removeItem(value.intValue());
                    return 0;
                }
                case 3: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MenuBar menuBar = (com.alveza.o.widget.MenuBar)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    // Cases 3 and 5 to 9 each forward a Boolean from argument 1 to one MenuBar
                    // setter; setAutoAddTextPrefix goes to setNumbered.
                    menuBar.setNumbered(flag);
                    return 0;
                }
                case 4: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    // Once two arguments pass the count check this handler always throws
                    // RuntimeException, so scripts calling setConsumeKeyEvents get an error
                    // instead of a setting.
                    throw new RuntimeException("unsupport menu.setConsumeKeyEvents");
                }
                case 5: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MenuBar menuBar = (com.alveza.o.widget.MenuBar)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    // setEnableLeftOrRightsoft forwards to setMnemonicBoth; the next two cases
                    // cover the left and right sides separately.
                    menuBar.setMnemonicBoth(flag);
                    return 0;
                }
                case 6: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MenuBar menuBar = (com.alveza.o.widget.MenuBar)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    menuBar.setMnemonicLeft(flag);
                    return 0;
                }
                case 7: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MenuBar menuBar = (com.alveza.o.widget.MenuBar)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    menuBar.setMnemonicRight(flag);
                    return 0;
                }
                case 8: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MenuBar menuBar = (com.alveza.o.widget.MenuBar)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    // setHideByPointerEvent forwards to setCloseOnAction, and setHideWhenLostFocus
                    // below to setTopLevel.
                    menuBar.setCloseOnAction(flag);
                    return 0;
                }
                case 9: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MenuBar menuBar = (com.alveza.o.widget.MenuBar)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    menuBar.setTopLevel(flag);
                    return 0;
                }
            }
        } else if (kind == 5) {
            // Kind 5 handlers cast argument 0 to OptionDialog and take a string in argument 1.
            switch (this.index) {
                case 0: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.OptionDialog optionDialog = (com.alveza.o.widget.OptionDialog)arguments.get(0);
                    String string = (String)arguments.get(1);
                    // Entry 0 of dialogMethodNames, "setText", forwards the string to setTitle,
                    // while entry 1, "setTitle", goes to setTitleText.
                    optionDialog.setTitle(string);
                    return 0;
                }
                case 1: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.OptionDialog optionDialog = (com.alveza.o.widget.OptionDialog)arguments.get(0);
                    String string = (String)arguments.get(1);
                    optionDialog.setTitleText(string);
                    return 0;
                }
            }
        } else if (kind == 0) {
            // Factory handlers take no receiver and, apart from newButton, read no arguments and
            // skip the count check; each pushes one object.
            switch (this.index) {
                case 0: {
                    // newContainer pushes a fresh ComponentContainer with no children; add and
                    // setLayout are then called on it through containerDispatch.
                    arguments.push(new com.alveza.ui.ComponentContainer());
                    return 0;
                }
                case 1: {
                    com.alveza.o.widget.IconLabel iconLabel = new com.alveza.o.widget.IconLabel();
                    // newButton uses exactly one argument as the initial text, e.g.
                    // uilib.newButton("OK"); with no arguments or with several, the IconLabel
                    // keeps the text its constructor gives it.
                    if (n == 1) {
                        String string = (String)arguments.get(0);
                        iconLabel.setText(string);
                    }
                    arguments.push(iconLabel);
                    return 0;
                }
                case 2: {
                    // The text field comes from the static create method rather than a
                    // constructor, unlike the other widgets here.
                    arguments.push(com.alveza.o.widget.MultiTapTextField.create());
                    return 0;
                }
                case 3: {
                    arguments.push(new com.alveza.o.widget.FormatView());
                    return 0;
                }
                case 4: {
                    arguments.push(new com.alveza.o.widget.OptionDialog());
                    return 0;
                }
                case 5: {
                    // The MenuBar receives a byte argument of 0; other MenuBar settings are made
                    // afterwards through the kind 6 handlers.
                    arguments.push(new com.alveza.o.widget.MenuBar((byte) 0));
                    return 0;
                }
                case 6: {
                    arguments.push(new com.alveza.o.widget.PopupPanel());
                    return 0;
                }
                case 7: {
                    arguments.push(new com.alveza.o.widget.ScrollPane());
                    return 0;
                }
                case 8: {
                    arguments.push(new com.alveza.o.widget.SliderPanel());
                    return 0;
                }
                case 9: {
                    arguments.push(new com.alveza.o.widget.TabbedPanel());
                    return 0;
                }
                case 10: {
                    arguments.push(new com.alveza.o.widget.DropdownBox());
                    return 0;
                }
                case 11: {
                    // Cases 11 to 14 push new layout managers; a script passes one to a
                    // container's setLayout, which casts it to ContainerHandler.
                    arguments.push(new com.alveza.layout.managers.BorderLayout());
                    return 0;
                }
                case 12: {
                    arguments.push(new com.alveza.layout.managers.GridLayout());
                    return 0;
                }
                case 13: {
                    arguments.push(new com.alveza.layout.managers.FlowLayout());
                    return 0;
                }
                case 14: {
                    arguments.push(new com.alveza.layout.managers.BoxLayout());
                    return 0;
                }
                case 15: {
                    // getRoot is the only factory that builds nothing itself: it pushes whatever
                    // ModeManager.getRootContainer returns.
                    arguments.push(com.alveza.ui.ModeManager.getRootContainer());
                    return 0;
                }
            }
        } else if (kind == 3) {
            // Kind 3 handlers cast argument 0 to MultiTapTextField.
            switch (this.index) {
                case 0: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MultiTapTextField multiTapTextField = (com.alveza.o.widget.MultiTapTextField)arguments.get(0);
                    String string = (String)arguments.get(1);
                    // setCursor passes a string, not a number, on to setCursorString.
                    multiTapTextField.setCursorString(string);
                    return 0;
                }
                case 1: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MultiTapTextField multiTapTextField = (com.alveza.o.widget.MultiTapTextField)arguments.get(0);
                    Double value = (Double)arguments.get(1);
                    // setCursorColor forwards the truncated colour to setModeColor.
                    multiTapTextField.setModeColor(value.intValue());
                    return 0;
                }
                case 2: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MultiTapTextField multiTapTextField = (com.alveza.o.widget.MultiTapTextField)arguments.get(0);
                    Double value = (Double)arguments.get(1);
                    // setCursorIndex truncates the index, e.g. 3.9 becomes 3, and passes it to
                    // setCursorPos.
                    multiTapTextField.setCursorPos(value.intValue());
                    return 0;
                }
                case 3: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MultiTapTextField multiTapTextField = (com.alveza.o.widget.MultiTapTextField)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    // Cases 3 to 7 map the five border names in order to setDecorations,
                    // setShowAbove, setShowBelow, setShowLeft and setShowRight, each taking the
                    // Boolean in argument 1.
                    multiTapTextField.setDecorations(flag);
                    return 0;
                }
                case 4: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MultiTapTextField multiTapTextField = (com.alveza.o.widget.MultiTapTextField)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    multiTapTextField.setShowAbove(flag);
                    return 0;
                }
                case 5: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MultiTapTextField multiTapTextField = (com.alveza.o.widget.MultiTapTextField)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    multiTapTextField.setShowBelow(flag);
                    return 0;
                }
                case 6: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MultiTapTextField multiTapTextField = (com.alveza.o.widget.MultiTapTextField)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    multiTapTextField.setShowLeft(flag);
                    return 0;
                }
                case 7: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MultiTapTextField multiTapTextField = (com.alveza.o.widget.MultiTapTextField)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    multiTapTextField.setShowRight(flag);
                    return 0;
                }
                case 8: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MultiTapTextField multiTapTextField = (com.alveza.o.widget.MultiTapTextField)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    // setEditable forwards the Boolean unchanged; the field's handling of input
                    // when false is decided by MultiTapTextField.
                    multiTapTextField.setEditable(flag);
                    return 0;
                }
                case 9: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MultiTapTextField multiTapTextField = (com.alveza.o.widget.MultiTapTextField)arguments.get(0);
                    Double value = (Double)arguments.get(1);
                    // setMaxLength truncates, e.g. 12.0 becomes 12; a limit of 0 or below is
                    // passed on unchanged.
                    multiTapTextField.setMaxLength(value.intValue());
                    return 0;
                }
                case 10: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MultiTapTextField multiTapTextField = (com.alveza.o.widget.MultiTapTextField)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    // setPassword forwards its Boolean to setPasswordMode; the character shown is
                    // set separately by case 11.
                    multiTapTextField.setPasswordMode(flag);
                    return 0;
                }
                case 11: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MultiTapTextField multiTapTextField = (com.alveza.o.widget.MultiTapTextField)arguments.get(0);
                    String string = (String)arguments.get(1);
                    // Only the first character is used, so "*" and "*#" both give '*'; an empty
                    // string throws StringIndexOutOfBoundsException from charAt(0).
                    multiTapTextField.setMaskChar(string.charAt(0));
                    return 0;
                }
                case 12: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MultiTapTextField multiTapTextField = (com.alveza.o.widget.MultiTapTextField)arguments.get(0);
                    String string = (String)arguments.get(1);
                    // setText on the text field replaces its content with the string as given.
                    multiTapTextField.setText(string);
                    return 0;
                }
                case 13: {
                    // setTextBorderColor needs colour and state: (field, 255.0, 1.0) becomes
                    // setBackgroundColorAt(255, 1), with the state narrowed through byteValue.
                    Preconditions.check(n >= 3, "\u53c2\u6570\u4e0d\u8db33\u4e2a");
                    com.alveza.o.widget.MultiTapTextField multiTapTextField = (com.alveza.o.widget.MultiTapTextField)arguments.get(0);
                    Double color = (Double)arguments.get(1);
                    Double state = (Double)arguments.get(2);
                    multiTapTextField.setBackgroundColorAt(color.intValue(), state.byteValue());
                    return 0;
                }
                case 14: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MultiTapTextField multiTapTextField = (com.alveza.o.widget.MultiTapTextField)arguments.get(0);
                    Integer value = new Integer(((Double)arguments.get(1)).intValue());
                    // setTextBorderColors passes a single truncated colour to setBorderColor.
                    multiTapTextField.setBorderColor(value);
                    return 0;
                }
                case 15: {
                    Preconditions.check(n >= 3, "\u53c2\u6570\u4e0d\u8db33\u4e2a");
                    com.alveza.o.widget.MultiTapTextField multiTapTextField = (com.alveza.o.widget.MultiTapTextField)arguments.get(0);
                    // The colour and the state arrive as Double, like every script number.
                    Integer color = new Integer(((Double)arguments.get(1)).intValue());
                    Integer state = new Integer(((Double)arguments.get(2)).intValue());
                    // The state is narrowed twice, Double to int and int to byte, so 258.0 becomes
                    // 258 and then 2.
                    multiTapTextField.setForegroundColorAt(color, state.byteValue());
                    return 0;
                }
                case 16: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.o.widget.MultiTapTextField multiTapTextField = (com.alveza.o.widget.MultiTapTextField)arguments.get(0);
                    Integer value = new Integer(((Double)arguments.get(1)).intValue());
                    // setTextColors passes one truncated colour to setForegroundColors, the
                    // all-states counterpart of case 15.
                    multiTapTextField.setForegroundColors(value);
                    return 0;
                }
            }
        } else if (kind == 1) {
            // Kind 1 handlers cast argument 0 to Component2 and, through the chained tables, are
            // meant to serve every widget class.
            switch (this.index) {
                case 0: {
                    // setPainter acts only when exactly three arguments arrive: the third is a
                    // state byte and the painter goes to setNormalOverlay. With any other count
                    // the handler returns without changing the component.
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    TipRenderer tipRenderer = (TipRenderer)arguments.get(1);
                    if (n == 3) {
                        Double state = (Double)arguments.get(2);
                        component.setNormalOverlay(tipRenderer, state.byteValue());
                        return 0;
                    }
                    return 0;
                }
                case 1: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    TipRenderer tipRenderer = (TipRenderer)arguments.get(1);
                    // setPainters has no state argument and passes the painter to
                    // setDefaultOverlay.
                    component.setDefaultOverlay(tipRenderer);
                    return 0;
                }
                case 2: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    TipRenderer tipRenderer = (TipRenderer)arguments.get(1);
                    // setBackgroundPainter, like setPainter, changes the component only with
                    // exactly three arguments, calling setHoverOverlay with the state byte.
                    if (n == 3) {
                        Double state = (Double)arguments.get(2);
                        component.setHoverOverlay(tipRenderer, state.byteValue());
                        return 0;
                    }
                    return 0;
                }
                case 3: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    TipRenderer tipRenderer = (TipRenderer)arguments.get(1);
                    // setBackgroundPainters passes one painter to setAllOverlays.
                    component.setAllOverlays(tipRenderer);
                    return 0;
                }
                case 4: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    TipRenderer tipRenderer = (TipRenderer)arguments.get(1);
                    // setBorderPainter also needs exactly three arguments, then calls
                    // setStateBorder with the state byte.
                    if (n == 3) {
                        Double state = (Double)arguments.get(2);
                        component.setStateBorder(tipRenderer, state.byteValue());
                        return 0;
                    }
                    return 0;
                }
                case 5: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    TipRenderer tipRenderer = (TipRenderer)arguments.get(1);
                    // setBorderPainters passes the painter to setBorder with no state.
                    component.setBorder(tipRenderer);
                    return 0;
                }
                case 6: {
                    // After the count check this handler reads the arguments without keeping them
                    // and then always throws RuntimeException, so setInsets cannot be used from
                    // scripts.
                    Preconditions.check(n >= 4, "\u53c2\u6570\u4e0d\u8db34\u4e2a");
                    arguments.get(0);
                    arguments.get(1);
                    arguments.get(2);
                    arguments.get(3);
                    arguments.get(4);
                    throw new RuntimeException("\u4e0d\u652f\u6301setinsets");
                }
                case 7: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    // setOpaque forwards its Boolean to setPinned.
                    component.setPinned(flag);
                    return 0;
                }
                case 8: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    // setEnable forwards its Boolean to setEnabled.
                    component.setEnabled(flag);
                    return 0;
                }
                case 9: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    // isEnable pushes the result of isVisible, boxed as Boolean.
                    arguments.push(new Boolean(component.isVisible()));
                    return 0;
                }
                case 10: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    // With exactly one argument the size object is pushed; with more, the size is
                    // copied into the caller's ShortPoint in argument 1 and nothing is pushed.
                    if (n == 1) {
                        arguments.push(component.getSize());
                        return 0;
                    }
                    ShortPoint shortPoint = (ShortPoint)arguments.get(1);
                    component.getSizeInto(shortPoint);
                    return 0;
                }
                case 11: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db33\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    // Two forms chosen by count: exactly two arguments take a ShortPoint; three or
                    // more take width and height numbers, so (c, 120.0, 40.5) becomes setSize(120,
                    // 40).
                    if (n == 2) {
                        ShortPoint shortPoint = (ShortPoint)arguments.get(1);
                        component.setSize(shortPoint);
                        return 0;
                    }
                    Double width = (Double)arguments.get(1);
                    Double height = (Double)arguments.get(2);
                    component.setSize(width.intValue(), height.intValue());
                    return 0;
                }
                case 12: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    // Same pattern as getSize: one argument pushes the preferred size, two fill
                    // the caller's ShortPoint.
                    if (n == 1) {
                        arguments.push(component.getPreferredSize());
                        return 0;
                    }
                    ShortPoint shortPoint = (ShortPoint)arguments.get(1);
                    component.getPreferredSizeInto(shortPoint);
                    return 0;
                }
                case 13: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    ShortPoint shortPoint = (ShortPoint)arguments.get(1);
                    // setPreferredSize takes only the ShortPoint form and forwards it to
                    // fillPreferredSize.
                    component.fillPreferredSize(shortPoint);
                    return 0;
                }
                case 14: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    // One argument pushes the result of getPosition(); two pass the caller's
                    // Point2 to getPosition(point) and push nothing.
                    if (n == 1) {
                        arguments.push(component.getPosition());
                        return 0;
                    }
                    Point2 point = (Point2)arguments.get(1);
                    component.getPosition(point);
                    return 0;
                }
                case 15: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    // Exactly two arguments take a Point2; three or more take x and y numbers, so
                    // (c, 10.7, -3.2) becomes setPos(10, -3).
                    if (n == 2) {
                        Point2 point = (Point2)arguments.get(1);
                        component.setPos(point);
                        return 0;
                    }
                    Double x = (Double)arguments.get(1);
                    Double y = (Double)arguments.get(2);
                    component.setPos(x.intValue(), y.intValue());
                    return 0;
                }
                case 16: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    // The focus-owner flag is pushed as a Boolean object for the script to read.
                    arguments.push(new Boolean(component.isFocusOwner()));
                    return 0;
                }
                case 17: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    // setFocusable forwards its Boolean; isFocusable, the next case, reads the
                    // same state back.
                    component.setFocusable(flag);
                    return 0;
                }
                case 18: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    arguments.push(new Boolean(component.isFocusable()));
                    return 0;
                }
                case 19: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    // reqestFocus calls isFocusedVisible and discards its result, pushing nothing.
                    component.isFocusedVisible();
                    return 0;
                }
                case 20: {
                    // Unlike the other handlers, getID requires exactly one argument, and its id
                    // is pushed as a Double, e.g. 7 becomes 7.0.
                    Preconditions.check(n == 1, "\u9700\u8981\u4e00\u4e2a\u53c2\u6570");
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(0);
                    arguments.push(new Double(component.getComponentId()));
                    return 1;
                }
            }
        } else if (kind == 16) {
            // Kind 16 handlers cast argument 0 to ComponentContainer.
            switch (this.index) {
                case 0: {
                    // add picks its form by count: two arguments append; three insert at a numeric
                    // position, e.g. (c, b, 0.0) inserts b first, or pass any non-number as a
                    // constraint; four take a position and then a constraint. With five or more
                    // arguments nothing is added.
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.ui.ComponentContainer componentContainer = (com.alveza.ui.ComponentContainer)arguments.get(0);
                    com.alveza.ui.Component2 component = (com.alveza.ui.Component2)arguments.get(1);
                    if (n == 2) {
                        componentContainer.addChild(component);
                        return 0;
                    }
                    if (n == 3) {
                        Object object = arguments.get(2);
                        if (object instanceof Double) {
                            Double position = (Double)object;
                            componentContainer.insertChild(component, position.intValue());
                            return 0;
                        }
                        componentContainer.addChildWithConstraint(component, object);
                        return 0;
                    }
                    if (n == 4) {
                        Double position = (Double)arguments.get(2);
                        Object object = arguments.get(3);
                        componentContainer.addChildAt(component, position.intValue(), object);
                        return 0;
                    }
                    return 0;
                }
                case 1: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.ui.ComponentContainer componentContainer = (com.alveza.ui.ComponentContainer)arguments.get(0);
                    // doLayout calls notifyHandler; the layout work itself belongs to the
                    // container's handler.
                    componentContainer.notifyHandler();
                    return 0;
                }
                case 2: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.ui.ComponentContainer componentContainer = (com.alveza.ui.ComponentContainer)arguments.get(0);
                    // The position arrives as a Double.
                    // The same applies to getComponentAt and remove below.
                    Integer position = new Integer(((Double)arguments.get(1)).intValue());
                    // A position of 2.9 reaches getChild as 2; the child found there is pushed.
                    arguments.push(componentContainer.getChild(position.intValue()));
                    return 0;
                }
                case 3: {
                    Preconditions.check(n >= 3, "\u53c2\u6570\u4e0d\u8db33\u4e2a");
                    com.alveza.ui.ComponentContainer componentContainer = (com.alveza.ui.ComponentContainer)arguments.get(0);
                    Integer x = new Integer(((Double)arguments.get(1)).intValue());
                    Integer y = new Integer(((Double)arguments.get(2)).intValue());
                    // getComponentAt truncates both coordinates and pushes what findChildAt
                    // returns for that point.
                    arguments.push(componentContainer.findChildAt(x.intValue(), y.intValue()));
                    return 0;
                }
                case 4: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.ui.ComponentContainer componentContainer = (com.alveza.ui.ComponentContainer)arguments.get(0);
                    Integer position = new Integer(((Double)arguments.get(1)).intValue());
                    // remove works by position, not by object: the truncated number goes to
                    // removeChildAt.
                    componentContainer.removeChildAt(position.intValue());
                    return 0;
                }
                case 5: {
                    Preconditions.check(n > 0, "\u53c2\u6570\u4e0d\u8db31\u4e2a");
                    com.alveza.ui.ComponentContainer componentContainer = (com.alveza.ui.ComponentContainer)arguments.get(0);
                    // removeAll needs only the receiver and clears every child through
                    // removeAllChildren.
                    componentContainer.removeAllChildren();
                    return 0;
                }
                case 6: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.ui.ComponentContainer componentContainer = (com.alveza.ui.ComponentContainer)arguments.get(0);
                    AttachListener attachListener = (AttachListener)arguments.get(1);
                    // The listener must be an AttachListener object; other types fail the cast.
                    componentContainer.removeAttachListener(attachListener);
                    return 0;
                }
                case 7: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.ui.ComponentContainer componentContainer = (com.alveza.ui.ComponentContainer)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    // setCanMoveFocus forwards to setLayoutEnabled; a null second argument throws
                    // NullPointerException at booleanValue, as in setFocusCycleRoot below.
                    componentContainer.setLayoutEnabled(flag.booleanValue());
                    return 0;
                }
                case 8: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.ui.ComponentContainer componentContainer = (com.alveza.ui.ComponentContainer)arguments.get(0);
                    Boolean flag = (Boolean)arguments.get(1);
                    // setFocusCycleRoot forwards its Boolean to setLocked.
                    componentContainer.setLocked(flag.booleanValue());
                    return 0;
                }
                case 9: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.ui.ComponentContainer componentContainer = (com.alveza.ui.ComponentContainer)arguments.get(0);
                    // The layout argument is cast to com.alveza.ui.ContainerHandler, the same class name that
                    // register binds to rootDispatch.
                    com.alveza.ui.ContainerHandler layout = (com.alveza.ui.ContainerHandler)arguments.get(1);
                    componentContainer.setContainerHandler(layout);
                    return 0;
                }
                case 10: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.ui.ComponentContainer componentContainer = (com.alveza.ui.ComponentContainer)arguments.get(0);
                    // The key set arrives as a Double.
                    Long keys = new Long(((Double)arguments.get(1)).longValue());
                    // longValue keeps integers exact up to 2^53, beyond intValue's range, so flag
                    // bits above bit 31 survive, e.g. 4294967296.0 becomes 4294967296L.
                    componentContainer.setStyleFlags(keys.longValue());
                    return 0;
                }
                case 11: {
                    Preconditions.check(n >= 2, "\u53c2\u6570\u4e0d\u8db32\u4e2a");
                    com.alveza.ui.ComponentContainer componentContainer = (com.alveza.ui.ComponentContainer)arguments.get(0);
                    Long keys = new Long(((Double)arguments.get(1)).longValue());
                    // setTurnPrevFocusKeys uses the same Double-to-long conversion and passes the
                    // result to setLayoutFlags.
                    componentContainer.setLayoutFlags(keys.longValue());
                    return 0;
                }
            }
        }
        // Reached when the kind has no branch above (7 through 15 and 17) or the index matches no
        // case; such calls read nothing and report no results.
        return 0;
    }
}
