// Part of the backend stand-in (see BackendServer): base data, stores, room booking and room orders (coupons, pay),
// parking/driver orders, the store supermarket (CS) and its orders, and store activities.
package backend;

import backend.BackendServer.Fn;
import backend.BackendServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import static backend.BackendServer.copy;
import static backend.BackendServer.move;
import static backend.BackendServer.need;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;
import static backend.BackendServer.orderInfo;

class Stores {
    /** Room and CS order statuses; filter n > 0 picks status n - 1 (tabs 待支付 1, 已支付 3, 已取消 4). */
    private static final String[] ORDER_STATUS = {"待支付", "处理中", "已支付", "已取消"};
    private static final int PAID = 2, CANCELLED = 3;
    private static final String[] CAR_STATUS = {"待处理", "已完成", "已取消"};

    private final BackendServer s;

    Stores(BackendServer s) {
        this.s = s;
        s.on("getBaseData", this::getBaseData);
        s.on("queryStores", r -> ok("操作成功", s.list(s.rows("stores", o -> true), BackendServer::copy)));
        s.on("queryStoreRoomTimes", r -> ok("操作成功", s.list(s.rows("roomTimes", o -> o.optLong("storeId") == r.id("storeId")), BackendServer::copy)));
        s.on("queryStoreRoomBundles", this::queryStoreRoomBundles);
        s.on("bookStoreRoom", this::bookStoreRoom);
        s.on("queryStoreRoomOrder", r -> query(r, "roomOrders", this::roomOrderView));
        s.on("storeRoomOrderDetail", r -> ok("操作成功", roomOrderView(s.own("roomOrders", r.id("orderId"), r.user()))));
        s.on("cancelStoreRoomOrder", r -> cancel(r, "roomOrders", this::roomOrderView));
        s.on("deleteStoreRoomOrder", r -> delete(r, "roomOrders"));
        s.on("queryUsableCoupons", this::queryUsableCoupons);
        s.on("payStoreRoomOrder", this::payStoreRoomOrder);
        s.on("bookParking", r -> bookCar(r, 1));
        s.on("bookDriver", r -> bookCar(r, 2));
        s.on("queryParkingOrder", r -> queryCar(r, 1));
        s.on("queryDriverOrder", r -> queryCar(r, 2));
        s.on("parkingOrderCancel", r -> cancelCar(r, 1));
        s.on("driverOrderCancel", r -> cancelCar(r, 2));
        s.on("queryProductCategory", r -> ok("操作成功", s.list(s.rows("csCategories", o -> o.optLong("storeId") == r.id("storeId")), BackendServer::copy)));
        s.on("queryProductByCategory", r -> ok("操作成功", s.list(s.rows("csProducts", o -> o.optLong("categoryId") == r.id("categoryId")), BackendServer::copy)));
        s.on("queryProductsByIds", r -> ok("操作成功", s.list(s.byIds(r, "csProducts"), BackendServer::copy)));
        s.on("createCSOrder", this::createCSOrder);
        s.on("queryCSOrder", r -> query(r, "csOrders", this::csOrderView));
        s.on("CSOrderDetail", r -> ok("操作成功", csOrderView(s.own("csOrders", r.id("orderId"), r.user()))));
        s.on("cancelCSOrder", r -> cancel(r, "csOrders", this::csOrderView));
        s.on("payCSOrder", this::payCSOrder);
        s.on("deleteCSOrder", r -> delete(r, "csOrders"));
        s.on("queryActivity", r -> ok("操作成功", s.list(s.rows("activities", o -> r.id("storeId") == 0 || o.optLong("storeId") == r.id("storeId")),
                o -> copy(o).put("store", copy(s.row("stores", o.optLong("storeId")))))));
    }

    JSONObject getBaseData(Req r) throws JSONException {
        JSONArray categories = new JSONArray();
        for (JSONObject c : s.rows("mallCategories", o -> o.optLong("parentId") == 0)) {
            categories.put(copy(c).put("childs", s.list(s.rows("mallCategories", o -> o.optLong("parentId") == c.optLong("id")), BackendServer::copy)));
        }
        return ok("操作成功", obj("stores", s.list(s.rows("stores", o -> true), BackendServer::copy),
                "indexBanner", s.seed.getJSONArray("indexBanner"), "mallBanner", s.seed.getJSONArray("mallBanner"),
                "topics", s.list(s.rows("topics", o -> true), BackendServer::copy), "mallProductCategory", categories,
                "roomOrderHint", s.seed.getString("roomOrderHint"),
                "qiNiuUploadToken", "stand-in-upload-token", "qiNiuUploadHost", s.filesUrl));
    }

    // ---- rooms ----

