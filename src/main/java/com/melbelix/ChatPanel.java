/*
 * Builds and drives a chat send dialog: a channel spinner, an input field that autocompletes from
 * the last ten sent lines, and buttons that open pickers for bag items, images, shortcut phrases
 * and pets. handle is the entry point from the multi-tap text field; it records the chat mode and
 * target, sets the sending flag and starts a UiUpdateThread. onItemSelected turns a spinner
 * position into a channel code kept in channelType, and spinnerIndexOf maps codes back the other
 * way. buildSendDialog must run before addHistory or insertText, because it creates the input
 * field and history adapter those methods use.
 */
package com.melbelix;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melbelix.client.GameClient;
import com.melbelix.core.guard.GameState;
import com.melbelix.pet.Pet;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.ui.ImageGridAdapter;
import com.melbelix.ui.ItemListAdapter;
import com.melbelix.ui.ListItemAdapter;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.TextFieldHandler;

import java.util.ArrayList;

public final class ChatPanel extends TextFieldHandler implements View.OnClickListener,
		AdapterView.OnItemSelectedListener
{
	/**
	 * The history list starts with room for ten entries, the same cap addHistory enforces; the
	 * views stay null until buildSendDialog runs.
	 */
	public ChatPanel(Context context)
	{
		this.context = context;
		this.history = new ArrayList(10);
	}

	// Maps a chat channel to its position in the channel spinner
	static int spinnerIndexOf(int channel)
	{
		// Codes not listed, such as 2, fall back to position 1, which onItemSelected maps back to
		// 2; likewise channel 4 gives position 3 and position 3 gives 4.
		int position = 1;
		switch (channel)
		{
		case 0:
			position = 2;
			break;
		case 1:
			position = 4;
			break;
		case 3:
			position = 5;
			break;
		case 4:
			position = 3;
			break;
		case 7:
			position = 6;
			break;
		case 8:
			position = 0;
			break;
		default:
			break;
		}
		return position;
	}

	/**
	 * Fills the two lists in parallel with each non-null bag item and a label for it, and returns
	 * false, adding nothing, when countEmptySlots reports as many empty slots as the array has;
	 * slots [a, null, b] give icons [a, b] and labels "0" and "2".
	 */
	private static boolean collectItems(ArrayList icons, ArrayList labels)
	{
		boolean is = true;
		PropsBase[] items = GameState.getGameState().getItemManager().bagItems;
		if (PropsManager.countEmptySlots(items) == items.length)
			is = false;
		else
		{
			for (int i = 0; i < items.length; i = i + 1)
			{
				if (items[i] != null)
				{
					icons.add(items[i]);
					// The label is the bag slot index, not the position in icons, because null
					// slots are skipped.
					labels.add(new StringBuffer(i + ""));
				}
			}
		}
		return is;
	}
	
	/**
	 * Channel code chosen from the spinner by onItemSelected; 0 until a selection arrives.
	 */
	byte channelType = 0;
	AlertDialog sendDialog = null;
	private View dialogView = null;
	AlertDialog itemDialog = null;
	AlertDialog bagDialog = null;

	/**
	 * Collects the non-empty phrases from shortcut slots 0 to 4; with none it shows a plain
	 * message, otherwise a list dialog kept in shortcutDialog.
	 */
	private void showShortcuts()
	{
		ArrayList vv = new ArrayList();
		int i = 0;
		while (true)
		{
			if (i >= 5)
				break;
			String s = GameState.getGameState().getMessageBox().getShortcut(i);
			if (!s.equals(""))
				vv.add(s);
			++i;
		}

		if (vv.size() == 0)
		{
			AlertDialog dialog = new AlertDialog.Builder(context).setMessage("无设置快捷语，不能使用").create();
			dialog.show();
		}
		else
		{
			ListView list = new ListView(context);
			ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, vv);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new ShortcutClickListener(this, vv));
			shortcutDialog = new AlertDialog.Builder(context).setView(list).create();
			shortcutDialog.setTitle("快捷语选择:");
			shortcutDialog.show();
		}
	}

	AlertDialog petDialog = null;
	private AlertDialog closedDialog = null;

	/**
	 * Copies the pet collection into a list for a three-column grid dialog kept in petDialog, or
	 * shows a message when there are no pets.
	 */
	private void showPets()
	{
		int petCount = 0;
		petCount = GameState.getGameState().getBagManager().getPets().size();
		if (petCount != 0)
		{
			ArrayList petList = new ArrayList();
			int i = 0;
			while (i < petCount)
			{
				petList.add((Pet) GameState.getGameState().getBagManager().getPets().get(i));
				++i;
			}

			GridView grid = (GridView) View.inflate(context, ResourceIds.iconId, null).findViewById(ViewIds.grid);
			grid.setNumColumns(3);
			ItemListAdapter adapter = new ItemListAdapter(context, petList);
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(new PetClickListener(this, petList));
			petDialog = new AlertDialog.Builder(context).setView(grid).create();
			petDialog.show();
		}
		else
		{
			(new AlertDialog.Builder(context).setMessage("当前无可插入的宠物")).create().show();
		}
	}

	private Context context;

	/**
	 * Chat mode 5 offers a single spinner entry, and onItemSelected then forces channel 5 whatever
	 * the position.
	 */
	protected final void buildSendDialog()
    {
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(context);
		dbuilder.setPositiveButton("发送", new SendClickListener(this));
		dbuilder.setNegativeButton("返回", new CancelClickListener(this));
		this.sendDialog = dbuilder.create();
		// The dialog cannot be dismissed by touching outside it, so only the two buttons close it.
		this.sendDialog.setCanceledOnTouchOutside(false);
		Context context = this.context;
		String[] array = null;
		if (this.chatMode == 5)
			array = new String[] { "私聊" };
		else
			array = new String[] { "喇叭", "世界", "当前", "武盟", "地图", "队伍", "门派" };
		View v = LayoutInflater.from(context).inflate(ResourceIds.wallpaperId, null);
		ArrayAdapter adapters = new ArrayAdapter(context, android.R.layout.simple_spinner_item, array);
		adapters.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		channelSpinner = (Spinner) v.findViewById(ViewIds.channelSpinner);
		channelSpinner.setAdapter(adapters);
		channelSpinner.setOnItemSelectedListener(this);
		v.findViewById(ViewIds.itemButton).setOnClickListener(this);
		v.findViewById(ViewIds.imageButton).setOnClickListener(this);
		v.findViewById(ViewIds.shortcutButton).setOnClickListener(this);
		Button closed = (Button) v.findViewById(ViewIds.closedButton);
		Button bag = (Button) v.findViewById(ViewIds.petButton);
		closed.setOnClickListener(this);
		// 8 is View.GONE, so the closed button is hidden and takes no space, though its click
		// branch stays wired.
		closed.setVisibility(8);
		bag.setOnClickListener(this);
		this.chatLog = (TextView) v.findViewById(ViewIds.chatLog);
		this.inputField = (AutoCompleteTextView) v.findViewById(ViewIds.inputField);
		// The adapter wraps the history list itself, so entries added by addHistory show once
		// notifyDataSetChanged is called.
		this.historyAdapter = new ArrayAdapter(this.context, android.R.layout.simple_dropdown_item_1line, this.history);
		this.inputField.setAdapter(this.historyAdapter);
		this.dialogView = v;
		this.sendDialog.setView(this.dialogView);
		this.sendDialog.setOnDismissListener(new DismissListener(this));
    }

	private ArrayList history;
	private ArrayAdapter historyAdapter;
	int chatMode = 0;
	String chatTarget = "";
	boolean sending = false;

	/**
	 * Keeps at most ten entries by dropping the oldest at index 0; with ten stored, adding an
	 * eleventh removes the first.
	 */
	protected final void addHistory(String s)
    {
		if (this.history.size() == 10)
			this.history.remove(0);
		this.history.add(s);
		this.historyAdapter.notifyDataSetChanged();
    }
	
	@Override
	public final boolean handle(MultiTapTextField textField)
	{
		// Returns false when a send is already running, the field is null, or mode 5 has no name;
		// sending is set here and never cleared in this class.
		boolean flag = false;
		if (!this.sending)
		{
			this.chatTarget = "";
			if (textField != null)
			{
				this.chatMode = GameClient.getInstance().getStatus();
				// In mode 5 the target is the client's name; in any other mode it is the field
				// text.
				if (this.chatMode == 5)
				{
					this.chatTarget = GameClient.getInstance().getName();
					if (this.chatTarget.equals(""))
						return flag;
				}
				else
					this.chatTarget = textField.getText();
				this.sending = true;
				UiUpdateThread uiUpdater = new UiUpdateThread(this);
				uiUpdater.start();
				flag = true;
			}
		}
		return flag;
	}

	@Override
	public final MultiTapTextField getTextField()
	{
		return null;
	}

	/**
	 * Inserts at the selection start, so text lands at the cursor or at the start of any
	 * selection.
	 */
	public final void insertText(String text)
	{
		int index = this.inputField.getSelectionStart();
		this.inputField.getEditableText().insert(index, text);
	}

	TextView chatLog;
	AutoCompleteTextView inputField;
	AlertDialog shortcutDialog;
	Looper looper;
	Spinner channelSpinner;

	@Override
	public final void onClick(View view)
	{
		if (view.getId() == ViewIds.itemButton)
		{
			ArrayList iconList = new ArrayList();
			ArrayList labelList = new ArrayList();
			GridView grid = (GridView) View.inflate(context, ResourceIds.iconId, null).findViewById(ViewIds.grid);
			grid.setNumColumns(5);
			// The listener gets the same list objects before they are filled, so it sees what
			// collectItems adds.
			grid.setOnItemClickListener(new ChannelListClickListener(this, iconList, labelList));
			if (collectItems(iconList, labelList) == false)
			{
				(new AlertDialog.Builder(context).setMessage("当前背包无道具，不能使用")).create().show();
			}
			else
			{
				grid.setAdapter(new ListItemAdapter(context, iconList));
				bagDialog = new AlertDialog.Builder(context).setView(grid).create();
				bagDialog.show();
			}
		}
		else if (view.getId() == ViewIds.imageButton)
		{
			GridView grid = (GridView) View.inflate(context, ResourceIds.iconId, null).findViewById(ViewIds.grid);
			grid.setNumColumns(7);
			// This registration reaches onItemSelected too, which ignores every source but
			// channelSpinner.
			grid.setOnItemSelectedListener(this);
			grid.setAdapter(new ImageGridAdapter(context));
			grid.setOnItemClickListener(new ServerListClickListener(this));
			itemDialog = new AlertDialog.Builder(context).setView(grid).create();
			itemDialog.show();
		}
		else
			if (view.getId() == ViewIds.closedButton)
		{
			ListView vv = new ListView(context);
			ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, new String[] { "未开放" });
			vv.setAdapter(adapter);
			closedDialog = (new AlertDialog.Builder(context)).setView(vv).create();
			closedDialog.show();
		}
		else if (view.getId() == ViewIds.petButton)
		{
			showPets();
		}
		else if (view.getId() == ViewIds.shortcutButton)
		{
			showShortcuts();
		}
	}

	@Override
	public final void onItemSelected(AdapterView parent, View view, int position, long id)
	{
		if (parent != this.channelSpinner)
			return;
		byte result = 0;
		if (this.chatMode == 5)
			result = (byte) 5;
		else
		{
			// Inverse of spinnerIndexOf: position 4 gives code 1, and spinnerIndexOf(1) gives 4.
			switch (position)
			{
			case 0:
				result = (byte) 8;
				break;
			case 1:
				result = (byte) 2;
				break;
			case 2:
				result = (byte) 0;
				break;
			case 3:
				result = (byte) 4;
				break;
			case 4:
				result = (byte) 1;
				break;
			case 5:
				result = (byte) 3;
				break;
			case 6:
				result = (byte) 7;
				break;
			default:
				// Unknown positions fall back to channel 2, matching the default of
				// spinnerIndexOf.
				result = (byte) 2;
			}
		}
		channelType = result;
	}

	/**
	 * Leaves channelType at its previous value.
	 */
	@Override
	public final void onNothingSelected(AdapterView adapterview)
	{
	}
}
