/*
 * Lists the user's shipping addresses fetched from "getUserShipAddress" in a swipe list with
 * pull-to-refresh, plus a footer button that adds a new address. The intent flag "pickMode"
 * selects the mode. In pick mode, tapping a row returns that address as JSON in "data" with result
 * 200; otherwise it opens `ShipAddressEditActivity` with request code 300. An edit screen that
 * returns 200 triggers a reload. The swipe menu deletes an address on the server and then drops it
 * from the local array. `taskRunning` keeps two loads from overlapping.
 */
package com.daltarex.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.utils.ViewHolder;
import com.android.widgets.swipe.SwipeLayout;
import com.android.widgets.swipe.adapters.BaseSwipeAdapter;
import com.android.widgets.xlistview.XListView;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_signle_swipe_xlistview)
public class ShipAddressListActivity extends BaseActivity implements AdapterView.OnItemClickListener,XListView.IXListViewListener{

    @ViewInject(R.id.xlistview)
    private XListView mListView;

    private AddressAdapter mAdapter;
    private View	footerView;

    /**
     * True from the start of `loadDatas` until any of its callbacks runs; `onRefresh` does nothing
     * while it is set.
     */
    private boolean taskRunning;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this,getResources().getColor(R.color.light_gray));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        addTextViewByIdAndStr(R.id.navi_title_txt,"我的收货地址");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();
        mListView.setDivider(null);
        mListView.setPullRefreshEnable(true);
        // Load-more is off, and `onLoadMore` is empty, because the whole list comes back in one
        // request.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(this);
        //footerView
        footerView=inflateView(R.layout.view_ship_address_footer);
        // The add button in the footer is routed to this activity's `onClick`.
        addClickListener(footerView, new int[]{R.id.ship_address_add_btn});
        mListView.addFooterView(footerView);
        mAdapter=new AddressAdapter(INSTANCE);
        mListView.setAdapter(mAdapter);
        // The first load goes through `onRefresh`, so the same running and network checks apply.
        onRefresh();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId()==R.id.ship_address_add_btn){
            // Request code 300 is matched in `onActivityResult` to reload after a save.
            open(ShipAddressEditActivity.class,300);
        }
    }

    @Override
    public void onRefresh() {
        if (!taskRunning&&isNetOk()) {
            loadDatas();
        } else {
            // When no load starts, the refresh header is still stopped so it does not stay
            // spinning.
            mListView.stopRefresh();
        }
    }

    @Override
    public void onLoadMore() {

    }

    public void loadDatas(){
        taskRunning=true;
        RequestParams params= HttpUtil.requestParams("getUserShipAddress");
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                taskRunning=false;
                mListView.stopRefresh();
                HttpResult result=HttpResult.createWith(jsonObject);
                if (result==null){
                    toast(AppT.DEFAULT_HTTP_ERROR);
                }
                else if (result.isSuccess()){
                    // Assumes the payload is an array; it replaces the whole list.
                    JSONArray datas=(JSONArray)result.payload;
                    mAdapter.fillDatas(datas);
                }
                else {
                    toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(),ex);
                taskRunning=false;
                mListView.stopRefresh();
                toast(AppT.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                taskRunning=false;
                mListView.stopRefresh();
            }

            @Override
            public void onFinished() {
                taskRunning=false;
                mListView.stopRefresh();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200 is the result `ShipAddressEditActivity` sets after a successful save.
        if (300==requestCode&&resultCode==200){
            onRefresh();
        }
    }

    /**
     * Adapter over a `JSONArray`. `BaseSwipeAdapter` builds each row in `generateView` and binds
     * data in `fillValues`, and every row uses the same swipe layout id.
     */
    private class AddressAdapter extends BaseSwipeAdapter{

        private JSONArray datas;

        public JSONArray getDatas() {
            return datas;
        }

        public void fillDatas(JSONArray datas){
            this.datas=datas;
            notifyDataSetChanged();
        }

        private LayoutInflater mInflater;

        public AddressAdapter(Activity context) {
            mInflater=LayoutInflater.from(context);
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.address_list_swipe;
        }

        @Override
        public View generateView(final int position, ViewGroup parent) {
            View v= mInflater.inflate(R.layout.adapter_ship_address_cell, parent,false);
            final SwipeLayout swipeLayout=v.findViewById(getSwipeLayoutResourceId(position));
            View menuView=v.findViewById(R.id.ll_menu);
            // The listener is attached once, when the row is built. Rows are reused for other
            // positions, so it reads the position from the tag instead of `position`.
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    swipeLayout.close();
                    // the menu's tag holds the position the row shows now (set in fillValues)
                    doRemoveShipAddress((JSONObject)getItem((Integer) v.getTag()));
                }
            });
            return v;
        }

        @Override
        public void fillValues(int position, View convertView) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.adapter_ship_address_cell, null);
            }
            ImageView selectedImg = ViewHolder.get(convertView, R.id.ship_address_select_img);
            TextView userNameTv= ViewHolder.get(convertView, R.id.ship_user_name_txt);
            TextView mobileTv= ViewHolder.get(convertView, R.id.ship_user_mobile_txt);
            TextView addressTv= ViewHolder.get(convertView, R.id.ship_user_address_txt);
            TextView defaultTv= ViewHolder.get(convertView, R.id.user_ship_address_default_txt);
            // The tag is reset on every bind, which keeps the delete menu pointing at the row's
            // current item.
            convertView.findViewById(R.id.ll_menu).setTag(position);
            JSONObject each=(JSONObject) getItem(position);
            userNameTv.setText("收件人:"+each.optString("userName"));
            mobileTv.setText(each.optString("mobile"));
            // Joined with single spaces, e.g. province, city, district and street become "P C D
            // street".
            addressTv.setText(String.format("%s %s %s %s",each.optString("province"),each.optString("city"),each.optString("district"),each.optString("address")));
            defaultTv.setVisibility(each.optInt("isDefault")==1?View.VISIBLE:View.GONE);
            // in pick mode, mark the address that was passed in as currently selected
            selectedImg.setVisibility(View.GONE);
            if (getIntentBoolean("pickMode")){
                // In pick mode the passed address is parsed again on each bind, and the row whose
                // "id" equals it is marked. A missing id reads as 0 with `optLong`.
                JSONObject selectedAddress=AppUtil.toJsonObject(getIntentString("data"));
                if (each.optLong("id")==selectedAddress.optLong("id")) {
                    selectedImg.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getCount() {
            // Before the first load `datas` is null, so the list is empty.
            return datas==null?0:datas.length();
        }

        @Override
        public Object getItem(int position) {
            return datas==null?null:datas.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; row identity is never used.
            return 0;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions run one ahead of adapter indexes, hence `position-1`. A tap outside the
        // data, such as on the footer, gets null from `optJSONObject` and is ignored.
        JSONObject each=(JSONObject)mAdapter.getItem(position-1);
        if (each == null) {
            return;
        }
        if (getIntentBoolean("pickMode")) {
            Intent intent = new Intent();
            // Pick mode hands the tapped address back as a JSON string under "data" with result
            // 200.
            intent.putExtra("data", each.toString());
            setResult(200, intent);
            goBack();
        }
        else{
            // Passes the address as "data", which the edit screen parses to prefill its fields and
            // send the id.
            open(ShipAddressEditActivity.class, 300, "data", each.toString());
        }
    }

    /**
     * On success, the list is rebuilt without every entry whose "id" matches the deleted one,
     * instead of being fetched again. For example, ids 5, 7, 9 with 7 deleted become 5, 9.
     */
    private void doRemoveShipAddress(final JSONObject data){
        showDialog();
        RequestParams params=HttpUtil.requestParams("userShipAddressDelete");
        params.addBodyParameter("id",data.optString("id"));
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();
                HttpResult result=HttpResult.createWith(jsonObject);
                if (result==null){
                    toast(AppT.DEFAULT_HTTP_ERROR);
                }
                else if (result.isSuccess()){
                    JSONArray freshDatas=new JSONArray();
                    for (int i=0;i<mAdapter.getCount();i++){
                        JSONObject each=(JSONObject)mAdapter.getItem(i);
                        if (each.optLong("id")!=data.optLong("id")){
                            freshDatas.put(each);
                        }
                    }
                    mAdapter.fillDatas(freshDatas);
                }
                else{
                    toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The dialog is not closed here; `onFinished` closes it after the error.
                HttpUtil.onError(params.getUri(),ex);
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
}
