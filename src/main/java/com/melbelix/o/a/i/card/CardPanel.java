package com.melbelix.o.a.i.card;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.title.TitleManager;
import com.melbelix.ui.widget.DialogPanel;
import com.alveza.EngineListener;
import com.alveza.engine.GameImage;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.TipRenderer;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.util.ShortPoint;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskQueue;

/**
 * This class represents the panel that provides the
 * card game user interface.
 */
public final class CardPanel extends DialogPanel
{
    // instance content
    IconLabel startButton = null; // start button to initiate a new game
    IconLabel confirmButton = null; // collect
    private IconLabel   betLabel       = null; // bet amount
    private IconLabel   winLabel       = null; // prize amount
    private IconLabel   balanceLabel   = null; // display coin amount
    CardTray      cardTray      = null; // tray for cards
    /**
     * Cards of one deal are queued at their index times this delay, so the fourth card waits 600.
     */
    private final int          rowSpacing    = 200;
    /**
     * Delay before a queued message dialog opens.
     */
    private final int queueDelay = 800; // the delay between tasks
    /**
     * Set from getTierCount when a win is credited. onHide resets it to 0.
     */
    int       lastWin       = 0;           // track the last win for a game
    IconLabel rebetButton;                 // rebet button
    MultiTapTextField inputField;      // bet input

