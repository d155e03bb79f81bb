/*
 * Lets the user look for people to befriend, either by a keyword typed in the search field or by
 * matching the phone numbers in the device's contacts. Both routes show their results in
 * UserAddListActivity. The keyboard's search action triggers doSearch, which posts the keyword and
 * passes the payload on as "datas". The contacts button reads every contact's numbers on a
 * background task, posts them comma-joined to queryUserByMobiles, attaches each matched account to
 * its contact record as serverUser, and opens the list with all contact records. A badge for
 * unread friend applications follows the application-wide count, refreshed on resume and on
 * message 101 through the static ReceiverHandler.handler slot.
 */
package com.daltarex.activity.buddy;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.ALog;
import com.android.utils.AppUtil;
import com.android.widgets.CircleImageView;
import com.android.widgets.ClearableEditText;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;
import com.daltarex.core.ReceiverHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.common.task.AbsTask;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_user_search)
public class UserSearchActivity extends BaseActivity implements TextView.OnEditorActionListener {

    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;

    @ViewInject(R.id.user_search_et)
    private ClearableEditText searchEt;

    /**
     * A CircleImageView used as the unread badge; only its visibility is ever changed.
     */
    @ViewInject(R.id.user_apply_count_tv)
    private CircleImageView applyUnreadCount;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.store_color));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();

        naviTopLayout.setBackgroundResource(R.color.store_color);
        setTextColor(R.id.navi_title_txt, R.color.white);

        addTextViewByIdAndStr(R.id.navi_title_txt, "添加");
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();
        // The keyboard's action key is handled in onEditorAction below.
        searchEt.setOnEditorActionListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on each resume so that a count which changed while another screen was in front
        // is shown.
        updateApplyUnreadUI();
        // ReceiverHandler.handler is a single static slot; this screen takes it on each resume and
        // clears it only in onDestroy.
        ReceiverHandler.handler = mHandler;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReceiverHandler.handler = null;
    }

    /**
     * Created during construction on the main thread, so handleMessage runs on that thread and may
     * update views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // unread friend applications changed
                case 101:
                    updateApplyUnreadUI();
                    break;
            }
        }
    };

    /**
     * xUtils binds this method to clicks on both views by their ids.
     */
    @Event({R.id.user_new_buddy_tv, R.id.user_search_from_contacts_tv})
    private void btnClick(View view) {

        if (view.getId() == R.id.user_search_from_contacts_tv) {

            // The dialog stays open through both the contacts read and the lookup request; each
            // path that stops early closes it.
            showDialog();
            x.task().start(new AbsTask<JSONObject>() {
                @Override
                protected JSONObject doBackground() throws Throwable {
                    // The contacts are read on a background thread; onSuccess and onError then run
                    // on the main thread.
                    return getAllContactsMobiles();
                }

                @Override
                protected void onSuccess(JSONObject result) {
                    // When AppUtil.isNull reports no mobiles, no request is sent and the dialog is
                    // closed here; otherwise the request callbacks close it.
                    if (AppUtil.isNull(result.optJSONArray("mobiles"))) {
                        toast("通讯录没有可查询的好友");
                        closeDialog();
                    } else {
                        doSearchByMobiles(result);
                    }
                }

                @Override
                protected void onError(Throwable ex, boolean isCallbackError) {
                    ALog.e("获取通讯录电话出错：" + isCallbackError + " --> " + ex.getMessage());
                    closeDialog();
                }
            });

        } else if (view.getId() == R.id.user_new_buddy_tv) {
            open(BuddyApplyListActivity.class);
        }
    }

    private void updateApplyUnreadUI() {
        // Any count above zero shows the badge; zero or a negative count hides it.
        if (KTaoApplication.INSTANCE.gApplyUnreadCount > 0) {
            applyUnreadCount.setVisibility(View.VISIBLE);
        } else {
            applyUnreadCount.setVisibility(View.GONE);
        }
    }

    private void doSearchByMobiles(final JSONObject data) {
        final RequestParams params = HttpUtil.requestParams("queryUserByMobiles");

        JSONArray mobiles = data.optJSONArray("mobiles");
        StringBuilder mobilesSb = new StringBuilder();
        // Numbers are joined with a trailing comma that removeEnd then drops, e.g.
        // ["13800138000","13900139000"] becomes "13800138000,13900139000"; a null array sends an
        // empty string.
        for (int i = 0; mobiles != null && i < mobiles.length(); i++) {
            mobilesSb.append(mobiles.optString(i)).append(",");
        }
        params.addBodyParameter("mobiles", StringUtils.removeEnd(mobilesSb.toString(), ","));

        x.http().post(params, new CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();

                HttpResult httpResult = HttpResult.createWith(jsonObject);

                if (httpResult == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                } else if (httpResult.isSuccess()) {

                    // The payload is taken as an array of server users, each with a "mobile" field
                    // used for matching.
                    JSONArray datas = (JSONArray) httpResult.payload;

                    JSONArray showDatas = data.optJSONArray("showMobileNames");

                    // Contact records are updated in place, so all of them stay in the list and
                    // only matched ones gain serverUser; unmatched ones render as invite rows.
                    for (int i = 0; showDatas != null && i < showDatas.length(); i++) {
                        JSONObject each = showDatas.optJSONObject(i);
                        JSONObject serverUser = findServerUserByMobile(datas, each.optString("mobile"));
                        if (serverUser != null) {
                            AppUtil.addKeyValue2JsonObject(each, "serverUser", serverUser);
                        }
                    }

                    Map<String, Object> args = new HashMap<String, Object>();
                    args.put("title", "通讯录好友");
                    args.put("datas", showDatas);

                    open(UserAddListActivity.class, args);

                } else {
                    toast(httpResult.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), ex);
                closeDialog();
                toast(AppT.DEFAULT_HTTP_ERROR);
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

    /**
     * Scans linearly and returns the first server user whose mobile matches, or null when none
     * does or datas is null.
     */
    private JSONObject findServerUserByMobile(JSONArray datas, String mobile) {
        for (int i = 0; datas != null && i < datas.length(); i++) {
            JSONObject each = datas.optJSONObject(i);
            // Compares the number text exactly; contact numbers were cleaned of separators when
            // read.
            if (each.optString("mobile") != null
                    && each.optString("mobile").equals(mobile)) {
                return each;
            }
        }
        return null;
    }

    private void doSearch() {
        showDialog();
        final RequestParams params = HttpUtil.requestParams("searchUser");
        // The keyword is read once, before the request, so the callback uses the same text that
        // was sent.
        final String keyword = etTxt(searchEt);
        params.addBodyParameter("keyword", keyword);

        x.http().post(params, new CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();

                HttpResult httpResult = HttpResult.createWith(jsonObject);

                if (httpResult == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                } else if (httpResult.isSuccess()) {
                    Map<String, Object> args = new HashMap<String, Object>();
                    // The title shows the keyword searched, even if the field was edited since.
                    args.put("title", "搜索'" + keyword + "'结果");
                    args.put("datas", httpResult.payload);

                    open(UserAddListActivity.class, args);
                } else {
                    toast(httpResult.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), ex);
                closeDialog();
                toast(AppT.DEFAULT_HTTP_ERROR);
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

    /**
     * Builds three collections from the contacts provider, newest contact id first. mobiles lists
     * every cleaned number found, including repeats. mobileNameObj and showMobileNames hold only
     * the first contact seen for each number. It is called from the background task in btnClick
     * and needs permission to read contacts.
     */
    protected JSONObject getAllContactsMobiles() {
        JSONArray mobiles = new JSONArray();
        JSONObject mobileNameObj = new JSONObject();
        JSONArray showMobileNames = new JSONArray();

        String myMobile = KTaoApplication.INSTANCE.getUserInfo().optString("mobile");

        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "_id DESC");

        while (cursor.moveToNext()) {
            String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            String displayName = cursor
                    .getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String photoUri = cursor
                    .getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));

            // Each contact's phone rows come from a second query filtered by that contact's id.
            Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);

            while (phones.moveToNext()) {
                String phoneNumber = cleanMobileValue(phones.getString(phones
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));

                // The user's own number is skipped only when its cleaned text is identical to the
                // stored mobile.
                if (!phoneNumber.equals(myMobile)) {
                    mobiles.put(phoneNumber);

                    String name = displayName;
                    if (StringUtils.isBlank(name)) {
                        // A nameless contact's row is named by its own number.
                        name = phoneNumber;
                    }

                    // A number shared by several contacts keeps the name and photo of the first
                    // one seen, which is the one with the highest id.
                    if (mobileNameObj.opt(phoneNumber) == null) {
                        AppUtil.addKeyValue2JsonObject(mobileNameObj, phoneNumber, name);

                        // Each record poses as a user with contactUser true, so
                        // UserAddListActivity renders it as a contact row.
                        JSONObject mockUser = new JSONObject();
                        AppUtil.addKeyValue2JsonObject(mockUser, "mobile", phoneNumber);
                        AppUtil.addKeyValue2JsonObject(mockUser, "nickname", name);
                        AppUtil.addKeyValue2JsonObject(mockUser, "contactUser", true);
                        AppUtil.addKeyValue2JsonObject(mockUser, "photoUri", photoUri);

                        showMobileNames.put(mockUser);
                    }
                }
            }
            // Each per-contact phone cursor is closed before the next contact is read, and the
            // outer cursor after the loop.
            phones.close();
        }
        cursor.close();

        JSONObject result = new JSONObject();
        AppUtil.addKeyValue2JsonObject(result, "mobiles", mobiles);
        AppUtil.addKeyValue2JsonObject(result, "mobileNameObj", mobileNameObj);
        AppUtil.addKeyValue2JsonObject(result, "showMobileNames", showMobileNames);

        return result;
    }

    // Strips non-digit characters while the value is at least 11 characters long
    private String cleanMobileValue(String value) {

        // Blank input is returned unchanged.
        if (!StringUtils.isBlank(value)) {
            // Each pass removes every occurrence of the first non-digit character found, then
            // rescans, and returns once a full scan finds only digits. Example: "+86
            // 138-0013-8000" (17 chars) loses "+", then the space, then "-", giving
            // "8613800138000". The loop stops once the length falls below 11, so shorter values
            // keep any non-digits left in them.
            while (value.length() >= 11) {
                for (int i = 0; i < value.length(); i++) {
                    String sub = value.substring(i, i + 1);
                    if (!"0123456789".contains(sub)) {
                        value = value.replace(sub, "");
                        break;
                    } else if (i + 1 == value.length()) {
                        return value;
                    }
                }
            }
        }

        return value;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action with a non-empty field starts a search; returning true consumes
        // the action, and false leaves other actions to default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                && !etIsNull(searchEt)) {
            doSearch();
            return true;
        }
        return false;
    }
}
