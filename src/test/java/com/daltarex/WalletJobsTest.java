/*
 * Drives the wallet screens of the My tab through Robolectric (stored wine, store balance and
 * recharge, K coins, coupons, invited friends and shipping addresses) and checks both what the
 * lists render and what the `server` tables hold afterwards. The helpers at the top turn a
 * ListView into one '|'-joined string per row and reach each screen from the My tab menu. Most
 * tests log in as user 1, open a screen, wait on a condition over its list, then act. Some first
 * edit `server` tables inside synchronized (server) so the app reads the changed data.
 */
package com.daltarex;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.android.widgets.pullrefresh.PullToRefreshSectionListView;
import com.android.widgets.xlistview.XListView;
import com.daltarex.activity.MainActivity;
import com.daltarex.activity.user.CouponListActivity;
import com.daltarex.activity.user.LoginActivity;
import com.daltarex.activity.user.ShipAddressEditActivity;
import com.daltarex.activity.user.ShipAddressListActivity;
import com.daltarex.activity.user.UserInfoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 13: the wallet part of the My tab (J56-J63). */
public class WalletJobsTest extends AppTestBase {

    /** What each row of a list shows (headers and footers included). */
    static List<String> rows(ListView list) {
        // Asks the adapter for a fresh view at each position (convertView null), so the strings
        // follow the adapter's current data rather than what is laid out on screen; a null adapter
        // gives an empty list.
        List<String> out = new ArrayList<>();
        // On a ListView with headers or footers this is the wrapping adapter, which is why they
        // appear as rows; j63 unwraps it to count data rows only.
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) out.add(texts(a.getView(i, null, list)));
        return out;
    }

    static boolean shows(ListView list, String part) {
        // A plain substring test over all rows: "300.00" would also match "1300.00", so callers
        // anchor values with the trailing "|" the row strings carry.
        return rows(list).stream().anyMatch(r -> r.contains(part));
    }

    /** The My tab of the logged-in user, tapping the menu row with that title; returns the screen it opens. */
    static <T extends Activity> T fromMy(String title) throws Exception {
        MainActivity main = open(MainActivity.class);
        // radio_btn3 switches MainActivity to the My tab, which holds the expandable menu.
        click(main, R.id.radio_btn3);
        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.user_expandable_listview);
        // Every group whose title matches is clicked, with no break; if none matches, nothing is
        // clicked before openNext.
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
            View row = menu.getExpandableListAdapter().getGroupView(i, false, null, menu);
            // Spaces are stripped from the shown title first, so a title laid out as "余 额" still
            // matches "余额".
            if (text(row, R.id.title_txt).replace(" ", "").equals(title)) row.findViewById(R.id.item_layout).performClick();
        }
        return openNext(main);
    }

    static ListView pullList(Activity a) {
        // The adapter sits on the inner refreshable ListView, not on the PullToRefreshListView
        // wrapper.
        return ((PullToRefreshListView) a.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
    }

    static void press(View root, int id) {
        // For views outside the activity's content, such as a popup sheet, where the id must be
        // looked up under that root.
        tap(root.findViewById(id));
    }

    static JSONObject row(Map<Long, JSONObject> table, String key, Object value) {
        // Both sides are compared as strings, so a numeric value 1 matches a stored "1". The first
        // match in table order is returned, or null when none matches.
        for (JSONObject o : table.values()) if (String.valueOf(value).equals(o.optString(key))) return o;
        return null;
    }

    @Test
    public void j56StoredWineInSectionsPerStoreAndDate() throws Exception {
        loginAs(1);
        Activity wine = fromMy("我的存酒");
        assertEquals("我的存酒", title(wine));
        // The wine screen uses a sectioned pull list, so pullList does not apply here.
        ListView list = ((PullToRefreshSectionListView) wine.findViewById(R.id.pull_to_refresh_section_listview)).getRefreshableView();
        until(() -> list.getAdapter().getCount() > 0);
        List<String> rows = rows(list);
        // Five rows are two store headers plus three wines. The server's queryMyStoreWines sorts
        // by storeId and then createTs, so the first store's two wines come before the second
        // store's one.
        assertEquals(5, rows.size());
        // Header rows carry more text after the store name, hence startsWith rather than equals.
        assertTrue(rows.get(0).startsWith("K淘KTV 人民路店|"));
        assertEquals("芝华士12年|1|", rows.get(1));
        assertEquals("百威啤酒|6|", rows.get(2));
        assertTrue(rows.get(3).startsWith("K淘KTV 滨江店|"));
        assertEquals("红酒|2|", rows.get(4));
    }

    @Test
    public void j57BalanceAndRecordsOfTheStorePickedFromTheTitle() throws Exception {
        loginAs(1);
        Activity money = fromMy("余额");
        ListView list = pullList(money);
        // Both conditions are needed: row 0 is the balance header and row 1 the single record, and
        // the header can show before the records arrive.
        until(() -> shows(list, "300.00|元|") && list.getAdapter().getCount() == 2);
        assertEquals("K淘KTV 人民路店", title(money));
        // A record row starts with its remark and ends with its amount; the middle is not checked
        // here.
        assertTrue(rows(list).get(1).startsWith("充值|") && rows(list).get(1).endsWith("|300.00|"));

        // Tapping the title opens the store picker. Index 1 is the second store, and the balance
        // and the records reload for it.
        click(money, R.id.navi_title_layout);
        pick("请选择门店", 1);
        assertEquals("K淘KTV 滨江店", title(money));
        // Both the header and the last record must change to 20.00, so the check passes only after
        // both calls for the new store have answered.
        until(() -> shows(list, "20.00|元|") && rows(list).get(1).endsWith("|20.00|"));
    }

    @Test
    public void j58RechargeWeChatRefusedAlipayUnpaid() throws Exception {
        loginAs(1);
        Activity money = fromMy("余额");
        until(() -> shows(pullList(money), "300.00"));
        // The right title button opens the recharge sheet as a popup; its amount starts at the
        // store's first recharge amount.
        click(money, R.id.navi_right_layout);
        PopupWindow pay = popup();
        View sheet = pay.getContentView();
        assertTrue(pay.isShowing());
        assertEquals("￥100", text(sheet, R.id.pay_money_tv));
        press(sheet, R.id.pay_money_layout);
        pick("请选择充值金额", 1);
        assertEquals("￥500", text(sheet, R.id.pay_money_tv));

        // WeChat is refused on the client, so no storeRecharge call reaches the server and the
        // recharges table stays empty.
        press(sheet, R.id.pay_wechat_check_btn);
        press(sheet, R.id.pay_submit_btn);
        assertEquals("暂不支持微信支付！", ShadowToast.getTextOfLatestToast());
        assertTrue(server.table("recharges").isEmpty());

        // With Alipay the server's storeRecharge books a row with status 0 before payment is
        // attempted. The failed payment leaves that row unpaid and closes the sheet.
        press(sheet, R.id.pay_alipay_check_btn);
        press(sheet, R.id.pay_submit_btn);
        waitForToast("支付失败");
        assertFalse(pay.isShowing());
        // The table held no recharge before, so the first value is the one just booked.
        JSONObject rc = server.table("recharges").values().iterator().next();
        assertEquals(1, rc.getLong("storeId"));
        assertEquals(500, rc.getInt("amount"));
        assertEquals(1, rc.getInt("payType"));
        assertEquals(0, rc.getInt("status"));
    }

    @Test
    public void balanceAfterAPaidRecharge() throws Exception {
        loginAs(1);
        Activity money = fromMy("余额");
        ListView list = pullList(money);
        until(() -> shows(list, "300.00|元|") && list.getAdapter().getCount() == 2);
        // the Alipay stand-in never answers paid: the test books the recharge and hands the screen Alipay's paid answer
        synchronized (server) {
            // Balance goes from 300 to 400 and record 99 adds the matching 100, as a booked
            // recharge would.
            server.table("moneyAccounts").get(1L).put("balance", 400);
            server.table("moneyRecords").put(99L, new JSONObject("{id:99,userId:1,storeId:1,remark:'充值',money:100,createTs:1700000100000}"));
        }
        // The private field is found by name, so renaming mHandler in the activity breaks this
        // test.
        Handler alipay = ReflectionHelpers.getField(money, "mHandler");
        alipay.obtainMessage(1, Collections.singletonMap("resultStatus", "9000")).sendToTarget();
        waitForToast("支付成功");
        // Three rows are the balance header plus the seeded record and record 99, which shows the
        // screen reloaded its records after the paid answer.
        until(() -> list.getAdapter().getCount() == 3);
        until(() -> shows(list, "400.00|元|"));
    }

    @Test
    public void rechargeAmountsFollowTheStore() throws Exception {
        synchronized (server) {
            // With no rechargeDatas the store offers no amounts, and the server's storeRecharge
            // fails for any rechargeId.
            server.table("stores").get(1L).remove("rechargeDatas");
        }
        // Base data is fetched again and awaited before login, so the screen opened afterwards
        // reads the store without amounts.
        app.tryFetchBaseData();
        waitFor(() -> !app.getBaseData().optJSONArray("stores").optJSONObject(0).has("rechargeDatas"));
        loginAs(1);
        Activity money = fromMy("余额");
        until(() -> shows(pullList(money), "300.00"));
        click(money, R.id.navi_right_layout);
        View sheet = popup().getContentView();
        // With no amount to start from, the sheet shows ￥0.
        assertEquals("￥0", text(sheet, R.id.pay_money_tv));
        press(sheet, R.id.pay_money_layout);
        assertEquals("该门店暂时不支持充值,请稍后再试", ShadowToast.getTextOfLatestToast());
        press(sheet, R.id.pay_alipay_check_btn);
        press(sheet, R.id.pay_submit_btn);
        // The same text the server's storeRecharge returns when no rechargeId matches.
        assertEquals("请选择充值金额", ShadowToast.getTextOfLatestToast());
        // Closes this sheet before switching store, so the next popup() is the sheet opened for
        // the new store.
        popup().dismiss();

        // after a switch, the sheet starts from the new store's first amount
        click(money, R.id.navi_title_layout);
        pick("请选择门店", 1);
        click(money, R.id.navi_right_layout);
        sheet = popup().getContentView();
        // The second store's first amount.
        assertEquals("￥200", text(sheet, R.id.pay_money_tv));
        press(sheet, R.id.pay_alipay_check_btn);
        press(sheet, R.id.pay_submit_btn);
        waitForToast("支付失败");
        // The only recharge row belongs to store 2 with 200, so the submit used the store picked
        // after the switch.
        JSONObject rc = server.table("recharges").values().iterator().next();
        assertEquals(2, rc.getLong("storeId"));
        assertEquals(200, rc.getInt("amount"));
    }

    @Test
    public void j59KCoinsAndHistory() throws Exception {
        loginAs(1);
        synchronized (server) {
            // Changed on the server before the screen opens, so the 480 and the -20 record can
            // only come from the server's answer.
            server.table("users").get(1L).put("kCoin", 480);
            server.table("kCoinRecords").put(99L, new JSONObject("{id:99,userId:1,remark:'兑换商品',increaseKCoin:-20,createTs:1700000100000}"));
        }
        Activity kcoin = fromMy("K币");
        assertEquals("我的K币", title(kcoin));
        ListView list = pullList(kcoin);
        // Three rows are the K coin header plus two records. newest() reverses insertion order, so
        // record 99 comes first even though seeded ids may be smaller.
        until(() -> list.getAdapter().getCount() == 3);
        assertEquals("480|K币|", rows(list).get(0));
        // queryMyKCoinRecord sends the user view as extra; the app's cached user now holding 480
        // shows the screen stores it.
        assertEquals(480, app.getUserInfo().getInt("kCoin"));
        View spent = list.getAdapter().getView(1, null, list);
        assertTrue(texts(spent).startsWith("兑换商品|") && texts(spent).endsWith("|-20|"));
        // A spent (negative) amount is drawn in the red colour resource.
        assertEquals(money(R.color.red), ((TextView) spent.findViewById(R.id.money_txt)).getCurrentTextColor());
        assertTrue(rows(list).get(2).startsWith("注册赠送|") && rows(list).get(2).endsWith("|500|"));
    }

    static int money(int color) {
        // Resolves a colour resource to the ARGB int that getCurrentTextColor returns, so the two
        // can be compared.
        return RuntimeEnvironment.getApplication().getResources().getColor(color);
    }

    /** The coupon rows of the tab shown. */
    static List<String> coupons(FragmentActivity a) {
        // Tab fragments are hidden rather than replaced, so the shown tab is the one fragment that
        // is not hidden; null if all are hidden.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) return rows(((PullToRefreshListView) f.getView().findViewById(R.id.pull_to_refresh_listview)).getRefreshableView());
        }
        return null;
    }

    @Test
    public void j60CouponsInFourTabs() throws Exception {
        loginAs(1);
        FragmentActivity list = fromMy("我的优惠券");
        assertEquals("我的优惠券", title(list));
        // The first tab lists all four coupons; later tabs each show a subset.
        until(() -> coupons(list).size() == 4);
        click(list, R.id.order_tab_layout1);
        until(() -> coupons(list).size() == 2);
        assertEquals("¥20|代金券|过期时间 2030-12-31|K淘KTV 人民路店|包厢消费抵扣20元|", coupons(list).get(1));
        assertTrue(coupons(list).get(0).contains("包厢券|") && coupons(list).get(0).contains("小时1|"));
        click(list, R.id.order_tab_layout2);
        until(() -> coupons(list).size() == 1);
        assertTrue(coupons(list).get(0).contains("啤酒券|") && coupons(list).get(0).contains("一份|"));
        click(list, R.id.order_tab_layout3);
        until(() -> coupons(list).size() == 1);
        assertTrue(coupons(list).get(0).contains("果盘券|过期时间 2024-01-01|"));
    }

    @Test
    public void couponTabsAfterARotation() throws Exception {
        loginAs(1);
        // Built through a controller so that recreate() can replay a configuration change on the
        // same screen.
        ActivityController<CouponListActivity> screen = Robolectric.buildActivity(CouponListActivity.class).setup();
        click(screen.get(), R.id.order_tab_layout1);
        until(() -> coupons(screen.get()).size() == 2);
        // After recreation the first tab, with all four coupons, is shown again rather than the
        // tab picked before.
        CouponListActivity list = screen.recreate().get();
        until(() -> coupons(list).size() == 4);
        // Exactly one fragment visible, so the recreated screen did not leave the restored
        // fragments showing beside new ones.
        assertEquals(1, list.getSupportFragmentManager().getFragments().stream().filter(f -> !f.isHidden()).count());
        click(list, R.id.order_tab_layout2);
        until(() -> coupons(list).size() == 1);
        assertEquals(1, list.getSupportFragmentManager().getFragments().stream().filter(f -> !f.isHidden()).count());
        // Two child views for the two tabs shown since recreate, so no view from before the
        // rotation remains in the container.
        assertEquals(2, ((ViewGroup) list.findViewById(R.id.fragment_container)).getChildCount());
    }

    @Test
    public void couponsLoggedOutSendToLogin() throws Exception {
        // No loginAs, so no uid is sent and the server's Req.user() answers with the expired-login
        // message.
        CouponListActivity list = open(CouponListActivity.class);
        until(() -> "登录失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j61FriendsIInvited() throws Exception {
        // The new user gets nickname "K友" plus the last four digits of the mobile, so "K友0009",
        // and is linked to 13800000000 through inviterMobile.
        assertEquals(200, api(0, "reg", "mobile", "13600000009", "password", "e14fcd72fc01736928c70c08a0328de5",
                "inviterMobile", "13800000000").getInt("code"));
        loginAs(1);
        Activity invited = fromMy("我邀请的K友");
        ListView list = pullList(invited);
        // queryMyInviteUsers lists users whose inviterMobile is the logged-in user's mobile,
        // newest first, so the user registered above is row 0.
        until(() -> list.getAdapter().getCount() == 2);
        assertEquals("我邀请的人(2)", title(invited));
        assertEquals("K友0009|13600000009|", rows(list).get(0));
        assertEquals("K友小李|13700000000|", rows(list).get(1));
    }

    /**
     * Shared setup for the address tests: logs in, opens the list from the user info screen and
     * waits until at least one address row has loaded.
     */
    ShipAddressListActivity addresses() throws Exception {
        loginAs(1);
        UserInfoActivity info = open(UserInfoActivity.class);
        click(info, R.id.user_ship_address_txt);
        ShipAddressListActivity list = openNext(info);
        assertEquals("我的收货地址", title(list));
        XListView xl = (XListView) list.findViewById(R.id.xlistview);
        until(() -> shows(xl, "收件人:"));
        return list;
    }

    @Test
    public void j62AddAndEditAShippingAddress() throws Exception {
        ShipAddressListActivity list = addresses();
        XListView xl = (XListView) list.findViewById(R.id.xlistview);
        assertTrue(shows(xl, "收件人:张三|13800000000|默认|上海市 上海市 黄浦区 人民路88号|"));
        click(list, R.id.ship_address_add_btn);
        // The request intent is kept because the result is handed back to the list by hand below.
        Intent request = shadowOf(list).peekNextStartedActivityForResult().intent;
        ShipAddressEditActivity edit = openNext(list);
        settle();
        assertEquals("收货地址", title(edit));
        type(edit, R.id.ship_username_et, "李四");
        type(edit, R.id.ship_mobile_et, "13900000001");
        click(edit, R.id.ship_address_province_tv);
        pick("请选择省份", 0);
        click(edit, R.id.ship_address_city_tv);
        pick("请选择城市", 0);
        click(edit, R.id.ship_address_zone_tv);
        pick("请选择区县", 1);
        assertEquals("广东省|深圳市|南山区", text(edit.getWindow().getDecorView(), R.id.ship_address_province_tv) + "|"
                + text(edit.getWindow().getDecorView(), R.id.ship_address_city_tv) + "|" + text(edit.getWindow().getDecorView(), R.id.ship_address_zone_tv));
        type(edit, R.id.ship_address_stree_et, "科技园1号");
        // Marks the new address as default; saving it makes userShipAddressSave set isDefault 0 on
        // the user's other addresses.
        click(edit, R.id.ship_address_default_img);
        click(edit, R.id.ship_address_save_btn);
        waitForToast("操作成功");
        assertEquals(200, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
        JSONObject added = row(server.table("addresses"), "userName", "李四");
        assertEquals("广东省 深圳市 南山区 科技园1号 1", added.getString("province") + " " + added.getString("city") + " "
                + added.getString("district") + " " + added.getString("address") + " " + added.getInt("isDefault"));
        // Address 1 was the seeded default and is cleared by the save above.
        assertEquals(0, server.table("addresses").get(1L).getInt("isDefault"));
        // Delivering the result makes the list reload, which the two-row check below waits for.
        shadowOf(list).receiveResult(request, 200, null);
        until(() -> rows(xl).stream().filter(r -> r.contains("收件人:")).count() == 2);
        assertTrue(shows(xl, "收件人:李四|13900000001|默认|广东省 深圳市 南山区 科技园1号|"));
        assertTrue(shows(xl, "收件人:张三|13800000000|上海市 上海市 黄浦区 人民路88号|"));

        // edit the seeded one: the form comes filled, its region is found in the tree, the same row is saved
        xl.performItemClick(null, 1, 0);
        edit = openNext(list);
        settle();
        assertEquals("修改收货地址", title(edit));
        assertEquals("张三", text(edit.getWindow().getDecorView(), R.id.ship_username_et));
        type(edit, R.id.ship_address_stree_et, "人民路99号");
        click(edit, R.id.ship_address_save_btn);
        // The save goes to row 1 itself. Its region and the cleared default stay, and no row is
        // added, as the next two checks show.
        waitFor(() -> server.table("addresses").get(1L).optString("address").equals("人民路99号"));
        assertEquals("上海市 上海市 黄浦区 0", server.table("addresses").get(1L).getString("province") + " "
                + server.table("addresses").get(1L).getString("city") + " " + server.table("addresses").get(1L).getString("district")
                + " " + server.table("addresses").get(1L).getInt("isDefault"));
        assertEquals(2, server.table("addresses").size());
    }

    @Test
    public void addressFormChecksInFormOrder() throws Exception {
        loginAs(1);
        // Opened directly with no address passed, so the form starts empty as for a new address.
        ShipAddressEditActivity edit = open(ShipAddressEditActivity.class);
        settle();
        click(edit, R.id.ship_address_city_tv);
        assertEquals("请选择省份", ShadowToast.getTextOfLatestToast());
        String[] hints = {"请输入收货人姓名", "请输入手机号", "请选择省份", "请选择城市", "请选择区县", "请输入详细地址"};
        // Each save press shows the hint for the first field still missing. The field is then
        // filled, so the next press reaches the next check.
        for (int i = 0; i < hints.length; i++) {
            click(edit, R.id.ship_address_save_btn);
            assertEquals(hints[i], ShadowToast.getTextOfLatestToast());
            if (i == 0) type(edit, R.id.ship_username_et, "李四");
            if (i == 1) type(edit, R.id.ship_mobile_et, "13900000001");
            if (i == 2) {
                click(edit, R.id.ship_address_province_tv);
                pick("请选择省份", 3);
                // With a province but no city, the district picker refuses with the city hint.
                click(edit, R.id.ship_address_zone_tv);
                assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());
            }
            if (i == 3) {
                click(edit, R.id.ship_address_city_tv);
                pick("请选择城市", 1);
            }
            if (i == 4) {
                click(edit, R.id.ship_address_zone_tv);
                pick("请选择区县", 0);
            }
        }
        // The last press only showed the address hint, so no save was sent and the seeded row is
        // still the only one.
        assertEquals(1, server.table("addresses").size());
        // a new province clears the city and district below it
        click(edit, R.id.ship_address_province_tv);
        pick("请选择省份", 0);
        assertEquals("", text(edit.getWindow().getDecorView(), R.id.ship_address_city_tv));
        assertEquals("", text(edit.getWindow().getDecorView(), R.id.ship_address_zone_tv));
    }

    @Test
    public void j63DeleteAShippingAddress() throws Exception {
        ShipAddressListActivity list = addresses();
        XListView xl = (XListView) list.findViewById(R.id.xlistview);
        // Unwrapping skips the header and footer, so the count is of addresses only.
        ListAdapter rows = ((HeaderViewListAdapter) xl.getAdapter()).getWrappedAdapter();
        // The first row's menu button sends the delete. The list then empties and the server row
        // is removed.
        tap(rows.getView(0, null, xl).findViewById(R.id.ll_menu));
        until(() -> rows.getCount() == 0);
        assertNull(server.table("addresses").get(1L));
        assertFalse(shows(xl, "收件人:"));
    }
}
