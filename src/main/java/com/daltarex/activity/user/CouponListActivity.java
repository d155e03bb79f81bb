/*
 * Shows the user's coupons under four tabs. Each tab has its own CouponFragment with a "status"
 * argument from 0 to 3. The first fragment is added at startup, and the others are added the first
 * time their tab is chosen. tabChanged hides the visible fragment, shows the chosen one, records
 * tabIndex and restyles the tabs through updateTabUI.
 */
package com.daltarex.activity.user;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.fragment.BaseFragment;
import com.daltarex.activity.fragment.CouponFragment;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

/**
 * 我的优惠券
 */
@ContentView(R.layout.activity_fragment_content_with_tab)
public class CouponListActivity extends BaseActivity {
    private CouponFragment mFragment0;
    private CouponFragment mFragment1;
    private CouponFragment mFragment2;
    private CouponFragment mFragment3;
    /**
     * Holds the four fragments in tab order, so tabIndex and the tab number are used directly as
     * indexes.
     */
    private BaseFragment[] fragments;
    /**
     * Index of the fragment now shown. It starts at the int default 0, which matches mFragment0
     * being the first one added, and tabChanged relies on it to know which fragment to hide.
     */
    private int tabIndex;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.light_gray));
    }
    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        this.addTextViewByIdAndStr(R.id.navi_title_txt, "我的优惠券");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 不恢复旧的Fragment,下面总是新建并添加,否则旋转等重建后列表会重叠
        super.onCreate(null);
        initNaviHeadView();
        addTextViewByIdAndStr(R.id.order_tab_tv0, "全部");
        addTextViewByIdAndStr(R.id.order_tab_tv1, "未使用");
        addTextViewByIdAndStr(R.id.order_tab_tv2, "已使用");
        addTextViewByIdAndStr(R.id.order_tab_tv3, "已过期");


        mFragment0 = new CouponFragment();
        // The status values follow the tab labels: 0 all, 1 unused, 2 used, 3 expired.
        mFragment0.setArguments(getFragmentArg(0));
        mFragment1 = new CouponFragment();
        mFragment1.setArguments(getFragmentArg(1));
        mFragment2 = new CouponFragment();
        mFragment2.setArguments(getFragmentArg(2));
        mFragment3 = new CouponFragment();
        mFragment3.setArguments(getFragmentArg(3));

        fragments = new BaseFragment[]{mFragment0, mFragment1, mFragment2, mFragment3};
        FragmentTransaction fragmetnTransaction = getSupportFragmentManager().beginTransaction();
        // Only the first fragment is added now; tabChanged adds the rest when their tab is first
        // chosen.
        fragmetnTransaction.add(R.id.fragment_container,mFragment0).show(mFragment0).commit();
        // tabIndex is already 0, so this call skips the transaction and only styles the tab row.
        this.tabChanged(0);
    }

    private Bundle getFragmentArg(int status) {
        Bundle arg = new Bundle();
        arg.putInt("status", status);
        return arg;
    }

    @Event({R.id.order_tab_layout0, R.id.order_tab_layout1, R.id.order_tab_layout2, R.id.order_tab_layout3})

    private void tabBtnClick(View v) {
        // Lets the base class handle the click first, then switches tabs.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.order_tab_layout0:
                // Skips reselecting the tab already shown; tabChanged would also skip the
                // transaction, but this avoids a needless restyle.
                if (this.tabIndex != 0) {
                    this.tabChanged(0);
                }
                break;
            case R.id.order_tab_layout1:
                if (this.tabIndex != 1) {
                    this.tabChanged(1);
                }
                break;
            case R.id.order_tab_layout2:
                if (this.tabIndex != 2) {
                    this.tabChanged(2);
                }
                break;
            case R.id.order_tab_layout3:
                if (this.tabIndex != 3) {
                    this.tabChanged(3);
                }
                break;


        }


    }

    private void updateTabUI() {
        int[] txtIds = {R.id.order_tab_tv0, R.id.order_tab_tv1, R.id.order_tab_tv2, R.id.order_tab_tv3};
        int[] lineIds = {R.id.order_tab_line0, R.id.order_tab_line1, R.id.order_tab_line2, R.id.order_tab_line3};
        // txtIds and lineIds are parallel arrays of four, so one index styles both the label and
        // the underline of a tab.
        for (int i = 0; i < lineIds.length; i++) {
            if (i == this.tabIndex) {
                // The selected tab gets a purple-red label and a visible underline; the others get
                // black labels and hidden underlines.
                setTextColor(txtIds[i], R.color.purple_red_color);
                showViewById(lineIds[i]);
            } else {
                setTextColor(txtIds[i], R.color.black);
                hideViewId(lineIds[i],false);
            }
        }
    }


    private void tabChanged(int currentIndex) {
        if (this.tabIndex != currentIndex) {
            FragmentTransaction fragmetnTransaction = this.getSupportFragmentManager().beginTransaction();
            // For example, moving from tab 0 to tab 2 hides fragments[0], adds fragments[2] if it
            // has not been added yet, shows it and commits, and then tabIndex becomes 2.
            fragmetnTransaction.hide(fragments[this.tabIndex]);
            if (!fragments[currentIndex].isAdded()) {
                fragmetnTransaction.add(R.id.fragment_container, fragments[currentIndex]);
            }
            fragmetnTransaction.show(fragments[currentIndex]).commit();
        }
        // Set even when nothing changed, so updateTabUI always matches the current index.
        this.tabIndex = currentIndex;
        updateTabUI();
    }


}
