/*
 * Every screen extends this activity. Each instance registers itself in the static TaskManager in
 * onCreate and leaves it in onDestroy, so the manager can finish groups of screens by class name.
 * Setting a layout wires the shared header: its back button goes to goBack and its right button
 * goes to onNaviRightClick. All open overloads funnel into doOpen, which turns a map into extras,
 * starts the screen with or without a request code, applies the fade transition and can finish the
 * caller. The getIntent helpers read those extras back with fixed defaults, and getSp/setSp use
 * the same preferences file as AppCc.
 */
package com.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltarex.R;

import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base of every screen: navigation with extras and transitions, the shared navigation header,
 * view and text helpers, a progress dialog, the keyboard and the preferences shared with AppCc.
 */
public class AppT extends FragmentActivity implements View.OnClickListener {
    public static final String DEFAULT_HTTP_ERROR = "网络异常，请稍后再试";
    /** The app-wide stack of live activities. */
    public static final TaskManager mTaskManager = new TaskManager();

    /**
     * Holds this same activity, so code inside anonymous classes can reach the screen.
     */
    public AppT INSTANCE = this;
    /**
     * Created lazily by the first showDialog and reused afterwards; null until then.
     */
    private ProgressDialog mDialog;

    /**
     * Keeps the registered activities in the order their onCreate ran, and finishes them in
     * groups.
     */
    public static class TaskManager {
        private final List<Activity> activities = new LinkedList<>();

        void add(Activity a) {
            activities.add(a);
        }

        void remove(Activity a) {
            activities.remove(a);
        }

        /**
         * The loop walks a copy of the list. clear then empties it at once, so the later onDestroy
         * removals find nothing and do nothing.
         */
        public void closeAllActivity() {
            for (Activity a : new ArrayList<>(activities)) a.finish();
            activities.clear();
        }

        /**
         * Names are compared as simple class names, so a null name matches nothing and every
         * activity is finished.
         */
        public void closeAllActivityExceptOne(String simpleName) {
            for (Activity a : new ArrayList<>(activities)) {
                if (!a.getClass().getSimpleName().equals(simpleName)) removeActivity(a);
            }
        }

        public boolean containsName(String simpleName) {
            for (Activity a : activities) {
                if (a.getClass().getSimpleName().equals(simpleName)) return true;
            }
            return false;
        }

        /** Finishes and forgets the activities of that simple class name. */
        public void removeActivity(String simpleName) {
            for (Activity a : new ArrayList<>(activities)) {
                if (a.getClass().getSimpleName().equals(simpleName)) removeActivity(a);
            }
        }

        /**
         * The activity is dropped from the list before finish. Its own onDestroy remove later
         * finds nothing.
         */
        private void removeActivity(Activity a) {
            activities.remove(a);
            a.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers on every creation, including a recreation, so each live instance is listed
        // once.
        mTaskManager.add(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super, so the manager never finishes an activity that is already
        // being destroyed.
        mTaskManager.remove(this);
        super.onDestroy();
    }

    /**
     * Non-generic, so that findViewById(id) passed to PopupWindow.showAtLocation(View|IBinder, ...)
     * in the screens is not ambiguous.
     */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    /** Every layout's back button and right button are wired as soon as the layout is set. */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Runs after super, so the views of the new layout exist. Layouts without the header ids
        // are skipped by the null checks.
        bindNavi();
    }

    protected void initNaviHeadView() {
        // Wires the header again; repeating it just sets the same listener.
        bindNavi();
    }

    private void bindNavi() {
        View back = findViewById(R.id.navi_left_img);
        if (back != null) back.setOnClickListener(this);
        View right = findViewById(R.id.navi_right_layout);
        if (right != null) right.setOnClickListener(this);
    }

    /**
     * Does nothing by default; a screen overrides it to handle the header's right button.
     */
    public void onNaviRightClick(View v) {
    }

    @Override
    public void onClick(View v) {
        // Any other id, such as those wired by addClickListener, does nothing here unless a
        // subclass overrides onClick.
        if (v.getId() == R.id.navi_left_img) {
            goBack();
        } else if (v.getId() == R.id.navi_right_layout) {
            onNaviRightClick(v);
        }
    }

    public void addClickListener(View parent, int[] ids) {
        // Each id must exist under parent, or findViewById gives null and the call throws
        // NullPointerException.
        for (int id : ids) parent.findViewById(id).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // The back key behaves exactly like the header's back button.
        goBack();
    }

    public void goBack() {
        finish();
        // Must follow finish. No enter animation is used for the screen below, and this one fades
        // out.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    public void exit() {
        // Finishes every registered activity, this one included.
        mTaskManager.closeAllActivity();
    }

    // ---- navigation
    public void open(Class<? extends Activity> cls) {
        // A request code of -1 means the screen is started without expecting a result.
        doOpen(cls, -1, null, false);
    }

    public void open(Class<? extends Activity> cls, int requestCode) {
        doOpen(cls, requestCode, null, false);
    }

    public void open(Class<? extends Activity> cls, boolean finishSelf) {
        doOpen(cls, -1, null, finishSelf);
    }

    public void open(Class<? extends Activity> cls, String key, Object value) {
        doOpen(cls, -1, args(key, value), false);
    }

    public void open(Class<? extends Activity> cls, String key, Object value, boolean finishSelf) {
        doOpen(cls, -1, args(key, value), finishSelf);
    }

    public void open(Class<? extends Activity> cls, int requestCode, String key, Object value) {
        doOpen(cls, requestCode, args(key, value), false);
    }

