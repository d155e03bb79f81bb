/*
 * Drives the forum screens in Robolectric against the backend replacement, then checks both what
 * the screens show and what the server's tables hold. It covers opening the topic list, paging,
 * switching topic tabs, posting with pictures, liking, reading and replying, deleting and
 * reporting. Helpers find the list inside the pull-to-refresh container, build rows straight from
 * the adapter, call the list's scroll listener as an end-of-list scroll would, and hand activity
 * results back as Android does. Logging in and opening the forum settles on two seeded posts in
 * topic 1. The last test sends push broadcasts and checks that they reach the screen in front.
 */
package com.daltarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daltarex.activity.MainActivity;
import com.daltarex.activity.kba.BbsAddActivity;
import com.daltarex.activity.kba.BbsDetailActivity;
import com.daltarex.activity.kba.BbsIndexActivity;
import com.daltarex.activity.kba.ImagesPreviewActivity;
import com.daltarex.activity.other.AboutActivity;
import com.daltarex.activity.other.ImageViewerActivity;
import com.daltarex.activity.user.LoginActivity;
import com.daltarex.model.PageMode;
import com.jaiky.imagespickers.ImageSelectorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Forum jobs J72-J79 (browse, post with images, like, read, reply, delete, report) and push J80. */
public class ForumJobsTest extends AppTestBase {
    /** Runs the delayed first loads (posted 200-300 ms after open) and waits for the list to show n rows. */
    private static void settle(ListView lv, int n) {
        // Idling 400 ms covers the 200-300 ms delay of the first loads; waitFor then polls until
        // exactly n rows show, so a count that overshoots n times out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor(() -> count(lv) == n);
    }

    private static View row(ListView lv, int i) {
        // A fresh row view comes from the adapter at i plus the header count, so i = 0 is the
        // first data row and i = -1 the first header, which is the post header on the detail
        // screen.
        return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
    }

    private static ListView list(Activity a) {
        // The pull-to-refresh layout holds its ListView as the second child, at index 1.
        return (ListView) ((ViewGroup) a.findViewById(R.id.pull_to_refresh_listview)).getChildAt(1);
    }

