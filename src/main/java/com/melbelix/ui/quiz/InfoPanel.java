/*
 * Loads one titled info entry from a packed resource stream and shows it in a modal popup. The
 * stream holds an int entry count, then for each entry an int id, a UTF title, an int line count
 * and that many UTF lines. loadInfo scans for the matching id, fills title and content, then
 * builds the dialog widgets on first use and reuses them on later calls, refreshing their text and
 * size each time. The close button's action id 1000 comes back through onEngineEvent. openPanel is
 * separate and only pops up a fresh QuestionPanel.
 */
package com.melbelix.ui.quiz;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.EngineListener;
import com.alveza.StringTranslator;
import com.alveza.engine.GameEngine;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.LineBorder;
import com.alveza.ui.TipRenderer;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.PopupPanel;
import com.alveza.util.ShortPoint;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class InfoPanel implements EngineListener {

	private static InfoPanel instance = null;

	private int currentId = -1;
	private String title = "";
	private String content = "";

	private PopupPanel dialog = null;
	private PagedListPanel bodyView = null;
	private IconLabel titleLabel = null;

	/**
	 * Creates the shared panel on first call and returns the same object afterwards, so the dialog
	 * widgets built in loadInfo persist between uses.
	 */
	public static InfoPanel getInstance() {
		if (instance == null) {
			instance = new InfoPanel();
		}
		return instance;
	}

	/**
	 * 打开题库面板
	 * 
	 */
	public static void openPanel() {
		QuestionPanel qp = new QuestionPanel();
		qp.reselect();
		qp.popupCentered();
	}

	/**
	 * 从资源文件中获取信息
	 * 
	 * @param infoId
	 */
	public final void loadInfo(int infoId) {

		// Reset first so an id that is not found leaves an empty title and body; currentId keeps
		// its previous value in that case.
		title = "";
		content = "";

		InputStream is = ResourceManager.getInstance().getResourceStream(
				3512060);
		DataInputStream dis = new DataInputStream(is);

		// 找到信息时跳过末尾的提示
		load: {
			try {
				// The first int is the number of entries; each pass of the loop reads one entry's
				// id, title and line count before deciding whether to keep its lines.
				int count = dis.readInt();
				for (int i = 0; i < count; i++) {
					int id = dis.readInt();
					String theTitle = StringTranslator.translate(dis.readUTF());
					int len = dis.readInt();

					// For the matching entry each line is followed by a newline, so lines "a" and
					// "b" become "a", "\n", "b", "\n" in the builder.
					if (infoId == id) {
						MarkupBuilder buff = new MarkupBuilder();
						for (int j = 0; j < len; j++) {

							buff.appendObject(StringTranslator.translate(dis
									.readUTF()));
							buff.appendObject("\n");
						}

						title = theTitle;
						currentId = id;
						content += buff.build();

						// 关闭流
						dis.close();
						is.close();

						// Leaving the labelled block here skips the tip appended below, so the tip
						// is only added when no entry matched or reading failed.
						break load;
					} else {
						// Lines of other entries still have to be read and discarded so the stream
						// lands on the next entry's id.
						for (int k = 0; k < len; k++) {
							StringTranslator.translate(dis.readUTF());
						}
					}
				}
				// 关闭流
				dis.close();
				is.close();

			} catch (IOException e) {

				e.printStackTrace();

				ItemTooltipHelper.openOkDialog(Messages.translate("ActivityUI.5"),
						Messages.translate("ActivityUI.6"));
			}
			// bodyView is null on the very first call, so the tip is not appended then even when
			// the id was missing.
			if (this.bodyView != null) {
				content += Messages.translate("ActivityUI.7");
			}
		}

		// 显示面板
		final String theTitle = this.title;
		final String theContent = this.content;
		// Widgets are built only once; later calls fall through to the text and size updates
		// below.
		if (dialog == null) {
			// 主面板
			this.dialog = new PopupPanel();
			this.dialog.setContainerHandler(new BorderLayout());
			this.dialog.setComponentId(50007);
			this.dialog.setModal(true);

			// 1 标题栏
			final ComponentContainer titleBar = new ComponentContainer();
			titleBar.setContainerHandler(new BorderLayout());
			{
				this.titleLabel = new IconLabel();
				this.titleLabel.setComponentId(50018);
				this.titleLabel.setIconGap(4);

				titleBar.addChildWithConstraint(this.titleLabel, "CENTER");

				titleBar.setBorder(new Frame(0, 0, 4, 0));
			}
			this.dialog.addChildWithConstraint(titleBar, "NORTH");

			// 2 内容
			this.bodyView = new PagedListPanel();
			this.bodyView.setAllOverlays((TipRenderer) null);
			this.bodyView.getListView().setActive(false);
			this.bodyView.getListView().setAllOverlays((TipRenderer) null);
			LineBorder border1 = new LineBorder(386796);
			border1.setLeftLine(false);
			border1.setRightLine(false);
			border1.setBounds(2, 2, 2, 2);
			this.bodyView.setBorder(border1);
			this.dialog.addChildWithConstraint(bodyView, "CENTER");

			// 屏幕尺寸
			int dialogWidth = (GameEngine.getInstance().getWidth() - 10);
			int dialogHeight = (GameEngine.getInstance().getHeight() - 40);
			this.dialog.setSize(dialogWidth, dialogHeight);

			// 3 按钮区
			final ComponentContainer btnBar = new ComponentContainer();
			final FlowLayout btnBarLayout = new FlowLayout();
			btnBarLayout.setAlignment(0);
			btnBarLayout.setGap(4);
			btnBar.setContainerHandler(btnBarLayout);
			btnBar.setBorder(new Frame(2, 0, 2, 0));
			this.dialog.addChildWithConstraint(btnBar, "SOUTH");

			{
				final IconLabel button = new IconLabel(
						Messages.translate("ActivityUI.8"));
				button.setComponentId(423);
				// Action id 1000 is the case handled in onEngineEvent, which dismisses the dialog.
				button.setListener(this);
				button.setActionId(1000);
				btnBar.addChild(button);
			}
		}
		// 内容
		if (this.bodyView != null) {
			this.bodyView.getListView().setText(theContent);
		}
		// 标题
		if (this.titleLabel != null) {
			this.titleLabel.setText(theTitle);
		}

		// 面板尺寸
		GameEngine gameEngine = GameEngine.getInstance();
		// Recomputed on every call at 80 percent of the screen, e.g. 640x480 on an 800x600 screen.
		int preferredWidth = gameEngine.getWidth() * 80 / 100;
		int preferredHeight = gameEngine.getHeight() * 80 / 100;
		this.dialog.fillPreferredSize(new ShortPoint(preferredWidth,
				preferredHeight));

		this.dialog.reselect();

		// 显示
		this.dialog.popupCentered();

	}

	@Override
	public final boolean onEngineEvent(Object source, int idTag) {

		switch (idTag) {
		case 1000:
			// Dismiss only when the dialog exists and is visible, so a stray event before the
			// first load does nothing.
			if ((this.dialog != null) && (this.dialog.isShowing())) {
				this.dialog.dismiss();
			}
			break;
		}
		return true;
	}
}
