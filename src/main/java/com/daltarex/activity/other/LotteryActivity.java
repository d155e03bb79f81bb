/*
 * Shows a prize wheel for the current store: the user taps the centre pointer to spin it, and the
 * angle where the wheel stops picks a prize that is reported to the server. lotteryInfo holds the
 * latest payload from any of three requests (loading the user's lottery state, submitting a spin,
 * reporting a share). Each success handler stores that payload and calls updateUI, which works out
 * the remaining chances and whether the pointer and share button can be used. startDegree links
 * tryLottery to the animation listener, which reads the final angle once the spin ends. A
 * successful share to WeChat moments is reported to the server and refreshes lotteryInfo, whose
 * share flags can add one chance in calChance.
 */
package com.daltarex.activity.other;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_lottery)
public class LotteryActivity extends BaseActivity {

    @ViewInject(R.id.navi_top_bg_layout)
    private LinearLayout naviTopBgLayout;
    @ViewInject(R.id.lottery_num_tv)
    private TextView chanceTv;
    @ViewInject(R.id.lottery_inner_img)
    private ImageView pointIv;
    @ViewInject(R.id.lottery_outter_img)
    private ImageView wheelIv;
    @ViewInject(R.id.lottery_result_layout)
    private LinearLayout resultLayout;
    @ViewInject(R.id.lottery_result_mask_tv)
    private TextView resultMaskTv;
    @ViewInject(R.id.lottery_result_tv)
    private TextView resultTv;

    //奖励列表
    private final String[] lotteryStr = {"恭喜您获得果盘券", "恭喜您获得啤酒券", "谢谢参与", "恭喜您获得包厢券", "恭喜您获得5K币", "恭喜您获得爆米花券"};
    //转一圈的时间
    private static final long ONE_WHEEL_TIME = 500L;
    private boolean lightsOn = true;
    //转盘初始角度
    private int startDegree = 0;
    //每次转动圈数
    private int[] laps = {5, 7, 10, 15};
    //每次结束时的角度
    private int[] angles = {0, 60, 120, 180, 240, 300};

