/*
 * Robolectric tests that fix how the app's shared widgets, core helpers and models behave, since
 * the screens rely on that behaviour. Covered are extras passed by open and read back, the task
 * manager finishing screens by name, pull-to-refresh and last-row callbacks, wheel change and tap
 * reports, the sectioned list's position mapping and pinned header, store sorting by distance, the
 * MD5 helper with the reply envelope, and the saved mall cart. The widget tests put a widget on
 * screen with host, then feed it slow touch drags with drag. Listener calls are counted in
 * one-element arrays or lists that the lambdas capture, and the tests assert on those counts.
 */
package com.daltarex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.utils.MD5Helper;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.android.widgets.pullrefresh.PullToRefreshSectionListView;
import com.android.widgets.sectionlist.PinnedHeaderListView;
import com.android.widgets.sectionlist.SectionedBaseAdapter;
import com.android.widgets.wheel.WheelView;
import com.android.widgets.wheel.adapters.NumericWheelAdapter;
import com.baidu.location.BDLocation;
import com.daltarex.activity.MainActivity;
import com.daltarex.activity.other.AboutActivity;
import com.daltarex.activity.other.SetActivity;
import com.daltarex.activity.user.CouponListActivity;
import com.daltarex.core.AppService;
import com.daltarex.core.HttpResult;
import com.daltarex.model.KS_Cart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the own library, widgets, core and model that the jobs rest on (issues 3, 4 and 5). */
public class LibraryRulesTest extends AppTestBase {

    /** A plain activity showing the view, full width, laid out. */
    static Activity host(View v, int height) {
        // setup() takes the activity through create, start and resume, so it has a window before
        // the view is set on it.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The width is always MATCH_PARENT and the caller picks the height: MATCH_PARENT for the
        // lists, WRAP_CONTENT so the wheel takes its own size.
        a.setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        // Settling runs the pending layout pass, so sizes read later in the tests and the touch
        // positions of drag refer to a laid-out view.
        settle();
        return a;
    }

