/*
 * Builds one fixed skin of sprite overlays, frames, line borders and colors, then hands these
 * objects to UI components picked by their numeric component id. loadResources fills the fields
 * that applyStyle, resetStyle and clearStyle read, so it has to run before any of them. applyStyle
 * mostly sets overlays and pinning, resetStyle only sets borders, and clearStyle sets colors,
 * icons, sizes, paddings and layouts on particular widget classes. Each callback is one else-if
 * chain in which every id appears once, and an unmatched id is left untouched. Every component
 * with the same id gets the same resource instance.
 */
package com.melbelix.ui.panel;

import com.melbelix.core.GameConstants;
import com.melbelix.ui.widget.FourButtonPanel;
import com.alveza.engine.GameImage;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Background;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.LineBorder;
import com.alveza.ui.PaddedComponent;
import com.alveza.ui.StyleManager;
import com.alveza.ui.TipRenderer;
import com.alveza.layout.managers.GridLayout;
import com.alveza.o.widget.FormatView;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.SliderPanel;
import com.alveza.util.ShortPoint;
import com.alveza.util.TiledSprite;

/**
 * Each look is held in a field and passed by reference to every matching component, so one
 * loadResources call serves all components.
 */
public final class ThemeSkin extends StyleManager implements GameConstants {
    /**
     * mainFrameSide, mainFrameFill and mainFrameEnd are cut from one image with different
     * setLayout values and are combined per state on id 423.
     */
    private PaddedComponent mainFrameSide;
    private PaddedComponent mainFrameFill;
    private Frame mainPanelFrame;
    private PaddedComponent mainFrameEnd;
    private PaddedComponent menuBackground;
    private GameImage iconImage;
    private PaddedComponent menuTitleBackground;
    private PaddedComponent titleBackground;
    private Frame titleFrame;
    /**
     * iconSize is 55 by 36, the same size as each icon cell that clearStyle cuts from iconImage.
     */
    private ShortPoint iconSize;
    private PaddedComponent etchedBackground;
    private Frame etchedFrame;
    private PaddedComponent sliderBackground;
    private GameImage sliderImage;
    private ShortPoint sliderSize;
    private PaddedComponent sliderThumbPressedBackground;
    private PaddedComponent sliderThumbBackground;
    /**
     * menuSize is the preferred size (50, 40) given to id 452 components in clearStyle.
     */
    private ShortPoint menuSize;
    private PaddedComponent checkedBackground;
    private Frame checkedFrame;
    private PaddedComponent toggleBackground;
    private PaddedComponent buttonBackground;
    private PaddedComponent blueButtonBackground;
    private PaddedComponent blueButtonFocusedBackground;
    private PaddedComponent blueButtonPressedBackground;
    private PaddedComponent blueButtonSelectedBackground;
    private Frame blueButtonFrame;
    private Frame toggleFrame;
    private GameImage buttonImage;
    private PaddedComponent grayButtonBackground;
    private PaddedComponent toggleBlueBackground;
    private PaddedComponent toggleGreenBackground;
    private Frame toggleGreenFrame;
    private Frame wideFrame;
    private PaddedComponent textAreaBackground;
    private PaddedComponent textAreaFocusedBackground;
    private PaddedComponent textAreaSelectedBackground;
    private Frame textAreaFrame;
    private PaddedComponent crossFocusedBackground;
    private Frame crossFrame;
    private Frame tooltipFrame;
    private PaddedComponent smallEtchedBackground;
    private Frame fieldFrame;
    private Frame multiTapFrame;
    private PaddedComponent inputFieldBackground;
    private PaddedComponent scrollBackground;
    private PaddedComponent tableHeadBackground;
    private Frame tableHeadFrame;
    private PaddedComponent selectionBackground;
    private Frame selectionFrame;
    private PaddedComponent scrollBorderBackground;
    private PaddedComponent scrollBorderCenter;
    private GameImage borderImage;
    private Frame imageFrame;
    /**
     * The LineBorder and Background fields below are used as borders and overlays for ids 34, 35,
     * 36, 37, 38, 40 and 41.
     */
    private LineBorder outlineBorder;
    private LineBorder openRightBorder;
    private Background blueBackground;
    private LineBorder rightLineBorder;
    private Background deepBlueBackground;
    private Background tealBackground;
    private LineBorder topLineBorder;
    private LineBorder accentBorder;
    private Background navyBackground;
    private Background greenBackground;
    private PaddedComponent checkBoxBackground;
    private PaddedComponent checkBoxFocusedBackground;
    private Frame checkBoxFrame;
    private LineBorder bottomLineBorder;
    private PaddedComponent panelBackground;
    /**
     * ruleViewFrame is not built in loadResources; applyStyle creates it the first time an id 469
     * component is styled.
     */
    private PaddedComponent ruleViewBackground;
    private Frame ruleViewFrame;

    /**
     * labelFrame and sliderFrame are built when the object is created, so resetStyle (id 459) and
     * clearStyle (id 5) can use them even if loadResources has not run.
     */
    Frame labelFrame = new Frame(0, 5, 0, 5);
    Frame sliderFrame = new Frame(0, 2, 0, 2);

    /**
     * Created by clearStyle on first use for id 48 containers, then shared by all of them.
     */
    GridLayout choiceLayout;

