/*
 * Settings screen with three actions: clearing the image cache, opening the about page, and
 * logging out after confirmation.
 */
package com.daltarex.activity.other;

import android.os.Bundle;
import android.view.View;

import com.android.widgets.DialogAlert;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

@ContentView(R.layout.activity_set)
public class SetActivity extends BaseActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.white));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        addTextViewByIdAndStr(R.id.navi_title_txt, "设置");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();
    }

    @Event({R.id.clear_cache_txt, R.id.about_txt, R.id.logout_btn})
    private void btnClick(View v) {
        switch (v.getId()) {
            case R.id.clear_cache_txt:
                showDialog();
                // Clears the image disk and memory caches after a fixed 1.5 s wait with the
                // progress dialog up. The dialog then closes and a success toast appears.
                x.task().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        x.image().clearCacheFiles();
                        x.image().clearMemCache();
                        closeDialog();
                        toast("清除成功");
                    }
                }, 1500L);
                break;
            case R.id.about_txt:
                open(AboutActivity.class);
                break;
            case R.id.logout_btn:
                new DialogAlert(this, "退出登录", "确定要退出登录当前账号吗？", new DialogAlert.AlertListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfrim() {
                        // Clears the logged-in user through the application object, then returns
                        // to the main screen.
                        KTaoApplication.INSTANCE.userLogoutCallback();
                        goMain();
                    }
                }).show();
                break;
        }
    }
}
