/*
 * Hosts a StoreFragment in pick mode and forwards the store the user picks to the next screen. The
 * "RequestCode" intent extra chooses both the status bar color and the destination. onCreate
 * passes that code to the fragment as "type", and dataPickCallBack reads it again to route the
 * picked store.
 */
package com.daltarex.activity.store;

import android.graphics.Color;
import android.os.Bundle;

import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.cs.CSListActivity;
import com.daltarex.activity.fragment.StoreFragment;
import com.daltarex.activity.other.CarBookActivity;

import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_fragment)
public class StoreListActivity extends BaseActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Only code 101 gets the fixed color; every other value, including a missing extra, falls
        // back to store_color.
        int requestCode = getIntentInt("RequestCode");
        if(requestCode == 101){
            StatusBarUtil.setColor(this, Color.parseColor("#cb3863"));
        }else{
            StatusBarUtil.setColor(this, getResources().getColor(R.color.store_color));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StoreFragment storeFragment = new StoreFragment();
        Bundle args = new Bundle();
        args.putInt("type", getIntentInt("RequestCode"));
        args.putBoolean("PICK_MODE", true);
        storeFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, storeFragment).show(storeFragment).commit();
    }

    public void dataPickCallBack(JSONObject store){
        int requestCode = getIntentInt("RequestCode");
        switch (requestCode){
            // 100 opens CarBookActivity and 101 opens CSListActivity with the picked store; any
            // other code leaves the pick unhandled.
            case 100:
                CarBookActivity.go(this, store);
                break;
            case 101:
                CSListActivity.go(this, store);
                break;
        }
    }

}
