/*
 * A bottom-sliding popup with a single wheel that lists the JSON objects in datas, each shown by
 * the string under showKey. The wheel starts on the item whose showKey value matches selectedData.
 * Tapping finish reports the wheel's current item, and tapping an item reports it and closes 200
 * ms later. Cancel and a touch released above the panel close without reporting. The listener
 * receives the element of datas at the chosen index.
 */
package com.daltarex.activity.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.utils.AppUtil;
import com.android.widgets.wheel.OnWheelClickedListener;
import com.android.widgets.wheel.WheelView;
import com.android.widgets.wheel.adapters.AbstractWheelTextAdapter;
import com.daltarex.R;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类型选择
 *
 */
public class WheelViewPicker extends PopupWindow implements View.OnClickListener {

    private View view;
    private JSONArray datas;
    private JSONObject selectedData;
    private WheelView mWheel;
    private WheelAdapter mAdapter;
    private WheelChangedListener changedListener;
    /**
     * showKey is used both for each row's text and for matching selectedData against the items.
     */
    private String showKey, title;

    public WheelViewPicker(Activity context, WheelChangedListener changedListener, String title, JSONArray datas,
                           JSONObject selectedData, String showKey) {
        super(context);

        this.changedListener = changedListener;
        this.datas = datas;
        this.showKey = showKey;
        this.selectedData = selectedData;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.popup_wheel_view_one, null);

        view.findViewById(R.id.finish_btn).setOnClickListener(this);
        view.findViewById(R.id.cancel_btn).setOnClickListener(this);
        TextView titleTv = view.findViewById(R.id.title_txt);
        titleTv.setText(StringUtils.isNotBlank(title) ? title : "");

        // Runs before setContentView, which works because it only looks up views inside the
        // already inflated view.
        initDateWheelView(context);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
        ColorDrawable dw = new ColorDrawable(0xb0000000);// 设置背景色
        setBackgroundDrawable(dw);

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
        if (v.getId() == R.id.finish_btn) {
            // With an empty datas, optJSONObject returns null for the index, so the listener can
            // receive null.
            changed(mWheel.getCurrentItem());
            dismiss();
        } else if (v.getId() == R.id.cancel_btn) {
            dismiss();
        }
    }

    protected void initDateWheelView(Activity activity) {
        mWheel = view.findViewById(R.id.wheelview);
        mAdapter = new WheelAdapter(activity);
        // Example: datas [{name:A},{name:B}], showKey "name", selected {name:B} gives index 1; no
        // match or null selection gives 0.
        int currentIndex = mAdapter.getIndexOfItem(selectedData);
        mWheel.setViewAdapter(mAdapter);
        mWheel.setCurrentItem(currentIndex);
        mWheel.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(WheelView wheel, int itemIndex) {
                // Moves the wheel to the tapped row first so the selection is visible during the
                // 200 ms delay before the popup closes.
                mWheel.setCurrentItem(itemIndex);
                changed(itemIndex);
                mWheel.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 200);
            }
        });
    }

    /**
     * A null changedListener makes selection a no-op apart from closing the popup.
     */
    private void changed(int index) {
        if (changedListener != null) {
            changedListener.dataChanged(datas.optJSONObject(index));
        }
    }

    private class WheelAdapter extends AbstractWheelTextAdapter {

        protected WheelAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            TextView mTxt = new TextView(context);
            mTxt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mTxt.setTextColor(AppUtil.getColorStateList(R.color.black));
            mTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mTxt.setGravity(Gravity.CENTER);
            mTxt.setText(getItemText(index));
            mTxt.getPaint().setFakeBoldText(true);
            return mTxt;
        }

        @Override
        public int getItemsCount() {
            // A null datas gives an empty wheel.
            return WheelViewPicker.this.datas == null ? 0 : WheelViewPicker.this.datas.length();
        }

        @Override
        protected CharSequence getItemText(int index) {
            String s = "";
            // Out-of-range indexes and null entries show as empty text instead of throwing.
            if (WheelViewPicker.this.datas != null && WheelViewPicker.this.datas.length() > index) {
                JSONObject data = WheelViewPicker.this.datas.optJSONObject(index);
                s = data == null ? "" : data.optString(showKey);
            }
            return s;
        }

        /**
         * Linear scan that returns the first index whose showKey string equals the selection's.
         * optString gives "" for a missing key, so a selection without that key matches the first
         * item that also lacks it.
         */
        public int getIndexOfItem(JSONObject selectedData) {
            if (selectedData != null) {
                for (int i = 0; WheelViewPicker.this.datas != null && i < WheelViewPicker.this.datas.length(); i++) {
                    JSONObject each = WheelViewPicker.this.datas.optJSONObject(i);
                    if (StringUtils.equals(selectedData.optString(showKey), each.optString(showKey))) {
                        return i;
                    }
                }
                return 0;
            } else {
                return 0;
            }
        }
    }

    public interface WheelChangedListener {
        /**
         * Called from changed with the JSONObject at the chosen wheel index.
         */
        void dataChanged(JSONObject item);
    }
}