    // Create the panel
    public CardPanel()
    {
        super();
        getPrevArrow().setAllStateIcons(null);
        getLeftButton().setEnabled(false);
        getRightButton().setEnabled(false);

        /* set the panel title */
        setTitle(Messages.translate("CardUI.0"));

        // create the button to start a game
        if(startButton == null)
        {
            startButton = new IconLabel(Messages.translate("CardUI.1"));
            startButton.setComponentId(20032);

            Frame pad = new Frame();
            pad.setBounds(6, 36, 6, 36);
            startButton.setBorder(pad);
            startButton.setActive(false);
            startButton.setListener(this);
            startButton.setActionId(10000);
        }

        // create the confirm button
        if(confirmButton == null)
        {
            confirmButton = new IconLabel(Messages.translate("CardUI.2"));

            confirmButton.setComponentId(423);
            confirmButton.setActive(false);
            confirmButton.setListener(this);
            confirmButton.setActionId(10001);
        }

        // create the button for rebet
        if(rebetButton == null)
        {
            rebetButton = new IconLabel();

            rebetButton.setComponentId(423);
            rebetButton.setActive(false);
            rebetButton.setListener(this);
            rebetButton.setActionId(30012);
            rebetButton.setText(Messages.translate("CardUI.3"));
        }

        // build the bet label
        if(betLabel == null)
        {
            // Shows 1000 until an event writes the base level or the bet.
            betLabel = new IconLabel("1000");
            betLabel.setFocusable(false);
            betLabel.setAllStateColors(16777215);
        }

        // build the win label
        if(winLabel == null)
        {
            winLabel = new IconLabel();
            winLabel.setFocusable(false);
            winLabel.setAllStateColors(16777215);
        }

        // build the balance label
        if(balanceLabel == null)
        {
            balanceLabel = new IconLabel("0");
            balanceLabel.setFocusable(false);
            balanceLabel.setAllStateColors(16777215);
            balanceLabel.setFont(ItemTooltipHelper.smallFont);
        }

        // create the input region
        if(inputField == null)
        {
            inputField = MultiTapTextField.create();

            inputField.setBorder((TipRenderer) null);
            inputField.setCursorString("|");
            inputField.setForegroundColors(16777215);
            inputField.fillPreferredSize(new ShortPoint(120, 23));
        }

        // setup the content panel
        getContentPanel().setBorder(new Frame(8, 30, 10, 30));
        getContentPanel().setContainerHandler(new BorderLayout());

        // create the main panel holding the rows of the dialog
        ComponentContainer main = new ComponentContainer();
        BoxLayout mainLayout = new BoxLayout();

        mainLayout.setHorizontalAlignment(0);
        mainLayout.setFill(true);
        mainLayout.setGap(3);
        main.setContainerHandler(mainLayout);
        getContentPanel().addChildAt(main, -1, "CENTER");

        // create a sub-panel for the card tray
        ComponentContainer trayRow = new ComponentContainer();
        FlowLayout sharedFlow = new FlowLayout();

        sharedFlow.setAlignment(0);
        sharedFlow.setGap(5);
        trayRow.setContainerHandler(sharedFlow);

        // create the card tray itself
        cardTray = new CardTray();
        cardTray.setActive(false);
        // Fixes the tray spacing at 50 and widens its minimum width by 200 before the tray is
        // placed in its wrapper. Every further call widens it again.
        cardTray.onStop();

        // create a wrapper for the card tray
        ComponentContainer trayBox = new ComponentContainer();

        trayBox.setComponentId(20094);
        trayBox.setContainerHandler(new FlowLayout());
        trayBox.fillPreferredSize(new ShortPoint(336, 118));
        trayBox.addChildAt(cardTray, -1, null);
        trayRow.addChildAt(trayBox, -1, null);
        main.addChildAt(trayRow, -1, null);

        // add a skinned separator control
        IconLabel separator = new IconLabel();

        separator.setActive(false);
        separator.setComponentId(2302);

        // This one Frame is also given to secondSeparator and thirdSeparator, so changing it
        // changes all three.
        Frame pad = new Frame();

        pad.setBounds(1, 40, 1, 40);
        separator.setBorder(pad);
        main.addChildAt(separator, -1, null);

        // create the bet and prize row
        ComponentContainer betRow = new ComponentContainer();
        FlowLayout betRowLayout = new FlowLayout();

        betRowLayout.setAlignment(0);
        betRowLayout.setGap(10);
        betRow.setContainerHandler(betRowLayout);

        ComponentContainer betBox = new ComponentContainer();

        betBox.setContainerHandler(new FlowLayout());

        ComponentContainer winBox = new ComponentContainer();

        winBox.setContainerHandler(new FlowLayout());
        betBox.fillPreferredSize(new ShortPoint(130, 25));
        winBox.fillPreferredSize(new ShortPoint(130, 25));
        betBox.setComponentId(10007);
        winBox.setComponentId(10007);

        IconLabel betTitle = new IconLabel();

        betTitle.setText(Messages.translate("CardUI.7"));
        betTitle.setAllStateColors(16777215);
        betTitle.setFocusable(false);
        betBox.addChildAt(betTitle, -1, null);
        betBox.addChildAt(betLabel, -1, null);
        betRow.addChildAt(betBox, -1, null);

        IconLabel winTitle = new IconLabel();

        winTitle.setText(Messages.translate("CardUI.8"));
        winTitle.setAllStateColors(16777215);
        winTitle.setFocusable(false);
        winBox.addChildAt(winTitle, -1, null);
        winBox.addChildAt(winLabel, -1, null);
        betRow.addChildAt(winBox, -1, null);
        main.addChildAt(betRow, -1, null);

        // table to contain the collect button, input field, and rebet button
        ComponentContainer inputRow = new ComponentContainer();

        // sharedFlow is the same layout instance used by trayRow, startRow, balanceRow and the body
        // panel, so changing its alignment or gap affects every one of them.
        inputRow.setContainerHandler(sharedFlow);

        ComponentContainer inputBox = new ComponentContainer();

        inputBox.setContainerHandler(new FlowLayout());
        inputBox.fillPreferredSize(new ShortPoint(130, 25));
        inputBox.setComponentId(10007);

        IconLabel borderOne = new IconLabel();

        borderOne.setAllStateColors(16777215);
        borderOne.setFocusable(false);
        borderOne.setText(Messages.translate("CardUI.9"));
        inputBox.addChildAt(borderOne, -1, null);
        inputBox.addChildAt(inputField, -1, null);
        inputRow.addChildAt(inputBox, -1, null);
        inputRow.addChildAt(confirmButton, -1, null);
        inputRow.addChildAt(rebetButton, -1, null);
        main.addChildAt(inputRow, -1, null);

        IconLabel secondSeparator = new IconLabel();

        secondSeparator.setActive(false);
        secondSeparator.setComponentId(2302);
        secondSeparator.setBorder(pad);
        main.addChildAt(secondSeparator, -1, null);

        // create controls to request the start of a new game
        ComponentContainer startRow = new ComponentContainer();

        startRow.setContainerHandler(sharedFlow);
        startRow.addChildAt(startButton, -1, null);
        main.addChildAt(startRow, -1, null);

        // add another separator
        IconLabel thirdSeparator = new IconLabel();

        thirdSeparator.setActive(false);
        thirdSeparator.setComponentId(2302);
        thirdSeparator.setBorder(pad);
        main.addChildAt(thirdSeparator, -1, null);

        ComponentContainer balanceRow = new ComponentContainer();

        balanceRow.setContainerHandler(sharedFlow);

        ComponentContainer balanceBox = new ComponentContainer();

        balanceBox.setContainerHandler(new FlowLayout());
        balanceBox.setComponentId(10007);
        balanceBox.setBorder(new Frame(5, 15, 5, 15));
        balanceBox.fillPreferredSize(new ShortPoint(130, 25));

        IconLabel borderThree = new IconLabel();

        borderThree.setAllStateColors(16777215);
        borderThree.setFocusable(false);
        borderThree.setFont(ItemTooltipHelper.smallFont);
        borderThree.setText(Messages.translate("CardUI.10"));
        balanceBox.addChildAt(borderThree, -1, null);
        balanceBox.addChildAt(balanceLabel, -1, null);
        balanceRow.addChildAt(balanceBox, -1, null);
        getBodyPanel().setContainerHandler(sharedFlow);
        getBodyPanel().addChildAt(balanceRow, -1, null);
    }

