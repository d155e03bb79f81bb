/*
 * A bottom-sliding popup that lets the user pick a map app for navigation. The two app buttons
 * report a NaviType to the listener, and cancel only closes. Every button click dismisses the
 * popup, as does releasing a touch above the panel, handled by setOutClose.
 */
package com.daltarex.activity.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.daltarex.R;

/**
 * 地图导航方式选择弹出层
 *
 */
public class MapNaviTypeAlert extends PopupWindow implements View.OnClickListener {

    private View view;
    private NaviTypeListener listener;

    public MapNaviTypeAlert(Context context, NaviTypeListener listener) {
        super(context);
        this.listener = listener;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.popup_map_navi, null);
        setContentView(view);
        // Needs view to be inflated first, because the touch listener is attached to it.
        setOutClose();

        view.findViewById(R.id.item_popupwindows_cancel).setOnClickListener(this);
        view.findViewById(R.id.amap_navi_btn).setOnClickListener(this);
        view.findViewById(R.id.baidu_navi_btn).setOnClickListener(this);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
        ColorDrawable dw = new ColorDrawable(0xb0000000);// 设置背景色
        setBackgroundDrawable(dw);
    }

    /**
     * Closes when a touch is released above the top edge of pop_layout, the visible panel.
     * Example: with the panel top at 800 px, lifting the finger at y 500 dismisses, while at y 900
     * it does not. Returning true consumes every touch that reaches the root.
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
        // Only the two known button ids call the listener; with a null listener the popup still
        // closes.
        if (v.getId() != R.id.item_popupwindows_cancel) {
            if (listener != null) {
                if (v.getId() == R.id.amap_navi_btn) {
                    listener.onSelected(NaviType.AMap);
                }

                if (v.getId() == R.id.baidu_navi_btn) {
                    listener.onSelected(NaviType.Baidu);
                }
            }
        }
        dismiss();
    }


    public enum NaviType {

        /**
         * Baidu maps to baidu_navi_btn and AMap to amap_navi_btn in onClick.
         */
        Baidu, AMap,

    }

    public interface NaviTypeListener {
        void onSelected(NaviType type);
    }
}
