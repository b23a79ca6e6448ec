/*
 * Drives a small widget tree through the UI runtime under Robolectric: layout managers placing
 * children inside frame insets, hit-testing and action bubbling through ModeManager's press and
 * release, modal input blocking, the mode stack, painting through a hook, rich-text links and
 * script calls on a dialog. engine() sets up the shared engine, input manager and fonts once for
 * the class. Each test hangs its panels on the root container and records them in added, and
 * clearClass-level cleanup in clearRoot takes them off and clears focus after the test. Panels use
 * screen coordinates, so the clicks add each panel's origin to the widget's offset.
 */
package com.alveza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.alveza.EngineListener;
import com.alveza.android.graphics.AndroidFont;
import com.alveza.android.graphics.CanvasGraphics;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GraphicsContext;
import com.alveza.engine.TextFont;
import com.alveza.i.script.ComponentInvoker;
import com.alveza.layout.listeners.PaintListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.lua.runtime.Arguments;
import com.alveza.lua.runtime.Function;
import com.alveza.lua.vm.Context2;
import com.alveza.o.widget.FormatView;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.OptionDialog;
import com.alveza.util.ShortPoint;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.LuaValue;
import org.robolectric.RobolectricTestRunner;

/** Layout, hit-testing, action routing and painting on a small widget tree (UI runtime). */
@RunWith(RobolectricTestRunner.class)
public class WidgetTreeTest {

    /** The screen the UI root is sized to. */
    static final class Screen extends GameEngine {
        /**
         * Stores the screen size in the engine's fields and registers itself as the engine
         * instance, so the root container is sized to 480 by 320.
         */
        Screen(int w, int h) {
            width = w;
            height = h;
            setInstance(this);
        }

        /**
         * Left empty because the tests drive layout, input and painting directly and no frame loop
         * runs.
         */
        @Override
        protected void onFrame(int w, int h) {
        }
    }

    /** Records the actions it receives and answers with a fixed result. */
    static final class Recorder implements EngineListener {
        /**
         * Each entry is the source label's text and the action id, joined by a colon, for example
         * "ok:7".
         */
        final List<String> seen = new ArrayList<String>();
        final boolean consume;

        /**
         * consume is what onEngineEvent returns. True stops the action at this listener. False
         * lets it climb to the parent's listener.
         */
        Recorder(boolean consume) {
            this.consume = consume;
        }

        @Override
        public boolean onEngineEvent(Object source, int id) {
            // The cast assumes every event comes from an IconLabel. Any other source would throw
            // here.
            seen.add(((IconLabel) source).getText() + ":" + id);
            return consume;
        }
    }

    /** A custom widget that only paints through the paint hook. */
    static final class Probe extends Component2 {
        /**
         * Counts calls to paintChild, so a test can check whether the root's paint pass reached
         * this widget.
         */
        int painted;

        Probe() {
            super(0);
        }

        @Override
        public void paintChild(Component2 c, GraphicsContext g) {
            painted++;
        }
    }

    private final List<Component2> added = new ArrayList<Component2>();

    @BeforeClass
    public static void engine() {
        // Each step below guards shared static state. The screen is created only if no engine
        // exists, and the fonts are set only if another test left the default style null. Sound is
        // switched off for labels.
        AndroidFont.initClassRef();
        // Text fields ask the host's input manager for their dispatcher when first loaded.
        com.alveza.android.input.InputManager.register(new com.alveza.android.input.InputManager());
        if (GameEngine.getInstance() == null)
            new Screen(480, 320);
        // Another test may have loaded GraphicsContext before the font factory was set.
        if (Component2.defaultStyle == null) {
            TextFont font = TextFont.createStyled("system", 0);
            Component2.defaultStyle = font;
            IconLabel.defaultFont = font;
            MultiTapTextField.defaultFont = font;
            FormatView.defaultStyle2 = font;
        }
        IconLabel.soundEnabled = false;
    }

    @After
    public void clearRoot() {
        // Removing each recorded panel from the root keeps earlier panels from catching clicks in
        // later tests. Clearing the focused component keeps a text field or rich-text view focused
        // by one test from taking the first tap of the next.
        for (Component2 c : added)
            ModeManager.getRootContainer().removeChild(c);
        ModeManager.setFocusedComponent(null);
    }

