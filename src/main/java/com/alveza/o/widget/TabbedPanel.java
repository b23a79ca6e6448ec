package com.alveza.o.widget;

import com.alveza.EngineListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ContainerHandler;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.ShortPoint;

/**
 * Tabs are kept as two parallel lists: the button at index i in tabButtons always pairs with the
 * page at index i in tabPages.
 */
public class TabbedPanel extends ComponentContainer implements EngineListener,ContainerHandler {
	private int selectedIndex;
	private Component2 viewItem;
	private boolean fitContent;
	private boolean wrapAround;
	private static final Object viewKey="view";
	private String title;
	private Component2 westItem;
	private Component2 eastItem;
	private ComponentContainer headerPanel;
	private ComponentContainer outerPanel;
	private ScrollPane centerView;
	private ComponentContainer centerPanel;
	private ArrayBackedList tabButtons;
	private ArrayBackedList tabPages;
	int alignment;
	// bit mask of key codes that select the previous tab
	long pressMask2;
	// bit mask of key codes that select the next tab
	long compactMask;
	private byte mode;
	private int spacing;
	private int itemStyle;
/**
 * Passing -1 clears the selection. Selecting the index already selected does nothing, so callers
 * that need the button state refreshed must set it themselves.
 */
public final void setSelectedIndex(int i){
if(selectedIndex != i){
// The size check skips deselecting when the stored index no longer points at a tab, for example
// after the last tab was removed.
if(selectedIndex != -1 && selectedIndex < tabButtons.size()){
this.getTab(selectedIndex).setState((byte)0);
Component2 var5=((Component2)tabPages.get(selectedIndex));
centerPanel.removeChild(var5);
}
selectedIndex=i;
if(selectedIndex != -1){
Component2 var5=((Component2)tabPages.get(i));
// The viewKey constraint is what onChildAdded matches to make this page the viewItem.
centerPanel.addChildAt(var5,-1,viewKey);
selectedIndex=i;
Component2 var2=this.getTab(selectedIndex);
var2.setState((byte)2);
var2.notifyMoved();
}

this.repaintWith(100000993);
}

}
public final void setWestItem(Component2 var0){
if(westItem != null){
outerPanel.removeChild(westItem);
}

westItem=var0;
refreshLayout();
}
private void addTab(String var1,Component2 var2,int var3){
IconLabel var4=new IconLabel(var1);
var4.setActive(false);
var4.setActionId(20000);
var4.setListener(this);
var4.setComponentId(itemStyle);
var4.setText(var1);
var4.setListener(this);
// A negative index appends the tab at the end.
if(var3<0){
var3=tabButtons.size();
}

tabButtons.insert(var3,var4);
headerPanel.addChildAt(var4,var3,(Object)null);
tabPages.insert(var3,var2);
// The first tab added while no page is shown becomes selected.
if(viewItem==null){
this.setSelectedIndex(0);
}

}
public final void addTabNamed(String var1,Component2 var2){
this.addTab(var1,var2,-1);
}
@Override
public final void addChildAt(Component2 var1,int var2,Object var3){
this.addTab(title,var1,var2);
}
public final Component2 getTab(int var1){
return(Component2)tabButtons.get(var1);
}
public final void setEastItem(Component2 var1){
if(eastItem != null){
outerPanel.removeChild(eastItem);
}

eastItem=var1;
refreshLayout();
}
private boolean isLeft(byte var1){
// Only the low six bits of the key code count as the shift distance, so codes 0 to 63 map to
// distinct bits.
return(compactMask & 1L << var1) != 0L;
}
private boolean isRight(byte var1){
return(pressMask2 & 1L << var1) != 0L;
}
@Override
public final boolean isReleased(byte var1){
// Release performs the move; isHeld only reports whether a move is possible.
return this.isLeft(var1) ? this.selectNext(true) : (this.isRight(var1) ? this.selectPrevious(true): super.isReleased(var1));
}
@Override
public final boolean isHeld(byte var1){
return this.isLeft(var1) ? this.selectNext(false): (this.isRight(var1) ? this.selectPrevious(false): super.isHeld(var1));
}
@Override
public final boolean onKeyPress(ComponentContainer var1,Component2 var2,byte var3){
return var2.canFocusNext();
}
@Override
public final boolean onKeyRelease(ComponentContainer var1,Component2 var2,byte var3){
return var2.canFocusPrevious();
}
@Override
public final boolean onEngineEvent(Object var1,int var2){
boolean var3;
// 20000: a tab button was activated
if(var2==20000 && this.isDescendantOf((Component2)var1)){
Component2 var4=(Component2)var1;
int var5=tabButtons.size();
int var7=0;
while(true){
if(var7>=var5){
var7=-1;
break;
}

if(tabButtons.get(var7)==var4){
break;
}

++var7;
}

// A source not found among the buttons changes nothing, yet the event is still reported as
// handled.
if(var7 >= 0){
this.setSelectedIndex(var7);
// Needed because setSelectedIndex ignores an unchanged index, so clicking the selected tab again
// still restores its pressed state.
var4.setState((byte)2);
}

var3=true;
}else if(100000994==var2){
int var8=selectedIndex;
if(var8 > 0){
this.setSelectedIndex(--var8);
}else{
this.setSelectedIndex(tabButtons.size() - 1);
}

var3=true;
}else if(100000995==var2){
int var9=selectedIndex;
if(var9 < tabButtons.size() - 1){
this.setSelectedIndex(++var9);
}else{
this.setSelectedIndex(0);
}

var3=true;
}else{
var3=false;
}

return var3;
}
@Override
public final void removeChildAt(int var1){
Component2 var2=(Component2)tabButtons.removeAt(var1);
var2.removeListener(this);
Component2 var3=(Component2)tabPages.removeAt(var1);
headerPanel.removeChild(var2);
centerPanel.removeChild(var3);
// Removing the selected tab clears the selection and then selects the first tab if tabs remain;
// removing a tab before it shifts the selected index down by one.
if(selectedIndex==var1){
selectedIndex=-1;
if(!tabButtons.isEmpty()){
this.setSelectedIndex(0);
}
}else if(selectedIndex>var1){
selectedIndex--;
}

}
@Override
public final void onLayoutChanged(ComponentContainer var1){
if(viewItem != null){
// With fitContent the page fills the area inside the panel's borders; otherwise it is placed at
// the same origin and sized from its preferred size.
if(fitContent){
viewItem.setPos(centerPanel.getBorderTop(),centerPanel.getBorderLeft());
viewItem.setSize(centerPanel.getWidth() - centerPanel.getBorderTop() - centerPanel.getBorderBottom(),centerPanel.getHeight() - centerPanel.getBorderLeft() - centerPanel.getBorderRight());
}else{
viewItem.setPos(centerPanel.getBorderTop(),centerPanel.getBorderLeft());
viewItem.setPosition(viewItem.getPreferredSize());
}
}

}
@Override
public final ShortPoint layoutChildren(ComponentContainer var1,ShortPoint var2){
// A supplied point is reused and returned; the preferred size is the current page's, or 0 by 0
// when no page is shown.
if(var2==null){
var2=new ShortPoint();
}

if(viewItem != null){
viewItem.getPreferredSizeInto(var2);
}else{
var2.set(0,0);
}

return var2;
}
public final void enableFitContent(){
if(!fitContent){
fitContent=true;
this.notifyHandler();
}

}
@Override
public final void onChildAdded(ComponentContainer var1,Component2 var2,Object var3){
// Only one page is shown at a time: a new viewKey child evicts the previous one.
if(viewKey.equals(var3)){
if(viewItem != null){
var1.removeChild(viewItem);
}

viewItem=var2;
}

}
@Override
public final void onChildRemoved(Component2 var1){
if(var1==viewItem){
viewItem=null;
}

}
@Override
public final boolean removeChild(Component2 var1){
// Only tab buttons are recognised here; passing a page returns false.
int var2=tabButtons.indexOf(var1);
boolean var3;
if(var2>=0){
this.removeChildAt(var2);
var3=true;
}else{
var3=false;
}

return var3;
}
private int computeAlignment(boolean var1){
// Example: for a vertical strip, alignment 2 becomes 4, 0 stays 0 and anything else becomes 3.
return var1?alignment:alignment == 2?4:(alignment == 0?0:3);
}
public final void setMode(byte var1){
mode=var1;
BoxLayout var2;
FlowLayout var3;
int var4;
// Mode 1 puts the strip at the west, 2 at the south, 3 at the east, any other value at the north.
// Side strips use a box layout with a vertical bar, top and bottom strips a flow layout with a
// horizontal bar.
switch(var1){
case 1:
var2=new BoxLayout();
var2.setGap(spacing);
var2.setFill(true);
var2.setHorizontalAlignment(1);
var2.setCrossAlignment(1);
var2.setVerticalAlignment(computeAlignment(false));
headerPanel.setContainerHandler(var2);
headerPanel.invalidateLayout();
this.placeComponents(false);
// The outer panel is removed first so it sits in exactly one region after the mode change.
var4=super.indexOfChild(outerPanel);
if(var4>=0){
super.removeChildAt(var4);
}

super.addChildAt(outerPanel,-1,"WEST");
this.configureCenter(false);
itemStyle=49;
break;
case 2:
var3=new FlowLayout();
var3.enableStretch();
var3.setGap(spacing);
var3.setAlignment(computeAlignment(true));
headerPanel.setContainerHandler(var3);
headerPanel.invalidateLayout();
var4=super.indexOfChild(outerPanel);
if(var4>=0){
super.removeChildAt(var4);
}

this.placeComponents(true);
super.addChildAt(outerPanel,-1,"SOUTH");
this.configureCenter(true);
itemStyle=50;
break;
case 3:
var2=new BoxLayout();
var2.setGap(spacing);
var2.setFill(true);
var2.setHorizontalAlignment(1);
var2.setCrossAlignment(1);
var2.setVerticalAlignment(computeAlignment(false));
headerPanel.setContainerHandler(var2);
headerPanel.invalidateLayout();
var4=super.indexOfChild(outerPanel);
if(var4>=0){
super.removeChildAt(var4);
}

this.placeComponents(false);
super.addChildAt(outerPanel,-1,"EAST");
this.configureCenter(false);
itemStyle=51;
break;
default:
var3=new FlowLayout();
var3.enableStretch();
var3.setGap(spacing);
var3.setAlignment(this.computeAlignment(true));
headerPanel.setContainerHandler(var3);
headerPanel.invalidateLayout();
var4=super.indexOfChild(outerPanel);
if(var4>=0){
super.removeChildAt(var4);
}

this.placeComponents(true);
super.addChildAt(outerPanel,-1,"NORTH");
this.configureCenter(true);
itemStyle=11;
}

// Existing buttons are restyled so they match the new mode.
if(tabButtons != null){
for(var4=tabButtons.size() - 1;var4 >= 0;var4--){
((Component2)tabButtons.get(var4)).setComponentId(itemStyle);
}

}

}
private void refreshLayout(){
this.placeComponents(mode==2 || mode==0);
}
private void placeComponents(boolean var1){
// Everything is removed before re-adding so no item appears twice.
outerPanel.removeChild(centerView);
if(westItem != null){
outerPanel.removeChild(westItem);
}

if(eastItem != null){
outerPanel.removeChild(eastItem);
}

if(var1){
outerPanel.addChildAt(centerView,-1,(Object)null);
if(westItem != null){
outerPanel.addChildAt(westItem,-1,"WEST");
}

if(eastItem != null){
outerPanel.addChildAt(eastItem,-1,"EAST");
}
}else{
outerPanel.addChildAt(centerView,-1,(Object)null);
if(westItem != null){
outerPanel.addChildAt(westItem,-1,"NORTH");
}

if(eastItem != null){
outerPanel.addChildAt(eastItem,-1,"SOUTH");
}
}

}
private void configureCenter(boolean var1){
// Both bars are cleared so only the one matching the strip direction remains.
centerView.setVerticalBar((SliderPanel)null);
centerView.setHorizontalBar((SliderPanel)null);
SliderPanel var2;
if(var1){
var2=new SliderPanel();
var2.setOrientation(0);
centerView.setHorizontalBar(var2);
}else{
var2=new SliderPanel();
var2.setOrientation(1);
centerView.setVerticalBar(var2);
}

}
/**
 * With var1 false this only reports whether a previous tab exists. Without tabs the result is
 * false even with wrapping.
 */
private boolean selectPrevious(boolean var1){
int var2=selectedIndex-1;
if(wrapAround && var2 < 0){
var2=tabButtons.size()-1;
}

if(var1 && var2 >= 0){
this.setSelectedIndex(var2);
}

return var2 >= 0;
}
/**
 * With 3 tabs at index 2, wrapping gives 0; without it the target is 3 and the result is false.
 */
private boolean selectNext(boolean var1){
int var2=selectedIndex + 1;
if(wrapAround && var2 >= tabButtons.size()){
var2=0;
}

if(var1 && var2 < tabButtons.size()){
this.setSelectedIndex(var2);
}

return var2 < tabButtons.size();
}
public final int getSelectedIndex(){
return selectedIndex;
}
public final void useCompactMask(){
// Replaces the default mask, leaving only key code 11 to select the next tab.
compactMask=2048L;
}
public final void usePressMask(){
// Replaces the default mask, leaving only key code 12 to select the previous tab.
pressMask2=4096L;
}
@Override
public final boolean isFocusedVisible(){
return centerPanel.isFocusedVisible();
}
@Override
public final Component2 getChild(int var1){
return(Component2)tabPages.get(var1);
}
@Override
public final int getChildCount(){
return tabPages.size();
}
public TabbedPanel(){
// Starting at -1 lets the first setSelectedIndex(0) count as a change.
selectedIndex=-1;
fitContent=true;
wrapAround=true;
itemStyle=0xB;
alignment=1;
pressMask2=131072L;
compactMask=262144L;
this.setComponentId(10);
headerPanel=new ComponentContainer();
outerPanel=new ComponentContainer();
outerPanel.setContainerHandler(new BorderLayout());
centerView=new ScrollPane();
centerView.setComponentId(44);
centerView.setHorizontalLocked(true);
centerView.lockVertical();
centerView.setContent(headerPanel);
outerPanel.addChildAt(centerView,-1,(Object)null);
headerPanel.setComponentId(12);
centerPanel=new ComponentContainer();
centerPanel.setActive(true);
centerPanel.setComponentId(13);
// This handler receives centerPanel's child and layout callbacks, which keep viewItem in step.
centerPanel.setContainerHandler(this);
this.setContainerHandler(new BorderLayout());
tabButtons=new ArrayBackedList();
tabPages=new ArrayBackedList();
super.addChildAt(centerPanel,-1,"CENTER");
// Called last because it needs the panels, scroll pane and button list built above.
this.setMode((byte)0);
this.setListener(this);
}
}
