/*
 * Builds a panel whose content is a two-by-two block of four IconLabels: two grid-laid rows
 * stacked inside a filling, box-laid root group that carries a Frame border. The two layout
 * managers are static and created lazily by the first constructor call, so every instance shares
 * one box handler and one grid handler. The labels are reached only through the accessor methods.
 * Both setSize and updateBorderFromLayer resize the root group to the panel size less its borders,
 * so the inner rows follow the panel.
 */
package com.melbelix.ui.widget;

import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.WrapperPanel;

public final class FourButtonPanel extends WrapperPanel {
    /**
     * Shared by all instances; only the first constructor call creates it and turns fill on, and
     * later calls reuse it.
     */
    static BoxLayout sharedStyle;
    private static GridLayout sharedLayout;
    private ComponentContainer rootGroup = new ComponentContainer();
    private ComponentContainer topGroup;
    private ComponentContainer bottomGroup;
    private IconLabel upperLeftButton;
    private IconLabel upperRightButton;
    private IconLabel lowerLeftButton;
    private IconLabel lowerRightButton;

    public FourButtonPanel() {
        if (sharedStyle == null) {
            sharedStyle = new BoxLayout();
            sharedStyle.setFill(true);
        }
        if (sharedLayout == null) {
            sharedLayout = new GridLayout(2, 0);
        }
        this.rootGroup.setContainerHandler(sharedStyle);
        this.topGroup = new ComponentContainer();
        // The top and bottom rows are given the same GridLayout instance.
        this.topGroup.setContainerHandler(sharedLayout);
        this.bottomGroup = new ComponentContainer();
        this.bottomGroup.setContainerHandler(sharedLayout);

        this.upperLeftButton = new IconLabel();
        this.upperRightButton = new IconLabel();
        this.lowerLeftButton = new IconLabel();
        this.lowerRightButton = new IconLabel();
        this.topGroup.addChild(this.upperLeftButton);
        this.topGroup.addChild(this.upperRightButton);
        this.bottomGroup.addChild(this.lowerLeftButton);
        this.bottomGroup.addChild(this.lowerRightButton);
        this.rootGroup.addChild(this.topGroup);
        this.rootGroup.addChild(this.bottomGroup);
        this.rootGroup.setBorder(new Frame());
        this.setActive(true);
        // Labels in the right column get horizontal alignment 2 and labels in the left column get
        // 1.
        this.upperRightButton.setHAlign(2);
        this.lowerRightButton.setHAlign(2);
        this.upperLeftButton.setHAlign(1);
        this.lowerLeftButton.setHAlign(1);
        this.setBlocksInput(true);
        // The root group becomes the panel's single child only after its rows and border are set
        // up.
        this.setChild(this.rootGroup);
        this.setComponentId(464);
    }

    public final IconLabel getTimeLabel() {
        return this.lowerRightButton;
    }

    public final IconLabel getIconLabel() {
        return this.upperRightButton;
    }

    public final IconLabel getNameLabel() {
        return this.lowerLeftButton;
    }

    @Override
    public final void setSize(int width, int height) {
        super.setSize(width, height);
        // Sizes the root group to the panel minus the border widths, so the content sits inside
        // the border and is recomputed each time the panel is resized.
        this.rootGroup.setSize(width - this.getBorderTop() - this.getBorderBottom(), height - this.getBorderRight() - this.getBorderLeft());
    }

    public final IconLabel getTitleLabel() {
        return this.upperLeftButton;
    }

    @Override
    protected final void updateBorderFromLayer() {
        super.updateBorderFromLayer();
        // The same sizing is repeated when the border changes, using the current width and height
        // fields, because the border sizes may differ after the update.
        this.rootGroup.setSize(this.width - this.getBorderTop() - this.getBorderBottom(), this.height - this.getBorderRight() - this.getBorderLeft());
    }
}
