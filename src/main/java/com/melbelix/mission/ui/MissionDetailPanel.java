/*
 * Shows one mission in a dialog. The title bar holds a status icon and the mission name. A
 * scrolling markup text holds the description and step progress. A south area holds a reward
 * summary line and up to two rows of clickable reward icons. showMission fills these from a
 * Mission and asks the mission module for missing details; onRecordAdded re-renders while the
 * dialog is showing. onEngineEvent reads mode, task and the optional-reward index recorded by
 * show() to accept or submit. selectedId and keepSelection, set by setSelection or onMissionFail,
 * are consumed by the next attach.
 */
package com.melbelix.mission.ui;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.RookieGuide;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.ItemDef;
import com.melbelix.g.mission.Mission;
import com.melbelix.g.mission.MissionCondition;
import com.melbelix.g.mission.MissionListener;
import com.melbelix.g.mission.MissionModule;
import com.melbelix.g.mission.MissionStep;
import com.melbelix.map2.FunctionCenter;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.alveza.EngineListener;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameImage;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.ImageView2;
import com.alveza.layout.listeners.PaintListener;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.o.widget.FormatView;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.util.ListNode;
import com.alveza.util.Logger;
import com.alveza.util.Rect2;
import com.alveza.util.ShortPoint;
import com.alveza.util.StreamUtil;

/**
 * Listens to the mission module, to the visibility of its reward labels and to paint callbacks of
 * the list view; only some of those callbacks do work.
 */
public final class MissionDetailPanel extends DialogPanel implements MissionListener,VisibilityListener,PaintListener{
	
	/**
	 * Its FormatView holds the whole mission text built in showMission, including registered step
	 * icons.
	 */
	private PagedListPanel panel;
	/**
	 * Set only by showMission; onEngineEvent and show read its id and reward arrays.
	 */
	private Mission mission;
	/**
	 * Assigned only when the shown mission has optional rewards; onEngineEvent treats null as
	 * having no choice to make.
	 */
	private ComponentContainer rewardPanel;
	/**
	 * Source rectangle for infoText; null means the whole image is used as the icon.
	 */
	private Rect2 textStyle;
	/**
	 * Set by onRankListLoaded and cleared in attach; while set, accepting goes through
	 * acceptMissionByItem instead of acceptMission.
	 */
	private PropsBase task;
	/**
	 * Mission id to hand to GameClient on the next attach; -1 means nothing is pending.
	 */
	private int selectedId;
	
	/**
	 * 0 is the accept view and 1 the submit view; 2 only changes which texts showMission writes.
	 */
	private byte mode=0;
	private ComponentContainer contentPanel9;
	private IconLabel infoLabel=null;
	private GameImage infoText=null;
	/**
	 * Chooses between findHandler and removePacket for the pending mission in attach.
	 */
	private boolean keepSelection=true;
	/**
	 * Index into the optional rewards last reported by show(), or -1 for none; reset in detach.
	 */
	private int selectedIndex=-1; 
	
	/**
	 * Builds the fixed layout once: info label centred in the title, the text list in the centre
	 * and contentPanel9 at the south for the reward rows.
	 */
	public MissionDetailPanel(){
		super();
		this.getLeftButton().setEnabled(true);
		this.getRightButton().setEnabled(true);
		
		this.getTitleLabel().setContainerHandler(new BorderLayout());
		
		infoLabel=new IconLabel("");
		infoLabel.setFocusable(false);
		infoLabel.setAllStateColors(0xFFFFFF);
		this.getTitleLabel().addChildAt(infoLabel,-1,"CENTER");
		this.getContentPanel().setContainerHandler(new BorderLayout());
		
		Frame padding=new Frame();
		padding.setBounds(10,10,10,10);
		this.getContentPanel().setBorder(padding);
		
		panel=new PagedListPanel();
		// Preferred size is taken from the dialog size at construction, so the text area asks for
		// half of that height.
		panel.fillPreferredSize(new ShortPoint(getWidth(),getHeight()/2));
		this.getContentPanel().addChildAt(panel,-1,"CENTER");
		panel.getListView().setActive(false);
		panel.getListView().addListener((PaintListener)this);
		
		contentPanel9=new ComponentContainer();
		contentPanel9.setContainerHandler(new BoxLayout());
		this.getContentPanel().addChildAt(contentPanel9,-1,"SOUTH");
	}
	