    /**
     * Stops listening to the {@link TitleManager} and passes the call on.
     */
    @Override
    public final void attach(Component2 parent)
    {
        // This runs when the panel is hidden and pairs with detach (shown), which adds the listener back and sends 1523. Title
        // events therefore reach this panel only while it is shown.
        TitleManager.getInstance();
        TitleManager.requestTitleRefresh();

        // stop receiving title events
        TitleManager.getInstance().removeListener(this);

        super.attach(parent);
    }

    /**
     * Handles button actions and events from the {@link TitleManager}.
     *
     * @param context unused.
     * @param type    the type of event detected.
     */
    @Override
    public final boolean onEngineEvent(Object context, int type)
    {
        // Every type, including unknown ones, is reported as handled by the final return true.
        switch(type)
        {
            case 103:

                // In this class a non-focusable start button marks a round in progress. The
                // confirm window answers with action 66510, which dismisses the panel. With no
                // round running, the panel closes at once.
                if(startButton != null && !startButton.isFocusable())
                {
                    ItemTooltipHelper.openWindow(Messages.translate("CardUI.11"),
                            Messages.translate("CardUI.12"),
                            Messages.translate("CardUI.13"),
                            66510,
                            Messages.translate("CardUI.14"), 1, this);
                }
                else dismiss();
                break;

            /*
             * this action represents the button to start a new
             * game. in response to this, the game is reset and
             * the server is asked for a new card set.
             */
            case 10000:
                /* check coin amount */
                if(GameSession.getInstance().getMainRole()
                              .getSpeed5() < TitleManager.getInstance().getBaseLevel())
                {
                    // With too little balance nothing is reset or sent.
                    ItemTooltipHelper.openOkDialog(Messages.translate("CardUI.15"),
                            Messages.translate("CardUI.16"));
                } /* continue */
                else
                {
                    // The start button stays locked until an end-of-round event, a rebet, or a
                    // queued message unlocks it again.
                    startButton.setFocusable(false);

                    // reset the internal system for a new game
                    TitleManager.getInstance().reset();

                    // request a new card set
                    TitleManager.getInstance();

                    NetManager2.getInstance()
                               .newServerMessage(1524)
                               .enqueue();

                    // allow entering an amount
                    inputField.setFocusable(true);
                }
                break;

            /* collect button settles the round */
            case 10001:
                /* choose regular settle */
                if(TitleManager.getInstance()
                               .getTierState() == 2)
                {
                    // In tier state 2 the input is not read and 0 is passed.
                    TitleManager.getInstance().selectTitle(0);
                    confirmButton.setFocusable(false);
                    rebetButton.setFocusable(false);
                } /* do custom settle */
                else
                {
                    // Surrounding spaces are trimmed. An empty or out-of-range number fails
                    // parsing and reaches the catch below.
                    String amount = inputField.getText().trim();

                    // Accepted amounts run from 1 up to the current balance: with balance 500,
                    // "600" is refused and " 250 " is taken. Collect and rebet stay usable after a
                    // refused amount.
                    try
                    {
                        // convert to integer
                        int ticket = Integer.parseInt(amount);

                        // check the entered amount
                        if(ticket <= 0)
                        {
                            ItemTooltipHelper.openOkDialog(Messages.translate(
                                    "CardUI.38"), Messages.translate("CardUI.39"));
                        }
                        else if(ticket > GameSession.getInstance()
                                                    .getMainRole()
                                                    .getSpeed5())
                        {
                            ItemTooltipHelper.openOkDialog(Messages.translate(
                                    "CardUI.40"), Messages.translate("CardUI.41"));
                        } // we are good
                        else
                        {
                            TitleManager.getInstance().selectTitle(ticket);
                            confirmButton.setFocusable(false);
                            rebetButton.setFocusable(false);
                        }
                    }
                    catch(NumberFormatException e)
                    {
                        ItemTooltipHelper.openOkDialog(Messages.translate("CardUI.42"),
                                Messages.translate("CardUI.43"));
                    }
                }
                break;

            // Only resets state and sends 1526. No control changes here.
            case 10002:
                TitleManager.getInstance().reset();
                TitleManager.getInstance();

                NetManager2.getInstance()
                           .newServerMessage(1526)
                           .enqueue();
                break;

            // confirm rebet
            case 30012:
                // cancel request
                TitleManager.getInstance();
                // Returns the controls to idle, with start and input usable and collect and rebet
                // locked.
                TitleManager.requestTitleRefresh();
                TitleManager.getInstance().reset();
                confirmButton.setFocusable(false);
                rebetButton.setFocusable(false);

                startButton.setFocusable(true);
                confirmButton.setFocusable(false);
                rebetButton.setFocusable(false);
                inputField.setFocusable(true);

                // recover coin account
                refreshBalance();

                // show message
                ItemTooltipHelper.openOkDialog(Messages.translate("CardUI.23"),
                        Messages.translate("CardUI.24"));

                break;

            case 66510:
                dismiss();
                break;

            case 51023400:
                // This calls the panel's own onTick, not the tray's, so cards are appended to
                // whatever the tray already holds.
                onTick();
                break;

            /*
             * credits the win: the message is shown after a delay,
             * the start button is enabled again and the balance
             * is refreshed.
             */
            case 51023401:

                // track the last win for this round
                lastWin = TitleManager.getInstance().getTierCount();

                // show message
                showMessage(Messages.translate("CardUI.28") + lastWin +
                                    Messages.translate("CardUI.29"), true);

                // re-enable the start button
                startButton.setFocusable(true);

                // refresh coin amount
                refreshBalance();
                break;

            /*
             * resets the bet label and shows a message to the
             * user after a delay.
             */
            case 51023402:

                // update bet and cleanup anything previously there
                betLabel.setText(
                        new StringBuffer().append(TitleManager.getInstance().getBaseLevel())
                                          .toString());
                // The dialog opens after queueDelay. Its action then also resets the controls and
                // the balance.
                showMessage(Messages.translate("CardUI.22"), false);
                break;

            /*
             * clears the tray and schedules the cards to be added
             * one-by-one to the player's hand.
             */
            case 51023403: {

                /* disable the start button */
                startButton.setFocusable(false);
                // The tray is cleared at once, while its cards arrive later through the queue, one
                // every 200.
                confirmButton.setFocusable(true);
                rebetButton.setFocusable(true);

                /* clear the board */
                cardTray.onTick();

                // Row 0 holds suits and row 1 holds ranks. Row 1 is read with row 0's length, so
                // it must be at least as long.
                byte[][] rawCards = TitleManager.getInstance().getDataPair();

                // Without data the buttons still change and the balance is still refreshed.
                if(rawCards != null)
                {
                    /* display all the cards (asynchronously) */
                    for(int dex = 0, length = rawCards[0].length; dex < length; dex++)
                    {
                        /* schedule each card to be added */
                        addCardAt(dex * rowSpacing, rawCards[0][dex], rawCards[1][dex]);
                    }

                    // clear the input region
                    inputField.setText("");

                    /* show bet and prize amount */
                    betLabel.setText(new StringBuffer().append(TitleManager.getInstance()
                                                                           .getLevel())
                                                       .toString());
                    // The prize is in hundredths, so 1234 shows as 12.34.
                    winLabel.setText(formatAmount(TitleManager.getInstance().getTier()));

                    // lock the input while the round is settled
                    if(TitleManager.getInstance()
                                   .getTierState() == 2)
                    {
                        // In tier state 2 the amount is fixed, matching the collect branch that
                        // passes 0.
                        inputField.setFocusable(false);
                    }

                    confirmButton.setFocusable(true);
                }

                refreshBalance();
            }

            break;

            case 51023404:

                // clear the input
                inputField.setText("");

                // reset the bet text
                betLabel.setText(new StringBuffer().append(TitleManager.getInstance()
                                                                       .getBaseLevel())
                                                   .toString());

                // allow beginning a new game
                startButton.setFocusable(true);

                // disable collect and rebet
                confirmButton.setFocusable(false);
                rebetButton.setFocusable(false);

                break;

            case 51023405: {
                // The pair is used here without a null check, so it must be non-null and hold at
                // least one card. Only the last card is added, with no delay and without clearing
                // the tray.
                byte[][] rawCards = TitleManager.getInstance().getDataPair();

                // display the last card
                addCardAt(0, rawCards[0][rawCards[0].length - 1], rawCards[1][rawCards[1].length - 1]);

                confirmButton.setFocusable(false);
                rebetButton.setFocusable(false);

                // refresh balance
                refreshBalance();
            }

            break;

            case 51023406:
                // enable collect and rebet again
                confirmButton.setFocusable(true);
                rebetButton.setFocusable(true);

                // refresh balance
                refreshBalance();
                break;

            case 51023407:
                // Schedules every card again without clearing the tray first.
                showSettledRound();
                break;

            case 51023408:
                // update bet and cleanup anything previously there
                betLabel.setText(new StringBuffer().append(TitleManager.getInstance()
                                                                       .getBaseLevel())
                                                   .toString());
                winLabel.setText("");

                // allow beginning a new game
                startButton.setFocusable(true);

                // disable collect and rebet
                confirmButton.setFocusable(false);
                rebetButton.setFocusable(false);
                break;
        }

        // this event has been handled
        return true;
    }

