/*
 * Lists car orders in four tabs, each a CarOrderFragment filtered by a status of 0 to 3. All four
 * share the order type read from the "arg" intent extra. The first fragment is added at startup
 * and the others only when their tab is first chosen. Switching tabs then hides the old fragment
 * and shows the new one. The selected index drives both the fragment transaction and the
 * highlighted tab label and underline.
 */
package com.daltarex.activity.other;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.fragment.BaseFragment;
import com.daltarex.activity.fragment.CarOrderFragment;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

@ContentView(R.layout.activity_fragment_content_with_tab)
public class CarOrderListActivity extends BaseActivity {
    /**
     * Index of the visible tab, starting at 0 to match the fragment added in onCreate; tabChanged
     * reads it as the fragment to hide.
     */
    private int tabIndex;
    private CarOrderFragment mOrderFragment0;
    private CarOrderFragment mOrderFragment1;
    private CarOrderFragment mOrderFragment2;
    private CarOrderFragment mOrderFragment3;
    private BaseFragment[] fragments;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.light_gray));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        // An "arg" of 1 gives the parking-order title, and any other value gives the driver-order
        // title.
        if (getIntentInt("arg") == 1) {
            addTextViewByIdAndStr(R.id.navi_title_txt, "泊车订单");
        } else {
            addTextViewByIdAndStr(R.id.navi_title_txt, "代驾订单");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();
        findViewById(R.id.tab_line).setVisibility(View.GONE);
        mOrderFragment0 = new CarOrderFragment();
        mOrderFragment0.setArguments(getFragmentArg(0));
        mOrderFragment1 = new CarOrderFragment();
        mOrderFragment1.setArguments(getFragmentArg(1));
        mOrderFragment2 = new CarOrderFragment();
        mOrderFragment2.setArguments(getFragmentArg(2));
        mOrderFragment3 = new CarOrderFragment();
        mOrderFragment3.setArguments(getFragmentArg(3));

        fragments = new BaseFragment[]{mOrderFragment0, mOrderFragment1, mOrderFragment2, mOrderFragment3};

        FragmentTransaction fragmetnTransaction = getSupportFragmentManager().beginTransaction();
        // Only the first tab's fragment is attached here; tabChanged adds the others the first
        // time they are selected.
        fragmetnTransaction.add(R.id.fragment_container, mOrderFragment0).show(mOrderFragment0).commit();

        // With tabIndex already 0 this runs no transaction and only paints the tab row, since
        // fragment 0 is already shown.
        tabChanged(0);
    }

    /**
     * Each fragment gets its tab's status plus the same "type" taken from the launching intent's
     * "arg" extra.
     */
    private Bundle getFragmentArg(int status) {
        Bundle arg = new Bundle();
        arg.putInt("status", status);
        arg.putInt("type", getIntentInt("arg"));
        return arg;
    }

    @Event({R.id.order_tab_layout0, R.id.order_tab_layout1, R.id.order_tab_layout2,
            R.id
                    .order_tab_layout3})
    private void tabBtnClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.order_tab_layout0:
                // Each case skips a tab that is already selected, so tapping the current tab
                // triggers no transaction or repaint.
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
        int[] txtIds = new int[]{R.id.order_tab_tv0, R.id.order_tab_tv1, R.id.order_tab_tv2, R
                .id.order_tab_tv3};
        int[] lineIds = new int[]{R.id.order_tab_line0, R.id.order_tab_line1, R.id
                .order_tab_line2, R.id.order_tab_line3};
        for (int i = 0; i < lineIds.length; i++) {
            // The chosen tab gets the highlight colour and a visible underline; the rest go back
            // to black with their underlines hidden.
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
        // No transaction when the tab is unchanged; this is how the call from onCreate avoids
        // hiding and re-showing fragment 0.
        if (tabIndex != currentIndex) {
            FragmentTransaction fragmetnTransaction = getSupportFragmentManager()
                    .beginTransaction();

            // Hiding uses the old tabIndex, so tabIndex must be updated only after the transaction
            // is built.
            fragmetnTransaction.hide(fragments[tabIndex]);
            // The isAdded check keeps a fragment from being added twice when its tab is chosen
            // again.
            if (!fragments[currentIndex].isAdded()) {
                fragmetnTransaction.add(R.id.fragment_container, fragments[currentIndex]);
            }
            fragmetnTransaction.show(fragments[currentIndex]).commit();
        }

        tabIndex = currentIndex;

        updateTabUI();
    }

}
