/*
 * Lists the current user's incoming friend applications in a pull-to-refresh swipe list and lets
 * the user agree to or delete each one. onCreate wires the list and calls onRefresh, which posts
 * "queryFriendApply" unless a load is already in flight or the network check fails; the returned
 * array becomes the adapter's data. Agreeing (doOk) and deleting (doDeleteApply) each post the
 * application's id, and on success rebuild the adapter's array from its current rows, so the list
 * changes without a reload. Each row's status field chooses between an active agree button and a
 * disabled one.
 */
package com.daltarex.activity.buddy;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.utils.ViewHolder;
import com.android.widgets.CircleImageView;
import com.android.widgets.swipe.SwipeLayout;
import com.android.widgets.swipe.adapters.BaseSwipeAdapter;
import com.android.widgets.xlistview.XListView;
import com.bumptech.glide.Glide;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_signle_swipe_xlistview)
public class BuddyApplyListActivity extends BaseActivity implements XListView.IXListViewListener{

	@ViewInject(R.id.navi_top_content_layout)
	private LinearLayout naviTopLayout;
	
	@ViewInject(R.id.xlistview)
	private XListView mListView;
	
	private BuddyApplyAdpater mUserAdapter;

	/**
	 * Set true when a load starts and cleared in each callback of that load, so a pull made while
	 * a request is pending only stops the refresh header instead of posting a second query.
	 */
	private boolean taskRunning ;
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Runs whenever a layout is set, so the status bar takes the same colour that
		// initNaviHeadView gives the navigation bar.
		StatusBarUtil.setColor(this, this.getResources().getColor(R.color.store_color));
	}
	
	@Override
	protected void initNaviHeadView() {
		super.initNaviHeadView();
		naviTopLayout.setBackgroundResource(R.color.store_color);
		setTextColor(R.id.navi_title_txt, R.color.white);
		addTextViewByIdAndStr(R.id.navi_title_txt,"新朋友");
		setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		initNaviHeadView();
		mListView.setDivider(null);
		mListView.setPullRefreshEnable(true);
		// Only pull-to-refresh is used; onLoadMore does nothing, so paging stays off.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		// The adapter must exist before onRefresh below, because the success callback of loadDatas
		// fills it.
		mUserAdapter = new BuddyApplyAdpater(INSTANCE);
		mListView.setAdapter(mUserAdapter);
		mListView.setDivider(null);

		onRefresh();
	}

	@Override
	public void onRefresh() {
		// A refresh that cannot start still calls stopRefresh, so the pulled header is released.
		if(taskRunning || !isNetOk()){
			mListView.stopRefresh();
			return ;
		}
		loadDatas();
	}

	@Override
	public void onLoadMore() {}

	public void loadDatas() {
		taskRunning = true;
		RequestParams params = HttpUtil.requestParams("queryFriendApply");
		x.http().post(params , new CommonCallback<JSONObject>() {

			@Override
			public void onSuccess(JSONObject jsonObject) {
				taskRunning = false;
				mListView.stopRefresh();
				// Three outcomes: a null HttpResult shows the default error text, an unsuccessful
				// one shows its returnMsg, and only a successful one replaces the rows with its
				// payload, cast to a JSONArray.
				HttpResult result = HttpResult.createWith(jsonObject);
				if(result==null){
					toast(AppT.DEFAULT_HTTP_ERROR);
				}else if(!result.isSuccess()){
					toast(result.returnMsg);
				}else{
					JSONArray datas = (JSONArray)result.payload;
					mUserAdapter.fillDatas(datas);
				}
			}
			
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				HttpUtil.onError(params.getUri() , ex);
				taskRunning = false;
				mListView.stopRefresh();
				toast(AppT.DEFAULT_HTTP_ERROR);
			}

			@Override
			public void onCancelled(CancelledException cex) {
				taskRunning = false;
				mListView.stopRefresh();
			}

			@Override
			public void onFinished() {
				// Repeats the reset, so the flag ends false and the header stops whichever path
				// ran before.
				taskRunning = false;
				mListView.stopRefresh();
			}
		});
	}

	private void doOk(final JSONObject data) {
		showDialog();
		RequestParams params = HttpUtil.requestParams("agreeFriendApply");
		params.addBodyParameter("applyId", data.optString("id"));
		x.http().post(params , new CommonCallback<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject jsonObject) {
				closeDialog();
				HttpResult result = HttpResult.createWith(jsonObject);
				if(result==null){
					toast(AppT.DEFAULT_HTTP_ERROR);
				}else if(!result.isSuccess()){
					toast(result.returnMsg);
				}else{
					// data is the adapter's own element; it is passed with key status and value 1,
					// and fillValues draws any non-zero status as agreed.
					AppUtil.addKeyValue2JsonObject(data, "status", 1);
					JSONArray freshDatas = new JSONArray();
					// Builds a new array in the same order with data in place of the entry sharing
					// its id; for example, ids 7, 9, 12 with 9 agreed give 7, data, 12. optLong
					// reads a missing id as 0, so entries without an id match one another.
					for(int i = 0;i<mUserAdapter.getCount();i++){
						JSONObject each = (JSONObject)mUserAdapter.getItem(i);
						if(each.optLong("id")==(data.optLong("id"))){
							freshDatas.put(data);
						}else{
							freshDatas.put(each);
						}
					}
					mUserAdapter.fillDatas(freshDatas);
				}
			}
			
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				HttpUtil.onError(params.getUri() , ex);
				closeDialog();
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

	private void doDeleteApply(final JSONObject data) {
		showDialog();
		RequestParams params = HttpUtil.requestParams("deleteFriendApply");
		params.addBodyParameter("applyId", data.optString("id"));
		x.http().post(params , new CommonCallback<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject jsonObject) {
				closeDialog();
				HttpResult result = HttpResult.createWith(jsonObject);
				if(result==null){
					toast(AppT.DEFAULT_HTTP_ERROR);
				}else if(!result.isSuccess()){
					toast(result.returnMsg);
				}else{
					// Keeps every row whose id differs from the deleted one, in order; ids 7, 9,
					// 12 with 9 deleted leave 7, 12.
					JSONArray freshDatas = new JSONArray();
					for(int i = 0;i<mUserAdapter.getCount();i++){
						JSONObject each = (JSONObject)mUserAdapter.getItem(i);
						if(each.optLong("id")!=(data.optLong("id"))){
							freshDatas.put(each);
						}
					}
					mUserAdapter.fillDatas(freshDatas);
				}
			}
			
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				HttpUtil.onError(params.getUri() , ex);
				closeDialog();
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
	 * Swipe adapter over a JSONArray of applications; each element's "friend" object gives avatar,
	 * nickname and mobile, while "remark" and "status" sit on the application itself. getCount and
	 * getItem treat a null array as empty.
	 */
	private class BuddyApplyAdpater extends BaseSwipeAdapter{
		private JSONArray datas ;

		public JSONArray getDatas() {return datas;}
		/**
		 * Replaces the array reference rather than copying it, then notifies the list; the callers
		 * pass a freshly built array after each change.
		 */
		public void fillDatas(JSONArray datas) {
			this.datas = datas;
			notifyDataSetChanged();
		}

		private Activity mActivity ;
		private LayoutInflater mInflater;
		
		 public BuddyApplyAdpater(Activity context) {
	            this.mActivity = context;
	            mInflater = LayoutInflater.from(context);
	     }
		
		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.list_swipe;
		}
		
		@Override
		public View generateView(final int position, ViewGroup parent) {
			// The delete listener is bound once when the row view is made, so it ignores the
			// position argument, which would go stale once the view is reused for another row.
			View v = mInflater.inflate(R.layout.adapter_buddy_apply_cell, parent, false);
			final SwipeLayout swipeLayout = v.findViewById(getSwipeLayoutResourceId(position));
	        v.findViewById(R.id.ll_menu).setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	            swipeLayout.close();
	            // the menu's tag holds the position the row shows now (set in fillValues)
	            doDeleteApply((JSONObject)getItem((Integer) v.getTag()));
	          }
	        });
	        return v;
		}

		@Override
		public void fillValues(int position, View convertView) {
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.adapter_buddy_apply_cell, null);
			}
			// Must run on every fill, because a reused row view would otherwise keep the tag of
			// the row it showed before.
			convertView.findViewById(R.id.ll_menu).setTag(position);
			final CircleImageView avatarImg = ViewHolder.get(convertView, R.id.user_avatar_img);
			final TextView nickNameTv = ViewHolder.get(convertView, R.id.user_nickname_txt);
			final TextView remarkTv = ViewHolder.get(convertView, R.id.user_remark_txt);
			final TextView addBtn = ViewHolder.get(convertView, R.id.user_add_btn);
			
			final JSONObject each = (JSONObject)getItem(position);
			final JSONObject user = each.optJSONObject("friend");
			Glide.with(mActivity).load(thumbUrl(user.optString("avatar") , "?imageView/2/w/65")).dontAnimate().into(avatarImg);
			// Falls back to the mobile number when the nickname is blank; a nickname of only
			// spaces also counts as blank for isNotBlank.
			nickNameTv.setText(StringUtils.isNotBlank(user.optString("nickname"))?user.optString("nickname"):user.optString("mobile"));
			remarkTv.setText(each.optString("remark"));
			
			// A non-zero status shows the agreed label on a transparent, disabled button; 0 shows
			// the styled agree button. The listener is set only for 0, and a disabled button
			// delivers no clicks, so a listener left from an earlier row does nothing.
			if(each.optInt("status")!=0){
				addBtn.setText("已同意");
				addBtn.setBackgroundResource(R.color.transparent);
				addBtn.setEnabled(false);
			}else{
				addBtn.setText("同意");
				addBtn.setBackgroundResource(R.drawable.round_corner_shade_default_style);
				// Padding is set after the background because setting a background resource can
				// replace the view's padding with the drawable's own.
				int topPadding = (int)BuddyApplyListActivity.this.getResources().getDimension(R.dimen.common_5);
				int leftPadding = (int)BuddyApplyListActivity.this.getResources().getDimension(R.dimen.common_8);
				addBtn.setPadding(leftPadding,topPadding,leftPadding,topPadding);
				addBtn.setEnabled(true);
				addBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// each is the adapter's own element, so doOk changes the very object this
						// row shows.
						doOk(each);
					}
				});
			}
		}

		@Override
		public int getCount() {return datas==null?0:datas.length();}

		@Override
		public Object getItem(int position) {return datas==null?null:datas.optJSONObject(position);}

		@Override
		public long getItemId(int position) {return 0;}
	}

}