    /**
     * Refreshes the balance label with the most recent amount.
     */
    void refreshBalance()
    {
        balanceLabel.setText(new StringBuffer().append(GameSession.getInstance()
                                                                  .getMainRole()
                                                                  .getSpeed5()).toString());
    }

    // formats an amount in hundredths as a decimal string
    private static String formatAmount(int count)
    {
        String out;

        // Zero or less gives "0". Otherwise 5 gives 0.05, 42 gives 0.42 and 1234 gives 12.34.
        if(count <= 0) out = "0";
        else
        {
            String amount = new StringBuffer().append(count).toString();
            int    length = amount.length();

            if(length <= 1) out = new StringBuffer("0.0").append(amount).toString();
            else if(length <= 2) out = new StringBuffer("0.").append(amount).toString();
            else
            {
                // All but the last two digits form the whole part.
                String base = amount.substring(0, length - 2);
                String part = amount.substring(length - 2, length);

                out = new StringBuffer(base).append(".").append(part).toString();
            }
        }

        return out;
    }

    private void addCardAt(int delay, byte suit, byte rank)
    {
        // define a task to add the card to the tray
        CardAction action = new CardAction(this, suit, rank);

        // Each card is its own task, and its delay counts from submission, so the cards of one
        // deal keep their spacing.
        StateHolder task   = new StateHolder(action, delay);

        // add to the task queue
        TaskQueue.getGameQueue().submit(task);
    }

