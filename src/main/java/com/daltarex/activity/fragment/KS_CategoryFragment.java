/*
 * Shows a two-pane mall category browser. The left list holds the top-level categories read from
 * the activity's base data under "mallProductCategory". The right list shows the "childs" array of
 * whichever top-level entry is selected. Both panes use one inner adapter class, switched by a
 * type flag, and that class reads the shared currentCategory field to highlight the selection.
 * Tapping a top-level row stores it, refills the right pane and redraws the left; tapping a
 * sub-category opens the product list screen with that category object.
 */
package com.daltarex.activity.fragment;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.utils.AppUtil;
import com.android.utils.JsonArrayAdapter;
import com.android.utils.ViewHolder;
import com.daltarex.R;
import com.daltarex.activity.mall.KS_ProductListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_mall_category)
public class KS_CategoryFragment extends BaseFragment {

    @ViewInject(R.id.mall_category_listview)
    private ListView mCategoryListView;
    @ViewInject(R.id.mall_category_children_listview)
    private ListView mSubListView;

    private CategoryAdapter mCategoryAdapter, mSubAdapter;
    private JSONObject currentCategory;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCategoryAdapter = new CategoryAdapter(mActivity, 0);
        mCategoryAdapter.fillNewData(mActivity.getDatasFromBaseData("mallProductCategory"));
        mSubAdapter = new CategoryAdapter(mActivity, 1);

        mCategoryListView.setAdapter(mCategoryAdapter);
        mSubListView.setAdapter(mSubAdapter);

        // Selects the first category only when nothing is selected yet and data exists. With an
        // empty list currentCategory stays null, and the right pane stays empty because
        // updateSubCategory then does nothing.
        if (currentCategory == null && mCategoryAdapter.getCount() > 0) {
            currentCategory = (JSONObject) mCategoryAdapter.getItem(0);
            mCategoryAdapter.notifyDataSetChanged();
        }
        updateSubCategory();
    }

    private void updateSubCategory() {
        if (currentCategory != null) {
            // optJSONArray returns null when the key is absent or is not an array, so fillNewData
            // may receive null here.
            JSONArray datas = currentCategory.optJSONArray("childs");
            mSubAdapter.fillNewData(datas);
        }
    }

    private class CategoryAdapter extends JsonArrayAdapter {

        /**
         * A type of 0 builds highlighted top-level rows; any other value builds plain sub-category
         * rows whose root view is the TextView itself.
         */
        private int type;
        private final ColorStateList black, white;
        private final int padding;

        public CategoryAdapter(Activity context, int type) {
            super(context);
            black = AppUtil.getColorStateList(R.color.black);
            white = AppUtil.getColorStateList(R.color.white);
            padding = (int) getResources().getDimension(R.dimen.common_3);
            this.type = type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                if (type == 0) {
                    convertView = mInflater.inflate(R.layout.adapter_mall_product_category, null);
                } else {
                    convertView = mInflater.inflate(R.layout.adapter_mall_product_category_sub, null);
                }
            }
            final JSONObject each = (JSONObject) getItem(position);

            if (type == 0) {
                final TextView categoryBtn = ViewHolder.get(convertView, R.id.category_btn);
                categoryBtn.setText(each.optString("name"));
                // The highlight test compares object references, so it matches only the exact
                // JSONObject instance held by this adapter, not an equal copy.
                categoryBtn.setTextColor(each == currentCategory ? white : black);
                categoryBtn.setBackgroundResource(currentCategory == each ? R.drawable.round_corner_shade_pink_style : 0);
                // The horizontal padding comes from the common_3 dimension converted to pixels,
                // and the vertical padding is a fixed 5 px. It is reapplied on every bind.
                categoryBtn.setPadding(padding, 5, padding, 5);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentCategory = each;
                        updateSubCategory();
                        // The redraw is needed so the row that was highlighted before loses its
                        // pink background and white text.
                        notifyDataSetChanged();
                    }
                });
            } else {
                // The sub-category layout's root must be a TextView, or this cast fails.
                TextView nameTv = (TextView) convertView;
                nameTv.setText(each.optString("name"));
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.open(KS_ProductListActivity.class, "category", each);
                    }
                });
            }
            return convertView;
        }
    }
}
