/*
 * Completes a new user's profile after registration: avatar, gender, nickname and birthday.
 * Picking an avatar opens an image selector with request code 1002, and onActivityResult loads the
 * chosen file and keeps its path as the avatar view's tag, which the submit check relies on.
 * Submitting uploads that file to Qiniu storage, builds avatarUrl from the upload host and the
 * returned key, then posts the profile and opens the main screen. avatarUrl is kept after a
 * successful upload so a resubmit skips the upload, and picking a new image clears it.
 */
package com.daltarex.activity.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.GlideLoader;
import com.android.utils.ImageUtil;
import com.android.widgets.CircleImageView;
import com.android.widgets.DatePicker;
import com.jaiky.imagespickers.ImageConfig;
import com.jaiky.imagespickers.ImageSelector;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_reg_fill)
public class RegFillActivity extends BaseActivity {
    @ViewInject(R.id.reg_user_avatar_img)
    private CircleImageView mAvatarImg;
    @ViewInject(R.id.reg_user_gender_male_txt)
    private TextView maleTxt;
    @ViewInject(R.id.reg_user_gender_female_txt)
    private TextView femaleTxt;
    @ViewInject(R.id.reg_user_nickname_et)
    private EditText nicknameEt;
    @ViewInject(R.id.reg_user_birthday_txt)
    private TextView birthdayTxt;

