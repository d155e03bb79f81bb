/*
 * Runs a store's shopping screen: a category list, the products of the chosen category, and a cart
 * held in a CS_Cart. onCreate reads the store from the intent, calls clearCart with its id, then
 * requests details for products already in the cart and the store's category list. The category
 * reply selects a category, from the "redirectId" extra if it matches, otherwise the first one,
 * and chains a request for that category's products. Product replies fill two shared maps:
 * products per category, and every product by id, which supplies names and prices for cart rows
 * and checkout. Checkout opens CSCheckOutActivity with request code 300, and a 200 result resets
 * the cart and opens the order list.
 */
package com.daltarex.activity.cs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.utils.DeviceInfo;
import com.android.utils.ViewHolder;
import com.android.widgets.sectionlist.FlowHeaderListView;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.adapter.CSCategoryAdapter;
import com.daltarex.adapter.CSProductAdapter;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;
import com.daltarex.listener.OnItemClickListener;
import com.daltarex.model.CS_Cart;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 超市购物
 */
@ContentView(R.layout.activity_shop_product_list)
public class CSListActivity extends BaseActivity implements OnItemClickListener {
    @ViewInject(R.id.shop_category_listview)
    private ListView mCategorListView;
    @ViewInject(R.id.shop_product_listview)
    private FlowHeaderListView mProductListView;
    @ViewInject(R.id.shop_cart_amount_tv)
    private TextView cartAmountTv;
    private CSCategoryAdapter mCategoryAdapter;
    private CSProductAdapter mProductAdapter;
    private CartListView mCartView;
    /**
     * Entries are JSON objects with "id" and "amount". The field is replaced with a new CS_Cart
     * after a successful checkout, so code should read it at use time rather than keep a
     * reference.
     */
    public CS_Cart foodCart;
    /**
     * Set by a category click or by the first category load. The FLAG_LOAD_PRODUCTS request does
     * nothing while it is null.
     */
    private JSONObject currentCategory;//当前分类
    /**
     * These flags choose both the request method and the body parameters in loadDatas, and which
     * branch handles the reply.
     */
    private final int FLAG_LOAD_PRODUCTS_BY_IDS = 10;//获取购物车中的货物信息
    private final int FLAG_LOAD_CATEGORY = 11;//获取分类列表
    private final int FLAG_LOAD_PRODUCTS = 12;//获取点击的分类下的商品列表
    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;
    private JSONObject store;

