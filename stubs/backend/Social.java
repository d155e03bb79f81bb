// Part of the backend stand-in (see BackendServer): the forum (posts = partakes per topic, likes, reports, replies)
// and friends (applications, friendships, user search).
package backend;

import backend.BackendServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static backend.BackendServer.copy;
import static backend.BackendServer.need;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;

class Social {
    private final BackendServer s;

    Social(BackendServer s) {
        this.s = s;
        s.on("queryTopicNewestPartakes", this::queryTopicNewestPartakes);
        s.on("createTopicPartake", this::createTopicPartake);
        s.on("topicPartakeLike", r -> like(r, true));
        s.on("topicPartakeLikedCancel", r -> like(r, false));
        s.on("topicPartakeReport", this::topicPartakeReport);
        s.on("topicPartakeDelete", this::topicPartakeDelete);
        s.on("topicPartakeReply", r -> reply(r, s.row("partakes", r.id("id")).optLong("id"), ""));
        s.on("topicPartakeReplyComment", this::topicPartakeReplyComment);
        s.on("topicPartakeReplyDelete", this::topicPartakeReplyDelete);
        s.on("queryTopicPartakeReply", r -> ok("操作成功", s.page(r, s.rows("replies", o -> o.optLong("partakeId") == r.id("id")), this::replyView)));
        s.on("queryMyFriend", this::queryMyFriend);
        s.on("queryFriendApplyUntreatedCount", this::queryFriendApplyUntreatedCount);
        s.on("queryFriendApply", this::queryFriendApply);
        s.on("agreeFriendApply", this::agreeFriendApply);
        s.on("deleteFriendApply", this::deleteFriendApply);
        s.on("friendApply", this::friendApply);
        s.on("removeFriend", this::removeFriend);
        s.on("searchUser", r -> users(r, u -> u.optLong("id") != r.id("uid")
                && (u.optString("mobile").contains(r.str("keyword")) || u.optString("nickname").contains(r.str("keyword")))));
        s.on("queryUserByMobiles", r -> users(r, u -> Arrays.asList(r.str("mobiles").split(",")).contains(u.optString("mobile"))));
    }

    // ---- forum ----

    /** A post as `me` sees it: liked, counts and creator; the likers stay on the server. */
    private JSONObject partakeView(JSONObject p, long me) throws JSONException {
        JSONObject v = copy(p);
        JSONArray likers = (JSONArray) v.remove("likers");
        return v.put("liked", indexOf(likers, me) >= 0).put("likeCount", likers.length())
                .put("replyCount", s.rows("replies", o -> o.optLong("partakeId") == p.optLong("id")).size())
                .put("creator", s.userById(p.optLong("userId")));
    }

    private static int indexOf(JSONArray a, long id) {
        for (int i = 0; i < a.length(); i++) if (a.optLong(i) == id) return i;
        return -1;
    }

    private JSONObject replyView(JSONObject o) throws JSONException {
        return copy(o).put("creator", s.userById(o.optLong("userId")));
    }

    JSONObject queryTopicNewestPartakes(Req r) throws JSONException {
        long me = r.user().optLong("id");
        List<JSONObject> rows = s.newest(s.rows("partakes", o -> o.optLong("categoryId") == r.id("topicId")));
        return ok("操作成功", s.page(r, rows, p -> partakeView(p, me)));
    }

    JSONObject createTopicPartake(Req r) throws JSONException {
        long me = r.user().optLong("id");
        JSONArray images = new JSONArray();
        for (String url : r.str("imageUrls").split(",")) if (!url.isEmpty()) images.put(obj("url", url));
        JSONObject p = s.insert("partakes", obj("categoryId", s.row("topics", r.id("topicId")).optLong("id"), "userId", me,
                "content", r.str("content"), "images", images, "likers", new JSONArray()));
        return ok("发布成功", partakeView(p, me));
    }

    JSONObject like(Req r, boolean like) throws JSONException {
        long me = r.user().optLong("id");
        JSONArray likers = s.row("partakes", r.id("id")).getJSONArray("likers");
        int i = indexOf(likers, me);
        if (like && i < 0) likers.put(me);
        if (!like && i >= 0) likers.remove(i);
        return ok(like ? "点赞成功" : "已取消点赞", null);
    }

    JSONObject topicPartakeReport(Req r) throws JSONException {
        s.insert("reports", obj("userId", r.user().optLong("id"), "partakeId", s.row("partakes", r.id("id")).optLong("id")));
        return ok("举报成功", null);
    }

