/*
 * A dialog that collects a shipping number and a shipping company name and hands both strings to
 * the listener when OK is tapped. The context must be an AppT, whose showKb opens the soft
 * keyboard shortly after the dialog is created. Cancel closes without calling the listener. The
 * overridden dismiss hides the keyboard before closing, so the keyboard does not stay on screen
 * after either button.
 */
package com.daltarex.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.AppT;
import com.daltarex.R;

public class DialogExpressInput extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {

    private EditText shipNoEt, shipCompanyEt;
    private ExpressInputCallBackListener listener;
    private AppT activity;

    public DialogExpressInput(Context context, ExpressInputCallBackListener listener) {
        super(context, R.style.dialog);
        // The cast throws ClassCastException if the dialog is created from any context that is not
        // an AppT.
        this.activity = (AppT) context;
        this.listener = listener;

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.0f; // 设置背景昏暗度
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_express_input);
        findViewById(R.id.cancel_txt).setOnClickListener(this);
        findViewById(R.id.ok_txt).setOnClickListener(this);
        setOnKeyListener(this);
        shipNoEt = findViewById(R.id.input_et);
        shipCompanyEt = findViewById(R.id.input_1_et);
        // The keyboard request is posted on the dialog root with a 300 ms delay so it runs after
        // the dialog's views are laid out rather than during onCreate.
        findViewById(R.id.dialog_bg_layout).postDelayed(new Runnable() {
            @Override
            public void run() {
                // 显示软键盘
                activity.showKb();
            }
        }, 300);
    }

    public void onClick(View v) {
        // The condition holds only for ok_txt; both texts are passed as typed, possibly empty.
        if (v.getId() != R.id.cancel_txt && R.id.ok_txt == v.getId()) {
            if (listener != null) {
                listener.refreshExpress(shipNoEt.getText().toString(), shipCompanyEt.getText().toString());
            }
        }
        dismiss();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes the search and home keys so the dialog ignores them; other keys,
        // including back, fall through to normal handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return false;
    }

    @Override
    public void dismiss() {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        super.dismiss();
    }

    public interface ExpressInputCallBackListener {
        void refreshExpress(String shipNo, String shipCompany);
    }
}
