/*
 * Shows one mall product, first from the JSON passed in the intent under "data" and then from a
 * "mallProductDetail" request that replaces it and redraws the screen. The list header holds a
 * square image pager and the text fields, the rows are the full-width detail images, and the
 * footer shows the latest comment and opens the comment list. The bottom buttons change the
 * quantity kept as text in cartNumTv, add it to the app-wide cart, or start checkout. Every
 * handler reads the shared `data` field, so it always acts on the most recently loaded product.
 */
package com.daltarex.activity.mall;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.utils.DeviceInfo;
import com.android.utils.JsonArrayAdapter;
import com.android.widgets.CirclePageIndicator;
import com.android.widgets.MyViewPager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.other.AdsActivity;
import com.daltarex.activity.user.LoginActivity;
import com.daltarex.adapter.ProductCommentAdapter;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;
import com.daltarex.model.AdMode;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.ProductDetail;
import com.qiyukf.unicorn.api.Unicorn;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 商品详情
 */
@ContentView(R.layout.activity_mall_product_detail)
public class KS_ProductDetailActivity extends AdsActivity {

    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;

    @ViewInject(R.id.listview)
    private ListView mListView;
    private View header;
    private View footer;
    private DetailImageAdapter mImageAdapter;
    private MyViewPager mImageViewPager;
    private CirclePageIndicator mImagePagerIndicator;

    @ViewInject(R.id.product_num_tv)
    private TextView cartNumTv;


