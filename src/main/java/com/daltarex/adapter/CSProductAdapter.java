/*
 * Shows the products of one section from a JSON array, with each row's amount taken from the
 * activity's food cart. Plus and minus taps change that cart for this adapter's store and then ask
 * the activity to redraw its cart. A tap on a product image opens the image viewer with that
 * image's URL. setup supplies the single section's title and rows together, and a blank title
 * means zero sections.
 */
package com.daltarex.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.utils.AppUtil;
import com.android.utils.ViewHolder;
import com.android.widgets.sectionlist.SectionedBaseAdapter;
import com.daltarex.R;
import com.daltarex.activity.cs.CSListActivity;
import com.daltarex.activity.other.ImageViewerActivity;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.x;

public class CSProductAdapter extends SectionedBaseAdapter<JSONObject> implements View.OnClickListener {

    private CSListActivity mActivity;
    private JSONArray datas;
    private String sectionName;
    /**
     * Passed to the cart with every add, so that each item records the store it came from.
     */
    private long storeId;

    public CSProductAdapter(CSListActivity context, long storeId) {
        super(context);
        mActivity = context;
        this.storeId = storeId;
    }

    /**
     * Replaces the title and the rows together and redraws. The array is kept as given, with no
     * copy.
     */
    public void setup(String sectionName, JSONArray datas) {
        this.sectionName = sectionName;
        this.datas = datas;
        this.notifyDataSetChanged();
    }

    @Override
    public ViewGroup getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.adapter_section_view, null);
        }
        TextView nameTv = ViewHolder.get(convertView, R.id.section_name_txt);
        nameTv.setText(sectionName);
        return (ViewGroup) convertView;
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.adapter_shop_product_cell, null);
        }
        ImageView productImg = ViewHolder.get(convertView, R.id.product_img);
        TextView nameTv = ViewHolder.get(convertView, R.id.product_name_tv);
        TextView priceTv = ViewHolder.get(convertView, R.id.product_price_txt);
        TextView cartCountTv = ViewHolder.get(convertView, R.id.product_addcart_num_tv);
        ImageView minusBtn = ViewHolder.get(convertView, R.id.product_addcart_minus_btn);
        ImageView plusBtn = ViewHolder.get(convertView, R.id.product_addcart_plus_btn);
        // The section index is ignored, and position indexes straight into datas.
        JSONObject each = getItem(section, position);

        x.image().bind(productImg, mActivity.thumbUrl(each.optString("imgUrl"), "?imageView/2/h/90"));

        nameTv.setText(each.optString("name"));
        // A row with isCoupon equal to 1 shows a fixed label in place of its price.
        if (each.optInt("isCoupon") == 1) {
            priceTv.setText("优惠券商品");
        } else {
            priceTv.setText("¥" + each.optString("price"));
        }

        // A count of 0 hides the minus button and clears the count text. For example, a count of 2
        // shows "2" and the minus button.
        int amount = mActivity.foodCart.amountForProductId(each.optLong("id"));
        if (amount > 0) {
            minusBtn.setVisibility(View.VISIBLE);
            cartCountTv.setText(String.valueOf(amount));
        } else {
            minusBtn.setVisibility(View.GONE);
            cartCountTv.setText("");
        }

        // The image tag holds the URL string. The button tags hold the product id boxed as a Long,
        // which onClick unboxes.
        productImg.setTag(each.optString("imgUrl"));
        productImg.setOnClickListener(this);
        minusBtn.setOnClickListener(this);
        plusBtn.setOnClickListener(this);
        minusBtn.setTag(each.optLong("id"));
        plusBtn.setTag(each.optLong("id"));
        return convertView;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return 0;
    }

    @Override
    public JSONObject getItem(int section, int position) {
        return datas == null ? null : datas.optJSONObject(position);
    }

    @Override
    public long getItemId(int section, int position) {
        return 0;
    }

    @Override
    public int getSectionCount() {
        // The count is 1 only while sectionName has non-blank text.
        return StringUtils.isNotBlank(sectionName) ? 1 : 0;
    }

    @Override
    public int getCountForSection(int section) {
        return AppUtil.isNull(datas) ? 0 : datas.length();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.product_img) {
            mActivity.open(ImageViewerActivity.class, "IMAGE_URLS", v.getTag().toString());
        } else {
            // Any view other than the image carries a Long tag, so this cast relies on only the
            // image and the two cart buttons using this listener.
            long productId = (Long) v.getTag();
            if (v.getId() == R.id.product_addcart_minus_btn) {
                mActivity.foodCart.removeItem(productId);
            } else if (v.getId() == R.id.product_addcart_plus_btn) {
                mActivity.foodCart.addItem(storeId, productId);
            }
            // Runs after a tap on either cart button, so the activity's cart display follows each
            // change.
            mActivity.updateCartUI();
        }
    }

}
