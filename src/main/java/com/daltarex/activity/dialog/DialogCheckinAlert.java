/*
 * A simple confirmation dialog that shows a caller-supplied title and a confirm button. Pressing
 * confirm calls the listener's onConfrim, and every click on a view wired to this listener closes
 * the dialog.
 */
package com.daltarex.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.daltarex.R;

public class DialogCheckinAlert extends Dialog implements View.OnClickListener {

    private Context context;
    private String title;
    private CheckinListener listener;

    public DialogCheckinAlert(Context context, String title, CheckinListener listener) {
        super(context, R.style.dialog);
        this.context = context;
        this.title = title;
        this.listener = listener;

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // FLAG_DIM_BEHIND is added, but with a dim amount of 0 the content behind the dialog is
        // not visibly darkened.
        lp.dimAmount = 0.0f; // 设置背景昏暗度
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_checkin);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        TextView titleTv = findViewById(R.id.title_txt);
        // The title is only applied here when the dialog is first created, so it must be passed in
        // through the constructor.
        titleTv.setText(title);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.confirm_btn) {
            if (listener != null) {
                listener.onConfrim();
            }
        }
        // Reached for every click, so confirm both notifies and closes.
        dismiss();
    }

    public interface CheckinListener {
        void onConfrim();
    }
}
