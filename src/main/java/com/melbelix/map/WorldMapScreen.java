/*
 * Shows a world-map dialog with six fixed points; picking one loads that region's stage table from
 * a resource and switches the same dialog to a detail map of its stages. From the detail map, the
 * player can travel to a stage or walk toward it through FunctionCenter. screenState, selectedMap
 * and mapData are shared between the event handler and setState, and every setState call builds a
 * fresh MapComponent. A single shared instance is reached through setMode, which sets the compact
 * flag before popping up the dialog.
 */
package com.melbelix.map;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.MapNode;
import com.melbelix.core.guard.GameState;
import com.melbelix.map2.FunctionCenter;
import com.melbelix.notice.msg.ActivityNoticePacket;
import com.melbelix.ui.widget.DialogPanel;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MenuBar;
import com.alveza.util.StreamUtil;

import java.io.InputStream;

public final class WorldMapScreen extends DialogPanel{
	private static final int STATE_WORLDMAP = 1;
	private static final int STATE_MAP2 = 2;
	private static final int ACT_SHOWMENU = 9981;
	private static final int ACT_MOVETOMAP2 = 1200;
	private static final int ACT_MOVETOSTAGE = 1201;
	
	
	private MapComponent worldMap = null;
	private ComponentContainer rootPanel = null;
	private byte selectedMap = -1;//选择的大地图index是哪个
	private int[][] mapData = null;//每行7个整数, 第一个是 map id
	/**
	 * Holds 0 only until the constructor's setState call, and then STATE_WORLDMAP or STATE_MAP2.
	 */
	private int screenState = 0;
	
	private MenuBar menu = null;
	
	/**
	 * When true, the detail map offers only the move-toward action, in both the body panel and the
	 * popup menu.
	 */
	private boolean compact = false;
	
	public static void setMode(byte mode){
		// Any mode other than 2 turns compact off, so a call with mode 1 after one with mode 2
		// restores the full set of actions.
		WorldMapScreen.getInstance().compact = mode == 2;
		WorldMapScreen.getInstance().reselect();
		WorldMapScreen.getInstance().popupCentered();
	}
	
	private static WorldMapScreen instance = null;
	private static WorldMapScreen getInstance(){
		if (instance == null){
			instance = new WorldMapScreen();
		}
		return instance;
	}
	
	/**
	 * 加载数据
	 */
	private int[][] loadMapData(){
		int resId = 0;
		
		switch(selectedMap){
		case 0:
			resId = -888804869;
			break;
	    case 1:
	    	resId = 735286275;
			break;
	    case 2:
	    	resId = -502922338;
			break;
	    case 3:
	    	resId = -1841941645;
			break;
	    case 4:
	    	resId = 1181377299;
			break;
	    case 5:
	    	resId = -775009119;
			break;
			default:
				return null;
			}
			
			int reInt[][] = null;
			InputStream mapIs = null;
			try{
				mapIs = ResourceManager.getInstance().getResourceStream(resId);
				StringBuffer buffer = new StringBuffer();
				
				int b = -1;
				// Each byte is widened to one char, so the text is only decoded correctly for
				// single-byte content.
				for (; (b = mapIs.read()) != -1;){
					buffer.append((char)b);
				}
				
				String[] lines = StreamUtil.split(buffer.toString(), '\n');
				// Every row is fixed at 7 columns, and fields a line does not supply stay 0.
				reInt = new int[lines.length][7];
				for (int i = 0; i < lines.length; i++){
					String[] ints = StreamUtil.split(lines[i], ",".charAt(0));
					
					// The last comma-separated field of each line is not parsed, so a line like
					// "5,1,2,3,4,6,7,x" fills columns 0 to 6 and skips "x".
					for (int j = 0; j < ints.length - 1; j++){
						reInt[i][j] = Integer.parseInt(ints[j].trim());
					}
				}
			}catch (Exception e){
				ItemTooltipHelper.openOkDialog(Messages.translate("WorldMap.19"), Messages.translate("WorldMap.20"));
				reInt = null;
			}finally{
				if (mapIs != null){
					try{
						mapIs.close();
					}catch (Exception ignored){
					}
				}
			}
			
			return reInt;
		}

