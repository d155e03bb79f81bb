package com.daltarex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.widgets.wheel.WheelView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: a fresh backend replacement on a free port for each test, the app pointed at it
 * and its base data fetched again (the application's own first fetch ran before the server was up).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;
    protected KTaoApplication app;

    @Before
    public void startServer() {
        server = BackendServer.start(0);
        System.setProperty("ktao.host", "http://127.0.0.1:" + server.port() + "/");
        app = KTaoApplication.INSTANCE;
        app.tryFetchBaseData();
        waitFor(() -> app.getBaseData().optJSONArray("stores") != null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (xUtils answers on its own threads), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** waitFor, with the main looper's clock moving on: screens post their first loads with a delay. */
    public static void until(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Runs what the screens post for the next 600 ms (delayed first loads, animations). */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    public static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** Builds the activity that the given one started last, with its intent, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** A 1x1 picture, as the device's pictures would be. */
    protected static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** Puts pictures into the device's Pictures folder, which the image picker lists. */
    protected static void putPictures(String... names) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        for (String name : names) Files.write(new File(dir, name).toPath(), PNG);
    }

    /** A backend method called as the app calls it (a form POST, uid the logged-in user or 0): its envelope. */
    protected JSONObject api(long uid, String method, String... kv) throws Exception {
        StringBuilder form = new StringBuilder("uid=" + uid);
        for (int i = 0; i < kv.length; i += 2) form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/" + method).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Logs a seeded user in as a finished login does (the login screen itself is J01's test). */
    protected void loginAs(long userId) throws Exception {
        app.userLoginCallback(new JSONObject(server.table("users").get(userId).toString()));
    }

    public static void click(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** Clicks as a user would, a while after the last click: xUtils drops @Event clicks within 300 ms of each other. */
    public static void tap(View view) {
        // as for a user, a tap waits until the modal progress dialog of a request under way is gone
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        ReflectionHelpers.setStaticField(EVENT_HANDLER, "lastClickTime", 0L);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final Class<?> EVENT_HANDLER = ReflectionHelpers.loadClass(
            AppTestBase.class.getClassLoader(), "org.xutils.view.EventListenerManager$DynamicHandler");

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Texts of the visible TextViews under a view, joined by '|'. */
    public static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('|');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The title in a screen's navigation header. */
    public static String title(Activity a) {
        return text(a.getWindow().getDecorView(), R.id.navi_title_txt);
    }

    public static void waitForToast(String expected) {
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The pop-up window shown last. */
    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Turns the shown wheel picker to the index and presses its finish button. */
    public static void pick(String title, int index) {
        assertTrue(popup().isShowing());
        View v = popup().getContentView();
        assertEquals(title, text(v, R.id.title_txt));
        ((WheelView) v.findViewById(R.id.wheelview)).setCurrentItem(index);
        tap(v.findViewById(R.id.finish_btn));
        waitFor(() -> true);
    }

    public static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** The list scrolled to its end as a finger does, its top rows drawn again lower down; the last row on screen that has the view. */
    public static View lastRowAfterScroll(ListView list, int id) {
        while (list.canScrollList(1)) list.scrollListBy(list.getHeight() / 3);
        settle();
        for (int i = list.getChildCount() - 1; i >= 0; i--) if (list.getChildAt(i).findViewById(id) != null) return list.getChildAt(i);
        return null;
    }

    /** The rows a list's adapter holds, headers and footers aside. */
    public static int count(ListView lv) {
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }
}
