/*
 * Robolectric tests that drive the home tab and the screens reached from it, then check both the
 * widgets and the records left in the in-process server's tables. Most tests log in with loginAs,
 * open a screen, act through tap or press, and wait on text, toasts or dialogs because results
 * arrive through the main looper. The private helpers read list rows, ViewPager pages, shown
 * dialogs and started intents, and find the newest table record. started consumes the shadow's
 * queue of started intents, so a second call returns the next start and not the same one again.
 */
package com.daltarex;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.android.widgets.wheel.WheelView;
import com.daltarex.activity.MainActivity;
import com.daltarex.activity.cs.CSCheckOutActivity;
import com.daltarex.activity.dialog.DialogCheckinAlert;
import com.daltarex.activity.mall.KS_ProductDetailActivity;
import com.daltarex.activity.other.ActivityDetailActivity;
import com.daltarex.activity.other.ActivityListActivity;
import com.daltarex.activity.other.CarBookActivity;
import com.daltarex.activity.other.LotteryActivity;
import com.daltarex.activity.other.SuggestActivity;
import com.daltarex.activity.store.StoreListActivity;
import com.daltarex.activity.user.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J10-J19: the home tab, the store picker in titles, check-in and lottery, activities, car booking, suggestions. */
public class HomeJobsTest extends AppTestBase {

    // ---- J10 home page

    @Test
    public void homeShowsRotatingBannerAndCityAndOpensPromotedProduct() throws Exception {
        MainActivity main = open(MainActivity.class);
        ViewPager pager = (ViewPager) main.findViewById(R.id.banner_viewpager);
        // The banner is ready only when its adapter reports exactly two pages, which the taps on
        // pages 0 and 1 below rely on.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.banner_indicator).getVisibility());
        waitFor(() -> main.findViewById(R.id.current_city_layout).getVisibility() == View.VISIBLE);
        assertEquals("深圳市", text(main, R.id.current_city_tv));
        // the timer's second tick, 5 s after the first, moves to the next page
        waitFor(() -> pager.getCurrentItem() == 1);

        // the second banner has no product number: a tap opens nothing
        tap(page(pager, 1));
        // peekNextStartedActivity leaves the queue untouched, so the null here also proves that
        // the tap on page 1 queued nothing before page 0 is tapped.
        assertNull(shadowOf(main).peekNextStartedActivity());
        // the first carries product number KS0001
        tap(page(pager, 0));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        KS_ProductDetailActivity detail = openNext(main);
        // The product detail screen gets the banner's product as a JSON string extra named data,
        // and its no field must be the banner's product number.
        assertEquals("KS0001", new JSONObject(detail.getIntent().getStringExtra("data")).getString("no"));
    }