    /** Rooms of this kind still free for that date and time. */
    private int free(JSONObject room, long roomTimeId, String date) {
        return room.optInt("roomCount") - s.rows("roomOrders", o -> o.optLong("roomId") == room.optLong("id")
                && o.optLong("roomTimeId") == roomTimeId && o.optString("date").equals(date) && o.optInt("status") != CANCELLED).size();
    }

    JSONObject queryStoreRoomBundles(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        long timeId = r.id("roomTimeId");
        for (JSONObject room : s.rows("rooms", o -> o.optLong("storeId") == r.id("storeId"))) {
            List<JSONObject> bundles = s.rows("roomBundles", b -> b.optLong("roomId") == room.optLong("id") && b.optLong("roomTimeId") == timeId);
            if (bundles.isEmpty()) continue;
            out.put(copy(room).put("roomCount", free(room, timeId, r.str("date"))).put("roomBundles", s.list(bundles, BackendServer::copy)));
        }
        return ok("操作成功", out);
    }

    JSONObject bookStoreRoom(Req r) throws JSONException {
        JSONObject u = r.user(), b = s.row("roomBundles", r.id("roomBundleId")), room = s.row("rooms", b.optLong("roomId"));
        need(free(room, b.optLong("roomTimeId"), r.str("date")) > 0, "该时段包厢已订满", null);
        int hour = Math.max(1, b.optInt("hour"));
        JSONObject o = s.insert("roomOrders", obj("userId", u.optLong("id"), "roomBundleId", b.optLong("id"),
                "roomId", room.optLong("id"), "roomTimeId", b.optLong("roomTimeId"), "storeId", room.optLong("storeId"),
                "date", r.str("date"), "mobile", r.str("mobile"), "status", 0, "totalPrice", b.optInt("price"),
                "couponPrice", 0, "price", b.optInt("price") / hour, "hour", hour, "cancelReason", ""));
        o.put("no", "R" + o.optLong("id")).put("operateTs", o.optLong("createTs"));
        return ok("预订成功", roomOrderView(o));
    }

    /** Order with statusName and canDelete (paid or cancelled). */
    private static JSONObject orderView(JSONObject o, String[] names) throws JSONException {
        return copy(o).put("statusName", names[o.optInt("status")]).put("canDelete", o.optInt("status") >= PAID);
    }

    JSONObject roomOrderView(JSONObject o) throws JSONException {
        JSONObject b = s.row("roomBundles", o.optLong("roomBundleId")), room = s.row("rooms", o.optLong("roomId"));
        JSONObject time = s.row("roomTimes", o.optLong("roomTimeId")), store = s.storeBrief(o.optLong("storeId"));
        JSONObject roomTime = obj("id", time.optLong("id"), "name", time.optString("name"));
        return orderView(o, ORDER_STATUS)
                .put("roomBundle", obj("id", b.optLong("id"), "name", b.optString("name"), "price", b.optInt("price"),
                        "room", obj("id", room.optLong("id"), "name", room.optString("name"), "store", store), "roomTime", roomTime));
    }

    /** The user's orders of a table, newest first, filtered by `status`, paged. */
    private JSONObject query(Req r, String table, Fn<JSONObject, JSONObject> view) throws JSONException {
        long uid = r.user().optLong("id");
        return ok("操作成功", s.page(r, s.byStatus(r, s.newest(s.rows(table, o -> o.optLong("userId") == uid))), view));
    }

    private JSONObject cancel(Req r, String table, Fn<JSONObject, JSONObject> view) throws JSONException {
        JSONObject o = s.own(table, r.id("orderId"), r.user());
        need(o.optInt("status") == 0, "订单当前状态不能取消", view.apply(o));
        move(o, CANCELLED).put("cancelReason", r.str("reason"));
        return ok("取消成功", view.apply(o));
    }

    private JSONObject delete(Req r, String table) throws JSONException {
        JSONObject o = s.own(table, r.id("orderId"), r.user());
        need(o.optInt("status") >= PAID, "订单当前状态不能删除", null);
        s.table(table).remove(o.optLong("id"));
        return ok("删除成功", null);
    }

    /** An unused value coupon (type 1) for any store or the order's store. */
    private boolean usable(JSONObject uc, JSONObject order) {
        JSONObject c = s.table("coupons").get(uc.optLong("couponId"));
        return uc.optInt("status") == 0 && c.optInt("type") == 1 && (c.optLong("storeId") == 0 || c.optLong("storeId") == order.optLong("storeId"));
    }

    JSONObject queryUsableCoupons(Req r) throws JSONException {
        JSONObject u = r.user(), order = s.own("roomOrders", r.id("roomOrderId"), u);
        return ok("操作成功", s.list(s.rows("userCoupons", o -> o.optLong("userId") == u.optLong("id") && usable(o, order)), s::couponView));
    }

