/*
 * Shows the user's friends in a swipe list, opens a chat on tap and removes a friend from the
 * swipe menu. onCreate first fills the adapter from the application-wide gBuddys array so cached
 * friends appear at once, then onRefresh posts "queryMyFriend" unless a load is running or the
 * network check fails. A successful load replaces gBuddys, passes the array to cacheUserInfos and
 * refills the adapter. Each row's "relationUser" object supplies the avatar, name, chat key and
 * the id sent to "removeFriend".
 */
package com.daltarex.activity.buddy;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.ViewHolder;
import com.android.widgets.CircleImageView;
import com.android.widgets.swipe.SwipeLayout;
import com.android.widgets.swipe.adapters.BaseSwipeAdapter;
import com.android.widgets.xlistview.XListView;
import com.bumptech.glide.Glide;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.chat.ChatActivity;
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
public class BuddyListActivity extends BaseActivity implements AdapterView.OnItemClickListener,XListView.IXListViewListener{

	@ViewInject(R.id.navi_top_content_layout)
	private LinearLayout naviTopLayout;
	
	@ViewInject(R.id.xlistview)
	private XListView mListView;
	
	private UserAdpater mUserAdapter;

	/**
	 * Guards against overlapping friend queries: set when loadDatas posts and cleared by every
	 * callback of that request.
	 */
	private boolean taskRunning ;
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		StatusBarUtil.setColor(this, this.getResources().getColor(R.color.store_color));
	}
	
	@Override
	protected void initNaviHeadView() {
		super.initNaviHeadView();
		naviTopLayout.setBackgroundResource(R.color.store_color);
		setTextColor(R.id.navi_title_txt, R.color.white);
		addTextViewByIdAndStr(R.id.navi_title_txt,"好友");
		setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		initNaviHeadView();
		mListView.setDivider(null);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		findViewById(R.id.root_view).setBackgroundResource(R.color.white);
		mUserAdapter = new UserAdpater(INSTANCE);
		mListView.setAdapter(mUserAdapter);
		
		// If gBuddys is null, getCount gives 0, so the list starts empty until the query returns.
		mUserAdapter.fillDatas(KTaoApplication.INSTANCE.gBuddys);

		onRefresh();
	}

	@Override
	public void onRefresh() {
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
		RequestParams params = HttpUtil.requestParams("queryMyFriend");
		x.http().post(params , new CommonCallback<JSONObject>() {

			@Override
			public void onSuccess(JSONObject jsonObject) {
				taskRunning = false;
				mListView.stopRefresh();
				HttpResult result = HttpResult.createWith(jsonObject);
				if(result==null){
					toast(AppT.DEFAULT_HTTP_ERROR);
				}else if(!result.isSuccess()){
					toast(result.returnMsg);
				}else{
					JSONArray datas = (JSONArray)result.payload;
					// The same array object goes to gBuddys and to the adapter, so the next
					// opening of this screen starts from this result.
					KTaoApplication.INSTANCE.gBuddys = (JSONArray)result.payload;
					KTaoApplication.INSTANCE.cacheUserInfos((JSONArray)result.payload , "relationUser");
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
				taskRunning = false;
				mListView.stopRefresh();
			}
		});
	}

	private void doRemoveBuddy(final JSONObject data) {
		showDialog();
		RequestParams params = HttpUtil.requestParams("removeFriend");
		// The server gets the friend's user id from relationUser, while the local removal below
		// matches rows by each entry's own top-level id.
		params.addBodyParameter("friendId", data.optJSONObject("relationUser").optString("id"));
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
					JSONArray freshDatas = new JSONArray();
					for(int i = 0;i<mUserAdapter.getCount();i++){
						JSONObject each = (JSONObject)mUserAdapter.getItem(i);
						// Keeps rows in order minus those whose top-level id equals the removed
						// one; ids 3, 5, 8 with 5 removed leave 3, 8. optLong reads a missing id
						// as 0.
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
				toast(AppT.DEFAULT_HTTP_ERROR);
			}

			@Override
			public void onCancelled(CancelledException cex) {
				closeDialog();
			}

			@Override
			public void onFinished() {
				// The progress dialog is closed here; the error callback itself only logs and
				// shows a toast.
				closeDialog();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// the list's pull-to-refresh header takes position 0
		final JSONObject user = ((JSONObject)mUserAdapter.getItem(position-1)).optJSONObject("relationUser");
		// The chat is opened with the friend's mobile number under the "userId" key.
		open(ChatActivity.class , "userId" , user.optString("mobile"));
	}
	
	/**
	 * Swipe adapter over a JSONArray of friend entries, each holding a "relationUser" object; a
	 * null array counts as empty.
	 */
	private class UserAdpater extends BaseSwipeAdapter{
		private JSONArray datas ;

		public JSONArray getDatas() {return datas;}
		public void fillDatas(JSONArray datas) {
			this.datas = datas;
			notifyDataSetChanged();
		}

		private Activity mActivity ;
		private LayoutInflater mInflater;
		
		 public UserAdpater(Activity context) {
	            this.mActivity = context;
	            mInflater = LayoutInflater.from(context);
	     }
		
		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.list_swipe;
		}
		
		@Override
		public View generateView(final int position, ViewGroup parent) {
			View v = mInflater.inflate(R.layout.adapter_user_add_cell, parent, false);
			final SwipeLayout swipeLayout = v.findViewById(getSwipeLayoutResourceId(position));
	        // Bound once per row view, so the handler takes the current row from the menu's tag,
	        // which fillValues rewrites on each fill.
	        v.findViewById(R.id.ll_menu).setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	            swipeLayout.close();
	            // the menu's tag holds the position the row shows now (set in fillValues)
	            doRemoveBuddy((JSONObject)getItem((Integer) v.getTag()));
	          }
	        });
	        return v;
		}

		@Override
		public void fillValues(int position, View convertView) {
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.adapter_user_add_cell, null);
			}
			convertView.findViewById(R.id.ll_menu).setTag(position);
			final CircleImageView avatarImg = ViewHolder.get(convertView, R.id.user_avatar_img);
			final TextView nickNameTv = ViewHolder.get(convertView, R.id.user_nickname_txt);
			final TextView addBtn = ViewHolder.get(convertView, R.id.user_add_btn);
			// The shared cell layout carries an add button this list does not use, so it is hidden
			// on every fill.
			addBtn.setVisibility(View.GONE);
			final JSONObject user = ((JSONObject)getItem(position)).optJSONObject("relationUser");
			Glide.with(mActivity).load(thumbUrl(user.optString("avatar") , "?imageView/2/w/65")).dontAnimate().into(avatarImg);
			// Shows the nickname, or the mobile number when the nickname is blank or only
			// whitespace.
			nickNameTv.setText(StringUtils.isNotBlank(user.optString("nickname"))?user.optString("nickname"):user.optString("mobile"));
		}

		@Override
		public int getCount() {return datas==null?0:datas.length();}

		@Override
		public Object getItem(int position) {return datas==null?null:datas.optJSONObject(position);}

		@Override
		public long getItemId(int position) {return 0;}
	}

}