	/**
	 * Builds one reward icon label. _id and _type pick the icon, num above 1 adds " xN", and name
	 * becomes the label. An id of -1 gives a label with no click handling. States 2 and 3 share
	 * one looping animation as their border.
	 */
	private IconLabel createRewardItem(int id,short _id,byte _type,short num,String name){
		GameImage gi=null;
		gi=ItemTooltipHelper.loadIcon(_id,_type);
		
		IconLabel label=new IconLabel();
		label.setIcon(gi);
		label.setAutoRepeat(true);
		Frame padding=new Frame();
		padding.setBounds(2,2,2,2);
		int xOffset=2;
		int yOffset=2;
		AnimPlayer player=AnimPlayer.createPlayer(1810920270);
		player.scheduleLoad();
		player.playSequenceNow(0);
		player.play();
		ImageView2 imageView=new ImageView2();
		imageView.setImage(player);
		imageView.uncenter();
		// Centres the animation horizontally and lifts it 3 pixels above its bottom edge.
		imageView.setOffset(player.getBoundsRight()/2,player.getBoundsBottom()-3);
		imageView.setBounds(xOffset,yOffset,xOffset,yOffset);
		
		label.setBorder(padding);
		label.setStateBorder(imageView,(byte)2);
		label.setVisibilityListener((VisibilityListener)this);
		label.setStateBorder(imageView,(byte)3);
		
		if(num>1){
			label.setText(new StringBuffer(" x").append(num).toString());
		}
		label.fillPreferredSize(null);
		ShortPoint size=label.getPreferredSize();
		// Widens and heightens the label so the animation fits. The width gets 10 extra before
		// comparing: a 30-wide label with a 48-wide animation becomes 48, and a 50-wide label
		// becomes 60.
		size.cellX=(short)StreamUtil.max(size.cellX+10,player.getBoundsRight());
		size.cellY=(short)StreamUtil.max(size.cellY,player.getBoundsBottom());
		label.fillPreferredSize(size);
		label.setDepth(500);
		label.setLabel(name);
		// Rewards are told apart by action id, so only labels with a real id route clicks to
		// onEngineEvent.
		if(id!=-1){
			label.setActionId(id);
			label.setListener((EngineListener)this);
		}
		return label;
	}
	
	/**
	 * Puts a translated placeholder where a mission text has not arrived yet.
	 */
	private static Object textOrDefault(String s){
		return s==null?Messages.translate("MissionCommonUI.12"):s;
	}
	
	private static IconLabel createLabel(String text){
		IconLabel label=new IconLabel();
		label.setText(text);
		label.setFocusable(false);
		label.setAllStateColors(0xFFFFFF);
		label.setFont(ItemTooltipHelper.smallFont);
		return label;
	}
	
	/**
	 * Sets the title icon and text. A null mission only sets a placeholder text and leaves the
	 * previous icon. Mode 0 uses one image pair; other modes pick a pair by whether the mission is
	 * completed.
	 */
	private void updateInfo(Mission mission){
		if(mission==null){
			infoLabel.setText(Messages.translate("MissionCommonUI.26"));
		}else{
			
			if(mode==0){
				infoText=GameClient.getInstance().getCursor();
				textStyle=GameClient.getInstance().getSocket();
			}else{
				if(mission.isCompleted()){
					infoText=GameClient.getInstance().getSelected();
					textStyle=GameClient.getInstance().getChannel();
				}else{
					infoText=GameClient.getInstance().getTarget();
					textStyle=GameClient.getInstance().getSender();
				}
			}
			// With no image the previous icon stays on the label.
			if(infoText!=null){
				if(textStyle==null)
					infoLabel.setIcon(infoText);
				else
					infoLabel.setIcon(infoText,textStyle.x,textStyle.y,textStyle.width,textStyle.height);
			}
			// Without a name the title reads a translated prefix, the id and "]".
			infoLabel.setText(mission.name==null?(new StringBuffer(String.valueOf(Messages.translate("MissionCommonUI.27"))).append(mission.id).append("]").toString()):mission.name);
		}
	}
	
