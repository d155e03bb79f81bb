/*
 * Shows a dialog with a title and one text field, then opens the keyboard once the dialog is on
 * screen. Ok passes the caller's flag and the typed text to the listener, and cancel passes
 * nothing. Either button dismisses the dialog. Dismissing always hides the keyboard first.
 */
package com.android.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.daltarex.R;

/**
 * One-field input dialog: a title, a text field and ok/cancel. Ok hands the text and the flag
 * back to the listener; cancel just closes.
 */
public class DialogInput extends Dialog implements View.OnClickListener {

    /**
     * Its input method service is used to show and hide the keyboard.
     */
    private Activity activity;
    private InputCallBackListener listener;
    private String title, hint, text;
    /**
     * flag is passed back with the text; singleLine is 1 for a one-line field, else multi-line.
     */
    private int flag, singleLine;
    private EditText inputEt;

    public DialogInput(Activity context, InputCallBackListener listener, String title, String hint,
                       int flag, int singleLine, String text) {
        // The window look comes from the app's dialog style.
        super(context, R.style.dialog);
        this.activity = context;
        this.listener = listener;
        this.title = title;
        this.hint = hint;
        this.flag = flag;
        this.singleLine = singleLine;
        this.text = text;

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The dim amount is 0 while the dim flag is set, so the screen behind is not darkened.
        lp.dimAmount = 0.0f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input);
        ((TextView) findViewById(R.id.title_txt)).setText(title);
        findViewById(R.id.cancel_txt).setOnClickListener(this);
        findViewById(R.id.ok_txt).setOnClickListener(this);
        inputEt = findViewById(R.id.input_et);
        // Only 1 gives a single-line field; any other value allows several lines.
        inputEt.setSingleLine(singleLine == 1);
        inputEt.setHint(hint);
        inputEt.setText(text);
        // Puts the cursor after the preset text.
        inputEt.setSelection(inputEt.length());
        inputEt.requestFocus();
        // The keyboard is asked for once the dialog is on screen.
        inputEt.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(inputEt, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
    }

    @Override
    public void onClick(View v) {
        // Ok with no listener only closes the dialog. The text is passed as typed, not trimmed.
        if (v.getId() == R.id.ok_txt && listener != null) {
            listener.refreshInput(flag, inputEt.getText().toString());
        }
        // Every click on either button closes the dialog.
        dismiss();
    }

    @Override
    public void dismiss() {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(inputEt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // The keyboard is hidden before super.dismiss removes the window that inputEt's token
        // belongs to.
        super.dismiss();
    }

    /**
     * Receives the flag given to the constructor, so one listener can tell several dialogs apart.
     */
    public interface InputCallBackListener {
        void refreshInput(int flag, String text);
    }
}
