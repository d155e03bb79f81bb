/*
 * Shows the app-wide cart object `KTaoApplication.INSTANCE.gKsCart` in a swipeable list and lets
 * the user select rows, change quantities, delete one row, clear the cart and check out. On
 * create, the activity sends the id of every cart item to the server and loads the returned
 * products into the cart's product pool. The adapter then draws each row from the cart item and
 * its pooled product. Row edits go through `modelChange`, which saves the cart and passes code 102
 * to `ReceiverHandler`. While this activity is resumed, `ReceiverHandler`'s handler is this
 * activity's `mHandler`, which answers 102 by refreshing the select-all icon, the total and the
 * title count.
 */
package com.daltarex.activity.mall;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.utils.ViewHolder;
import com.android.widgets.DialogAlert;
import com.android.widgets.swipe.SwipeLayout;
import com.android.widgets.swipe.adapters.BaseSwipeAdapter;
import com.android.widgets.xlistview.XListView;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.user.LoginActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;
import com.daltarex.core.ReceiverHandler;
import com.daltarex.model.KS_CartItem;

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

@ContentView(R.layout.activity_mall_cart)
public class KS_CartActivity extends BaseActivity {
	/**
	 * Created in onCreate; it keeps no copy of the data and reads rows and counts from the global
	 * cart by index.
	 */
	private CartAdapter mCartAdapter;

	@ViewInject(R.id.navi_top_content_layout)
	private LinearLayout naviTopLayout;

	@ViewInject(R.id.cart_select_all_btn)
	private TextView selectAllBtn;

	@ViewInject(R.id.xlistview)
	private XListView mListView;