	/**
	 * Sets the button captions for the mode and renders the mission. In mode 1 the left button is
	 * focusable only for a completed mission. Modes other than 0 and 1 leave the buttons as they
	 * were. With a null mission only the fields and buttons change.
	 */
	public final void showMission(byte mode,Mission mission){
		this.mission=mission;
		this.mode=mode;
		switch(mode){
		case 0:{
			this.getLeftButton().setText(Messages.translate("MissionCommonUI.2"));
			this.getRightButton().setText(Messages.translate("MissionCommonUI.3"));
			this.getLeftButton().setFocusable(true);
			break;
		}
		case 1:{
			
			this.getLeftButton().setText(Messages.translate("MissionCommonUI.4"));
			if(mission.isCompleted()){
				this.getLeftButton().setFocusable(true);
			}else{
				this.getLeftButton().setFocusable(false);
			}
			this.getRightButton().setText(Messages.translate("MissionCommonUI.5"));
			break;
		}
		}
		if(mission!=null){
			// Each of the three checks below can send its own info request for this id, depending
			// on missing description, name, summary or texts, and on whether the mission is
			// accepted and repeatable.
			boolean empty=mission.getDesc()==null;
			if(empty&&(mission.accepted==false||mission.repeatable==false||mission.hasTexts()==false)){
				GameState.getGameState().getFightDisplay().requestMissionInfo(this.mission.id,!this.mission.hasTexts());
			}
			if((mission.repeatable&&mission.accepted)==false){
				if(mission.accepted==false||mission.repeatable==false||mission.hasTexts()==false){
					GameState.getGameState().getFightDisplay().requestMissionInfo(this.mission.id,!this.mission.hasTexts());
				}
			}
			if(mission.name==null||(mode==0&&mission.getSummary()==null)||
					(mode!=0&&mission.hasTexts()==false)||(mission.repeatable==false||mission.accepted==false)){
				GameState.getGameState().getFightDisplay().requestMissionInfo(mission.id,true);
			}
			
			updateInfo(mission);
			
			// view and infoView are the same list view; icons registered through one are shown by
			// text set through the other.
			final FormatView view=panel.getListView();
			FormatView infoView=panel.getListView();
			byte currentMode=this.mode;
			final MarkupBuilder message=new MarkupBuilder();
			message.appendObject(mission.name);
			message.appendChar('\n');
			message.appendChar('\n');
			// Body text depends on mode: the summary for 0, sample tips for 2, and for 1 the
			// completed or incomplete description.
			if(currentMode==0){
				message.appendObject(textOrDefault(mission.getSummary())); // 任务描述
			}else if(currentMode==2){
				message.appendObject(textOrDefault(mission.getSampleTips()));
			}else if(currentMode==1){
				if(mission.isCompleted()){
					message.appendObject(textOrDefault(mission.getCompleteDesc()));// 任务完成时的描述
				}else{
					message.appendObject(textOrDefault(mission.getIncompleteDesc()));// 任务未完成时的描述
				}
			}
			message.appendChar('\n');
			message.appendChar('\n');
			// Only mode 2 adds the general description under its own caption.
			if(currentMode==2&&mission.getDesc()!=null){
				message.appendObject(Messages.translate("MissionCommonUI.6"));
				message.appendObject(mission.getDesc());
				message.appendChar('\n');
				message.appendChar('\n');
			}
			MissionStep[] steps=mission.getSteps();
			if(steps!=null&&steps.length>0){
				message.appendObject(Messages.translate("MissionCommonUI.7"));
				for(int i=0;i<steps.length;i++){
					MissionStep step=steps[i];
					// A finished step is wrapped between a colour style and the default style, so
					// the colour covers only that line.
					if(step.isFinished())
						FunctionCenter.styleItemDialogWithColor(message,step.stepId,step.flag);
					message.appendObject("    "); // 缩进一点
					if(step.icon!=null){
						// The icon is referenced by its registered index. When reward is set, only
						// that rectangle of the image is drawn.
						int index=infoView.registerImage(step.icon);
						if(step.reward==null)
							message.appendImageWidth(index);
						else
							message.appendImageRect(index,step.reward.x,step.reward.y,step.reward.width,step.reward.height);
						message.appendObject("  ");
					}
					
					// The step text sits between #ul and ~ul markers, followed by progress over
					// target, for example "(3/10)".
					message.appendObject("#ul");
					message.appendObject(step.text);
					message.appendObject("~ul");
					message.appendChar('(');
					message.appendAnimation(step.progress);
					message.appendChar('/');
					message.appendAnimation(step.target);
					message.appendChar(')');
					if(step.isFinished())
						FunctionCenter.styleDefaultDialog(message);
					message.appendChar('\n');
				}
			}
			view.setText(message.build());
			// The south area is rebuilt on every call so rows from an earlier mission do not
			// remain.
			contentPanel9.removeAllChildren();
			
			ComponentContainer conLayout=new ComponentContainer();
			conLayout.setContainerHandler(new BoxLayout());
			// Each positive value is appended after its caption, and zero or negative ones are
			// skipped. With only exp 50 the line is the header, caption 17 and "50".
			String missionBonue=Messages.translate("MissionCommonUI.13");
			if(mission.money2>0){
				missionBonue+=Messages.translate("MissionCommonUI.14")+mission.money2;
			}
			
			if(mission.bonusReward>0){
				missionBonue+=Messages.translate("MissionCommonUI.15")+mission.bonusReward;
			}
			if(mission.sortOrder>0){
				missionBonue+=Messages.translate("MissionCommonUI.16")+mission.sortOrder;
			}
			if(mission.getExp()>0){
				missionBonue+=Messages.translate("MissionCommonUI.17")+mission.getExp();
			}
			if(mission.getBonus()>0){
				missionBonue+=Messages.translate("MissionCommonUI.18")+mission.getBonus();
			}
			if(mission.minLevel>0){
				missionBonue+=Messages.translate("MissionCommonUI.19")+mission.minLevel;
			}
			if(mission.maxLevel>0){
				missionBonue+=Messages.translate("MissionCommonUI.20")+mission.maxLevel;
			}
			if(mission.expReward>0){
				missionBonue+=Messages.translate("MissionCommonUI.21")+mission.expReward;
			}
			if(mission.rank>0){
				missionBonue+=Messages.translate("MissionCommonUI.22")+mission.rank;
			}
			if(mission.money>0){
				missionBonue+=Messages.translate("MissionCommonUI.23")+mission.money;
			}
			if(mission.priority>0){
				missionBonue+=Messages.translate("MissionCommonUI.24")+mission.priority;
			}
			missionBonue+='\n';
			conLayout.addChildAt(createLabel(missionBonue),-1,null);
			contentPanel9.addChildAt(conLayout,-1,null);
			
			// Fixed rewards get action ids from 11000. Every array read here must hold at least
			// getItemCount() entries.
			if(mission.getItemCount()>0){
				ComponentContainer itemLayout=new ComponentContainer();
				FlowLayout lay7=new FlowLayout();
				lay7.setGap(5);
				itemLayout.setContainerHandler(lay7);
				short[] itemIds=mission.rewardIds;
				byte[] select=mission.stepTypes;
				String[] actions=mission.stepNames;
				byte[] rate=mission.itemCounts;
				
				short[] num=mission.itemIds;
				
				for(int i=0;i<mission.getItemCount();i++){
					IconLabel iconLabel=createRewardItem(i+11000,itemIds[i],select[i],rate[i],actions[i]);
					itemLayout.addChildAt(iconLabel,-1,null);
				}
				
				contentPanel9.addChildAt(itemLayout,-1,null);
			}
			
			// Optional rewards get action ids from 10000. show() and onEngineEvent map those ids
			// back to indexes.
			if(mission.getTargetCount()>0){
				rewardPanel=new ComponentContainer();
				FlowLayout lay8=new FlowLayout();
				lay8.setGap(5);
				rewardPanel.setContainerHandler(lay8);
				short[] num=mission.rewardCounts;
				byte[] rate=mission.stepParams;
				String[] actions=mission.stepDescs;
				byte[] select=mission.targetCounts;
				
				short[] itemIds=mission.targetIds;
				
				for(int i=0;i<mission.getTargetCount();i++){
					IconLabel rewardItem=createRewardItem(i+10000,num[i],rate[i],select[i],actions[i]);
					rewardPanel.addChildAt(rewardItem,-1,null);
				}
				
				ComponentContainer rewardLayout=new ComponentContainer();
				rewardLayout.setContainerHandler(new FlowLayout());
				rewardLayout.addChildAt(createLabel(Messages.translate("MissionCommonUI.25")),-1,null);
				rewardLayout.addChildAt(rewardPanel,-1,null);
				contentPanel9.addChildAt(rewardLayout,-1,null);
			}
		}
	}
	/**
	 * Any record update for a mission closes the dialog after a console line.
	 */
	@Override
	public final void onRecordUpdated(Mission mission){
		System.out.println(Messages.translate("MissionCommonUI.32"));
		this.dismiss();
	}
	@Override
	public final void onStepUpdate(Mission mission,MissionStep step){
	}
	@Override
	public final void onMissionMessage(Mission mission,String text){
	}
	