    /**
     * Only the preferred size is set. Position and final size come from the parent's layout
     * manager.
     */
    private static Component2 sized(int w, int h) {
        Component2 c = new Component2(0);
        c.fillPreferredSize(new ShortPoint(w, h));
        return c;
    }

    private static IconLabel button(String text, int action, int x, int y, int w, int h) {
        IconLabel l = new IconLabel(text);
        l.setActionId(action);
        // Bounds are relative to the parent panel.
        l.setBounds(x, y, w, h);
        return l;
    }

    private ComponentContainer panel(int x, int y, int w, int h) {
        ComponentContainer p = new ComponentContainer();
        p.setBounds(x, y, w, h);
        // The panel goes straight onto the root container, so its bounds are screen coordinates.
        ModeManager.getRootContainer().addChild(p);
        added.add(p);
        return p;
    }

    private static boolean click(int x, int y) {
        boolean pressed = ModeManager.handleMousePress(x, y);
        // The release is the left operand of the &&, so it always runs, even when the press found
        // nothing. The helper is true only when both steps report the event as handled.
        return ModeManager.handleMouseRelease(x, y) && pressed;
    }

    @Test
    public void borderAndBoxLayoutsPlaceChildrenInsideTheFrameInsets() {
        ComponentContainer root = new ComponentContainer();
        root.setContainerHandler(new BorderLayout());
        // Frame(top, left, bottom, right)
        root.setBorder(new Frame(2, 3, 4, 5));
        Component2 north = sized(100, 20);
        Component2 south = sized(100, 15);
        ComponentContainer list = new ComponentContainer();
        BoxLayout box = new BoxLayout();
        box.setGap(5);
        list.setContainerHandler(box);
        Component2 first = sized(30, 10);
        Component2 row = sized(0, 12);         // a list row with no width of its own
        list.addChild(first);
        list.addChild(row);
        root.addChildWithConstraint(north, "NORTH");
        root.addChildWithConstraint(south, "SOUTH");
        root.addChildWithConstraint(list, "CENTER");
        root.setSize(200, 100);

        // The accessors report the Frame values crosswise: getBorderTop gives the second value (3)
        // and getBorderLeft the first (2). The positions below show children placed 3 px in from
        // the left and 2 px down from the top, with 5 px kept on the right and 4 px at the bottom.
        assertEquals(3, root.getBorderTop());
        assertEquals(2, root.getBorderLeft());
        assertEquals(3, north.getPosX());
        assertEquals(2, north.getPosY());
        // Width is 200 - 3 - 5 = 192. South sits at 100 - 4 - 15 = 81. The centre list starts
        // under north at 2 + 20 = 22 and fills the rest down to south, 81 - 22 = 59 px.
        assertEquals(192, north.getWidth());
        assertEquals(81, south.getPosY());
        assertEquals(22, list.getPosY());
        assertEquals(59, list.getHeight());
        // The box stacks the children with the gap between them, each at its preferred width...
        assertEquals(0, first.getPosY());
        // The first child is 10 px high and the gap is 5 px, so the second child starts at 15.
        assertEquals(15, row.getPosY());
        assertEquals(0, row.getWidth());
        // ...or, filling, at the list's width.
        box.setFill(true);
        list.notifyHandler();
        // With fill on, the row takes the list's width, which is the centre width of 192.
        assertEquals(192, row.getWidth());

        // A south part taller than the room left under the north one gets that room, so a scroll pane in it scrolls.
        south.fillPreferredSize(new ShortPoint(100, 150));
        root.notifyHandler();
        // North ends at 22 and the bottom inset begins at 96, so south gets 96 - 22 = 74 px and
        // moves up to y 22 instead of its preferred 150 px.
        assertEquals(22, south.getPosY());
        assertEquals(74, south.getHeight());
    }