    /** The last row comes on screen and the scroll comes to rest: the list asks for its next page. */
    private static void scrollToEnd(ListView lv) {
        // Selecting the last data row (footers excluded) brings it on screen, but no real scroll
        // happens, so the list's own scroll listener is read by reflection and told that the
        // scroll came to rest.
        lv.setSelection(lv.getCount() - lv.getFooterViewsCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(lv, "mOnScrollListener");
        scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void clickToast(View v, String toast) {
        // Clearing the toasts first keeps waitForToast from matching an earlier toast with the
        // same text.
        ShadowToast.reset();
        tap(v);
        waitForToast(toast);
    }

    /** Confirms the DialogAlert just shown, after checking its text. */
    private static void confirm(String content) {
        // The dialog shown last holds content_txt and confirm_btn in its window's decor view.
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(content, text(d, R.id.content_txt));
        tap(d.findViewById(R.id.confirm_btn));
    }

    /** Hands the result of the activity `to` (opened by `from` for a result) back to `from`. */
    private static void back(Activity from, Activity to) {
        // The new intent names the activity class that `from` started for a result, which is how
        // the shadow matches it to that request.
        Intent sent = new Intent(from, to.getClass());
        shadowOf(from).receiveResult(sent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    private List<JSONObject> rows(String table) {
        // The values are copied under the server's lock, so a request thread can't change the
        // table during the copy.
        synchronized (server) {
            return new ArrayList<>(server.table(table).values());
        }
    }

    /** Another user posts through the API (as the app would), to fill a topic. */
    private void postAs(long uid, String content) throws Exception {
        // Topic 1 is the first tab's topic, and the empty imageUrls makes a post without pictures.
        assertEquals(200, api(uid, "createTopicPartake", "topicId", "1", "imageUrls", "", "content", content).getInt("code"));
    }

    private BbsIndexActivity forum(long uid) throws Exception {
        // Logging in before opening means the list loads as that user; the two rows it waits for
        // are the seeded posts.
        loginAs(uid);
        BbsIndexActivity f = open(BbsIndexActivity.class);
        settle(list(f), 2);
        return f;
    }

    /** Opens the detail of list row i, its replies loaded. */
    private static BbsDetailActivity detail(BbsIndexActivity f, int i, int replies) throws Exception {
        // Tapping a built row runs its click listener, and openNext builds the detail screen from
        // the intent it started.
        tap(row(list(f), i));
        BbsDetailActivity d = openNext(f);
        settle(list(d), replies);
        return d;
    }

    @Test
    public void browseTopicsPagesAndTabs() throws Exception {
        MainActivity main = open(MainActivity.class);
        click(main, R.id.btn_kba);
        // While logged out, the forum button starts the login screen instead of the forum.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // 21 posts plus the 2 seeded ones make 23 in topic 1, so the first page shows 20, newest
        // first.
        for (int i = 1; i <= 21; i++) postAs(2, "帖子" + i);
        loginAs(1);
        click(main, R.id.btn_kba);
        BbsIndexActivity f = openNext(main);
        LinearLayout tabs = (LinearLayout) f.findViewById(R.id.bbs_category_layout);
        assertEquals(3, tabs.getChildCount());
        assertEquals("约歌", ((TextView) tabs.getChildAt(1)).getText().toString());
        ListView lv = list(f);
        settle(lv, 20);
        assertEquals("帖子21", text(row(lv, 0), R.id.bbs_content_tv));
        assertEquals("K友小王", text(row(lv, 0), R.id.bbs_publisher_nickname_tv));

        // the last row comes on screen and the scroll comes to rest: the next page is appended
        scrollToEnd(lv);
        // The second page brings the remaining 3 rows, 20 + 3 = 23; the last one is the oldest
        // seeded post, with one like, one reply and a picture.
        waitFor(() -> count(lv) == 23);
        View first = row(lv, 22);
        assertEquals("周末人民路店嗨歌,有人一起吗?", text(first, R.id.bbs_content_tv));
        assertEquals("1", text(first, R.id.bbs_like_count_tv));
        assertEquals("1", text(first, R.id.bbs_comment_count_tv));
        tap(first.findViewById(R.id.bbs_img0));
        Intent viewer = shadowOf(f).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // Tapping the post's first picture opens the image viewer with that picture's URL.
        assertTrue(viewer.getStringExtra("IMAGE_URLS").endsWith("/files/party.png"));

        // an empty topic shows no rows; the first one comes back from its cache
        tap(tabs.getChildAt(1));
        settle(lv, 0);
        tap(tabs.getChildAt(0));
        // No settle is needed: the count is 23 straight away, so the rows come from the cached
        // page without a new request.
        assertEquals(23, count(lv));
    }

    @Test
    public void nextPageAfterOwnPostAndAnotherTab() throws Exception {
        for (int i = 1; i <= 21; i++) postAs(2, "帖子" + i);
        loginAs(1);
        BbsIndexActivity f = open(BbsIndexActivity.class);
        ListView lv = list(f);
        // As in the previous test, topic 1 holds 21 posts plus the 2 seeded ones.
        settle(lv, 20);
        // the other topic is loaded once (empty); then my own post goes first
        LinearLayout tabs = (LinearLayout) f.findViewById(R.id.bbs_category_layout);
        tap(tabs.getChildAt(1));
        settle(lv, 0);
        tap(tabs.getChildAt(0));
        click(f, R.id.navi_right_layout);
        BbsAddActivity add = openNext(f);
        type(add, R.id.bbs_content_et, "今晚约歌");
        ShadowToast.reset();
        click(add, R.id.navi_right_layout);
        waitForToast("新增成功");
        back(f, add);
        // The posted row goes in front of the 20 held, making 21.
        assertEquals(21, count(lv));

        // the next page is asked for, and its answer comes only once the other tab shows: it goes to
        // its own topic (the rows held already left out), not to the one shown
        synchronized (server) {
            scrollToEnd(lv);
            tabs.getChildAt(1).performClick();
        }
        // allDatas maps each topic id to its PageMode. Topic 1 now has 24 posts; page 2 holds 帖子2,
        // 帖子1 and the two seeded posts, and 帖子2 is already held, so 3 rows are appended: 21 + 3 =
        // 24.
        Map<String, PageMode> topics = ReflectionHelpers.getField(f, "allDatas");
        waitFor(() -> topics.get("1").count() == 24);
        assertEquals(0, count(lv));
        tap(tabs.getChildAt(0));
        assertEquals(24, count(lv));
        assertEquals("今晚约歌", text(row(lv, 0), R.id.bbs_content_tv));
        assertEquals("帖子2", text(row(lv, 20), R.id.bbs_content_tv));
        assertEquals("帖子1", text(row(lv, 21), R.id.bbs_content_tv));
        tap(tabs.getChildAt(1));
        assertEquals(0, count(lv));
    }

    @Test
    public void postTopicWithImages() throws Exception {
        // Two pictures in the Pictures folder give the picker two rows to choose.
        putPictures("a.png", "b.png");
        BbsIndexActivity f = forum(1);
        click(f, R.id.navi_right_layout);
        BbsAddActivity add = openNext(f);
        assertEquals("新话题", title(add));
        ShadowToast.reset();
        click(add, R.id.navi_right_layout);
        // With no content typed, the post is refused with a toast.
        waitForToast("请输入内容");

        // pick both pictures
        LinearLayout images = (LinearLayout) add.findViewById(R.id.bbs_images_layout);
        // The first image cell is the add cell, which opens the picker for a result.
        tap(images.getChildAt(0).findViewById(R.id.bbs_img0));
        ShadowActivity.IntentForResult req = shadowOf(add).getNextStartedActivityForResult();
        ImageSelectorActivity picker = Robolectric.buildActivity(ImageSelectorActivity.class, req.intent).setup().get();
        // In the picker, child 0 is the header row, with the finish button as its second child,
        // and child 1 is the picture list, with a checkbox as each row's second child.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView pics = (ListView) root.getChildAt(1);
        waitFor(() -> pics.getChildCount() == 2);
        for (int i = 0; i < 2; i++) ((CheckBox) ((ViewGroup) pics.getChildAt(i)).getChildAt(1)).performClick();
        tap(((Button) ((ViewGroup) root.getChildAt(0)).getChildAt(1)));
        shadowOf(add).receiveResult(req.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // With two pictures placed, the third slot (bbs_img2) becomes the add cell and gets a
        // click listener.
        assertTrue(images.getChildAt(0).findViewById(R.id.bbs_img2).hasOnClickListeners());

        // preview the first, delete it, go back: one picture left (then the add cell)
        tap(images.getChildAt(0).findViewById(R.id.bbs_img0));
        ImagesPreviewActivity preview = openNext(add);
        // The preview title is position/count, and the right header button deletes the shown
        // picture, so 1/2 becomes 1/1.
        assertEquals("1/2", title(preview));
        click(preview, R.id.navi_right_layout);
        assertEquals("1/1", title(preview));
        click(preview, R.id.navi_left_img);
        back(add, preview);
        // With one picture left, the add cell moves to the second slot, so the third slot has no
        // listener.
        assertFalse(images.getChildAt(0).findViewById(R.id.bbs_img2).hasOnClickListeners());

        // an upload that fails stops the post; once the picture is back it goes through
        ((EditText) add.findViewById(R.id.bbs_content_et)).setText("今晚约歌");
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Renaming b.png away makes its upload fail; the post is stopped, and the table keeps its
        // 2 seeded posts.
        File kept = new File(dir, "b.png"), away = new File(dir, "b.bak");
        assertTrue(kept.renameTo(away));
        ShadowToast.reset();
        click(add, R.id.navi_right_layout);
        waitForToast("上传图片出错: -1");
        assertEquals(2, rows("partakes").size());
        assertTrue(away.renameTo(kept));
        ShadowToast.reset();
        click(add, R.id.navi_right_layout);
        waitForToast("新增成功");
        // The last row of the table is the new post; its one picture is served back byte for byte
        // as the PNG that was put in.
        JSONObject saved = rows("partakes").get(rows("partakes").size() - 1);
        assertEquals("今晚约歌", saved.getString("content"));
        String url = saved.getJSONArray("images").getJSONObject(0).getString("url");
        assertTrue(url.startsWith("http://127.0.0.1:" + server.port() + "/files/1_"));
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(PNG, in.readAllBytes());
        }
        back(f, add);
        ListView lv = list(f);
        // The list shows the 2 seeded posts plus the new one, which comes first with one picture.
        assertEquals(3, count(lv));
        assertEquals("今晚约歌", text(row(lv, 0), R.id.bbs_content_tv));
        assertEquals(1, ((LinearLayout) row(lv, 0).findViewById(R.id.bbs_images_layout)).getChildCount());
    }

    @Test
    public void likeAndUnlike() throws Exception {
        BbsIndexActivity f = forum(1);
        ListView lv = list(f);
        // row 1 (the seeded post of user 2) is liked by me
        tap(row(lv, 1).findViewById(R.id.bbs_like_count_tv));
        // User 1 already likes row 1 in the seed, so the first tap unlikes it (0 likes, no likers)
        // and the second likes it again (user 1 the only liker).
        waitFor(() -> "0".equals(text(row(lv, 1), R.id.bbs_like_count_tv)));
        assertEquals(0, rows("partakes").get(0).getJSONArray("likers").length());
        tap(row(lv, 1).findViewById(R.id.bbs_like_count_tv));
        waitFor(() -> "1".equals(text(row(lv, 1), R.id.bbs_like_count_tv)));
        assertEquals(1, rows("partakes").get(0).getJSONArray("likers").getLong(0));

        // in the detail header, and logged out the tap goes to the login
        BbsDetailActivity d = detail(f, 0, 0);
        ListView dl = list(d);
        tap(row(dl, -1).findViewById(R.id.bbs_like_count_tv));
        waitFor(() -> "1".equals(text(row(dl, -1), R.id.bbs_like_count_tv)));
        app.userLogoutCallback();
        // Once logged out, a tap on like starts the login screen.
        tap(row(dl, -1).findViewById(R.id.bbs_like_count_tv));
        assertEquals(LoginActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readAndReply() throws Exception {
        // As user 2, row 1 opens with its one seeded reply, which is user 1's, so its delete
        // button is hidden.
        BbsIndexActivity f = forum(2);
        BbsDetailActivity d = detail(f, 1, 1);
        assertEquals("详情", title(d));
        ListView lv = list(d);
        View r = row(lv, 0);
        assertEquals("K淘演示", text(r, R.id.comment_user_nickname_tv));
        assertEquals("沙发", text(r, R.id.comment_position_tv));
        assertEquals("算我一个", text(r, R.id.comment_content_tv));
        assertEquals(View.GONE, r.findViewById(R.id.comment_delete_tv).getVisibility());
        EditText input = (EditText) d.findViewById(R.id.reply_content_et);
        assertEquals("回复楼主", input.getHint().toString());
        ShadowToast.reset();
        click(d, R.id.reply_send_btn);
        // An empty reply is refused with a toast.
        waitForToast("回复内容不符合要求");

        input.setText("我也去");
        ShadowToast.reset();
        click(d, R.id.reply_send_btn);
        waitForToast("回复成功");
        // The new reply goes first in the list, and the header count reads 2.
        assertEquals("我也去", text(row(lv, 0), R.id.comment_content_tv));
        assertEquals("2", text(row(lv, -1), R.id.bbs_comment_count_tv));

        // answer the seeded reply, now the second row
        tap(row(lv, 1).findViewById(R.id.comment_reply_tv));
        // The hint names the floor being answered, and it returns to "回复楼主" once the reply is
        // sent.
        assertEquals("回复2楼", input.getHint().toString());
        input.setText("好");
        ShadowToast.reset();
        click(d, R.id.reply_send_btn);
        waitForToast("回复成功");
        assertEquals("回复楼主", input.getHint().toString());
        assertEquals("@K淘演示:算我一个", text(row(lv, 0), R.id.comment_reply_content_tv));
        assertEquals("2", text(row(lv, -1), R.id.bbs_comment_count_tv));
        // The table holds the seeded reply and the two sent ones.
        assertEquals(3, rows("replies").size());

        // back in the list, the row shows the new count
        back(f, d);
        // Once the detail result is handed back, the list row shows the new count.
        assertEquals("2", text(row(list(f), 1), R.id.bbs_comment_count_tv));
    }

    @Test
    public void repliesPageOnAfterOneDeletedAndOnePosted() throws Exception {
        // 38 replies plus the seeded one make 39 on that post, so the detail's first page shows
        // 20.
        for (int i = 1; i <= 38; i++) assertEquals(200, api(1, "topicPartakeReply", "id", "1", "content", "楼" + i).getInt("code"));
        BbsIndexActivity f = forum(1);
        BbsDetailActivity d = detail(f, 1, 20);
        ListView lv = list(d);
        tap(row(lv, 0).findViewById(R.id.comment_delete_tv));
        ShadowToast.reset();
        confirm("确认删除该回复?");
        waitForToast("删除成功");
        type(d, R.id.reply_content_et, "我也去");
        ShadowToast.reset();
        click(d, R.id.reply_send_btn);
        waitForToast("回复成功");
        // Deleting one reply and posting one keeps 20 rows.
        assertEquals(20, count(lv));

        // the next pages bring each of the other replies once, 楼20 (moved up by the delete) too
        scrollToEnd(lv);
        waitFor(() -> count(lv) == 21);
        assertEquals("楼20", text(row(lv, 20), R.id.comment_content_tv));
        scrollToEnd(lv);
        // 38 + 1 posted - 1 deleted leaves 39 replies, and all of them end up in the list with no
        // repeats.
        waitFor(() -> count(lv) == 39);
        assertEquals("我也去", text(row(lv, 0), R.id.comment_content_tv));
        assertEquals("楼38", text(row(lv, 38), R.id.comment_content_tv));
    }

    @Test
    public void deleteReplyDeletePostAndReport() throws Exception {
        BbsIndexActivity f = forum(1);
        BbsDetailActivity d = detail(f, 1, 1);
        ListView lv = list(d);
        // Row 1 isn't user 1's post, so the header offers a report.
        assertEquals("举报", text(d.getWindow().getDecorView(), R.id.navi_right_txt));
        click(d, R.id.navi_right_layout);
        ShadowToast.reset();
        confirm("确认举报该帖子?");
        waitForToast("举报成功");
        assertEquals(1, rows("reports").size());

        tap(row(lv, 0).findViewById(R.id.comment_delete_tv));
        ShadowToast.reset();
        confirm("确认删除该回复?");
        waitForToast("删除成功");
        // Deleting the only reply empties the list, sets the header count to 0 and removes the row
        // from the table.
        assertEquals(0, count(lv));
        assertEquals("0", text(row(lv, -1), R.id.bbs_comment_count_tv));
        assertTrue(rows("replies").isEmpty());

        BbsDetailActivity mine = detail(f, 0, 0);
        // Row 0 is user 1's own post, so the header offers a delete.
        assertEquals("删除", text(mine.getWindow().getDecorView(), R.id.navi_right_txt));
        click(mine, R.id.navi_right_layout);
        ShadowToast.reset();
        confirm("确认删除该帖子?");
        waitForToast("删除成功");
        // Deleting the post sets result code 200; once that result is handed back, the list
        // reloads with one row.
        assertEquals(200, shadowOf(mine).getResultCode());
        back(f, mine);
        waitFor(() -> count(list(f)) == 1);
        assertEquals(1, rows("partakes").size());
    }

    /** A screen that notes the push target it is asked to open. */
    public static class Front extends AboutActivity {
        /**
         * The target stays null until a push target is asked for, which is the change the test
         * polls for.
         */
        JSONObject target;

        @Override
        public void openPushTargetAitivity(boolean fromSplash, JSONObject data) {
            target = data;
            super.openPushTargetAitivity(fromSplash, data);
        }
    }

    @Test
    public void pushReachesTheScreenInFront() throws Exception {
        // MainActivity is paused behind Front, so the alert must use Front as its context.
        ActivityController<MainActivity> behind = Robolectric.buildActivity(MainActivity.class).setup();
        behind.pause();
        Front front = open(Front.class);
        // The category and extras are those the JPush receiver reads; a received message shows an
        // alert with its text.
        Intent msg = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory("com.daltarex")
                .putExtra(JPushInterface.EXTRA_MESSAGE, "周末半价").putExtra(JPushInterface.EXTRA_EXTRA, "{\"actionType\":1}");
        app.sendBroadcast(msg);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("周末半价", shadowOf(alert).getMessage().toString());
        assertEquals(front, ((ContextWrapper) alert.getContext()).getBaseContext());
        assertEquals("确定", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // an opened notification goes to the screen's push target (which opens nothing more here)
        ShadowAlertDialog.reset();
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory("com.daltarex")
                .putExtra(JPushInterface.EXTRA_ALERT, "新活动").putExtra(JPushInterface.EXTRA_EXTRA, "{\"actionType\":2,\"actionParam\":\"5\"}"));
        // An opened notification hands its extras, with the alert text added under "alert", to the
        // front screen's push target and shows no dialog.
        waitFor(() -> front.target != null);
        assertEquals("5", front.target.getString("actionParam"));
        assertEquals("新活动", front.target.getString("alert"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // with no screen in front the message is dropped
        Robolectric.buildActivity(AboutActivity.class).setup().pause();
        app.sendBroadcast(msg);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialogs were reset earlier, so a null latest alert means this broadcast showed none.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