	/**
	 * Switches to accept mode for an item-based task. The left button stays unfocusable until
	 * onRecordAdded delivers the mission. Sends message 4001 with 1, the task's creation time and
	 * true, then shows placeholder title and text.
	 */
	public final void onRankListLoaded(PropsBase task){
		this.mode=0;
		this.task=task;
		this.getLeftButton().setFocusable(false);
		GameState.getGameState().getFightDisplay();
		long taskCreateTime=task.getCreateTime();
		Message2 send=NetManager2.getInstance().newServerMessage(4001);
		send.writeByte(1);
		send.writeLong(taskCreateTime);
		send.writeBoolean(true);
		send.enqueue();
		if(Logger.instance.isDebugEnabled()){
			Logger.instance.debug("请求任务基本信息:道具id="+taskCreateTime).newLine();
		}
		updateInfo((Mission)null);
		panel.getListView().setText(Messages.translate("MissionCommonUI.1"));
	}
	
	@Override
	public final void drawNormal(FormatView target,int width,int height,String text){
	}
	
	/**
	 * Stops listening to the mission module while attached. A pending selectedId is resolved
	 * against the cache and passed to findHandler or removePacket as keepSelection says, then
	 * cleared. The task is dropped either way.
	 */
	@Override
	public final void attach(Component2 component){
		GameState.getGameState().getFightDisplay().removeListener(this);
		super.attach(component);
		if(selectedId!=-1){
			Mission mission=GameState.getGameState().getFightDisplay().findCachedMission((short)selectedId);
			if(mission!=null){
				if(keepSelection)
					GameClient.getInstance().findHandler(mission);
				else
					GameClient.getInstance().removePacket(mission);
			}
			selectedId=-1;
		}
		this.task=null;
	}
	
