/*
 * Robolectric tests that drive the account overview and the room, supermarket, parking/driver and
 * mall order screens the way a user would, then check both the widgets and the server's tables.
 * Each test seeds orders through `api`, logs in, opens a screen and taps. It waits with
 * `until`/`waitFor`, lets UI work finish with `settle`, and reads the rows that are laid out
 * through `shownList` and `row`. `confirm`, `press` and `payByAlipay` cover the dialogs and
 * buttons that several flows share. `giveBack` hands a detail screen's result back by hand, so the
 * list screen that opened it can refresh. `mallOrderAt` edits `server` directly, under a lock on
 * it, to reach order states the client cannot reach by itself.
 */
package com.daltarex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import com.android.widgets.DialogInput;
import com.daltarex.activity.MainActivity;
import com.daltarex.activity.cs.CSOrderDetailActivity;
import com.daltarex.activity.cs.CSOrderListActivity;
import com.daltarex.activity.dialog.DialogExpressInput;
import com.daltarex.activity.mall.KS_CommentInputActivity;
import com.daltarex.activity.mall.KS_OrderDetailActivity;
import com.daltarex.activity.mall.KS_OrderListActivity;
import com.daltarex.activity.other.CarOrderListActivity;
import com.daltarex.activity.store.StoreOrderDetailActivity;
import com.daltarex.activity.store.StoreOrderListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J36-J55: the account overview and the room, supermarket, parking/driver and mall orders. */
@Config(qualifiers = "h1600dp")
public class OrderJobsTest extends AppTestBase {

    // ---- helpers ----

    private long roomOrder(long uid, long bundleId) throws Exception {
        // Books the given room bundle for a fixed date and mobile and returns the new order's id,
        // read from the reply's `payload`.
        return api(uid, "bookStoreRoom", "roomBundleId", "" + bundleId, "date", "2030-01-01", "mobile", "13800000000").getJSONObject("payload").getLong("id");
    }

    /** Waits for the confirm dialog with this content, presses its confirm button and lets its closing animation run. */
    private static void confirm(String content) {
        // The dialog must be showing and must carry the expected text before the button is
        // pressed. An earlier dialog that is still the latest would otherwise get the tap.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(content));
        // Only the latest dialog is searched, so when two confirms follow each other (pay, then
        // short balance), each call handles the one that has just opened.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
        settle();
    }

    /** The list on screen (of the tab shown) once it has at least n rows and, as a user waits, the screen's own load has ended. */
    private static ListView shownList(Activity a, int n) {
        return shownList(a.getWindow().getDecorView(), n);
    }

    /**
     * Settles first so that a tab switch or reload has started before the wait begins. Otherwise
     * the old list could satisfy the condition.
     */
    private static ListView shownList(View root, int n) {
        settle();
        ListView[] found = new ListView[1];
        // All four conditions must hold together: no "正在刷新" text anywhere under the root, a
        // visible ListView found, at least n adapter items, and at least n laid-out rows after the
        // headers. The last condition makes `row(l, n-1)` usable, because `row` reads child views,
        // not adapter positions.
        until(() -> !texts(root).contains("正在刷新") && (found[0] = find(root)) != null
                && count(found[0]) >= n && found[0].getChildCount() >= found[0].getHeaderViewsCount() + n);
        return found[0];
    }

    private static ListView find(View v) {
        // Hidden views are skipped, so lists on tabs that are not shown are never returned. The
        // search is depth-first and returns the first visible list.
        if (!v.isShown()) return null;
        if (v instanceof ListView) return (ListView) v;
        // The `instanceof` check sits in the loop condition, so a plain view ends the loop at once
        // and falls through to null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = find(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    private static View row(ListView l, int i) {
        // Indexes laid-out child views past the headers. This matches adapter position i only
        // while the list has not been scrolled.
        return l.getChildAt(l.getHeaderViewsCount() + i);
    }

    /** The swipe menu of the only row deletes its order, on screen and on the server. */
    private void deleteFirstRow(Activity listScreen, String table) {
        // This helper only fits when exactly one order of that kind exists. It expects the list
        // count to drop to 0 and the whole server table to be empty.
        ListView l = shownList(listScreen, 1);
        tap(row(l, 0).findViewById(R.id.ll_menu));
        waitForToast("删除成功");
        assertEquals(0, count(l));
        assertTrue(server.table(table).isEmpty());
    }

