/*
 * Shows one page at a time out of a list of pages, each paired with a header button. tabButtons
 * and tabPages stay index-aligned, and selectedIndex points into both or is -1. The header buttons
 * sit in headerPanel inside the scroll pane centerView, and outerPanel places that pane on one
 * border of this panel according to the mode. Only the selected page is placed in centerPanel, in
 * the centre. Button actions, the key masks and two engine events all lead into setSelectedIndex,
 * which swaps the page in centerPanel and updates the button states, while this panel also acts as
 * centerPanel's layout handler.
 */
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

public class TabbedPanel extends ComponentContainer implements EngineListener,ContainerHandler {
	/**
	 * Index of the shown tab in both lists, or -1 while none is selected; the constructor starts
	 * it at -1.
	 */
	private int selectedIndex;
	/**
	 * The page currently in centerPanel; it is assigned only by onChildAdded and cleared only by
	 * onChildRemoved.
	 */
	private Component2 viewItem;
	/**
	 * When true, onLayoutChanged stretches the page to fill centerPanel; otherwise the page gets
	 * its preferred size.
	 */
	private boolean fitContent;
	/**
	 * Lets key navigation step from the last tab to the first and back again.
	 */
	private boolean wrapAround;
	private static final Object viewKey="view";
	private String title;
	private Component2 westItem;
	private Component2 eastItem;
	private ComponentContainer headerPanel;
	private ComponentContainer outerPanel;
	/**
	 * Holds headerPanel, so it scrolls the tab buttons, not the pages; configureCenter gives it a
	 * single bar along the header's direction.
	 */
	private ScrollPane centerView;
	private ComponentContainer centerPanel;
	private ArrayBackedList tabButtons;
	private ArrayBackedList tabPages;
	/**
	 * Header alignment; computeAlignment passes it through for horizontal headers and remaps it
	 * for vertical ones.
	 */
	int alignment;
	// bit mask of key codes that select the previous tab
	long prevKeyMask;
	// bit mask of key codes that select the next tab
	long nextKeyMask;
	/**
	 * Header placement chosen by setMode: 1 west, 2 south, 3 east, any other value north.
	 */
	private byte mode;
	private int spacing;
	/**
	 * Component id for each tab button; setMode changes it per placement and reapplies it to the
	 * existing buttons.
	 */
	private int itemStyle;
/**
 * Deselects the old tab (state 0) and takes its page out of centerPanel, then adds the new page
 * with viewKey so onChildAdded records it as viewItem, and sets the new button to state 2. Passing
 * -1 only clears the selection; passing the current index does nothing, not even a repaint. The
 * size check skips the old tab when its index no longer exists.
 */
public final void setSelectedIndex(int i){
if(selectedIndex != i){
if(selectedIndex != -1 && selectedIndex < tabButtons.size()){
this.getTab(selectedIndex).setState((byte)0);
Component2 page=((Component2)tabPages.get(selectedIndex));
centerPanel.removeChild(page);
}
selectedIndex=i;
if(selectedIndex != -1){
Component2 page=((Component2)tabPages.get(i));
centerPanel.addChildAt(page,-1,viewKey);
selectedIndex=i;
Component2 tab=this.getTab(selectedIndex);
tab.setState((byte)2);
tab.notifyMoved();
}

this.repaintWith(100000993);
}

}
/**
 * The previous item is removed here; refreshLayout then re-adds centerView and the side items with
 * constraints that match the header orientation.
 */
public final void setWestItem(Component2 item){
if(westItem != null){
outerPanel.removeChild(westItem);
}

westItem=item;
refreshLayout();
}
/**
 * Inserts button and page at the same index so both lists stay aligned; a negative index appends.
 * While no page is shown, adding any tab selects index 0.
 */
private void addTab(String name,Component2 page,int index){
IconLabel button=new IconLabel(name);
button.setActive(false);
// Action id 20000 is the value onEngineEvent matches to recognise a tab button.
button.setActionId(20000);
button.setListener(this);
button.setComponentId(itemStyle);
button.setText(name);
button.setListener(this);
if(index<0){
index=tabButtons.size();
}

tabButtons.insert(index,button);
headerPanel.addChildAt(button,index,null);
tabPages.insert(index,page);
if(viewItem==null){
this.setSelectedIndex(0);
}

}
public final void addTabNamed(String name,Component2 page){
this.addTab(name,page,-1);
}
/**
 * Plain child additions become tabs named by title, so the constructor and setMode use
 * super.addChildAt for their own panels.
 */
@Override
public final void addChildAt(Component2 child,int index,Object constraint){
this.addTab(title,child,index);
}
public final Component2 getTab(int index){
return(Component2)tabButtons.get(index);
}
public final void setEastItem(Component2 item){
if(eastItem != null){
outerPanel.removeChild(eastItem);
}

eastItem=item;
refreshLayout();
}
/**
 * Tests bit keyCode of the mask; with the default nextKeyMask 262144 (bit 18), only key code 18
 * matches.
 */
private boolean isNextKey(byte keyCode){
return(nextKeyMask & 1L << keyCode) != 0L;
}
private boolean isPrevKey(byte keyCode){
return(prevKeyMask & 1L << keyCode) != 0L;
}
@Override
public final boolean isReleased(byte keyCode){
return this.isNextKey(keyCode) ? this.selectNext(true) : (this.isPrevKey(keyCode) ? this.selectPrevious(true): super.isReleased(keyCode));
}
@Override
public final boolean isHeld(byte keyCode){
return this.isNextKey(keyCode) ? this.selectNext(false): (this.isPrevKey(keyCode) ? this.selectPrevious(false): super.isHeld(keyCode));
}
@Override
public final boolean onKeyPress(ComponentContainer container,Component2 child,byte keyCode){
return child.canFocusNext();
}
@Override
public final boolean onKeyRelease(ComponentContainer container,Component2 child,byte keyCode){
return child.canFocusPrevious();
}
@Override
public final boolean onEngineEvent(Object source,int eventId){
boolean handled;
// 20000: a tab button was activated
if(eventId==20000 && this.isDescendantOf((Component2)source)){
Component2 button=(Component2)source;
int count=tabButtons.size();
int index=0;
// Linear search by identity for the sending button; the result is -1 when it is not one of the
// tabs.
while(true){
if(index>=count){
index=-1;
break;
}

if(tabButtons.get(index)==button){
break;
}

++index;
}

if(index >= 0){
this.setSelectedIndex(index);
// Sets the state again because setSelectedIndex does nothing when the pressed tab is already
// selected.
button.setState((byte)2);
}

// The event counts as handled even when the source is not a tab button.
handled=true;
}else if(100000994==eventId){
int previous=selectedIndex;
if(previous > 0){
this.setSelectedIndex(--previous);
}else{
this.setSelectedIndex(tabButtons.size() - 1);
}

handled=true;
}else if(100000995==eventId){
int next=selectedIndex;
if(next < tabButtons.size() - 1){
this.setSelectedIndex(++next);
}else{
this.setSelectedIndex(0);
}

handled=true;
}else{
handled=false;
}

return handled;
}
@Override
public final void removeChildAt(int index){
Component2 button=(Component2)tabButtons.removeAt(index);
button.removeListener(this);
Component2 page=(Component2)tabPages.removeAt(index);
headerPanel.removeChild(button);
centerPanel.removeChild(page);
// Removing the selected tab clears the selection and then selects the first tab if tabs remain;
// removing a tab before it shifts the selected index down by one.
if(selectedIndex==index){
selectedIndex=-1;
if(!tabButtons.isEmpty()){
this.setSelectedIndex(0);
}
}else if(selectedIndex>index){
selectedIndex--;
}

}
@Override
public final void onLayoutChanged(ComponentContainer container){
// Places the page inside centerPanel's borders, either filling the inner area or at its preferred
// size.
if(viewItem != null){
if(fitContent){
viewItem.setPos(centerPanel.getBorderTop(),centerPanel.getBorderLeft());
viewItem.setSize(centerPanel.getWidth() - centerPanel.getBorderTop() - centerPanel.getBorderBottom(),centerPanel.getHeight() - centerPanel.getBorderLeft() - centerPanel.getBorderRight());
}else{
viewItem.setPos(centerPanel.getBorderTop(),centerPanel.getBorderLeft());
viewItem.setSize(viewItem.getPreferredSize());
}
}

}
@Override
public final ShortPoint layoutChildren(ComponentContainer container,ShortPoint size){
// centerPanel's preferred size is the shown page's preferred size, or 0 by 0 without a page; a
// given ShortPoint is filled and returned instead of a new one.
if(size==null){
size=new ShortPoint();
}

if(viewItem != null){
viewItem.getPreferredSizeInto(size);
}else{
size.set(0,0);
}

return size;
}
public final void enableFitContent(){
// Turning the fit on asks for a new layout through notifyHandler.
if(!fitContent){
fitContent=true;
this.notifyHandler();
}

}
@Override
public final void onChildAdded(ComponentContainer container,Component2 child,Object constraint){
// Only a child added with viewKey counts as the page; an earlier page still present is removed
// first, so centerPanel holds one page.
if(viewKey.equals(constraint)){
if(viewItem != null){
container.removeChild(viewItem);
}

viewItem=child;
}

}
@Override
public final void onChildRemoved(Component2 child){
if(child==viewItem){
viewItem=null;
}

}
@Override
public final boolean removeChild(Component2 child){
// Only tab buttons are recognised; a page or any other component returns false.
int index=tabButtons.indexOf(child);
boolean removed;
if(index>=0){
this.removeChildAt(index);
removed=true;
}else{
removed=false;
}

return removed;
}
private int computeAlignment(boolean horizontal){
// Vertical headers map alignment 2 to 4, 0 to 0 and any other value to 3, so the default 1 becomes
// 3.
return horizontal?alignment:alignment == 2?4:(alignment == 0?0:3);
}
/**
 * Each mode rebuilds the header layout, moves outerPanel to its border, re-adds centerView and the
 * side items for the orientation, and swaps the scroll bar. The trailing loop gives every existing
 * button the mode's style id. outerPanel is moved through super because removeChildAt and
 * addChildAt here act on tabs.
 */
public final void setMode(byte newMode){
mode=newMode;
BoxLayout boxLayout;
FlowLayout flowLayout;
int index;
switch(newMode){
case 1:
boxLayout=new BoxLayout();
boxLayout.setGap(spacing);
boxLayout.setFill(true);
boxLayout.setHorizontalAlignment(1);
boxLayout.setCrossAlignment(1);
boxLayout.setVerticalAlignment(computeAlignment(false));
headerPanel.setContainerHandler(boxLayout);
headerPanel.invalidateLayout();
this.placeComponents(false);
index=super.indexOfChild(outerPanel);
if(index>=0){
super.removeChildAt(index);
}

super.addChildAt(outerPanel,-1,"WEST");
this.configureCenter(false);
itemStyle=49;
break;
case 2:
flowLayout=new FlowLayout();
flowLayout.enableStretch();
flowLayout.setGap(spacing);
flowLayout.setAlignment(computeAlignment(true));
headerPanel.setContainerHandler(flowLayout);
headerPanel.invalidateLayout();
index=super.indexOfChild(outerPanel);
if(index>=0){
super.removeChildAt(index);
}

this.placeComponents(true);
super.addChildAt(outerPanel,-1,"SOUTH");
this.configureCenter(true);
itemStyle=50;
break;
case 3:
boxLayout=new BoxLayout();
boxLayout.setGap(spacing);
boxLayout.setFill(true);
boxLayout.setHorizontalAlignment(1);
boxLayout.setCrossAlignment(1);
boxLayout.setVerticalAlignment(computeAlignment(false));
headerPanel.setContainerHandler(boxLayout);
headerPanel.invalidateLayout();
index=super.indexOfChild(outerPanel);
if(index>=0){
super.removeChildAt(index);
}

this.placeComponents(false);
super.addChildAt(outerPanel,-1,"EAST");
this.configureCenter(false);
itemStyle=51;
break;
default:
flowLayout=new FlowLayout();
flowLayout.enableStretch();
flowLayout.setGap(spacing);
flowLayout.setAlignment(this.computeAlignment(true));
headerPanel.setContainerHandler(flowLayout);
headerPanel.invalidateLayout();
index=super.indexOfChild(outerPanel);
if(index>=0){
super.removeChildAt(index);
}

this.placeComponents(true);
super.addChildAt(outerPanel,-1,"NORTH");
this.configureCenter(true);
itemStyle=11;
}

if(tabButtons != null){
for(index=tabButtons.size() - 1;index >= 0;index--){
((Component2)tabButtons.get(index)).setComponentId(itemStyle);
}

}

}
private void refreshLayout(){
// Modes 0 and 2 lay the header out horizontally.
this.placeComponents(mode==2 || mode==0);
}
private void placeComponents(boolean horizontal){
// Removing everything first lets each item be re-added with the constraint for the new
// orientation: beside the header when horizontal, above and below it when vertical.
outerPanel.removeChild(centerView);
if(westItem != null){
outerPanel.removeChild(westItem);
}

if(eastItem != null){
outerPanel.removeChild(eastItem);
}

if(horizontal){
outerPanel.addChildAt(centerView,-1,null);
if(westItem != null){
outerPanel.addChildAt(westItem,-1,"WEST");
}

if(eastItem != null){
outerPanel.addChildAt(eastItem,-1,"EAST");
}
}else{
outerPanel.addChildAt(centerView,-1,null);
if(westItem != null){
outerPanel.addChildAt(westItem,-1,"NORTH");
}

if(eastItem != null){
outerPanel.addChildAt(eastItem,-1,"SOUTH");
}
}

}
private void configureCenter(boolean horizontal){
// Clears both bars and installs one SliderPanel along the header: orientation 0 when horizontal, 1
// when vertical.
centerView.setVerticalBar(null);
centerView.setHorizontalBar(null);
SliderPanel bar;
if(horizontal){
bar=new SliderPanel();
bar.setOrientation(0);
centerView.setHorizontalBar(bar);
}else{
bar=new SliderPanel();
bar.setOrientation(1);
centerView.setVerticalBar(bar);
}

}
/**
 * With select false this only reports whether a previous tab exists. Without tabs the result is
 * false even with wrapping.
 */
private boolean selectPrevious(boolean select){
int target=selectedIndex-1;
if(wrapAround && target < 0){
target=tabButtons.size()-1;
}

if(select && target >= 0){
this.setSelectedIndex(target);
}

return target >= 0;
}
private boolean selectNext(boolean select){
// With 3 tabs and index 2, target 3 wraps to 0 when wrapAround is set; otherwise it stays 3 and
// the result is false.
int target=selectedIndex + 1;
if(wrapAround && target >= tabButtons.size()){
target=0;
}

if(select && target < tabButtons.size()){
this.setSelectedIndex(target);
}

return target < tabButtons.size();
}
public final int getSelectedIndex(){
return selectedIndex;
}
public final void useCompactMask(){
// Replaces the mask with bit 11, so only key code 11 selects the next tab.
nextKeyMask=2048L;
}
public final void usePressMask(){
// Replaces the mask with bit 12, so only key code 12 selects the previous tab.
prevKeyMask=4096L;
}
@Override
public final boolean isFocusedVisible(){
return centerPanel.isFocusedVisible();
}
@Override
public final Component2 getChild(int index){
// From outside, the children are the pages, not the structural panels.
return(Component2)tabPages.get(index);
}
@Override
public final int getChildCount(){
return tabPages.size();
}
/**
 * Order matters here. The panels and both lists must exist before setMode, which uses headerPanel,
 * outerPanel and centerView and restyles tabButtons. centerPanel goes in through super so it does
 * not become a tab.
 */
public TabbedPanel(){
selectedIndex=-1;
fitContent=true;
wrapAround=true;
itemStyle=0xB;
alignment=1;
prevKeyMask=131072L;
nextKeyMask=262144L;
this.setComponentId(10);
headerPanel=new ComponentContainer();
outerPanel=new ComponentContainer();
outerPanel.setContainerHandler(new BorderLayout());
centerView=new ScrollPane();
centerView.setComponentId(44);
centerView.setHorizontalLocked(true);
centerView.lockVertical();
centerView.setContent(headerPanel);
outerPanel.addChildAt(centerView,-1,null);
headerPanel.setComponentId(12);
centerPanel=new ComponentContainer();
centerPanel.setActive(true);
centerPanel.setComponentId(13);
centerPanel.setContainerHandler(this);
this.setContainerHandler(new BorderLayout());
tabButtons=new ArrayBackedList();
tabPages=new ArrayBackedList();
super.addChildAt(centerPanel,-1,"CENTER");
this.setMode((byte)0);
this.setListener(this);
}
}