	public final void setSelection(short selectedId,boolean keepSelection){
		this.selectedId=selectedId;
		this.keepSelection=keepSelection;
	}
	
	/**
	 * Action 100 in mode 0 accepts the mission, by item if a task is set. In mode 1 it submits
	 * progress with the chosen optional reward, or -1 when there are none; with options but no
	 * choice it shows a dialog and stops. Actions 101 and 103 close the dialog.
	 */
	@Override
	public final boolean onEngineEvent(Object source,int action){
		switch(action){
		case 100:{
			if(mode==0){
				if(task!=null){
					GameState.getGameState().getFightDisplay().acceptMissionByItem(mission.id,task);
					return true;
				}
				
				GameState.getGameState().getFightDisplay().acceptMission(mission.id);
			}else if(mode==1){
				int selected;
				if(rewardPanel==null||mission.getTargetCount()==0){
					selected=-1;
				}else{
					selected=selectedIndex;
					if(selected==-1){
						// 未选中
						ItemTooltipHelper.openOkDialog(Messages.translate("MissionCommonUI.30"),Messages.translate("MissionCommonUI.31"));
						return true;
					}
				}
				GameState.getGameState().getFightDisplay().sendMissionProgress(mission.id,selected);
			}
			break;
		}
		case 101:{
			this.dismiss();
			break;
		}
		case 103:{
			this.dismiss();
			break;
		}
		}
		
		
		// Reward labels map back to their item: action 11002 reads itemIds[2]. Switch actions are
		// all below 10000 and match neither range. The event always counts as handled.
		if(mission!=null&&11000<=action&&action<=mission.getItemCount()+11000){//道具
			short itemId=mission.itemIds[(int)(action-11000)];
			PropsManager.getInstance().selectItem(itemId);
			
		}else if(mission!=null&&10000<=action&&action<=mission.getTargetCount()+10000){//可选奖励
			short targetId=mission.targetIds[(int)(action-10000)];
			PropsManager.getInstance().selectItem(targetId);
		}
		return true;
	}
	/**
	 * Only re-renders while showing, in the current mode. With a task pending it re-enables
	 * accepting first.
	 */
	@Override
	public final void onRecordAdded(Mission mission){
		if(isShowing()){
			if(task!=null){
				this.getLeftButton().setFocusable(true);
				updateInfo(mission);
			}
			showMission(mode,mission);
		}
	}
	@Override
	public final void onMissionDialog(Mission mission,String text){
	}
	@Override
	public final void drawHover(FormatView target,int width,int height,String text){
	}
	/**
	 * Resumes mission events while detached, lets the guide continue and forgets the chosen
	 * reward.
	 */
	@Override
	public final void detach(Component2 component){
		GameState.getGameState().getFightDisplay().addListener(this);

		super.detach(component);
		RookieGuide.getInstance().resumeMainFlowAlt();
		selectedIndex=-1;
	}
	@Override
	public final void onTick(){
		System.out.println("missionListDownloaded");
		
	}
	@Override
	public final void onMissionReset(Mission mission){
	}
	@Override
	public final void onMissionNotify(Mission mission,String text){
	}
	@Override
	public final void drawPressed(FormatView target,int width,int height,String text){
	}
	/**
	 * Runs for reward labels, since each registers this panel as its visibility listener. Action
	 * 10003 sets index 3; any id outside the optional range resets it to -1.
	 */
	@Override
	public final void show(Component2 component){
		final int cmd=((IconLabel)component).getActionId();
		if(10000<=cmd&&cmd<=mission.getTargetCount()+10000){
			selectedIndex=cmd-10000;
		}else
			selectedIndex=-1;
	}
	@Override
	public final void onAllMissionsDone(){
	}
	@Override
	public final void onMissionCancel(Mission mission){
	}
	@Override
	public final void drawDisabled(FormatView target,int width,int height,String text){
	}