    JSONObject topicPartakeDelete(Req r) throws JSONException {
        long id = s.own("partakes", r.id("id"), r.user()).optLong("id");
        s.table("partakes").remove(id);
        s.table("replies").values().removeIf(o -> o.optLong("partakeId") == id);
        return ok("删除成功", null);
    }

    private JSONObject reply(Req r, long partakeId, String parentContent) throws JSONException {
        JSONObject o = s.insert("replies", obj("partakeId", partakeId, "userId", r.user().optLong("id"),
                "content", r.str("content"), "parentContent", parentContent));
        return ok("回复成功", replyView(o));
    }

    JSONObject topicPartakeReplyComment(Req r) throws JSONException {
        JSONObject parent = s.row("replies", r.id("replyId"));
        String author = s.row("users", parent.optLong("userId")).optString("nickname");
        return reply(r, parent.optLong("partakeId"), "<<@" + author + ">>:" + parent.optString("content"));
    }

    JSONObject topicPartakeReplyDelete(Req r) throws JSONException {
        s.table("replies").remove(s.own("replies", r.id("replyId"), r.user()).optLong("id"));
        return ok("删除成功", null);
    }

    // ---- friends (one "friends" row per direction; applications: userId applies to targetId) ----

    private boolean isFriend(long a, long b) {
        return !s.rows("friends", o -> o.optLong("userId") == a && o.optLong("friendId") == b).isEmpty();
    }

    private void befriend(long a, long b) throws JSONException {
        if (isFriend(a, b)) return;
        s.insert("friends", obj("userId", a, "friendId", b));
        s.insert("friends", obj("userId", b, "friendId", a));
    }

    JSONObject queryMyFriend(Req r) throws JSONException {
        long me = r.user().optLong("id");
        return ok("操作成功", s.list(s.rows("friends", o -> o.optLong("userId") == me),
                o -> obj("id", o.optLong("id"), "relationUser", s.userById(o.optLong("friendId")))));
    }

    JSONObject queryFriendApplyUntreatedCount(Req r) throws JSONException {
        long me = r.user().optLong("id");
        return ok("操作成功", s.rows("friendApplies", o -> o.optLong("targetId") == me && o.optInt("status") == 0).size());
    }

    JSONObject queryFriendApply(Req r) throws JSONException {
        long me = r.user().optLong("id");
        return ok("操作成功", s.list(s.newest(s.rows("friendApplies", o -> o.optLong("targetId") == me)),
                o -> copy(o).put("friend", s.userById(o.optLong("userId")))));
    }

    /** An application sent to me. */
    private JSONObject myApply(Req r) {
        JSONObject a = s.row("friendApplies", r.id("applyId"));
        need(a.optLong("targetId") == r.user().optLong("id"), "数据不存在", null);
        return a;
    }

    JSONObject agreeFriendApply(Req r) throws JSONException {
        JSONObject a = myApply(r).put("status", 1);
        befriend(a.optLong("targetId"), a.optLong("userId"));
        return ok("已同意", null);
    }

    JSONObject deleteFriendApply(Req r) throws JSONException {
        s.table("friendApplies").remove(myApply(r).optLong("id"));
        return ok("删除成功", null);
    }

    JSONObject friendApply(Req r) throws JSONException {
        long me = r.user().optLong("id"), to = s.row("users", r.id("userId")).optLong("id");
        need(to != me, "不能添加自己为好友", null);
        need(!isFriend(me, to), "你们已经是好友了", null);
        List<JSONObject> theirs = s.rows("friendApplies", o -> o.optLong("userId") == to && o.optLong("targetId") == me && o.optInt("status") == 0);
        if (!theirs.isEmpty()) {
            for (JSONObject a : theirs) a.put("status", 1);
            befriend(me, to);
            return ok("添加好友成功", null);
        }
        if (s.rows("friendApplies", o -> o.optLong("userId") == me && o.optLong("targetId") == to && o.optInt("status") == 0).isEmpty()) {
            s.insert("friendApplies", obj("userId", me, "targetId", to, "remark", r.str("remark"), "status", 0));
        }
        return ok("好友申请已发送", null);
    }

    JSONObject removeFriend(Req r) throws JSONException {
        long me = r.user().optLong("id"), other = r.id("friendId");
        s.table("friends").values().removeIf(o -> o.optLong("userId") == me && o.optLong("friendId") == other
                || o.optLong("userId") == other && o.optLong("friendId") == me);
        return ok("删除成功", null);
    }

    /** Users matching `where`, each with isFriend for me. */
    private JSONObject users(Req r, Predicate<JSONObject> where) throws JSONException {
        long me = r.user().optLong("id");
        return ok("操作成功", s.list(s.rows("users", where), u -> s.userView(u).put("isFriend", isFriend(me, u.optLong("id")))));
    }
}
