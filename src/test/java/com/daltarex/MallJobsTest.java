/*
 * Robolectric tests that drive the K-coin mall screens as a user would, from opening the mall
 * through browsing, search, detail, cart and exchange to customer service. Static helpers find the
 * product grid, read product names from the rows' joined text, open a product's detail and scroll
 * a list to its end, which loads the next page. The row-text and waiting helpers come from
 * WalletJobsTest. Most tests start from mall(), which waits for the first 20 products; after a
 * submit they check the test server's tables as well as the screens.
 */
package com.daltarex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.android.widgets.xlistview.XListView;
import com.daltarex.activity.MainActivity;
import com.daltarex.activity.fragment.BaseFragment;
import com.daltarex.activity.mall.KS_CartActivity;
import com.daltarex.activity.mall.KS_CheckOutActivity;
import com.daltarex.activity.mall.KS_IndexActivity;
import com.daltarex.activity.mall.KS_OrderListActivity;
import com.daltarex.activity.mall.KS_ProductDetailActivity;
import com.daltarex.activity.mall.KS_ProductListActivity;
import com.daltarex.activity.user.LoginActivity;
import com.daltarex.activity.user.ShipAddressEditActivity;
import com.daltarex.activity.user.ShipAddressListActivity;
import com.daltarex.model.KS_Cart;
import com.daltarex.model.KS_CartItem;
import com.qiyukf.unicorn.api.ServiceActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.daltarex.WalletJobsTest.row;
import static com.daltarex.WalletJobsTest.rows;
import static com.daltarex.WalletJobsTest.shows;
import static com.daltarex.WalletJobsTest.texts;
import static com.daltarex.WalletJobsTest.title;
import static com.daltarex.WalletJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 14: the K-coin mall (J64-J71). */
public class MallJobsTest extends AppTestBase {

    /** The mall as the home tab's mall button opens it, its first page of products shown. */
    static KS_IndexActivity mall() throws Exception {
        // The mall is reached through the home screen's button, which starts it.
        MainActivity main = open(MainActivity.class);
        click(main, R.id.btn_mall);
        KS_IndexActivity mall = openNext(main);
        // The products load asynchronously, so the helper waits until the first page of 20 names
        // is shown.
        until(() -> productNames(grid(mall)).size() == 20);
        return mall;
    }