    /**
     * Leaves the loaded resources empty. Until loadResources runs, the style callbacks would pass
     * null overlays and borders to components, and clearStyle ids 21, 18 and 31 would throw a
     * NullPointerException when they read the sprite height.
     */
    public ThemeSkin() {
        super();

        mainFrameSide = null;
        mainFrameFill = null;
        mainPanelFrame = null;
        mainFrameEnd = null;
        menuBackground = null;
        iconImage = null;
        menuTitleBackground = null;
        titleBackground = null;
        titleFrame = null;
        iconSize = null;
        etchedBackground = null;
        etchedFrame = null;
        sliderBackground = null;
        sliderImage = null;
        sliderSize = null;
        sliderThumbPressedBackground = null;
        sliderThumbBackground = null;
        menuSize = null;
        checkedBackground = null;
        checkedFrame = null;
        toggleBackground = null;
        buttonBackground = null;
        blueButtonBackground = null;
        blueButtonFocusedBackground = null;
        blueButtonPressedBackground = null;
        blueButtonSelectedBackground = null;
        blueButtonFrame = null;
        toggleFrame = null;
        buttonImage = null;
        grayButtonBackground = null;
        toggleBlueBackground = null;
        toggleGreenBackground = null;
        toggleGreenFrame = null;
        wideFrame = null;
        textAreaBackground = null;
        textAreaFocusedBackground = null;
        textAreaSelectedBackground = null;
        textAreaFrame = null;
        crossFocusedBackground = null;
        crossFrame = null;
        tooltipFrame = null;
        smallEtchedBackground = null;
        fieldFrame = null;
        multiTapFrame = null;
        inputFieldBackground = null;
        scrollBackground = null;
        tableHeadBackground = null;
        tableHeadFrame = null;
        selectionBackground = null;
        selectionFrame = null;
        scrollBorderBackground = null;
        scrollBorderCenter = null;
        borderImage = null;
        imageFrame = null;
        greenBackground = null;
        checkBoxBackground = null;
        checkBoxFocusedBackground = null;
        checkBoxFrame = null;
        bottomLineBorder = null;
        ruleViewFrame = null;

        // choiceLayout starts null so clearStyle can tell that the first id 48 container has
        // arrived and build the layout only once.
        choiceLayout = null;
    }

