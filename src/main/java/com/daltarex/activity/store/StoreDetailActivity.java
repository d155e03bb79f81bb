/*
 * Shows one store's detail screen from the store JSON passed in the intent, with a banner, address
 * and phones in a list header, a row of six date tabs and a row of time categories, and below them
 * an expandable list of rooms whose children are bookable bundles. Choosing a date or category
 * redraws its row and asks updateRoomBundles for the rooms matching both selections. Bundles are
 * cached per date-and-category key, so the network is hit only for pairs not yet loaded. Time
 * categories are fetched once per screen and the first one becomes the default selection.
 */
package com.daltarex.activity.store;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.utils.DateUtil;
import com.android.utils.DeviceInfo;
import com.android.utils.ViewHolder;
import com.android.widgets.MyViewPager;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.cs.CSListActivity;
import com.daltarex.activity.dialog.PhonesAlert;
import com.daltarex.activity.other.AdsActivity;
import com.daltarex.activity.other.ImageViewerActivity;
import com.daltarex.activity.user.LoginActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;
import com.daltarex.model.AdMode;
import com.daltarex.model.DateMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Extends AdsActivity so the header banner is driven by initAdUI, and taps on banner items arrive
 * through adTapHandler.
 */
@ContentView(R.layout.activity_store_detail)
public class StoreDetailActivity extends AdsActivity {
	@ViewInject(R.id.expandable_listview)
	private ExpandableListView mExpandableListView;
	//data
	private JSONObject store;
	/**
	 * The six DateMode tabs built by initDateDatas, starting with today.
	 */
	private List<DateMode> datas = new ArrayList<>();
	//header
	private View headerView;
	private MyViewPager mBannerViewPager;
	private TextView phonesTv;
	private LinearLayout dateLayout, timeCategoryLayout;
	/**
	 * Time categories from the server, loaded once; while empty, loadRoomTimesDatas keeps retrying
	 * on each date redraw.
	 */
	private JSONArray timeCategoryDatas;
	/**
	 * Cache of room lists keyed by getKey, so switching back to an earlier date and category pair
	 * refills the adapter without a request.
	 */
	private Map<String,JSONArray> dateRoomBundleDatas = new HashMap<>();
	
	private StoreDetailAdapter mDetailAdapter;
	/**
	 * Selections are compared with == against the list items, so they must always be objects taken
	 * from datas or timeCategoryDatas, not copies.
	 */
	private DateMode currentDate;
	private JSONObject currentCategory;
	
