/*
 * Screen for writing a new post: required text plus up to nine picked images, shown in a
 * three-column grid that ends with an add cell. Tapping a picked image opens a preview, and
 * tapping the add cell opens the image selector with request code 1002, whose result appends
 * images. A result with request code 301 and result code 200 keeps only the images whose paths
 * come back. Publishing uploads the images to Qiniu one after another, stores each returned URL on
 * its ImageMode, and then posts the text and the comma-joined URLs; on success it returns the
 * server payload with result code 200.
 */
package com.daltarex.activity.kba;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.AppT;
import com.android.utils.ALog;
import com.android.utils.GlideLoader;
import com.android.utils.ImageUtil;
import com.android.utils.ViewHolder;
import com.jaeger.library.StatusBarUtil;
import com.jaiky.imagespickers.ImageConfig;
import com.jaiky.imagespickers.ImageSelector;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;
import com.daltarex.model.ImageMode;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_bbs_add)
public class BbsAddActivity extends BaseActivity{
    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;

    @ViewInject(R.id.bbs_content_et)
    private EditText contentEt;
    @ViewInject(R.id.bbs_images_layout)
    private LinearLayout imagesLayout;

    /**
     * Caps the total number of images; the picker is only allowed the slots still free.
     */
    private final int MAX_IMAGE_PICK = 9;
    private List<ImageMode> pickedImages = new ArrayList<>();

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after the layout is set, so every screen built from this activity gets the
        // store-colored status bar.
        StatusBarUtil.setColor(this, getResources().getColor(R.color.store_color));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        //设置背景色
        naviTopLayout.setBackgroundResource(R.color.store_color);
        setTextColor(R.id.navi_title_txt, R.color.white);
        addTextViewByIdAndStr(R.id.navi_title_txt, "新话题");
        //设置左侧的返回按钮
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
        showViewById(R.id.navi_right_layout);
        setTextColor(R.id.navi_right_txt, R.color.white);
        addTextViewByIdAndStr( R.id.navi_right_txt, "发表");
    }

    @Override
    public void onNaviRightClick(View v) {
        super.onNaviRightClick(v);
        // Text is required even when images are picked; an empty field stops publishing before any
        // upload starts.
        if (etIsNull(contentEt)){
            toast("请输入内容");
            return;
        }
        hideKb();
        doAdd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();
        // Draws the grid before anything is picked, which leaves a single row holding only the add
        // cell.
        updatePickedImageUI();
    }
    private void updatePickedImageUI(){
        int imgCount = pickedImages.size();
        // The extra add cell is appended only while fewer than nine images are picked, so a full
        // set of nine shows no add button.
        if (imgCount < MAX_IMAGE_PICK){
            imgCount += 1;     //增加最后一个添加按钮
        }
        // Ceiling division into rows of three: 4 picked plus the add cell gives 5 cells, so 5/3 =
        // 1 plus 1 for the remainder = 2 rows; 9 picked gives 9 cells and exactly 3 rows.
        int row = imgCount / 3 + ((imgCount % 3 == 0) ? 0 : 1);

        // The whole grid is rebuilt on each call, so this must run after every change to
        // pickedImages.
        imagesLayout.removeAllViews();
        for (int i=0; i<row; i++){
            View rowView = inflateView(R.layout.adapter_bbs_image_cell);
            ImageView leftImg = ViewHolder.get(rowView, R.id.bbs_img0);
            ImageView cenImg = ViewHolder.get(rowView, R.id.bbs_img1);
            ImageView rightImg = ViewHolder.get(rowView, R.id.bbs_img2);
            int leftIndex = i*3;
            int centerIndex = i*3+1;
            int rightIndex = i*3+2;
            // Slots at or past imgCount are not set up, so they keep whatever the row layout gives
            // them and get no click listener.
            if (leftIndex < imgCount){
                setupEachImg(leftIndex, leftImg);
            }
            if (centerIndex < imgCount){
                setupEachImg(centerIndex, cenImg);
            }
            if (rightIndex < imgCount){
                setupEachImg(rightIndex, rightImg);
            }
            imagesLayout.addView(rowView);
        }
    }

    private void setupEachImg(final int index, final ImageView imageView){
        // An index equal to pickedImages.size() is the trailing add cell.
        if (index < pickedImages.size()){
            ImageMode data = pickedImages.get(index);
            x.image().bind(imageView, new File(data.path).toURI().toString());
        }else{
            imageView.setImageResource(R.mipmap.add_upload);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rechecks the captured index against the current list at click time, so the add
                // cell still opens the picker.
                if (index < pickedImages.size()){
                    List<String> paths = new ArrayList<>();
                    for (ImageMode img : pickedImages){
                        paths.add(img.path);
                    }
                    // Hands the preview every picked path and the tapped position as its starting
                    // page.
                    ImagesPreviewActivity.go(INSTANCE, paths, index);
                }else{
                    // 自由配置选项
                    ImageConfig imageConfig
                            = new ImageConfig.Builder(new GlideLoader())
                            // 修改状态栏颜色
                            .steepToolBarColor(getResources().getColor(R.color.app_color))
                            // 标题的背景颜色
                            .titleBgColor(getResources().getColor(R.color.app_color))
                            // 提交按钮字体的颜色
                            .titleSubmitTextColor(getResources().getColor(R.color.white))
                            // 标题颜色
                            .titleTextColor(getResources().getColor(R.color.white))
                            .mutiSelect()
                            .mutiSelectMaxSize(MAX_IMAGE_PICK - pickedImages.size())
                            .showCamera()
                            .filePath(ImageUtil.getDir("images").getAbsolutePath())
                            .requestCode(1002)
                            .build();
                    ImageSelector.open(INSTANCE, imageConfig);   // 开启图片选择器
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // New paths are appended after the existing images in the order the selector returns them,
        // and the grid is redrawn.
        if (requestCode == 1002 && resultCode == RESULT_OK && data != null) {

            // 获取选择器返回的数据
            List<String> pathList = data.getStringArrayListExtra("select_result");
            for (String path : pathList){
                ImageMode mode = new ImageMode();
                mode.path = path;
                pickedImages.add(mode);
            }
            updatePickedImageUI();
        }
        // Rebuilds the list in its existing order, dropping each image whose path is missing from
        // the returned list; URLs already stored on the kept images stay.
        if (requestCode == 301 && resultCode == 200) {
            List<String> freshPaths = (List<String>) data.getSerializableExtra("imagesPath");
            List<ImageMode> freshPickedImgs = new ArrayList<>();
            for (ImageMode img : pickedImages){
                if (freshPaths.contains(img.path)){
                    freshPickedImgs.add(img);
                }
            }
            pickedImages = freshPickedImgs;
            updatePickedImageUI();
        }
    }

    private void doAdd(){
        // With no images the post goes out at once and doSubmit shows the progress dialog itself.
        // Otherwise the dialog is shown here and stays up across all uploads, which is why
        // doSubmit is later called with false.
        if (pickedImages.size() == 0){
            doSubmit(true);
        }else{
            showDialog();
            uploadImg(0);
        }
    }

    /**
     * Uploads run strictly one at a time: each success callback starts the next index, and going
     * past the last index starts the submit.
     */
    private void uploadImg(int index){
        if (index >= pickedImages.size()){
            //表示所有图片都已处理完毕
            doSubmit(false);
        }else {
            // Upload key made from the user id and the current time in milliseconds.
            final String key = String.format("%d_%d", KTaoApplication.INSTANCE.getUserInfo().optLong("id"), System.currentTimeMillis());
            final String token = getBaseData().optString("qiNiuUploadToken");
            final String host = getBaseData().optString("qiNiuUploadHost");

            final ImageMode data = pickedImages.get(index);
            UploadManager uploadManager = new UploadManager();
            uploadManager.put(data.path, key, token, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    if (info.isOK()) {
                        // The stored URL is the configured host followed by the key the upload
                        // response returns.
                        data.url = String.format("%s%s", host, response.optString("key"));
                        uploadImg(index + 1);
                    } else {
                        // A failed upload closes the dialog and ends the chain, so no post is
                        // sent; publishing again restarts the uploads from index 0.
                        ALog.e("error:" + info.statusCode + ":" + info.error);
                        toast("上传图片出错: " + info.statusCode);
                        closeDialog();
                    }
                }
            }, null);
        }

    }

    private void doSubmit(boolean showDialog){
        if (showDialog){
            showDialog();
        }
        // Only images that got a non-blank URL are joined; with URLs a and b this builds "a,b,"
        // and the trailing comma is removed below.
        StringBuilder imageUrls = new StringBuilder();
        for (ImageMode data : pickedImages){
            if (StringUtils.isNotBlank(data.url)){
                imageUrls.append(data.url).append(",");
            }
        }
        final RequestParams params = HttpUtil.requestParams("createTopicPartake");
        // The topic id is read from the intent extra "categoryId".
        params.addBodyParameter("topicId", getIntentString("categoryId"));
        params.addBodyParameter("content", etTxt(contentEt));
        params.addBodyParameter("imageUrls", StringUtils.removeEnd(imageUrls.toString(), ","));
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                // A response that HttpResult cannot parse shows the default HTTP error text.
                if (result == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                } else {
                    if (result.isSuccess()) {
                        Intent intent = new Intent();
                        intent.putExtra("data", result.payload.toString());
                        toast("新增成功");
                        // The caller receives the payload as a string under "data" with result
                        // code 200.
                        setResult(200, intent);
                        goBack();
                    } else {
                        toast(result.returnMsg);
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                closeDialog();
                HttpUtil.onError(params.getUri(), ex);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                closeDialog();
            }

            @Override
            public void onFinished() {
                // onFinished closes the dialog again after success or error, so closeDialog can be
                // called twice for one request.
                closeDialog();
            }
        });
    }}
