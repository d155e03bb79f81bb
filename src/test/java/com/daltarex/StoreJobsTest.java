/*
 * Drives the store screens as a user would, tapping rows found by their visible text, then checks
 * screen texts, toasts, popups, started intents and the orders the test server recorded. find, row
 * and tap form a chain. find searches the visible view tree depth-first for an exact text, and row
 * waits until that text is laid out and climbs to the list row holding it. tap climbs further, to
 * the first ancestor that has a click listener. storesTab and openStore build on these to reach a
 * store's detail screen with its room groups loaded. Tests that edit server tables hold the
 * server's monitor while doing so.
 */
package com.daltarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.utils.DateUtil;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.daltarex.activity.MainActivity;
import com.daltarex.activity.cs.CSCheckOutActivity;
import com.daltarex.activity.cs.CSListActivity;
import com.daltarex.activity.cs.CSOrderListActivity;
import com.daltarex.activity.other.ImageViewerActivity;
import com.daltarex.activity.store.RoomCheckOutActivity;
import com.daltarex.activity.store.StoreDetailActivity;
import com.daltarex.activity.store.StoreImagesActivity;
import com.daltarex.activity.store.StoreMapActivity;
import com.daltarex.activity.store.StoreOrderListActivity;
import com.daltarex.activity.user.LoginActivity;
import com.daltarex.core.AppService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J20-J26: the store supermarket, finding a store, booking a room, photos, the image viewer, calling
 * and the map. A tall screen, so the store screens' lists lay out every row below their headers. */
@Config(qualifiers = "h1600dp")
public class StoreJobsTest extends AppTestBase {