	@ViewInject(R.id.cart_total_price_txt)
	private TextView totalPriceTv;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		StatusBarUtil.setColor(this, getResources().getColor(R.color.pink_color));
	}

	@Override
	protected void initNaviHeadView() {
		// Called from onCreate; it also turns on the right-hand header button, whose clicks arrive
		// in onNaviRightClick as the clear-cart action.
		super.initNaviHeadView();
		naviTopLayout.setBackgroundResource(R.color.pink_color);
		setTextColor(R.id.navi_title_txt, R.color.white);
		addTextViewByIdAndStr(R.id.navi_title_txt, "购物车");
		setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);

		showViewById(R.id.navi_right_layout);
		setTextColor(R.id.navi_right_txt, R.color.white);
		addTextViewByIdAndStr(R.id.navi_right_txt, "清空");
	}

	@Override
	public void onNaviRightClick(View v) {
		super.onNaviRightClick(v);
		// Clearing happens only on confirm; cancel leaves the cart untouched. After clearing, the
		// list and the totals are both redrawn from the now empty cart.
		new DialogAlert(this, "提示", "确定要清空购物车吗？", new DialogAlert.AlertListener() {

			@Override
			public void onConfrim() {
				KTaoApplication.INSTANCE.gKsCart.clearItems();
				mCartAdapter.notifyDataSetChanged();
				cartItemsChange();

			}

			@Override
			public void onCancel() {

			}
		}).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The header is set up before the list. The adapter is attached before the fetch, so rows
		// show the invalid-product placeholder until the product pool arrives. Paging and
		// pull-to-refresh are off, so the cart is one fixed list.
		initNaviHeadView();
		mCartAdapter = new CartAdapter(INSTANCE);
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		mListView.setAdapter(mCartAdapter);
		fetchCartProduct();
	}

	@Event({ R.id.cart_select_all_btn, R.id.cart_submit_btn })
	private void btnClick(View view) {
		if (view.getId() == R.id.cart_select_all_btn) {// select all btn click
			if (KTaoApplication.INSTANCE.gKsCart.isAllSelected()) {
				KTaoApplication.INSTANCE.gKsCart.unSelectAll();
			} else {
				KTaoApplication.INSTANCE.gKsCart.selectAll();
			}
			cartItemsChange();
			mCartAdapter.notifyDataSetChanged();
		} else if (view.getId() == R.id.cart_submit_btn) {// submit btn click
			if (!isLogin()) {
				open(LoginActivity.class);
			} else {
				if (!KTaoApplication.INSTANCE.gKsCart.haveSelected()) {
					toast("请选择要购买的商品");
				} else {
					JSONArray checkItems = new JSONArray();
					for (KS_CartItem item : KTaoApplication.INSTANCE.gKsCart.items) {
						if (item.selected) {
							JSONObject product = KTaoApplication.INSTANCE.gKsCart.getProduct(item.productId);
							if (product != null) {
								JSONObject checkItem = new JSONObject();
								AppUtil.addKeyValue2JsonObject(checkItem, "amount", item.productAmount);
								AppUtil.addKeyValue2JsonObject(checkItem, "product", product);
								checkItems.put(checkItem);
							}
						}
					}
					if (!AppUtil.isNull(checkItems)) {
						Map<String, Object> args = new HashMap<String, Object>();
						args.put("fromCart", true);
						args.put("items", checkItems);
						open(KS_CheckOutActivity.class, args);
					}
				}
			}
		}
	}

	/**
	 * Created with no looper argument, so it is bound to the thread that builds the activity.
	 * Every code except 102 is ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 102: cart contents changed
			if (msg.what == 102) {
				cartItemsChange();
			}
		};
	};

	/**
	 * Reads rows straight from the global cart, so any change to the cart must be followed by
	 * notifyDataSetChanged to keep the list in step.
	 */
	private class CartAdapter extends BaseSwipeAdapter implements View.OnClickListener {
		private LayoutInflater mInflater;
		private BaseActivity mActivity;

		public CartAdapter(Activity context) {
			this.mActivity = (BaseActivity) context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.list_swipe;
		}

		@Override
		public View generateView(final int position, ViewGroup parent) {
			View v = mInflater.inflate(R.layout.adapter_mall_cart_cell, parent, false);
			// The swipe layout is captured here so the delete menu can close it before the row
			// disappears.
			final SwipeLayout swipeLayout = v.findViewById(getSwipeLayoutResourceId(position));
			v.findViewById(R.id.ll_menu).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					swipeLayout.close();
					// The position is the one this cell shows now, kept in the menu's tag by
					// fillValues; the item is removed from the shared cart by that index, then
					// totals and the list are refreshed.
					KTaoApplication.INSTANCE.gKsCart.deleteItemAtIndex((Integer) v.getTag());
					cartItemsChange();
					notifyDataSetChanged();
				}
			});
			return v;
		}

		@Override
		public void fillValues(int position, View convertView) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.adapter_mall_cart_cell, null);
			}

			ImageView selectImg = ViewHolder.get(convertView, R.id.product_select_img);

			ImageView productImg = ViewHolder.get(convertView, R.id.product_img);
			TextView nameTv = ViewHolder.get(convertView, R.id.product_name_txt);
			TextView priceTv = ViewHolder.get(convertView, R.id.product_price_txt);
			TextView minusBtn = ViewHolder.get(convertView, R.id.product_amount_minus_txt);
			TextView plusBtn = ViewHolder.get(convertView, R.id.product_amount_plus_txt);
			TextView amountTv = ViewHolder.get(convertView, R.id.product_amount_txt);
			// The position is stored on every bind, because reused views move to new positions;
			// the delete listener reads it at click time.
			convertView.findViewById(R.id.ll_menu).setTag(position);

			KS_CartItem item = (KS_CartItem) getItem(position);
			selectImg.setImageResource(R.mipmap.list_menu_noseleted);
			productImg.setImageResource(0);
			nameTv.setText("商品已失效");
			amountTv.setText("0");
			priceTv.setText("");
			JSONObject product = KTaoApplication.INSTANCE.gKsCart.getProduct(item.productId);
			if (item != null && product != null) {
				JSONArray images = product.optJSONArray("images");
				JSONObject firstImg;

				// With no images, an empty object is used instead, so optString returns its
				// default rather than the code failing on a null.
				if (AppUtil.isNull(images)) {
					firstImg = new JSONObject();
				} else {
					firstImg = images.optJSONObject(0);
				}

				x.image().bind(productImg, mActivity.thumbUrl(firstImg.optString("url"), "?imageView/2/w/70"));
				selectImg.setImageResource(item.selected ? R.mipmap.list_menu_seleted : R.mipmap.list_menu_noseleted);
				nameTv.setText(product.optString("name"));
				// For example, kCoin "30" shows as "30K币".
				priceTv.setText(String.format("%sK币", product.optString("kCoin")));

				amountTv.setText(String.format("%d", item.productAmount));

				// These three controls are tagged with the product id, not the position, so
				// onClick finds the item by id.
				selectImg.setTag(item.productId);
				minusBtn.setTag(item.productId);
				plusBtn.setTag(item.productId);

				selectImg.setOnClickListener(this);
				minusBtn.setOnClickListener(this);
				plusBtn.setOnClickListener(this);
			}
		}

		@Override
		public int getCount() {
			return KTaoApplication.INSTANCE.gKsCart.getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return KTaoApplication.INSTANCE.gKsCart.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public void onClick(View v) {
			long productId = (Long) v.getTag();
			KS_CartItem item = KTaoApplication.INSTANCE.gKsCart.getItem(productId);
			if (item != null) {
				switch (v.getId()) {
				case R.id.product_select_img:
					item.selected = !item.selected;
					modelChange();
					break;
				case R.id.product_amount_minus_txt:
					// Minus stops at 1: an amount of 1 becomes 0 and is set back to 1. Plus has no
					// upper limit here.
					int amount = item.productAmount - 1;
					if (amount < 1) {
						amount = 1;
					}
					item.productAmount = amount;
					modelChange();
					break;
				case R.id.product_amount_plus_txt:
					amount = item.productAmount + 1;
					item.productAmount = amount;
					modelChange();
					break;

				default:
					break;
				}
			}
		}

		/**
		 * Redraws the rows, persists the cart and then passes code 102, so the totals outside the
		 * list update through mHandler.
		 */
		private void modelChange() {
			this.notifyDataSetChanged();
			KTaoApplication.INSTANCE.gKsCart.saveCart2Sp();
			ReceiverHandler.handleMessage(102);
		}
	}

	private void cartItemsChange() {
		// `%d` requires an integral value, so the total is shown without decimals. For example, a
		// total of 120 gives "总计 : 120K币", with the number in the accent colour. The title also
		// shows the item count, such as "购物车(3)".
		if (KTaoApplication.INSTANCE.gKsCart.isAllSelected()) {
			selectAllBtn.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.list_menu_seleted, 0, 0, 0);
		} else {
			selectAllBtn.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.list_menu_noseleted, 0, 0, 0);
		}
		String priceText = String.format("%dK币", KTaoApplication.INSTANCE.gKsCart.totalPrice());
		String html = String.format("总计 : <font color='#cb3863'>%s</font>", priceText);
		totalPriceTv.setText(Html.fromHtml(html));
		addTextViewByIdAndStr(R.id.navi_title_txt, String.format("购物车(%d)", KTaoApplication.INSTANCE.gKsCart.getItemCount()));
	}

	@Override
	protected void onResume() {
		// Makes this activity's handler receive cart-change codes while it is in front. onDestroy
		// unsets it again.
		super.onResume();
		ReceiverHandler.handler = mHandler;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ReceiverHandler.handler = null;
	}

	private void fetchCartProduct() {
		// For ids 1, 2 and 3 this builds "1,2,3,", and the trailing comma is removed before
		// sending. An empty cart gives an empty string, so no dialog is shown and no request is
		// made.
		StringBuilder productIds = new StringBuilder();
		for (KS_CartItem item : KTaoApplication.INSTANCE.gKsCart.items) {
			productIds.append(item.productId).append(",");
		}

		if (!StringUtils.isBlank(productIds.toString())) {
			showDialog();
			final RequestParams params = HttpUtil.requestParams("queryMallProductsByIds");
			params.addBodyParameter("ids", StringUtils.removeEnd(productIds.toString(), ","));
			x.http().post(params, new Callback.CommonCallback<JSONObject>() {

				@Override
				public void onSuccess(JSONObject jsonObject) {
					closeDialog();
					// A null result shows the default error. On success, the payload is cast to a
					// JSONArray and loaded into the pool, then the rows are redrawn with real
					// products. Otherwise, the server's message is shown.
					HttpResult result = HttpResult.createWith(jsonObject);
					if (result == null) {
						toast(AppT.DEFAULT_HTTP_ERROR);
					} else if (result.isSuccess()) {
						JSONArray datas = (JSONArray) result.payload;
						KTaoApplication.INSTANCE.gKsCart.setupPool(datas);
						mCartAdapter.notifyDataSetChanged();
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
					// closeDialog is also called in the outcome callbacks, so it runs twice on
					// each path.
					closeDialog();
				}
			});
		}
	}
}