    @Test
    public void aClickReachesTheTopmostLabelAndItsActionBubblesToTheFirstListenerThatTakesIt() {
        ComponentContainer p = panel(50, 40, 200, 100);
        IconLabel ok = button("ok", 7, 10, 10, 80, 30);
        IconLabel over = button("over", 8, 60, 10, 80, 30);
        p.addChild(ok);
        // Index 0 is painted last and hit first.
        p.insertChild(over, 0);
        Recorder outer = new Recorder(true);
        p.setListener(outer);

        // The point at panel offset (20, 20) lies only inside ok, which spans x 10 to 90. The
        // point at offset (70, 20) lies inside both labels, and over wins because it sits at index
        // 0. Both clicks return true because the panel's listener consumes the action.
        assertTrue(click(50 + 20, 40 + 20));
        assertTrue(click(50 + 70, 40 + 20));
        assertEquals("[ok:7, over:8]", outer.seen.toString());

        // A listener on the label that does not take the action lets it climb to the panel's.
        Recorder inner = new Recorder(false);
        ok.setListener(inner);
        click(50 + 20, 40 + 20);
        assertEquals("[ok:7]", inner.seen.toString());
        // The label's own listener saw the action and returned false, so the panel's listener also
        // recorded it, making its third entry.
        assertEquals(3, outer.seen.size());

        // One that takes it stops it there.
        ok.removeListener(inner);
        ok.setListener(new Recorder(true));
        click(50 + 20, 40 + 20);
        assertEquals(3, outer.seen.size());
    }

    @Test
    public void releasingOutsideThePressedLabelFiresNothingAndAMissHitsNoLabel() {
        ComponentContainer p = panel(50, 40, 200, 100);
        IconLabel ok = button("ok", 7, 10, 10, 80, 30);
        p.addChild(ok);
        Recorder outer = new Recorder(true);
        p.setListener(outer);

        ModeManager.handleMousePress(50 + 20, 40 + 20);
        // The press lands on ok, but the release is at offset (150, 90), inside the panel and
        // outside ok. The click that follows hits no label, so no action reaches the listener.
        ModeManager.handleMouseRelease(50 + 150, 40 + 90);
        click(50 + 150, 40 + 90);
        assertTrue(outer.seen.isEmpty());
    }

    @Test
    public void aModalPopupTakesEveryPressWhileTheTreeBelowGetsNone() {
        ComponentContainer p = panel(0, 0, 480, 320);
        IconLabel below = button("below", 1, 0, 0, 100, 40);
        p.addChild(below);
        Recorder outer = new Recorder(true);
        p.setListener(outer);

        ComponentContainer modal = panel(200, 200, 50, 50);
        // The panel is added to the root first so it is on screen, and setBlocksInput makes it
        // take presses that fall outside its own bounds.
        modal.setBlocksInput(true);
        ModeManager.addModeComponent(modal);
        try {
            assertSame(modal, ModeManager.getActiveDialog());
            // Outside the modal the press is consumed and the label below is not hit.
            assertTrue(click(10, 10));
            assertTrue(outer.seen.isEmpty());
        } finally {
            ModeManager.removeModeComponent(modal);
        }
        // Once the modal is removed in finally, the same point reaches the label below.
        assertTrue(click(10, 10));
        assertEquals("[below:1]", outer.seen.toString());
    }

    @Test
    public void whenTheTopModeIsNoLongerShownTheShowingModeBelowItBecomesActive() {
        ComponentContainer lower = panel(0, 0, 100, 100);
        ComponentContainer middle = panel(100, 0, 100, 100);
        ComponentContainer holder = panel(200, 0, 100, 100);
        ComponentContainer top = new ComponentContainer();
        holder.addChild(top);
        ModeManager.addModeComponent(lower);
        ModeManager.addModeComponent(middle);
        ModeManager.addModeComponent(top);
        try {
            // Disabling holder takes top off screen with it. Removing middle makes the manager
            // look at the stack again and skip the top mode, which is no longer showing, so lower,
            // the showing mode below it, becomes active.
            holder.setEnabled(false);                 // the top mode goes off screen with its holder
            ModeManager.removeModeComponent(middle);  // the manager looks at the stack again
            assertSame(lower, ModeManager.getActiveDialog());
        } finally {
            ModeManager.removeModeComponent(lower);
        }
    }

    @Test
    public void customWidgetsPaintThroughTheHookAndHiddenOnesAreSkipped() {
        ComponentContainer p = panel(10, 10, 100, 100);
        Probe shown = new Probe();
        Probe hidden = new Probe();
        shown.setBounds(0, 0, 20, 20);
        hidden.setBounds(30, 0, 20, 20);
        hidden.setEnabled(false);
        p.addChild(shown);
        p.addChild(hidden);

        Bitmap bitmap = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        // One paint pass from the root, through a bitmap-backed canvas, is enough: the enabled
        // probe is painted once and the disabled one is skipped. The last assertion shows that
        // setEnabled(false) also makes isVisible false.
        ModeManager.getRootContainer().onPaint(new CanvasGraphics(new Canvas(bitmap)));
        assertEquals(1, shown.painted);
        assertEquals(0, hidden.painted);
        assertFalse(hidden.isVisible());
    }

