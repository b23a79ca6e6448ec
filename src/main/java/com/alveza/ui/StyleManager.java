/*
 * Styles components by their component id and class: applyStyle sets overlays and pinning,
 * resetStyle sets borders, and clearStyle resets text colours, borders and default overlays. The
 * three fields are made once per manager and shared by every component given them, while the other
 * backgrounds and borders are made new on each call. ThemePack extends these methods with script
 * callbacks.
 */
package com.alveza.ui;

import com.alveza.o.widget.CandidatePopup;
import com.alveza.o.widget.FormatView;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.SliderPanel;

public class StyleManager
{
  private Background fillStyle = new Background(16777215);
  private LineBorder borderStyle = new LineBorder(0);
  private LineBorder altBorderStyle = new LineBorder(8384414);
  
  /**
   * The id branches run first and the class checks after them, so a MultiTapTextField or
   * CandidatePopup gets its class's overlay whatever its id matched.
   */
  public void applyStyle(Component2 area)
  {
    int type = area.getComponentId();
    if (type == 5)
    {
      SliderPanel sp = (SliderPanel)area;
      IconLabel l = sp.getThumb();
      l.setBorder(new LineBorder(10066329));
      
      l.setPinned(false);
      Background mask = new Background(5592405);
      sp.getTrack().setPinned(true);
      sp.getTrack().setAllOverlays(mask);
    }
    else if (type == 42)
    {
      area.setPinned(true);
      Background mask = new Background(0);
      // Mask 150 makes this overlay partly transparent.
      mask.setColorMask(150);
      area.setAllOverlays(mask);
    }
    else if (type == 17)
    {
      Background dark = new Background(5592405);
      area.setAllOverlays(dark);
    }
    else if (type == 30)
    {
      area.setPinned(true);
      Background dark = new Background(14937591);
      area.setAllOverlays(dark);
    }
    else if (type == 25)
    {
      area.setPinned(true);
      Background dark = new Background(11321543);
      area.setAllOverlays(dark);
    }
    if ((area instanceof MultiTapTextField)) {
      area.setAllOverlays(fillStyle);
    } else if ((area instanceof CandidatePopup)) {
      area.setAllOverlays(new Background(0));
      area.setPinned(true);
    }
  }
  
  /**
   * Id 17 keeps its border even for a MultiTapTextField, and ids that match no branch keep theirs
   * too.
   */
  public void resetStyle(Component2 area)
  {
    int type = area.getComponentId();
    if (type == 5)
    {
      SliderPanel sp = (SliderPanel)area;
      IconLabel l = sp.getThumb();
      l.setBorder(new LineBorder(10066329));
    }
    else if (type == 29)
    {
      Frame l = new Frame();
      l.setBounds(4, 0, 10, 0);
      area.setBorder(l);
    }
    else if (type == 29)
    {
      area.setBorder(null);
    }
    else if (type == 43)
    {
      area.setBorder(new LineBorder(2013939));
    }
    else if (type != 17)
    {
      if (type == 18) {
        area.setBorder(null);
      } else if ((area instanceof MultiTapTextField)) {
        // The shared border is the default, and the alternate one is set for state 2.
        area.setBorder(borderStyle);
        area.setStateBorder(altBorderStyle, (byte)2);
      } else if (type == 30) {
        area.setBorder(new LineBorder(11190986));
      }
    }
  }
  
  public void clearStyle(Component2 area)
  {
    // Only the first matching branch runs, so the id checks for 31 and 29 take precedence over the
    // class checks.
    int type = area.getComponentId();
    if (type == 31)
    {
      IconLabel l = (IconLabel)area;
      
      l.setStateTextColor(14951834, (byte)2);
      l.setStateTextColor(0, (byte)0);
    }
    else if (type == 29)
    {
      area.setPinned(false);
      area.setBorder(null);
      if ((area instanceof FormatView)) {
        ((FormatView)area).setForegroundColors(0);
      }
    }
    else if ((area instanceof MultiTapTextField))
    {
      MultiTapTextField field = (MultiTapTextField)area;
      field.setForegroundColors(0);
      area.setDefaultOverlay((TipRenderer)field);
    }
    else if ((area instanceof TipRenderer))
    {
      // A component that is itself a TipRenderer becomes its own default overlay.
      area.setDefaultOverlay((TipRenderer)area);
    }
    else if ((type == 28) && ((area instanceof IconLabel)))
    {
      ((IconLabel)area).setAllStateColors(0);
    }
  }
}