    JSONObject payStoreRoomOrder(Req r) throws JSONException {
        JSONObject u = r.user(), o = s.own("roomOrders", r.id("orderId"), u), uc = null;
        need(o.optInt("status") == 0, "订单当前状态不能支付", roomOrderView(o));
        int saving = 0;
        if (r.id("userCouponId") > 0) {
            uc = s.own("userCoupons", r.id("userCouponId"), u);
            need(usable(uc, o), "该优惠券不可用", null);
            JSONObject c = s.row("coupons", uc.optLong("couponId"));
            saving = Math.min(o.optInt("totalPrice"), c.optInt("couponType") == 0 ? c.optInt("value") : c.optInt("value") * o.optInt("price"));
        }
        int due = o.optInt("totalPrice") - saving;
        if (r.num("payType") == 1) return ok("操作成功", orderInfo(o.optString("no"), due, "包厢订单"));
        if (r.num("payType") != 0) return ok("操作成功", null);
        s.payWithBalance(u, o.optLong("storeId"), due, "包厢订单支付 No." + o.optString("no"));
        if (uc != null) uc.put("status", 1);
        move(o, PAID).put("couponPrice", saving);
        return ok("支付成功", roomOrderView(o));
    }

    // ---- parking and driver (type 1 / 2) ----

    JSONObject bookCar(Req r, int type) throws JSONException {
        s.insert("carOrders", obj("userId", r.user().optLong("id"), "type", type, "storeId", s.row("stores", r.id("storeId")).optLong("id"),
                "date", r.str("date"), "count", r.num("count"), "status", 0));
        return ok("预约成功", null);
    }

    private JSONObject carView(JSONObject o) throws JSONException {
        return copy(o).put("statusName", CAR_STATUS[o.optInt("status")]).put("store", s.storeBrief(o.optLong("storeId")));
    }

    JSONObject queryCar(Req r, int type) throws JSONException {
        long uid = r.user().optLong("id");
        return ok("操作成功", s.page(r, s.byStatus(r, s.newest(s.rows("carOrders", o -> o.optLong("userId") == uid && o.optInt("type") == type))), this::carView));
    }

    JSONObject cancelCar(Req r, int type) throws JSONException {
        JSONObject o = s.own("carOrders", r.id("orderId"), r.user());
        need(o.optInt("status") == 0 && o.optInt("type") == type, "订单当前状态不能取消", carView(o));
        return ok("取消成功", carView(move(o, 2)));
    }

    // ---- supermarket ----

    JSONObject createCSOrder(Req r) throws JSONException {
        JSONObject u = r.user();
        JSONArray lines = new JSONArray(r.str("products").isEmpty() ? "[]" : r.str("products")), items = new JSONArray();
        int total = 0;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i), p = s.row("csProducts", line.optLong("productId"));
            items.put(obj("productId", p.optLong("id"), "amount", line.optInt("count"), "price", p.optInt("price")));
            total += p.optInt("price") * line.optInt("count");
        }
        need(items.length() > 0, "请选择要购买的商品", null);
        JSONObject o = s.insert("csOrders", obj("userId", u.optLong("id"), "storeId", s.row("stores", r.id("storeId")).optLong("id"),
                "room", r.str("room"), "mobile", r.str("mobile"), "remark", r.str("remark"), "items", items, "status", 0,
                "totalPrice", total, "cancelReason", ""));
        o.put("no", "C" + o.optLong("id")).put("operateTs", o.optLong("createTs"));
        return ok("下单成功", csOrderView(o));
    }

    JSONObject csOrderView(JSONObject o) throws JSONException {
        JSONObject v = orderView(o, ORDER_STATUS).put("store", s.storeBrief(o.optLong("storeId")));
        JSONArray items = v.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            item.put("product", copy(s.row("csProducts", item.optLong("productId"))).put("price", item.optInt("price")));
        }
        return v;
    }

    JSONObject payCSOrder(Req r) throws JSONException {
        JSONObject u = r.user(), o = s.own("csOrders", r.id("orderId"), u);
        need(o.optInt("status") == 0, "订单当前状态不能支付", csOrderView(o));
        need(r.str("orderPrice").equals(o.optString("totalPrice")), "订单金额有变化,请确认后重新支付", csOrderView(o));
        if (r.num("payType") == 1) return ok("操作成功", orderInfo(o.optString("no"), o.optInt("totalPrice"), "超市订单"));
        if (r.num("payType") != 0) return ok("操作成功", null);
        s.payWithBalance(u, o.optLong("storeId"), o.optInt("totalPrice"), "超市订单支付 No." + o.optString("no"));
        return ok("支付成功", csOrderView(move(o, PAID)));
    }
}
