// Part of the backend stand-in (see BackendServer): account methods (login, reg, profile, passwords, invited users,
// feedback), shipping addresses, check-in and K coins, store balance and recharge, wine, coupons, order counts and the
// lottery.
package backend;

import backend.BackendServer.Fail;
import backend.BackendServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;

import static backend.BackendServer.copy;
import static backend.BackendServer.env;
import static backend.BackendServer.need;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;

/**
 * Serves the account-side API methods of BackendServer. The constructor registers one handler per
 * method name with s.on. Each handler reads the form fields through Req, reads or edits rows of
 * the server's tables by id or by a filter, and answers with an ok or env envelope; refusals go
 * through need or a thrown Fail, each carrying its message. Daily state is kept on the user row as
 * yyyy-MM-dd strings from LocalDate.now(). Check-in, the daily draw and the draw earned by sharing
 * each compare today with the stored day, so each opens again once the date changes.
 */
class Accounts {
    private static final int CHECK_IN_KCOIN = 10;
    private static final String[] PROFILE = {"avatar", "nickname", "gender", "birthday"};
    private static final String[] ADDRESS = {"userName", "mobile", "province", "city", "district", "address", "isDefault"};

    private final BackendServer s;

    Accounts(BackendServer s) {
        this.s = s;
        s.on("login", this::login);
        s.on("reg", this::reg);
        s.on("updateUserProfile", this::updateUserProfile);
        s.on("getUserInfo", r -> ok("操作成功", s.userById(r.id("userId"))));
        s.on("forgotPassword", this::forgotPassword);
        s.on("modifyPassword", this::modifyPassword);
        s.on("queryMyInviteUsers", this::queryMyInviteUsers);
        s.on("suggest", this::suggest);
        s.on("getUserShipAddress", this::getUserShipAddress);
        s.on("userShipAddressSave", this::userShipAddressSave);
        s.on("userShipAddressDelete", this::userShipAddressDelete);
        s.on("checkIn", this::checkIn);
        s.on("queryMyKCoinRecord", this::queryMyKCoinRecord);
        s.on("queryMyStoreMoney", this::queryMyStoreMoney);
        s.on("queryMyStoreMoneyRecord", this::queryMyStoreMoneyRecord);
        s.on("storeRecharge", this::storeRecharge);
        s.on("queryMyStoreWines", this::queryMyStoreWines);
        s.on("queryCoupons", this::queryCoupons);
        s.on("queryMyOrderData", this::queryMyOrderData);
        s.on("getMyLottery", r -> ok("操作成功", lotteryInfo(r.user())));
        s.on("storeLottery", this::storeLottery);
        s.on("lotterySNSShared", this::lotterySNSShared);
    }

    private JSONObject byMobile(String mobile) {
        List<JSONObject> u = s.rows("users", o -> o.optString("mobile").equals(mobile));
        return u.isEmpty() ? null : u.get(0);
    }

    JSONObject login(Req r) throws JSONException {
        JSONObject u = byMobile(r.str("mobile"));
        need(u != null && u.optString("password").equals(r.str("password")), "手机号或密码错误", null);
        return ok("登录成功", s.userView(u));
    }

    JSONObject reg(Req r) throws JSONException {
        String mobile = r.str("mobile");
        need(!mobile.isEmpty() && byMobile(mobile) == null, "该手机号已注册", null);
        JSONObject u = s.insert("users", obj("mobile", mobile, "password", r.str("password"),
                "nickname", "K友" + mobile.substring(Math.max(0, mobile.length() - 4)), "avatar", "", "gender", 1,
                "birthday", "", "level", 1, "kCoin", 0, "type", 1, "inviterMobile", r.str("inviterMobile")));
        return ok("注册成功", s.userView(u));
    }

    JSONObject updateUserProfile(Req r) throws JSONException {
        JSONObject u = r.user();
        for (String k : PROFILE) if (r.p.containsKey(k)) u.put(k, k.equals("gender") ? (Object) r.num(k) : r.str(k));
        return ok("修改成功", s.userView(u));
    }

    JSONObject forgotPassword(Req r) throws JSONException {
        JSONObject u = byMobile(r.str("mobile"));
        need(u != null, "该手机号未注册", null);
        u.put("password", r.str("password"));
        return ok("密码重置成功,请重新登录", null);
    }

    JSONObject modifyPassword(Req r) throws JSONException {
        JSONObject u = r.user();
        need(u.optString("password").equals(r.str("oldPassword")), "旧密码错误", null);
        u.put("password", r.str("password"));
        return ok("修改成功", null);
    }

    JSONObject queryMyInviteUsers(Req r) throws JSONException {
        String mobile = r.user().optString("mobile");
        return ok("操作成功", s.page(r, s.newest(s.rows("users", o -> o.optString("inviterMobile").equals(mobile))), s::userView));
    }

    JSONObject suggest(Req r) throws JSONException {
        s.insert("feedback", obj("userId", r.id("uid"), "mobile", r.str("mobile"), "content", r.str("content"), "osType", r.str("osType")));
        return ok("感谢您的反馈", null);
    }

    JSONObject getUserShipAddress(Req r) throws JSONException {
        long uid = r.user().optLong("id");
        return ok("操作成功", s.list(s.rows("addresses", o -> o.optLong("userId") == uid), BackendServer::copy));
    }

    JSONObject userShipAddressSave(Req r) throws JSONException {
        JSONObject u = r.user();
        long uid = u.optLong("id");
        JSONObject a = r.id("id") > 0 ? s.own("addresses", r.id("id"), u) : s.insert("addresses", obj("userId", uid));
        for (String k : ADDRESS) a.put(k, k.equals("isDefault") ? (Object) r.num(k) : r.str(k));
        if (a.optInt("isDefault") == 1) {
            for (JSONObject o : s.rows("addresses", o -> o.optLong("userId") == uid && o != a)) o.put("isDefault", 0);
        }
        return ok("操作成功", copy(a));
    }