    /**
     * Displays a message to the user after a delay.
     *
     * @param message the message to display.
     */
    private void showMessage(String message, boolean keepOpen)
    {
        // submit the display request to the queue (after a delay)
        MessageAction action = new MessageAction(this, keepOpen, message);

        // Every message waits queueDelay, which is 800, before its dialog opens.
        StateHolder m = new StateHolder(action, queueDelay);

        TaskQueue.getGameQueue().submit(m);
    }

    // reset the controls and schedule the current cards
    private void onTick()
    {
        // disable confirm
        confirmButton.setFocusable(false);
        rebetButton.setFocusable(false);

        // activate start
        startButton.setFocusable(true);

        // Unlike event 51023403, this locks the input and does not clear the tray.
        inputField.setFocusable(false);

        byte[][] rawCards = TitleManager.getInstance().getDataPair();

        if(rawCards != null)
        {
            /* display all the cards (asynchronously) */
            for(int dex = 0, length = rawCards[0].length; dex < length; dex++)
            {
                /* schedule each card to be added */
                addCardAt(dex * rowSpacing, rawCards[0][dex], rawCards[1][dex]);
            }
        }
    }

    // show the settled round with its prize amount
    private void showSettledRound()
    {
        // update bet and cleanup anything previously there
        betLabel.setText(new StringBuffer().append(TitleManager.getInstance().getLevel())
                                           .toString());

        // The bet shows getLevel here, while the reset paths show getBaseLevel.
        byte[][] rawCards = TitleManager.getInstance().getDataPair();

        if(rawCards != null)
        {
            /* display all the cards (asynchronously) */
            for(int dex = 0, length = rawCards[0].length; dex < length; dex++)
            {
                /* schedule each card to be added */
                addCardAt(dex * rowSpacing, rawCards[0][dex], rawCards[1][dex]);
            }

            // notify the player
            ItemTooltipHelper.sendChatMessage(Messages.translate("CardUI.27"));

            // disable the start button and enable collect and rebet
            startButton.setFocusable(false);
            confirmButton.setFocusable(true);
            rebetButton.setFocusable(true);

            // show prize amount
            winLabel.setText(formatAmount(TitleManager.getInstance().getTier()));
        }
    }

    // restore settings
    @Override
    public final void detach(Component2 parent)
    {
        // reset all parameters
        betLabel.setText("");

        // allow beginning a new game
        startButton.setFocusable(true);

        // disable collect and rebet
        confirmButton.setFocusable(false);
        rebetButton.setFocusable(false);

        // recover coin account
        refreshBalance();
        // Cleared so that a reopened panel starts with no recorded win.
        lastWin = 0;

        // listen for title events
        TitleManager.getInstance().addListener(this);

        // The listener is added and 1523 sent before the parent's detach runs.
        TitleManager.getInstance();

        // notify the server
        NetManager2.getInstance()
                   .newServerMessage(1523)
                   .enqueue();

        // inherit
        super.detach(parent);
    }
}