    /** A finger drag from y to y + dy in steps, slow enough not to fling. */
    static void drag(View v, float y, float dy) {
        // Every event of the gesture shares this down time, and x stays at 100 throughout.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, one second apart, each dy/10 further; for example dy 300 gives steps of
            // 30 px. The long gaps keep the velocity low, so a list does not fling beyond the
            // finger.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000, MotionEvent.ACTION_MOVE, 100, y + dy * i / 10, 0));
        }
        // The up comes two seconds after the last move, at the same final y, so releasing adds no
        // extra distance.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 12000, MotionEvent.ACTION_UP, 100, y + dy, 0));
        settle();
    }

    @Test
    public void extrasOfOpenAreReadBackByTheOpenedScreen() throws Exception {
        AboutActivity from = open(AboutActivity.class);
        Map<String, Object> args = new HashMap<>();
        // Four kinds of value (int, boolean, JSON object and null) check how each goes into the
        // intent and comes back.
        args.put("arg", 2);
        args.put("fromCart", true);
        args.put("data", new JSONObject().put("id", 7));
        args.put("mobile", null);
        // A request code makes this a start for result, and the shadow's pending start record
        // carries the 9.
        from.open(SetActivity.class, 9, args);
        assertEquals(9, shadowOf(from).peekNextStartedActivityForResult().requestCode);
        AppT to = openNext(from);
        assertEquals(2, to.getIntentInt("arg"));
        assertTrue(to.getIntentBoolean("fromCart"));
        // The JSON object arrives as its string form, so it is parsed again before its id is read.
        assertEquals(7, AppUtil.toJsonObject(to.getIntentString("data")).getLong("id"));
        // A null value put in reads back as the empty string.
        assertEquals("", to.getIntentString("mobile"));
        // A key that was never put reads as 0 and false.
        assertFalse(to.getIntentInt("none") != 0 || to.getIntentBoolean("none"));
        // Null, empty, non-JSON text and a JSON array all give an empty object rather than an
        // exception.
        for (String bad : new String[]{null, "", "not json", "[1]"}) {
            assertEquals(0, AppUtil.toJsonObject(bad).length());
        }
    }

    @Test
    public void taskStackFinishesByNameAndKeepsTheNamedOne() throws Exception {
        // Clears screens left by earlier tests, so the stack holds only the three opened here.
        AppT.mTaskManager.closeAllActivity();
        MainActivity main = open(MainActivity.class);
        AboutActivity about = open(AboutActivity.class);
        SetActivity set = open(SetActivity.class);
        // Removing by simple class name finishes only that screen; the ones opened before and
        // after it stay.
        AppT.mTaskManager.removeActivity("AboutActivity");
        assertTrue(about.isFinishing());
        assertFalse(set.isFinishing() || main.isFinishing());
        assertFalse(AppT.mTaskManager.containsName("AboutActivity"));
        // logged out, the coupon list sends to login and closes every screen but the main one
        CouponListActivity coupons = open(CouponListActivity.class);
        settle();
        // The coupon list only shows this login-expired toast after its request has been answered,
        // so the test waits for it.
        waitForToast("登录失效，请重新登录");
        assertTrue(set.isFinishing() && coupons.isFinishing());
        assertFalse(main.isFinishing());
        assertFalse(AppT.mTaskManager.containsName("SetActivity"));
    }

    @Test
    public void pullRefreshesOnceAndTheLastRowAsksForMore() {
        PullToRefreshListView ptr = new PullToRefreshListView(app, null);
        ListView list = ptr.getRefreshableView();
        // Forty rows, more than one screen holds, so the list can scroll and has a last row to
        // reach.
        list.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, Collections.nCopies(40, "row")));
        int[] refreshes = {0}, ends = {0};
        ptr.setOnRefreshListener(v -> refreshes[0]++);
        ptr.setOnLastItemVisibleListener(() -> ends[0]++);
        host(ptr, ViewGroup.LayoutParams.MATCH_PARENT);
        // A 60 px pull is too short to trigger a refresh.
        drag(ptr, 50, 60);
        assertEquals(0, refreshes[0]);
        // A 300 px pull is long enough and fires the listener once.
        drag(ptr, 50, 300);
        assertEquals(1, refreshes[0]);
        // While a refresh is already running, another full pull does not fire the listener again.
        ptr.setRefreshing(true);
        drag(ptr, 50, 300);
        assertEquals(1, refreshes[0]);
        ptr.onRefreshComplete();
        // After completion, starting a refresh from code also fires the listener, bringing the
        // count to 2.
        ptr.setRefreshing(true);
        assertEquals(2, refreshes[0]);
        ptr.onRefreshComplete();
        // Row 20 of 40 is not the last row, so the end listener stays silent.
        list.smoothScrollToPosition(20);
        settle();
        assertEquals(0, ends[0]);
        list.smoothScrollToPosition(39);
        // Two seconds of looper time let the smooth scroll to row 39 finish, and that row coming
        // into view fires the end listener once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, ends[0]);
        // scrolled down, a pull scrolls the list back instead of refreshing
        drag(ptr, 50, 300);
        assertEquals(2, refreshes[0]);
    }

    @Test
    public void wheelReportsEachChangeOnceAndTheTappedRow() {
        WheelView wheel = new WheelView(app, null);
        // Values 1 to 31 give item indexes 0 to 30.
        wheel.setViewAdapter(new NumericWheelAdapter(app, 1, 31));
        List<String> changes = new ArrayList<>();
        List<Integer> taps = new ArrayList<>();
        wheel.addChangingListener((w, from, to) -> changes.add(from + ">" + to));
        wheel.addClickingListener((w, index) -> taps.add(index));
        host(wheel, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 0 is already current, so it gives no report; 31 is past the last index and gives none
        // either; 30 reports 0>30 once; setting 30 again reports nothing.
        wheel.setCurrentItem(0);
        wheel.setCurrentItem(31);
        wheel.setCurrentItem(30);
        wheel.setCurrentItem(30);
        assertEquals("[0>30]", changes.toString());
        // February: the day wheel keeps a day that exists, without a report
        wheel.setViewAdapter(new NumericWheelAdapter(app, 1, 28));
        // With 28 values the last index is 27, so the current 30 is lowered to 27.
        assertEquals(27, wheel.getCurrentItem());
        // This change is reported as 27>10.
        wheel.setCurrentItem(10);
        // One fifth of the wheel's height is taken as one row's height.
        int h = wheel.getHeight() / 5;
        // The drag starts on the middle row (2.5 rows down) and goes up two rows; the wheel
        // advances one item per row scrolled and reports each step, 10>11 and then 11>12.
        drag(wheel, 2.5f * h, -2 * h);
        assertEquals("[0>30, 27>10, 10>11, 11>12]", changes.toString());
        assertEquals(12, wheel.getCurrentItem());
        // A drag of zero length is a tap, here on the row below the middle; with 12 current, that
        // row's index is 13.
        drag(wheel, 3.5f * h, 0);
        assertEquals("[13]", taps.toString());
    }

    @Test
    public void sectionListMapsPositionsToSectionsAndRowsAndPinsTheTopSection() {
        // Three sections of 2, 0 and 60 rows; the empty middle section still gets a header.
        int[] sizes = {2, 0, 60};
        SectionedBaseAdapter<String> adapter = new SectionedBaseAdapter<String>(app) {
            TextView text(View v, String s) {
                // Reuses the recycled view when one is given, otherwise makes a new one.
                TextView t = v != null ? (TextView) v : new TextView(app);
                t.setText(s);
                return t;
            }
            public View getSectionHeaderView(int s, View v, ViewGroup p) { return text(v, "S" + s); }
            public View getItemView(int s, int row, View v, ViewGroup p) { return text(v, getItem(s, row)); }
            public int getSectionHeaderViewType(int s) { return 0; }
            public String getItem(int s, int row) { return s + "." + row; }
            // Ids combine section and row, so section 2, row 1 gives 201.
            public long getItemId(int s, int row) { return s * 100 + row; }
            public int getSectionCount() { return sizes.length; }
            public int getCountForSection(int s) { return sizes[s]; }
        };
        PullToRefreshSectionListView ptr = new PullToRefreshSectionListView(app, null);
        PinnedHeaderListView list = ptr.getRefreshableView();
        list.setAdapter(adapter);
        host(ptr, ViewGroup.LayoutParams.MATCH_PARENT);
        // Headers take positions too: 3 headers plus 62 rows give 65.
        assertEquals(65, list.getCount());
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 7; i++) shown.append(((TextView) list.getChildAt(i)).getText()).append('|');
        // Positions 0 to 6 are S0, 0.0, 0.1, S1, S2, 2.0, 2.1; the empty section's header S1 is
        // followed directly by S2.
        assertEquals("S0|0.0|0.1|S1|S2|2.0|2.1|", shown.toString());
        // Position 3 is a header, whose item is null.
        assertNull(adapter.getItem(3));
        // Position 6 maps to section 2, row 1, with id 201; position 4 is a header, whose id is 0.
        assertEquals("2.1|201|0", adapter.getItem(6) + "|" + adapter.getItemId(6) + "|" + adapter.getItemId(4));
        // The header at 4 and the row at 5 have different view types, so their views are never
        // recycled for each other.
        assertNotEquals(adapter.getItemViewType(4), adapter.getItemViewType(5));
        // Selecting the row 2.1 scrolls section 2's rows to the top.
        list.setSelection(6);
        settle();
        // The header field is read after a draw pass, so the list is drawn once onto an offscreen
        // bitmap of its own size.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        // mHeader is read by reflection, as the test has no accessor for it.
        assertEquals("S2", ((TextView) ReflectionHelpers.getField(list, "mHeader")).getText().toString());
    }

    /** Each store's id, with its distance in whole metres where it has one. */
    static String order(JSONArray stores) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < stores.length(); i++) {
            JSONObject o = stores.optJSONObject(i);
            // Math.round gives the distance in whole metres; a store with no distance shows only
            // its id.
            b.append(o.optLong("id")).append(o.has("distance") ? "@" + Math.round(o.optDouble("distance")) : "").append(' ');
        }
        return b.toString();
    }

    @Test
    public void storesNearestFirstWithTheirDistance() throws Exception {
        // With no location, sorting keeps the seed's order and adds no distances.
        app.bdLocation = null;
        // The stores are copied through their JSON text, so whatever the sort changes, the base
        // data stays as it was.
        assertEquals("1 2 ", order(AppService.sortStores(new JSONArray(app.getBaseData().getJSONArray("stores").toString()))));
        app.bdLocation = new BDLocation(31.2401, 121.5012, "上海市");
        // A store with only an id has no coordinates; it sorts last and gets no distance.
        JSONArray stores = new JSONArray(app.getBaseData().getJSONArray("stores").toString()).put(new JSONObject().put("id", 9));
        JSONArray sorted = AppService.sortStores(stores);
        assertEquals("2@95 1@2828 9 ", order(sorted));
        // 2828 m is formatted in kilometres with one decimal, 2.8km.
        assertEquals("2.8km", AppService.fortmartDistance(sorted.getJSONObject(1).getDouble("distance")));
    }

    /** The login form's MD5 of 123456 is the seed's password; the answers are read as envelopes. */
    @Test
    public void md5AndTheEnvelopeOnSuccessFailureAndAnythingElse() throws Exception {
        MD5Helper md5 = new MD5Helper();
        // A fixed input and its expected digest check that the helper gives 32 lowercase hex
        // characters.
        assertEquals("00411460f7c92d2124a67ea0f4cb5f85", md5.getMD5ofStr("363"));
        HttpResult ok = HttpResult.createWith(api(0, "login", "mobile", "13800000000", "password", md5.getMD5ofStr("123456")));
        assertTrue(ok.isSuccess());
        // A success carries the user object as its payload.
        assertEquals(1L, ((JSONObject) ok.payload).getLong("id"));
        HttpResult refused = HttpResult.createWith(api(0, "login", "mobile", "13800000000", "password", "x"));
        assertFalse(refused.isSuccess());
        assertEquals("手机号或密码错误", refused.returnMsg);
        // A refusal carries the server's message and no payload.
        assertNull(refused.payload);
        // An object of another shape gives no envelope at all, rather than a failed one.
        assertNull(HttpResult.createWith(new JSONObject("{\"status\":200,\"data\":[]}")));
    }

    @Test
    public void mallCartSurvivesAReload() throws Exception {
        KS_Cart cart = app.gKsCart;
        // The cart is shared through the app, so it is emptied first.
        cart.clearItems();
        cart.addProduct(1);
        cart.addProduct(2, 3);
        // Adding product 1 again merges into its line, making amount 2, so there are two lines.
        cart.addProduct(1);
        // the cart screen edits a line in place, then saves
        cart.getItem(2).selected = false;
        cart.getItem(2).productAmount = 5;
        // Edits made to the line objects are kept only once the cart is saved.
        cart.saveCart2Sp();
        // A new cart reading the saved state stands for the app after a restart.
        KS_Cart reloaded = new KS_Cart();
        reloaded.loadCart4Sp();
        assertEquals(2, reloaded.getItemCount());
        // Line order is kept: product 1 was added first.
        assertEquals(1L, reloaded.items.get(0).productId);
        assertTrue(reloaded.getItem(1).productAmount == 2 && reloaded.getItem(1).selected);
        assertTrue(reloaded.getItem(2).productAmount == 5 && !reloaded.getItem(2).selected);
        // Prices come from the pool; only the selected line counts, so 2 × 300 = 600, and product
        // 2 is left out.
        reloaded.setupPool(new JSONArray("[{\"id\":1,\"kCoin\":300},{\"id\":2,\"kCoin\":200}]"));
        assertEquals(600, reloaded.totalPrice());
        // Deleting saves as well, as the fresh load below shows.
        reloaded.deleteItemWith(Collections.singletonList(1L));
        KS_Cart again = new KS_Cart();
        again.loadCart4Sp();
        assertEquals(1, again.getItemCount());
        assertEquals(2L, again.items.get(0).productId);
    }
}
