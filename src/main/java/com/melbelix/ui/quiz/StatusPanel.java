package com.melbelix.ui.quiz;

import com.melbelix.core.GameSession;
import com.melbelix.notice.impl.ActivityNoticeManager;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.EngineListener;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.messages.Messages;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.util.ArrayBackedList;

/**
 * Dialog listing eleven rows of names from ActivityNoticeManager plus two labels for the session
 * date and time. reselect rebuilds the row widgets, each wrapped to raise action id 10000 plus its
 * row index, and onEngineEvent turns such ids into selectedIndex. Row building and label updates
 * run only when their widgets are non-null.
 */
public final class StatusPanel extends DialogPanel implements
		VisibilityListener {

	private static StatusPanel instance;
	private PagedListPanel container;
	private IconLabel[] statusLabels;
	private ArrayBackedList listView;
	/**
	 * Zero-based row of the last clicked entry, taken from the action id.
	 */
	private int selectedIndex;

	public static void clearInstance() {
		instance = null;
	}

	@Override
	public final boolean onEngineEvent(Object source, int idTag) {
		// 列表项的事件编号从10000开始
		if ((listView != null)
				&& ((10000 <= idTag)) && (idTag < listView.size() + 10000)) {
			selectedIndex = (idTag - 10000);
		} else {
			switch (idTag) {
			case 103:
				dismiss();
			}
		}
		return true;
	}

	@Override
	public final void show(Component2 view) {
	}

	@Override
	public final void hide(Component2 view) {
	}

	@Override
	public final void reselect() {
		int i;
		if (container != null) {
			container.removeAllChildren();
			ComponentContainer page;
			page = new ComponentContainer();
			page.setContainerHandler(new BoxLayout());

			listView = new ArrayBackedList();

			// The inclusive bound builds eleven rows, indices 0 to 10, each asking the manager for
			// its name.
			for (i = 0; i <= 10; i++) {
				ComponentContainer tx = new ComponentContainer();
				tx.setContainerHandler(new BorderLayout());
				IconLabel lb = new IconLabel();
				lb.setText(ActivityNoticeManager.getInstance().getNameAt(i));
				lb.setFocusable(false);
				tx.addChildAt(lb, -1, "WEST");

				WrapperPanel wp = new WrapperPanel();
				wp.setActive(true);
				wp.setPayload(this);
				wp.setListener(this);
				wp.setActionId(10000 + i);
				wp.setChild(tx);

				listView.addLast(wp);
				page.addChildAt(wp, -1, null);
			}
			// listView is replaced on each rebuild so the id range check matches the rows now
			// shown.
			container.setContent(page);
		}
		int year = GameSession.getInstance().getYear(true);
		int month = GameSession.getInstance().getMonth(true);
		int day = GameSession.getInstance().getDay(true);
		int hour = GameSession.getInstance().getHour(true);
		int min = GameSession.getInstance().getMinute(true);
		if ((this.statusLabels != null) && (this.statusLabels[0] != null)
				&& (this.statusLabels[1] != null)) {
			this.statusLabels[0]
					.setText(String.valueOf(year)
							+ Messages.translate("ActionUI.4") + month
							+ Messages.translate("ActionUI.5") + day
							+ Messages.translate("ActionUI.6"));
			// Hour and minute are not zero-padded, so 9:05 shows as "9 : 5".
			this.statusLabels[1].setText(String.valueOf(hour) + " : " + min);
		}

		super.reselect();
	}
}