    /**
     * Keyed by category id string. A hit in onItemClick shows the cached list without a network
     * request.
     */
    private Map<String, JSONArray> foodCaches = new HashMap<>();    //各分类下的商品缓存
    /**
     * Keyed by product id string, and filled from both the by-ids reply and every category product
     * reply. Cart rows, the cart total and checkout look products up here.
     */
    private Map<String, JSONObject> allFoodsCache = new HashMap<>();    //所有的商品缓存

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, Color.parseColor("#cb3863"));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        naviTopLayout.setBackgroundColor(Color.parseColor("#cb3863"));
        setTextColor(R.id.navi_title_txt, R.color.white);
        addTextViewByIdAndStr(R.id.navi_title_txt, "超市购物");
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();
        store = AppUtil.toJsonObject(getIntentString("store"));
        foodCart = new CS_Cart();
        // The store must be parsed before this line, because getFocusStoreId reads it.
        foodCart.clearCart(getFocusStoreId());
        mCategoryAdapter = new CSCategoryAdapter(INSTANCE, this);
        mCategorListView.setAdapter(mCategoryAdapter);
        mProductAdapter = new CSProductAdapter(this, getFocusStoreId());
        mProductListView.setAdapter(mProductAdapter);
        // When the cart has no entries, loadDatas returns before sending anything.
        loadDatas(FLAG_LOAD_PRODUCTS_BY_IDS);//加载购物车中的商品信息
        loadDatas(FLAG_LOAD_CATEGORY);//加载分类信息
        updateCartUI();
    }

    private long getFocusStoreId() {
        return store.optLong("id");
    }

    /**
     * Refreshes the product list and the cart badge, and the popup if it has been created. Every
     * cart change ends up calling this.
     */
    public void updateCartUI() {
        mProductAdapter.notifyDataSetChanged();
        int totalAmount = foodCart.size();
        // The badge is hidden first and shown again only for a positive count, so an empty cart
        // shows no badge.
        cartAmountTv.setVisibility(View.GONE);
        if (totalAmount > 0) {
            cartAmountTv.setVisibility(View.VISIBLE);
            cartAmountTv.setText(String.valueOf(totalAmount));
        }
        if (mCartView != null) {
            mCartView.updateUI();
        }
    }

    public static void go(BaseActivity activity, JSONObject store){
        Intent intent = new Intent();
        intent.setClass(activity, CSListActivity.class);
        intent.putExtra("store", store.toString());
        activity.startActivity(intent);
        activity.openTransition();
    }

    @Event({R.id.shop_cart_layout, R.id.shop_checkout_btn})
    private void btnClick(View v) {
        if (v.getId() == R.id.shop_cart_layout) {
            tryShowCartView();
        } else if (v.getId() == R.id.shop_checkout_btn) {
            if (foodCart.size() == 0) {
                toast("请选择要购买的商品");
                return;
            }
            JSONArray items = new JSONArray();
            // Each cart entry is paired with its cached product under "product".
            // CSCheckOutActivity reads names and prices from there.
            for (int i = 0; i < foodCart.size(); i++) {
                JSONObject each = foodCart.get(i);
                JSONObject product = allFoodsCache.get(each.optString("id"));
                // A product missing from the cache aborts the whole checkout, so no partial order
                // is opened.
                if (product == null) {
                    toast("数据错误:productId->" + each.optInt("id"));
                    return;
                }
                AppUtil.addKeyValue2JsonObject(each, "product", product);
                items.put(each);
            }
            Map<String, Object> args = new HashMap<>();
            args.put("items", items);
            args.put("store", store);
            // Request code 300 is the one onActivityResult waits for.
            open(CSCheckOutActivity.class, 300, args);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (300 == requestCode && resultCode == 200) {
            // After an order is created, the cart is replaced with a new CS_Cart and save2sp is
            // called on it before the badge is refreshed.
            foodCart = new CS_Cart();
            foodCart.save2sp();
            updateCartUI();
            open(CSOrderListActivity.class);
        }
    }

    /**
     * 显示购物车的列表
     */
    private void tryShowCartView() {
        // Created once, then reused; each click toggles it between shown and dismissed.
        if (mCartView == null) {
            mCartView = new CartListView(INSTANCE);
        }
        if (mCartView.isShowing()) {
            mCartView.dismiss();
        } else {
            // Anchored at the bottom, offset upward by the navigation header height.
            mCartView.showAtLocation(findViewById(R.id.shop_bottom_layout), Gravity.BOTTOM, 0, (int) getResources().getDimension(R.dimen.navi_top_layout_height));
        }
        // Runs on both show and dismiss, so the next display starts from current cart data.
        mCartView.updateUI();
    }

    /**
     * 内部类
     * 购物车的适配器
     */
    private class CartAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater mInflater;

        public CartAdapter(Activity context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return foodCart.size();
        }

        @Override
        public Object getItem(int position) {
            return foodCart.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Always 0; rows are identified through the product id stored in the button tags
            // instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.adapter_shop_cart_cell, null);
            }
            TextView productNameTv = ViewHolder.get(convertView, R.id.cart_product_name_txt);
            TextView totalPriceTv = ViewHolder.get(convertView, R.id.cart_total_price__txt);
            TextView productAmountTv = ViewHolder.get(convertView, R.id.cart_product_num_tv);
            ImageView minusBtn = ViewHolder.get(convertView, R.id.cart_minus_btn);
            ImageView plusBtn = ViewHolder.get(convertView, R.id.cart_plus_btn);
            JSONObject each = (JSONObject) getItem(position);
            // The by-ids and category loads put the products in allFoodsCache. Until then an
            // entry's product is an empty object.
            JSONObject product = allFoodsCache.get(each.optString("id"));
            // A missing product leaves the row with an empty name and a price of 0, so the line
            // shows ￥0 until the product loads.
            product = product == null ? new JSONObject() : product;
            productNameTv.setText(product.optString("name"));
            int amount = each.optInt("amount");
            productAmountTv.setText(String.valueOf(amount));
            int eachPrice = product.optInt("price");
            totalPriceTv.setText(String.format("￥%d", amount * eachPrice));
            minusBtn.setOnClickListener(this);
            plusBtn.setOnClickListener(this);
            // The tag holds the product id as a boxed Long, which onClick casts back to long.
            minusBtn.setTag(each.optLong("id"));
            plusBtn.setTag(each.optLong("id"));
            return convertView;
        }

        @Override
        public void onClick(View v) {
            long productId = (long) v.getTag();
            if (v.getId() == R.id.cart_minus_btn) {
                foodCart.removeItem(productId);
            } else if (v.getId() == R.id.cart_plus_btn) {
                // Adding needs the store id, but removing goes by product id alone.
                foodCart.addItem(getFocusStoreId(), productId);
            }
            // updateCartUI also calls updateUI on this popup, so the row just changed is redrawn
            // along with the badge.
            updateCartUI();
        }
    }

    /**
     * 内部类
     * 购物车的列表
     */
    public class CartListView extends PopupWindow implements View.OnClickListener {
        private View view;
        private ListView mListView;
        private TextView cartInfoTv;
        private CartAdapter mAdapter;

        public CartListView(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.popup_shop_cart, null);
            setContentView(view);
            setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
            // Fills the screen below the header. For example, a 1920 px screen minus a 60 px
            // status bar minus a 150 px header gives 1710 px.
            int height = (int) (DeviceInfo.getScreenHeight((Activity) context) - DeviceInfo.getStatusBarHeight(context) - getResources().getDimension(R.dimen.navi_top_layout_height));
            setHeight(height);
            setFocusable(true);
            setAnimationStyle(R.style.AnimFade); // 设置动画
            // A translucent black background dims the screen behind the cart list.
            ColorDrawable dw = new ColorDrawable(0xb0000000); // 设置弹出窗体的背景
            this.setBackgroundDrawable(dw);
            cartInfoTv = view.findViewById(R.id.cart_info_tv);
            view.findViewById(R.id.cart_clear_btn).setOnClickListener(this);
            mListView = view.findViewById(R.id.listview);
            mAdapter = new CartAdapter((Activity) context);
            mListView.setAdapter(mAdapter);
            // Called in the constructor, so the first display already shows current contents.
            updateUI();
        }

        public void updateUI() {
            mAdapter.notifyDataSetChanged();
            // The count is foodCart.size(), the number of entries, matching the badge. The price
            // comes from the cart using the product cache.
            String html = String.format("共%d件,费用<font color='#CD1746'>￥%s</font>", foodCart.size(), foodCart.totalPrice(allFoodsCache));
            cartInfoTv.setText(Html.fromHtml(html));
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.cart_clear_btn) {
                // Routed through updateCartUI, so the badge, the product list and this popup all
                // refresh together.
                foodCart.clear();
                updateCartUI();
            }
        }
    }

    /**
     * 点击分类,显示缓存的或加载该分类下的商品列表
     */
    @Override
    public void onItemClick(JSONObject data) {
        // Called by the category adapter, which received this activity as its listener. The
        // clicked category becomes current before any request.
        currentCategory = data;
        if (foodCaches.containsKey(currentCategory.optString("id"))) {
            mProductAdapter.setup(currentCategory.optString("name"), foodCaches.get(currentCategory.optString("id")));
        } else {
            loadDatas(FLAG_LOAD_PRODUCTS);
        }

    }

    /**
     * Defaults to queryProductCategory, which is used for FLAG_LOAD_CATEGORY.
     */
    private void loadDatas(final int flag) {
        String method = "queryProductCategory";
        if (flag == FLAG_LOAD_PRODUCTS_BY_IDS) {
            method = "queryProductsByIds";
        } else if (flag == FLAG_LOAD_PRODUCTS) {
            // No category is selected yet, so there is nothing to query.
            if (currentCategory == null) {
                return;
            }
            method = "queryProductByCategory";
        }
        RequestParams params = HttpUtil.requestParams(method);
        if (flag == FLAG_LOAD_PRODUCTS_BY_IDS) {
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < foodCart.size(); i++) {
                // Joins ids with commas, then removes the trailing one. For example, ids 3 and 7
                // give "3,7," and then "3,7". An empty cart gives an empty string and returns
                // early.
                ids.append(foodCart.get(i).optString("id")).append(",");
            }
            if (StringUtils.isBlank(ids.toString())) {
                return;
            }
            params.addBodyParameter("ids", StringUtils.removeEnd(ids.toString(), ","));
        } else if (flag == FLAG_LOAD_CATEGORY) {
            params.addBodyParameter("storeId", store.optString("id"));
        } else if (flag == FLAG_LOAD_PRODUCTS) {
            params.addBodyParameter("categoryId", currentCategory.optString("id"));
        }
        // Captures the category at send time, so a reply that arrives after another click is still
        // cached under the category it was asked for.
        final JSONObject category = currentCategory;
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    if (flag == FLAG_LOAD_PRODUCTS_BY_IDS) {//加载购物车中商品信息
                        JSONArray datas = (JSONArray) result.payload;
                        for (int i = 0; datas != null && i < datas.length(); i++) {
                            JSONObject each = datas.optJSONObject(i);
                            allFoodsCache.put(each.optString("id"), each);
                        }
                        // Refreshes the cart now that names and prices for its entries are cached.
                        updateCartUI();
                    } else if (flag == FLAG_LOAD_CATEGORY) {//加载分类信息
                        mCategoryAdapter.fillNewData((JSONArray) result.payload);
                        // A default category is chosen only when none is selected yet, so a later
                        // reload keeps the user's choice.
                        if (currentCategory == null && mCategoryAdapter.getCount() > 0) {
                            int redirectId = getIntentInt("redirectId");
                            if (redirectId != 0) {//带有id参数
                                for (int i = 0; i < mCategoryAdapter.getCount(); i++) {
                                    JSONObject each = (JSONObject) mCategoryAdapter.getItem(i);
                                    // The redirect id is compared as an int with each category's
                                    // "id". If nothing matches, the first category is used.
                                    if (redirectId == each.optInt("id")) {
                                        currentCategory = each;
                                        break;
                                    }
                                }
                            }
                            if (currentCategory == null) {
                                currentCategory = (JSONObject) mCategoryAdapter.getItem(0);
                            }
                            mCategoryAdapter.setSelectedCategory(currentCategory);
                        }
                        // Chains the product request for the selected category. If the list came
                        // back empty, currentCategory stays null and that call returns at once.
                        loadDatas(FLAG_LOAD_PRODUCTS);
                    } else if (flag == FLAG_LOAD_PRODUCTS) {//加载分类下的商品列表
                        JSONArray datas = (JSONArray) result.payload;
                        // Cached under the category asked for; the list shows the one selected now.
                        foodCaches.put(category.optString("id"), datas);
                        mProductAdapter.setup(currentCategory.optString("name"), foodCaches.get(currentCategory.optString("id")));
                        for (int i = 0; datas != null && i < datas.length(); i++) {
                            JSONObject each = datas.optJSONObject(i);
                            // Every loaded product is also cached by id, which lets cart rows and
                            // checkout find it.
                            allFoodsCache.put(each.optString("id"), each);
                        }
                    }
                } else {
                    toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                closeDialog();
                HttpUtil.onError(params.getUri(), ex);
                toast(AppT.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                closeDialog();
            }

            @Override
            public void onFinished() {
                closeDialog();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The caches live only as long as this screen, and are emptied when it is destroyed.
        foodCaches.clear();
        allFoodsCache.clear();
    }

}
