/*
 * Shows store room orders under four tabs, each backed by its own StoreOrderFragment that filters
 * by a status value passed in its arguments. onCreate creates all four fragments but adds only the
 * first. tabChanged hides the current fragment, adds the target on its first visit and shows it;
 * updateTabUI then recolors the labels and underlines. When a detail screen returns an updated
 * order, onActivityResult pushes it to every fragment.
 */
package com.daltarex.activity.store;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;

import com.android.utils.AppUtil;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.fragment.StoreOrderFragment;

import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_fragment_content_with_tab)
public class StoreOrderListActivity extends StoreRechargeActivity {
    @ViewInject(R.id.navi_top_bg_layout)
    private LinearLayout naviTopBgLayout;
    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;

    private StoreOrderFragment mOrderFragment0;
    private StoreOrderFragment mOrderFragment1;
    private StoreOrderFragment mOrderFragment2;
    private StoreOrderFragment mOrderFragment3;
    /**
     * Index into fragments and into the tab id arrays, from 0 to 3; it starts at 0, matching the
     * fragment added in onCreate.
     */
    private int tabIndex;

    private StoreOrderFragment[] fragments;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.store_color));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        naviTopBgLayout.setBackgroundResource(R.color.store_color);
        naviTopLayout.setBackgroundResource(R.color.store_color);
        setTextColor(R.id.navi_title_txt, R.color.white);
        addTextViewByIdAndStr(R.id.navi_title_txt, "包厢订单");

        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();
        findViewById(R.id.fragment_container).setBackgroundResource(R.color.bg_color);
        addTextViewByIdAndStr(R.id.order_tab_tv0, "全部");
        addTextViewByIdAndStr(R.id.order_tab_tv1, "待支付");
        addTextViewByIdAndStr(R.id.order_tab_tv2, "已支付");
        addTextViewByIdAndStr(R.id.order_tab_tv3, "已取消");

        mOrderFragment0 = new StoreOrderFragment();
        mOrderFragment0.setArguments(getFragmentArg(0));
        mOrderFragment1 = new StoreOrderFragment();
        mOrderFragment1.setArguments(getFragmentArg(1));
        mOrderFragment2 = new StoreOrderFragment();
        // Tab positions and status values differ: tab 2 filters status 3 and tab 3 filters status
        // 4, while tabs 0 and 1 use 0 and 1.
        mOrderFragment2.setArguments(getFragmentArg(3));
        mOrderFragment3 = new StoreOrderFragment();
        mOrderFragment3.setArguments(getFragmentArg(4));
        fragments = new StoreOrderFragment[]{mOrderFragment0, mOrderFragment1, mOrderFragment2, mOrderFragment3};
        FragmentTransaction fragmetnTransaction = getSupportFragmentManager().beginTransaction();
        fragmetnTransaction.add(R.id.fragment_container, mOrderFragment0).show(mOrderFragment0).commit();
        // tabIndex is already 0 here, so this skips the transaction and only styles the tabs; the
        // first fragment was added just above.
        tabChanged(0);
    }

    private Bundle getFragmentArg(int status){
        Bundle arg = new Bundle();
        arg.putInt("status", status);
        return arg;
    }

    @Event({R.id.order_tab_layout0, R.id.order_tab_layout1, R.id.order_tab_layout2, R.id.order_tab_layout3})
    private void tabBtnClick(View v) {
        // Hands the click to the base activity's onClick first.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.order_tab_layout0:
                // Clicking the tab that is already selected does nothing.
                if (tabIndex != 0) {
                    tabChanged(0);
                }
                break;
            case R.id.order_tab_layout1:
                if (tabIndex != 1) {
                    tabChanged(1);
                }
                break;
            case R.id.order_tab_layout2:
                if (tabIndex != 2) {
                    tabChanged(2);
                }
                break;
            case R.id.order_tab_layout3:
                if (tabIndex != 3) {
                    tabChanged(3);
                }
                break;
        }
    }

    private void updateTabUI() {
        int[] txtIds = new int[]{R.id.order_tab_tv0, R.id.order_tab_tv1, R.id.order_tab_tv2, R.id.order_tab_tv3};
        int[] lineIds = new int[]{R.id.order_tab_line0, R.id.order_tab_line1, R.id.order_tab_line2, R.id.order_tab_line3};
        // Both id arrays are in tab order, so one index picks a tab's label and its underline. The
        // selected tab gets purple_red_color and a visible line; the others get black and a hidden
        // line.
        for (int i = 0; i < lineIds.length; i++) {
            if (i == tabIndex) {
                setTextColor(txtIds[i], R.color.purple_red_color);
                showViewById(lineIds[i]);
            } else {
                setTextColor(txtIds[i], R.color.black);
                hideViewId(lineIds[i], false);
            }
        }
    }

    private void tabChanged(int currentIndex) {
        // Fragments are hidden and shown rather than replaced, so each tab keeps its fragment once
        // it is added. For example, going from tab 0 to tab 2 hides fragment 0 and adds fragment 2
        // on its first visit.
        if (tabIndex != currentIndex) {
            FragmentTransaction fragmetnTransaction = getSupportFragmentManager().beginTransaction();
            fragmetnTransaction.hide(fragments[tabIndex]);
            if (!fragments[currentIndex].isAdded()) {
                fragmetnTransaction.add(R.id.fragment_container, fragments[currentIndex]);
            }
            fragmetnTransaction.show(fragments[currentIndex]).commit();
        }
        // Set after the transaction because hide() must use the old index.
        tabIndex = currentIndex;
        updateTabUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on request code 300 with result 200, the result
        // StoreOrderDetailActivity.refreshOrder sets along with the "freshOrder" extra.
        if(requestCode == 300 && resultCode == 200){
            JSONObject freshOrder = AppUtil.toJsonObject(data.getStringExtra("freshOrder"));
            if(!AppUtil.isNull(freshOrder)){
                // Every fragment gets the order, including hidden ones and any never shown yet.
                for(int i=0;i<fragments.length;i++){
                    fragments[i].refreshOrder(freshOrder);
                }
            }
        }
    }
}