	@ViewInject(R.id.navi_top_content_layout)
	private LinearLayout naviTopLayout;
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The status bar colour is set right after the layout is attached so it matches the store
		// colour used by the navigation bar.
		StatusBarUtil.setColor(this, getResources().getColor(R.color.store_color));
	}
	@Override
	protected void initNaviHeadView() {
		super.initNaviHeadView();
		naviTopLayout.setBackgroundResource(R.color.store_color);
		setTextColor(R.id.navi_title_txt, R.color.white);
		// Relies on store having been parsed in onCreate before this is called.
		addTextViewByIdAndStr(R.id.navi_title_txt, store.optString("name"));
		setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: store must be parsed before the navigation title and header are filled,
		// and the header must be added before setAdapter for ExpandableListView to show it.
		super.onCreate(savedInstanceState);
		//Store
		store = AppUtil.toJsonObject(getIntentString("store"));
		//Head
		initNaviHeadView();
		//Adapter
		mDetailAdapter = new StoreDetailAdapter(this);
		//UI
		initHeaderView();
		// The header holds the date and category rows, so they scroll away with the room list.
		mExpandableListView.addHeaderView(headerView);
		mExpandableListView.setAdapter(mDetailAdapter);
		//Data
		initStoreInfo();
		// Builds the date tabs, which in turn triggers the category request and the first room
		// lookup.
		initDateDatas();
	}
	//InitView
	private void initHeaderView() {
		headerView = inflateView(R.layout.view_store_detail_header);
		mBannerViewPager =  ViewHolder.get(headerView, R.id.banner_viewpager);
		phonesTv = ViewHolder.get(headerView, R.id.store_phones_tv);
		dateLayout = ViewHolder.get(headerView, R.id.store_room_date_layout);
		timeCategoryLayout = ViewHolder.get(headerView, R.id.store_room_category_layout);
		// The image strip, address and phone views route their taps to onClick.
		addClickListener(headerView, new int[]{R.id.store_images_layout,R.id.store_address_tv,R.id.store_phones_tv});
	}
	private void initStoreInfo() {
		int width = DeviceInfo.getScreenWidth(INSTANCE);
		// The banner keeps a 2:1 ratio, e.g. a 1080 px wide screen gives a 1080 x 540 banner.
		mBannerViewPager.setLayoutParams(new FrameLayout.LayoutParams(width,width/2));
		JSONArray images = store.optJSONArray("images");
		JSONArray image0Datas = new JSONArray();
		if(!AppUtil.isNull(images)){
			// Only the first store image is put in the banner; the full set is reached through the
			// images count view.
			image0Datas.put(images.optJSONObject(0));
		}
		initAdUI(new AdMode(mBannerViewPager,null),image0Datas);
		Map<Integer,String> args = new HashMap<Integer,String>();
		// Shows the total image count with a unit suffix, using 0 when the store has no images.
		args.put(R.id.store_images_count_tv, String.format("%d张", AppUtil.isNull(images)?0:images.length()));
		args.put(R.id.store_name_tv, store.optString("name"));
		args.put(R.id.store_address_tv, store.optString("address"));
		addTextViewByIdAndStr(headerView, args);
		phonesTv.setText(store.optString("mobile"));
	}
	@Override
	public void adTapHandler(JSONObject ad) {
		// Banner items without a non-zero redirectId are ignored; otherwise the store and that id
		// open CSListActivity.
		if(ad!=null && ad.optInt("redirectId")!=0){
			Map<String,Object> args = new HashMap<String,Object>();
			args.put("store", store);
			args.put("redirectId", ad.optInt("redirectId"));
			open(CSListActivity.class,args);
		}
	}
	//OnClick
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.store_address_tv:
			open(StoreMapActivity.class, "store",store.toString());
			break;
		case R.id.store_images_layout:
			open(StoreImagesActivity.class, "datas", store.optJSONArray("images"));
			break;
		case R.id.store_phones_tv:
			// With a blank mobile field the tap does nothing; otherwise a bottom sheet lists the
			// numbers and dials the one picked.
			if(!StringUtils.isBlank(store.optString("mobile"))){
				PhonesAlert phoneAlert = new PhonesAlert(INSTANCE, new PhonesAlert.PhoneBackListener() {
					@Override
					public void callBack(final String phone) {
						tel(phone);
					}
				},store.optString("mobile"));
				phoneAlert.showAtLocation(findViewById(R.id.root_view), Gravity.BOTTOM, 0, 0);
			}
			break;
		}
	}
	//Date && Time(普通日期 && 类型..)
	private void initDateDatas() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM.dd");
		String[] weeks = {"日","一","二","三","四","五","六"};
		datas.clear();
		// Each pass takes a fresh Calendar for now and moves it forward i days, so tabs cover
		// today through five days ahead.
		for (int i = 0; i < 6; i++) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, i);
			// DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, so subtracting 1 indexes weeks; a
			// Friday gives 6 - 1 = 5.
			final int intWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			String show = "今天";
			// The first two tabs read today and tomorrow; later ones read the weekday prefix plus
			// its character.
			if(i==0){show = "今天";}
			else if(i==1){show = "明天";}
			else{show = "周"+weeks[intWeek];}
			
			// Each DateMode keeps the label, the month.day text shown under it, and the ymd value
			// sent to the server and used in cache keys.
			datas.add(new DateMode(show, sdf.format(calendar.getTime()), DateUtil.formatDate(calendar.getTimeInMillis())));
		}
		//update UI
		updateDateLayout();
	}
	/**
	 * Rebuilds every date tab from scratch on each call, including every tap, rather than
	 * restyling existing views.
	 */
	private void updateDateLayout() {
		dateLayout.removeAllViews();
		
		// Six tabs share the screen width, e.g. 1080 px gives 180 px per tab.
		int eachWidth = DeviceInfo.getScreenWidth(INSTANCE) / 6;
		ColorStateList defaultColor = AppUtil.getColorStateList(R.color.dark_gray);
		ColorStateList selectedColor = AppUtil.getColorStateList(R.color.purple_red_color);
		
		for (final DateMode each : datas) {
			// The first tab becomes the default selection only when nothing is selected yet, so a
			// tapped date survives later redraws.
			if(currentDate == null)
				currentDate = each;
			
			View view = inflateView(R.layout.adapter_store_detail_date_item);
			view.setLayoutParams(new LinearLayout.LayoutParams(eachWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			TextView showDateTv = ViewHolder.get(view, R.id.date_show_tv);
			TextView mdTv = ViewHolder.get(view, R.id.date_md_tv);
			View indicator = ViewHolder.get(view, R.id.date_indicator);
			
			showDateTv.setText(each.show);
			mdTv.setText(each.md);
			if(currentDate == each){
				showDateTv.setTextColor(selectedColor);
				mdTv.setTextColor(selectedColor);
				indicator.setVisibility(View.VISIBLE);
			}else{
				indicator.setVisibility(View.INVISIBLE);
				showDateTv.setTextColor(defaultColor);
				mdTv.setTextColor(defaultColor);
			}
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(currentDate != each){
						currentDate = each;
					}
					// Redraws even when the same tab is tapped again, which also re-runs the room
					// lookup below.
					updateDateLayout();
				}
			});
			dateLayout.addView(view);
		}
		//查询房间时间(房间类型)
		loadRoomTimesDatas();
		// Before any category exists the key is empty and queryStoreRoomBundles returns without a
		// request, so the first rooms come after the categories load.
		updateRoomBundles();
	}
	private void loadRoomTimesDatas() {
		// Skips the request once categories are held, so only the first successful load reaches
		// the server.
		if(currentDate!=null && AppUtil.isNull(timeCategoryDatas)){
			// The progress dialog is closed on every callback path, including success, error and
			// cancel.
			showDialog();
			RequestParams params = HttpUtil.requestParams("queryStoreRoomTimes");
			params.addBodyParameter("storeId", String.valueOf(store.optLong("id")));
			x.http().post(params,new Callback.CommonCallback<JSONObject>() {
				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					closeDialog();
					HttpUtil.onError(params.getUri(), ex);
				}
				@Override
				public void onCancelled(Callback.CancelledException cex) {closeDialog();}
				@Override
				public void onFinished() {closeDialog();}
				@Override
				public void onSuccess(JSONObject jsonObject) {
					closeDialog();
					HttpResult result = HttpResult.createWith(jsonObject);
					if(result==null){
						toast(AppT.DEFAULT_HTTP_ERROR);
					}else if(result.isSuccess()){
						// Stores the payload before redrawing, since updateStoreRoom reads
						// timeCategoryDatas to build its row.
						timeCategoryDatas = (JSONArray)result.payload;
						updateStoreRoom();
					}else{
						toast(result.returnMsg);
					}
				}
			});
		}
	}
	/**
	 * Rebuilds the category row and then refreshes the room list for the current date and
	 * category.
	 */
	private void updateStoreRoom() {
		timeCategoryLayout.removeAllViews();
		
		ColorStateList defaultColor = AppUtil.getColorStateList(R.color.dark_gray);
		ColorStateList selectedColor = AppUtil.getColorStateList(R.color.purple_red_color);
		
		//for init default data
		for (int i=0;timeCategoryDatas!=null && i<timeCategoryDatas.length();i++) {
			final JSONObject data = timeCategoryDatas.optJSONObject(i);
			// The first category is chosen by default only while none is selected, so a user's
			// choice is kept across redraws.
			if (i==0 && currentCategory==null) {
				currentCategory = data;
			}
			View itemView = inflateView(R.layout.adapter_store_detail_category_item);
			LinearLayout itemLayout = ViewHolder.get(itemView, R.id.time_layout);
			TextView timeNameTv = ViewHolder.get(itemView, R.id.time_name_tv);
			TextView timeTv = ViewHolder.get(itemView, R.id.time_tv);
			timeNameTv.setText(data.optString("name"));
			// Each item shows the category name above its start and end times joined by a tilde.
			timeTv.setText(String.format("%s~%s", data.optString("startTime"),data.optString("endTime")));
			if(currentCategory == data){
				timeNameTv.setTextColor(selectedColor);
				timeTv.setTextColor(selectedColor);
				itemLayout.setBackgroundResource(R.drawable.store_room_category_item_selected);
			}else{
				itemLayout.setBackgroundResource(R.drawable.store_room_category_item_default);
				timeNameTv.setTextColor(defaultColor);
				timeTv.setTextColor(defaultColor);
			}
			itemLayout.setPadding(12, 4, 12, 4);
			itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(currentCategory!=data){
						currentCategory = data;
					}
					// Like the date row, a tap redraws the whole row even when the category is
					// unchanged.
					updateStoreRoom();
				}
			});
			timeCategoryLayout.addView(itemView);
		}
		//update adapter
		updateRoomBundles();
	}
	/**
	 * Serves cached rooms when the current pair is loaded; otherwise starts a request whose
	 * success stores the result and calls back here to fill the adapter.
	 */
	private void updateRoomBundles() {
		if(dateRoomBundleDatas.containsKey(getKey())){
			mDetailAdapter.fillDatas(dateRoomBundleDatas.get(getKey()));
		}else{
			queryStoreRoomBundles();
		}
	}
	private void queryStoreRoomBundles() {
		// A date is always set by then, so only a missing category stops the request.
		if(currentCategory!=null){
			showDialog();
			RequestParams params = HttpUtil.requestParams("queryStoreRoomBundles");
			params.addBodyParameter("storeId", String.valueOf(store.optLong("id")));
			params.addBodyParameter("roomTimeId", currentCategory.optString("id"));
			params.addBodyParameter("date", currentDate.ymd);
			// The key is taken before the request, so a reply that arrives after the user changed
			// selection is filed under the pair it belongs to.
			final String key = getKey();
			x.http().post(params,new Callback.CommonCallback<JSONObject>() {
				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					closeDialog();
					HttpUtil.onError(params.getUri(), ex);
				}
				@Override
				public void onCancelled(Callback.CancelledException cex) {closeDialog();}
				@Override
				public void onFinished() {closeDialog();}
				@Override
				public void onSuccess(JSONObject jsonObject) {
					closeDialog();
					HttpResult result = HttpResult.createWith(jsonObject);
					if(result==null){
						toast(AppT.DEFAULT_HTTP_ERROR);
					}else if(result.isSuccess()){
						JSONArray datas = (JSONArray)result.payload;
						// The result is stored under the key of the selection it was asked for.
						dateRoomBundleDatas.put(key,datas);
						// Re-reads the current selection, so a late reply for an older pair is
						// cached but does not replace the list now shown.
						updateRoomBundles();
					}else{
						toast(result.returnMsg);
					}
				}
			});
		}
	}
	public String getKey(){
		// Joins the date's ymd and the category id with an underscore; if either selection is
		// missing it returns an empty string, which is never stored by queryStoreRoomBundles.
		return currentDate!=null && currentCategory!=null ? String.format("%s_%s", currentDate.ymd,currentCategory.optString("id")) : "";
	}
	public JSONArray getDatas(){
		return dateRoomBundleDatas.get(getKey());
	}
	
	
	/**内部Adapter*/
	private class StoreDetailAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater;
		private JSONArray datas;
		
		public StoreDetailAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}
		public void fillDatas(JSONArray datas){
			// Holds the cached array itself; null or empty input yields an empty list.
			this.datas = datas;
			notifyDataSetChanged();
		}
		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.adapter_store_room, null);
			}

			ImageView imageView = ViewHolder.get(convertView, R.id.room_img);
			TextView nameTv = ViewHolder.get(convertView, R.id.room_name_txt);
			TextView descTv = ViewHolder.get(convertView, R.id.room_description_txt);
			TextView roomCountTv = ViewHolder.get(convertView, R.id.room_count_txt);
			final JSONObject each = (JSONObject)getGroup(groupPosition);
			// Loads a thumbnail scaled to 100 px high; tapping it opens the full image.
			x.image().bind(imageView, thumbUrl(each.optString("imgUrl"),"?imageView/2/h/100"));
			nameTv.setText(each.optString("name"));
			roomCountTv.setText(each.optString("roomCount"));
			descTv.setText(each.optString("description"));
			// The description's arrow points up when the group is open and down when closed.
			descTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, isExpanded ? R.mipmap.c_arrow_up : R.mipmap.c_arrow_down, 0);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {open(ImageViewerActivity.class, "IMAGE_URLS", each.optString("imgUrl"));}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Whole-row taps toggle the group, expanding with animation.
					if(mExpandableListView.isGroupExpanded(groupPosition)){
						mExpandableListView.collapseGroup(groupPosition);
					}else{
						mExpandableListView.expandGroup(groupPosition,true);
					}
				}
			});
			return convertView;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.adapter_store_room_bundle, null);
			}
			LinearLayout layout = ViewHolder.get(convertView, R.id.room_bundle_layout);
			TextView nameTv = ViewHolder.get(convertView, R.id.room_bundle_name_txt);
			TextView priceTv = ViewHolder.get(convertView, R.id.room_bundle_price_txt);
			TextView rawPriceTv = ViewHolder.get(convertView, R.id.room_bundle_raw_price_txt);
			final JSONObject group = (JSONObject)getGroup(groupPosition);
			final JSONObject each = (JSONObject)getChild(groupPosition, childPosition);
			// A room with roomCount 0 draws its bundles grey, and the tap handler below ignores
			// them.
			layout.setBackgroundResource(group.optInt("roomCount")==0 ? R.drawable.round_corner_shade_gray_style : R.drawable.round_corner_shade_no_border_default_style);
			int padding = (int)getResources().getDimension(R.dimen.common_10);
			layout.setPadding(padding, padding, padding, padding);
			
			nameTv.setText(each.optString("name"));
			priceTv.setText("¥"+each.optString("price"));
			// Cleared first because recycled rows may still hold the previous bundle's raw price.
			rawPriceTv.setText("");
			if(StringUtils.isNotBlank(each.optString("rawPrice")))
				rawPriceTv.setText("¥"+each.optString("rawPrice"));
			// Strike-through is added to the paint's other flags.
			rawPriceTv.getPaint().setFlags(rawPriceTv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(group.optInt("roomCount")!=0){
						// Users who aren't logged in go to login; otherwise the date, bundle, room
						// and time category are passed to checkout.
						if(!isLogin()){
							open(LoginActivity.class);
						}else{
							Map<String,Object> args = new HashMap<String,Object>();
							args.put("date", currentDate.ymd);
							args.put("data", each);
							args.put("room", group);
							args.put("roomTime", currentCategory);
							open(RoomCheckOutActivity.class,args);
						}
					}
				}
			});
			return convertView;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {return false;}
		@Override
		public int getGroupCount() {return datas==null ? 0 : datas.length();}
		@Override
		public int getChildrenCount(int groupPosition) {
			JSONObject group = datas == null ? null : datas.optJSONObject(groupPosition);
			// A group missing or without a roomBundles array has no children.
			return group != null ? (group.optJSONArray("roomBundles")==null ? 0 : group.optJSONArray("roomBundles").length()) : 0;
		}
		@Override
		public Object getGroup(int groupPosition) { return datas == null ? null : datas.optJSONObject(groupPosition);}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			JSONObject group = datas == null ? null : datas.optJSONObject(groupPosition);
			return (group != null && group.optJSONArray("roomBundles") != null ? group.optJSONArray("roomBundles").optJSONObject(childPosition) : null);
		}
		@Override
		public long getGroupId(int groupPosition) {return 0;}
		@Override
		public long getChildId(int groupPosition, int childPosition) {return 0;}
		@Override
		public boolean hasStableIds() {return false;}
	}
}