    /**
     * Product JSON that drives the whole screen; parsed from the intent in onCreate and swapped
     * for the server payload when loadData succeeds.
     */
    private JSONObject data;


    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Set right after the layout is applied so the status bar matches the pink top bar.
        StatusBarUtil.setColor(this, getResources().getColor(R.color.pink_color));
    }


    /**
     * Styles the top bar and turns its right side into a text button that opens the
     * customer-service chat.
     */
    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();

        naviTopLayout.setBackgroundResource(R.color.pink_color);
        setTextColor(R.id.navi_title_txt,R.color.white);
        addTextViewByIdAndStr(R.id.navi_title_txt, "商品详情");
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);

        showViewById(R.id.navi_right_layout);
        setTextColor(R.id.navi_right_txt,R.color.white);
        addTextViewByIdAndStr(R.id.navi_right_txt, "客服");
    }

    @Override
    public void onNaviRightClick(View v) {
        super.onNaviRightClick(v);

        // Guests are sent to login; the chat opens only for a logged-in user.
        if(!isLogin()) {
            open(LoginActivity.class);
        }
        else {
            String title = "商城客服";
            // The chat gets a product card built from `data`; with kCoin "50" and no "A1" the note
            // reads "50K币  商品编号:A1".
            ConsultSource source = new ConsultSource("商城产品详情", data.optString("name"), data.optString("description"));
            String productNo = "商品编号:"+data.optString("no");
            String kcoin = data.optString("kCoin");
            String note = String.format("%sK币  %s",kcoin,productNo);
            String imgUrl = "";
            JSONArray images = data.optJSONArray("images");
            // Only the first image is sent as the card picture; without images the picture stays
            // an empty string.
            if(!AppUtil.isNull(images)) {
                imgUrl = images.optJSONObject(0).optString("url");
            }
            ProductDetail productDetail = new ProductDetail.Builder().
                    setTitle(data.optString("name")).setPicture(imgUrl).setNote(note).setDesc(data.optString("description")).
                    setShow(1).create();
            source.productDetail = productDetail;
            bindQYUserInfo();

            Unicorn.openServiceActivity(this, title, source);
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initNaviHeadView();

        // Must be parsed before the footer listener, the header fields and loadData use it.
        data = AppUtil.toJsonObject(this.getIntentString("data"));

        header = this.inflateView(R.layout.view_mall_product_detail_header);
        footer = this.inflateView(R.layout.view_mall_product_detail_footer);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(KS_CommentListActivity.class, "productId",data.optString("id"));
            }
        });

        mImageViewPager = header.findViewById(R.id.product_images_viewpager);
        mImagePagerIndicator = header.findViewById(R.id.product_images_indicator);
        // The pager is sized as a square whose side is the screen width.
        int size = DeviceInfo.getScreenWidth(INSTANCE);
        mImageViewPager.setLayoutParams(new FrameLayout.LayoutParams(size, size));

        // Header and footer are attached before setAdapter, which ListView on older Android
        // versions requires.
        mListView.addHeaderView(header);
        mListView.addFooterView(footer);

        mImageAdapter =  new DetailImageAdapter(INSTANCE);
        mListView.setAdapter(mImageAdapter);

        // Draws from the intent data at once so the screen is filled while loadData fetches the
        // fresh copy.
        updateUI();

        loadData();
    }


    /**
     * Bound by xUtils to the four bottom buttons; the quantity lives only in cartNumTv's text and
     * is parsed from it on each click. Minus never goes below 1 (1 stays 1) and plus has no upper
     * bound.
     */
    @Event(value = {R.id.product_minus_btn,R.id.product_plus_btn,R.id.product_addcart_btn,R.id.product_buy_btn})
    private void btnClick(View view) {
        int amount = Integer.parseInt(tvTxt(cartNumTv));
        switch (view.getId()) {
            case R.id.product_minus_btn:
                amount = amount-1;
                if(amount<1) amount = 1;
                cartNumTv.setText(String.valueOf(amount));
                break;
            case R.id.product_plus_btn:
                amount = amount+1;
                cartNumTv.setText(String.valueOf(amount));
                break;
            case R.id.product_addcart_btn:
                // Adding to the cart needs no login; the product id and current quantity go to the
                // shared cart on the application object, then the cart screen opens.
                KTaoApplication.INSTANCE.gKsCart.addProduct(data.optLong("id"), Integer.parseInt(tvTxt(cartNumTv)));
                open(KS_CartActivity.class);
                break;
            case R.id.product_buy_btn:
                if(!isLogin()) {
                    open(LoginActivity.class);
                    return;
                }
                // Checkout receives a one-element array whose item holds the whole product JSON
                // and the quantity.
                JSONObject item = new JSONObject();
                try {
                    item.put("product",data);
                    item.put("amount", Integer.parseInt(tvTxt(cartNumTv)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONArray items = new JSONArray();
                items.put(item);
                open(KS_CheckOutActivity.class, "items",items);
                break;
            default:
                break;

        }

    }



    /**
     * Rebuilds the header, footer and image rows from the current `data`; it runs once on create
     * and again after each successful load.
     */
    private void updateUI() {
        JSONArray images = data.optJSONArray("images");
        AdMode ad = new AdMode(mImageViewPager,mImagePagerIndicator);
        this.initAdUI(ad,images);

        Map<Integer, String> args  = new HashMap<>();
        args.put(R.id.product_name_txt,data.optString("name"));
        args.put(R.id.product_price_txt,String.format("%sK币",data.optString("kCoin")));
        TextView rawPriceTv = header.findViewById(R.id.product_raw_price_txt);
        // A blank reference price clears the text; otherwise it is shown with a strikethrough flag
        // added to the paint.
        if(StringUtils.isBlank(data.optString("rawPrice"))) {
            rawPriceTv.setText("");
        }
        else {
            rawPriceTv.setText(String.format("参考价:%s元",data.optString("rawPrice")));
            rawPriceTv.getPaint().setFlags(rawPriceTv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        args.put(R.id.product_sale_txt,String.format("已售:%s",data.optString("saleCount")));
        // Remaining stock is count minus saleCount, e.g. 100 and 37 give "剩余:63"; absent fields
        // read as 0.
        args.put(R.id.product_remain_txt,String.format("剩余:%d",(data.optInt("count")-data.optInt("saleCount"))));
        this.addTextViewByIdAndStr(header,args);

        JSONObject latestComment = data.optJSONObject("latestComment");
        // The footer is hidden first, so a reload whose product has no latestComment also hides a
        // comment shown earlier.
        footer.setVisibility(View.GONE);
        if(!AppUtil.isNull(latestComment)) {
            footer.setVisibility(View.VISIBLE);
            ProductCommentAdapter mCommentAdapter = new ProductCommentAdapter(INSTANCE);
            mCommentAdapter.initView(footer,latestComment);
        }

        // The detail images replace the list rows; a missing array is handed on as null.
        mImageAdapter.fillNewData(data.optJSONArray("detailImages"));
    }

    //加载数据
    private void loadData() {

        // The progress dialog is closed on every callback path, including onFinished, so it never
        // stays open.
        this.showDialog();
        RequestParams params =  HttpUtil.requestParams("mallProductDetail");
        params.addBodyParameter("productId",data.optString("id"));
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject result) {
                closeDialog();

                HttpResult hr = HttpResult.createWith(result);
                if(hr == null ) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                }
                else if(hr.isSuccess()) {
                    // The whole product JSON is replaced, so later clicks use the server copy
                    // instead of the intent copy.
                    data = (JSONObject)hr.payload;
                    updateUI();
                }
                else {
                    toast(hr.returnMsg);
                }

            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                closeDialog();
                HttpUtil.onError(params.getUri(),ex);
                toast(AppT.DEFAULT_HTTP_ERROR);
            }
            @Override
            public void onCancelled(CancelledException cex) {
                closeDialog();
            }
            @Override
            public void onFinished() {
                closeDialog();
            }
        });
    }


    /**
     * Adapter over the detailImages array where each row is one ImageView; the screen width is
     * read once and reused as the target width for every image.
     */
    private class DetailImageAdapter extends JsonArrayAdapter {

        private int width;

        public DetailImageAdapter(Activity context) {
            super(context);
            width = DeviceInfo.getScreenWidth(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null ) {
                convertView = mInflater.inflate(R.layout.adapter_mall_product_image_cell, null);
            }
            final ImageView mImageView = (ImageView) convertView;
            final JSONObject each = (JSONObject) getItem(position);
            // the row remembers which image it shows now; a late load of an image it showed before is dropped
            mImageView.setTag(each);

            // scale the image to the screen width, keeping its aspect ratio
            Glide.with((Activity) INSTANCE).load(thumbUrl(each.optString("url"), "?imageView/2/w/" + width)).asBitmap().animate(R.anim.alpha_in).
                    into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // The tag check uses identity, so after fillNewData gives the row new
                            // JSONObjects a load started for an old one is ignored.
                            if (resource != null && mImageView.getTag() == each) {
                                int imageWidth = resource.getWidth();
                                int imageHeight = resource.getHeight();
                                // Height keeps the aspect ratio at full width: screen 1080 and a
                                // 750x1500 image give 1080*1500/750 = 2160.
                                int height = width * imageHeight / imageWidth;
                                ViewGroup.LayoutParams para = mImageView.getLayoutParams();
                                para.height = height;
                                para.width = width;
                                mImageView.setImageBitmap(resource);
                            }
                        }
                    });


            return convertView;
        }
    }

}