    JSONObject userShipAddressDelete(Req r) throws JSONException {
        s.table("addresses").remove(s.own("addresses", r.id("id"), r.user()).optLong("id"));
        return ok("删除成功", null);
    }

    JSONObject checkIn(Req r) throws JSONException {
        JSONObject u = r.user();
        String today = LocalDate.now().toString();
        need(!today.equals(u.optString("checkInDay")), "您今天已签到过了", null);
        u.put("checkInDay", today);
        s.addKCoin(u, CHECK_IN_KCOIN, "每日签到");
        return env(200, "签到成功", s.userView(u), CHECK_IN_KCOIN);
    }

    JSONObject queryMyKCoinRecord(Req r) throws JSONException {
        JSONObject u = r.user();
        List<JSONObject> rows = s.newest(s.rows("kCoinRecords", o -> o.optLong("userId") == u.optLong("id")));
        return env(200, "操作成功", s.page(r, rows, BackendServer::copy), s.userView(u));
    }

    JSONObject queryMyStoreMoney(Req r) throws JSONException {
        long uid = r.user().optLong("id");
        return ok("操作成功", s.list(s.rows("moneyAccounts", o -> o.optLong("userId") == uid),
                a -> obj("store", s.storeBrief(a.optLong("storeId")), "blanceYuan", a.optInt("balance") + ".00")));
    }

    JSONObject queryMyStoreMoneyRecord(Req r) throws JSONException {
        long uid = r.user().optLong("id"), storeId = r.id("id");
        List<JSONObject> rows = s.newest(s.rows("moneyRecords", o -> o.optLong("userId") == uid && o.optLong("storeId") == storeId));
        return ok("操作成功", s.page(r, rows, o -> copy(o).put("moneyYuan", o.optInt("money") + ".00")));
    }

    JSONObject storeRecharge(Req r) throws JSONException {
        JSONObject u = r.user();
        JSONArray datas = s.row("stores", r.id("storeId")).optJSONArray("rechargeDatas");
        JSONObject data = null;
        for (int i = 0; datas != null && i < datas.length(); i++) {
            if (datas.getJSONObject(i).optLong("id") == r.id("rechargeId")) data = datas.getJSONObject(i);
        }
        need(data != null, "请选择充值金额", null);
        JSONObject rc = s.insert("recharges", obj("userId", u.optLong("id"), "storeId", r.id("storeId"),
                "amount", data.optInt("amount"), "payType", r.num("payType"), "status", 0));
        return ok("操作成功", BackendServer.orderInfo("RC" + rc.optLong("id"), data.optInt("amount"), "余额充值"));
    }

    JSONObject queryMyStoreWines(Req r) throws JSONException {
        long uid = r.user().optLong("id");
        List<JSONObject> rows = s.rows("wines", o -> o.optLong("userId") == uid);
        rows.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("storeId")).thenComparingLong(o -> o.optLong("createTs")));
        return ok("操作成功", s.list(rows, o -> copy(o).put("store", s.storeBrief(o.optLong("storeId")))));
    }

    JSONObject queryCoupons(Req r) throws JSONException {
        long uid = r.user().optLong("id");
        return ok("操作成功", s.list(s.byStatus(r, s.newest(s.rows("userCoupons", o -> o.optLong("userId") == uid))), s::couponView));
    }

    JSONObject queryMyOrderData(Req r) throws JSONException {
        long uid = r.user().optLong("id");
        return ok("操作成功", obj("roomOrderCount", s.rows("roomOrders", o -> o.optLong("userId") == uid).size(),
                "supermarketOrderCount", s.rows("csOrders", o -> o.optLong("userId") == uid).size(),
                "parkingOrderCount", s.rows("carOrders", o -> o.optLong("userId") == uid && o.optInt("type") == 1).size(),
                "driverOrderCount", s.rows("carOrders", o -> o.optLong("userId") == uid && o.optInt("type") == 2).size(),
                "mallOrderCount", s.rows("mallOrders", o -> o.optLong("userId") == uid).size()));
    }

    /** Today's chances: the daily draw, and one more after sharing. */
    private JSONObject lotteryInfo(JSONObject u) throws JSONException {
        String today = LocalDate.now().toString();
        return obj("todayLottery", today.equals(u.optString("lotteryDay")) ? 1 : 0,
                "shared", today.equals(u.optString("sharedDay")) ? 1 : 0,
                "sharedLottery", today.equals(u.optString("sharedLotteryDay")) ? 1 : 0);
    }

    JSONObject storeLottery(Req r) throws JSONException {
        JSONObject u = r.user(), info = lotteryInfo(u);
        String today = LocalDate.now().toString();
        if (info.optInt("todayLottery") == 0) u.put("lotteryDay", today);
        else if (info.optInt("shared") == 1 && info.optInt("sharedLottery") == 0) u.put("sharedLotteryDay", today);
        else throw new Fail("您没有抽奖机会了");
        String msg = "谢谢参与";
        for (JSONObject c : s.rows("coupons", o -> o.optInt("lotteryId") == r.num("lotteryId"))) {
            s.insert("userCoupons", obj("userId", u.optLong("id"), "couponId", c.optLong("id"), "status", 0,
                    "expireDate", LocalDate.now().plusDays(30).toString()));
            msg = "恭喜您获得" + c.optString("typeName");
        }
        return ok(msg, lotteryInfo(u));
    }

    JSONObject lotterySNSShared(Req r) throws JSONException {
        JSONObject u = r.user();
        u.put("sharedDay", LocalDate.now().toString());
        return ok("分享成功", lotteryInfo(u));
    }
}
