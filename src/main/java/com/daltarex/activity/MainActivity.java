/*
 * Home screen with four tabs, each a fragment that is shown or hidden in one container as the
 * radio group changes. The message and "my" tabs require a login. tabChange resets all four button
 * icons, highlights the chosen one, sets the status bar colour and calls switchIndex, which swaps
 * the fragments. While resumed, the activity installs mHandler as the static ReceiverHandler
 * target, which forwards message codes to the index and message fragments; onDestroy clears it.
 * Back exits the app after location updates are unregistered.
 */
package com.daltarex.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jaeger.library.StatusBarUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.fragment.IndexFragment;
import com.daltarex.activity.fragment.MessageFragment;
import com.daltarex.activity.fragment.MyFragment;
import com.daltarex.activity.fragment.StoreFragment;
import com.daltarex.activity.other.AdsActivity;
import com.daltarex.activity.user.LoginActivity;
import com.daltarex.core.ReceiverHandler;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_index)
public class MainActivity extends AdsActivity {

    @ViewInject(R.id.radiogroup)
    private RadioGroup radioGroup;
    @ViewInject(R.id.radio_btn0)
    private RadioButton indexRBtn;
    @ViewInject(R.id.radio_btn1)
    private RadioButton storeRBtn;
    @ViewInject(R.id.radio_btn2)
    private RadioButton msgRBtn;
    @ViewInject(R.id.radio_btn3)
    private RadioButton myRBtn;

    /**
     * Kept in tab order 0 to 3, matching radio_btn0 to radio_btn3; the login rollback relies on
     * the radio group's children being in the same order.
     */
    private Fragment[] fragments;

    private IndexFragment indexFragment;
    private StoreFragment storeFragment;
    private MessageFragment messageFragment;
    private MyFragment myFragment;

    /**
     * Index into fragments of the tab now shown; starts at 0, the index tab that initFragment
     * adds.
     */
    private int currentTabIndex;
    /**
     * The tab shown before the last switch; it is updated only when the tab actually changes.
     */
    public int fromIndex;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 100 refreshes the banner and 103 the city on the index fragment, 101 refreshes the
            // unread state on the message fragment; other codes are ignored.
            if (msg.what == 100) {
                indexFragment.updateBanner();
            } else if (msg.what == 101) {
                messageFragment.updateApplyUnreadUI();
            } else if (msg.what == 103) {
                indexFragment.updateCity();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The message and "my" tabs need a login. When logged out, login is opened,
                // tabChange is skipped and the tab shown is checked again.
                if (checkedId == R.id.radio_btn2 || checkedId == R.id.radio_btn3) {
                    if (!isLogin()) {
                        group.check(group.getChildAt(currentTabIndex).getId());
                        open(LoginActivity.class);
                        return;
                    }
                }

                tabChange(checkedId);
            }
        });

        initFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ReceiverHandler.handler = null;
    }

    private void initFragment() {
        indexFragment = new IndexFragment();
        storeFragment = new StoreFragment();
        messageFragment = new MessageFragment();
        myFragment = new MyFragment();
        fragments = new Fragment[]{indexFragment, storeFragment, messageFragment, myFragment};
        // Only the index fragment is added at start; switchIndex adds each of the others the first
        // time its tab is chosen.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, indexFragment)
                .show(indexFragment).hide(storeFragment).commit();
    }

    private void tabChange(int checkedId) {
        // All four icons are reset to their plain images first, so only the checked tab keeps its
        // highlighted image.
        indexRBtn.setBackgroundResource(R.mipmap.m0);
        storeRBtn.setBackgroundResource(R.mipmap.m1);
        msgRBtn.setBackgroundResource(R.mipmap.m2);
        myRBtn.setBackgroundResource(R.mipmap.m3);
        if (checkedId == R.id.radio_btn0) {
            indexRBtn.setBackgroundResource(R.mipmap.m0h);

            StatusBarUtil.setColor(this, getResources().getColor(R.color.black));


            switchIndex(0);
        } else if (checkedId == R.id.radio_btn1) {
            storeRBtn.setBackgroundResource(R.mipmap.m1h);

            switchIndex(1);

            StatusBarUtil.setColor(this, getResources().getColor(R.color.store_color));
        } else if (checkedId == R.id.radio_btn2) {
            msgRBtn.setBackgroundResource(R.mipmap.m2h);

            switchIndex(2);

            StatusBarUtil.setColor(this, getResources().getColor(R.color.store_color));
        } else if (checkedId == R.id.radio_btn3) {
            myRBtn.setBackgroundResource(R.mipmap.m3h);

            switchIndex(3);

            StatusBarUtil.setColor(this, Color.parseColor("#2A93BB"));
        }
    }


    public void switchIndex(int index) {
        // Choosing the tab already shown commits no transaction and does not refetch order data.
        // Example: switching from 0 to 3 hides the index fragment, adds myFragment on first use,
        // shows it, fetches its order data and sets fromIndex to 0.
        if (currentTabIndex != index) {
            fromIndex = currentTabIndex;
            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
            trx.hide(fragments[currentTabIndex]);
            if (!fragments[index].isAdded()) {
                trx.add(R.id.fragment_container, fragments[index]);
            }
            trx.show(fragments[index]).commit();

            if (fragments[index] == myFragment) {

                myFragment.fetchOrderData();
            }
        }
        currentTabIndex = index;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never pops this screen: it always goes through exit, and the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void exit() {
        // Location updates are stopped before the base exit runs.
        KTaoApplication.INSTANCE.mLocationService.unregisterListener(KTaoApplication.INSTANCE.mBdLocationListener);

        super.exit();
    }

    public void goRoomBook() {
        // Checking the store button fires the group listener, which runs tabChange for the store
        // tab without a login check.
        storeRBtn.setChecked(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 200 for request 102 reloads the user info in MyFragment.
        if (resultCode == 200) {
            if (requestCode == 102) {
                myFragment.initUserInfo();
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reinstalled on each resume and cleared only in onDestroy.
        ReceiverHandler.handler = mHandler;

    }
}
