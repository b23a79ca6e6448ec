/*
 * Styles UI components by their numeric component id. It extends StyleManager and overrides three
 * hooks: applyStyle, resetStyle and clearStyle. Each hook first calls the superclass version and
 * then switches on getComponentId, so an id with no case gets only the superclass treatment. The
 * constructor loads images and builds sprites, frames, borders and sizes once into fields, and the
 * hooks hand those objects to matching components. Four fields (contentPadding, badgeFrame,
 * shadowEffect, itemBorder) are instead created on first need and kept. applyStyle mainly sets
 * pinning, overlays and borders, resetStyle mainly borders and margins, and clearStyle text
 * colours, icons and sub-widget settings.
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
import com.alveza.ui.Insets;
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
 * Stateful style manager: the hooks read fields filled by the constructor, so an instance must be
 * fully constructed before any component is styled, and lazily filled fields persist across later
 * calls.
 */
public final class DefaultSkin
  extends StyleManager implements GameConstants
{
  /**
   * Backgrounds for ids 2201 and 2202: the A variant is set for all states and the B variant for
   * states 2 and 3.
   */
  private Background sliderTrackA;
  private Background sliderTrackB;
  private Background sliderThumbA;
  private Background sliderThumbB;
  /**
   * Eleven progress frames indexed 0 to 10, each picked by exactly one id from 30100 to 30111 in
   * applyStyle.
   */
  private PaddedComponent[] progressFrames = null;
  private PaddedComponent sideButtonUp = null;
  private PaddedComponent sideButtonDown = null;
  /**
   * Stays null until applyStyle first meets id 2300, then is reused for later components with that
   * id.
   */
  private PaddedComponent badgeFrame = null;
  private PaddedComponent horizontalTrack = null;
  private PaddedComponent verticalTrack = null;
  private PaddedComponent frameBorder = null;
  private GameImage spriteSheet = null;
  private PaddedComponent panelBackground = null;
  private GameImage checkmarkSheet = null;
  private PaddedComponent toggleOn = null;
  private PaddedComponent toggleOff = null;
  /**
   * Border given to id 451 by resetStyle.
   */
  private Frame toggleMargin = null;
  /**
   * Preferred size for ids 424 to 426, equal to the 55 by 36 cells those ids cut from
   * checkmarkSheet.
   */
  private ShortPoint thumbnailSize = null;
  private Frame padMargin = null;
  private GameImage iconSheet = null;
  /**
   * Preferred size passed to the SliderPanel of id 5 in clearStyle.
   */
  private ShortPoint iconBoxSize = null;
  /**
   * Preferred size set on id 452 in clearStyle.
   */
  private ShortPoint minimumSize = null;
  private Frame wideMargin = null;
  private Frame narrowMargin = null;
  private GameImage slotSheet = null;
  private Frame tallMargin = null;
  private PaddedComponent tabMidFrame = null;
  private PaddedComponent tabLeftFrame = null;
  private PaddedComponent tabRightFrame = null;
  /**
   * Border shared by ids 11 and 200050 in resetStyle.
   */
  private Frame innerPadding = null;
  private PaddedComponent highlightFrame = null;
  /**
   * Border given to id 49 by resetStyle.
   */
  private Frame listPadding = null;
  /**
   * Border set on IconLabels with id 21 in clearStyle.
   */
  private Frame menuPadding = null;
  private GameImage titleIcon = null;
  /**
   * Border set on IconLabels with id 16 in clearStyle.
   */
  private Frame labelPadding = null;
  private Background separator = null;
  private PaddedComponent sliderLeftCap = null;
  private PaddedComponent sliderRightCap = null;
  /**
   * Border given to id 470 by applyStyle, alongside the two slider caps.
   */
  private Frame fieldPadding = null;
  /**
   * Built on first use by clearStyle for a FourButtonPanel with id 464, then reused.
   */
  private LineBorder itemBorder = null;
  /**
   * Built on first use by applyStyle for id 469, then reused.
   */
  private Frame contentPadding = null;
  /**
   * Package-private; the border that id 459 ends up with in resetStyle.
   */
  Frame smallPadding = new Frame(0, 5, 0, 5);
  /**
   * Package-private; set on the SliderPanel of id 5 before a LineBorder replaces it in the same
   * case.
   */
  Frame tinyPadding = new Frame(0, 2, 0, 2);
  /**
   * Package-private grid layout, created on first use by clearStyle for id 48 and given to every
   * matching container after that.
   */
  GridLayout shadowEffect = null;
  private PaddedComponent headerFrame;
  private PaddedComponent closeButton;
  private LineBorder scrollTrackFill;
  private LineBorder scrollThumbFill;
  private GameImage iconImage;
  /**
   * Derived from iconImage in the constructor and used as the preferred size for id 70000.
   */
  private ShortPoint halfIconSize;
  private Background listBackground;
  private LineBorder selectionFill;
  private PaddedComponent dropdownArrow;
  private PaddedComponent tooltipIcon;
  /**
   * Border given to id 34 by resetStyle.
   */
  private LineBorder focusBorder;
  private Background arrowIcon;
  /**
   * Border given to id 38 by resetStyle.
   */
  private LineBorder pressedFill;
  /**
   * Border given to id 35 by resetStyle.
   */
  private LineBorder hoverFill;
  private Background disabledIcon;
  private Background checkIcon;
  /**
   * Border given to id 36 by resetStyle.
   */
  private LineBorder dragFill;
  /**
   * Border given to id 40 by resetStyle.
   */
  private LineBorder selectedFill;
  private Background divider;
  
  /**
   * Builds every shared resource up front. Steps that read earlier results must keep their order:
   * halfIconSize reads iconImage, so iconImage has to be loaded first.
   */
  public DefaultSkin()
  {
    TiledSprite headerSprite = MainPanel.createSprite(ResourceManager.getInstance().getImage(392247734), 5, 5, 5, 5);
    this.headerFrame = new PaddedComponent(headerSprite);
    this.headerFrame.show();
    
    // The eight setLayout values on the next line replace the sprite's layout after createSprite
    // made it.
    TiledSprite closeSprite = MainPanel.createSprite(MainPanel.loadImage(-641971711), 15, 15, 15, 15);
    closeSprite.setLayout(0, 0, 0, 228, 19, 19, 19, 245);
    this.closeButton = new PaddedComponent(closeSprite);
    this.closeButton.show();
    
    GameImage progressSheet = ResourceManager.getInstance().getImage(-312486368);
    // The array length must stay equal to the loop bound below and cover the highest index used by
    // the 301xx cases in applyStyle (10).
    this.progressFrames = new PaddedComponent[11];
    // each progress frame is a 38 pixel step further along the sheet
    for (int index = 0; index < 11; index++)
    {
      TiledSprite frameSprite = MainPanel.createSprite(progressSheet, 0, 0, 0, 0);
      // The second and fourth values always add up to 380. Index 0 gives 0 and 380, index 3 gives
      // 114 and 266, and index 10 gives 380 and 0, so the split moves along the sheet while the
      // total stays fixed.
      frameSprite.setLayout(0, index * 38, 0, 380 - index * 38, 0, index * 38, 0, 380 - index * 38);
      this.progressFrames[index] = new PaddedComponent(frameSprite);
      this.progressFrames[index].show();
    }
    // Two-link border chains: setNext appends a second LineBorder to each head, and setBounds is
    // applied to the head object.
    this.scrollTrackFill = new LineBorder(136482);
    this.scrollTrackFill.setNext(new LineBorder(749753));
    this.scrollThumbFill = new LineBorder(203306);
    this.scrollThumbFill.setNext(new LineBorder(973968));
    this.scrollTrackFill.setBounds(2, 5, 2, 5);
    this.scrollThumbFill.setBounds(2, 5, 2, 5);
    // The row backgrounds of 2201 and 2202 take the two colours of the track and of the thumb fill.
    this.sliderTrackA = MainPanel.loadSprite(136482);
    this.sliderTrackB = MainPanel.loadSprite(749753);
    this.sliderThumbA = MainPanel.loadSprite(203306);
    this.sliderThumbB = MainPanel.loadSprite(973968);
    
    GameImage buttonSheet = ResourceManager.getInstance().getImage(-1494004508);
    // The up and down sprites come from the same sheet and differ only in their second
    // createSprite argument, 0 versus 18.
    TiledSprite upSprite = MainPanel.createSprite(buttonSheet, 0, 0, 112, 9);
    this.sideButtonUp = new PaddedComponent(upSprite);
    this.sideButtonUp.show();
    TiledSprite downSprite = MainPanel.createSprite(buttonSheet, 0, 18, 112, 9);
    this.sideButtonDown = new PaddedComponent(downSprite);
    this.sideButtonDown.show();
    
    GameImage trackSheet = ResourceManager.getInstance().getImage(260799227);
    // The horizontal and vertical track sprites use mirrored arguments, 30,1,30,1 against
    // 1,30,1,30, one for each orientation.
    this.horizontalTrack = new PaddedComponent(new TiledSprite(trackSheet, 30, 1, 30, 1));
    this.horizontalTrack.show();
    
    GameImage vTrackSheet = ResourceManager.getInstance().getImage(261722748);
    this.verticalTrack = new PaddedComponent(new TiledSprite(vTrackSheet, 1, 30, 1, 30));
    this.verticalTrack.show();
    
    GameImage frameSheet = ResourceManager.getInstance().getImage(-508693744);
    this.frameBorder = new PaddedComponent(new TiledSprite(frameSheet, 12, 20, 15, 13));
    this.frameBorder.show();
    
    ResourceManager.getInstance().getImage(-2123797982);
    ResourceManager.getInstance().getImage(-2124721503);
    this.spriteSheet = ResourceManager.getInstance().getImage(1754770084);
    
    this.iconImage = MainPanel.loadImage(-1519210969);
    // The first coordinate is half the image height, rounded down, and the second is the full
    // width. An image 41 high and 20 wide gives (20, 20), which matches the half-height icon
    // regions cut for id 70000.
    this.halfIconSize = new ShortPoint(this.iconImage.getHeight() / 2, this.iconImage.getWidth());
    
    this.listBackground = MainPanel.loadSprite(337727);
    this.selectionFill = new LineBorder(2395849);
    this.selectionFill.setBounds(2, 10, 2, 10);
    this.dropdownArrow = new PaddedComponent(MainPanel.createSprite(MainPanel.loadImage(-558790499), 0, 22, 7, 14));
    this.dropdownArrow.show();
    
    this.checkmarkSheet = MainPanel.loadImage(-1521058011);
    TiledSprite panelSprite = MainPanel.createSprite(MainPanel.loadImage(-1685197671), 0, 234, 0, 234);
    this.panelBackground = new PaddedComponent(panelSprite);
    this.panelBackground.show();
    // Colour and repeat are set on the sprite after it is wrapped, and the wrapper keeps a
    // reference to it.
    TiledSprite toggleOnSprite = MainPanel.createSprite(MainPanel.loadImage(-1684274150), 12, 6, 0, 7);
    this.toggleOn = new PaddedComponent(toggleOnSprite);
    this.toggleOn.show();
    toggleOnSprite.setColor(9013);
    toggleOnSprite.setRepeat(true);
    TiledSprite toggleOffSprite = MainPanel.createSprite(MainPanel.loadImage(-1683350629), 0, 12, 16, 14);
    this.toggleOff = new PaddedComponent(toggleOffSprite);
    this.toggleOff.show();
    
    // Frame margins built here are plain spacing with no drawn line, unlike the LineBorder
    // objects.
    this.toggleMargin = new Frame();
    this.toggleMargin.setBounds(0, 5, 4, 5);
    
    this.thumbnailSize = new ShortPoint(55, 36);
    
    this.padMargin = new Frame();
    this.padMargin.setBounds(10, 13, 5, 13);
    this.iconSheet = MainPanel.loadImage(904836291);
    this.iconBoxSize = new ShortPoint(36, 10);
    
    this.minimumSize = new ShortPoint(50, 40);
    
    this.wideMargin = new Frame();
    this.wideMargin.setBounds(10, 80, 10, 80);
    this.narrowMargin = new Frame();
    this.narrowMargin.setBounds(5, 8, 8, 8);
    this.slotSheet = ResourceManager.getInstance().getImage(-1520134490);
    
    this.tallMargin = new Frame();
    this.tallMargin.setBounds(10, 45, 10, 45);
    // All three tab sprites use the same image and createSprite arguments. Only setLayout differs:
    // the first value steps 0, 32, 64 and the fifth is 31 more than the first (31, 63, 95).
    TiledSprite tabLeftSprite = MainPanel.createSprite(MainPanel.loadImage(1098668982), 10, 17, 58, 17);
    tabLeftSprite.setLayout(0, 0, 64, 0, 31, 10, 64, 10);
    this.tabLeftFrame = new PaddedComponent(tabLeftSprite);
    this.tabLeftFrame.show();
    TiledSprite tabMidSprite = MainPanel.createSprite(MainPanel.loadImage(1098668982), 10, 17, 58, 17);
    tabMidSprite.setLayout(32, 0, 32, 0, 63, 10, 32, 10);
    this.tabMidFrame = new PaddedComponent(tabMidSprite);
    this.tabMidFrame.show();
    TiledSprite tabRightSprite = MainPanel.createSprite(MainPanel.loadImage(1098668982), 10, 17, 58, 17);
    tabRightSprite.setLayout(64, 0, 0, 0, 95, 10, 0, 10);
    this.tabRightFrame = new PaddedComponent(tabRightSprite);
    this.tabRightFrame.show();
    
    this.innerPadding = new Frame();
    this.innerPadding.setBounds(4, 20, 4, 20);
    
    // The highlight sprite tiles with a tint and is given to id 49 for state 2 only.
    TiledSprite highlightSprite = MainPanel.createSprite(MainPanel.loadImage(1099592503), 10, 11, 10, 11);
    highlightSprite.setRepeat(true);
    highlightSprite.setColor(996171);
    this.highlightFrame = new PaddedComponent(highlightSprite);
    this.highlightFrame.show();
    this.listPadding = new Frame();
    this.listPadding.setBounds(4, 10, 4, 10);
    this.menuPadding = new Frame();
    this.menuPadding.setBounds(0, 40, 0, 0);
    // Tinted, repeating sprite used as the full overlay for id 469.
    TiledSprite tooltipSprite = MainPanel.createSprite(MainPanel.loadImage(1517003871), 7, 9, 7, 9);
    tooltipSprite.setColor(2184545);
    tooltipSprite.setRepeat(true);
    this.tooltipIcon = new PaddedComponent(tooltipSprite);
    this.tooltipIcon.show();
    this.titleIcon = ResourceManager.getInstance().getImage(1781548522);
    this.labelPadding = new Frame();
    this.labelPadding.setBounds(2, 2, 2, 2);
    this.focusBorder = new LineBorder(2395849);
    this.arrowIcon = MainPanel.loadSprite(337727);
    // pressedFill keeps every line except the right one; it belongs to id 38.
    this.pressedFill = new LineBorder(343908);
    this.pressedFill.setRightLine(false);
    // hoverFill turns off its left, top and bottom lines, leaving the right line with a bounds
    // value of 1 on the last side.
    this.hoverFill = new LineBorder(343908);
    this.hoverFill.setLeftLine(false);
    this.hoverFill.setTopVisible(false);
    this.hoverFill.setBottomVisible(false);
    this.hoverFill.setBounds(0, 0, 0, 1);
    this.disabledIcon = MainPanel.loadSprite(2395849);
    this.checkIcon = MainPanel.loadSprite(26214);
    // dragFill draws an unfilled outline with its top line visible and bounds only on the first
    // side.
    this.dragFill = new LineBorder(2395849);
    this.dragFill.setFilled(false);
    this.dragFill.setTopVisible(true);
    this.dragFill.setBounds(1, 0, 0, 0);
    this.selectedFill = new LineBorder(2333677);
    this.selectedFill.setBounds(1, 0, 1, 0);
    this.divider = MainPanel.loadSprite(343908);
    this.separator = MainPanel.loadSprite(29549);
    this.divider = MainPanel.loadSprite(343908);
    // The left and right caps share one image and createSprite call, and their layouts mirror each
    // other: 0 and 35 swap in the first and third values, and 9 and 44 swap in the fifth and
    // seventh.
    TiledSprite leftCapSprite = MainPanel.createSprite(MainPanel.loadImage(1017020460), 206, 17, 9, 17);
    leftCapSprite.setLayout(0, 0, 35, 0, 9, 9, 44, 9);
    this.sliderLeftCap = new PaddedComponent(leftCapSprite);
    this.sliderLeftCap.show();
    TiledSprite rightCapSprite = MainPanel.createSprite(MainPanel.loadImage(1017020460), 206, 17, 9, 17);
    rightCapSprite.setLayout(35, 0, 0, 0, 44, 9, 9, 9);
    this.sliderRightCap = new PaddedComponent(rightCapSprite);
    this.sliderRightCap.show();
    this.fieldPadding = new Frame();
    this.fieldPadding.setBounds(3, 8, 3, 8);
  }
  
  /**
   * Mostly pins the component and sets its overlays: setAllOverlays covers every state, and
   * setHoverOverlay with a byte then sets a single state. Ids 15, 17, 25, 29 and 459 only clear
   * their overlays with null.
   */
  @Override
  public final void applyStyle(Component2 component)
  {
    super.applyStyle(component);
    switch (component.getComponentId())
    {
    // These three ids share one freshly loaded background; id 10007 below does the same thing
    // separately.
    case 4: 
    case 465: 
    case 200050: 
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(600652));
      break;
    // Tab styling: tabMidFrame is set for all states first, then state 2 gets the left piece and
    // state 1 gets the right piece.
    case 11: 
      component.setPinned(true);
      component.setAllOverlays(this.tabMidFrame);
      component.setHoverOverlay(this.tabLeftFrame, (byte)2);
      component.setHoverOverlay(this.tabRightFrame, (byte)1);
      break;
    // Ids 14 and 20031 have identical bodies, and id 70003 differs only in the state 2 sprite.
    case 14: 
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(400693));
      component.setHoverOverlay(MainPanel.loadSprite(600652), (byte)2);
      break;
    case 15: 
      component.setAllOverlays((TipRenderer)null);
      break;
    case 17: 
      component.setAllOverlays((TipRenderer)null);
      break;
    // The second background is set for all states and again for states 1 and 3, while the first
    // background is set for state 2 alone.
    case 18: 
    case 31: 
    {
      component.setPinned(true);
      Background first = MainPanel.loadSprite(1864090);
      Background second = MainPanel.loadSprite(1265005);
      component.setAllOverlays(second);
      component.setHoverOverlay(first, (byte)2);
      component.setHoverOverlay(second, (byte)1);
      component.setHoverOverlay(second, (byte)3);
      break;
    }
    case 23: 
      component.setPinned(true);
      component.setAllOverlays(this.listBackground);
      break;
    case 25: 
      component.setAllOverlays((TipRenderer)null);
      break;
    case 29: 
      component.setAllOverlays((TipRenderer)null);
      break;
    // The chain is built from the inside out: the inner link with bounds 26,30,26,30 is appended
    // to an outer link, and that head is handed to setBorder.
    case 30: 
    {
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(2841736));
      LineBorder inner = new LineBorder(3189454);
      inner.setBounds(26, 30, 26, 30);
      LineBorder outer = new LineBorder(0);
      outer.setNext(inner);
      component.setBorder(outer);
      break;
    }
    case 34: 
      component.setPinned(true);
      component.setAllOverlays(this.arrowIcon);
      break;
    case 37: 
      component.setPinned(true);
      component.setAllOverlays((TipRenderer)null);
      component.setHoverOverlay(this.checkIcon, (byte)2);
      component.setHoverOverlay(this.checkIcon, (byte)3);
      break;
    case 38: 
      component.setPinned(true);
      component.setAllOverlays(this.disabledIcon);
      break;
    case 40: 
      component.setPinned(true);
      component.setAllOverlays(this.divider);
      break;
    case 41: 
      component.setHoverOverlay(this.separator, (byte)2);
      break;
    // Three-link chain whose middle link has 3-pixel insets on all sides; id 300011 repeats this
    // case exactly.
    case 47: 
    {
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(1531270));
      LineBorder inner = new LineBorder(10461087);
      LineBorder middle = new LineBorder(10461087);
      middle.setInsets(new Insets(3, 3, 3, 3));
      middle.setNext(inner);
      LineBorder outer = new LineBorder(0);
      outer.setNext(middle);
      component.setBorder(outer);
      break;
    }
    case 48: 
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(1652565));
      break;
    // Only state 2 gets an overlay here; the other states keep whatever the superclass applied.
    case 49: 
      component.setPinned(true);
      component.setHoverOverlay(this.highlightFrame, (byte)2);
      break;
    // Id 423 is not pinned. It gets a separate background for state 1 and shares one background
    // between states 2 and 3.
    case 423: 
    {
      component.setAllOverlays(MainPanel.loadSprite(887460));
      Background bckB = MainPanel.loadSprite(10124043);
      component.setHoverOverlay(bckB, (byte)2);
      component.setHoverOverlay(bckB, (byte)3);
      component.setHoverOverlay(MainPanel.loadSprite(5066061), (byte)1);
      break;
    }
    case 450: 
      component.setPinned(true);
      component.setAllOverlays(this.toggleOn);
      break;
    case 451: 
      component.setPinned(true);
      component.setAllOverlays(this.toggleOff);
      break;
    case 452: 
      component.setAllOverlays(this.panelBackground);
      break;
    case 459: 
      component.setAllOverlays((TipRenderer)null);
      break;
    // Every link in this chain hides its top line, so the border is open at the top; only the
    // inner link carries bounds, 10 on the third side.
    case 461: 
    {
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(1652565));
      LineBorder inner = new LineBorder(10461087);
      inner.setTopVisible(false);
      inner.setBounds(0, 0, 10, 0);
      LineBorder middle = new LineBorder(10461087);
      middle.setTopVisible(false);
      middle.setNext(inner);
      LineBorder outer = new LineBorder(0);
      outer.setTopVisible(false);
      outer.setNext(middle);
      component.setBorder(outer);
      break;
    }
    case 462: 
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(2452630));
      break;
    case 463: 
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(1128789));
      component.setBorder(new LineBorder(2852528));
      break;
    // Ids 464 and 20080 share this body, and id 70001 repeats it.
    case 464: 
    case 20080: 
      component.setPinned(true);
      component.setHoverOverlay(MainPanel.loadSprite(816499), (byte)2);
      break;
    case 466: 
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(2124958));
      break;
    // Four-link chain headed by D, then C, B and finally A, the only link with bounds (4 on each
    // side).
    case 468: 
    {
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(1988454));
      LineBorder borderA = new LineBorder(1915966);
      borderA.setBounds(4, 4, 4, 4);
      LineBorder borderB = new LineBorder(2645860);
      borderB.setNext(borderA);
      LineBorder borderC = new LineBorder(3974579);
      borderC.setNext(borderB);
      LineBorder borderD = new LineBorder(0);
      borderD.setNext(borderC);
      component.setBorder(borderD);
      break;
    }
    // contentPadding is built once with bounds 4,5,4,5 and every later id 469 component receives
    // the same Frame.
    case 469: 
      component.setPinned(true);
      if (this.contentPadding == null)
      {
        this.contentPadding = new Frame();
        this.contentPadding.setBounds(4, 5, 4, 5);
      }
      component.setBorder(this.contentPadding);
      component.setAllOverlays(this.tooltipIcon);
      break;
    // The left cap covers all states and the right cap replaces it for state 2, with fieldPadding
    // as the border.
    case 470: 
      component.setPinned(true);
      component.setAllOverlays(this.sliderLeftCap);
      component.setHoverOverlay(this.sliderRightCap, (byte)2);
      component.setBorder(this.fieldPadding);
      break;
    // Scroll styling goes through borders rather than overlays: the track chain is the default,
    // and the thumb chain is set for states 2 and 3.
    case 2200: 
      component.setBorder(this.scrollTrackFill);
      component.setStateBorder(this.scrollThumbFill, (byte)2);
      component.setStateBorder(this.scrollThumbFill, (byte)3);
      break;
    case 2201: 
      component.setPinned(true);
      component.setAllOverlays(this.sliderTrackA);
      component.setHoverOverlay(this.sliderTrackB, (byte)2);
      component.setHoverOverlay(this.sliderTrackB, (byte)3);
      break;
    case 2202: 
      component.setPinned(true);
      component.setAllOverlays(this.sliderThumbA);
      component.setHoverOverlay(this.sliderThumbB, (byte)2);
      component.setHoverOverlay(this.sliderThumbB, (byte)3);
      break;
    case 2203: 
      component.setPinned(true);
      component.setAllOverlays(this.sideButtonUp);
      break;
    case 2204: 
      component.setPinned(true);
      component.setAllOverlays(this.sideButtonDown);
      break;
    case 2300: 
      // the badge frame is only built the first time it is needed
      if (this.badgeFrame == null)
      {
        // The badge sprite is built with repeat off, unlike the tinted sprites in the constructor.
        TiledSprite badge = new TiledSprite(ResourceManager.getInstance().getImage(2146530050), 5, 6, 5, 6);
        badge.setRepeat(false);
        this.badgeFrame = new PaddedComponent(badge);
        this.badgeFrame.show();
      }
      component.setPinned(true);
      component.setAllOverlays(this.badgeFrame);
      break;
    case 2301: 
      component.setPinned(true);
      component.setAllOverlays(this.horizontalTrack);
      break;
    case 2302: 
      component.setPinned(true);
      component.setAllOverlays(this.verticalTrack);
      break;
    case 2305: 
      component.setPinned(true);
      component.setAllOverlays(this.frameBorder);
      break;
    // Casts without an instanceof check, so a component with id 2308 that is not an IconLabel
    // throws ClassCastException. Ids 2308 and 2309 cut 40 by 27 cells from one sheet: 2309 uses x
    // 0 and 40, and 2308 uses x 80 and 120.
    case 2308: 
    {
      IconLabel upper = (IconLabel)component;
      upper.setStateIcon((byte)0, this.spriteSheet, 80, 0, 40, 27);
      upper.setStateIcon((byte)3, this.spriteSheet, 120, 0, 40, 27);
      break;
    }
    case 2309: 
    {
      IconLabel lower = (IconLabel)component;
      lower.setStateIcon((byte)0, this.spriteSheet, 0, 0, 40, 27);
      lower.setStateIcon((byte)3, this.spriteSheet, 40, 0, 40, 27);
      break;
    }
    case 10007: 
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(600652));
      break;
    case 20002: 
      component.setPinned(true);
      component.setAllOverlays(this.headerFrame);
      break;
    case 20031: 
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(400693));
      component.setHoverOverlay(MainPanel.loadSprite(600652), (byte)2);
      break;
    case 20032: 
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(884903));
      component.setHoverOverlay(MainPanel.loadSprite(7513101), (byte)3);
      break;
    case 20060: 
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(2452630));
      break;
    case 20061: 
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(1128789));
      break;
    case 20090: 
    {
      component.setPinned(true);
      Background bckA = MainPanel.loadSprite(268388);
      Background bckB = MainPanel.loadSprite(1088696);
      component.setAllOverlays(bckA);
      component.setHoverOverlay(bckB, (byte)2);
      component.setHoverOverlay(bckB, (byte)3);
      break;
    }
    case 20091: 
    {
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(1652565));
      LineBorder outer = new LineBorder(0);
      LineBorder inner = new LineBorder(10461087);
      LineBorder middle = new LineBorder(10461087);
      inner.setBounds(20, 30, 20, 30);
      middle.setNext(inner);
      outer.setNext(middle);
      component.setBorder(outer);
      break;
    }
    case 20092: 
    {
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(2953476));
      LineBorder inner = new LineBorder(7557652);
      LineBorder outer = new LineBorder(16305712);
      outer.setNext(inner);
      component.setBorder(outer);
      break;
    }
    case 20093: 
    {
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(12868));
      LineBorder inner = new LineBorder(29373);
      inner.setBounds(5, 5, 5, 5);
      LineBorder middle = new LineBorder(0);
      middle.setNext(inner);
      LineBorder outer = new LineBorder(29373);
      outer.setNext(middle);
      component.setBorder(outer);
      break;
    }
    case 20094: 
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(12868));
      break;
    case 20095: 
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(1066599));
      component.setHoverOverlay(MainPanel.loadSprite(7381772), (byte)3);
      component.setHoverOverlay(MainPanel.loadSprite(3750201), (byte)1);
      break;
    case 20101: 
      component.setPinned(true);
      component.setAllOverlays(this.closeButton);
      break;
    // The eleven progress cases use each index from 0 to 10 exactly once, in the mixed order
    // listed, so editing one id's index can leave two ids sharing a frame.
    case 30100: 
      component.setPinned(true);
      component.setAllOverlays(this.progressFrames[3]);
      break;
    case 30101: 
      component.setPinned(true);
      component.setAllOverlays(this.progressFrames[1]);
      break;
    case 30102: 
      component.setPinned(true);
      component.setAllOverlays(this.progressFrames[0]);
      break;
    case 30103: 
      component.setPinned(true);
      component.setAllOverlays(this.progressFrames[4]);
      break;
    case 30104: 
      component.setPinned(true);
      component.setAllOverlays(this.progressFrames[2]);
      break;
    case 30105: 
      component.setPinned(true);
      component.setAllOverlays(this.progressFrames[8]);
      break;
    case 30106: 
      component.setPinned(true);
      component.setAllOverlays(this.progressFrames[7]);
      break;
    case 30108: 
      component.setPinned(true);
      component.setAllOverlays(this.progressFrames[9]);
      break;
    case 30109: 
      component.setPinned(true);
      component.setAllOverlays(this.progressFrames[6]);
      break;
    case 30110: 
      component.setPinned(true);
      component.setAllOverlays(this.progressFrames[10]);
      break;
    case 30111: 
      component.setPinned(true);
      component.setAllOverlays(this.progressFrames[5]);
      break;
    case 50007: 
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(1652565));
      break;
    // Same body as resetStyle's id 70000. For an icon 60 high and 30 wide, the default region
    // starts at 0 and the state 3 region at 30, each 30 by 30, and the preferred size is
    // halfIconSize, (30, 30).
    case 70000: 
      if ((component instanceof IconLabel))
      {
        IconLabel cancelLabel = (IconLabel)component;
        cancelLabel.setIcon(this.iconImage, 0, 0, this.iconImage.getHeight() / 2, this.iconImage.getWidth());
        cancelLabel.setStateIcon((byte)3, this.iconImage, this.iconImage.getHeight() / 2, 0, this.iconImage.getHeight() / 2, this.iconImage.getWidth());
        cancelLabel.fillPreferredSize(this.halfIconSize);
      }
      break;
    case 70001: 
      component.setPinned(true);
      component.setHoverOverlay(MainPanel.loadSprite(816499), (byte)2);
      break;
    case 70002: 
      component.setHoverOverlay(MainPanel.loadSprite(881009), (byte)2);
      component.setPinned(true);
      break;
    case 70003: 
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(400693));
      component.setHoverOverlay(MainPanel.loadSprite(412276), (byte)2);
      break;
    // The colour mask is applied to a freshly loaded background on each call, before it is set as
    // the overlay.
    case 70005: 
    {
      component.setPinned(true);
      Background background = MainPanel.loadSprite(1456463);
      background.setColorMask(150);
      component.setAllOverlays(background);
      break;
    }
    case 71106: 
      component.setAllOverlays(this.dropdownArrow);
      component.setPinned(true);
      break;
    // All three links hide both top and bottom lines, leaving only the side lines; the background
    // overlay is set after the chain is built.
    case 300010: 
    {
      component.setPinned(true);
      Background background = MainPanel.loadSprite(1652565);
      LineBorder inner = new LineBorder(10461087);
      inner.setTopVisible(false);
      inner.setBottomVisible(false);
      LineBorder middle = new LineBorder(10461087);
      middle.setTopVisible(false);
      middle.setBottomVisible(false);
      middle.setNext(inner);
      LineBorder outer = new LineBorder(0);
      outer.setTopVisible(false);
      outer.setBottomVisible(false);
      outer.setNext(middle);
      component.setAllOverlays(background);
      component.setBorder(outer);
      break;
    }
    case 300011: 
    {
      component.setPinned(true);
      component.setAllOverlays(MainPanel.loadSprite(1531270));
      LineBorder inner = new LineBorder(10461087);
      LineBorder middle = new LineBorder(10461087);
      middle.setInsets(new Insets(3, 3, 3, 3));
      middle.setNext(inner);
      LineBorder outer = new LineBorder(0);
      outer.setNext(middle);
      component.setBorder(outer);
      break;
    }
    default: 
      break;
    }
  }
  
  /**
   * Sets borders and margins. The margin Frame is created on every call but only ids 2305, 20096
   * and 20102 configure and use it.
   */
  @Override
  public final void resetStyle(Component2 component)
  {
    super.resetStyle(component);
    
    int typeId = component.getComponentId();
    Frame margin = new Frame();
    switch (typeId)
    {
    case 4: 
    case 465: 
    {
      // A MultiTapTextField gets bounds 6,3,6,3 and leaves the case early through the inner break;
      // any other component with these ids gets bounds 0,30,0,30.
      if ((component instanceof MultiTapTextField))
      {
        LineBorder cover = new LineBorder(3052450);
        cover.setBounds(6, 3, 6, 3);
        component.setBorder(cover);
        break;
      }
      LineBorder cover = new LineBorder(3052450);
      cover.setBounds(0, 30, 0, 30);
      component.setBorder(cover);
      break;
    }
    case 11: 
    case 200050: 
      component.setBorder(this.innerPadding);
      break;
    // Same as id 20031: one LineBorder for the default and another for state 2, both new on each
    // call.
    case 14: 
      component.setBorder(new LineBorder(2190451));
      component.setStateBorder(new LineBorder(64510), (byte)2);
      break;
    case 15: 
      component.setBorder((TipRenderer)null);
      break;
    // Ids 18 and 31 differ only in their bounds (10,80 versus 10,45): cover is used for state 2,
    // and cover12 for the default and states 1 and 3.
    case 18: 
    {
      LineBorder cover = new LineBorder(2283740);
      LineBorder cover12 = new LineBorder(2527915);
      cover12.setBounds(10, 80, 10, 80);
      cover.setBounds(10, 80, 10, 80);
      component.setBorder(cover12);
      component.setStateBorder(cover, (byte)2);
      component.setStateBorder(cover12, (byte)1);
      component.setStateBorder(cover12, (byte)3);
      break;
    }
    case 23: 
      component.setBorder(this.selectionFill);
      break;
    case 29: 
      component.setBorder((TipRenderer)null);
      break;
    case 31: 
    {
      LineBorder cover = new LineBorder(2283740);
      LineBorder cover12 = new LineBorder(2527915);
      cover12.setBounds(10, 45, 10, 45);
      cover.setBounds(10, 45, 10, 45);
      component.setBorder(cover12);
      component.setStateBorder(cover, (byte)2);
      component.setStateBorder(cover12, (byte)1);
      component.setStateBorder(cover12, (byte)3);
      break;
    }
    case 34: 
      component.setBorder(this.focusBorder);
      break;
    case 35: 
      component.setBorder(this.hoverFill);
      break;
    case 36: 
      component.setBorder(this.dragFill);
      break;
    case 38: 
      component.setBorder(this.pressedFill);
      break;
    case 40: 
      component.setBorder(this.selectedFill);
      break;
    case 49: 
      component.setBorder(this.listPadding);
      break;
    // Three borders with the same 3,17,3,17 bounds: one for the default, one shared by states 2
    // and 3, and one for state 1.
    case 423: 
    {
      LineBorder cover = new LineBorder(17230);
      cover.setBounds(3, 17, 3, 17);
      component.setBorder(cover);
      LineBorder cover16 = new LineBorder(4991490);
      cover16.setBounds(3, 17, 3, 17);
      component.setStateBorder(cover16, (byte)2);
      component.setStateBorder(cover16, (byte)3);
      LineBorder cover13 = new LineBorder(0);
      cover13.setBounds(3, 17, 3, 17);
      component.setStateBorder(cover13, (byte)1);
      break;
    }
    case 451: 
      component.setBorder(this.toggleMargin);
      break;
    // The second setBorder replaces the null set just before it, so id 459 ends with smallPadding.
    case 459: 
      component.setBorder((TipRenderer)null);
      component.setBorder(this.smallPadding);
      break;
    // Chain headed by C, then D, then E. C and E share the same argument, and only E has bounds.
    case 466: 
    {
      LineBorder borderE = new LineBorder(275806);
      borderE.setBounds(4, 4, 4, 4);
      LineBorder borderD = new LineBorder(3976651);
      borderD.setNext(borderE);
      LineBorder borderC = new LineBorder(275806);
      borderC.setNext(borderD);
      component.setBorder(borderC);
      break;
    }
    // Uses the per-call margin Frame with 6 on every side.
    case 2305: 
      margin.setBounds(6, 6, 6, 6);
      component.setBorder(margin);
      break;
    case 10007: 
      component.setBorder(this.padMargin);
      break;
    case 20000: 
      component.setBorder(new LineBorder(0));
      break;
    case 20001: 
    {
      Frame frame = new Frame();
      frame.setBounds(0, 6, 0, 0);
      component.setBorder(frame);
      break;
    }
    case 20004: 
    {
      Frame frame = new Frame();
      frame.setBounds(5, 10, 5, 10);
      component.setBorder(frame);
      break;
    }
    case 20031: 
      component.setBorder(new LineBorder(2190451));
      component.setStateBorder(new LineBorder(64510), (byte)2);
      break;
    case 20032: 
    {
      LineBorder cover = new LineBorder(9274500);
      cover.setBounds(10, 20, 10, 20);
      component.setBorder(cover);
      break;
    }
    case 20060: 
      component.setBorder(new LineBorder(1128789));
      break;
    case 20061: 
    {
      LineBorder cover = new LineBorder(2852528);
      cover.setBounds(20, 10, 10, 10);
      component.setBorder(cover);
      break;
    }
    // Only the bottom line is left unchanged here; left, top and right lines are turned off.
    case 20080: 
    {
      LineBorder cover = new LineBorder(1419765);
      cover.setLeftLine(false);
      cover.setTopVisible(false);
      cover.setRightLine(false);
      cover.setBounds(2, 0, 2, 0);
      component.setBorder(cover);
      break;
    }
    // Chain 18 → 12 → 17: the two outer links carry no bounds, and the innermost has 10,20,10,20.
    case 20090: 
    {
      LineBorder cover17 = new LineBorder(0);
      cover17.setBounds(10, 20, 10, 20);
      LineBorder cover18 = new LineBorder(8223489);
      LineBorder cover12 = new LineBorder(16579329);
      cover12.setNext(cover17);
      cover18.setNext(cover12);
      component.setBorder(cover18);
      break;
    }
    // Builds the same three-link chain as applyStyle's id 20093, with bounds 5 on each side on the
    // innermost link.
    case 20094: 
    {
      LineBorder cover = new LineBorder(29373);
      cover.setBounds(5, 5, 5, 5);
      LineBorder cover12 = new LineBorder(0);
      cover12.setNext(cover);
      LineBorder cover13 = new LineBorder(29373);
      cover13.setNext(cover12);
      component.setBorder(cover13);
      break;
    }
    // Here the per-state overlays are LineBorders: state 3 has 8,40,8,40 bounds like the default,
    // and state 1 has no bounds set.
    case 20095: 
    {
      LineBorder cover = new LineBorder(1600389);
      cover.setBounds(8, 40, 8, 40);
      component.setBorder(cover);
      LineBorder cover13 = new LineBorder(10142224);
      cover13.setBounds(8, 40, 8, 40);
      component.setHoverOverlay(cover13, (byte)3);
      component.setHoverOverlay(new LineBorder(5263440), (byte)1);
      break;
    }
    case 20096: 
      margin.setBounds(15, 25, 15, 20);
      component.setBorder(margin);
      break;
    case 20102: 
      margin.setBounds(10, 5, 5, 10);
      component.setBorder(margin);
      break;
    case 50007: 
    {
      LineBorder cover = new LineBorder(1864090);
      cover.setBounds(12, 12, 12, 12);
      LineBorder cover13 = new LineBorder(0);
      cover13.setNext(cover);
      component.setBorder(cover13);
      break;
    }
    case 70000: 
      if ((component instanceof IconLabel))
      {
        IconLabel cancelLabel = (IconLabel)component;
        cancelLabel.setIcon(this.iconImage, 0, 0, this.iconImage.getHeight() / 2, this.iconImage.getWidth());
        cancelLabel.setStateIcon((byte)3, this.iconImage, this.iconImage.getHeight() / 2, 0, this.iconImage.getHeight() / 2, this.iconImage.getWidth());
        cancelLabel.fillPreferredSize(this.halfIconSize);
      }
      break;
    // Ids 70001 and 70002 build identical borders that show only the bottom line.
    case 70001: 
    {
      LineBorder cover = new LineBorder(2256536);
      cover.setBottomVisible(true);
      cover.setLeftLine(false);
      cover.setRightLine(false);
      cover.setTopVisible(false);
      component.setBorder(cover);
      break;
    }
    case 70002: 
    {
      LineBorder cover = new LineBorder(2256536);
      cover.setBottomVisible(true);
      cover.setLeftLine(false);
      cover.setRightLine(false);
      cover.setTopVisible(false);
      component.setBorder(cover);
      break;
    }
    case 70003: 
    {
      LineBorder cover = new LineBorder(2262649);
      cover.setBounds(0, 3, 0, 3);
      component.setBorder(cover);
      LineBorder cover13 = new LineBorder(47855);
      cover13.setBounds(0, 3, 0, 3);
      component.setStateBorder(cover13, (byte)2);
      break;
    }
    case 70004: 
      component.setBorder(new LineBorder(2720171));
      break;
    // Both links are filled. The head has no bounds and the appended link has 4,4,6,4.
    case 70005: 
    {
      LineBorder cover = new LineBorder(2263983);
      LineBorder cover13 = new LineBorder(2263983);
      cover13.setFilled(true);
      cover13.setBounds(4, 4, 6, 4);
      cover.setFilled(true);
      cover.setNext(cover13);
      component.setBorder(cover);
      break;
    }
    case 71106: 
    {
      Frame frame = new Frame();
      frame.setBounds(5, 5, 8, 5);
      component.setBorder(frame);
      break;
    }
    default: 
      break;
    }
  }
  
  /**
   * Sets text colours, icons and sub-widget options. Most cases check the component type first and
   * otherwise do nothing; ids 3, 20090, 20102 and 20104 cast without a check and throw
   * ClassCastException for other types.
   */
  @Override
  public final void clearStyle(Component2 component)
  {
    super.clearStyle(component);
    switch (component.getComponentId())
    {
    // Text colours for state bytes 0 to 3, one per state.
    case 3: 
    {
      IconLabel glowA = (IconLabel)component;
      glowA.setStateTextColor(16777215, (byte)0);
      glowA.setStateTextColor(16776960, (byte)2);
      glowA.setStateTextColor(5592405, (byte)1);
      glowA.setStateTextColor(39168, (byte)3);
      break;
    }
    // An IconLabel is handled first and leaves the case; a MultiTapTextField gets three colour
    // setters instead.
    case 4: 
    case 465: 
      if ((component instanceof IconLabel))
      {
        ((IconLabel)component).setTextColor(16777215);
        break;
      }
      if ((component instanceof MultiTapTextField))
      {
        MultiTapTextField field = (MultiTapTextField)component;
        field.setModeColor(16777215);
        field.setForegroundColors(16777215);
        field.setBorderColor(16777215);
      }
      break;
    // The second setBorder call replaces tinyPadding, so the pane ends with the LineBorder. The
    // buttons take 32 by 32 cells from iconSheet: decrease uses x 0 and 64, increase uses x 32 and
    // 96.
    case 5: 
      if ((component instanceof SliderPanel))
      {
        SliderPanel pane = (SliderPanel)component;
        pane.setTrackColor(1118584521);
        pane.fillPreferredSize(this.iconBoxSize);
        pane.setBorder(this.tinyPadding);
        pane.setPinned(true);
        pane.setAllOverlays(MainPanel.loadSprite(600908));
        pane.setBorder(new LineBorder(8836307));
        IconLabel minValue = pane.getDecreaseButton();
        minValue.setIcon(this.iconSheet, 0, 0, 32, 32);
        minValue.setStateIcon((byte)3, this.iconSheet, 64, 0, 32, 32);
        IconLabel maxValue = pane.getIncreaseButton();
        maxValue.setIcon(this.iconSheet, 32, 0, 32, 32);
        maxValue.setStateIcon((byte)3, this.iconSheet, 96, 0, 32, 32);
        // The thumb sub-widget gets its own preferred size of 28 by 50, an overlay for all states
        // and a state 3 overlay.
        IconLabel slider = pane.getThumb();
        slider.fillPreferredSize(new ShortPoint(28, 50));
        slider.setPinned(true);
        slider.setAllOverlays(MainPanel.loadSprite(430523));
        slider.setHoverOverlay(MainPanel.loadSprite(12963335), (byte)3);
      }
      break;
    // Ids 11 and 49 set the same two text colours.
    case 11: 
      if ((component instanceof IconLabel))
      {
        IconLabel text = (IconLabel)component;
        text.setTextColor(599105);
        text.setStateTextColor(16777215, (byte)2);
      }
      break;
    case 15: 
      if ((component instanceof MultiTapTextField))
      {
        MultiTapTextField field = (MultiTapTextField)component;
        // Any text already in the field is discarded every time this style is cleared.
        field.setText(null);
        field.setForegroundColors(16775304);
      }
      break;
    // The label shows titleIcon with its text cleared and labelPadding as the border.
    case 16: 
      if ((component instanceof IconLabel))
      {
        IconLabel cancelLabel = (IconLabel)component;
        cancelLabel.setIcon(this.titleIcon);
        cancelLabel.setText((String)null);
        cancelLabel.setBorder(this.labelPadding);
      }
      break;
    // Overlays are cleared for any component with id 17; a MenuBar also has its search item
    // reconfigured and given translated text.
    case 17: 
      component.setAllOverlays((TipRenderer)null);
      if ((component instanceof MenuBar))
      {
        MenuBar menuBar = (MenuBar)component;
        // The title is centred, shown and given its translated text.
        menuBar.reselect();
        menuBar.getSearchItem().setHAlign(0);
        menuBar.setLeftAligned(true);
        menuBar.getSearchItem().setText(Messages.translate("LookAndFeel_zq.0"));
      }
      break;
    case 18: 
    case 31: 
      if ((component instanceof IconLabel))
      {
        IconLabel text = (IconLabel)component;
        text.setTextColor(16777215);
        text.setStateTextColor(16776960, (byte)3);
        text.setStateTextColor(3355443, (byte)1);
      }
      break;
    case 21: 
      if ((component instanceof IconLabel))
      {
        IconLabel cancelLabel = (IconLabel)component;
        cancelLabel.setTextColor(16777215);
        cancelLabel.setBorder(this.menuPadding);
      }
      break;
    case 23: 
      if ((component instanceof FormatView))
      {
        ((FormatView)component).setForegroundColors(16777215);
      }
      break;
    // An IconLabel takes precedence; a FormatView is only tried when the component is not an
    // IconLabel.
    case 29: 
      if ((component instanceof IconLabel))
      {
        ((IconLabel)component).setTextColor(16777215);
        break;
      }
      if ((component instanceof FormatView))
      {
        ((FormatView)component).setForegroundColors(16777215);
      }
      break;
    // Only the option returned by getSelectedOption at this moment is coloured.
    case 30: 
      if ((component instanceof OptionDialog))
      {
        ((OptionDialog)component).getSelectedOption().setForegroundColors(16777215);
      }
      break;
    // Shadow colours are reset to 0 before the text colour is set, and the label is pinned.
    case 41: 
      if ((component instanceof IconLabel))
      {
        IconLabel text = (IconLabel)component;
        text.setAllShadowColors(0);
        text.setTextColor(16777215);
        text.setPinned(true);
      }
      break;
    // Uses two 51 by 51 cells from slotSheet, at x 0 and x 51.
    case 46: 
      if ((component instanceof IconLabel))
      {
        IconLabel cancelLabel = (IconLabel)component;
        cancelLabel.setIcon(this.slotSheet, 0, 0, 51, 51);
        cancelLabel.setStateIcon((byte)3, this.slotSheet, 51, 0, 51, 51);
      }
      break;
    // Chain C → B → A with all tops hidden; A has bounds 5,8,8,8. The GridLayout(2, 0) with
    // centering is built once and the same object is given to every ComponentContainer with id 48.
    case 48: 
    {
      LineBorder borderA = new LineBorder(10461087);
      borderA.setBounds(5, 8, 8, 8);
      borderA.setTopVisible(false);
      LineBorder borderB = new LineBorder(10461087);
      borderB.setTopVisible(false);
      borderB.setNext(borderA);
      LineBorder borderC = new LineBorder(0);
      borderC.setNext(borderB);
      borderC.setTopVisible(false);
      component.setBorder(borderC);
      if ((component instanceof ComponentContainer))
      {
        ComponentContainer container = (ComponentContainer)component;
        if (this.shadowEffect == null)
        {
          this.shadowEffect = new GridLayout(2, 0);
          this.shadowEffect.enableCentering();
        }
        container.setContainerHandler(this.shadowEffect);
      }
      break;
    }
    case 49: 
      if ((component instanceof IconLabel))
      {
        IconLabel text = (IconLabel)component;
        text.setTextColor(599105);
        text.setStateTextColor(16777215, (byte)2);
      }
      break;
    case 423: 
      if ((component instanceof IconLabel))
      {
        IconLabel text = (IconLabel)component;
        text.setTextColor(16777215);
        text.setStateTextColor(16776960, (byte)3);
        text.setPinned(true);
      }
      break;
    // Ids 424 to 426 read a column of 55 by 36 cells from checkmarkSheet at y 0, 36, 72, 108, 144
    // and 180: 425 uses 0 and 36, 424 uses 72 and 108, and 426 uses 144 and 180.
    case 424: 
      if ((component instanceof IconLabel))
      {
        IconLabel thumb = (IconLabel)component;
        thumb.setIcon(this.checkmarkSheet, 0, 72, 55, 36);
        thumb.setStateIcon((byte)3, this.checkmarkSheet, 0, 108, 55, 36);
        thumb.fillPreferredSize(this.thumbnailSize);
      }
      break;
    case 425: 
      if ((component instanceof IconLabel))
      {
        IconLabel thumb = (IconLabel)component;
        // Ids 425 and 426 call setIconFrame with 2 before setting their icons; id 424 does not.
        thumb.setIconFrame(this.checkmarkSheet, 2);
        thumb.setIcon(this.checkmarkSheet, 0, 0, 55, 36);
        thumb.setStateIcon((byte)3, this.checkmarkSheet, 0, 36, 55, 36);
        thumb.fillPreferredSize(this.thumbnailSize);
      }
      break;
    case 426: 
      if ((component instanceof IconLabel))
      {
        IconLabel thumb = (IconLabel)component;
        thumb.setIconFrame(this.checkmarkSheet, 2);
        thumb.setIcon(this.checkmarkSheet, 0, 144, 55, 36);
        thumb.setStateIcon((byte)3, this.checkmarkSheet, 0, 180, 55, 36);
        thumb.fillPreferredSize(this.thumbnailSize);
      }
      break;
    case 452: 
      component.fillPreferredSize(this.minimumSize);
      component.setPinned(true);
      break;
    case 459: 
      if ((component instanceof FormatView))
      {
        ((FormatView)component).setForegroundColors(16777215);
      }
      break;
    // Clears both the border and the overlays, whatever the component type.
    case 460: 
      component.setBorder((TipRenderer)null);
      component.setAllOverlays((TipRenderer)null);
      break;
    // The left, right and top lines of itemBorder are switched off, and the same border object
    // goes to every FourButtonPanel with id 464.
    case 464: 
      if ((component instanceof FourButtonPanel))
      {
        FourButtonPanel panel = (FourButtonPanel)component;
        if (this.itemBorder == null)
        {
          this.itemBorder = new LineBorder(413261);
          this.itemBorder.setBounds(4, 20, 4, 20);
          this.itemBorder.setLeftLine(false);
          this.itemBorder.setRightLine(false);
          this.itemBorder.setTopVisible(false);
        }
        panel.setBorder(this.itemBorder);
      }
      break;
    case 20090: 
      ((IconLabel)component).setTextColor(16777215);
      break;
    // Casts without a check, and the icon image is requested from ResourceManager on each call.
    case 20102: 
      ((IconLabel)component).setIcon(ResourceManager.getInstance().getImage(-964309023));
      break;
    // The label is made non-focusable before its text colour is set.
    case 20104: 
    {
      IconLabel text = (IconLabel)component;
      text.setFocusable(false);
      text.setTextColor(16777215);
      break;
    }
    case 50018: 
      if ((component instanceof IconLabel))
      {
        IconLabel cancelLabel = (IconLabel)component;
        cancelLabel.setTextColor(16777215);
      }
      break;
    default: 
      break;
    }
  }
}