    public void open(Class<? extends Activity> cls, Map<String, Object> args) {
        doOpen(cls, -1, args, false);
    }

    public void open(Class<? extends Activity> cls, int requestCode, Map<String, Object> args) {
        doOpen(cls, requestCode, args, false);
    }

    /**
     * Carries no extras and uses alpha_in instead of the fade_in that doOpen applies.
     */
    public void alphaOpen(Class<? extends Activity> cls, boolean finishSelf) {
        startActivity(new Intent(this, cls));
        overridePendingTransition(R.anim.alpha_in, 0);
        if (finishSelf) finish();
    }

    public void openTransition() {
        overridePendingTransition(R.anim.fade_in, 0);
    }

    private static Map<String, Object> args(String key, Object value) {
        Map<String, Object> args = new HashMap<>();
        args.put(key, value);
        return args;
    }

    /** Integer and Boolean values go in as int and boolean extras, anything else as its text. */
    private void doOpen(Class<? extends Activity> cls, int requestCode, Map<String, Object> args, boolean finishSelf) {
        Intent intent = new Intent(this, cls);
        if (args != null) {
            for (Map.Entry<String, Object> e : args.entrySet()) {
                Object v = e.getValue();
                // For example, {"id": 5, "vip": true, "n": 12L} gives an int extra 5 and a boolean
                // extra true. The Long is not an Integer, so it is sent as the string "12". A null
                // value becomes a null string extra, which getIntentString reads as "".
                if (v instanceof Integer) intent.putExtra(e.getKey(), (int) (Integer) v);
                else if (v instanceof Boolean) intent.putExtra(e.getKey(), (boolean) (Boolean) v);
                else intent.putExtra(e.getKey(), v == null ? null : v.toString());
            }
        }
        // Only -1 skips the result; any other value, 0 included, calls startActivityForResult.
        if (requestCode == -1) startActivity(intent);
        else startActivityForResult(intent, requestCode);
        // Runs after the start call so the transition applies to this launch. Finishing the caller
        // comes last, so the new screen is launched first.
        openTransition();
        if (finishSelf) finish();
    }

    public String getIntentString(String key) {
        String v = getIntent().getStringExtra(key);
        // Never null: a missing key, a null value or a non-string extra (Bundle returns null for a
        // type mismatch) all give "".
        return v == null ? "" : v;
    }

    public int getIntentInt(String key) {
        // Gives 0 when the key is missing. A value that doOpen sent as text, such as a Long, is
        // not an int extra and also gives 0.
        return getIntent().getIntExtra(key, 0);
    }

    public boolean getIntentBoolean(String key) {
        // Gives false when the key is missing or was not sent as a Boolean.
        return getIntent().getBooleanExtra(key, false);
    }

    // ---- views and texts
    public void addTextViewByIdAndStr(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /**
     * The parent must contain a TextView with that id; there is no null check.
     */
    public void addTextViewByIdAndStr(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    public void addTextViewByIdAndStr(View parent, Map<Integer, String> idToText) {
        for (Map.Entry<Integer, String> e : idToText.entrySet()) addTextViewByIdAndStr(parent, e.getKey(), e.getValue());
    }

    public void setImageResByResId(int viewId, int resId) {
        ((ImageView) findViewById(viewId)).setImageResource(resId);
    }

    public void showViewById(int id) {
        findViewById(id).setVisibility(View.VISIBLE);
    }

    public void hideViewId(int id, boolean gone) {
        // true gives GONE, which frees the view's space; false gives INVISIBLE, which keeps it.
        findViewById(id).setVisibility(gone ? View.GONE : View.INVISIBLE);
    }

    public View inflateView(int layoutId) {
        // With a null root, the layout_* attributes of the inflated root are not applied until the
        // view is added to a parent.
        return getLayoutInflater().inflate(layoutId, null);
    }

    public String etTxt(EditText et) {
        return et.getText().toString();
    }

    public boolean etIsNull(EditText et) {
        // isBlank treats whitespace-only text as empty, so "  " gives true.
        return StringUtils.isBlank(etTxt(et));
    }

    public String tvTxt(TextView tv) {
        return tv.getText().toString();
    }

    public String tvTxt(int viewId) {
        return tvTxt((TextView) findViewById(viewId));
    }

    public boolean tvIsNull(TextView tv) {
        return StringUtils.isBlank(tvTxt(tv));
    }

    // ---- feedback and utilities
    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog is built once and cannot be dismissed by the back key. It is shown only when
     * hidden, so repeated calls still show a single dialog.
     */
    public void showDialog() {
        if (mDialog == null) {
            mDialog = new ProgressDialog(this);
            mDialog.setCancelable(false);
        }
        if (!mDialog.isShowing()) mDialog.show();
    }

    public void closeDialog() {
        // Does nothing if showDialog never ran or the dialog is already hidden.
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
    }

    public boolean isNetOk() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no network, getActiveNetworkInfo returns null and this gives false.
        return info != null && info.isConnected();
    }

    /**
     * toggleSoftInput flips the keyboard: if it is already up, this call hides it.
     */
    public void showKb() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void hideKb() {
        // Hiding needs a window token from the focused view; with nothing focused, nothing
        // happens.
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void tel(String phone) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    /**
     * Uses the same file name and mode as AppCc, so values written here and there are shared.
     */
    public String getSp(String key, String def) {
        return getSharedPreferences(AppCc.SP_NAME, MODE_PRIVATE).getString(key, def);
    }

    public void setSp(String key, String value) {
        getSharedPreferences(AppCc.SP_NAME, MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
