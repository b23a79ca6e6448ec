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

/**
 * Rows are WrapperPanels in bodyPanel, each wrapping a panel with one IconLabel per header column.
 */
public final class ToolBar extends ComponentContainer implements Releasable, AttachListener, ChildListener, VisibilityListener{
	/**
	 * The pools are shared by every ToolBar, and each is locked on itself whenever it is touched.
	 */
	static boolean initialized;
	// pools of row objects reused between item groups
	static ArrayBackedList itemPool;
	private static int maxItemPool;
	static ArrayBackedList panelPool;
	private static int maxPanelPool;
	static ArrayBackedList buttonPool;
	private static int maxButtonPool;
	private int[] weights;
	private int totalWeight;
	private int selectedIndex;
	private int buttonStyle;
	private int groupStyle;
	private int labelStyle;
	private  int footerStyle;
	private int headerStyle;
	private int navStyle;
	ShortPoint scratchSize;
	private ComponentContainer headerPanel;
	private FlowLayout headerLayout;
	private ComponentContainer bodyPanel;
	private BorderLayout spacer;
	private BoxLayout bodyLayout;
public ToolBar(byte var1){
totalWeight = -1;
buttonStyle=39;
groupStyle=37;
labelStyle=38;
navStyle=34;
headerStyle=35;
footerStyle=36;
scratchSize=new ShortPoint();
// The first ToolBar registers a bare instance, built without panels, so the resource manager can
// empty the shared pools through release.
if(!initialized){
initialized = true;
ToolBar var2=new ToolBar();
ResourceManager.getInstance().registerReleasable(var2);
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
public void addHeaderItem(String var1){
IconLabel var2=new IconLabel(var1,(byte)0);
var2.setActive(false);
var2.setComponentId(labelStyle);
headerPanel.addChildAt(var2,-1,(Object)null);
// Adding a header column changes the column count, so every row is resized.
computeItemWidth();
this.invalidateLayout();
}
private IconLabel getButton(int var1){
// A row's label is its second cell.
return(IconLabel)this.getPanel(var1).getChild(1);
}
private WrapperPanel createGroup(String[] var1,GameImage[] var2,int[] var3){
ComponentContainer var4=obtainPanel();
var4.setComponentId(groupStyle);
// The row panel shares headerLayout, so rows lay out like the header.
var4.setContainerHandler(headerLayout);
// One button per header column, whatever the array lengths; missing texts and images become null.
int var5=headerPanel.getChildCount();
int var6=0xffffff;
for(int var7=0;var7 < var5;++var7){
String var8=var1!=null&&var7<var1.length?var1[var7]:null;
GameImage var9=var2!=null&&var7<var2.length?var2[var7]:null;
// A colour carries over to later columns until another is given: colours {c} with three columns
// gives c to all three.
if(var3!=null&&var7<var3.length){
var6=var3[var7];
}

IconLabel var10=obtainButton();
var10.setText(var8);
var10.onRankDataLoaded(var9);
var10.setAllStateColors(var6);
var10.setComponentId(buttonStyle);
var4.addChildAt(var10,-1,(Object)null);
}

WrapperPanel var11=obtainGroup();
var11.setChild(var4);
var11.setGap(1122334402);
var11.setActive(true);
return var11;
}
public void setSpacing(int var1){
bodyLayout.setGap(var1);
this.invalidateLayout();
}
public void setItemLabel(int var1,String var2){
IconLabel var3=this.getButton(var1);
ComponentContainer var4=this.getPanel(var1);
var3.setText(var2);
// Setting a label drops the row's image.
var3.onRankDataLoaded((GameImage)null);
this.distributeWidths(var4);
this.invalidateLayout();
}
public String getItemLabel(int var1){
return this.getButton(var1).getText();
}
public void computeItemWidth(){
// The header and every row are resized because column widths are shared.
this.distributeWidths(headerPanel);
int var1=bodyPanel.getChildCount();
for(int var2=0;var2 < var1;++var2){
this.distributeWidths((ComponentContainer)((WrapperPanel)bodyPanel.getChild(var2)).getChild());
}

this.invalidateLayout();
}
// splits the available width between the columns, by weight when weights are set
private void distributeWidths(ComponentContainer var1){
int var2;
if(var1 == headerPanel){
// The column count always comes from the header, also when sizing a row.
var2=headerPanel.getWidth() - headerPanel.getBorderTop() - headerPanel.getBorderBottom() - (headerPanel.getChildCount() - 1) * headerLayout.getGap();
}else{
var2=bodyPanel.getWidth() - bodyPanel.getBorderTop() - bodyPanel.getBorderBottom() - (headerPanel.getChildCount() - 1) * headerLayout.getGap();
}

int var3=headerPanel.getChildCount();
if(var3 != 0){
int var4=var2 / var3;
// Preferred sizes are reset first so the row height below is measured from the content.
for(int var6=0;var6 < var3;++var6){
var1.getChild(var6).fillPreferredSize((ShortPoint)null);
}

short var5=var1.getPreferredSize().cellY;
int var6=var2;

for(int var7=0;var7 < var3;++var7){
Component2 var10=var1.getChild(var7);
int var8;
// Weights shorter than the column count fall back to an equal share for the remaining columns.
if(totalWeight != -1 && var7<weights.length){
var8=weights[var7] * var2 / totalWeight;
}else{
var8=var4;
}

// The last column takes whatever is left, absorbing rounding. Example: 90 pixels with weights
// {1,1,2} gives 22, 22, then 46.
if(var7 == var3 - 1){
var8=var6;
}

scratchSize.set(var8,var5);
var10.fillPreferredSize(scratchSize);
var6-=var8;
}

}
}
public void addItems(String[] var1,GameImage[] var2,int[] var3){
WrapperPanel var4=this.createGroup(var1,var2,var3);
bodyPanel.addChildAt(var4,-1,(Object)null);
this.distributeWidths((ComponentContainer)var4.getChild());
bodyPanel.invalidateLayout();
}
public ComponentContainer getPanel(int var1){
return(ComponentContainer)((WrapperPanel)bodyPanel.getChild(var1)).getChild();
}
public void clearRows(){
bodyPanel.removeAllChildren();
}
// text of the second cell of a row: the society lists' name column
public String getRowKey(int var1){
return((IconLabel)this.getPanel(var1).getChild(1)).getText();
}
public int getRowCount(){
return bodyPanel.getChildCount();
}
// number of rows that fit into the body's height
public int getVisibleRowCount(){
WrapperPanel var1=this.createGroup(new String[]{"X"},(GameImage[])null,(int[])null);
// Example: a body 100 high with rows of 18 plus a gap of 2 gives 5 rows.
short var2=(short)(var1.getPreferredSize().cellY + bodyLayout.getGap());
int var3=bodyPanel.getHeight() / var2;
return var3;
}
public void setWeights(int[] var1){
// The array is copied, so later changes to the caller's array have no effect; null restores the
// equal split, marked by totalWeight -1.
if(var1 != null){
weights=new int[var1.length];
System.arraycopy(var1,0,weights,0,var1.length);
totalWeight = 0;

for(int var2=0;var2 < var1.length;++var2){
totalWeight+=var1[var2];
}
}else{
weights=null;
totalWeight = -1;
}

this.computeItemWidth();
}
public void removeItem(int var1){
bodyPanel.removeChildAt(var1);
}
public void setItems(String[] var1,GameImage[] var2){
this.addItems(var1,var2,(int[])null);
}
public int getSelected(){
return selectedIndex;
}
@Override
public void insert(ComponentContainer var1,Component2 var2){
if(var1==bodyPanel){
// Only rows get the visibility listener, which tracks the selected row.
var2.setVisibilityListener(this);
}

}
@Override
public void remove(ComponentContainer var1,Component2 var2){
if(var1==bodyPanel){
var2.removeVisibilityListener(this);
WrapperPanel var3=(WrapperPanel)var2;
ComponentContainer var4=(ComponentContainer)var3.getChild();
// The row is taken apart and its wrapper, panel and buttons go back to the pools; beyond the caps
// of 50, 50 and 150 they are dropped.
var3.setChild((Component2)null);
synchronized(itemPool){
if(itemPool.size()<maxItemPool){
itemPool.addLast(var3);
}
}

int var5=var4.getChildCount();

for(int var6=0;var6 < var5;++var6){
IconLabel var7=(IconLabel)var4.getChild(var6);
synchronized(buttonPool){
if(buttonPool.size()<maxButtonPool){
buttonPool.addLast(var7);
}
}
}

// Children are cleared before pooling so a reused panel starts empty.
var4.removeAllChildren();
synchronized(panelPool){
if(panelPool.size()<maxPanelPool){
panelPool.addLast(var4);
}
}
}

}
@Override
public void show(Component2 var1){
if(var1.getParent()==bodyPanel){
// The selection follows whichever row last became visible.
selectedIndex=bodyPanel.indexOfChild(var1);
this.repaintWith(1122334401);
}

}
@Override
public void hide(Component2 var1){
}
@Override
public void attachWithBounds(Component2 var1,int var2,int var3,int var4,int var5){
}
@Override
public void detachWithBounds(Component2 var1,int var2,int var3,int var4,int var5){
// Column widths depend on the header width, so a change to its bounds triggers a relayout.
if(var1==headerPanel){
this.computeItemWidth();
}

}
@Override
public void attach(Component2 var1){
}
@Override
public void detach(Component2 var1){
}
@Override
protected void notifyParent(Component2 var1,int var2){
// Events from rows surface as repaints of the toolbar instead of going to its parent.
if(var1.getParent()==bodyPanel){
this.repaintWith(var2);
}else{
super.notifyParent(var1,var2);
}

}
public void applyGroupStyle(){
groupStyle=70001;
// Existing row panels get the new id as well.
int var1=bodyPanel.getChildCount();
for(int var2=0;var2 < var1;++var2){
this.getPanel(var2).setComponentId(70001);
}

}
@Override
public void release(){
// Empties the shared pools; objects already handed out are not affected.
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
ComponentContainer var0;
synchronized(panelPool){
if(panelPool.isEmpty()){
var0=new ComponentContainer();
}else{
var0=(ComponentContainer)panelPool.removeAt(0);
}
}

return var0;
}
private static IconLabel obtainButton(){
IconLabel var0;
synchronized(buttonPool){
if(buttonPool.isEmpty()){
var0=new IconLabel();
}else{
var0=(IconLabel)buttonPool.removeAt(0);
// Only reused buttons get their layout mode reset; fresh ones are left as constructed.
var0.setLayoutMode(2);
}
}

return var0;
}
private static WrapperPanel obtainGroup(){
WrapperPanel var0;
synchronized(itemPool){
if(itemPool.isEmpty()){
var0=new WrapperPanel(null);
}else{
var0=(WrapperPanel)itemPool.removeAt(0);
}
}

return var0;
}
public void applyBorderGap(){
this.spacer.setVerticalGap(5);
this.invalidateLayout();
}
public void clearNavStyle(){
this.navStyle=0;
this.setComponentId(0);
}
public void clearLabelStyle(){
this.labelStyle=0;
int var1=headerPanel.getChildCount();

for(int var2=0;var2 < var1;++var2){
headerPanel.getChild(var2).setComponentId(0);
}

}
static {
itemPool=new ArrayBackedList();
maxItemPool=50;
panelPool=new ArrayBackedList();
maxPanelPool=50;
buttonPool=new ArrayBackedList();
maxButtonPool=150;
}
}
