/*
 * Shows the mall home screen, with two tabs whose fragments share one container and a bottom menu
 * that also opens login, customer service and the cart. initFragment creates both fragments, and
 * tabChange hides and shows them by index through fragment transactions. While the activity is
 * resumed, its Handler is stored in the shared ReceiverHandler.handler, so other code can post
 * message 100 to refresh the index fragment's banner or 102 to redraw the cart badge. The handler
 * is cleared in onDestroy. The badge count is read from the application-wide
 * KTaoApplication.INSTANCE.gKsCart.
 */
package com.daltarex.activity.mall;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaeger.library.StatusBarUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.fragment.BaseFragment;
import com.daltarex.activity.fragment.KS_CategoryFragment;
import com.daltarex.activity.fragment.KS_IndexFragment;
import com.daltarex.activity.other.AdsActivity;
import com.daltarex.activity.user.LoginActivity;
import com.daltarex.core.ReceiverHandler;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_mall_index)
public class KS_IndexActivity extends AdsActivity {
    /**
     * Indexed by tab number, so position 0 must stay the index fragment and position 1 the
     * category fragment, matching menu images 0 and 1 and currentTabIndex.
     */
    private BaseFragment[] fragments;
    private KS_IndexFragment indexFragment;
    private KS_CategoryFragment categoryFragment;

    /**
     * Starts at 0 by default, which matches initFragment showing the index fragment first.
     */
    private int currentTabIndex;// 当前fragment的index

    /**
     * Only what values 100 and 102 act on, and any other message is ignored. It can only be
     * reached while installed in ReceiverHandler.handler.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 100) {
                indexFragment.updateBannerUI();
            }else if(msg.what == 102) {
                cartItemsChange();
            }
        }
    };
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.pink_color));
    }
    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        naviTopBgLayout.setBackgroundResource(R.color.pink_color);
        naviTopLayout.setBackgroundResource(R.color.pink_color);
        setTextColor(R.id.navi_title_txt, R.color.white);
        addTextViewByIdAndStr(R.id.navi_title_txt, "K币商城");
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // null: the fragment manager restores none of the old pages, initFragment adds them anew
        super.onCreate(null);
        initNaviHeadView();

        initFragment();
    }

    @ViewInject(R.id.navi_top_bg_layout)
    private LinearLayout naviTopBgLayout;
    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;

    @ViewInject(R.id.ks_menu0_img)
    private ImageView mMenu0Img;

    @ViewInject(R.id.ks_menu1_img)
    private ImageView mMenu1Img;

    @ViewInject(R.id.ks_cart_count_tv)
    private TextView cartCountTv;

    /**
     * Menus 0 and 1 switch tabs only when not already selected. Menu 2 opens customer service, and
     * menu 3 always opens the cart screen.
     */
    @Event({R.id.ks_menu0_img,R.id.ks_menu1_img, R.id.ks_menu2_img,R.id.ks_menu3_img})
    private void btnClick(View view) {
        switch (view.getId()) {
            case R.id.ks_menu0_img:
                if(currentTabIndex != 0) {
                    tabChange(0);
                }
                break;
            case R.id.ks_menu1_img:
                if(currentTabIndex != 1) {
                    tabChange(1);
                }
                break;
            case R.id.ks_menu2_img:
                // A logged-out user is sent to the login screen, and the break skips opening
                // customer service.
                if(!isLogin()) {
                    open(LoginActivity.class);
                    break;
                }
                String title="商城客服";
                String sourceTitle = "商城入口";
                // bindQYUserInfo runs before the service screen is opened. The ConsultSource gets
                // the same entry title for all three of its fields.
                bindQYUserInfo();
                ConsultSource source = new ConsultSource(sourceTitle,sourceTitle, sourceTitle);
                Unicorn.openServiceActivity(this, title, source);
                break;
            case R.id.ks_menu3_img:
                open(KS_CartActivity.class);
                break;
        }
    }

    /**
     * Resets both icons to their normal images, then highlights the chosen one and sets the title.
     * The transaction hides the current fragment, adds the target only if it was never added, and
     * shows it. For example, the first switch to 1 adds the category fragment, and later switches
     * only hide and show it, so each fragment keeps its views.
     */
    private void tabChange(int index) {
        mMenu0Img.setImageResource(R.mipmap.ks_m0);
        mMenu1Img.setImageResource(R.mipmap.ks_m1);
        if(index == 0) {
            mMenu0Img.setImageResource(R.mipmap.ks_m0h);
            addTextViewByIdAndStr(R.id.navi_title_txt, "K币商城");
        }else if(index == 1) {
            mMenu1Img.setImageResource(R.mipmap.ks_m1h);
            addTextViewByIdAndStr(R.id.navi_title_txt, "类目");
        }
        if (currentTabIndex != index) {
            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
            trx.hide(fragments[currentTabIndex]);
            if (!fragments[index].isAdded()) {
                trx.add(R.id.fragment_container, fragments[index]);
            }
            trx.show(fragments[index]).commit();
        }
        // Updated after the transaction because hide needs the old index.
        currentTabIndex = index;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here, and redrawing the badge, picks up cart changes made while another
        // screen such as the cart was in front.
        ReceiverHandler.handler = mHandler;
        cartItemsChange();
    }

    private void cartItemsChange() {
        // Hidden first and shown with the count only when it is above zero, so an empty cart shows
        // no badge.
        cartCountTv.setVisibility(View.GONE);
        if(KTaoApplication.INSTANCE.gKsCart.getItemCount() > 0) {
            cartCountTv.setVisibility(View.VISIBLE);
            cartCountTv.setText(String.valueOf(KTaoApplication.INSTANCE.gKsCart.getItemCount()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the shared reference stops messages from reaching this activity's views after
        // it is destroyed.
        ReceiverHandler.handler = null;
    }

    /**
     * Only the index fragment is added here. The category fragment is added on the first
     * tabChange(1).
     */
    private void initFragment() {
        indexFragment = new KS_IndexFragment();
        categoryFragment = new KS_CategoryFragment();
        fragments = new BaseFragment[] { indexFragment, categoryFragment };
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, indexFragment).show(indexFragment)
                .hide(categoryFragment).commit();
    }

}