    /**
     * Loads images through MainPanel and wraps each in a TiledSprite made with four numeric
     * arguments. Some sprites are then given a region with setLayout, a color or a repeat flag.
     * Each sprite is wrapped in a PaddedComponent, and show is called on that component before it
     * is stored. Several fields reuse the same image id with different setLayout values, so one
     * image supplies several state looks.
     */
    public final void loadResources() {
        TiledSprite ts;

        // Same image and createSprite values as the next two blocks; only the eight setLayout
        // numbers differ, for example 28, 0, 29, 0 here against 0, 0, 56, 0 for the fill.
        ts = MainPanel.createSprite(MainPanel.loadImage(-520840897), 5, 5, 5, 5);
        ts.setLayout(28, 0, 29, 0, 33, 7, 36, 7);
        mainFrameSide = new PaddedComponent(ts);
        mainFrameSide.show();

        ts = MainPanel.createSprite(MainPanel.loadImage(-520840897), 5, 5, 5, 5);
        ts.setLayout(0, 0, 56, 0, 6, 7, 65, 7);
        mainFrameFill = new PaddedComponent(ts);
        mainFrameFill.show();

        ts = MainPanel.createSprite(MainPanel.loadImage(-520840897), 5, 5, 5, 5);
        ts.setLayout(56, 0, 0, 0, 62, 7, 8, 7);
        mainFrameEnd = new PaddedComponent(ts);
        mainFrameEnd.show();

        // iconImage is a plain image, not a sprite; clearStyle cuts 55 by 36 icon cells out of it
        // for ids 424, 425 and 426.
        iconImage = MainPanel.loadImage(-1521058011);

        ts = MainPanel.createSprite(MainPanel.loadImage(-1685197671), 0, 234,
            0, 234);
        menuBackground = new PaddedComponent(ts);
        menuBackground.show();

        ts = MainPanel.createSprite(MainPanel.loadImage(-1684274150), 261, 26,
            0, 23);
        menuTitleBackground = new PaddedComponent(ts);
        menuTitleBackground.show();
        // Here the color and repeat flag are set on ts after it has been wrapped, while some later
        // blocks, such as toggleBlueBackground, set them before wrapping.
        ts.setColor(9013);
        ts.setRepeat(true);

        ts = MainPanel.createSprite(MainPanel.loadImage(-1683350629), 0, 22,
            16, 22);
        titleBackground = new PaddedComponent(ts);
        titleBackground.show();

        // titleFrame and mainPanelFrame are only used as borders in resetStyle, for ids 451 and
        // 423.
        titleFrame = new Frame();
        titleFrame.setBounds(0, 5, 4, 5);

        mainPanelFrame = new Frame();
        mainPanelFrame.setBounds(8, 20, 8, 20);

        iconSize = new ShortPoint(55, 36);

        // The same image is loaded again later for smallEtchedBackground, with smaller values (6
        // instead of 10) and the same color 600652.
        ts = MainPanel.createSprite(MainPanel.loadImage(1159508569), 10, 6, 10,
            6);
        etchedBackground = new PaddedComponent(ts);
        etchedBackground.show();
        ts.setColor(600652);
        ts.setRepeat(true);

        etchedFrame = new Frame();
        // etchedFrame is the resetStyle border for id 10007, the id that applyStyle overlays with
        // etchedBackground.
        etchedFrame.setBounds(10, 13, 5, 13);

        // sliderBackground, sliderImage and sliderSize are only used by the id 5 SliderPanel
        // branch of clearStyle.
        ts = MainPanel.createSprite(MainPanel.loadImage(902989249), 17, 14,
            17, 13);
        sliderBackground = new PaddedComponent(ts);
        sliderBackground.show();
        ts.setRepeat(true);
        ts.setColor(599879);

        sliderImage = MainPanel.loadImage(904836291);

        sliderSize = new ShortPoint(36,10);

        ts = MainPanel.createSprite(MainPanel.loadImage(903912770), 17,
                14, 17, 13);
        // The thumb and pressed thumb share the image and createSprite values, and their setLayout
        // values are the same pairs swapped: 0,0,0,28 becomes 0,28,0,0 and 28,0,28,28 becomes
        // 28,28,28,0.
        ts.setLayout(0, 0, 0, 28, 28, 0, 28, 28);
        sliderThumbBackground = new PaddedComponent(ts);
        sliderThumbBackground.show();

        ts = MainPanel.createSprite(MainPanel.loadImage(903912770), 17,
                14, 17, 13);
        ts.setLayout(0, 28, 0, 0, 28, 28, 28, 0);
        sliderThumbPressedBackground = new PaddedComponent(ts);
        sliderThumbPressedBackground.show();

        menuSize = new ShortPoint(50,40);

        ts = MainPanel.createSprite(MainPanel.loadImage(-1478003704), 27, 31, 27, 31);
        checkedBackground = new PaddedComponent(ts);
        checkedBackground.show();

        // checkedFrame (26, 30, 26, 30) is one less in every value than the 27, 31, 27, 31 given
        // to the checked sprite just above.
        checkedFrame = new Frame();
        checkedFrame.setBounds(26, 30, 26, 30);

        // The sums give the values 33, 18, 17 and 18.
        ts = MainPanel.createSprite(MainPanel.loadImage(-1844356599), 27+6, 16+2, 17+0, 16+2);
        toggleBackground = new PaddedComponent(ts);
        toggleBackground.show();

        ts = MainPanel.createSprite(MainPanel.loadImage(-1845280120), 0, 124, 0, 124);
        buttonBackground = new PaddedComponent(ts);
        buttonBackground.show();

        // The three blue button looks share one image and differ only in setLayout. The first and
        // third values go 0/117, 39/78 and 78/39, always adding to 117, and the fifth value steps
        // 12, 51, 90, that is by 39.
        ts = MainPanel.createSprite(MainPanel.loadImage(-519917376), 0, 124, 0, 124);
        ts.setLayout(0, 0, 117, 0, 12, 9, 127, 9);
        blueButtonBackground = new PaddedComponent(ts);
        blueButtonBackground.show();

        ts = MainPanel.createSprite(MainPanel.loadImage(-519917376), 0, 124, 0, 124);
        ts.setLayout(39, 0, 78, 0, 51, 9, 88, 9);
        blueButtonFocusedBackground = new PaddedComponent(ts);
        blueButtonFocusedBackground.show();

        ts = MainPanel.createSprite(MainPanel.loadImage(-519917376), 0, 124, 0, 124);
        ts.setLayout(78, 0, 39, 0, 90, 9, 49, 9);
        blueButtonPressedBackground = new PaddedComponent(ts);
        blueButtonPressedBackground.show();

        // blueButtonFrame is the resetStyle border for ids 18 and 20032; id 31 uses the same
        // overlays but gets wideFrame instead.
        blueButtonFrame = new Frame();
        blueButtonFrame.setBounds(10, 40, 10, 40);

        toggleFrame = new Frame();
        toggleFrame.setBounds(5, 8, 8, 8);

        // Unlike the other images, this one and borderImage are fetched straight from the
        // ResourceManager singleton rather than through MainPanel.loadImage.
        buttonImage = ResourceManager.getInstance().getImage(-1520134490);

        ts = MainPanel.createSprite(MainPanel.loadImage(-1479850746), 0, 125, 0, 125);
        grayButtonBackground = new PaddedComponent(ts);
        grayButtonBackground.show();

        // toggleBlueBackground and toggleGreenBackground share the image and createSprite values.
        // Only the blue one gets a repeat flag and color, and it sets them before it is wrapped.
        ts = MainPanel.createSprite(MainPanel.loadImage(-1478927225), 10, 17, 58, 17);
        ts.setLayout(0, 0, 47, 0, 10, 17, 58, 17);
        ts.setRepeat(true);
        ts.setColor(1652565);
        toggleBlueBackground = new PaddedComponent(ts);
        toggleBlueBackground.show();

        ts = MainPanel.createSprite(MainPanel.loadImage(-1478927225), 10, 17, 58, 17);
        ts.setLayout(95, 0, 0, 0, 95, 17, 43, 17);
        toggleGreenBackground = new PaddedComponent(ts);
        toggleGreenBackground.show();

        toggleGreenFrame = new Frame();
        toggleGreenFrame.setBounds(8, 0, 10, 0);

        wideFrame = new Frame();
        wideFrame.setBounds(10, 45, 10, 45);

        // The three text area looks share one image. The first and third setLayout values go 0/64,
        // 32/32 and 64/0, always adding to 64, and the fifth value steps 31, 63, 95, that is by
        // 32.
        ts = MainPanel.createSprite(MainPanel.loadImage(1098668982), 10, 17, 58, 17);
        ts.setLayout(0, 0, 64, 0, 31, 10, 64, 10);
        textAreaFocusedBackground = new PaddedComponent(ts);
        textAreaFocusedBackground.show();

        ts = MainPanel.createSprite(MainPanel.loadImage(1098668982), 10, 17, 58, 17);
        ts.setLayout(32, 0, 32, 0, 63, 10, 32, 10);
        textAreaBackground = new PaddedComponent(ts);
        textAreaBackground.show();

        ts = MainPanel.createSprite(MainPanel.loadImage(1098668982), 10, 17, 58, 17);
        ts.setLayout(64, 0, 0, 0, 95, 10, 0, 10);
        textAreaSelectedBackground = new PaddedComponent(ts);
        textAreaSelectedBackground.show();

        // textAreaFrame is shared by id 11 and id 200050 in resetStyle.
        textAreaFrame = new Frame();
        textAreaFrame.setBounds(4, 20, 4, 20);

        ts = MainPanel.createSprite(MainPanel.loadImage(1099592503), 10,
                11, 10, 11);
        ts.setRepeat(true);
        ts.setColor(996171);
        crossFocusedBackground = new PaddedComponent(ts);
        crossFocusedBackground.show();

        crossFrame = new Frame();
        crossFrame.setBounds(4, 10, 4, 10);

        tooltipFrame = new Frame();
        // tooltipFrame has only its second value non-zero, and clearStyle sets it as the border of
        // id 21 labels.
        tooltipFrame.setBounds(0, 40, 0, 0);

        ts = MainPanel.createSprite(MainPanel.loadImage(1159508569), 6, 6, 6, 6);
        ts.setColor(600652);
        ts.setRepeat(true);
        smallEtchedBackground = new PaddedComponent(ts);
        smallEtchedBackground.show();
        
        // panelBackground and ruleViewBackground use the same color 2184545 but different images
        // and values.
        ts = MainPanel.createSprite(MainPanel.loadImage(1720652667), 7, 7, 7, 7);
        ts.setColor(2184545);
        ts.setRepeat(true);
        panelBackground = new PaddedComponent(ts);
        panelBackground.show();
        
        ts = MainPanel.createSprite(MainPanel.loadImage(1517003871), 7, 9, 7, 9);
        ts.setColor(2184545);
        ts.setRepeat(true);
        ruleViewBackground = new PaddedComponent(ts);
        ruleViewBackground.show();

        // resetStyle picks fieldFrame or multiTapFrame for ids 4 and 465, depending on whether the
        // component is a MultiTapTextField.
        fieldFrame = new Frame();
        fieldFrame.setBounds(0, 30, 0, 30);

        multiTapFrame = new Frame();
        multiTapFrame.setBounds(6, 3, 6, 3);
        
        ts = MainPanel.createSprite(MainPanel.loadImage(1157661527), 206, 17, 9, 17);
        ts.setColor(1456463);
        ts.setRepeat(true);
        inputFieldBackground = new PaddedComponent(ts);
        inputFieldBackground.show();
        
        ts = MainPanel.createSprite(MainPanel.loadImage(1158585048), 169, 10, 13, 10);
        ts.setColor(598064);
        ts.setRepeat(true);
        scrollBackground = new PaddedComponent(ts);
        scrollBackground.show();
        
        // tableHeadFrame uses 12 on every side, against 14 on the table head sprite.
        ts = MainPanel.createSprite(MainPanel.loadImage(432553611), 14, 14, 14, 14);
        tableHeadBackground = new PaddedComponent(ts);
        tableHeadBackground.show();
        
        tableHeadFrame = new Frame();
        tableHeadFrame.setBounds(12, 12, 12, 12);
        
        ts = MainPanel.createSprite(MainPanel.loadImage(-1421288240), 4, 4, 4, 4);
        selectionBackground = new PaddedComponent(ts);
        selectionBackground.show();
        
        selectionFrame = new Frame();
        selectionFrame.setBounds(4,4,4,4);

        // scrollBorderBackground and scrollBorderCenter share the image and createSprite values
        // but differ in setLayout and color. applyStyle gives id 14 the first as its overlay for
        // all states and the second for state 2.
        ts = MainPanel.createSprite(MainPanel.loadImage(2134864414), 24, 67, 58, 34);
        ts.setLayout(0,0, 54,0, 6,6, 60,6);
        ts.setRepeat(true); 
        ts.setColor(400693);
        scrollBorderBackground = new PaddedComponent(ts);
        scrollBorderBackground.show();
        
        ts = MainPanel.createSprite(MainPanel.loadImage(2134864414), 24, 67, 58, 34);
        ts.setLayout(27,0, 27,0, 33,6, 33,6);
        ts.setRepeat(true);
        ts.setColor(600652);
        scrollBorderCenter = new PaddedComponent(ts);
        scrollBorderCenter.show();

        borderImage = ResourceManager.getInstance().getImage(1781548522);
        
        imageFrame = new Frame();
        imageFrame.setBounds(2, 2, 2, 2);
        
        // outlineBorder and blueBackground use the same value 2395849. openRightBorder,
        // rightLineBorder and navyBackground share 343908.
        outlineBorder = new LineBorder(2395849);
        deepBlueBackground = MainPanel.loadSprite(337727);
        openRightBorder = new LineBorder(343908);
        openRightBorder.setRightLine(false);
        // With the left line off and top and bottom hidden, the right line is the only side this
        // border does not turn off, and its bounds are 0, 0, 0, 1.
        rightLineBorder = new LineBorder(343908);
        rightLineBorder.setLeftLine(false);
        rightLineBorder.setTopVisible(false);
        rightLineBorder.setBottomVisible(false);
        rightLineBorder.setBounds(0, 0, 0, 1);
        
        blueBackground = MainPanel.loadSprite(2395849);
        tealBackground = MainPanel.loadSprite(26214);
        
        topLineBorder = new LineBorder(2395849);
        // The order matters: setAllSides(false) clears every side first, and only then is the top
        // turned back on. Reversing the two calls would hide the top as well.
        topLineBorder.setAllSides(false);
        topLineBorder.setTopVisible(true);
        topLineBorder.setBounds(1, 0, 0, 0);
        
        accentBorder = new LineBorder(2333677);
        accentBorder.setBounds(1, 0, 1, 0);
        
        navyBackground = MainPanel.loadSprite(343908);
        greenBackground = MainPanel.loadSprite(29549);
        
        navyBackground = MainPanel.loadSprite(343908);
        
        // The normal and focused check box looks share the image and createSprite values, and
        // their setLayout pairs are swapped: 0,0 with 35,0 and 9,9 with 44,9.
        ts = MainPanel.createSprite(MainPanel.loadImage(1017020460), 206, 17, 9, 17);
        ts.setLayout(0, 0, 35,0, 9,9, 44,9);
        checkBoxBackground = new PaddedComponent(ts);
        checkBoxBackground.show();
        
        ts = MainPanel.createSprite(MainPanel.loadImage(1017020460), 206, 17, 9, 17);
        ts.setLayout(35, 0, 0,0, 44,9, 9,9);
        checkBoxFocusedBackground = new PaddedComponent(ts);
        checkBoxFocusedBackground.show();
        
        // checkBoxFrame is set as a border in applyStyle for id 470, not in resetStyle.
        checkBoxFrame = new Frame();
        checkBoxFrame.setBounds(3, 8, 3, 8);

    }