    static ListView grid(Activity a) {
        // The mall, the product list and the comments screens all keep their list in a
        // pull-to-refresh view under this id.
        return ((PullToRefreshListView) a.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
    }

    /** The product names the grid's rows show, in order. */
    static List<String> productNames(ListView grid) {
        List<String> names = new ArrayList<>();
        for (String row : rows(grid)) {
            // Cells in a row's text are joined by '|'. Splitting after each '元|' (the end of a
            // reference price) separates the row's two products; only cells with a K-coin price
            // count, and a name is the text before the first '|'. For example
            // 'K淘蓝牙耳机|300K币|参考价:199元|K淘充电宝|…' gives K淘蓝牙耳机 and K淘充电宝.
            for (String cell : row.split("(?<=元\\|)")) if (cell.contains("K币|")) names.add(cell.substring(0, cell.indexOf('|')));
        }
        return names;
    }

    /** The view the grid draws for the row showing that product. */
    static View rowOf(ListView grid, String name) {
        ListAdapter a = grid.getAdapter();
        // Each candidate view is built afresh without a recycled view. Matching on name plus '|'
        // keeps a name from matching a longer name that starts with it.
        for (int i = 0; i < a.getCount(); i++) if (texts(a.getView(i, null, grid)).contains(name + "|")) return a.getView(i, null, grid);
        // Returns null when no row shows the product.
        return null;
    }

    /** Scrolls the list to its end as a user's fling does, which asks for the next page. */
    static void scrollToEnd(ListView list) {
        // Selecting the last row puts the list at its end; setSelection is not a touch scroll, so
        // a short drag follows.
        list.setSelection(list.getAdapter().getCount() - 1);
        settle();
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 100 px drag upward over half a second, then release at the same spot.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, y - 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - 100, 0));
        settle();
    }

    /** Opens the detail of a product from the grid. */
    static KS_ProductDetailActivity detail(KS_IndexActivity mall, String name, boolean left) throws Exception {
        // Products sit two to a row, so the tap goes to the left or right cell's layout.
        tap(rowOf(grid(mall), name).findViewById(left ? R.id.product_left_layout : R.id.product_right_layout));
        KS_ProductDetailActivity detail = openNext(mall);
        // The first row shows the sold count only once the detail's own data has arrived.
        waitFor(() -> texts(list(detail).getAdapter().getView(0, null, null)).contains("已售:"));
        settle();
        return detail;
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.listview);
    }

    @Test
    public void j64BrowseTheMallTwoToARowWithPagingAndCartBadge() throws Exception {
        KS_IndexActivity mall = mall();
        assertEquals("K币商城", title(mall));
        ListView grid = grid(mall);
        // The banner is a header inside the grid, so it is looked up in the grid's views.
        ViewPager banner = (ViewPager) grid.findViewById(R.id.banner_viewpager);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getAdapter().getCount());
        List<String> rows = rows(grid);
        // Row 0 is the banner header; row 1 holds the first two products, side by side.
        assertTrue(rows.get(1).startsWith("K淘蓝牙耳机|300K币|参考价:199元|K淘充电宝|200K币|参考价:99元|"));
        List<String> names = productNames(grid);
        assertEquals(20, names.size());
        // No product repeats on the first page.
        assertEquals(20, names.stream().distinct().count());
        // 20 products at two per row fill 10 rows.
        assertEquals(10, rows.stream().filter(r -> r.contains("K币|")).count());

        scrollToEnd(grid);
        // The next page adds 8, making 28 products in 14 rows, again without repeats.
        until(() -> productNames(grid).size() == 28);
        assertEquals(28, productNames(grid).stream().distinct().count());
        assertEquals(14, rows(grid).stream().filter(r -> r.contains("K币|")).count());
        // the adapter counts products, so the rows past the last pair are empty; they take no room on screen
        scrollToEnd(grid);
        // The last row the adapter has is the last one visible, so the list reaches its true end.
        assertEquals(rows(grid).size() - 1, grid.getLastVisiblePosition());
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Every child on screen either shows a product or takes no height.
            assertTrue(texts(grid.getChildAt(i)).contains("K币|") || grid.getChildAt(i).getHeight() == 0);
        }

        View badge = mall.findViewById(R.id.ks_cart_count_tv);
        // The badge is gone while the cart is empty.
        assertEquals(View.GONE, badge.getVisibility());
        View row = rowOf(grid, "K淘蓝牙耳机");
        // Left, right, left adds product 1 twice and product 2 once: two lines, so badge 2, with
        // product 1 at amount 2.
        tap(row.findViewById(R.id.product_left_addcart_img));
        tap(row.findViewById(R.id.product_right_addcart_img));
        tap(row.findViewById(R.id.product_left_addcart_img));
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) badge).getText().toString());
        assertEquals(2, app.gKsCart.getItem(1).productAmount);
    }

    /** The tab pages the mall holds, by class, those not shown marked so. */
    static List<String> pages(KS_IndexActivity mall) {
        List<String> pages = new ArrayList<>();
        for (Fragment f : mall.getSupportFragmentManager().getFragments()) {
            // Only pages of the app's own base fragment are listed, each with its visibility.
            if (f instanceof BaseFragment) pages.add(f.getClass().getSimpleName() + (f.isVisible() ? "" : " hidden"));
        }
        return pages;
    }

    /** The mall made again (a turn of the device, a restore by the system) holds each tab's page once, and its tabs still switch them. */
    @Test
    public void mallMadeAgainHoldsEachPageOnce() throws Exception {
        // Built directly, without the home screen, so the controller can recreate it.
        ActivityController<KS_IndexActivity> controller = Robolectric.buildActivity(KS_IndexActivity.class).setup();
        until(() -> productNames(grid(controller.get())).size() == 20);
        // The category tab is opened before the recreate, to show what the recreated mall keeps.
        click(controller.get(), R.id.ks_menu1_img);
        controller.recreate();
        KS_IndexActivity mall = controller.get();
        until(() -> productNames(grid(mall)).size() == 20);
        // After recreation only the index page is held, with no copy of it and no category page.
        assertEquals(Arrays.asList("KS_IndexFragment"), pages(mall));
        click(mall, R.id.ks_menu1_img);
        assertEquals("类目", title(mall));
        // The category page is added and the index page is hidden rather than removed.
        assertEquals(Arrays.asList("KS_IndexFragment hidden", "KS_CategoryFragment"), pages(mall));
        click(mall, R.id.ks_menu0_img);
        // Switching back shows the same index page and hides the category page; neither is made
        // again.
        assertEquals(Arrays.asList("KS_IndexFragment", "KS_CategoryFragment hidden"), pages(mall));
    }

    @Test
    public void j65BrowseByCategory() throws Exception {
        KS_IndexActivity mall = mall();
        click(mall, R.id.ks_menu1_img);
        assertEquals("类目", title(mall));
        ListView left = (ListView) mall.findViewById(R.id.mall_category_listview);
        ListView right = (ListView) mall.findViewById(R.id.mall_category_children_listview);
        // The left list shows the top categories, the right list the children of the first one.
        assertEquals(Arrays.asList("数码|", "生活|"), rows(left));
        assertEquals(Arrays.asList("耳机|", "充电宝|"), rows(right));
        // Tapping the second top category swaps the children shown on the right.
        tap(left.getAdapter().getView(1, null, left));
        assertEquals(Arrays.asList("杯具|", "玩偶|"), rows(right));
        // Tapping a child opens a product list titled with that child's name.
        tap(right.getAdapter().getView(0, null, right));
        KS_ProductListActivity cups = openNext(mall);
        assertEquals("杯具", title(cups));
        until(() -> productNames(grid(cups)).size() == 20);
        assertTrue(productNames(grid(cups)).containsAll(Arrays.asList("K淘保温杯", "K淘马克杯", "K淘随手杯")));
        scrollToEnd(grid(cups));
        // This category has 25 products, so the next page adds 5 and nothing repeats.
        until(() -> productNames(grid(cups)).size() == 25);
        assertEquals(25, productNames(grid(cups)).stream().distinct().count());
    }

    static void search(KS_IndexActivity mall, String keyword) {
        EditText field = (EditText) mall.findViewById(R.id.shop_search_et);
        field.setText(keyword);
        // The search runs on the Enter key, sent as a down and then an up.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void j66SearchOnceAndNoHit() throws Exception {
        KS_IndexActivity mall = mall();
        search(mall, "xyz");
        // No match gives a toast, and no screen is started.
        waitForToast("找不到相关商品");
        assertNull(shadowOf(mall).getNextStartedActivity());

        search(mall, "杯");
        // The result screen starts only after the search answer arrives, so the test waits for it.
        waitFor(() -> shadowOf(mall).peekNextStartedActivity() != null);
        KS_ProductListActivity found = openNext(mall);
        // A single search starts exactly one screen.
        assertNull(shadowOf(mall).getNextStartedActivity());
        assertEquals("搜索'杯'", title(found));
        assertEquals(20, productNames(grid(found)).size());
        scrollToEnd(grid(found));
        // 25 products match, so the second page adds 5.
        until(() -> productNames(grid(found)).size() == 25);
        assertEquals(25, productNames(grid(found)).stream().distinct().count());
    }

    @Test
    public void j67ProductDetailAndJ68ItsComments() throws Exception {
        KS_ProductDetailActivity detail = detail(mall(), "K淘蓝牙耳机", true);
        assertEquals("商品详情", title(detail));
        ListAdapter rows = list(detail).getAdapter();
        // The first row shows name, price, reference price, sold 3 and left 17.
        assertTrue(texts(rows.getView(0, null, null)).contains("K淘蓝牙耳机|300K币|参考价:199元|已售:3|剩余:17|"));
        // The last row is the comments footer, which a later request fills.
        View footer = rows.getView(rows.getCount() - 1, null, null);
        waitFor(() -> texts(footer).endsWith("|音质不错,续航给力|"));
        assertTrue(texts(footer).startsWith("商品评价|K友小王|"));
        // Minus at amount 1 leaves it at 1; two pluses then give 3.
        click(detail, R.id.product_minus_btn);
        assertEquals("1", text(detail.getWindow().getDecorView(), R.id.product_num_tv));
        click(detail, R.id.product_plus_btn);
        click(detail, R.id.product_plus_btn);
        assertEquals("3", text(detail.getWindow().getDecorView(), R.id.product_num_tv));

        // Tapping the footer opens the full comment list.
        tap(footer);
        Activity comments = openNext(detail);
        assertEquals("商品评价", title(comments));
        ListView cl = grid(comments);
        // The comments load asynchronously, so the test waits for the text.
        until(() -> shows(cl, "音质不错,续航给力|"));
        assertTrue(shows(cl, "K友小王|"));
    }

    static ListView cartList(Activity cart) {
        return (ListView) cart.findViewById(R.id.xlistview);
    }

    /** The cart's swipe row of the item at that index (its own cell, as the list draws it). */
    static View cartRow(Activity cart, int index) {
        // The cart list wraps its adapter with header and footer views, so rows are taken from the
        // wrapped adapter by item index.
        ListAdapter rows = ((HeaderViewListAdapter) cartList(cart).getAdapter()).getWrappedAdapter();
        return rows.getView(index, null, cartList(cart));
    }

    static String total(Activity cart) {
        return text(cart.getWindow().getDecorView(), R.id.cart_total_price_txt);
    }

    /** A cart of K淘蓝牙耳机 x1 (grid icon) and K淘充电宝 x2 (detail), then the app restarted and the cart opened from the mall. */
    KS_CartActivity cartAfterRestart() throws Exception {
        KS_IndexActivity mall = mall();
        // The earphones go in from the grid's cart icon, amount 1.
        tap(rowOf(grid(mall), "K淘蓝牙耳机").findViewById(R.id.product_left_addcart_img));
        KS_ProductDetailActivity detail = detail(mall, "K淘充电宝", false);
        // One plus brings the power bank to amount 2 before adding it.
        click(detail, R.id.product_plus_btn);
        click(detail, R.id.product_addcart_btn);
        // Adding from the detail starts the cart screen; that started screen is left unopened.
        assertEquals(KS_CartActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // A new cart loaded from storage stands for the cart after the app restarts.
        app.gKsCart = new KS_Cart();
        app.gKsCart.loadCart4Sp();
        mall = mall();
        // The cart tab opens the cart; its title shows the line count once loaded.
        click(mall, R.id.ks_menu3_img);
        KS_CartActivity cart = openNext(mall);
        waitFor(() -> title(cart).equals("购物车(2)"));
        return cart;
    }

    @Test
    public void j69CartKeptAcrossRestartCountsDeleteClear() throws Exception {
        KS_CartActivity cart = cartAfterRestart();
        assertTrue(texts(cartRow(cart, 0)).contains("K淘蓝牙耳机|300K币|"));
        assertEquals("1", text(cartRow(cart, 0), R.id.product_amount_txt));
        assertTrue(texts(cartRow(cart, 1)).contains("K淘充电宝|200K币|"));
        assertEquals("2", text(cartRow(cart, 1), R.id.product_amount_txt));
        // 1 × 300 + 2 × 200 = 700.
        assertEquals("总计 : 700K币", total(cart));

        // Plus on the first line: 2 × 300 + 400 = 1000.
        tap(cartRow(cart, 0).findViewById(R.id.product_amount_plus_txt));
        assertEquals("总计 : 1000K币", total(cart));
        tap(cartRow(cart, 0).findViewById(R.id.product_amount_minus_txt));
        // One minus goes back to 1; the second leaves it at 1.
        tap(cartRow(cart, 0).findViewById(R.id.product_amount_minus_txt));
        assertEquals("1", text(cartRow(cart, 0), R.id.product_amount_txt));
        // Deselecting the power bank leaves 300.
        tap(cartRow(cart, 1).findViewById(R.id.product_select_img));
        assertEquals("总计 : 300K币", total(cart));
        // Select-all with a line unselected selects every line (700); pressed again it clears all
        // (0).
        click(cart, R.id.cart_select_all_btn);
        assertEquals("总计 : 700K币", total(cart));
        click(cart, R.id.cart_select_all_btn);
        assertEquals("总计 : 0K币", total(cart));
        // A third press selects all again, so later steps start from a fully selected cart.
        click(cart, R.id.cart_select_all_btn);

        // Tapping the row's menu deletes that line, here the earphones.
        tap(cartRow(cart, 0).findViewById(R.id.ll_menu));
        assertEquals("购物车(1)", title(cart));
        assertTrue(texts(cartRow(cart, 0)).contains("K淘充电宝|"));
        // The delete is already saved: only the power bank, amount 2, is left.
        KS_Cart restarted = new KS_Cart();
        restarted.loadCart4Sp();
        assertEquals(1, restarted.getItemCount());
        assertEquals(2, restarted.getItem(2).productAmount);

        // The right bar button asks before clearing the cart.
        click(cart, R.id.navi_right_layout);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("确定要清空购物车吗？"));
        tap(confirm.findViewById(R.id.confirm_btn));
        settle();
        assertEquals("购物车(0)", title(cart));
        // Reloading the same object reads storage again, which is now empty.
        restarted.loadCart4Sp();
        assertEquals(0, restarted.getItemCount());
    }

    @Test
    public void j69ExchangeTheCartWithAShippingAddress() throws Exception {
        KS_CartActivity cart = cartAfterRestart();
        click(cart, R.id.cart_submit_btn);
        // Submitting while logged out sends to login.
        assertEquals(LoginActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
        // After logging in, the same cart screen can submit.
        loginAs(1);
        // From all selected, select-all clears every line, and a submit with nothing selected is
        // refused with a toast.
        click(cart, R.id.cart_select_all_btn);
        click(cart, R.id.cart_submit_btn);
        assertEquals("请选择要购买的商品", ShadowToast.getTextOfLatestToast());
        // Select all again before the real submit.
        click(cart, R.id.cart_select_all_btn);
        click(cart, R.id.cart_submit_btn);
        KS_CheckOutActivity checkout = openNext(cart);
        assertEquals("商品兑换", title(checkout));
        View screen = checkout.getWindow().getDecorView();
        // The count is of lines, 2, not of units, which are 1 + 2; the total is 700.
        assertEquals("共2件, 合计: 700K币", text(screen, R.id.checkout_total_price_txt));
        // The user's default address loads after the screen opens.
        waitFor(() -> text(screen, R.id.checkout_shipaddress_username_tv).equals("收件人:张三"));
        ((EditText) ((ViewGroup) checkout.findViewById(R.id.checkout_products_layout)).getChildAt(0)
                .findViewById(R.id.checkout_product_remark_et)).setText("要黑色");

        // Submit starts the order list and closes both checkout and cart.
        click(checkout, R.id.checkout_submit_btn);
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        assertEquals(KS_OrderListActivity.class.getName(), shadowOf(checkout).getNextStartedActivity().getComponent().getClassName());
        assertTrue(checkout.isFinishing());
        assertTrue(cart.isFinishing());
        // The bought lines are removed from the app's cart.
        assertEquals(0, app.gKsCart.getItemCount());
        // The server keeps one order per cart line.
        List<JSONObject> orders = new ArrayList<>(server.table("mallOrders").values());
        assertEquals(2, orders.size());
        // The remark typed into the first product's field goes only on that product's order.
        assertEquals("1 1 要黑色 张三 13800000000 上海市 上海市 黄浦区 人民路88号", line(orders.get(0)));
        assertEquals("2 2  张三 13800000000 上海市 上海市 黄浦区 人民路88号", line(orders.get(1)));
        // The server's product 2 then counts 3 sold.
        assertEquals(3, server.table("mallProducts").get(2L).getInt("saleCount"));
    }

    /** Drags a swipe row's surface to the left as a finger does, which opens its delete menu. */
    static void swipeOpen(View row) {
        long t = SystemClock.uptimeMillis();
        // The drag starts 20 px from the right edge, at mid-height.
        float x = row.getWidth() - 20, y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves, 50 ms apart, each a quarter of x further left; the last ends at x = 0.
        for (int i = 1; i <= 4; i++) row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x - i * x / 4, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 0, y, 0));
        settle();
        // The menu must be showing, or the tap that follows would not reach it.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_menu).getVisibility());
    }

    @Test
    public void swipeMenuDeletesTheRowItShowsAfterScrolling() throws Exception {
        // The first 12 products in the server table's key order.
        for (long id : new ArrayList<>(server.table("mallProducts").keySet()).subList(0, 12)) app.gKsCart.addProduct(id);
        KS_CartActivity cart = open(KS_CartActivity.class);
        waitFor(() -> title(cart).equals("购物车(12)"));
        // The row is taken after scrolling, so the list has reused its views; the delete must act
        // on the product that this row shows.
        View row = lastRowAfterScroll(cartList(cart), R.id.product_name_txt);
        String name = text(row, R.id.product_name_txt);
        swipeOpen(row);
        tap(row.findViewById(R.id.ll_menu));
        assertEquals("购物车(11)", title(cart));
        List<String> left = new ArrayList<>();
        for (KS_CartItem item : app.gKsCart.items) left.add(app.gKsCart.getProduct(item.productId).optString("name"));
        assertEquals(11, left.size());
        // The name shown on the swiped row is the one removed; the message lists the names left.
        assertFalse(name + " " + left, left.contains(name));

        // the shipping addresses' list, the same way
        for (int i = 1; i <= 11; i++) {
            // Eleven addresses saved through the API, after which the list counts 12.
            api(1, "userShipAddressSave", "userName", "李" + i, "mobile", "13900000000", "province", "北京市", "city", "北京市",
                    "district", "海淀区", "address", i + "号", "isDefault", "0");
        }
        loginAs(1);
        ShipAddressListActivity addresses = open(ShipAddressListActivity.class);
        XListView xl = (XListView) addresses.findViewById(R.id.xlistview);
        until(() -> count(xl) == 12);
        row = lastRowAfterScroll(xl, R.id.ship_user_name_txt);
        String shown = text(row, R.id.ship_user_name_txt);
        swipeOpen(row);
        tap(row.findViewById(R.id.ll_menu));
        until(() -> count(xl) == 11);
        assertEquals(11, server.table("addresses").size());
        // The shown text puts the 4-character label '收件人:' before the name; substring(4) leaves
        // the name, and no address with it may remain.
        assertNull(shown, row(server.table("addresses"), "userName", shown.substring(4)));
    }

    static String line(JSONObject o) {
        // Fields are joined by single spaces, so an empty remark leaves two spaces in a row.
        return o.optLong("productId") + " " + o.optInt("count") + " " + o.optString("remark") + " " + o.optString("shipUserName")
                + " " + o.optString("shipUserMobile") + " " + o.optString("shipUserAddress");
    }

    @Test
    public void j70ExchangeOneNowPickingANewAddress() throws Exception {
        KS_IndexActivity mall = mall();
        // The earphones go into the cart first, to check that buying now leaves the cart alone.
        tap(rowOf(grid(mall), "K淘蓝牙耳机").findViewById(R.id.product_left_addcart_img));
        KS_ProductDetailActivity detail = detail(mall, "K淘蓝牙耳机", true);
        // Buying while logged out sends to login.
        click(detail, R.id.product_buy_btn);
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        loginAs(2);
        // Amount 2, so 2 × 300 = 600.
        click(detail, R.id.product_plus_btn);
        click(detail, R.id.product_buy_btn);
        KS_CheckOutActivity checkout = openNext(detail);
        View screen = checkout.getWindow().getDecorView();
        assertEquals("共1件, 合计: 600K币", text(screen, R.id.checkout_total_price_txt));
        settle();
        // This user has no address, so the add prompt shows and a submit is refused.
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.checkout_shipaddress_add_tv).getVisibility());
        click(checkout, R.id.checkout_submit_btn);
        assertEquals("请选择收件地址", ShadowToast.getTextOfLatestToast());

        // no address yet: add one from the picker's list, then pick it
        click(checkout, R.id.checkout_ship_address_layout);
        // The pick request is kept so its result can be handed back by the test.
        Intent pickRequest = shadowOf(checkout).peekNextStartedActivityForResult().intent;
        ShipAddressListActivity picker = openNext(checkout);
        settle();
        click(picker, R.id.ship_address_add_btn);
        // The add request is kept for the same reason.
        Intent addRequest = shadowOf(picker).peekNextStartedActivityForResult().intent;
        ShipAddressEditActivity edit = openNext(picker);
        settle();
        ((EditText) edit.findViewById(R.id.ship_username_et)).setText("王五");
        ((EditText) edit.findViewById(R.id.ship_mobile_et)).setText("13900000000");
        click(edit, R.id.ship_address_province_tv);
        // Picks an entry by the dialog's title and index through WalletJobsTest's helper.
        WalletJobsTest.pick("请选择省份", 1);
        click(edit, R.id.ship_address_city_tv);
        WalletJobsTest.pick("请选择城市", 0);
        click(edit, R.id.ship_address_zone_tv);
        WalletJobsTest.pick("请选择区县", 1);
        ((EditText) edit.findViewById(R.id.ship_address_stree_et)).setText("中关村1号");
        click(edit, R.id.ship_address_save_btn);
        // Saving sets result code 200; the test then hands that result to the picker itself.
        waitFor(() -> shadowOf(edit).getResultCode() == 200);
        shadowOf(picker).receiveResult(addRequest, 200, null);
        XListView addresses = (XListView) picker.findViewById(R.id.xlistview);
        waitFor(() -> shows(addresses, "收件人:王五|"));
        // The click at position 1 picks the new address, and the picker closes with it as its
        // result.
        addresses.performItemClick(null, 1, 0);
        assertTrue(picker.isFinishing());
        // The picker's result goes back to checkout, which fills in the address.
        shadowOf(checkout).receiveResult(pickRequest, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("收件人:王五", text(screen, R.id.checkout_shipaddress_username_tv));
        assertEquals("北京市 北京市 海淀区 中关村1号", text(screen, R.id.checkout_shipaddress_tv));

        click(checkout, R.id.checkout_submit_btn);
        waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        assertEquals(KS_OrderListActivity.class.getName(), shadowOf(checkout).getNextStartedActivity().getComponent().getClassName());
        JSONObject order = server.table("mallOrders").values().iterator().next();
        // One order for 2 units, no remark, at the new address.
        assertEquals("1 2  王五 13900000000 北京市 北京市 海淀区 中关村1号", line(order));
        assertEquals(2, order.getLong("userId"));
        assertEquals(600, order.getInt("payKCoin"));
        assertEquals(1, app.gKsCart.getItemCount());
        // The earlier cart line is still there at amount 1, so buying now did not touch the cart.
        assertEquals(1, app.gKsCart.getItem(1).productAmount);
        // From 3 sold and 17 left, buying 2 gives 5 and 15.
        KS_ProductDetailActivity fresh = detail(mall, "K淘蓝牙耳机", true);
        // the grid's copy shows first; the detail's own answer brings the new counts
        waitFor(() -> texts(list(fresh).getAdapter().getView(0, null, null)).contains("|已售:5|剩余:15|"));
    }

    @Test
    public void j71MallCustomerService() throws Exception {
        KS_IndexActivity mall = mall();
        // The service tab needs a login first.
        click(mall, R.id.ks_menu2_img);
        assertEquals(LoginActivity.class.getName(), shadowOf(mall).getNextStartedActivity().getComponent().getClassName());
        loginAs(1);
        click(mall, R.id.ks_menu2_img);
        Activity service = openNext(mall);
        assertTrue(service instanceof ServiceActivity);
        // The service screen shows the title, user id 1 and the mall entrance it was opened from.
        assertEquals("商城客服|1|商城入口|商城入口|商城入口|", texts(service.getWindow().getDecorView()));

        KS_ProductDetailActivity detail = detail(mall, "K淘蓝牙耳机", true);
        // From a detail, the right bar button opens service carrying the product's name, summary,
        // price and code.
        click(detail, R.id.navi_right_layout);
        service = openNext(detail);
        assertEquals("商城客服|1|商城产品详情|K淘蓝牙耳机|无线蓝牙,续航8小时|K淘蓝牙耳机|无线蓝牙,续航8小时|300K币  商品编号:KS0001|",
                texts(service.getWindow().getDecorView()));
    }
}
