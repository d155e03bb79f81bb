/*
 * Shows the cached user profile and lets the user change the nickname, gender, birthday and
 * avatar, and opens the password and ship-address screens. Each dialog or picker reports back
 * through a listener callback. The callback updates the visible text, then doUpdate posts that
 * single field to "updateUserProfile". On success, the server's returned profile replaces the
 * application's cached user and the result code is set to 200. For an avatar, the image is first
 * picked and cropped, then uploaded with the Qiniu UploadManager using the token and host from
 * base data, and only the resulting URL is sent to doUpdate.
 */
package com.daltarex.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.utils.GlideLoader;
import com.android.utils.ImageUtil;
import com.android.widgets.CircleImageView;
import com.android.widgets.DatePicker;
import com.android.widgets.DialogInput;
import com.bumptech.glide.Glide;
import com.jaeger.library.StatusBarUtil;
import com.jaiky.imagespickers.ImageConfig;
import com.jaiky.imagespickers.ImageSelector;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.dialog.WheelViewPicker;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@SuppressWarnings("ConstantConditions")
@ContentView(R.layout.activity_user_info)
public class UserInfoActivity extends BaseActivity implements DialogInput.InputCallBackListener,
        DatePicker.DatePickerChangedListener, WheelViewPicker.WheelChangedListener {

    @ViewInject(R.id.user_avatar_img)
    private CircleImageView avatarImg;

    /**
     * Holds the current selection as a {gender, name} pair, the same shape as the picker entries,
     * so it can be passed to WheelViewPicker as the selected item with "name" as the label key.
     */
    private JSONObject gender;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.white));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        addTextViewByIdAndStr(R.id.navi_title_txt, "个人信息");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化顶部
        initNaviHeadView();

        updateUserInfo();
    }

    private void updateUserInfo() {
        // Every field is read from the application-level user object, which doUpdate replaces
        // after each successful change.
        JSONObject gUser = KTaoApplication.INSTANCE.getUserInfo();
        Glide.with(INSTANCE)
                .load(thumbUrl(gUser.optString("avatar"), "?imageView/2/h/74"))
                .dontAnimate().into(avatarImg);

        addTextViewByIdAndStr(R.id.user_mobile_txt, gUser.optString("mobile"));
        addTextViewByIdAndStr(R.id.user_nickname_txt, gUser.optString("nickname"));
        addTextViewByIdAndStr(R.id.user_birthday_txt, gUser.optString("birthday"));

        gender = new JSONObject();
        // Any gender value other than 1 is labelled as female, including a missing value, because
        // optInt returns 0 in that case.
        AppUtil.addKeyValue2JsonObject(gender, "gender", gUser.optInt("gender"));
        AppUtil.addKeyValue2JsonObject(gender, "name", gender.optInt("gender") == 1 ? "男" : "女");
        addTextViewByIdAndStr(R.id.user_gender_txt, gender.optString("name"));
    }

    @Event(value = {R.id.user_avatar_layout,
            R.id.user_nickname_layout,
            R.id.user_gender_layout,
            R.id.user_birthday_layout,
            R.id.user_modify_pwd_txt,
            R.id.user_ship_address_txt})
    private void btnClick(View view) {
        switch (view.getId()) {
            case R.id.user_avatar_layout:
                // Request code 1002 is the value onActivityResult checks. The picker allows a
                // single image, offers the camera, and crops the result into the app's "images"
                // directory.
                ImageConfig imageConfig
                        = new ImageConfig.Builder(new GlideLoader())
                        .steepToolBarColor(getResources().getColor(R.color.app_color))
                        .titleBgColor(getResources().getColor(R.color.app_color))
                        .titleSubmitTextColor(getResources().getColor(R.color.white))
                        .titleTextColor(getResources().getColor(R.color.white))
                        .singleSelect()
                        .showCamera()
                        .filePath(ImageUtil.getDir("images").getAbsolutePath())
                        .crop()
                        .requestCode(1002)
                        .build();
                ImageSelector.open(INSTANCE, imageConfig);
                break;
            case R.id.user_nickname_layout:
                // refreshInput acts only on flag 1, and this nickname dialog is the only
                // DialogInput opened on this screen.
                DialogInput nickNameInput =
                        new DialogInput(INSTANCE,
                                this,
                                "用户昵称",
                                "请输入用户昵称",
                                1, 1,
                                tvTxt(R.id.user_nickname_txt));
                nickNameInput.show();
                break;
            case R.id.user_gender_layout:
                JSONArray datas = new JSONArray();
                JSONObject male = new JSONObject();
                AppUtil.addKeyValue2JsonObject(male, "gender", 1);
                AppUtil.addKeyValue2JsonObject(male, "name", "男");
                datas.put(male);
                JSONObject female = new JSONObject();
                AppUtil.addKeyValue2JsonObject(female, "gender", 0);
                AppUtil.addKeyValue2JsonObject(female, "name", "女");
                datas.put(female);
                // The two entries map 1 to male and 0 to female, matching the labels used in
                // updateUserInfo.
                WheelViewPicker genderPicker = new WheelViewPicker(INSTANCE,
                        this, "请选择性别", datas, gender, "name");
                genderPicker.showAtLocation(findViewById(R.id.root_view), Gravity.BOTTOM, 0, 0);
                break;
            case R.id.user_birthday_layout:
                DatePicker birthdayPicker = new DatePicker(INSTANCE, this, tvTxt(R.id.user_birthday_txt), false);
                birthdayPicker.showAtLocation(findViewById(R.id.root_view), Gravity.BOTTOM, 0, 0);
                break;
            case R.id.user_modify_pwd_txt:
                open(ChangePwdActivity.class);
                break;
            case R.id.user_ship_address_txt:
                open(ShipAddressListActivity.class);
                break;
        }
    }

    @Override
    public void refreshInput(int flag, String result) {
        // The label is updated before the request is sent, so it already shows the new value even
        // if the server later rejects it.
        if (1 == flag) {
            addTextViewByIdAndStr(R.id.user_nickname_txt, result);
            doUpdate(true, "nickname", result);
        }
    }

    @Override
    public void datePickerChanged(String result) {
        addTextViewByIdAndStr(R.id.user_birthday_txt, result);
        doUpdate(true, "birthday", result);
    }

    @Override
    public void dataChanged(JSONObject target) {
        gender = target;
        addTextViewByIdAndStr(R.id.user_gender_txt, gender.optString("name"));
        // Sends gender as its string form, "1" or "0", taken from the picked entry.
        doUpdate(true, "gender", gender.optString("gender"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores results from other requests, results the user cancelled, and results that carry
        // no data.
        if (requestCode != 1002 || resultCode != Activity.RESULT_OK || data == null) return;

        //获取选择器返回的数据
        List<String> pathList = data.getStringArrayListExtra("select_result");
        String path = null;
        if (pathList != null && pathList.size() > 0) {
            path = pathList.get(0);
        }
        if (StringUtils.isBlank(path)) {
            return;
        }

        // The first selected path is decoded locally so the new avatar appears at once; the upload
        // is skipped if the file cannot be decoded.
        final Bitmap bitmap = ImageUtil.loadImageFromLocal(path);
        if (bitmap == null) return;

        avatarImg.setImageBitmap(bitmap);
        avatarImg.setTag(path);

        showDialog();

        // The object key combines the user id and the current time in milliseconds, for example
        // user 42 at time 1234 gives "42_1234", so each upload gets its own key.
        final String key = String.format("%d_%d",
                KTaoApplication.INSTANCE.getUserInfo().optLong("id"),
                System.currentTimeMillis());
        final String token = getBaseData().optString("qiNiuUploadToken");
        final String host = getBaseData().optString("qiNiuUploadHost");
        UploadManager uploadManager = new UploadManager();

        // The path is read back from the tag set just above. The progress dialog opened above
        // stays visible until this upload fails or doUpdate's callbacks close it.
        uploadManager.put(avatarImg.getTag().toString(), key, token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        if (info.isOK()) {
                            // 获取头像地址
                            String avatarUrl = String.format("%s%s", host, response.optString("key"));
                            // Passes false because the dialog is already showing from the upload
                            // step.
                            doUpdate(false, "avatar", avatarUrl);
                        } else {
                            toast("上传图片出错: " + info.statusCode);
                            closeDialog();
                        }
                    }
                }, null);
    }

    /**
     * Posts one profile field at a time as name and value. The showDialog flag lets a caller that
     * already opened the progress dialog avoid opening it again.
     */
    private void doUpdate(boolean showDialog, String name, String value) {

        if (showDialog) showDialog();

        RequestParams params = HttpUtil.requestParams("updateUserProfile");
        params.addBodyParameter(name, value);
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                closeDialog();
                // A null HttpResult gets the generic error toast. On success, the returned payload
                // becomes the cached user and result code 200 is set for the screen that opened
                // this one.
                HttpResult httpResult = HttpResult.createWith(result);
                if (httpResult == null)
                    toast(AppT.DEFAULT_HTTP_ERROR);
                else if (httpResult.isSuccess()) {
                    // 本地设置 userInfo
                    KTaoApplication.INSTANCE.setUserInfo((JSONObject) httpResult.payload);
                    setResult(200);
                } else toast(httpResult.returnMsg);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                closeDialog();
                // Errors are only passed to HttpUtil.onError here, with no toast of their own, and
                // the label keeps the value the user entered.
                HttpUtil.onError(params.getUri(), ex);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                closeDialog();
            }

            // Closing the dialog in onFinished as well covers every way the request can end.
            @Override
            public void onFinished() {
                closeDialog();
            }
        });
    }
}