    // ---------
    // 应用皮肤
    // ---------
    @Override
    public final void applyStyle(Component2 cp) {
        // Each id appears once in this chain, so a component reaches at most one branch. Ids
        // joined with || receive identical overlays.
        int id = cp.getComponentId();
        if (id == 423) {
            // The per-state calls come after setAllOverlays. State 1 gets mainFrameEnd, and states
            // 2 and 3 share mainFrameSide.
            cp.setAllOverlays(mainFrameFill);
            cp.setHoverOverlay(mainFrameSide, (byte) 2);
            cp.setHoverOverlay(mainFrameSide, (byte) 3);
            cp.setHoverOverlay(mainFrameEnd, (byte) 1);

        } else if (id == 452) {
            cp.setAllOverlays(menuBackground);

        } else if (id == 450) {
            // Pinned ids in this chain are set pinned before their overlays are assigned.
            cp.setPinned(true);
            cp.setAllOverlays(menuTitleBackground);

        } else if (id == 451) {
            cp.setPinned(true);
            cp.setAllOverlays(titleBackground);

        } else if (id == 10007) {
            cp.setPinned(true);
            cp.setAllOverlays(etchedBackground);

        } else if (id == 459) {
            // The cast only tells the compiler which setAllOverlays overload should take the null.
            // The same cast is used for ids 25, 29, 17 and 15.
            cp.setAllOverlays((TipRenderer) null);

        } else if (id == 25) {
            cp.setAllOverlays((TipRenderer) null);

        } else if (id == 30) {
            // Id 30 gets both its overlay and its border here; its clearStyle branch only colors
            // an OptionDialog title.
            cp.setPinned(true);
            cp.setAllOverlays(checkedBackground);
            cp.setBorder(checkedFrame);

        } else if (id == 29) {
            cp.setAllOverlays((TipRenderer) null);

        } else if (id == 48) {
            cp.setPinned(true);
            cp.setAllOverlays(toggleBackground);

        } else if (id == 47) {
            cp.setPinned(true);
            cp.setAllOverlays(buttonBackground);

        } else if (id == 17) {
            cp.setAllOverlays((TipRenderer) null);

        } else if (id == 18 || id == 31 || id == 20032) {
            // Ids 18, 31 and 20032 share these overlays, but resetStyle and clearStyle treat them
            // differently: 31 gets wideFrame, and 20032 gets no text colors.
            cp.setPinned(true);
            cp.setAllOverlays(blueButtonBackground);
            cp.setHoverOverlay(blueButtonFocusedBackground, (byte) 2);
            cp.setHoverOverlay(blueButtonPressedBackground, (byte) 3);
            cp.setHoverOverlay(blueButtonSelectedBackground, (byte) 1);
            cp.setHoverOverlay(blueButtonBackground, (byte) 1);

        } else if (id == 300010) {
            cp.setPinned(true);
            cp.setAllOverlays(toggleBlueBackground);

        } else if (id == 300011) {
            cp.setPinned(true);
            cp.setAllOverlays(grayButtonBackground);

        } else if (id == 461) {
            cp.setPinned(true);
            cp.setAllOverlays(toggleGreenBackground);

        } else if (id == 11) {
            cp.setPinned(true);
            cp.setAllOverlays(textAreaBackground);
            cp.setHoverOverlay(textAreaFocusedBackground, (byte) 2);
            cp.setHoverOverlay(textAreaSelectedBackground, (byte) 1);

        } else if (id == 49) {
            cp.setPinned(true);
            // Id 49 only gets an overlay for state 2, with no setAllOverlays call, so its other
            // states keep whatever they already had.
            cp.setHoverOverlay(crossFocusedBackground, (byte) 2);

        } else if (id == 4 || id == 200050 || id == 465) {
            // These three ids share one overlay here, but resetStyle gives 200050 textAreaFrame,
            // and 4 and 465 get the field or multi-tap frame.
            cp.setPinned(true);
            cp.setAllOverlays(smallEtchedBackground);
            
        } else if (id == 462) {
            cp.setPinned(true);
            cp.setAllOverlays(inputFieldBackground);
            
        } else if (id == 463) {
            cp.setPinned(true);
            cp.setAllOverlays(scrollBackground);

        } else if (id == 50007) {
            cp.setPinned(true);
            cp.setAllOverlays(tableHeadBackground);

        } else if (id == 466) {
            cp.setPinned(true);
            cp.setAllOverlays(selectionBackground);
            
        } else if (id == 14) {
            cp.setPinned(true);
            cp.setAllOverlays(scrollBorderBackground);
            // scrollBorderCenter replaces the overlay only in state 2, after
            // scrollBorderBackground has been set for all states.
            cp.setHoverOverlay(scrollBorderCenter, (byte) 2);

        } else if (id == 15) {
            cp.setAllOverlays((TipRenderer) null);

        } else if (id == 37) {
            cp.setPinned(true);
            // Overlays are cleared for every state first, then both states 2 and 3 get
            // tealBackground, so the other states draw no overlay.
            cp.setAllOverlays((TipRenderer) null);
            cp.setHoverOverlay(tealBackground, (byte) 2);
            cp.setHoverOverlay(tealBackground, (byte) 3);

        } else if (id == 38) {
            cp.setPinned(true);
            cp.setAllOverlays(blueBackground);

        } else if (id == 34) {
            cp.setPinned(true);
            cp.setAllOverlays(deepBlueBackground);

        } else if (id == 40) {
            cp.setPinned(true);
            cp.setAllOverlays(navyBackground);

        } else if (id == 41) {
            // Id 41 is not pinned here; clearStyle pins it when it is an IconLabel.
            cp.setHoverOverlay(greenBackground, (byte) 2);

        } else if (id == 470) {
            cp.setPinned(true);
            cp.setAllOverlays(checkBoxBackground);
            cp.setHoverOverlay(checkBoxFocusedBackground, (byte) 2);
            cp.setBorder(checkBoxFrame);

        } else if (id == 468) {
            cp.setPinned(true);
            cp.setAllOverlays(panelBackground);
            // Id 468 borrows selectionFrame, the same Frame instance that resetStyle sets on id
            // 466.
            cp.setBorder(selectionFrame);
        } else if (id == 469) {
            cp.setPinned(true);
            // 首次使用时创建
            if (ruleViewFrame == null) {
                // The bounds 4, 5, 4, 5 are fixed, and this single instance is then reused by
                // every later id 469 component.
                ruleViewFrame = new Frame();
                ruleViewFrame.setBounds(4, 5, 4, 5);
            }
            cp.setBorder(ruleViewFrame);
            cp.setAllOverlays(ruleViewBackground);
        }
        
    }
    
