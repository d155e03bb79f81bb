/*
 * Robolectric tests for the messages tab and the friend flows: unread request mark, user search
 * and friend requests, contacts lookup with SMS invites, accepting and deleting requests, the
 * friends list with chat, and swipe deletes after scrolling. Tests act through the screens and
 * check the server tables through `rows`, `friends` and `nickname`, which read under the `server`
 * lock. `Contacts` plays the phone's contacts provider once a test registers it under the
 * "com.android.contacts" authority. Its static `people` is set by the test before each lookup.
 */
package com.daltarex;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.daltarex.activity.MainActivity;
import com.daltarex.activity.buddy.BuddyApplyListActivity;
import com.daltarex.activity.buddy.BuddyListActivity;
import com.daltarex.activity.buddy.UserAddListActivity;
import com.daltarex.activity.buddy.UserSearchActivity;
import com.daltarex.activity.chat.ChatActivity;
import com.hyphenate.chat.EMClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages tab and friends J27-J35: the tab, search and apply, contacts and invite, requests, friends, chat. */
public class SocialJobsTest extends AppTestBase {

    /** The phone's contacts, answering the two queries the search screen makes: {name, number} per contact. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so the test can change the contacts after the provider is registered. Each entry
         * is {name, number}, and the contact with index i has `_id` i+1.
         */
        static String[][] people = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The contacts query returns one row per entry with a 1-based `_id`. Any other URI is
            // taken as the phone-number query for one contact.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "photo_uri"});
                for (int i = 0; i < people.length; i++) c.addRow(new Object[]{i + 1, people[i][0], null});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            // All non-digits are stripped from `selection`, and the remaining digits are read as
            // the `_id`. Example: "contact_id = 2" gives 2, so people[1][1] is returned. This
            // works only while the id is the selection's only digits; a null selection throws.
            c.addRow(new Object[]{people[Integer.parseInt(selection.replaceAll("\\D", "")) - 1][1]});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private List<JSONObject> rows(String table, java.util.function.Predicate<JSONObject> where) {
        // Collects under the `server` lock so the scan cannot run while a request changes the
        // table.
        synchronized (server) {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject o : server.table(table).values()) if (where.test(o)) l.add(o);
            return l;
        }
    }

    private boolean friends(long a, long b) {
        // Checks one direction only. Callers test both pairs to prove a mutual friendship.
        return !rows("friends", o -> o.optLong("userId") == a && o.optLong("friendId") == b).isEmpty();
    }

    /** Row i of a list as its adapter draws it (headers skipped). */
    private static View row(ListView lv, int i) {
        // Builds a fresh row view from the adapter (no recycled view), so what is read or tapped
        // is what the adapter draws for that position, whether or not it is laid out.
        return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
    }

    private static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    /** Types a keyword and presses the keyboard's search action. */
    private static void search(UserSearchActivity s, String keyword) {
        EditText et = (EditText) s.findViewById(R.id.user_search_et);
        et.setText(keyword);
        // Fires the editor action as the keyboard's search key would, which triggers the screen's
        // search.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static <T extends Activity> T next(Activity from) throws Exception {
        // The next screen starts only after the server answers, so the test waits for a started
        // intent before `openNext` takes it.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return openNext(from);
    }

    /** The app's start-up fetch of the unread request count (done at start when logged in). */
    private void fetchUnreadCount() {
        // Calls the app's private fetch by reflection, because it normally runs only at app start.
        ReflectionHelpers.callInstanceMethod(app, "tryGetAboutUser", ClassParameter.from(int.class, 12));
    }

    @Test
    public void messagesTabShowsUnreadMarkAndOpensFriendsAndSearch() throws Exception {
        loginAs(1);
        MainActivity main = open(MainActivity.class);
        fetchUnreadCount();
        // Fixture user 1 has one unread request, so the count must reach 1 before the tab shows
        // its mark.
        waitFor(() -> app.gApplyUnreadCount == 1);
        click(main, R.id.radio_btn2);
        View mark = main.findViewById(R.id.msg_apply_unread_tv);
        assertEquals(View.VISIBLE, mark.getVisibility());
        // a later answer (message 101) redraws the mark on the tab
        synchronized (server) {
            server.table("friendApplies").get(1L).put("status", 1);
        }
        fetchUnreadCount();
        waitFor(() -> mark.getVisibility() == View.GONE);

        click(main, R.id.msg_buddy_tv);
        assertEquals(BuddyListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.msg_add_layout);
        UserSearchActivity s = openNext(main);
        assertEquals("添加", text(s.getWindow().getDecorView(), R.id.navi_title_txt));
        // The request count label on the search screen stays hidden, since the only request was
        // answered above.
        assertEquals(View.GONE, s.findViewById(R.id.user_apply_count_tv).getVisibility());
    }

    @Test
    public void searchUserAndApply() throws Exception {
        loginAs(2);
        UserSearchActivity s = open(UserSearchActivity.class);
        search(s, "");
        // An empty keyword must not start the results screen.
        assertNull(shadowOf(s).getNextStartedActivity());
        search(s, "小李");
        UserAddListActivity l = next(s);
        assertEquals("搜索'小李'结果", text(l.getWindow().getDecorView(), R.id.navi_title_txt));
        ListView lv = list(l, R.id.listview);
        assertEquals(1, count(lv));
        View r = row(lv, 0);
        assertEquals("K友小李", text(r, R.id.user_nickname_txt));
        assertEquals("添加", text(r, R.id.user_add_btn));
        tap(r.findViewById(R.id.user_add_btn));
        waitForToast("好友申请已经发出");
        // No remark was typed, so the request is stored with the default "加个好友吧".
        assertEquals(1, rows("friendApplies", o -> o.optLong("userId") == 2 && o.optLong("targetId") == 3
                && "加个好友吧".equals(o.optString("remark"))).size());

        // a friend shows "已添加"; applying to someone who asked me first makes us friends at once
        loginAs(1);
        // Replaces the cached friend list with an empty array. The test then expects the
        // successful apply to reset it to null.
        app.gBuddys = new org.json.JSONArray();
        search(s, "K友");
        UserAddListActivity l2 = next(s);
        ListView lv2 = list(l2, R.id.listview);
        assertEquals(2, count(lv2));
        // Row 0 is an existing friend, shown as a disabled 已添加 button. Row 1 is user 3, who
        // already asked user 1, so applying makes them friends on both sides.
        View wang = row(lv2, 0), li = row(lv2, 1);
        assertEquals("已添加", text(wang, R.id.user_add_btn));
        assertFalse(wang.findViewById(R.id.user_add_btn).isEnabled());
        tap(li.findViewById(R.id.user_add_btn));
        waitFor(() -> "已添加".equals(text(row(lv2, 1), R.id.user_add_btn)));
        assertNull(app.gBuddys);
        assertTrue(friends(1, 3) && friends(3, 1));
    }

    @Test
    public void contactsFindFriendsAndInvite() throws Exception {
        // Registers the provider under the contacts authority so the search screen's queries reach
        // `Contacts`.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        loginAs(1);
        UserSearchActivity s = open(UserSearchActivity.class);
        Contacts.people = new String[][]{{"Me", "13800000000"}};
        click(s, R.id.user_search_from_contacts_tv);
        // Only the user's own number is listed, so no one is left to look up and the screen toasts
        // instead of opening results.
        waitForToast("通讯录没有可查询的好友");

        // Wang's number has spaces yet still matches the registered 13900000000. Me is dropped as
        // the user's own number, which leaves 2 rows.
        Contacts.people = new String[][]{{"Me", "13800000000"}, {"Wang", "139 0000 0000"}, {"Zhao", "13600000000"}};
        click(s, R.id.user_search_from_contacts_tv);
        UserAddListActivity l = next(s);
        assertEquals("通讯录好友", text(l.getWindow().getDecorView(), R.id.navi_title_txt));
        ListView lv = list(l, R.id.listview);
        assertEquals(2, count(lv));
        View wang = row(lv, 0), zhao = row(lv, 1);
        // Registered contacts show the contact name with the nickname in brackets.
        assertEquals("Wang(K友小王)", text(wang, R.id.user_nickname_txt));
        assertEquals("已添加", text(wang, R.id.user_add_btn));
        assertEquals("邀请", text(zhao, R.id.user_add_btn));
        tap(zhao.findViewById(R.id.user_add_btn));
        // Zhao is not registered, so the button sends an SMS invite to that number instead of a
        // friend request.
        Intent sms = shadowOf(l).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13600000000", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("K淘演示邀请你"));
    }

    @Test
    public void acceptAndDeleteRequests() throws Exception {
        loginAs(1);
        fetchUnreadCount();
        // The new-friends count on the search screen reads the app's unread count, so it is
        // fetched first.
        waitFor(() -> app.gApplyUnreadCount == 1);
        UserSearchActivity s = open(UserSearchActivity.class);
        assertEquals(View.VISIBLE, s.findViewById(R.id.user_apply_count_tv).getVisibility());
        click(s, R.id.user_new_buddy_tv);
        BuddyApplyListActivity a = openNext(s);
        assertEquals("新朋友", text(a.getWindow().getDecorView(), R.id.navi_title_txt));
        ListView lv = list(a, R.id.xlistview);
        waitFor(() -> count(lv) == 1);
        View r = row(lv, 0);
        assertEquals("K友小李", text(r, R.id.user_nickname_txt));
        assertEquals("加个好友吧", text(r, R.id.user_remark_txt));
        assertEquals("同意", text(r, R.id.user_add_btn));
        tap(r.findViewById(R.id.user_add_btn));
        // Accepting turns the button into a disabled 已同意 and creates the friendship in both
        // directions.
        waitFor(() -> "已同意".equals(text(row(lv, 0), R.id.user_add_btn)));
        assertFalse(row(lv, 0).findViewById(R.id.user_add_btn).isEnabled());
        assertTrue(friends(1, 3) && friends(3, 1));

        tap(row(lv, 0).findViewById(R.id.ll_menu));
        waitFor(() -> count(lv) == 0);
        // The swipe delete removes the request from the server as well as the row.
        assertTrue(rows("friendApplies", o -> true).isEmpty());
    }

    @Test
    public void friendsListChatAndRemove() throws Exception {
        loginAs(1);
        BuddyListActivity b = open(BuddyListActivity.class);
        assertEquals("好友", text(b.getWindow().getDecorView(), R.id.navi_title_txt));
        ListView lv = list(b, R.id.xlistview);
        waitFor(() -> "K友小王".equals(text(row(lv, 0), R.id.user_nickname_txt)));
        assertEquals(1, count(lv));
        // Loading the friends list also fills the user info cache, keyed by mobile number.
        assertEquals("K友小王", app.getUserInfoCache().optJSONObject("13900000000").optString("nickname"));

        // The item is clicked at list position 1, not 0.
        lv.performItemClick(row(lv, 0), 1, 0);
        ChatActivity c = openNext(b);
        assertEquals("K友小王", text(c.getWindow().getDecorView(), R.id.navi_title_txt));
        click(c, R.id.chat_send_btn);
        ListView msgs = list(c, R.id.chat_listview);
        // Sending with an empty input adds no message.
        assertEquals(0, msgs.getAdapter().getCount());
        ((EditText) c.findViewById(R.id.chat_input_et)).setText("今晚唱歌?");
        click(c, R.id.chat_send_btn);
        assertEquals("我：今晚唱歌?", msgs.getAdapter().getItem(0));
        assertEquals("", text(c.getWindow().getDecorView(), R.id.chat_input_et));
        // The message is stored in the conversation named after the friend's mobile, sent from
        // user 1's mobile.
        assertEquals("13800000000", EMClient.getInstance().chatManager().getConversation("13900000000").getAllMessages().get(0).getFrom());
        // A new chat screen built from the same intent must show the stored history.
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, c.getIntent()).setup().get();
        assertEquals("我：今晚唱歌?", list(again, R.id.chat_listview).getAdapter().getItem(0));

        // Deletes the friend from the list screen that is still open, which removes both
        // friendship rows.
        tap(row(lv, 0).findViewById(R.id.ll_menu));
        waitFor(() -> count(lv) == 0);
        assertFalse(friends(1, 2) || friends(2, 1));
    }

    @Test
    public void swipeMenusRemoveTheRowTheyShowAfterScrolling() throws Exception {
        List<Long> ids = new ArrayList<>();
        // Registers 12 users (mobiles 13600000010 to 13600000021), each asking user 1. With the
        // fixture's request that makes 13.
        for (int i = 10; i < 22; i++) {
            long id = api(0, "reg", "mobile", "136000000" + i, "password", "x", "inviterMobile", "").getJSONObject("payload").getLong("id");
            api(id, "friendApply", "userId", "1", "remark", "你好");
            ids.add(id);
        }
        loginAs(1);
        ListView lv = list(open(BuddyApplyListActivity.class), R.id.xlistview);
        waitFor(() -> count(lv) == 13);
        View r = lastRowAfterScroll(lv, R.id.ll_menu);
        String shown = text(r, R.id.user_nickname_txt);
        tap(r.findViewById(R.id.ll_menu));
        waitFor(() -> count(lv) == 12);
        assertEquals(12, rows("friendApplies", o -> true).size());
        // The deleted request must belong to the nickname on the tapped row, not to whichever row
        // a recycled view held before scrolling.
        assertTrue(shown, rows("friendApplies", o -> shown.equals(nickname(o.optLong("userId")))).isEmpty());

        // the friends' list, the same way
        for (long id : ids) api(1, "friendApply", "userId", String.valueOf(id));
        int n = rows("friends", o -> o.optLong("userId") == 1).size();
        ListView fl = list(open(BuddyListActivity.class), R.id.xlistview);
        waitFor(() -> count(fl) == n);
        View f = lastRowAfterScroll(fl, R.id.ll_menu);
        String friend = text(f, R.id.user_nickname_txt);
        tap(f.findViewById(R.id.ll_menu));
        waitFor(() -> count(fl) == n - 1);
        assertEquals(n - 1, rows("friends", o -> o.optLong("userId") == 1).size());
        // The removed friendship must be the one whose nickname was shown on the row whose menu
        // was tapped.
        assertTrue(friend, rows("friends", o -> friend.equals(nickname(o.optLong("friendId")))).isEmpty());
    }

    private String nickname(long userId) {
        // Reads under the `server` lock; a missing user id would throw a `NullPointerException` at
        // `optString`.
        synchronized (server) {
            return server.table("users").get(userId).optString("nickname");
        }
    }
}
