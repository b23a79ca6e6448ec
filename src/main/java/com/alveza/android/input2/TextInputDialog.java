/*
 * Replaces multi-tap text entry with a full-screen Android Dialog of EditText views. show installs
 * an instance as the MultiTapTextField handler. handle then collects the focused field and the
 * editable fields after it, records the tapped one, and starts a DialogThread, returning false
 * while a dialog is already shown. buildDialog creates one EditText per entry plus submit and
 * cancel buttons. submit copies each EditText back into its entry by index, while discard only
 * drops the selection. Static accessors expose the shown flag, the looper and the dialog to
 * package code.
 */
package com.alveza.android.input2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alveza.android.UEActivity;
import com.alveza.messages.Messages;
import com.alveza.ui.Component2;
import com.alveza.ui.ModeManager;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.TextFieldHandler;
import com.alveza.util.ArrayBackedList;

public final class TextInputDialog extends TextFieldHandler implements DialogInterface.OnCancelListener {

    /**
     * The field that opened the dialog; buildLayout gives its EditText the initial focus.
     */
    private MultiTapTextField selected;
    /**
     * Parallel to entries: fields[i] edits entries[i].
     */
    private EditText[] fields;
    MultiTapTextField[] entries;
    private EditText focusedField;
    /**
     * Set by handle to block re-entry; only resetShown clears it again.
     */
    private boolean shown;

    private Dialog dialog;

    private Button submitButton;
    private Button cancelButton;

    private Looper looper;

    public static void show() {
        MultiTapTextField.setHandler(new TextInputDialog());
    }

    static void resetShown(TextInputDialog owner) {
        owner.shown = false;
    }

    static void setLooper(TextInputDialog owner, Looper looper) {
        owner.looper = looper;
    }

    static Dialog getDialog(TextInputDialog owner) {
        return owner.dialog;
    }