    // ---------
    // 还原皮肤
    // ---------
    @Override
    public final void resetStyle(Component2 cp) {
        // Only borders are set in this method. Ids 35 and 36 appear here but have no branch in
        // applyStyle.
        int id = cp.getComponentId();
        if (id == 423) {
            cp.setBorder(mainPanelFrame);

        } else if (id == 451) {
            cp.setBorder(titleFrame);

        } else if (id == 10007) {
            cp.setBorder(etchedFrame);

        } else if (id == 459) {
            // The null border goes first and labelFrame right after, so labelFrame is what the
            // component keeps.
            cp.setBorder((TipRenderer) null);
            cp.setBorder(labelFrame);

        } else if (id == 29) {
            cp.setBorder((TipRenderer) null);

        } else if (id == 18 || id == 20032) {
            cp.setBorder(blueButtonFrame);

        } else if (id == 461) {
            cp.setBorder(toggleGreenFrame);

        } else if (id == 31) {
            cp.setBorder(wideFrame);

        } else if (id == 11 || id == 200050) {
            cp.setBorder(textAreaFrame);

        } else if (id == 49) {
            cp.setBorder(crossFrame);

        } else if (id == 4 || id == 465) {
        	// Example: a MultiTapTextField with id 465 gets multiTapFrame (6, 3, 6, 3), while any
        	// other component with id 4 or 465 gets fieldFrame (0, 30, 0, 30).
        	if (cp instanceof MultiTapTextField) {
        		cp.setBorder(multiTapFrame);
        	} else {
        		cp.setBorder(fieldFrame);
        	}

        } else if (id == 50007) {
            cp.setBorder(tableHeadFrame);

        } else if (id == 466) {
            cp.setBorder(selectionFrame);

        } else if (id == 15) {
            cp.setBorder((TipRenderer) null);

        } else if (id == 38) {
            // Ids 38, 34 and 40 pair these line borders with the Background overlays set in
            // applyStyle: blueBackground, deepBlueBackground and navyBackground.
            cp.setBorder(openRightBorder);

        } else if (id == 36) {
            cp.setBorder(topLineBorder);

        } else if (id == 35) {
            cp.setBorder(rightLineBorder);

        } else if (id == 34) {
            cp.setBorder(outlineBorder);

        } else if (id == 40) {
            cp.setBorder(accentBorder);
        }
        
    }
    
