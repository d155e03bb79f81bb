/*
 * Checks, through real HTTP form posts to the backend replacement that the base class starts, the
 * answer codes and table changes the app's jobs rely on: 200 for success, 201 for a refused call
 * and 202 for a balance payment short of money. Each test starts from the server's seeded tables,
 * so ids and amounts such as user 1, room bundles 1011 and 1032 and category 41 come from that
 * seed. Some tests also read the server's tables directly, and the one test that writes to a table
 * holds the server's lock while it does.
 */
package com.daltarex;

import com.android.utils.MD5Helper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The rules of the backend replacement that the jobs rest on, asked as the app asks them. */
public class BackendRulesTest extends AppTestBase {
    /**
     * The register and login calls send the MD5 hex string of the typed password, so a right login
     * must send this value; the plain "123456" sent below counts as a wrong password.
     */
    private static final String PASSWORD = new MD5Helper().getMD5ofStr("123456");

    /**
     * optInt gives 0 when the envelope has no code, and no assertion expects 0, so a malformed
     * answer fails the test.
     */
    private static int code(JSONObject envelope) {
        return envelope.optInt("code");
    }

    @Test
    public void accountsRefuseAWrongPasswordATakenMobileAndCallsWithoutAUser() throws Exception {
        // Registering the same mobile twice gives 200 and then 201; uid 0 is passed because no
        // user is logged in yet.
        assertEquals(200, code(api(0, "reg", "mobile", "13600000001", "password", PASSWORD, "inviterMobile", "")));
        assertEquals(201, code(api(0, "reg", "mobile", "13600000001", "password", PASSWORD, "inviterMobile", "")));
        assertEquals(200, code(api(0, "login", "mobile", "13600000001", "password", PASSWORD)));
        assertEquals("手机号或密码错误", api(0, "login", "mobile", "13600000001", "password", "123456").getString("returnMsg"));
        // A user-bound call with uid 0 is refused with 201, while seeded user 1 gets 200.
        assertEquals(201, code(api(0, "getUserShipAddress")));
        assertEquals(200, code(api(1, "getUserShipAddress")));
    }

    @Test
    public void aBalancePaymentShortOfMoneyAnswers202AndChangesNothing() throws Exception {
        // The 202 answer below shows that the bundle 1032 order costs more than user 1's balance,
        // while the 1011 order costs less.
        long big = api(1, "bookStoreRoom", "roomBundleId", "1032", "date", "2030-01-01", "mobile", "13800000000").getJSONObject("payload").getLong("id");
        long small = api(1, "bookStoreRoom", "roomBundleId", "1011", "date", "2030-01-01", "mobile", "13800000000").getJSONObject("payload").getLong("id");
        // The record count taken here shows that the refused payment adds no money record and the
        // accepted one adds exactly one.
        int records = server.table("moneyRecords").size();
        assertEquals(202, code(api(1, "payStoreRoomOrder", "orderId", "" + big, "payType", "0")));
        assertEquals(0, server.table("roomOrders").get(big).optInt("status"));
        assertEquals(records, server.table("moneyRecords").size());
        assertEquals(200, code(api(1, "payStoreRoomOrder", "orderId", "" + small, "payType", "0")));
        JSONObject money = api(1, "queryMyStoreMoney").getJSONArray("payload").getJSONObject(0);
        // "blanceYuan" is the backend's own key; the balance left comes back as a string with two
        // decimals.
        assertEquals("240.00", money.getString("blanceYuan"));
        assertEquals(records + 1, server.table("moneyRecords").size());
    }

    @Test
    public void aMallOrderMovesOnlyAlongItsStatuses() throws Exception {
        // The products parameter is a JSON array of lines, each with a product id and a count,
        // sent as one string.
        String line = new JSONArray().put(new JSONObject().put("productId", 1).put("count", 1)).toString();
        JSONObject order = api(1, "mallProductExchange", "products", line, "shipUserName", "张三").getJSONArray("payload").getJSONObject(0);
        String id = order.getString("id");
        // A fresh unpaid order can't be received, and a paid one still can't until its status
        // becomes 1.
        assertEquals(201, code(api(1, "mallOrderReceive", "orderId", id)));
        assertEquals(200, code(api(1, "payMallOrder", "orderId", id, "orderKCoin", order.getString("payKCoin"))));
        assertEquals(201, code(api(1, "mallOrderReceive", "orderId", id)));
        // The status is set in the server's table under the server's lock, because the server
        // handles requests on its own threads.
        synchronized (server) {
            server.table("mallOrders").get(Long.parseLong(id)).put("status", 1);
        }
        assertEquals(200, code(api(1, "mallOrderReceive", "orderId", id)));
        // After a refund is applied for and then withdrawn, cancelling the received order is
        // refused and its status reads 2.
        assertEquals(200, code(api(1, "mallOrderRefundApply", "orderId", id, "reason", "坏了")));
        assertEquals(200, code(api(1, "mallOrderRefundCancel", "orderId", id)));
        assertEquals(201, code(api(1, "mallOrderCancel", "orderId", id)));
        assertEquals(2, server.table("mallOrders").get(Long.parseLong(id)).optInt("status"));
    }

    private JSONObject rooms(int tab) throws Exception {
        // The payload holds recordsTotal, the count for the whole filter, and data, the rows of
        // the asked page.
        return api(1, "queryStoreRoomOrder", "status", "" + tab, "page", "1", "pageSize", "20").getJSONObject("payload");
    }

    @Test
    public void pagesAnswerTheExactTotalOfTheirFilter() throws Exception {
        // Category 41 holds 25 products: page 1 gives 20 rows, page 2 the remaining 5, and
        // recordsTotal is 25 on either page.
        JSONObject first = api(0, "mallCategoryProduct", "categoryId", "41", "page", "1", "pageSize", "20").getJSONObject("payload");
        JSONObject second = api(0, "mallCategoryProduct", "categoryId", "41", "page", "2", "pageSize", "20").getJSONObject("payload");
        assertEquals(25, first.getInt("recordsTotal"));
        assertEquals(20, first.getJSONArray("data").length());
        assertEquals(5, second.getJSONArray("data").length());
        for (String bundle : new String[]{"1011", "1021"}) {
            api(1, "bookStoreRoom", "roomBundleId", bundle, "date", "2030-01-01", "mobile", "13800000000");
        }
        // This cancels whichever room order the table iterates first; the test only needs one of
        // the two orders cancelled.
        api(1, "cancelStoreRoomOrder", "orderId", "" + server.table("roomOrders").keySet().iterator().next(), "reason", "有事");
        // Tab 0 counts both orders, tab 4 only the cancelled one and tab 3 none, so each total
        // follows the status filter.
        assertEquals(2, rooms(0).getInt("recordsTotal"));
        assertEquals(1, rooms(4).getInt("recordsTotal"));
        assertEquals(1, rooms(4).getJSONArray("data").length());
        assertEquals(0, rooms(3).getInt("recordsTotal"));
    }
}