	@Override
	public final void hide(Component2 component){
	}
	/**
	 * Chooses a follow-up mission to preselect on the next attach, then always closes the dialog.
	 * A search runs only when the main role's item definition matches this mission's end time and
	 * rewardPet is positive; otherwise selectedId stays -1.
	 */
	@Override
	public final void onMissionFail(Mission mission){
		this.selectedId=-1;
		short missionId=mission.id;
		ItemDef itemByIndex2=GameSession.getInstance().getMainRole().getItemDef();
		if(itemByIndex2!=null&&mission.rewardPet>0&&itemByIndex2.getCreatedAt()==mission.endTime){
			MissionModule md=GameState.getGameState().getFightDisplay();
			int need1=0;
			int need2=0;
			int restore=0;
			int backup=0;
			int itemsId[]=itemByIndex2.getIds();
			byte[] flags=itemByIndex2.getFlags();
			boolean find=false;
			
			if(itemsId!=null){
				// Only ids whose flag bit 0 is set and that are cached, pass checkConditions and
				// differ from the failed mission are considered. Category 1 sets backup; other
				// categories set need1.
				loop:
				for(int i=0;i<itemsId.length;i++){
					int id=itemsId[i];
					if((flags[i]&1)==1){
						Mission ss=md.findCachedMission((short)id);
						if(ss==null){
							continue;
						}
						if(ss.checkConditions()==11110003&&ss.id!=mission.id){
							if(ss.category==1){
								backup=id;
							}else{
								need1=id;
							}
							
							// Walks the conditions backwards from the sentinel, advancing before
							// the checks so continue and break leave the walk consistent. A type 1
							// condition naming the failed mission ends the whole search for
							// category 1 as need2. Otherwise it records restore and moves to the
							// next id.
							ListNode head=ss.getConditions().getSentinel();
							ListNode node=head.getPrev();
							while(node!=head){
								MissionCondition c=(MissionCondition)node.getValue();
								node=node.getPrev();
								if(c.type==1){
									short preId=(short)c.params[0];
									if(preId==missionId){
										if(ss.category==1){
											need2=id;
											break loop;
										}else{
											restore=id;
											continue loop;
										}
									}
								}
							}
						}
					}
				}
				
				// Priority is need2, then restore, then backup, then need1. For ids [5,8], where 5
				// (category 0) names the failed mission and 8 is category 1 without it, restore is
				// 5 and backup is 8, so 5 is chosen with keepSelection true.
				find=need2!=0||need1!=0||restore!=0||backup!=0;
				this.keepSelection=find;
				
				if(need2!=0){
					this.selectedId=need2;
				}else if(restore!=0){
					this.selectedId=restore;
				}else if(backup!=0){
					this.selectedId=backup;
				}else{
					this.selectedId=need1;
				}
			}
		}
		this.dismiss();
	}
}