	private void setState(int screenState) {
		this.screenState = screenState;
		
		switch(screenState){
		case STATE_MAP2: {
			// Both branches read the map id from the packet returned by finishTransition, so that
			// packet must be an ActivityNoticePacket.
			ActivityNoticePacket packet = (ActivityNoticePacket)(GameState.getGameState().finishTransition().getMapData());
			//make worldmap
			worldMap = new MapComponent();
			worldMap.repaint();
			worldMap.setListener(this);
			
			if (mapData != null){
				for (int i = 0; i < mapData.length; i++){
					// Only ids that MapNode describes with a real name become stages; a null
					// description or the bracketed placeholder such as "[42]" drops the row.
					if (MapNode.describe((short)mapData[i][0]) != null){
						if (!MapNode.describe((short)mapData[i][0]).equals("[" + mapData[i][0] + "]")){
							worldMap.addStage(mapData[i][0], mapData[i][1], mapData[i][2], mapData[i][3], mapData[i][4], mapData[i][5], mapData[i][6]);
						}
					}
				}
			}
			
			worldMap.repaint();
			
			ComponentContainer container = new ComponentContainer();
			
			container.setComponentId(10007);
			
			container.setContainerHandler(new BorderLayout());
			
			container.addChildAt(worldMap, -1, null);
			
			rootPanel.setBorder(new Frame(10, 20, 10, 20));
			rootPanel.setContainerHandler(new BorderLayout());
			rootPanel.removeAllChildren();
			
			
			rootPanel.addChildAt(container, -1, "CENTER");
			
			worldMap.setCategory(selectedMap);
			worldMap.onTick();
			
			worldMap.setup(2, packet.getMapId());
			getNextArrow().setComponentId(426);
			
			// In compact mode, only the single move-toward entry is added; otherwise, entries for
			// moving to the stage and moving toward it are both added.
			boolean mini = compact;
			
			this.getBodyPanel().setContainerHandler(new GridLayout(1, 1));
			this.getBodyPanel().removeAllChildren();
			switch(mini? 0 : 1){
			case 1:
				getBodyPanel().addChildAt(createEntry(Messages.translate("WorldMap.22"), ACT_MOVETOSTAGE), -1, null);
				getBodyPanel().addChildAt(createEntry(Messages.translate("WorldMap.23"), ACT_MOVETOMAP2), -1, null);
				break;
			default:
				getBodyPanel().addChildAt(createEntry(Messages.translate("WorldMap.21"), ACT_MOVETOMAP2), -1, null);//只有一个
			}
			getBodyPanel().setEnabled(true);
			break;
		}
		case STATE_WORLDMAP: {
			ActivityNoticePacket packet = (ActivityNoticePacket)(GameState.getGameState().finishTransition().getMapData());
			//make worldmap
			worldMap = new MapComponent();
			worldMap.repaint();
			worldMap.setListener(this);
			
			//coords
			worldMap.addPoint(130, 40);
			worldMap.addPoint(360, 15);
			worldMap.addPoint(230, 110);
			worldMap.addPoint(370, 110);
			worldMap.addPoint(200, 200);
			worldMap.addPoint(335, 200);
			
			worldMap.setup(1, packet.getMapId());
			
			ComponentContainer container = new ComponentContainer();
			BoxLayout boxLayout = new BoxLayout();
			
			container.setComponentId(10007);
			
			boxLayout.setHorizontalAlignment(0);
			boxLayout.setVerticalAlignment(0);
			container.setContainerHandler(new BorderLayout());
			container.addChildAt(worldMap, -1, null);
			
			Frame ff = new Frame();
			ff.setBounds(10, 0, 0, 0);
			rootPanel.setBorder(ff);
			rootPanel.setContainerHandler(boxLayout);
			rootPanel.removeAllChildren();
			rootPanel.addChildAt(container, -1, Messages.translate("WorldMap.1"));
			getNextArrow().setComponentId(425);
			
			
			// The world map takes no body-panel actions; selection is handled only through the
			// events sent to onEngineEvent.
			getBodyPanel().setEnabled(false);
			
			setTitle(Messages.translate("WorldMap.2") + worldMap.getSelectedName());
			break;
		}}
	}

	/**
	 * Builds an active, borderless label that reports the given action id to the dialog's listener
	 * when used.
	 */
	private static IconLabel createEntry(String text, int action){
		IconLabel entry = new IconLabel();
		
		entry.setText(text);
		entry.setActionId(action);
		entry.setComponentId(423);
		entry.setBorder(null);
		entry.setActive(true);
		
		return entry;
	}
	
	public WorldMapScreen() {
		super();
		setTitle(Messages.translate("WorldMap.0"));
		
		FlowLayout flowLayout = new FlowLayout();
		
		flowLayout.setAlignment(0);
		
		getLeftButton().setEnabled(false);
		getRightButton().setEnabled(false);
		
		getContentPanel().setContainerHandler(new BorderLayout());
		
		rootPanel = new ComponentContainer();
		BoxLayout boxLayout = new BoxLayout();
		boxLayout.setHorizontalAlignment(0);
		boxLayout.setVerticalAlignment(0);
		boxLayout.setFill(true);
		rootPanel.setContainerHandler(boxLayout);
		
		getContentPanel().addChildAt(rootPanel, -1, "CENTER");

		// The dialog opens on the world map, so worldMap is never null right after construction.
		setState(STATE_WORLDMAP);
	}
	
