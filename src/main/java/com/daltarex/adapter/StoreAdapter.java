/*
 * Lists stores, one JSON object per row, showing image, name, formatted distance and address. A
 * tap on a row passes that row's store object to the OnItemClickListener given to the constructor,
 * if one was given. Images load through xUtils rather than Glide.
 */
package com.daltarex.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.utils.JsonArrayAdapter;
import com.android.utils.ViewHolder;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.core.AppService;
import com.daltarex.listener.OnItemClickListener;

import org.json.JSONObject;
import org.xutils.x;

public class StoreAdapter extends JsonArrayAdapter {

    private BaseActivity mActivity;
    /**
     * May be null; taps are then ignored.
     */
    private OnItemClickListener mListener;

    public StoreAdapter(Activity context,OnItemClickListener listener) {
        super(context);
        // Requires a BaseActivity for thumbUrl.
        mActivity = (BaseActivity) context;
        this.mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView = mInflater.inflate(R.layout.adapter_store_cell, null);
        }
        ImageView storeImg = ViewHolder.get(convertView,R.id.store_img);
        TextView storeNameTv = ViewHolder.get(convertView,R.id.store_name_txt);
        TextView storeDistanceTv = ViewHolder.get(convertView,R.id.store_distance_txt);
        TextView storeAddressTv = ViewHolder.get(convertView,R.id.store_address_txt);

        final JSONObject each = (JSONObject) getItem(position);
        // Requests a thumbnail 80 pixels wide.
        x.image().bind(storeImg, mActivity.thumbUrl(each.optString("imgUrl"), "?imageView/2/w/80"));
        storeNameTv.setText(each.optString("name"));
        // optDouble returns NaN when "distance" is missing, and that value goes straight to the
        // formatter.
        storeDistanceTv.setText(AppService.fortmartDistance(each.optDouble("distance")));
        storeAddressTv.setText(each.optString("address"));

        // Set again on every bind, so a recycled row reports its current store rather than the one
        // it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!=null){
                    mListener.onItemClick(each);
                }
            }
        });
        return convertView;
    }
}