    // ---------
    // 清除皮肤
    // ---------
    @Override
    public final void clearStyle(Component2 cp) {
        // Most branches check the widget class with instanceof first, so a component of another
        // class with a matching id is left unchanged.
        int id = cp.getComponentId();
        // Ids 423 and 470 get a base text color, another color for state 3, and pinning, but only
        // when they are IconLabels.
        if (id == 423 || id == 470) {
            if (cp instanceof IconLabel) {
                IconLabel label = (IconLabel) cp;
                label.setTextColor(16777215);
                label.setStateTextColor(16776960, (byte) 3);
                label.setPinned(true);
            }

        } else if (id == 452) {
            cp.fillPreferredSize(menuSize);
            cp.setPinned(true);

        } else if (id == 424) {
            if (cp instanceof IconLabel) {
                IconLabel label = (IconLabel) cp;
                // Ids 424, 425 and 426 each take two 55 by 36 cells at x = 0 of iconImage, the
                // state 3 cell 36 pixels below the normal one: y 72/108 here, 0/36 for 425 and
                // 144/180 for 426.
                label.setIconBounds(iconImage, 0, 72, 55, 36);
                label.setStateIcon((byte) 3, iconImage, 0, 108, 55, 36);
                label.fillPreferredSize(iconSize);
            }

        } else if (id == 425) {
            if (cp instanceof IconLabel) {
                IconLabel label = (IconLabel) cp;
                // Ids 425 and 426 also call setIconFrame with 2; id 424 does not.
                label.setIconFrame(iconImage, 2);
                label.setIconBounds(iconImage, 0, 0, 55, 36);
                label.setStateIcon((byte) 3, iconImage, 0, 36, 55, 36);
                label.fillPreferredSize(iconSize);
            }
        } else if (id == 426) {
            if (cp instanceof IconLabel) {
                IconLabel label = (IconLabel) cp;
                label.setIconFrame(iconImage, 2);
                label.setIconBounds(iconImage, 0, 144, 55, 36);
                label.setStateIcon((byte) 3, iconImage, 0, 180, 55, 36);
                label.fillPreferredSize(iconSize);
            }
        } else if (id == 50018) {
            if (cp instanceof IconLabel) {
                IconLabel label = (IconLabel) cp;
                label.setHighlighted(false);
            	label.setTextColor(16777215);
            }
        } else if (id == 459) {
            if (cp instanceof FormatView) {
                ((FormatView) cp).setForegroundColors(16777215);
            }
        } else if (id == 3) {
            IconLabel label = ((IconLabel) cp);
            // Text colors are set for states 0, 1, 2 and 3, one each.
            label.setStateTextColor(16777215, (byte) 0);
            label.setStateTextColor(16776960, (byte) 2);
            label.setStateTextColor(5592405, (byte) 1);
            label.setStateTextColor(39168, (byte) 3);
        } else if (id == 5) {
            if (cp instanceof SliderPanel) {
                SliderPanel slider = (SliderPanel) cp;
                // sliderFrame and sliderSize are shared fields, but the thumb size below is a new
                // ShortPoint (28, 50) on each call.
                slider.setTrackColor(1118584521);
                slider.fillPreferredSize(sliderSize);
                slider.setBorder(sliderFrame);
                slider.setPinned(true);
                slider.setAllOverlays(sliderBackground);

                IconLabel label = slider.getDecreaseButton();
                // The buttons use 32 by 32 cells of sliderImage: the decrease button is at x 0 and
                // 64, the increase button at x 32 and 96, so each state 3 cell is 64 pixels right
                // of its normal cell.
                label.setIcon(sliderImage, 0, 0, 32, 32);
                label.setStateIcon((byte) 3, sliderImage, 64, 0, 32, 32);

                label = slider.getIncreaseButton();
                label.setIcon(sliderImage, 32, 0, 32, 32);
                label.setStateIcon((byte) 3, sliderImage, 96, 0, 32, 32);

                label = slider.getThumb();
                label.fillPreferredSize(new ShortPoint(28, 50));
                label.setPinned(true);
                label.setAllOverlays(sliderThumbBackground);
                label.setHoverOverlay(sliderThumbPressedBackground, (byte) 3);

            }
        } else if (id == 30) {
            if (cp instanceof OptionDialog) {
                OptionDialog listPanel = ((OptionDialog) cp);
                listPanel.getTitleLabel().setTextColor(16777215);
            }
        } else if (id == 29) {
            if (cp instanceof IconLabel) {
                ((IconLabel) cp).setTextColor(16777215);
            } else if (cp instanceof FormatView) {
                ((FormatView) cp).setForegroundColors(16777215);
            }
        } else if (id == 48) {
            // Every id 48 component gets toggleFrame, but only ComponentContainers also get the
            // shared GridLayout.
            cp.setBorder(toggleFrame);
            if (cp instanceof ComponentContainer) {
                ComponentContainer panel = (ComponentContainer) cp;
                // 首次使用时创建
                if (choiceLayout == null) {
                    choiceLayout = new GridLayout(2, 0);
                    choiceLayout.enableCentering();
                }
                panel.setContainerHandler(choiceLayout);
            }
        } else if (id == 17) {
            // Overlays are cleared here again, as in applyStyle for id 17. reselect is called
            // after the search item alignment changes and before the close item is enabled, left
            // alignment is set and the close text is translated.
            cp.setAllOverlays((TipRenderer) null);
            if (cp instanceof MenuBar) {
                MenuBar opMenu = (MenuBar) cp;
                opMenu.getSearchItem().setHAlign(4);
                opMenu.reselect();

                opMenu.getCloseItem().setEnabled(true);
                opMenu.setLeftAligned(true);

                opMenu.getCloseItem().setText(Messages.translate("LookAndFeel_zq.0"));
            }
        } else if (id == 21) {
            if (cp instanceof IconLabel) {
                IconLabel label = (IconLabel) cp;
                label.setTextColor(16777215);
                label.setBorder(tooltipFrame);
                // The first argument is -1 in both calls, and min and max get the same height
                // taken from the buttonBackground sprite, so loadResources must have run or
                // getSprite is called on null.
                label.setPaddingMax(-1, buttonBackground.getSprite().getScaledHeight());
                label.setPaddingMin(-1, buttonBackground.getSprite().getScaledHeight());
            }
        } else if (id == 18 || id == 31) {
            if (cp instanceof IconLabel) {
                IconLabel label = (IconLabel) cp;
                label.setTextColor(16777215);
                label.setStateTextColor(16776960, (byte) 3);
                label.setStateTextColor(3355443, (byte) 1);
                // Same padding scheme as id 21, but the height comes from the blue button sprite
                // that applyStyle uses for these ids.
                label.setPaddingMax(-1, blueButtonBackground.getSprite().getScaledHeight());
                label.setPaddingMin(-1, blueButtonBackground.getSprite().getScaledHeight());
            }
        } else if (id == 46) {
            if (cp instanceof IconLabel) {
                IconLabel label = (IconLabel) cp;
                // 51 by 51 cells from buttonImage: the normal icon is at x 0 and the state 3 icon
                // at x 51.
                label.setIcon(buttonImage, 0, 0, 51, 51);
                label.setStateIcon((byte) 3, buttonImage, 51, 0, 51, 51);
            }
        } else if (id == 460) {
            // Id 460 has no applyStyle or resetStyle branch; it loses both its border and its
            // overlays here.
            cp.setBorder((TipRenderer) null);
            cp.setAllOverlays((TipRenderer) null);
        } else if (id == 11 || id == 49) {
        	if (cp instanceof IconLabel) {
        		IconLabel label = ((IconLabel) cp);
        		// The base text color comes first and then a separate color for state 2; ids 11
        		// and 49 both get a state 2 overlay in applyStyle.
        		label.setTextColor(599105);
        		label.setStateTextColor(16777215, (byte) 2);
        	}
        } else if (id == 4 || id == 465) {
            if (cp instanceof IconLabel) {
                ((IconLabel) cp).setTextColor(16777215);
            } else if (cp instanceof MultiTapTextField) {
                // A MultiTapTextField gets the same color for foreground, mode and hint.
                MultiTapTextField tf = (MultiTapTextField) cp;
                tf.setForegroundColors(16777215);
                tf.setModeColor(16777215);
                tf.setHintColor(16777215);
            }

        } else if (id == 15) {
            if (cp instanceof MultiTapTextField) {
                // Highlighting is turned off, the text is set to null and the mode color changed.
                // The other two callbacks clear id 15's overlays and border.
                MultiTapTextField tf = (MultiTapTextField) cp;
                tf.setHighlighted(false);
                tf.setText(null);
            	tf.setModeColor(16775304);
        	}

        } else if (id == 16) {
            if (cp instanceof IconLabel) {
                IconLabel label = (IconLabel) cp;
                // The text is set to null so that only borderImage remains inside imageFrame,
                // which is 2 on every side.
                label.setIcon(borderImage);
                label.setText((String) null);
                label.setBorder(imageFrame);
            }
        } else if (cp.getComponentId() == 39) {
            // 不作处理
        } else if (id == 41) {
            if (cp instanceof IconLabel) {
                IconLabel label = (IconLabel) cp;
                label.setBackgroundColor(0x0000);
                label.setTextColor(16777215);
                label.setPinned(true);
                // Unlike the shared frames, a new Frame (5, 1, 5, 1) is built on each call, so
                // each id 41 label has its own border.
                Frame frame = new Frame();
                frame.setBounds(5, 1, 5, 1);
                label.setBorder(frame);
            }
		} else if (id == 464) {
			if (cp instanceof FourButtonPanel) {
				FourButtonPanel panel = (FourButtonPanel) cp;
				// 首次使用时创建
				if (bottomLineBorder == null) {
					// Built once and shared by every FourButtonPanel with id 464. The left and
					// right lines are off and the top hidden, with bounds 4, 20, 4, 20.
					bottomLineBorder = new LineBorder(413261);
					
					bottomLineBorder.setBounds(4, 20, 4, 20);
					bottomLineBorder.setLeftLine(false);
					bottomLineBorder.setRightLine(false);
					bottomLineBorder.setTopVisible(false);
				}
				panel.setBorder(bottomLineBorder);
			}
        }
    }
}