	@Override
	public final void attach(Component2 nextDisplayable) {
		// The map component is released before the dialog is attached elsewhere, and detach
		// rebuilds it via setState.
		if (worldMap != null){
			worldMap.release();
			worldMap = null;
		}
		
		super.attach(nextDisplayable);
	}


	@Override
	public final boolean onEngineEvent(Object sender, int action) {
		switch(action){
		case 103: {
			// back to the world map, or close when already there
			if (screenState == STATE_MAP2){
				setState(STATE_WORLDMAP);
				break;
			}
			dismiss();
			break;
		}
		case 9980: {
			// The title is refreshed only on the world map and only when a named point is
			// selected.
			if (screenState == STATE_WORLDMAP && (worldMap != null && worldMap.getSelectedName() != null)){
				setTitle(Messages.translate("WorldMap.12") + worldMap.getSelectedName());
			}
			break;
		}
		case ACT_MOVETOSTAGE:{
			if (worldMap.getSelectedStage() != null){
				short id = (short)(int)worldMap.getSelectedStage()[0];
				
				// Picking the current map shows a notice and returns before dismiss, so the dialog
				// stays open.
				if (GameState.getGameState().getCurrentMapId() == id){
					ItemTooltipHelper.openOkDialog(Messages.translate("WorldMap.13"), Messages.translate("WorldMap.14"));
					break;
				}
				// The two -1 arguments are passed as the target position for both travel calls.
				FunctionCenter.getInstance().tryMoveToPosition(id, (short)-1, (short)-1);
			}
			dismiss();
			break;	
		}
		case ACT_MOVETOMAP2:
			if (worldMap.getSelectedStage() != null){
				short id = (short)(int)worldMap.getSelectedStage()[0];
				
				FunctionCenter.getInstance().moveTowardsPosition(id, (short)-1, (short)-1);
			}
			dismiss();
			break;
		case ACT_SHOWMENU:{
			if (screenState == STATE_WORLDMAP){
				//选...
				selectedMap	= worldMap.getSelectedIndex();
				
				byte newIndex = selectedMap;
				boolean allowSwitch = true;
				mapData = loadMapData();
				
				if (mapData == null){
					ItemTooltipHelper.openOkDialog(Messages.translate("WorldMap.5"), Messages.translate("WorldMap.6"));//出错, 
					allowSwitch = false;
				}
				
				// ml counts rows with a real description; for example, ids named "Port", "[17]"
				// and "Gate" give ml = 2, so the switch goes ahead.
				int ml = 0;
				if (mapData != null){
					for (int i = 0; i < mapData.length; i++){
						if (MapNode.describe((short)mapData[i][0]) != null){
							ml++;
							if (MapNode.describe((short)mapData[i][0]).equals("[" + mapData[i][0] + "]")){
								ml--;
							}
						}
					}
				}
				
				// A region with zero or one displayable stage shows a notice and stays on the
				// world map; at least two are required.
				if (mapData != null && (ml == 0 || ml == 1)){
					ItemTooltipHelper.openOkDialog(Messages.translate("WorldMap.9"), Messages.translate("WorldMap.10"));//出错, 
					allowSwitch = false;
				}
				
				if (allowSwitch){
					setState(STATE_MAP2);//选了子地图
				}
			}else{
				boolean mini = compact;
				
				// The menu is created once and reused, but its items are cleared and rebuilt on
				// each call so that a change to compact takes effect.
				if (menu == null){
					menu = new MenuBar((byte)0);
					menu.setListener(this);
					menu.setCloseOnAction(true);
					menu.getSearchItem().setEnabled(true);
					menu.setModal(true);
					menu.getSearchItem().setText(Messages.translate("WorldMap.15"));
				}
				
				menu.removeAllItems();

				switch(mini? 0 : 1){
				case 1:
					menu.addItem(Messages.translate("WorldMap.16"), null, ACT_MOVETOSTAGE);
					break;
				}
				
				menu.addItem(Messages.translate("WorldMap.17"), null, ACT_MOVETOMAP2);

				menu.reselect();
				menu.popupCentered();
			}
			break;
		}
		}
		
		// Every action, handled or not, reports true to the caller.
		return true;
	}

	@Override
	public final void detach(Component2 previousDisplayable) {
		// Leaving the dialog always resets it to the world map, so the next opening starts there
		// rather than on a detail map.
		setState(STATE_WORLDMAP);
		
		super.detach(previousDisplayable);
		if (worldMap != null){
			setTitle(Messages.translate("WorldMap.11") + worldMap.getSelectedName());
		}
	}
}
