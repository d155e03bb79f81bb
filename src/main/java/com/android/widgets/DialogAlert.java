/*
 * Shows a confirm/cancel dialog with an optional title and a message, sliding the content panel in
 * from the bottom on creation and out again when either button is pressed. onCreate sizes the
 * layout to the screen and wires both buttons to onClick. onClick plays the leave animation, and
 * only when it ends calls the matching AlertListener method and dismisses. The context must be an
 * Activity, because onCreate casts it to read the screen size.
 */
package com.android.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.utils.DeviceInfo;
import com.daltarex.R;

import org.apache.commons.lang.StringUtils;

/**
 * 自定义Alert
 */
public class DialogAlert extends Dialog implements View.OnClickListener {
    private Context context;
    private String title,content;
    private View contentView;
    private AlertListener listener;

    public DialogAlert(Context context, String content, AlertListener listener) {
        this(context, null, content, listener);
    }

    public DialogAlert(Context context, String title, String content, AlertListener listener) {
        super(context, R.style.dialog);
        this.context = context;
        this.title = title;
        this.content = content;
        this.listener = listener;

        // dimAmount is set to zero while FLAG_DIM_BEHIND is added, so the window keeps the dim
        // flag but dims nothing.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.0f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert);
        View rootView = findViewById(R.id.root_view);
        // The root view covers the screen width and the screen height minus the status bar,
        // centered.
        int width = DeviceInfo.getScreenWidth((Activity) context);
        int height = DeviceInfo.getScreenHeight((Activity) context) - DeviceInfo.getStatusBarHeight(context);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));

        contentView = findViewById(R.id.content_layout);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        contentView.setBackgroundResource(R.drawable.round_corner_shade_no_border_default_style);

        TextView titleTv = findViewById(R.id.title_txt);
        TextView contentTv = findViewById(R.id.content_txt);

        // The title is hidden by default and shown only when it is non-blank, so a null, empty or
        // whitespace title stays hidden.
        titleTv.setVisibility(View.GONE);
        if (StringUtils.isNotBlank(title)){
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(title);
        }
        contentTv.setText(content);
        Button confirmBtn = findViewById(R.id.confirm_btn);
        Button cancelBtn = findViewById(R.id.cancel_btn);
        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        contentView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.option_entry_from_bottom));
    }

    @Override
    public void onClick(final View v) {
        // The callback and dismiss wait for the leave animation, so the listener fires only after
        // the panel has slid out.
        final Animation leaveAnimation = AnimationUtils.loadAnimation(context, R.anim.option_leave_from_bottom);
        contentView.startAnimation(leaveAnimation);
        leaveAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // v is captured from the click, so the button that started this animation decides
                // which callback runs; with a null listener the dialog just dismisses.
                if (v.getId() ==  R.id.confirm_btn){
                    if (listener != null){
                        listener.onConfrim();
                    }
                }
                if (v.getId() ==  R.id.cancel_btn){
                    if (listener != null){
                        listener.onCancel();
                    }
                }

                DialogAlert.this.dismiss();
            }
        });

    }

    public interface AlertListener{
        void onConfrim();
        void onCancel();
    }
}