    static void hideKeyboard(TextInputDialog owner) {
        InputMethodManager imm = (InputMethodManager) UEActivity.getInstance().getSystemService("input_method");

        // find the view that currently receives input
        View target = null;
        // owner.fields must already have been built by buildLayout, or this loop throws.
        for (int i = 0; i < owner.fields.length; i++) {
            EditText et = owner.fields[i];
            if (et.isInputMethodTarget()) {
                target = et;
                break;
            }
        }
        // The buttons are checked after the fields, so a button that is the input-method target
        // overrides an EditText; if there is no target, the keyboard is left alone.
        if (owner.submitButton != null && owner.submitButton.isInputMethodTarget())
            target = owner.submitButton;
        if (owner.cancelButton != null && owner.cancelButton.isInputMethodTarget())
            target = owner.cancelButton;

        // HIDE_IMPLICIT_ONLY hides the keyboard only if the user did not open it explicitly.
        if (target != null)
            imm.hideSoftInputFromWindow(target.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    static Looper getLooper(TextInputDialog owner) {
        return owner.looper;
    }

    /*
     * Internal
     */
    private static MultiTapTextField[] findCandidates() {
        // Returns null when the focused component is not an editable MultiTapTextField or when
        // anything throws. Otherwise it returns the qualifying fields in container order, starting
        // at the focused one.
        try {
            Component2 comp = ModeManager.getFocusedComponent();
            if (!(comp instanceof MultiTapTextField)) {
                // the focused component is not a MultiTapTextField
                return null;
            }

            MultiTapTextField cf = (MultiTapTextField) comp;
            if (!cf.isEditable()) {
                // we want active text fields only
                return null;
            }

            // find valid candidates
            ArrayBackedList candidates = new ArrayBackedList();
            Component2[] children = ModeManager.getRootContainer().getChildrenOfType(MultiTapTextField.class);
            for (int i=0; i < children.length; i++) {
                MultiTapTextField candidate = (MultiTapTextField) children[i];
                if (
                    candidate.isEditable() &&
                    candidate.isActive() &&
                    candidate.isFocusable() &&
                    candidate.isShowing()
                )
                    candidates.addLast(candidate);
            }

            // include only fields from current position up to last
            for (int i = candidates.indexOf(cf); i-- > 0;)
                candidates.removeAt(0);

            // The loop above removed the first indexOf(cf) candidates: with cf at index 2, two
            // removals leave cf first. If cf is absent, indexOf gives -1 and nothing is removed.
            MultiTapTextField[] fields = new MultiTapTextField[candidates.size()];
            try {
                candidates.toArray(fields);
                return fields;
            } catch (Exception e) {
                return fields;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private void clearSelection() {
        entries = null;
        selected = null;
    }

    private View buildLayout() {
        // layout the text fields
        focusedField = null;
        LinearLayout main = new LinearLayout(UEActivity.getInstance());
        main.setOrientation(LinearLayout.VERTICAL);
        fields = new EditText[entries.length];
        for (int i=0; i < entries.length; i++) {
            MultiTapTextField entry = entries[i];

            EditText et = new EditText(UEActivity.getInstance());
            et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            fields[i] = et;

            // Masked entries get the password variation, so their characters are hidden while
            // typing.
            if (entry.isMasked())
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            else
                et.setInputType(InputType.TYPE_CLASS_TEXT);
            et.setText(entry.getText());

            String desc = entry.getDescription();
            if (desc != null) {
                TextView descW = new TextView(UEActivity.getInstance());
                descW.setText(desc);
                main.addView(descW);
            }

            main.addView(et);

            if (entry == selected)
                focusedField = et;

        } // for

        // handle always leaves at least one entry, which fields[0] relies on.
        if (focusedField == null) // default to the first one
            focusedField = fields[0];

        // create a scrollable view for these
        ScrollView sv = new ScrollView(UEActivity.getInstance());
        sv.addView(main);
        return sv;
    }

    /*
     * Overriden from TextFieldHandler
     */
    @Override
    public final boolean handle(MultiTapTextField tf) {
        // While a dialog is up, further calls return false and change nothing.
        if (!shown) {
            shown = true;
            entries = findCandidates();
            if (
                entries == null ||
                entries.length == 0
            ) {
                // no candidates, use the current one
                entries = new MultiTapTextField[1];
                entries[0] = tf;
            } else {
                // make sure the initiating field is among the candidates
                boolean okay = false;
                // This is an identity check. If the tapped field is missing from the collected
                // list, the dialog falls back to editing that field alone.
                for (int i=0; i < entries.length; i++)
                    if (entries[i] == tf) {
                        okay = true;
                        break;
                    }

                if (!okay) {
                    entries = new MultiTapTextField[1];
                    entries[0] = tf;
                }
            }

            // everything is prepared
            selected = tf;
            // The dialog is built on a separate thread, and buildDialog prepares a Looper for
            // whichever thread it runs on.
            new DialogThread(this).start();
            return true;
        } else
            return false;
    }

    @Override
    public final MultiTapTextField getTextField() {
        MultiTapTextField mtf = new MultiTapTextField();
        mtf.keyMask &= ~0x8000L;
        mtf.setEditable(false);
        return mtf;
    }

    /*
     * internal
     */
    protected final void buildDialog() {
        // Looper.prepare throws if the calling thread already has a Looper, so buildDialog can run
        // only once per thread.
        Looper.prepare();
        dialog = new Dialog(UEActivity.getInstance(), android.R.style.Theme_NoTitleBar_Fullscreen);
        // A translucent black background keeps the screen behind the fields partly visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xbb000000));

        // layout
        final View tv = buildLayout();
        final LinearLayout ll = new LinearLayout(UEActivity.getInstance());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(tv);
        
        // buttons
        final LinearLayout dialogButtons = new LinearLayout(UEActivity.getInstance());
        dialogButtons.setOrientation(LinearLayout.HORIZONTAL);
        dialogButtons.setGravity(Gravity.CENTER);
        // submit button
        submitButton = new Button(UEActivity.getInstance());
        submitButton.setText(Messages.translate("UEAndroidTextFieldInputHandle2.0"));
        submitButton.setOnClickListener(new SubmitListener(this));
        dialogButtons.addView(submitButton);

        // cancel button
        cancelButton = new Button(UEActivity.getInstance());
        cancelButton.setText(Messages.translate("UEAndroidTextFieldInputHandle2.1"));
        cancelButton.setOnClickListener(new CancelListener(this));
        dialogButtons.addView(cancelButton);
        ll.addView(dialogButtons);
        dialog.setContentView(ll);
        // Focus is requested only after setContentView has attached the fields to the dialog.
        focusedField.requestFocus();
        dialog.setOnDismissListener(new DismissListener(this));

        // set the default action --- cancel
        dialog.setOnCancelListener(new CancelResetListener(this));
    }

    /*
     * internal
     */
    protected final void discard() { // cancel
        // Only the references are dropped; the MultiTapTextFields keep their original text.
        clearSelection();
    }


    /*
     * internal
     */
    protected final void submit() { // OK
        // everything is done. apply modifications
        for (int i=0; i < entries.length; i++) {
            // The shared index pairs each EditText with the entry it was built from. Because
            // clearSelection sets entries to null, this loop must run before it.
            entries[i].setText(fields[i].getText().toString());
            entries[i].requestRepaint();
        }
        clearSelection();
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
