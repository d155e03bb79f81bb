/*
 * A bottom-sliding popup that turns a comma-separated string of phone numbers into one button per
 * number. Tapping a number passes it, stored as the button's tag, to the PhoneBackListener. Every
 * click closes the popup, and releasing a touch above the panel also closes it through
 * setOutClose.
 */
package com.daltarex.activity.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.android.utils.ViewHolder;
import com.daltarex.R;

import org.apache.commons.lang.StringUtils;

/**
 * 电话薄弹出层
 *
 */
public class PhonesAlert extends PopupWindow implements View.OnClickListener {

    private View view;
    private PhoneBackListener listener;

    public PhonesAlert(Context context, PhoneBackListener listener, String phones) {
        super(context);
        this.listener = listener;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.popup_phones, null);
        setContentView(view);
        setOutClose();

        view.findViewById(R.id.item_popupwindows_cancel).setOnClickListener(this);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
        ColorDrawable dw = new ColorDrawable(0xb0000000);// 设置背景色
        setBackgroundDrawable(dw);

        LinearLayout mLayout = view.findViewById(R.id.pop_content_layout);
        // Clears any children the layout file placed in the container so only the generated
        // buttons remain.
        mLayout.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(context);

        // A null or blank string leaves phoneDatas null, so no buttons are added. Parts are not
        // trimmed: "123, 456" gives "123" and " 456".
        String[] phoneDatas = null;
        if (StringUtils.isNotBlank(phones)) {
            phoneDatas = phones.split(",");
        }
        for (int i = 0; phoneDatas != null && i < phoneDatas.length; i++) {
            String each = phoneDatas[i];
            View cell = mInflater.inflate(R.layout.popup_list_cell, null);
            Button btn = ViewHolder.get(cell, R.id.btn);
            btn.setText(each);
            // The tag both carries the number and marks the view as a phone button for onClick.
            btn.setTag(each);
            btn.setOnClickListener(this);
            mLayout.addView(cell);
        }
    }

    /**
     * Same outside-tap rule as the other bottom popups: a touch released above the top of
     * pop_layout dismisses, and every touch on the root is consumed.
     */
    protected void setOutClose() {
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int height = view.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.item_popupwindows_cancel) {
            // Views without a tag, such as the cancel button, never reach the listener.
            if (listener != null && v.getTag() != null) {
                listener.callBack(v.getTag().toString());
            }
        }
        dismiss();
    }


    public interface PhoneBackListener {
        void callBack(String phone);
    }
}
