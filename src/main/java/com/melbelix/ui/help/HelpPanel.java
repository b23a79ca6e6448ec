/*
 * Shows a help dialog, created once, that takes a keyword from a text field and sends it as a chat
 * line starting with "@kw:", then shows the text passed to showHelp as formatted output. buildUi
 * adds the input row, a top output view and a paged list; showHelp and onShow both call it before
 * use, so the widgets exist the first time the dialog is displayed. onShow also sends a new
 * "@kw:_" request whenever the main role's keyword level differs from the last one sent.
 */
package com.melbelix.ui.help;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.map2.FunctionCenter;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.engine.GameImage;
import com.alveza.messages.Messages;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.TipRenderer;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.o.widget.FormatView;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.MultiTapTextField;

/**
 * 帮助窗口
 */
public final class HelpPanel extends DialogPanel
{
	/**
	 * Shared panel, created on the first onTick call.
	 */
	static          HelpPanel instance;

	PagedListPanel  contentPanel4 = null;
	FormatView      outputView = null;
	MultiTapTextField inputField = null;
	/**
	 * Keyword level last sent. It starts at 0, so the first onShow sends a request only when the
	 * role's level is not 0.
	 */
	byte            keywordLevel = 0;
	
	public HelpPanel()
	{
		super();
		
		getContentPanel().setContainerHandler(new BorderLayout());
		getPrevArrow().setIcon(null);
		
		Frame f = new Frame();
		f.setBounds(4, 6, 4, 6);
		contentPanel.setBorder(f);
		
		setTitle( Messages.translate("TouchHelp.0"));
		getLeftButton().setEnabled(true);
		getLeftButton().setText( Messages.translate("TouchHelp.1"));
		getRightButton().setEnabled(false);
	}
	
    public static HelpPanel onTick()
    {
        if (instance == null)
        {
            instance = new HelpPanel();
        }

        return instance;
    }

    /**
     * Builds the widgets only while contentPanel4 is null; later calls change nothing.
     */
    private void buildUi()
    {
    	if( contentPanel4 == null )
    	{
    		ComponentContainer  c = new ComponentContainer();
    		BoxLayout          box = new BoxLayout();
    		box.setGap(3);
    		c.setContainerHandler(box);
    	
    		IconLabel          lbl = new IconLabel( Messages.translate("TouchHelp.2"));
    		lbl.setComponentId(50018);
    		lbl.setActive(false);
    		c.addChildAt(lbl, -1, null);
    		
    		inputField = MultiTapTextField.create();    		
    		inputField.setDescription( Messages.translate("TouchHelp.3"));
    		c.addChildAt(inputField, -1, null);
    		contentPanel.addChildAt(c, -1, "NORTH");

    		contentPanel4 = new PagedListPanel();
    		contentPanel4.getListView().setText( Messages.translate("TouchHelp.4"));
    		
    		c = new ComponentContainer();
    		c.setContainerHandler(new BorderLayout());
            contentPanel.addChildAt(c, -1, "CENTER");
    		
    		outputView = new FormatView();
    		outputView.setBorder((TipRenderer) null);
    		c.addChildAt(outputView, -1, "NORTH");
    		c.addChildAt(contentPanel4, -1, "CENTER");
    	}
    }

    /**
     * 显示帮助的内容
     */
    public final void showHelp(String content, String[] tips, String[] values, String[] buidIds)
    {
    	if(contentPanel4 == null)
    	{
        	buildUi();
    	}

    	MarkupBuilder   buf = new MarkupBuilder();
    	// Content starting with "_" takes its own path: only the values go into outputView, one
    	// per line, and the paged list keeps its old text.
    	if(content.startsWith("_"))
    	{
    		for(int k = 0; k<values.length; k++)
    		{
    			buf.appendObject(values[k]);
    			if(k != values.length - 1)
    				buf.appendNewline();
    		}
    		
    		outputView.setText(buf.build());
			return;
    	}
    	
		buf.appendObject( Messages.translate("TouchHelp.6") + content);
		buf.appendNewline();
		// The length of values sets the layout, and tips must have at least as many entries. No
		// values gives the TouchHelp.7 line, and one value gives its tip, a colon and the value.
		// More values give green numbered headings; for example, the second heading is the
		// TouchHelp.8 text, 2, a colon and its tip.
		if(values.length == 0)
		{
    		buf.appendObject( Messages.translate("TouchHelp.7"));
    		buf.appendNewline();
		}
		else if(values.length == 1)
		{
    		buf.appendObject(tips[0]);
    		buf.appendChar(':');  
    		buf.appendNewline();
    		buf.appendObject(values[0]);
    		buf.appendNewline();
		}
    	else
    	{
    		for(int k = 0; k<values.length; k++)
    		{
        		String      key = tips[k];
        		String      howTo = values[k];
        		
        		buf.appendColor(0x00ff00);
        		buf.appendObject( Messages.translate("TouchHelp.8") + (k+1));  
        		buf.appendChar(':');  
        		buf.appendObject(key);
        		buf.appendColorEnd();
        		buf.appendNewline();
        		
        		buf.appendObject(howTo);
        		buf.appendNewline();
    		}
    	}
		
    	if(buidIds.length > 0)
    	{
    		buf.appendObject( Messages.translate("TouchHelp.10"));
    		
        	// Each id is indented and passed as both of the last two arguments to
        	// FunctionCenter.styleKeywordDialog.
        	for(int u = 0; u<buidIds.length; u++)
        	{
        		buf.appendObject("    ");
        		FunctionCenter.styleKeywordDialog(buf, buidIds[u], buidIds[u]);
        	}
    	}
    	
		contentPanel4.getListView().setText(buf.build());
		// Setting the text also opens the dialog if it is closed.
		if (!isShowing())
		{
			onShow();
		}
    }
    
    @Override
    public final boolean onEngineEvent(Object source, int id)
    {
    	// Event 100 sends the field text with byte -1 as an "@kw:" chat line and then still passes
    	// the event to DialogPanel; empty text shows a dialog instead.
    	if (id == 100)
        {
        	if(inputField.getText().equals(""))
        	{
        		ItemTooltipHelper.openOkDialog( Messages.translate("TouchHelp.14"),  Messages.translate("TouchHelp.15"));
                return true;
        	}
        	
        	GameState.getGameState().getMessageBox().sendChat((byte) -1, "@kw:" + inputField.getText());
        }
        else if (id == 103)
        {
            dismiss();

            return true;
        }

        return super.onEngineEvent(source, id);
    }
    
    public final void onShow()
    {
        buildUi();
        reselect();
        popupCentered();
        
        // The level is cast to byte both for storage and in the "@kw:_" request.
        if (keywordLevel != GameSession.getInstance().getMainRole().getKeywordLevel())
        {
        	keywordLevel = (byte) GameSession.getInstance().getMainRole().getKeywordLevel();
        	GameState.getGameState().getMessageBox().sendChat((byte) -1, "@kw:_" + keywordLevel);
        }
    }
    
}
