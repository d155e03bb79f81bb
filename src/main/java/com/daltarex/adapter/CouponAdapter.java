/*
 * Renders the user's coupon rows from JSON, where each row holds its status and expiry date and
 * nests the coupon's details under "coupons". Once a pick listener is set, tapping a row selects
 * it, or clears the choice if it is already selected, and reports the result to the listener. The
 * selected row is compared by object identity with the adapter's own rows.
 */
package com.daltarex.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.utils.JsonArrayAdapter;
import com.android.utils.ViewHolder;
import com.daltarex.R;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CouponAdapter extends JsonArrayAdapter {

    private CouponPickListener mPickListener;
    /**
     * Compared with == against row objects, so only the same JSONObject instance as one of the
     * adapter's rows shows as selected; an equal copy does not.
     */
    private JSONObject selectedCoupon;

    public interface CouponPickListener {
        void onPicked(JSONObject data);
    }

    public CouponAdapter(Activity context) {
        super(context);
    }

    /**
     * A null listener turns picking off: no tick is shown and no click listener is set.
     */
    public void setSelectedCoupon(CouponPickListener listener, JSONObject cp) {
        this.selectedCoupon = cp;
        this.mPickListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_coupon_cell, null);
        }
        // init ui
        LinearLayout contentLayout = ViewHolder.get(convertView, R.id.coupon_content_layout);
        ImageView usedImg = ViewHolder.get(convertView, R.id.coupon_used_img);
        ImageView selectedImg = ViewHolder.get(convertView, R.id.coupon_selected_img);
        TextView typeTv = ViewHolder.get(convertView, R.id.coupon_category_txt);
        TextView dateTv = ViewHolder.get(convertView, R.id.coupon_date_txt);
        TextView usedStoreTv = ViewHolder.get(convertView, R.id.coupon_used_store_txt);
        TextView priceTv = ViewHolder.get(convertView, R.id.coupon_price_txt);
        TextView remarkTv = ViewHolder.get(convertView, R.id.coupon_remark_txt);
        // set values
        final JSONObject each = (JSONObject) getItem(position);
        // Type, value, remark and store come from the nested coupon, while status and expiry come
        // from the outer row.
        JSONObject coupon = each.optJSONObject("coupons");
        JSONObject store = coupon.optJSONObject("store");
        int status = each.optInt("status");
        int type = coupon.optInt("type");
        // Status 0 gets the red background and any other status gets the gray one. Only status 1
        // shows the used mark.
        contentLayout.setBackgroundResource(status == 0 ? R.mipmap.couponbg_red : R.mipmap.couponbg_gray);
        usedImg.setVisibility(status == 1 ? View.VISIBLE : View.GONE);
        typeTv.setText(coupon.optString("typeName"));
        // A coupon with no store shows an empty store name.
        usedStoreTv.setText(store == null ? "" : store.optString("name"));
        remarkTv.setText(coupon.optString("remark"));
        // couponType
        if (1 == type) {
            int couponType = coupon.optInt("couponType");
            if (couponType == 0) {// 现金
                priceTv.setText("¥" + coupon.optString("value"));
            } else {
                priceTv.setText("小时" + coupon.optString("value"));
            }
        } else {
            priceTv.setText("一份");
        }
        String expireDate = each.optString("expireDate");
        // Cleared first because cells are recycled; otherwise a row with no expiry would show the
        // previous row's date.
        dateTv.setText("");
        if (StringUtils.isNotBlank(expireDate)) {
            dateTv.setText("过期时间 " + expireDate);
        }
        selectedImg.setVisibility(View.GONE);
        if (mPickListener != null) {
            selectedImg.setVisibility(selectedCoupon == each ? View.VISIBLE : View.GONE);
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the selected row clears the choice and reports null. Tapping any
                    // other row selects it. The redraw then moves the tick to the new row.
                    if (selectedCoupon == each) {// remove select
                        selectedCoupon = null;
                        mPickListener.onPicked(null);
                    } else {
                        selectedCoupon = each;
                        mPickListener.onPicked(each);
                    }
                    notifyDataSetChanged();
                }
            });
        }

        return convertView;
    }

}