    /** Fixed metrics (6 px per character, 12 px high), so the layout does not depend on the platform. */
    static final class FixedFont extends TextFont {
        protected void load(String name) {
        }

        protected void loadSized(String name, int size) {
        }

        protected void loadStyled(String face, int style) {
        }

        public Object getNativeFont() {
            return null;
        }

        /**
         * With fixed metrics, the preferred sizes below depend only on the text: 6 px per
         * character and 12 px per line.
         */
        public int charWidth(char c) {
            return 6;
        }

        public int stringWidth(String s) {
            return 6 * s.length();
        }

        public int getHeight() {
            return 12;
        }

        public int getAscent() {
            return 10;
        }

        public void drawString(GraphicsContext gc, String s, int x, int y) {
        }
    }

    /** Records link events of a FormatView. */
    static final class Links implements PaintListener {
        final List<String> seen = new ArrayList<String>();

        /**
         * The entries are labelled by the text each method adds, not by the method's name:
         * drawHover records "long:" and drawDisabled records "click:".
         */
        public void drawNormal(FormatView v, int x, int y, String text) {
            seen.add("normal:" + text);
        }

        public void drawHover(FormatView v, int x, int y, String text) {
            seen.add("long:" + text);
        }

        public void drawPressed(FormatView v, int x, int y, String text) {
            seen.add("pressed:" + text);
        }

        public void drawDisabled(FormatView v, int x, int y, String text) {
            seen.add("click:" + text);
        }
    }

    @Test
    public void aLinkInRichTextIsSelectedByTheFirstTapAndClickedByTheSecond() {
        ComponentContainer p = panel(20, 20, 300, 100);
        FormatView view = new FormatView();
        view.setFont(new FixedFont());
        Links links = new Links();
        view.addListener(links);
        MarkupBuilder markup = new MarkupBuilder();
        // Builds one link whose key is "item1:5" around the text Sword. The built markup becomes
        // the view's text.
        markup.appendLink("item1:5");
        markup.appendObject("Sword");
        markup.appendLinkEnd();
        view.setText(markup.build());
        ShortPoint size = view.getPreferredSize();
        // The view is given exactly its preferred size, so the tap at half of cellX and cellY
        // lands on the link.
        view.setBounds(0, 0, size.cellX, size.cellY);
        p.addChild(view);

        // The first tap focuses the view and selects the link, the second one activates it.
        click(20 + size.cellX / 2, 20 + size.cellY / 2);
        assertTrue(links.seen.isEmpty());
        click(20 + size.cellX / 2, 20 + size.cellY / 2);
        // Only the second tap produces events: drawPressed, then drawDisabled, each with the link
        // key.
        assertEquals("[pressed:item1:5, click:item1:5]", links.seen.toString());
    }

    @Test
    public void eachLineOfRichTextStandsUnderTheOneBefore() {
        FormatView two = new FormatView();
        two.setFont(new FixedFont());
        two.setText("one\ntwo");
        FormatView three = new FormatView();
        three.setFont(new FixedFont());
        three.setText("one\ntwo\nthree");
        // One more line is one more row of the 12 px font.
        assertEquals(two.getPreferredSize().cellY + 12, three.getPreferredSize().cellY);
    }

    @Test
    public void aScriptSetsTheTitleAndTheTextOfADialog() {
        // register fills dialogDispatch, the table of script functions looked up below by name.
        ComponentInvoker.register(new Context2());
        OptionDialog dialog = new OptionDialog();
        for (String[] call : new String[][] {{"setTitle", "Shop"}, {"setText", "Buy?"}})
            ((Function) ComponentInvoker.dialogDispatch.rawGet(call[0])).invoke(
                    new Arguments(null, LuaValue.varargsOf(LuaValue.userdataOf(dialog), LuaValue.valueOf(call[1]))), 2);
        // setTitle sets the title label to Shop and setText sets the selected option's text to
        // Buy?.
        assertEquals("Shop Buy?", dialog.getTitleLabel().getText() + " " + dialog.getSelectedOption().getText());
    }
}
