/*
 * Shows a grid: one row of column labels in headerPanel and any number of item rows in bodyPanel,
 * each row a WrapperPanel around a panel of IconLabel cells, one per header label.
 * distributeWidths gives each row the same column widths, equal or by weight, and runs again when
 * labels, weights or the header's bounds change. Rows, their panels and their cell labels come
 * from static pools and go back to them when a row leaves bodyPanel. The first public instance
 * creates a pool owner registered with ResourceManager so that release can empty the pools.
 * Showing a row records its index as the selection.
 */
package com.alveza.o.widget;

import com.alveza.engine.GameImage;
import com.alveza.layout.listeners.AttachListener;
import com.alveza.layout.listeners.ChildListener;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.resource.Releasable;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.ShortPoint;

public final class ToolBar extends ComponentContainer implements Releasable, AttachListener, ChildListener, VisibilityListener{
	/**
	 * Set by the first public constructor so that the pool owner is created only once.
	 */
	static boolean initialized;
	// pools of row objects reused between item groups
	static ArrayBackedList itemPool;
	/**
	 * Caps on the pool sizes; objects returned beyond a cap are not kept.
	 */
	private static int maxItemPool;
	static ArrayBackedList panelPool;
	private static int maxPanelPool;
	static ArrayBackedList buttonPool;
	private static int maxButtonPool;
	/**
	 * Per-column weights, used only while totalWeight is not -1.
	 */
	private int[] weights;
	private int totalWeight;
	private int selectedIndex;
	private int buttonStyle;
	private int groupStyle;
	private int labelStyle;
	private  int footerStyle;
	private int headerStyle;
	private int navStyle;
	/**
	 * Reused for every cell size in distributeWidths.
	 */
	ShortPoint scratchSize;
	private ComponentContainer headerPanel;
	private FlowLayout headerLayout;
	private ComponentContainer bodyPanel;
	private BorderLayout spacer;
	private BoxLayout bodyLayout;
/**
 * The argument is not read. The first call builds the pool owner through the private constructor,
 * which only sets fields, so building it does not recurse.
 */
public ToolBar(byte unused){
totalWeight = -1;
buttonStyle=39;
groupStyle=37;
labelStyle=38;
navStyle=34;
headerStyle=35;
footerStyle=36;
scratchSize=new ShortPoint();
if(!initialized){
initialized = true;
ToolBar poolOwner=new ToolBar();
ResourceManager.getInstance().registerReleasable(poolOwner);
}

headerPanel=new ComponentContainer();
headerPanel.setComponentId(headerStyle);
headerLayout=new FlowLayout();
headerPanel.setContainerHandler(headerLayout);
spacer = new BorderLayout();
setContainerHandler(spacer);
addChildAt(headerPanel,-1,"NORTH");
bodyPanel=new ComponentContainer();
bodyPanel.setComponentId(footerStyle);
bodyLayout=new BoxLayout();
bodyPanel.setContainerHandler(bodyLayout);
bodyPanel.setStyleFlags(524288L);
bodyPanel.setLayoutFlags(65536L);
// Listening to bodyPanel's children lets insert and remove attach visibility listeners and recycle
// rows.
bodyPanel.addChildListener(this);
addChildAt(bodyPanel,-1,null);
setComponentId(navStyle);
headerPanel.addAttachListener(this);
}
private ToolBar(){
totalWeight=-1;
buttonStyle=39;
groupStyle=37;
labelStyle=38;
navStyle=34;
headerStyle=35;
footerStyle=36;
scratchSize=new ShortPoint();
}
/**
 * Each header label defines a column; the widths are redistributed over the new column count.
 */
public void addHeaderItem(String title){
IconLabel label=new IconLabel(title,(byte)0);
label.setActive(false);
label.setComponentId(labelStyle);
headerPanel.addChildAt(label,-1,null);
computeItemWidth();
this.invalidateLayout();
}
/**
 * Second cell of the row, so a row needs at least two columns.
 */
private IconLabel getButton(int row){
return(IconLabel)this.getPanel(row).getChild(1);
}
/**
 * Builds one row with a cell per header label. When texts or images are shorter than the column
 * count, the remaining cells get a null text or icon. A colour carries over to later columns,
 * starting at 0xffffff, so colors {c} colours every cell c. The row panel shares headerLayout, so
 * its gap matches the header's.
 */
private WrapperPanel createGroup(String[] texts,GameImage[] images,int[] colors){
ComponentContainer panel=obtainPanel();
panel.setComponentId(groupStyle);
panel.setContainerHandler(headerLayout);
int columns=headerPanel.getChildCount();
int color=0xffffff;
for(int i=0;i < columns;++i){
String text=texts!=null&&i<texts.length?texts[i]:null;
GameImage image=images!=null&&i<images.length?images[i]:null;
if(colors!=null&&i<colors.length){
color=colors[i];
}

IconLabel button=obtainButton();
button.setText(text);
button.setIcon(image);
button.setAllStateColors(color);
button.setComponentId(buttonStyle);
panel.addChildAt(button,-1,null);
}

WrapperPanel group=obtainGroup();
group.setChild(panel);
group.setActionId(1122334402);
group.setActive(true);
return group;
}
public void setSpacing(int gap){
bodyLayout.setGap(gap);
this.invalidateLayout();
}
/**
 * Sets the second cell's text, drops its icon and redistributes that row's widths.
 */
public void setItemLabel(int row,String label){
IconLabel button=this.getButton(row);
ComponentContainer panel=this.getPanel(row);
button.setText(label);
button.setIcon(null);
this.distributeWidths(panel);
this.invalidateLayout();
}
public String getItemLabel(int row){
return this.getButton(row).getText();
}
public void computeItemWidth(){
this.distributeWidths(headerPanel);
int count=bodyPanel.getChildCount();
for(int i=0;i < count;++i){
this.distributeWidths((ComponentContainer)((WrapperPanel)bodyPanel.getChild(i)).getChild());
}

this.invalidateLayout();
}
// splits the available width between the columns, by weight when weights are set
private void distributeWidths(ComponentContainer panel){
int available;
if(panel == headerPanel){
// The available width excludes the borders and one gap between each pair of columns; rows measure
// against bodyPanel but use the header's column count and gap.
available=headerPanel.getWidth() - headerPanel.getBorderTop() - headerPanel.getBorderBottom() - (headerPanel.getChildCount() - 1) * headerLayout.getGap();
}else{
available=bodyPanel.getWidth() - bodyPanel.getBorderTop() - bodyPanel.getBorderBottom() - (headerPanel.getChildCount() - 1) * headerLayout.getGap();
}

int columns=headerPanel.getChildCount();
if(columns != 0){
int share=available / columns;
for(int i=0;i < columns;++i){
panel.getChild(i).fillPreferredSize(null);
}

short rowHeight=panel.getPreferredSize().cellY;
int remaining=available;

// Example: available 280 over 3 columns gives 93, 93 and, for the last column, the remaining 94;
// weights {1,2,1} give 70, 140 and the remaining 70. Columns past the end of weights get the equal
// share.
for(int column=0;column < columns;++column){
Component2 cell=panel.getChild(column);
int cellWidth;
if(totalWeight != -1 && column<weights.length){
cellWidth=weights[column] * available / totalWeight;
}else{
cellWidth=share;
}

// The last column takes whatever rounding left, so the row fills the width exactly.
if(column == columns - 1){
cellWidth=remaining;
}

scratchSize.set(cellWidth,rowHeight);
cell.fillPreferredSize(scratchSize);
remaining-=cellWidth;
}

}
}
public void addItems(String[] texts,GameImage[] images,int[] colors){
WrapperPanel group=this.createGroup(texts,images,colors);
// The row is attached before its widths are computed.
bodyPanel.addChildAt(group,-1,null);
this.distributeWidths((ComponentContainer)group.getChild());
bodyPanel.invalidateLayout();
}
public ComponentContainer getPanel(int row){
return(ComponentContainer)((WrapperPanel)bodyPanel.getChild(row)).getChild();
}
public void clearRows(){
bodyPanel.removeAllChildren();
}
// text of the second cell of a row: the society lists' name column
public String getRowKey(int row){
return((IconLabel)this.getPanel(row).getChild(1)).getText();
}
public int getRowCount(){
return bodyPanel.getChildCount();
}
// number of rows that fit into the body's height
public int getVisibleRowCount(){
// A one-cell sample row measures the row height, and the body gap is added to it: a body 200 high
// with rows of 30 and a gap of 10 fits 5 rows.
WrapperPanel sample=this.createGroup(new String[]{"X"},null,null);
short rowHeight=(short)(sample.getPreferredSize().cellY + bodyLayout.getGap());
return bodyPanel.getHeight() / rowHeight;
}
public void setWeights(int[] newWeights){
// Copies the array so later changes by the caller do not affect widths; null goes back to equal
// shares through the -1 marker.
if(newWeights != null){
weights=new int[newWeights.length];
System.arraycopy(newWeights,0,weights,0,newWeights.length);
totalWeight = 0;

for(int i=0;i < newWeights.length;++i){
totalWeight+=newWeights[i];
}
}else{
weights=null;
totalWeight = -1;
}

this.computeItemWidth();
}
public void removeItem(int row){
bodyPanel.removeChildAt(row);
}
public void setItems(String[] texts,GameImage[] images){
this.addItems(texts,images,null);
}
public int getSelected(){
return selectedIndex;
}
@Override
public void insert(ComponentContainer container,Component2 child){
// Only body rows get the visibility listener that drives the selection.
if(container==bodyPanel){
child.setVisibilityListener(this);
}

}
@Override
public void remove(ComponentContainer container,Component2 child){
// A row leaving bodyPanel is taken apart, and the group, each cell label and the emptied panel go
// back to their pools while under the cap. The locks guard the static pools, which all instances
// and release share.
if(container==bodyPanel){
child.removeVisibilityListener(this);
WrapperPanel group=(WrapperPanel)child;
ComponentContainer panel=(ComponentContainer)group.getChild();
group.setChild(null);
synchronized(itemPool){
if(itemPool.size()<maxItemPool){
itemPool.addLast(group);
}
}

int count=panel.getChildCount();

for(int i=0;i < count;++i){
IconLabel button=(IconLabel)panel.getChild(i);
synchronized(buttonPool){
if(buttonPool.size()<maxButtonPool){
buttonPool.addLast(button);
}
}
}

panel.removeAllChildren();
synchronized(panelPool){
if(panelPool.size()<maxPanelPool){
panelPool.addLast(panel);
}
}
}

}
@Override
public void show(Component2 component){
// A row shown in the body becomes the selection, and a repaint is requested with event 1122334401.
if(component.getParent()==bodyPanel){
selectedIndex=bodyPanel.indexOfChild(component);
this.repaintWith(1122334401);
}

}
@Override
public void hide(Component2 component){
}
@Override
public void attachWithBounds(Component2 component,int x,int y,int width,int height){
}
@Override
public void detachWithBounds(Component2 component,int x,int y,int width,int height){
// Column widths come from the header's width, so they are recomputed when the header panel reports
// detachWithBounds.
if(component==headerPanel){
this.computeItemWidth();
}

}
@Override
public void attach(Component2 component){
}
@Override
public void detach(Component2 component){
}
@Override
protected void notifyParent(Component2 source,int eventId){
// Events from rows go to repaintWith instead of to the parent.
if(source.getParent()==bodyPanel){
this.repaintWith(eventId);
}else{
super.notifyParent(source,eventId);
}

}
public void applyGroupStyle(){
// Rows created later get the id as well, because createGroup reads groupStyle.
groupStyle=70001;
// Existing row panels get the new id as well.
int count=bodyPanel.getChildCount();
for(int i=0;i < count;++i){
this.getPanel(i).setComponentId(70001);
}

}
@Override
public void release(){
// Empties all three static pools, which every instance shares.
synchronized(panelPool){
panelPool.clear();
}

synchronized(buttonPool){
buttonPool.clear();
}

synchronized(itemPool){
itemPool.clear();
}

}
private static ComponentContainer obtainPanel(){
ComponentContainer panel;
synchronized(panelPool){
// Pools hand out their oldest entry first and create a new object when empty.
if(panelPool.isEmpty()){
panel=new ComponentContainer();
}else{
panel=(ComponentContainer)panelPool.removeAt(0);
}
}

return panel;
}
private static IconLabel obtainButton(){
IconLabel button;
synchronized(buttonPool){
if(buttonPool.isEmpty()){
button=new IconLabel();
}else{
button=(IconLabel)buttonPool.removeAt(0);
// Only reused labels get their layout mode reset to 2.
button.setLayoutMode(2);
}
}

return button;
}
private static WrapperPanel obtainGroup(){
WrapperPanel group;
synchronized(itemPool){
if(itemPool.isEmpty()){
group=new WrapperPanel(null);
}else{
group=(WrapperPanel)itemPool.removeAt(0);
}
}

return group;
}
public void applyBorderGap(){
// Sets the vertical gap of this toolbar's BorderLayout, the one between header and body.
this.spacer.setVerticalGap(5);
this.invalidateLayout();
}
public void clearNavStyle(){
this.navStyle=0;
this.setComponentId(0);
}
public void clearLabelStyle(){
// Header labels added later also read labelStyle, so they get 0 too.
this.labelStyle=0;
int count=headerPanel.getChildCount();

for(int i=0;i < count;++i){
headerPanel.getChild(i).setComponentId(0);
}

}
static {
// Pool caps: 50 groups, 50 panels and 150 labels.
itemPool=new ArrayBackedList();
maxItemPool=50;
panelPool=new ArrayBackedList();
maxPanelPool=50;
buttonPool=new ArrayBackedList();
maxButtonPool=150;
}
}