    /** The first shown TextView under root whose text is exactly t, or null. */
    static TextView find(View root, String t) {
        // An invisible view ends the search for its whole subtree. The comparison uses toString,
        // so styled text matches by its characters alone.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && t.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), t);
                // The first match in child index order wins, so an earlier duplicate text hides
                // later ones.
                if (found != null) return found;
            }
        }
        // Returning null lets callers assert that a text is absent, as with the 啤酒 check, as well
        // as search for it.
        return null;
    }

    /**
     * Assumes id names a TextView in a's window; a wrong id ends in a NullPointerException or
     * ClassCastException.
     */
    static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The list row that shows text t, once the list has laid it out. */
    static View row(Activity a, String t) {
        View root = a.getWindow().getDecorView();
        waitFor(() -> {
            // Each poll advances the main looper by 50 ms of simulated time, so pending layout and
            // posted callbacks run before the tree is searched again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return find(root, t) != null;
        });
        // The search is repeated because the lambda's result is not kept. The climb that follows
        // stops at the direct child of the nearest AbsListView, which is the row itself, so the
        // text must lie inside a list.
        View v = find(root, t);
        while (!(v.getParent() instanceof AbsListView)) v = (View) v.getParent();
        return v;
    }

    /** Taps the view that shows text t (or its nearest ancestor that listens for taps). */
    static void tap(Activity a, String t) {
        // Searching again inside the row returns the text's own view rather than the row. The
        // climb then stops at the first view with click listeners, which may be the row itself.
        View v = find(row(a, t), t);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        tap(v);
    }

    /** The stores tab of the main screen, as the user opens it. */
    static MainActivity storesTab() {
        MainActivity main = open(MainActivity.class);
        // radio_btn1 is tapped to show the stores list inside the same MainActivity, so the
        // returned activity is the one holding that list.
        tap(main.findViewById(R.id.radio_btn1));
        return main;
    }

    static StoreDetailActivity openStore(String name) throws Exception {
        MainActivity main = storesTab();
        tap(row(main, name));
        // openNext returns the detail screen that tapping the store row started.
        StoreDetailActivity detail = openNext(main);
        // the default day and time category's rooms, before the user picks another
        ExpandableListView rooms = (ExpandableListView) detail.findViewById(R.id.expandable_listview);
        // The detail screen only counts as ready once the room adapter has at least one group.
        waitFor(() -> rooms.getExpandableListAdapter().getGroupCount() > 0);
        return detail;
    }

    static String tomorrow() {
        // 86400000 ms is 24 hours, so the result is the date of this moment plus one day,
        // formatted the way the checkout screen shows it.
        return DateUtil.formatDate(System.currentTimeMillis() + 86400000L);
    }

    /** The map's 导航 button, then one of the navigation choices. */
    static void navigate(StoreMapActivity map, int choice) {
        assertEquals("导航", shown(map, R.id.navi_right_txt));
        click(map, R.id.navi_right_layout);
        // The popup is taken from the map's application, as the latest popup window shown there,
        // which is the navigation choice list.
        PopupWindow types = shadowOf(map.getApplication()).getLatestPopupWindow();
        tap(types.getContentView().findViewById(choice));
        // Picking a choice must dismiss the list.
        assertFalse(types.isShowing());
    }

    @Test
    public void j20_supermarketOrderToRoom() throws Exception {
        // Logging in first avoids the redirect to LoginActivity that j20_cartRules shows for a
        // guest.
        loginAs(1);
        MainActivity main = open(MainActivity.class);
        click(main, R.id.btn_shop);
        Activity pick = openNext(main);
        tap(row(pick, "K淘KTV 人民路店"));
        CSListActivity shop = openNext(pick);
        View beer = row(shop, "青岛啤酒");
        tap(beer.findViewById(R.id.product_addcart_plus_btn));
        tap(beer.findViewById(R.id.product_addcart_plus_btn));
        // Switching to the 小吃 category keeps the beer already in the cart.
        tap(row(shop, "小吃"));
        tap(row(shop, "爆米花").findViewById(R.id.product_addcart_plus_btn));
        // The badge counts distinct products, not units: beer with amount 2 and popcorn with
        // amount 1 give 2. The price adds up as 2×10 + 1×18 = 38.
        assertEquals("2", shown(shop, R.id.shop_cart_amount_tv));
        click(shop, R.id.shop_cart_layout);
        PopupWindow cart = shadowOf(app).getLatestPopupWindow();
        assertTrue(cart.isShowing());
        assertEquals("共2件,费用￥38", text(cart.getContentView(), R.id.cart_info_tv));
        cart.dismiss();
        click(shop, R.id.shop_checkout_btn);
        CSCheckOutActivity checkout = openNext(shop);
        assertEquals("总计:¥38", shown(checkout, R.id.shop_checkout_total_price_tv));
        click(checkout, R.id.shop_checkout_submit_btn);
        // Submitting without a room number shows this toast, and no order is sent.
        assertEquals("请输入房间号", ShadowToast.getTextOfLatestToast());
        ((EditText) checkout.findViewById(R.id.shop_checkout_room_et)).setText("V08");
        ((EditText) checkout.findViewById(R.id.shop_checkout_remark_et)).setText("加冰");
        click(checkout, R.id.shop_checkout_submit_btn);
        waitForToast("下单成功");
        assertTrue(checkout.isFinishing());
        // The first value in csOrders is this order, because it is this test's only successful
        // submit.
        JSONObject order = server.table("csOrders").values().iterator().next();
        assertEquals("V08", order.getString("room"));
        assertEquals(38, order.getInt("totalPrice"));
        assertEquals(1, order.getLong("storeId"));
        assertEquals("[{\"productId\":3001,\"amount\":2,\"price\":10},{\"productId\":3003,\"amount\":1,\"price\":18}]", order.getJSONArray("items").toString());
        // Hands the checkout's result code back to the shop as the result of the request it
        // started. After that the cart badge is gone, and the shop goes on to open its order list.
        shadowOf(shop).receiveResult(shadowOf(shop).getNextStartedActivityForResult().intent, shadowOf(checkout).getResultCode(), null);
        assertEquals(View.GONE, shop.findViewById(R.id.shop_cart_amount_tv).getVisibility());
        CSOrderListActivity orders = openNext(shop);
        row(orders, "包厢号:V08");
    }

    @Test
    public void j20_cartRules() throws Exception {
        MainActivity main = open(MainActivity.class);
        click(main, R.id.btn_shop);
        // As a guest, the shop button starts the login screen instead of the store chooser.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        loginAs(1);
        click(main, R.id.btn_shop);
        Activity pick = openNext(main);
        tap(row(pick, "K淘KTV 滨江店"));
        CSListActivity shop = openNext(pick);
        View cola = row(shop, "可乐");
        // Each store has its own product list: this one offers 可乐 but no 啤酒.
        assertNull(find(shop.getWindow().getDecorView(), "啤酒"));
        click(shop, R.id.shop_checkout_btn);
        // Checking out with an empty cart only shows a toast.
        assertEquals("请选择要购买的商品", ShadowToast.getTextOfLatestToast());
        tap(cola.findViewById(R.id.product_addcart_plus_btn));
        click(shop, R.id.shop_cart_layout);
        PopupWindow cart = shadowOf(app).getLatestPopupWindow();
        View lines = cart.getContentView();
        // The cart popup fills its rows after it opens, so the test waits for the 可乐 line before
        // tapping its buttons.
        waitFor(() -> find(lines, "可乐") != null);
        tap(lines.findViewById(R.id.cart_plus_btn));
        // The plus button in the cart raises cola to amount 2 but still one distinct product: 2 ×
        // 8 = 16. The shop row's count shows the same 2.
        assertEquals("共1件,费用￥16", text(lines, R.id.cart_info_tv));
        assertEquals("2", text(row(shop, "可乐"), R.id.product_addcart_num_tv));
        tap(lines.findViewById(R.id.cart_minus_btn));
        tap(lines.findViewById(R.id.cart_minus_btn));
        // Two minus taps take the amount from 2 to 0, which leaves the cart empty and hides the
        // badge.
        assertEquals("共0件,费用￥0", text(lines, R.id.cart_info_tv));
        assertEquals(View.GONE, shop.findViewById(R.id.shop_cart_amount_tv).getVisibility());
        tap(row(shop, "可乐").findViewById(R.id.product_addcart_plus_btn));
        // Clearing the cart resets the product row too, hiding its minus button.
        tap(lines.findViewById(R.id.cart_clear_btn));
        assertEquals(View.GONE, shop.findViewById(R.id.shop_cart_amount_tv).getVisibility());
        assertEquals(View.GONE, row(shop, "可乐").findViewById(R.id.product_addcart_minus_btn).getVisibility());
        cart.dismiss();
        tap(row(shop, "可乐").findViewById(R.id.product_img));
        ImageViewerActivity viewer = openNext(shop);
        // IMAGE_URLS holds the upload host from base data joined to the file name; with one image
        // the viewer shows page 1/1.
        assertEquals(app.getBaseData().getString("qiNiuUploadHost") + "cola.png", viewer.getIntent().getStringExtra("IMAGE_URLS"));
        assertEquals("1/1", shown(viewer, R.id.photo_page_txt));
    }

    @Test
    public void j20_storeBannerOpensItsCategory() throws Exception {
        synchronized (server) {
            // Edits the stored first banner image of store 1 while holding the server's monitor,
            // so the edit does not interleave with other code that locks the server.
            server.table("stores").get(1L).getJSONArray("images").getJSONObject(0).put("redirectId", 1003);
        }
        app.tryFetchBaseData();
        // The detail screen reads stores from the app's cached base data. The test therefore
        // refetches it and waits until the first store's JSON contains the new redirect id.
        waitFor(() -> app.getBaseData().optJSONArray("stores").optJSONObject(0).toString().contains("1003"));
        StoreDetailActivity detail = openStore("K淘KTV 人民路店");
        ViewPager banner = (ViewPager) detail.findViewById(R.id.banner_viewpager);
        waitFor(() -> banner.getChildCount() > 0);
        // Tapping the first banner page opens the shop on category 1003. There a coupon product
        // shows the label 优惠券商品 in place of a price.
        tap(banner.getChildAt(0));
        CSListActivity shop = openNext(detail);
        row(shop, "精品果盘");
        assertEquals("优惠券商品", text(row(shop, "果盘券特惠"), R.id.product_price_txt));
    }

    @Test
    public void j21_findStore() throws Exception {
        MainActivity main = open(MainActivity.class);
        click(main, R.id.btn_room_book);
        View root = main.getWindow().getDecorView();
        row(main, "K淘KTV 滨江店");
        row(main, "K淘KTV 人民路店");
        EditText search = (EditText) main.findViewById(R.id.store_search_et);
        // The search box filters by store name: 滨江 drops the 人民路 store from the list.
        search.setText("滨江");
        waitFor(() -> find(root, "K淘KTV 人民路店") == null);
        row(main, "K淘KTV 滨江店");
        // The filter also matches addresses: 人民路88 finds 人民路88号 and hides the 滨江 store.
        search.setText("人民路88");
        waitFor(() -> find(root, "K淘KTV 滨江店") == null);
        tap(row(main, "人民路88号"));
        StoreDetailActivity detail = openNext(main);
        assertEquals("K淘KTV 人民路店", shown(detail, R.id.navi_title_txt));
    }

    @Test
    public void j21_refreshedStoreWithoutPhone() throws Exception {
        synchronized (server) {
            // Renames store 2 and blanks its mobile on the server. The app still shows the old
            // name until the list is refreshed.
            server.table("stores").get(2L).put("name", "K淘KTV 滨江新店").put("mobile", "");
        }
        MainActivity main = storesTab();
        row(main, "K淘KTV 滨江店");
        ((PullToRefreshListView) main.findViewById(R.id.pull_to_refresh_listview)).setRefreshing(true);
        // row waits until the refreshed list shows the new name. The cached base data's second
        // store, id 2, carries that name by the time the detail screen opens.
        tap(row(main, "K淘KTV 滨江新店"));
        assertEquals("K淘KTV 滨江新店", app.getBaseData().getJSONArray("stores").getJSONObject(1).getString("name"));
        StoreDetailActivity detail = openNext(main);
        row(detail, "全天档");
        // With an empty mobile, tapping the phone text opens no popup at all.
        tap(detail.findViewById(R.id.store_phones_tv));
        assertNull(shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void j22_bookRoom() throws Exception {
        loginAs(1);
        StoreDetailActivity detail = openStore("K淘KTV 人民路店");
        row(detail, "小包");
        // The default day and time category lists 小包 but not 豪华大包, which only appears after
        // choosing 明天 and 黄金夜场.
        assertNull(find(detail.getWindow().getDecorView(), "豪华大包"));
        tap(detail, "明天");
        tap(detail, "黄金夜场");
        tap(detail, "豪华大包");
        tap(detail, "豪华派对套餐");
        RoomCheckOutActivity checkout = openNext(detail);
        assertEquals("豪华大包", shown(checkout, R.id.room_name_txt));
        assertEquals(tomorrow(), shown(checkout, R.id.room_book_date_txt));
        assertEquals("19:00~23:00", shown(checkout, R.id.room_time_tv));
        assertEquals("¥880", shown(checkout, R.id.room_bundle_price_tv));
        EditText mobile = (EditText) checkout.findViewById(R.id.room_order_user_mobile_et);
        // The mobile field starts filled with 13800000000 for user 1; clearing it and submitting
        // gives the toast checked next.
        assertEquals("13800000000", mobile.getText().toString());
        mobile.setText("");
        click(checkout, R.id.room_order_btn);
        assertEquals("请输入预订人手机号", ShadowToast.getTextOfLatestToast());
        mobile.setText("13800000009");
        click(checkout, R.id.room_order_btn);
        // The order counts as placed once checkout starts its next activity, the order list. Both
        // checkout and detail then finish.
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        assertTrue(checkout.isFinishing() && detail.isFinishing());
        JSONObject order = server.table("roomOrders").values().iterator().next();
        // The recorded order carries the chosen bundle id 1032, tomorrow's date and the edited
        // mobile.
        assertEquals(1032, order.getLong("roomBundleId"));
        assertEquals(tomorrow(), order.getString("date"));
        assertEquals("13800000009", order.getString("mobile"));
        StoreOrderListActivity orders = openNext(checkout);
        row(orders, "豪华派对套餐");
        row(orders, "豪华大包 黄金夜场");
    }

    @Test
    public void j22_guestAndFullRoom() throws Exception {
        StoreDetailActivity detail = openStore("K淘KTV 人民路店");
        tap(detail, "黄金夜场");
        tap(detail, "豪华大包");
        tap(detail, "豪华派对套餐");
        // A guest tapping a bundle is sent to LoginActivity, and the same tap is repeated after
        // logging in.
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        loginAs(1);
        tap(detail, "豪华派对套餐");
        RoomCheckOutActivity checkout = openNext(detail);
        click(checkout, R.id.room_order_btn);
        // This order books the last 豪华大包 for the slot. getNextStartedActivity also removes the
        // intent it returns.
        waitFor(() -> shadowOf(checkout).getNextStartedActivity() != null);
        // A fresh detail screen reloads the room counts, so the full room shows 0.
        detail = openStore("K淘KTV 人民路店");
        tap(detail, "黄金夜场");
        tap(detail, "豪华大包");
        assertEquals("0", ((TextView) row(detail, "豪华大包").findViewById(R.id.room_count_txt)).getText().toString());
        tap(detail, "豪华派对套餐");
        // Tapping a bundle of a full room starts nothing from the new detail screen.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void j23_j24_storePhotosFullScreen() throws Exception {
        StoreDetailActivity detail = openStore("K淘KTV 人民路店");
        // Tapping the photo count label 2张 opens the photos screen.
        tap(detail, "2张");
        StoreImagesActivity photos = openNext(detail);
        assertEquals("环境图片", shown(photos, R.id.navi_title_txt));
        ListView list = (ListView) photos.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        tap(photos.findViewById(R.id.store_right_img));
        ImageViewerActivity viewer = openNext(photos);
        String files = app.getBaseData().getString("qiNiuUploadHost");
        // IMAGE_URLS joins both photo URLs with a comma. Tapping the right image opens the viewer
        // on the second one, so the pager's zero-based item is 1 and the label reads 2/2.
        assertEquals(files + "store1.png," + files + "store1b.png", viewer.getIntent().getStringExtra("IMAGE_URLS"));
        assertEquals("2/2", shown(viewer, R.id.photo_page_txt));
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.hacky_view_pager);
        assertEquals(1, pager.getCurrentItem());
        // Moving the pager to item 0 updates the label to 1/2.
        pager.setCurrentItem(0);
        assertEquals("1/2", shown(viewer, R.id.photo_page_txt));
        click(viewer, R.id.btn_back);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void j24_roomImageClosesOnTapOrBack() throws Exception {
        StoreDetailActivity detail = openStore("K淘KTV 滨江店");
        tap(row(detail, "标准包").findViewById(R.id.room_img));
        ImageViewerActivity viewer = openNext(detail);
        assertEquals("1/1", shown(viewer, R.id.photo_page_txt));
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.hacky_view_pager);
        // The pager adds its page view after opening; tapping that page closes the viewer.
        waitFor(() -> pager.getChildCount() == 1);
        tap(pager.getChildAt(0));
        assertTrue(viewer.isFinishing());
        // The room image is found through the detail screen's first room_img, and the back key
        // closes this second viewer too.
        tap(detail.findViewById(R.id.room_img));
        viewer = openNext(detail);
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void j25_callStore() throws Exception {
        StoreDetailActivity detail = openStore("K淘KTV 人民路店");
        // The phone text joins both numbers with a comma. The popup lists each one, and tapping
        // one closes it.
        tap(detail, "021-55550001,13600000001");
        PopupWindow phones = shadowOf(app).getLatestPopupWindow();
        assertTrue(phones.isShowing());
        assertNotNull(find(phones.getContentView(), "021-55550001"));
        tap(find(phones.getContentView(), "13600000001"));
        assertFalse(phones.isShowing());
        Intent dial = shadowOf(detail).getNextStartedActivity();
        // ACTION_DIAL with a tel: URI only opens the dialer with the number; it does not place the
        // call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13600000001", dial.getDataString());
    }

    @Test
    public void j26_storeMapAndNavigation() throws Exception {
        StoreDetailActivity detail = openStore("K淘KTV 人民路店");
        tap(detail, "人民路88号");
        StoreMapActivity map = openNext(detail);
        assertEquals("K淘KTV 人民路店", shown(map, R.id.store_name_tv));
        // The expected distance comes from AppService.getDistance with the store's coordinates, so
        // the check does not depend on the distance formula.
        assertEquals(AppService.getDistance(new JSONObject().put("lat", 31.2304).put("lng", 121.4737)), shown(map, R.id.store_distance_tv));
        BaiduMap baidu = ((MapView) map.findViewById(R.id.mapview)).getMap();
        assertEquals(31.2304, baidu.getMapStatus().target.latitude, 0);
        assertEquals(121.4737, baidu.getMapStatus().target.longitude, 0);
        // A delta of 0 demands exact values: the map centres on the store at zoom 16 with one
        // overlay.
        assertEquals(16, baidu.getMapStatus().zoom, 0);
        assertEquals(1, baidu.getOverlays().size());
        // Neither map app installed: Baidu offers its download page, AMap says it is missing.
        navigate(map, R.id.baidu_navi_btn);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您尚未安装百度地图app或app版本过低，点击确认安装？", shadowOf(ask).getMessage().toString());
        tap(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        // Idling the main looper lets the positive button's click handler run before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://map.baidu.com/zt/client/index/", shadowOf(map).getNextStartedActivity().getDataString());
        navigate(map, R.id.amap_navi_btn);
        assertEquals("未安装高德地图", ShadowToast.getTextOfLatestToast());
        // Both installed: each gets the route to the store.
        for (String pkg : new String[]{"com.baidu.BaiduMap", "com.autonavi.minimap"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            // Adding both package names to Robolectric's package manager makes the app see both
            // map apps as installed.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        navigate(map, R.id.baidu_navi_btn);
        Intent baiduNavi = shadowOf(map).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", baiduNavi.getPackage());
        // The Baidu intent carries the store name and its coordinates unchanged in the destination
        // parameter.
        assertEquals("name:K淘KTV 人民路店|latlng:31.2304,121.4737", baiduNavi.getData().getQueryParameter("destination"));
        navigate(map, R.id.amap_navi_btn);
        Intent amapNavi = shadowOf(map).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", amapNavi.getPackage());
        // The AMap intent gets coordinates shifted by about −0.006 on each axis from the store's
        // 31.2304, 121.4737.
        assertEquals("31.2244", amapNavi.getData().getQueryParameter("lat"));
        assertEquals("121.4673", amapNavi.getData().getQueryParameter("lon"));
    }
}
