// Part of the backend stand-in (see BackendServer): the K-coin mall: products, search, categories, comments, and mall
// orders (exchange, pay with K coins, cancel, receive, return, rate, delete).
package backend;

import backend.BackendServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

import static backend.BackendServer.copy;
import static backend.BackendServer.move;
import static backend.BackendServer.need;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;

class Mall {
    /** Mall order statuses; 0 → 1 (ship), 3 → 4/5 (accept/refuse a return) and 6 → 7 are admin moves. */
    private static final Map<Integer, String> STATUS = Map.of(10, "待支付", 0, "待发货", 1, "已发货", 2, "已收货",
            3, "退货申请中", 4, "同意退货", 5, "拒绝退货", 6, "退货中", 7, "已退货", 8, "已取消");
    private static final int CANCELLED = 8, RETURNED = 7;

    private final BackendServer s;

    Mall(BackendServer s) {
        this.s = s;
        s.on("queryIndexMallProduct", r -> ok("操作成功", s.page(r, s.rows("mallProducts", o -> true), BackendServer::copy)));
        s.on("mallProductSearch", r -> ok("操作成功", s.page(r, s.rows("mallProducts", o -> o.optString("name").contains(r.str("keyword"))
                || o.optString("description").contains(r.str("keyword"))), BackendServer::copy)));
        s.on("mallCategoryProduct", r -> ok("操作成功", s.page(r, s.rows("mallProducts", o -> o.optLong("categoryId") == r.id("categoryId")), BackendServer::copy)));
        s.on("mallProductDetail", r -> ok("操作成功", detail(s.row("mallProducts", r.id("productId")))));
        s.on("mallProductDetailByNo", this::mallProductDetailByNo);
        s.on("queryMallProductsByIds", r -> ok("操作成功", s.list(s.byIds(r, "mallProducts"), BackendServer::copy)));
        s.on("mallProductExchange", this::mallProductExchange);
        s.on("queryMallOrder", this::queryMallOrder);
        s.on("mallOrderDetail", r -> ok("操作成功", view(s.own("mallOrders", r.id("orderId"), r.user()))));
        s.on("payMallOrder", this::payMallOrder);
        s.on("mallOrderCancel", this::mallOrderCancel);
        s.on("mallOrderReceive", r -> ok("确认收货成功", view(move(order(r, 1), 2))));
        s.on("mallOrderRefundApply", r -> ok("申请退货成功", view(move(order(r, 2, 5), 3).put("refundReason", r.str("reason")))));
        s.on("mallOrderRefundCancel", r -> ok("取消退货成功", view(move(order(r, 3, 4), 2))));
        s.on("mallOrderRefundDelivery", r -> ok("提交成功", view(move(order(r, 4), 6)
                .put("refundDeliveryNo", r.str("refundDeliveryNo")).put("refundDeliveryCompany", r.str("refundDeliveryCompany")))));
        s.on("mallOrderRate", this::mallOrderRate);
        s.on("mallOrderDelete", this::mallOrderDelete);
        s.on("queryMallProductReply", r -> ok("操作成功", s.page(r, s.newest(s.rows("comments", o -> o.optLong("productId") == r.id("productId"))), this::commentView)));
    }

    private JSONObject commentView(JSONObject c) throws JSONException {
        JSONObject u = s.row("users", c.optLong("userId"));
        return copy(c).put("user", obj("id", u.optLong("id"), "avatar", u.optString("avatar"), "nickname", u.optString("nickname")));
    }

    /** A product with its newest comment. */
    private JSONObject detail(JSONObject p) throws JSONException {
        List<JSONObject> comments = s.newest(s.rows("comments", o -> o.optLong("productId") == p.optLong("id")));
        return copy(p).put("latestComment", comments.isEmpty() ? JSONObject.NULL : commentView(comments.get(0)));
    }

    JSONObject mallProductDetailByNo(Req r) throws JSONException {
        List<JSONObject> p = s.rows("mallProducts", o -> o.optString("no").equals(r.str("productNo")));
        need(!p.isEmpty(), "商品不存在", null);
        return ok("操作成功", detail(p.get(0)));
    }

    private boolean canDelete(JSONObject o) {
        return o.optInt("status") == CANCELLED || o.optInt("status") == RETURNED || o.has("rate");
    }