    /**
     * Looks the view up by id in the activity and taps it, so a missing id fails inside tap rather
     * than here.
     */
    private static void press(Activity activity, int id) throws Exception {
        tap(activity.findViewById(id));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call answers for one start
     * only.
     */
    private static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Pages are matched by the Integer tag on each child, not by child order, because ViewPager
     * children need not sit in page order.
     */
    private static View page(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Integer.valueOf(position).equals(pager.getChildAt(i).getTag())) return pager.getChildAt(i);
        }
        // Only pages currently attached as children can be found; any other position fails the
        // test.
        throw new AssertionError("no page " + position);
    }

    /** Logged out, the message tab opens login and the tab shown stays checked, so a second tap opens login again. */
    @Test
    public void loggedOutMessageTabOpensLoginEachTime() throws Exception {
        MainActivity main = open(MainActivity.class);
        for (int i = 0; i < 2; i++) {
            // Each pass consumes the login intent through started, so the second pass proves that
            // a second tap starts login again.
            press(main, R.id.radio_btn2);
            assertEquals(LoginActivity.class.getName(), started(main));
            assertTrue(((RadioButton) main.findViewById(R.id.radio_btn0)).isChecked());
        }
    }

    // ---- J11 store picker in the title

    @Test
    public void titleSwitchesTheStoreAndReloads() throws Exception {
        // The removal holds the server's monitor so it cannot interleave with other code that
        // synchronizes on the same server object.
        synchronized (server) {
            server.table("csProducts").remove(3006L);
        }
        ActivityListActivity list = open(ActivityListActivity.class);
        assertEquals("K淘KTV 人民路店", text(list, R.id.navi_title_txt));
        // Waiting for no dialog as well means the buy tap below lands after any loading dialog has
        // closed.
        waitFor(() -> rows(list).size() == 1 && "周末果盘特惠".equals(text(rows(list).get(0), R.id.activity_title_tv)) && noDialog());
        // the deal's product is gone from the shelf: no checkout
        tap(rows(list).get(0).findViewById(R.id.activity_buy_btn));
        // The toast names product 3006, the id removed above, and no checkout screen is started.
        assertEquals("数据错误:productId->3006", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        press(list, R.id.navi_title_layout);
        // Index 1 in the store wheel is the second store, 滨江店, and the list reloads with that
        // store's deal.
        pick("请选择门店", 1);
        assertEquals("K淘KTV 滨江店", text(list, R.id.navi_title_txt));
        waitFor(() -> rows(list).size() == 1 && "可乐畅饮".equals(text(rows(list).get(0), R.id.activity_title_tv)) && noDialog());
        // the deal is bought at the activity's store
        tap(rows(list).get(0).findViewById(R.id.activity_buy_btn));
        CSCheckOutActivity checkout = openNext(list);
        assertEquals("K淘KTV 滨江店", text(checkout, R.id.shop_checkout_store_name_tv));
        // The checkout total is the 可乐畅饮 deal's price, 8.
        assertEquals("总计:¥8", text(checkout, R.id.shop_checkout_total_price_tv));
    }

    /** Picks item index of the wheel popup shown last (titled so) and presses its finish button. */
    private static List<View> rows(Activity activity) {
        // the list screens start their first load 300 ms after opening
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Rows are built by calling the adapter's getView with a null convertView, so each call
        // returns fresh views and callers re-read rows after any change.
        ListView lv = ((PullToRefreshListView) activity.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
        List<View> rows = new ArrayList<>();
        // Header and footer positions are skipped: with 1 header, 1 deal and 1 footer the count is
        // 3, so i runs from 1 to 2 exclusive and yields the single deal row.
        for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
            rows.add(lv.getAdapter().getView(i, null, lv));
        }
        return rows;
    }

    // ---- J12 check-in, J13 lottery, J14 share

    @Test
    public void checkInGivesKCoinsThenOpensLotteryAndOnlyOnceADay() throws Exception {
        MainActivity main = open(MainActivity.class);
        press(main, R.id.btn_checkin_share);
        // Logged out, the check-in button starts login instead of checking in.
        assertEquals(LoginActivity.class.getName(), started(main));

        loginAs(1);
        press(main, R.id.btn_checkin_share);
        waitFor(() -> checkinDialog() != null);
        assertEquals("签到成功获得10K币", text(checkinDialog().getWindow().getDecorView(), R.id.title_txt));
        // The grant of 10 K coins brings user 1 to 510 both in the server's users table and in the
        // app's cached user info.
        assertEquals(510, server.table("users").get(1L).getInt("kCoin"));
        assertEquals(510, app.getUserInfo().getInt("kCoin"));
        tap(checkinDialog().findViewById(R.id.confirm_btn));
        assertEquals(LotteryActivity.class.getName(), started(main));

        press(main, R.id.btn_checkin_share);
        waitForToast("您今天已签到过了");
        // The LotteryActivity start from the first check-in was already consumed, so this asserts
        // a new start after the repeat tap, while the coin balance stays at 510.
        assertEquals(LotteryActivity.class.getName(), started(main));
        assertEquals(510, server.table("users").get(1L).getInt("kCoin"));
    }

    /**
     * Returns the first shown DialogCheckinAlert that is still showing, or null, so waitFor can
     * poll until it appears.
     */
    private static DialogCheckinAlert checkinDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof DialogCheckinAlert && d.isShowing()) return (DialogCheckinAlert) d;
        }
        return null;
    }

    @Test
    public void lotterySpinRecordsThePrizeAndUsesTheChance() throws Exception {
        loginAs(1);
        LotteryActivity lottery = open(LotteryActivity.class);
        waitFor(() -> "您有1次转盘抽奖机会".equals(text(lottery, R.id.lottery_num_tv)));
        assertEquals("K淘KTV 人民路店", text(lottery, R.id.navi_title_txt));
        assertTrue(lottery.findViewById(R.id.lottery_inner_img).isEnabled());
        // The coupon count is taken before the spin so the prize check below can compare against
        // it.
        int coupons = server.table("userCoupons").size();

        spin(lottery);
        waitFor(() -> "您有0次转盘抽奖机会".equals(text(lottery, R.id.lottery_num_tv)));
        // After the only chance is spent the wheel center is disabled and the server stores
        // today's date as lotteryDay.
        assertFalse(lottery.findViewById(R.id.lottery_inner_img).isEnabled());
        String prize = text(lottery, R.id.lottery_result_tv);
        assertEquals(LocalDate.now().toString(), server.table("users").get(1L).getString("lotteryDay"));
        // a coupon prize is kept on the server; "谢谢参与" keeps nothing
        assertEquals(prize.equals("谢谢参与") ? coupons : coupons + 1, server.table("userCoupons").size());
    }

    private static void spin(LotteryActivity lottery) throws Exception {
        tap(lottery.findViewById(R.id.lottery_inner_img));
        // Advancing the main looper's clock by 10 s runs tasks the tap posted with delays up to
        // that long before the test reads the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void spinRefusedWhenTheChanceWasUsedOnAnotherScreen() throws Exception {
        // User 2 is used and both screens load a chance of 1 before either spins, so the first
        // screen still shows 1 after the second has spent it.
        loginAs(2);
        LotteryActivity first = open(LotteryActivity.class);
        LotteryActivity second = open(LotteryActivity.class);
        waitFor(() -> "您有1次转盘抽奖机会".equals(text(first, R.id.lottery_num_tv))
                && "您有1次转盘抽奖机会".equals(text(second, R.id.lottery_num_tv)));
        spin(second);
        waitFor(() -> "您有0次转盘抽奖机会".equals(text(second, R.id.lottery_num_tv)));
        spin(first);
        // The server refuses the stale screen's spin, after which that screen shows 0 and disables
        // its wheel.
        waitForToast("您没有抽奖机会了");
        assertEquals("您有0次转盘抽奖机会", text(first, R.id.lottery_num_tv));
        assertFalse(first.findViewById(R.id.lottery_inner_img).isEnabled());
    }

    @Test
    public void shareToMomentsGivesOneMoreSpinOnlyWithWeChat() throws Exception {
        loginAs(1);
        LotteryActivity lottery = open(LotteryActivity.class);
        waitFor(() -> "您有1次转盘抽奖机会".equals(text(lottery, R.id.lottery_num_tv)));
        View share = lottery.findViewById(R.id.lottery_share_wechat_btn);
        assertEquals(View.VISIBLE, share.getVisibility());

        // Without a package named com.tencent.mm installed, sharing fails and the chance count
        // stays at 1.
        tap(share);
        waitForToast("分享失败");
        assertEquals("您有1次转盘抽奖机会", text(lottery, R.id.lottery_num_tv));

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering the package in the shadow package manager makes the same tap succeed, adding
        // one chance and hiding the share button.
        shadowOf(lottery.getPackageManager()).installPackage(weChat);
        tap(share);
        waitFor(() -> "您有2次转盘抽奖机会".equals(text(lottery, R.id.lottery_num_tv)));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, share.getVisibility());

        // Two spins use both chances, 2 to 1 to 0, and sharedLotteryDay records today on the
        // server.
        spin(lottery);
        waitFor(() -> "您有1次转盘抽奖机会".equals(text(lottery, R.id.lottery_num_tv)));
        spin(lottery);
        waitFor(() -> "您有0次转盘抽奖机会".equals(text(lottery, R.id.lottery_num_tv)));
        assertEquals(LocalDate.now().toString(), server.table("users").get(1L).getString("sharedLotteryDay"));
    }

    // ---- J15 activities, J16 buy a deal, J17 activity detail

    @Test
    public void activitiesShowDealsOfTheStoreAndBuyOne() throws Exception {
        loginAs(1);
        MainActivity main = open(MainActivity.class);
        press(main, R.id.btn_activity);
        ActivityListActivity list = openNext(main);
        waitFor(() -> rows(list).size() == 1);
        View row = rows(list).get(0);
        assertEquals("￥39", text(row, R.id.activity_price_tv));
        assertEquals("￥68", text(row, R.id.activity_raw_price_tv));
        // The description stays hidden until the detail button is tapped.
        assertEquals(View.GONE, row.findViewById(R.id.activity_desc_tv).getVisibility());
        tap(row.findViewById(R.id.activity_detail_btn));
        // The row is fetched again because rows builds new views, and only a fresh row shows the
        // toggled state.
        row = rows(list).get(0);
        assertEquals("关闭详情", text(row, R.id.activity_detail_btn));
        assertEquals(View.VISIBLE, row.findViewById(R.id.activity_desc_tv).getVisibility());

        waitFor(() -> !rows(list).isEmpty() && noDialog());
        tap(rows(list).get(0).findViewById(R.id.activity_buy_btn));
        CSCheckOutActivity checkout = openNext(list);
        assertEquals("总计:¥39", text(checkout, R.id.shop_checkout_total_price_tv));
        assertEquals("K淘KTV 人民路店", text(checkout, R.id.shop_checkout_store_name_tv));
        int orders = server.table("csOrders").size();
        press(checkout, R.id.shop_checkout_submit_btn);
        // An empty room field makes the submit show that field's hint as a toast and add no order.
        assertEquals(((EditText) checkout.findViewById(R.id.shop_checkout_room_et)).getHint().toString(), ShadowToast.getTextOfLatestToast());
        assertEquals(orders, server.table("csOrders").size());

        ((EditText) checkout.findViewById(R.id.shop_checkout_room_et)).setText("A08");
        press(checkout, R.id.shop_checkout_submit_btn);
        waitForToast("下单成功");
        assertTrue(checkout.isFinishing());
        // The order is read back as the table entry with the highest id.
        JSONObject order = newest("csOrders");
        assertEquals(1L, order.getLong("storeId"));
        assertEquals(39, order.getInt("totalPrice"));
        assertEquals("A08", order.getString("room"));
        assertEquals(3006L, order.getJSONArray("items").getJSONObject(0).getLong("productId"));
    }

    private static boolean noDialog() {
        // Only the latest dialog is checked, so an older dialog still showing does not block the
        // wait.
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing();
    }

    /**
     * Returns the record with the largest id, reading a missing id as 0 through optLong; on equal
     * ids the first one seen wins, and an empty table gives null.
     */
    private JSONObject newest(String table) {
        JSONObject last = null;
        for (JSONObject o : server.table(table).values()) {
            if (last == null || o.optLong("id") > last.optLong("id")) last = o;
        }
        return last;
    }

    @Test
    public void activityImageOpensItsDetail() throws Exception {
        ActivityListActivity list = open(ActivityListActivity.class);
        waitFor(() -> rows(list).size() == 1);
        tap(rows(list).get(0).findViewById(R.id.activity_img));
        ActivityDetailActivity detail = openNext(list);
        assertEquals("活动详情", text(detail, R.id.navi_title_txt));
        assertEquals("周末果盘特惠", text(detail, R.id.activity_title_tv));
        assertEquals("2024-01-01", text(detail, R.id.activity_start_date_tv));
        assertEquals("2030-12-31", text(detail, R.id.activity_end_date_tv));
        press(detail, R.id.activity_img);
        Activity shop = openNext(detail);
        // The image on the detail screen opens a screen whose extras carry redirectId 1003 and the
        // store as a JSON string with id 1.
        assertEquals(1003, shop.getIntent().getIntExtra("redirectId", 0));
        assertEquals(1L, new JSONObject(shop.getIntent().getStringExtra("store")).getLong("id"));
    }

    // ---- J18 parking and driver

    @Test
    public void bookParkingAndADriverAtAPickedStore() throws Exception {
        MainActivity main = open(MainActivity.class);
        press(main, R.id.btn_driver_parking);
        assertEquals(LoginActivity.class.getName(), started(main));
        loginAs(1);
        press(main, R.id.btn_driver_parking);
        StoreListActivity stores = openNext(main);
        assertEquals("门店", text(stores, R.id.navi_title_txt));
        List<View> storeRows = rows(stores);
        // Both stores are listed, and tapping the second opens car booking for 滨江店, the store
        // whose id 2 the driver order records.
        assertEquals(2, storeRows.size());
        tap(storeRows.get(1));
        CarBookActivity book = openNext(stores);
        assertEquals("K淘KTV 滨江店", text(book, R.id.store_name_txt));

        press(book, R.id.car_order_count_layout);
        // Wheel index 2 shows as a count of 3, and choosing a driver then resets the count to 1.
        pick("请选择车位数", 2);
        assertEquals("3", text(book, R.id.car_order_count_tv));
        press(book, R.id.driver_btn);
        assertEquals("1", text(book, R.id.car_order_count_tv));
        assertEquals("司机数量:", text(book, R.id.car_order_count_title_tv));
        press(book, R.id.car_order_submit_btn);
        waitForToast("预约成功");
        JSONObject driver = newest("carOrders");
        assertEquals(2, driver.getInt("type"));
        assertEquals(1, driver.getInt("count"));
        assertEquals(2L, driver.getLong("storeId"));

        // Switching back to parking restores the count of 3 chosen earlier.
        press(book, R.id.parking_btn);
        assertEquals("3", text(book, R.id.car_order_count_tv));
        // the time: a past one snaps back to now, then a year later is kept
        press(book, R.id.car_order_time_layout);
        assertTrue(popup().isShowing());
        View picker = popup().getContentView();
        WheelView year = (WheelView) picker.findViewById(R.id.year);
        int thisYear = year.getCurrentItem();
        // A year before the current one is refused and the wheel snaps back to thisYear; one year
        // ahead is accepted.
        year.setCurrentItem(thisYear - 1);
        assertEquals(thisYear, year.getCurrentItem());
        year.setCurrentItem(thisYear + 1);
        tap(picker.findViewById(R.id.finish_btn));
        String time = text(book, R.id.car_order_time_tv);
        assertEquals(LocalDate.now().getYear() + 1 + "", time.substring(0, 4));
        press(book, R.id.car_order_submit_btn);
        // Waiting for an id larger than the driver order's makes sure the parking order has been
        // stored before it is read.
        waitFor(() -> newest("carOrders").optLong("id") > driver.optLong("id"));
        JSONObject parking = newest("carOrders");
        assertEquals(1, parking.getInt("type"));
        assertEquals(3, parking.getInt("count"));
        // The stored date is exactly the time text the screen shows.
        assertEquals(time, parking.getString("date"));
        assertEquals(1L, parking.getLong("userId"));
        assertTrue(book.isFinishing());
    }

    // ---- J19 suggestion

    @Test
    public void sendASuggestionAfterAnEmptyOne() throws Exception {
        MainActivity main = open(MainActivity.class);
        press(main, R.id.btn_suggest);
        assertEquals(LoginActivity.class.getName(), started(main));
        loginAs(1);
        press(main, R.id.btn_suggest);
        SuggestActivity suggest = openNext(main);
        assertEquals("投诉建议", text(suggest, R.id.navi_title_txt));
        EditText content = (EditText) suggest.findViewById(R.id.feedback_content_et);
        // The right side of the title bar sends the suggestion, and an empty text only shows the
        // field's hint while the feedback table stays empty.
        press(suggest, R.id.navi_right_layout);
        assertEquals(content.getHint().toString(), ShadowToast.getTextOfLatestToast());
        assertTrue(server.table("feedback").isEmpty());

        content.setText("包厢空调太冷");
        press(suggest, R.id.navi_right_layout);
        waitForToast("感谢您的反馈");
        assertTrue(suggest.isFinishing());
        JSONObject feedback = newest("feedback");
        assertEquals("包厢空调太冷", feedback.getString("content"));
        // The record also carries the logged-in user's id and mobile number and an osType of "2".
        assertEquals("13800000000", feedback.getString("mobile"));
        assertEquals(1L, feedback.getLong("userId"));
        assertEquals("2", feedback.getString("osType"));
    }
}