    /**
     * Public URL of the uploaded avatar; null until an upload succeeds, and reset whenever a new
     * image is picked.
     */
    private String avatarUrl;
    /**
     * 1 for the male option and 0 for the female option, as set by the two gender taps; it starts
     * at 1 and is sent as is.
     */
    private int gender = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the default gender on first display.
        updateUserGender();
    }

    @Event({R.id.reg_user_avatar_layout, R.id.reg_user_gender_male_txt, R.id.reg_user_gender_female_txt, R.id.reg_user_birthday_txt, R.id.reg_profile_submit_btn})
    private void btnClick(View view) {
        switch (view.getId()) {
            case R.id.reg_user_avatar_layout:
                // Single image, camera allowed, with cropping; the result comes back to
                // onActivityResult under request code 1002.
                ImageConfig imageConfig = new ImageConfig.Builder(new GlideLoader())
                        .steepToolBarColor(getResources().getColor(R.color.app_color))
                        .titleBgColor(getResources().getColor(R.color.app_color))
                        .titleSubmitTextColor(getResources().getColor(R.color.white))
                        .titleTextColor(getResources().getColor(R.color.white))
                        .singleSelect()
                        .showCamera()
                        .filePath(ImageUtil.getDir("images").getAbsolutePath())
                        .crop()             // 打开裁剪功能
                        .requestCode(1002)  // 请求码，用于返回调用
                        .build();
                ImageSelector.open(INSTANCE, imageConfig);
                break;
            case R.id.reg_user_gender_male_txt:
                // Redraws only when the selection actually changes.
                if (gender != 1) {
                    gender = 1;
                    updateUserGender();
                }
                break;
            case R.id.reg_user_gender_female_txt:
                if (gender != 0) {
                    gender = 0;
                    updateUserGender();
                }
                break;
            case R.id.reg_user_birthday_txt:
                DatePicker datePicker = new DatePicker(INSTANCE, new DatePicker.DatePickerChangedListener() {
                    @Override
                    public void datePickerChanged(String date) {
                        birthdayTxt.setText(date);
                    }
                }, tvIsNull(birthdayTxt) ? "1995-01-01" : tvTxt(birthdayTxt));
                datePicker.showAtLocation(findViewById(R.id.root_view), Gravity.BOTTOM, 0, 0);
                break;
            case R.id.reg_profile_submit_btn:
                // The tag holds the local image path and is set only after the chosen file loaded
                // as a bitmap, so it marks a usable avatar.
                if (mAvatarImg.getTag() == null) {
                    toast("请选择头像");
                    return;
                }
                if (etIsNull(nicknameEt)) {
                    toast("请输入昵称");
                    return;
                }
                if (tvIsNull(birthdayTxt)) {
                    toast(birthdayTxt.getHint().toString());
                    return;
                }
                hideKb();
                doSubmit();
                break;
        }
    }

    private void updateUserGender() {
        // The selected option gets reg_gender_select_h as its left icon and the other option gets
        // reg_gender_select.
        if (gender == 1) {
            maleTxt.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.reg_gender_select_h, 0, 0, 0);
            femaleTxt.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.reg_gender_select, 0, 0, 0);
        } else {
            maleTxt.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.reg_gender_select, 0, 0, 0);
            femaleTxt.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.reg_gender_select_h, 0, 0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores results for other requests, cancelled picks and missing data.
        if (requestCode == 1002 && resultCode == RESULT_OK && data != null) {
            //获取选择器返回的数据
            List<String> pathList = data.getStringArrayListExtra("select_result");
            // Only the first path is used, matching the single-select picker.
            String path = (pathList != null && pathList.size() > 0) ? pathList.get(0) : null;
            if (StringUtils.isNotBlank(path)) {
                Bitmap bitmap = ImageUtil.loadImageFromLocal(path);
                mAvatarImg.setImageBitmap(bitmap);
                // The tag and the reset of avatarUrl happen only for a file that decoded, so a
                // failed load leaves the previous tag and avatarUrl unchanged.
                if (bitmap != null) {
                    mAvatarImg.setTag(path);
                    avatarUrl = null;
                }
            }
        }
    }

    private void doSubmit() {
        // An avatarUrl left by an earlier successful upload, for example when the profile request
        // then failed, is reused without uploading again.
        if (StringUtils.isNotBlank(avatarUrl)) {
            doUpdateUserProfile(true);
        } else {
            showDialog();
            // The storage key joins the user id and the current time in milliseconds, so user 42
            // at time 1000 gives 42_1000 and each upload gets a new key.
            final String key = String.format("%d_%d", KTaoApplication.INSTANCE.getUserInfo().optLong("id"), System.currentTimeMillis());
            // The upload token and host come from the base data held by the parent activity.
            String token = getBaseData().optString("qiNiuUploadToken");
            final String host = getBaseData().optString("qiNiuUploadHost");

            UploadManager uploadManager = new UploadManager();
            uploadManager.put(mAvatarImg.getTag().toString(), key, token,
                    new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            if (info.isOK()) {
                                // The public URL is the host followed by the key in the upload
                                // reply; the dialog stays open because doUpdateUserProfile(false)
                                // continues with it.
                                avatarUrl = String.format("%s%s", host, response.optString("key"));
                                doUpdateUserProfile(false);
                            } else {
                                // On failure the status code is shown and avatarUrl stays null, so
                                // the next submit uploads again.
                                toast("上传图片出错: " + info.statusCode);
                                closeDialog();
                            }
                        }
                    }, null);
        }
    }

    private void doUpdateUserProfile(boolean showDialog) {
        // Shows the dialog only when no upload has already opened one.
        if (showDialog) showDialog();
        RequestParams params = HttpUtil.requestParams("updateUserProfile");
        params.addBodyParameter("avatar", avatarUrl);
        params.addBodyParameter("nickname", etTxt(nicknameEt));
        params.addBodyParameter("gender", String.valueOf(gender));
        params.addBodyParameter("birthday", tvTxt(birthdayTxt));
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();
                HttpResult rs = HttpResult.createWith(jsonObject);
                if (rs == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                    return;
                }
                if (rs.isSuccess()) {
                    // The server's reply replaces the stored user info before moving to the main
                    // screen.
                    KTaoApplication.INSTANCE.setUserInfo((JSONObject) rs.payload);
                    goMain();
                } else {
                    toast(rs.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                closeDialog();
                HttpUtil.onError(params.getUri(), ex);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                closeDialog();
            }

            @Override
            public void onFinished() {
                closeDialog();
            }
        });
    }
}
