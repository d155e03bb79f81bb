/*
 * Shows a product list two products per row: getView binds the left and right halves of one row
 * from consecutive entries of the adapter's JSON array, and fillProductCell fills or hides one
 * half. Each half opens the product detail screen when tapped. Its add-to-cart button routes to
 * the adapter's own onClick, which reads the product stored in the button's tag and adds that
 * product's id to the application-wide cart. The thumbnail width is computed once in the
 * constructor and shared by every cell.
 */
package com.daltarex.adapter;

import android.app.Activity;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.utils.AppUtil;
import com.android.utils.DeviceInfo;
import com.android.utils.JsonArrayAdapter;
import com.android.utils.ViewHolder;
import com.bumptech.glide.Glide;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.mall.KS_ProductDetailActivity;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MallProductAdapter extends JsonArrayAdapter implements View.OnClickListener {

    /**
     * Cast from the constructor's Activity, so the adapter must be created with a BaseActivity; it
     * supplies thumbUrl and open.
     */
    private BaseActivity mActivity;
    /**
     * Pixel width requested from the image service for every product thumbnail.
     */
    private int imgWidth;

    public MallProductAdapter(Activity context) {
        super(context);
        mActivity = (BaseActivity) context;

        // Screen width minus two common_8 and two common_3 dimensions; with a 1080px screen,
        // common_8 = 24px and common_3 = 9px, this gives 1080 - 48 - 18 = 1014.
        imgWidth = (int) (DeviceInfo.getScreenWidth(mActivity) - mActivity.getResources().getDimension(R.dimen.common_8) * 2 - mActivity.getResources().getDimension(R.dimen.common_3) * 2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView = mInflater.inflate(R.layout.adapter_mall_product_list_cell, null);
        }

        LinearLayout leftLayout = ViewHolder.get(convertView,R.id.product_left_layout);
        ImageView leftImg = ViewHolder.get(convertView,R.id.product_left_img);
        TextView leftInfoTv = ViewHolder.get(convertView,R.id.product_left_info_txt);
        TextView leftPriceTv = ViewHolder.get(convertView,R.id.product_left_price_txt);
        TextView leftRawPriceTv = ViewHolder.get(convertView,R.id.product_left_raw_price_txt);
        ImageView leftAddCartBtn = ViewHolder.get(convertView,R.id.product_left_addcart_img);


        LinearLayout rightLayout = ViewHolder.get(convertView,R.id.product_right_layout);
        ImageView rightImg = ViewHolder.get(convertView,R.id.product_right_img);
        TextView rightInfoTv = ViewHolder.get(convertView,R.id.product_right_info_txt);
        TextView rightPriceTv = ViewHolder.get(convertView,R.id.product_right_price_txt);
        TextView rightRawPriceTv = ViewHolder.get(convertView,R.id.product_right_raw_price_txt);
        ImageView rightAdCartBtn = ViewHolder.get(convertView,R.id.product_right_addcart_img);

        // Row position maps to two data indices: row 3 shows products 6 and 7.
        fillProductCell(position*2,leftLayout,leftImg,leftInfoTv,leftPriceTv,leftRawPriceTv,leftAddCartBtn);
        fillProductCell(position*2+1,rightLayout,rightImg,rightInfoTv,rightPriceTv,rightRawPriceTv,rightAdCartBtn);
        return convertView;
    }

    /**
     * When position is past the end of the data, the half is hidden. Otherwise every view in it is
     * rebound, so no value from a recycled row survives.
     */
    public void fillProductCell(int position,LinearLayout layout,ImageView productImg,TextView infoTv,TextView priceTv,TextView rawPriceTv,ImageView addCartBtn){
        // Reset first, because a recycled row may have had this half hidden for a shorter last
        // row.
        layout.setVisibility(View.VISIBLE);
        if(this.getDatas().length()<=position){
            layout.setVisibility(View.GONE);
        }else{
            final JSONObject each = getDatas().optJSONObject(position);

            JSONArray images = each.optJSONArray("images");
            if(!AppUtil.isNull(images)){
                // The product's first image is the one shown.
                JSONObject firstImg = images.optJSONObject(0);
                Glide.with(mActivity)
                        .load(mActivity.thumbUrl(firstImg.optString("url"), "?imageView/2/w/" + imgWidth))
                        .into(productImg);
            }else{
                // a recycled cell drops the earlier product's picture
                Glide.clear(productImg);
            }

            infoTv.setText(each.optString("name"));
            priceTv.setText(each.optString("kCoin")+"K币");
            // A missing or blank rawPrice clears the text so a recycled cell does not keep an old
            // reference price.
            if(StringUtils.isBlank(each.optString("rawPrice"))){
                rawPriceTv.setText("");
            }else{
                rawPriceTv.setText(String.format("参考价:%s元", each.optString("rawPrice")));
            }
            // OR-ing the flag keeps the paint's other flags, and setting it again on reuse changes
            // nothing.
            rawPriceTv.getPaint().setFlags(rawPriceTv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // The tag carries the product to onClick, which reads its id.
            addCartBtn.setTag(each);
            addCartBtn.setOnClickListener(this);

            // Replaced on every bind, so a tap always opens the product currently shown, passed
            // under the key "data".
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.open(KS_ProductDetailActivity.class,"data",each);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two add-to-cart buttons are handled. A missing "id" reaches the cart as 0,
        // since optLong defaults to 0.
        if(v.getId()==R.id.product_left_addcart_img || R.id.product_right_addcart_img == v.getId()){
            JSONObject data = (JSONObject) v.getTag();
            KTaoApplication.INSTANCE.gKsCart.addProduct(data.optLong("id"));
        }
    }
}
