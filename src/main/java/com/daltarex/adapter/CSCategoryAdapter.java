/*
 * List adapter for category names that tracks one selected category and marks it with a visible
 * line in its row. Selection is set either by the caller through setSelectedCategory or by a row
 * tap. A tap also forwards the category to the optional listener, and both paths redraw the list.
 */
package com.daltarex.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.utils.JsonArrayAdapter;
import com.android.utils.ViewHolder;
import com.daltarex.R;
import com.daltarex.listener.OnItemClickListener;

import org.json.JSONObject;

public class CSCategoryAdapter extends JsonArrayAdapter {

    private OnItemClickListener mListener;
    private JSONObject selectedCategory;

    public CSCategoryAdapter(Activity context, OnItemClickListener mListener) {
        super(context);
        this.mListener = mListener;
    }

    public void setSelectedCategory(JSONObject selectedCategory) {
        this.selectedCategory = selectedCategory;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) convertView = mInflater.inflate(R.layout.adapter_shop_product_category_cell, null);

        View selectedLine = ViewHolder.get(convertView, R.id.categoroy_selected_line);
        TextView nameTv = ViewHolder.get(convertView, R.id.category_name_txt);

        final JSONObject each = (JSONObject) getItem(position);
        // Selection is compared by reference, not by content, so a selected object must be the
        // same instance the list holds or no row shows the line; INVISIBLE keeps the line's space,
        // so the names do not shift.
        selectedLine.setVisibility(selectedCategory == each ? View.VISIBLE : View.INVISIBLE);
        nameTv.setText(each.optString("name"));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is stored before the listener is told and the list is redrawn, so
                // after the refresh the tapped row shows the line.
                selectedCategory = each;
                if(mListener != null) mListener.onItemClick(each);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }
}