    /** On the pay-type sheet showing `amount`: Alipay, submit; the Alipay stand-in answers unpaid. */
    private static void payByAlipay(String amount) {
        // Settles so that the sheet opened by the second confirm is the current popup.
        settle();
        View sheet = popup().getContentView();
        // The amount is compared as the sheet prints it, including the full-width "￥" sign.
        assertEquals(amount, text(sheet, R.id.pay_money_tv));
        tap(sheet.findViewById(R.id.pay_alipay_check_btn));
        tap(sheet.findViewById(R.id.pay_submit_btn));
        // Waits on the latest toast rather than on a new screen: the payment attempt ends in the
        // "支付失败" toast and no order changes.
        until(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Hands the result the opened screen set back to the screen that opened it with `request`. */
    private static void giveBack(Activity opener, int request, Activity opened) {
        // Robolectric does not route a finished activity's result back by itself. This call
        // replays the code and intent set on the opened screen into `onActivityResult` of the
        // opener.
        shadowOf(opener).callOnActivityResult(request, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        settle();
    }

    /** J36: header and the order counts under 全部订单; a count row opens its list (parking with arg 1). */
    @Test
    public void myOverviewShowsOrderCounts() throws Exception {
        // Seeds two room orders, one parking booking and one mall order for user 1. That gives the
        // counts 2, 0, 1, 0, 1 asserted below.
        roomOrder(1, 1011);
        roomOrder(1, 1021);
        api(1, "bookParking", "storeId", "1", "date", "2030-01-01 20:00", "count", "1");
        mallOrder(1);
        loginAs(1);
        MainActivity main = open(MainActivity.class);
        tap(main.findViewById(R.id.radio_btn3));
        // The count rows are built from `orderCountData` in the user info. The test waits for that
        // data before expanding the menu.
        waitFor(() -> app.getUserInfo().optJSONObject("orderCountData") != null);
        settle();
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.user_expandable_listview);
        assertTrue(texts(main.findViewById(R.id.fragment_container)).contains("K淘演示|会员等级:3|"));
        // Tapping the first group's `item_layout` expands 全部订单. Only after that do the count rows
        // appear in `texts(menu)`.
        tap(menu.getChildAt(0).findViewById(R.id.item_layout));
        settle();
        assertEquals("全 部 订 单|包厢订单|2|超市订单|0|泊车订单|1|代驾订单|0|K商城订单|1|我 的 存 酒|余 额|K 币|我 的 优 惠 券|我 邀 请 的 K 友|", texts(menu));
        tap(menu.getChildAt(1));
        assertEquals(StoreOrderListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(menu.getChildAt(3));
        Intent parking = shadowOf(main).getNextStartedActivity();
        // Class name and `arg` are joined into one string so that a failure shows both values.
        assertEquals(CarOrderListActivity.class.getName() + " 1", parking.getComponent().getClassName() + " " + parking.getIntExtra("arg", 0));
    }

    // ---- room orders ----

    /** J37 list, tabs and detail; J39 cancel on the detail screen; the fresh order back in the list (all tabs). */
    @Test
    public void roomOrderListDetailCancel() throws Exception {
        long first = roomOrder(1, 1011);
        roomOrder(1, 1021);
        loginAs(1);
        StoreOrderListActivity listScreen = open(StoreOrderListActivity.class);
        assertEquals("包厢订单", text(listScreen.getWindow().getDecorView(), R.id.navi_title_txt));
        ListView l = shownList(listScreen, 2);
        assertTrue(texts(row(l, 0)), texts(row(l, 0)).matches("No\\.R\\d+\\|订单状态:待支付\\|K淘KTV 人民路店\\|4小时欢唱\\|中包 欢唱白天档\\|.*\\|总额:¥120\\|取消订单\\|支付\\|订单详情\\|"));
        // Row 1 holds `first` (the 小包 order, bundle 1011), as the server and row assertions on it
        // below show.
        tap(row(l, 1).findViewById(R.id.order_detail_btn));
        StoreOrderDetailActivity detail = openNext(listScreen);
        ListView d = shownList(detail, 1);
        assertTrue(texts(d).startsWith("订单状态:待支付|"));
        tap(row(d, 0).findViewById(R.id.order_cancel_btn));
        confirm("确定要取消该订单吗？");
        waitForToast("取消成功");
        settle();
        assertTrue(texts(d), texts(d).contains("订单状态:已取消|") && texts(d).endsWith("取消原因|取消订单|"));
        // The cancel button sends "取消订单" as the reason; the server stores it as `cancelReason`.
        assertEquals("取消订单", server.table("roomOrders").get(first).optString("cancelReason"));
        // 300 is the request code the list screen checks when it reloads after the detail screen
        // returns.
        giveBack(listScreen, 300, detail);
        assertTrue(texts(row(l, 1)), texts(row(l, 1)).contains("小包 欢唱白天档|") && texts(row(l, 1)).contains("订单状态:已取消|"));
        // The third tab lists only cancelled orders, so exactly one row, the 小包 order, must show
        // there.
        click(listScreen, R.id.order_tab_layout3);
        ListView cancelled = shownList(listScreen, 1);
        assertEquals(1, count(cancelled));
        assertTrue(texts(row(cancelled, 0)).contains("小包 欢唱白天档|"));
    }

    /** J38 with coupons: the picker shows the order, a picked coupon's saving; paid from the balance. */
    @Test
    public void roomOrderPayWithCoupon() throws Exception {
        long id = roomOrder(1, 1011);
        loginAs(1);
        StoreOrderListActivity listScreen = open(StoreOrderListActivity.class);
        ListView l = shownList(listScreen, 1);
        tap(row(l, 0).findViewById(R.id.order_pay_btn));
        // The pay button opens a coupon picker popup, not a confirm dialog, because user 1 holds
        // coupons.
        until(() -> popup() != null);
        settle();
        View pick = popup().getContentView();
        assertEquals("订单信息: 欢唱白天档 小包 3小时", text(pick, R.id.order_info_tv));
        // The picker's coupon list is searched under the popup's own view, since `find` starts
        // from the given root.
        ListView coupons = shownList(pick, 2);
        tap(row(coupons, 0));
        assertEquals("¥20", text(pick, R.id.order_coupon_price_tv));
        // Picking coupon row 0 sets the saving to ¥20 and the amount to pay to ¥40.
        assertEquals("¥40", text(pick, R.id.order_pay_price_tv));
        tap(pick.findViewById(R.id.order_pay_btn));
        waitForToast("支付成功");
        settle();
        assertTrue(texts(row(l, 0)), texts(row(l, 0)).contains("订单状态:已支付|") && texts(row(l, 0)).contains("优惠券:-¥20 总额:¥60|"));
        assertEquals(260, balance(1, 1));
        // Paying marks the used coupon (user coupon 1) with status 1 and sets the room order's
        // status to 2.
        assertEquals(1, server.table("userCoupons").get(1L).optInt("status"));
        assertEquals(2, server.table("roomOrders").get(id).optInt("status"));
    }

    /** J38 without coupons and with too little balance: confirm, code 202, the pay-type sheet, Alipay answers unpaid. */
    @Test
    public void roomOrderShortBalanceGoesToPayTypes() throws Exception {
        long id = roomOrder(2, 1011);
        loginAs(2);
        StoreOrderListActivity listScreen = open(StoreOrderListActivity.class);
        ListView l = shownList(listScreen, 1);
        tap(row(l, 0).findViewById(R.id.order_pay_btn));
        // User 2 has no coupons, so the plain pay confirm comes first. The short-balance question
        // follows once the server answers with code 202.
        confirm("确支付该订单吗");
        confirm("余额不足，是否直接支付？");
        payByAlipay("￥60");
        // The order keeps status 0, because the Alipay attempt ends unpaid.
        assertEquals(0, server.table("roomOrders").get(id).optInt("status"));
    }

    /** J40: a cancelled order's swipe menu deletes it. */
    @Test
    public void roomOrderDelete() throws Exception {
        long id = roomOrder(1, 1011);
        // Cancels through the API first; as the test asserts, the swipe menu of a cancelled order
        // deletes it.
        api(1, "cancelStoreRoomOrder", "orderId", "" + id, "reason", "取消订单");
        loginAs(1);
        deleteFirstRow(open(StoreOrderListActivity.class), "roomOrders");
    }

    // ---- supermarket orders ----

    private long csOrder(long storeId, long productId, int count) throws Exception {
        // All supermarket orders belong to user 1 and have a single product line of `count` units,
        // delivered to room A8.
        return api(1, "createCSOrder", "storeId", "" + storeId, "room", "A8", "mobile", "13800000000", "remark", "",
                "products", "[{\"productId\":" + productId + ",\"count\":" + count + "}]").getJSONObject("payload").getLong("id");
    }

    /** J41 list and detail (items, empty remark); J43 cancel on the detail screen, the list reloads on return. */
    @Test
    public void csOrderListDetailCancel() throws Exception {
        long id = csOrder(1, 3001, 2);
        loginAs(1);
        CSOrderListActivity listScreen = open(CSOrderListActivity.class);
        ListView l = shownList(listScreen, 1);
        assertTrue(texts(row(l, 0)), texts(row(l, 0)).matches("No\\.C\\d+\\|订单状态:待支付\\|K淘KTV 人民路店\\|包厢号:A8\\|.*\\|总额:￥20\\|取消订单\\|支付\\|订单详情\\|"));
        tap(row(l, 0).findViewById(R.id.order_detail_btn));
        CSOrderDetailActivity detail = openNext(listScreen);
        ListView d = shownList(detail, 1);
        // Items and the remark load after the first row appears, so the test waits for the full
        // ending (two units at ￥20 and remark "无").
        until(() -> texts(d).endsWith("青岛啤酒|X2|￥20|订单备注|无|"));
        tap(row(d, 0).findViewById(R.id.order_cancel_btn));
        confirm("确定要取消该订单吗？");
        waitForToast("取消成功");
        settle();
        assertTrue(texts(d).startsWith("订单状态:已取消|"));
        assertEquals(3, server.table("csOrders").get(id).optInt("status"));
        giveBack(listScreen, 300, detail);
        until(() -> texts(row(l, 0)).contains("订单状态:已取消|"));
    }

    /** J42: paid from the store balance; an order over the balance gets code 202, the pay-type sheet, Alipay unpaid. */
    @Test
    public void csOrderPay() throws Exception {
        // `paid` is ￥20 in store 1. `tooBig` is ￥24 in store 2, where user 1 has a store balance
        // of 20.
        long paid = csOrder(1, 3001, 2), tooBig = csOrder(2, 3007, 3);
        loginAs(1);
        CSOrderListActivity listScreen = open(CSOrderListActivity.class);
        ListView l = shownList(listScreen, 2);
        // Row 1 is `paid` and row 0 is `tooBig`, so the later order is listed first.
        tap(row(l, 1).findViewById(R.id.order_pay_btn));
        confirm("确支付该订单吗");
        waitForToast("支付成功");
        settle();
        assertTrue(texts(row(l, 1)).contains("订单状态:已支付|"));
        assertEquals(280, balance(1, 1));
        // Store 2's balance of 20 is below the ￥24 total, so the short-balance dialog follows the
        // pay confirm.
        tap(row(l, 0).findViewById(R.id.order_pay_btn));
        confirm("确支付该订单吗");
        confirm("余额不足，是否直接支付？");
        payByAlipay("￥24");
        // The store 2 balance stays at 20 and `tooBig` keeps status 0, because the Alipay attempt
        // ends unpaid.
        assertEquals(20, balance(1, 2));
        assertEquals(0, server.table("csOrders").get(tooBig).optInt("status"));
        assertEquals(2, server.table("csOrders").get(paid).optInt("status"));
    }

    /** J44: a paid order's swipe menu deletes it. */
    @Test
    public void csOrderDelete() throws Exception {
        long id = csOrder(1, 3001, 1);
        // Pays the one-unit order (10) with payType 0 through the API, so the list shows it as
        // paid before the swipe delete.
        api(1, "payCSOrder", "orderId", "" + id, "orderPrice", "10", "payType", "0");
        loginAs(1);
        deleteFirstRow(open(CSOrderListActivity.class), "csOrders");
    }

    // ---- parking and driver orders ----

    /** J45 the four tabs of parking orders (driver orders through "arg" 2); J46 cancel from the swipe menu. */
    @Test
    public void carOrdersTabsAndCancel() throws Exception {
        // Two parking bookings in different stores and dates plus one driver booking. The parking
        // list must show 2 rows, and the driver list at least one.
        api(1, "bookParking", "storeId", "1", "date", "2030-01-01 20:00", "count", "2");
        api(1, "bookParking", "storeId", "2", "date", "2030-01-02 20:00", "count", "1");
        api(1, "bookDriver", "storeId", "1", "date", "2030-01-03 23:00", "count", "3");
        loginAs(1);
        Intent intent = new Intent(app, CarOrderListActivity.class).putExtra("arg", 1);
        // Built with an explicit intent because the screen reads its kind from the `arg` extra;
        // `open` would start it without extras.
        CarOrderListActivity parking = Robolectric.buildActivity(CarOrderListActivity.class, intent).setup().get();
        assertEquals("泊车订单", text(parking.getWindow().getDecorView(), R.id.navi_title_txt));
        ListView l = shownList(parking, 2);
        assertEquals(2, count(l));
        // Row 0 is the store 2 booking of 2030-01-02, the later of the two parking dates.
        assertEquals("K淘KTV 滨江店|1车位|2030-01-02 20:00|待处理|", texts(row(l, 0)));
        tap(row(l, 0).findViewById(R.id.ll_menu));
        until(() -> texts(row(l, 0)).endsWith("|已取消|"));
        // Tab 3 holds the cancelled booking and tab 1 the waiting one, so each shows exactly one
        // row after the cancel.
        click(parking, R.id.order_tab_layout3);
        ListView cancelled = shownList(parking, 1);
        assertEquals(1, count(cancelled));
        click(parking, R.id.order_tab_layout1);
        ListView waiting = shownList(parking, 1);
        assertEquals(1, count(waiting));
        assertTrue(texts(row(waiting, 0)).contains("2车位|"));
        // The same intent is reused with `arg` 2, giving the driver orders list under its own
        // title.
        intent.putExtra("arg", 2);
        CarOrderListActivity driver = Robolectric.buildActivity(CarOrderListActivity.class, intent).setup().get();
        assertEquals("代驾订单", text(driver.getWindow().getDecorView(), R.id.navi_title_txt));
        assertTrue(texts(row(shownList(driver, 1), 0)).contains("3人|2030-01-03 23:00|待处理|"));
    }

    // ---- mall orders ----

    /** Exchanges one K淘马克杯 (60 K coins) for the user; status 10, to be paid. */
    private long mallOrder(long uid) throws Exception {
        // One line of product 5 with an empty remark and fixed shipping details. The id comes from
        // element 0 of the `payload` array.
        return api(uid, "mallProductExchange", "products", "[{\"productId\":5,\"count\":1,\"remark\":\"\"}]", "shipUserName", "张三",
                "shipUserMobile", "13800000000", "shipUserAddress", "上海市上海市黄浦区人民路88号").getJSONArray("payload").getJSONObject(0).getLong("id");
    }

    /** A paid mall order of user 1 moved on by the admin (through the replacement server) to `status`. */
    private long mallOrderAt(int status, String... kv) throws Exception {
        long id = mallOrder(1);
        // Pays the 60 K coins through the API, then overwrites `status` directly, because the
        // client cannot move an order past payment.
        api(1, "payMallOrder", "orderId", "" + id, "orderKCoin", "60");
        // The table is changed under the `server` lock, the same lock the server code uses while
        // handling requests.
        synchronized (server) {
            JSONObject o = server.table("mallOrders").get(id).put("status", status);
            // `kv` holds key/value pairs. An odd length throws `ArrayIndexOutOfBoundsException` on
            // the last key.
            for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        }
        return id;
    }

    private static void press(ListView l, int row, String button) {
        // A row has three button slots, and which action sits in which slot changes with the order
        // status. So the button is matched by its visible text, not by its id.
        for (int id : new int[]{R.id.order_btn0, R.id.order_btn1, R.id.order_btn2}) {
            TextView b = (TextView) row(l, row).findViewById(id);
            if (b.isShown() && b.getText().toString().equals(button)) {
                tap(b);
                return;
            }
        }
        // Fails with the row's texts so that the buttons actually shown appear in the message.
        throw new AssertionError("no button " + button + " in " + texts(row(l, row)));
    }

    /** J47 list row and J48 pay with K coins from the list. */
    @Test
    public void mallOrderListAndPay() throws Exception {
        long id = mallOrder(1);
        // Clearing product 5's images makes the row draw an item that has no picture.
        synchronized (server) {
            // a product without pictures
            server.table("mallProducts").get(5L).put("images", new JSONArray());
        }
        loginAs(1);
        KS_OrderListActivity listScreen = open(KS_OrderListActivity.class);
        ListView l = shownList(listScreen, 1);
        assertTrue(texts(row(l, 0)), texts(row(l, 0)).matches("No\\.M\\d+\\|订单状态:待支付\\|K淘马克杯\\|60K币\\|X1\\|.*\\|总额:60K币\\|订单详情\\|取消订单\\|支付\\|"));
        press(l, 0, "支付");
        confirm("确支付该订单吗");
        waitForToast("支付成功");
        settle();
        assertTrue(texts(row(l, 0)), texts(row(l, 0)).contains("订单状态:待发货|") && texts(row(l, 0)).endsWith("|订单详情|取消订单|"));
        // 440 is 60 K coins below the 500 that user 1 gets back when a paid order is cancelled
        // (see `mallOrderCancel`).
        assertEquals(440, server.table("users").get(1L).optInt("kCoin"));
        // After paying, the order's status goes from 10 to 0, shown as 待发货.
        assertEquals(0, server.table("mallOrders").get(id).optInt("status"));
    }

    /** J47 paging: scrolling to the end of 20 rows loads the 21st. */
    @Test
    public void mallOrderListLoadsMore() throws Exception {
        mallOrders21();
        loginAs(1);
        ListView l = shownList(open(KS_OrderListActivity.class), 1);
        // The first page holds 20 rows, so the 21st order is only loaded once the list is scrolled
        // to its end.
        until(() -> count(l) == 20);
        fling(l);
        until(() -> count(l) == 21);
        settle();
        // Checks `getCount` after settling, so no extra footer or duplicate rows came with the
        // second page.
        assertEquals(21, l.getCount());
        fling(l);
        // The second fling brings the last row on screen. Being unpaid, it ends with the 支付
        // button.
        assertTrue(texts(l).endsWith("总额:60K币|订单详情|取消订单|支付|"));
    }

    /** 21 unpaid mall orders of user 1, oldest first. */
    private JSONArray mallOrders21() throws Exception {
        StringBuilder lines = new StringBuilder("[");
        // Builds one JSON array of 21 identical lines, so a single exchange call creates 21
        // orders, returned in the same order.
        for (int i = 0; i < 21; i++) lines.append(i == 0 ? "" : ",").append("{\"productId\":5,\"count\":1}");
        return api(1, "mallProductExchange", "products", lines + "]", "shipUserName", "张三", "shipUserMobile", "13800000000", "shipUserAddress", "上海").getJSONArray("payload");
    }

    private static void fling(View v) {
        long t = SystemClock.uptimeMillis();
        // Starts 10 px above the bottom edge. Five moves of y0/6 each end at y0/6, and the pointer
        // lifts at y = 10 after 60 ms.
        int x = v.getWidth() / 2, y0 = v.getHeight() - 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int i = 1; i <= 5; i++) {
            // Example with a height of 1000: y0 = 990, and the moves reach 825, 660, 495, 330 and
            // 165 at 10 ms steps. This is fast enough for the list to fling.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y0 - i * y0 / 6f, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, 10, 0));
        settle();
    }

    /** J48 with too few K coins: the server's refusal is toasted and the order stays unpaid. */
    @Test
    public void mallOrderPayShortOfKCoins() throws Exception {
        long id = mallOrder(2);
        loginAs(2);
        ListView l = shownList(open(KS_OrderListActivity.class), 1);
        press(l, 0, "支付");
        confirm("确支付该订单吗");
        waitForToast("K币不足");
        assertTrue(texts(row(l, 0)).contains("订单状态:待支付|"));
        // User 2 holds 50 K coins, fewer than the 60 needed, so status 10 and the balance of 50
        // both stay unchanged.
        assertEquals(10, server.table("mallOrders").get(id).optInt("status"));
        assertEquals(50, server.table("users").get(2L).optInt("kCoin"));
    }

    /** J49: a paid order cancelled from the list; the K coins come back. */
    @Test
    public void mallOrderCancel() throws Exception {
        // Status 0 (paid, awaiting shipping) is the state the list offers 取消订单 for.
        long id = mallOrderAt(0);
        loginAs(1);
        ListView l = shownList(open(KS_OrderListActivity.class), 1);
        press(l, 0, "取消订单");
        confirm("确定要取消该订单吗？");
        waitForToast("取消成功");
        settle();
        assertTrue(texts(row(l, 0)).contains("订单状态:已取消|"));
        // After the cancel the status is 8, and the 60 K coins come back, restoring 500.
        assertEquals(8, server.table("mallOrders").get(id).optInt("status"));
        assertEquals(500, server.table("users").get(1L).optInt("kCoin"));
    }

    /** J47 detail (receiver, shipping logistics, remark) and J50 confirm receipt there; the list gets the order back. */
    @Test
    public void mallOrderDetailConfirmReceipt() throws Exception {
        // Status 1 with company and waybill fields makes the detail screen show 已发货 and the
        // logistics block.
        long id = mallOrderAt(1, "deliveryCompany", "顺丰快递", "deliveryNo", "SF1001");
        loginAs(1);
        KS_OrderListActivity listScreen = open(KS_OrderListActivity.class);
        ListView l = shownList(listScreen, 1);
        press(l, 0, "订单详情");
        KS_OrderDetailActivity detail = openNext(listScreen);
        ListView d = shownList(detail, 1);
        until(() -> texts(d).contains("订单状态:已发货|"));
        assertTrue(texts(d), texts(d).contains("张三|13800000000|上海市上海市黄浦区人民路88号|"));
        // The logistics and remark sections are the last rows of the detail list, so they are
        // checked with `endsWith`.
        assertTrue(texts(d), texts(d).endsWith("|确认收货|发货物流|顺丰快递|SF1001|订单备注|无|"));
        press(d, 0, "确认收货");
        confirm("确定该订单收货吗？");
        waitForToast("确认收货成功");
        settle();
        assertTrue(texts(d).startsWith("订单状态:已收货|"));
        assertEquals(2, server.table("mallOrders").get(id).optInt("status"));
        giveBack(listScreen, 300, detail);
        // After the order is received, the list row offers return and rating instead of confirm
        // receipt.
        assertTrue(texts(row(l, 0)), texts(row(l, 0)).contains("订单状态:已收货|") && texts(row(l, 0)).endsWith("|订单详情|申请退货|评价|"));
    }

    /** J51 apply to return with a reason typed in the input dialog; J52 withdraw it again. */
    @Test
    public void mallOrderReturnApplyAndWithdraw() throws Exception {
        long id = mallOrderAt(2);
        loginAs(1);
        ListView l = shownList(open(KS_OrderListActivity.class), 1);
        press(l, 0, "申请退货");
        until(() -> ShadowDialog.getLatestDialog() instanceof DialogInput && ShadowDialog.getLatestDialog().isShowing());
        Dialog input = ShadowDialog.getLatestDialog();
        assertEquals("申请退货", text(input.getWindow().getDecorView(), R.id.title_txt));
        // The reason dialog is the shared `DialogInput`; its title and hint are set for this
        // action.
        assertEquals("请输入退货原因", ((TextView) input.findViewById(R.id.input_et)).getHint().toString());
        ((TextView) input.findViewById(R.id.input_et)).setText("尺寸不合适");
        tap(input.findViewById(R.id.ok_txt));
        waitForToast("申请退货成功");
        settle();
        // The typed text is sent as `refundReason`. Withdrawing the return later puts the order
        // back to status 2.
        assertEquals("尺寸不合适", server.table("mallOrders").get(id).optString("refundReason"));
        assertTrue(texts(row(l, 0)).contains("订单状态:退货申请中|"));
        press(l, 0, "取消退货");
        confirm("确定要取消退货吗？");
        waitForToast("取消退货成功");
        settle();
        assertTrue(texts(row(l, 0)).contains("订单状态:已收货|"));
        assertEquals(2, server.table("mallOrders").get(id).optInt("status"));
    }

    /** J53: after the admin accepts the return, the waybill number and company go to the server. */
    @Test
    public void mallOrderReturnWaybill() throws Exception {
        long id = mallOrderAt(4, "refundReason", "坏了");
        loginAs(1);
        ListView l = shownList(open(KS_OrderListActivity.class), 1);
        press(l, 0, "确认退货");
        // `DialogExpressInput` has two fields: `input_et` for the waybill number and `input_1_et`
        // for the company.
        until(() -> ShadowDialog.getLatestDialog() instanceof DialogExpressInput && ShadowDialog.getLatestDialog().isShowing());
        Dialog input = ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.input_et)).setText("YT2002");
        ((TextView) input.findViewById(R.id.input_1_et)).setText("圆通");
        tap(input.findViewById(R.id.ok_txt));
        waitForToast("提交成功");
        settle();
        JSONObject o = server.table("mallOrders").get(id);
        // Number, company and status are joined into one string; submitting moves the order from
        // status 4 to 6.
        assertEquals("YT2002 圆通 6", o.optString("refundDeliveryNo") + " " + o.optString("refundDeliveryCompany") + " " + o.optInt("status"));
        assertTrue(texts(row(l, 0)).contains("订单状态:退货中|"));
    }

    /** J54: the comment screen hints at an empty comment, then rates; the list row takes the rated order. */
    @Test
    public void mallOrderRate() throws Exception {
        long id = mallOrderAt(2);
        loginAs(1);
        KS_OrderListActivity listScreen = open(KS_OrderListActivity.class);
        ListView l = shownList(listScreen, 1);
        press(l, 0, "评价");
        KS_CommentInputActivity comment = openNext(listScreen);
        assertEquals("评论订单", text(comment.getWindow().getDecorView(), R.id.navi_title_txt));
        // The first submit with an empty comment must only toast the hint and send nothing.
        click(comment, R.id.navi_right_layout);
        waitForToast("请输入评价内容");
        ((TextView) comment.findViewById(R.id.comment_content_et)).setText("很好用");
        click(comment, R.id.navi_right_layout);
        waitForToast("评价成功");
        assertEquals("很好用", server.table("mallOrders").get(id).getJSONObject("rate").optString("content"));
        giveBack(listScreen, 300, comment);
        // A rated order keeps only the detail button, so the row ends right after it.
        assertTrue(texts(row(l, 0)), texts(row(l, 0)).endsWith("总额:60K币|订单详情|"));
    }

    /** J55: a cancelled order's swipe menu deletes it; the list loads again from page 1, so 20 orders show once each. */
    @Test
    public void mallOrderDeleteReloadsList() throws Exception {
        // Element 20 is the newest of the 21 orders and is listed first, so row 0 below is the
        // cancelled one.
        long id = mallOrders21().getJSONObject(20).getLong("id");
        api(1, "mallOrderCancel", "orderId", "" + id);
        loginAs(1);
        ListView l = shownList(open(KS_OrderListActivity.class), 1);
        until(() -> count(l) == 20);
        // After the delete the list reloads from page 1. The remaining 20 orders fit on one page.
        tap(row(l, 0).findViewById(R.id.ll_menu));
        waitForToast("删除成功");
        fling(l);
        fling(l);
        Set<Long> shown = new HashSet<>();
        // The adapter items are the order JSON objects. Collecting their ids into a set catches an
        // order shown twice, such as an old page kept on top of the reloaded one.
        for (int i = 0; i < l.getCount(); i++) shown.add(((JSONObject) l.getItemAtPosition(i)).getLong("id"));
        assertEquals(20, l.getCount());
        assertEquals(20, shown.size());
        assertFalse(server.table("mallOrders").containsKey(id));
    }

    private int balance(long userId, long storeId) {
        // Linear scan over all money accounts for the user/store pair.
        for (JSONObject a : server.table("moneyAccounts").values()) {
            if (a.optLong("userId") == userId && a.optLong("storeId") == storeId) return a.optInt("balance");
        }
        // A missing account reads as balance 0, the same as an empty one.
        return 0;
    }
}