    JSONObject view(JSONObject o) throws JSONException {
        return copy(o).put("product", copy(s.row("mallProducts", o.optLong("productId"))))
                .put("statusName", STATUS.getOrDefault(o.optInt("status"), "")).put("canDelete", canDelete(o));
    }

    /** The user's order `orderId`, which must be in one of the given statuses. */
    private JSONObject order(Req r, int... from) throws JSONException {
        JSONObject o = s.own("mallOrders", r.id("orderId"), r.user());
        boolean ok = false;
        for (int f : from) ok |= o.optInt("status") == f;
        need(ok, "订单当前状态不能进行此操作", view(o));
        return o;
    }

    JSONObject mallProductExchange(Req r) throws JSONException {
        JSONObject u = r.user();
        JSONArray lines = new JSONArray(r.str("products").isEmpty() ? "[]" : r.str("products")), out = new JSONArray();
        need(lines.length() > 0, "请选择要购买的商品", null);
        for (int i = 0; i < lines.length(); i++) {
            JSONObject p = s.row("mallProducts", lines.getJSONObject(i).optLong("productId"));
            int count = lines.getJSONObject(i).optInt("count");
            need(count > 0 && count <= p.optInt("count") - p.optInt("saleCount"), p.optString("name") + " 库存不足", null);
        }
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i), p = s.row("mallProducts", line.optLong("productId"));
            int count = line.optInt("count");
            JSONObject o = s.insert("mallOrders", obj("userId", u.optLong("id"), "productId", p.optLong("id"), "count", count,
                    "payKCoin", p.optInt("kCoin") * count, "status", 10, "remark", line.optString("remark"),
                    "shipUserName", r.str("shipUserName"), "shipUserMobile", r.str("shipUserMobile"), "shipUserAddress", r.str("shipUserAddress")));
            o.put("no", "M" + o.optLong("id")).put("operateTs", o.optLong("createTs"));
            p.put("saleCount", p.optInt("saleCount") + count);
            out.put(view(o));
        }
        return ok("兑换成功", out);
    }

    JSONObject queryMallOrder(Req r) throws JSONException {
        long uid = r.user().optLong("id");
        return ok("操作成功", s.page(r, s.byStatus(r, s.newest(s.rows("mallOrders", o -> o.optLong("userId") == uid))), this::view));
    }

    JSONObject payMallOrder(Req r) throws JSONException {
        JSONObject u = r.user(), o = order(r, 10);
        need(r.str("orderKCoin").equals(o.optString("payKCoin")), "订单K币有变化,请确认后重新支付", view(o));
        need(u.optInt("kCoin") >= o.optInt("payKCoin"), "K币不足", view(o));
        s.addKCoin(u, -o.optInt("payKCoin"), "兑换商品 No." + o.optString("no"));
        return ok("支付成功", view(move(o, 0)));
    }

    JSONObject mallOrderCancel(Req r) throws JSONException {
        JSONObject u = r.user(), o = order(r, 0, 10), p = s.row("mallProducts", o.optLong("productId"));
        if (o.optInt("status") == 0) s.addKCoin(u, o.optInt("payKCoin"), "取消订单退还 No." + o.optString("no"));
        p.put("saleCount", p.optInt("saleCount") - o.optInt("count"));
        return ok("取消成功", view(move(o, CANCELLED)));
    }

    JSONObject mallOrderRate(Req r) throws JSONException {
        JSONObject o = order(r, 2, 5);
        need(!o.has("rate"), "订单已评价", view(o));
        JSONObject c = s.insert("comments", obj("productId", o.optLong("productId"), "userId", o.optLong("userId"),
                "rate", r.num("rate"), "content", r.str("content")));
        o.put("rate", obj("rate", r.num("rate"), "content", r.str("content"), "createTs", c.optLong("createTs")));
        return ok("评价成功", view(o));
    }

    JSONObject mallOrderDelete(Req r) throws JSONException {
        JSONObject o = s.own("mallOrders", r.id("orderId"), r.user());
        need(canDelete(o), "订单当前状态不能删除", null);
        s.table("mallOrders").remove(o.optLong("id"));
        return ok("删除成功", null);
    }
}