    /**
     * Last payload returned by the server. It is null before the first response and after a store
     * change, and calChance yields 0 while it is null.
     */
    private JSONObject lotteryInfo;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Tints the status bar with the same colour that initNaviHeadView gives the top bar.
        StatusBarUtil.setColor(this, Color.parseColor("#C95A77"));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        naviTopBgLayout.setBackgroundColor(Color.parseColor("#C95A77"));
        initNaviTitleWithStore();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();
        // The layout is made invisible rather than gone, so it is still measured. After 200 ms the
        // delayed task sizes the mask to resultLayout's measured height, so the mask covers the
        // result text until a spin ends.
        resultLayout.setVisibility(View.INVISIBLE);
        resultLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                resultMaskTv.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.VISIBLE);
                resultMaskTv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, resultLayout.getMeasuredHeight()));
            }
        }, 200L);
        // loadData is asynchronous, so the updateUI call below runs while lotteryInfo is still
        // null. It shows zero chances and a disabled pointer until the response triggers its own
        // updateUI.
        loadData();
        updateUI();
    }

    /**
     * Taps on the centre pointer start a spin. updateUI disables the pointer when no chances
     * remain, and a disabled view does not deliver these clicks.
     */
    @Event({R.id.lottery_inner_img, R.id.lottery_share_wechat_btn})
    private void btnClick(View view) {
        switch (view.getId()) {
            case R.id.lottery_inner_img:
                tryLottery();
                break;
            case R.id.lottery_share_wechat_btn:
                UMImage imageMedia = new UMImage(this,R.mipmap.icon_launcher);
                UMWeb web = new UMWeb("http://share.example");
                web.setTitle("k淘");//标题
                web.setThumb(imageMedia);  //缩略图
                web.setDescription("desc");//描述
                new ShareAction(INSTANCE).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        .withText("k淘")
                        .withMedia(web)
                        .setCallback(new UMShareListener() {
                            @Override
                            public void onStart(SHARE_MEDIA share_media) {

                            }

                            @Override
                            public void onResult(SHARE_MEDIA share_media) {
                                toast("分享成功");
                                // Only a successful share is reported to the server. Errors and
                                // cancellations leave lotteryInfo unchanged.
                                lotterySNSShared();
                            }

                            @Override
                            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                                toast("分享失败");
                            }

                            @Override
                            public void onCancel(SHARE_MEDIA share_media) {

                            }
                        })
                        .share();
                break;
        }
    }

    /**
     * 转动
     */
    private void tryLottery() {
        //结束角度 = 转动圈数*360 + 随机扇形角度(60的倍数) + 30，使指针停在扇形中间
        startDegree = 0;
        // Picks 5, 7, 10 or 15 full turns. Math.random() is below 1, so the index stays in 0..3.
        // In the same way, the next line's index stays in 0..5.
        int lap = laps[(int) (Math.random() * 4)];
        int angle = angles[(int) (Math.random() * 6)];
        // Example: lap 7 and angle 120 give 7*360 + 120 + 30 = 2670 degrees.
        int increaseDegree = lap * 360 + angle + 30;
        // Rotates the wheel about its own centre (0.5 of its width and height), from 0 to the
        // total angle.
        RotateAnimation rotateAnim = new RotateAnimation(startDegree, startDegree + increaseDegree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // startDegree was just reset to 0, so it now equals increaseDegree. onAnimationEnd turns
        // this value into a sector.
        startDegree += increaseDegree;
        // Every entry in angles is below 360, so angle / 360 is 0 in integer division. The
        // duration is therefore lap * 500 ms; for example, 7 laps take 3500 ms.
        long time = (angle / 360 + lap) * ONE_WHEEL_TIME;
        rotateAnim.setDuration(time);
        // Keeps the wheel at its final angle once the animation ends, instead of snapping back to
        // the start.
        rotateAnim.setFillAfter(true);
        rotateAnim.setInterpolator(INSTANCE, android.R.anim.accelerate_decelerate_interpolator);
        rotateAnim.setAnimationListener(wheelAnimListener);
        wheelIv.startAnimation(rotateAnim);
    }

    /**
     * Sends the prize id to the server for the current store, with a fixed kCoin value of 5. A
     * successful response replaces lotteryInfo and refreshes the chance count and pointer.
     */
    private void doSubmitLottery(int lotteryId) {
        showDialog();
        RequestParams params = HttpUtil.requestParams("storeLottery");
        params.addBodyParameter("storeId", getStoreId() + "");
        params.addBodyParameter("lotteryId", String.valueOf(lotteryId));
        params.addBodyParameter("kCoin", "5");
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                } else {
                    if (result.isSuccess()) {
                        lotteryInfo = (JSONObject) result.payload;
                        updateUI();
                    } else {
                        // Only a failure whose message is exactly this text locks the pointer and
                        // shows zero chances locally. Any other failure only shows the message.
                        if ("您没有抽奖机会了".equals(result.returnMsg)) {
                            pointIv.setEnabled(false);
                            chanceTv.setText("您有0次转盘抽奖机会");
                        }
                        toast(result.returnMsg);
                    }
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                closeDialog();
                HttpUtil.onError(params.getUri(), throwable);
                toast(AppT.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(CancelledException e) {
                closeDialog();
            }

            @Override
            public void onFinished() {
                closeDialog();
            }
        });

    }

    /**
     * When the store changes, the old store's payload is dropped and the mask covers the previous
     * result before reloading. Until loadData answers, updateUI shows zero chances.
     */
    @Override
    protected void storeChanged(JSONObject store) {
        super.storeChanged(store);
        this.lotteryInfo = null;
        resultMaskTv.setVisibility(View.VISIBLE);
        loadData();
        updateUI();
    }

    /**** 加载抽奖信息 ***/
    private void loadData() {
        // Fetches the user's lottery state with no extra parameters and stores the payload for
        // updateUI. A failed request keeps whatever lotteryInfo already held.
        showDialog();
        RequestParams params = HttpUtil.requestParams("getMyLottery");
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                } else {
                    if (result.isSuccess()) {
                        lotteryInfo = (JSONObject) result.payload;
                        updateUI();
                    } else {
                        toast(result.returnMsg);
                    }
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                closeDialog();
                HttpUtil.onError(params.getUri(), throwable);
                toast(AppT.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(CancelledException e) {
                closeDialog();
            }

            @Override
            public void onFinished() {
                closeDialog();
            }
        });
    }

    private void updateUI() {
        // Hides the share button first. It is shown again below only when a payload exists and
        // both shared and sharedLottery are 0.
        hideViewId(R.id.lottery_share_wechat_btn, false);
        // With no store selected (id 0), spinning is blocked whatever lotteryInfo says.
        if (getStoreId() == 0) {
            pointIv.setEnabled(false);
            chanceTv.setText("您有0次转盘抽奖机会");
        } else {
            chanceTv.setText(String.format("您有%d次转盘抽奖机会", calChance()));
            if (!AppUtil.isNull(lotteryInfo)
                    && lotteryInfo.optInt("shared") == 0
                    && lotteryInfo.optInt("sharedLottery") == 0) {
                showViewById(R.id.lottery_share_wechat_btn);
            }
            // The pointer is enabled only when at least one chance remains.
            pointIv.setEnabled(calChance() <= 0 ? false : true);
        }
    }

    /**
     * 计算机会
     */
    private int calChance() {
        // Counts up to two chances: one daily spin when todayLottery is 0, and one bonus spin when
        // shared is 1 and sharedLottery is 0. optInt gives 0 for a missing key, so an absent
        // todayLottery counts as an unused daily spin. Example: todayLottery 1, shared 1 and
        // sharedLottery 0 give 1 chance.
        int result = 0;
        if (!AppUtil.isNull(lotteryInfo)) {
            if (lotteryInfo.optInt("todayLottery") == 0) {
                result++;
            }
            if (lotteryInfo.optInt("shared") == 1
                    && lotteryInfo.optInt("sharedLottery") == 0) {
                result++;
            }
        }
        return result;
    }

    /**
     * 上报分享，刷新抽奖信息
     */
    private void lotterySNSShared() {
        // Called only after a successful share. Through calChance and updateUI, the refreshed
        // payload's shared and sharedLottery flags decide whether the bonus spin and the share
        // button appear.
        showDialog();
        RequestParams params = HttpUtil.requestParams("lotterySNSShared");
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                } else {
                    if (result.isSuccess()) {
                        lotteryInfo = (JSONObject) result.payload;
                        updateUI();
                    } else {
                        toast(result.returnMsg);
                    }
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                closeDialog();
                HttpUtil.onError(params.getUri(), throwable);
                toast(AppT.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(CancelledException e) {
                closeDialog();
            }

            @Override
            public void onFinished() {
                closeDialog();
            }
        });
    }

    /*****  转盘动画监听器  ***/
    private RotateAnimation.AnimationListener wheelAnimListener = new RotateAnimation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        // Example: a startDegree of 2670 leaves 2670 % 360 = 150, and 150 / 60 = 2, the 谢谢参与
        // entry. The extra 30 degrees never crosses a 60-degree boundary, so the sector equals
        // angle / 60 from tryLottery. After the remap, the index is one of 0, 1, 2, 3 or 5.
        @Override
        public void onAnimationEnd(Animation animation) {
            //由停止角度求出扇形序号，第5个扇形按第6个奖励处理
            int sectorIndex = (startDegree % 360) / 60;
            if (sectorIndex == 4) sectorIndex = 5;
            String result = lotteryStr[sectorIndex];
            // The prize text is revealed before the server answers. The submitted id is the index
            // plus one, so sector 0 sends 1 and remapped sector 5 sends 6.
            resultMaskTv.setVisibility(View.GONE);
            resultTv.setText(result);
            // 提交抽奖结果，奖励id为序号+1
            doSubmitLottery(sectorIndex + 1);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the share SDK's handler as well as to the base class.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
