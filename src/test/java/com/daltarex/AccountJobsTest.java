/*
 * Runs the account screens under Robolectric against the server supplied by AppTestBase. Each test
 * opens screens, types and clicks, and waits for the expected toast. It then checks both the views
 * and the server's users table, which holds MD5 passwords. The fixture account 1 has the mobile
 * 13800000000 and the password 123456, and the mobile 13900000000 belongs to account 2. SMS codes
 * are read back from SMSSDK.lastCode rather than typed blind.
 */
package com.daltarex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.utils.MD5Helper;
import com.android.widgets.wheel.WheelView;
import com.daltarex.activity.MainActivity;
import com.daltarex.activity.other.AboutActivity;
import com.daltarex.activity.other.SetActivity;
import com.daltarex.activity.user.ChangePwdActivity;
import com.daltarex.activity.user.ForgotPwdActivity;
import com.daltarex.activity.user.ForgotRestPwdActivity;
import com.daltarex.activity.user.LoginActivity;
import com.daltarex.activity.user.RegActivity;
import com.daltarex.activity.user.RegFillActivity;
import com.daltarex.activity.user.UserInfoActivity;
import com.jaiky.imagespickers.ImageSelectorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import cn.jpush.sms.SMSSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs J01-J09: log in, register, fill in the profile, passwords, edit profile, log out, cache, About. */
public class AccountJobsTest extends AppTestBase {
    /**
     * Stored passwords are this digest, so the checks compare md5(plain) with the "password"
     * column.
     */
    private static String md5(String s) {
        return new MD5Helper().getMD5ofStr(s);
    }

    /** Clicks and waits for the toast (a toast shown before is cleared first). */
    private static void clickToast(Activity a, int id, String toast) throws Exception {
        // Without the reset, a repeated text such as 请输入手机号 in j02, raised by the fetch click and
        // then by the submit click, would match the earlier toast.
        ShadowToast.reset();
        click(a, id);
        waitForToast(toast);
    }

    private JSONObject user(long id) {
        synchronized (server) {
            return server.table("users").get(id);
        }
    }

    private JSONObject userByMobile(String mobile) {
        synchronized (server) {
            // Scans every user for the mobile. A null result is how j02 proves that a wrong code
            // created no account.
            for (JSONObject u : server.table("users").values()) {
                if (u.optString("mobile").equals(mobile)) return u;
            }
        }
        return null;
    }

    /** The login gate: the "my" tab while logged out. */
    private LoginActivity loginGate() throws Exception {
        MainActivity main = open(MainActivity.class);
        click(main, R.id.radio_btn3);
        // The login screen is whatever MainActivity started when the tab was tapped.
        return openNext(main);
    }

    /** Logged-in main screen, "my" tab, then the header into the profile screen. */
    private UserInfoActivity userInfo(MainActivity main) throws Exception {
        click(main, R.id.radio_btn3);
        click(main, R.id.user_info_layout);
        return openNext(main);
    }

    /** Fetches the SMS code for the typed mobile and types it into the code field. */
    private static void fetchCode(Activity a, int fetchBtn, int mobileEt, int codeEt) throws Exception {
        clickToast(a, fetchBtn, "验证码已发送,请注意查收");
        // The code comes from the mobile currently in the field, so the field must already hold
        // the mobile.
        type(a, codeEt, SMSSDK.lastCode(((EditText) a.findViewById(mobileEt)).getText().toString()));
    }

    /** Taps the avatar row, ticks the one picture in the stand-in picker, confirms, hands the result back. */
    private static void pickAvatar(Activity from, int avatarLayout) throws Exception {
        putPictures("me.png");
        click(from, avatarLayout);
        ShadowActivity.IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
        // The picker's result is delivered back with this same request, so the code must match
        // what the opener expects.
        assertEquals(1002, req.requestCode);
        ImageSelectorActivity picker = Robolectric.buildActivity(ImageSelectorActivity.class, req.intent).setup().get();
        // The picker's views are reached by position: the root's child 1 is the photo list, and
        // child 0's child 1 is the confirm button. A layout change breaks these casts.
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup list = (ViewGroup) root.getChildAt(1);
        // The list fills after setup, so the loop waits for rows before ticking.
        waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's child 1 is a CheckBox whose text is the file name.
            CheckBox box = (CheckBox) ((ViewGroup) list.getChildAt(i)).getChildAt(1);
            if (box.getText().toString().equals("me.png")) box.performClick();
        }
        tap(((Button) ((ViewGroup) root.getChildAt(0)).getChildAt(1)));
        // Delivers the picker's result code and intent to the opener's onActivityResult.
        shadowOf(from).receiveResult(req.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole file; the callers compare its length with PNG.length to confirm that
            // the upload stored the picture.
            return in.readAllBytes();
        }
    }

    @Test
    public void j01LogIn() throws Exception {
        LoginActivity login = loginGate();
        // The missing mobile and the missing password each get their own toast, in that order,
        // before any request.
        clickToast(login, R.id.login_submit_btn, "请输入手机号");
        type(login, R.id.login_mobile_et, "13800000000");
        clickToast(login, R.id.login_submit_btn, "请输入密码");
        type(login, R.id.login_password_et, "654321");
        // A wrong password leaves the app logged out.
        clickToast(login, R.id.login_submit_btn, "手机号或密码错误");
        assertFalse(app.isLogin());

        type(login, R.id.login_password_et, "123456");
        clickToast(login, R.id.login_submit_btn, "登录成功");
        assertEquals(1, app.getUserInfo().optLong("id"));
        assertTrue(login.isFinishing());
        // A successful login both finishes the login screen and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // the next login screen offers the mobile last used
        assertEquals("13800000000", text(open(LoginActivity.class).getWindow().getDecorView(), R.id.login_mobile_et));
    }

    @Test
    public void j02RegisterWithSmsCode() throws Exception {
        LoginActivity login = loginGate();
        click(login, R.id.login_go_reg_btn);
        RegActivity reg = openNext(login);
        clickToast(reg, R.id.reg_fetch_valid_code_btn, "请输入手机号");
        // Submit checks the mobile first, the password next and the code last.
        clickToast(reg, R.id.reg_submit_btn, "请输入手机号");
        type(reg, R.id.reg_mobile_et, "13600000000");
        clickToast(reg, R.id.reg_submit_btn, "请输入密码");
        type(reg, R.id.reg_password_et, "abc123");
        type(reg, R.id.reg_inviter_mobile_et, "13800000000");
        clickToast(reg, R.id.reg_submit_btn, "请输入验证码");
        fetchCode(reg, R.id.reg_fetch_valid_code_btn, R.id.reg_mobile_et, R.id.reg_valid_code_et);
        Button fetch = (Button) reg.findViewById(R.id.reg_fetch_valid_code_btn);
        // After a fetch, the button shows a seconds countdown and stays disabled while it runs.
        waitFor(() -> "49s".equals(fetch.getText().toString()));
        assertFalse(fetch.isEnabled());

        String code = SMSSDK.lastCode("13600000000");
        // Types a code guaranteed to differ from the real one: 1111 when the real code is 0000,
        // and 0000 otherwise.
        type(reg, R.id.reg_valid_code_et, code.equals("0000") ? "1111" : "0000");
        clickToast(reg, R.id.reg_submit_btn, "验证码输入错误");
        assertEquals(null, userByMobile("13600000000"));

        type(reg, R.id.reg_valid_code_et, code);
        click(reg, R.id.reg_submit_btn);
        waitFor(reg::isFinishing);
        // A successful registration logs the new user in and moves on to the profile form.
        assertEquals(RegFillActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        JSONObject u = userByMobile("13600000000");
        assertEquals(md5("abc123"), u.optString("password"));
        assertEquals("13800000000", u.optString("inviterMobile"));
        assertEquals(u.optLong("id"), app.getUserInfo().optLong("id"));
    }

    @Test
    public void j02MobileTakenTwiceIsRefused() throws Exception {
        RegActivity reg = open(RegActivity.class);
        type(reg, R.id.reg_mobile_et, "13900000000");
        type(reg, R.id.reg_password_et, "abc123");
        fetchCode(reg, R.id.reg_fetch_valid_code_btn, R.id.reg_mobile_et, R.id.reg_valid_code_et);
        // 13900000000 already belongs to account 2, so the server refuses the registration even
        // with a valid code.
        clickToast(reg, R.id.reg_submit_btn, "该手机号已注册");
        assertFalse(app.isLogin());
        // Account 2's password is unchanged by the refused attempt.
        assertEquals(md5("123456"), user(2).optString("password"));
    }

    @Test
    public void j03FillInTheNewProfile() throws Exception {
        loginAs(3);
        RegFillActivity fill = open(RegFillActivity.class);
        // Submit checks the avatar, the nickname and the birthday in that order.
        clickToast(fill, R.id.reg_profile_submit_btn, "请选择头像");
        pickAvatar(fill, R.id.reg_user_avatar_layout);
        clickToast(fill, R.id.reg_profile_submit_btn, "请输入昵称");
        type(fill, R.id.reg_user_nickname_et, "小张");
        clickToast(fill, R.id.reg_profile_submit_btn, "请选择生日");
        click(fill, R.id.reg_user_birthday_txt);
        // Finishing the popup without turning any wheel accepts its default date.
        tap(popup().getContentView().findViewById(R.id.finish_btn));
        assertEquals("1995-01-01", text(fill.getWindow().getDecorView(), R.id.reg_user_birthday_txt));
        click(fill, R.id.reg_user_gender_female_txt);

        // an upload that cannot reach the server is reported and saves nothing
        String host = System.getProperty("ktao.host"), before = user(3).optString("avatar");
        System.setProperty("ktao.host", "http://127.0.0.1:1/");
        // Port 1 is unreachable, so the upload fails with code -1 and the form saves nothing.
        clickToast(fill, R.id.reg_profile_submit_btn, "上传图片出错: -1");
        // The host is restored before the real submit, so the avatar url below begins with it.
        System.setProperty("ktao.host", host);
        assertEquals(before, user(3).optString("avatar"));

        click(fill, R.id.reg_profile_submit_btn);
        waitFor(fill::isFinishing);
        JSONObject u = user(3);
        assertEquals("小张", u.optString("nickname"));
        // Choosing female is stored as gender 0.
        assertEquals(0, u.optInt("gender"));
        assertEquals("1995-01-01", u.optString("birthday"));
        // The uploaded file is named after the user id, here 3.
        assertTrue(u.optString("avatar"), u.optString("avatar").startsWith(host + "files/3_"));
        assertEquals(PNG.length, get(u.optString("avatar")).length);
        assertEquals("小张", app.getUserInfo().optString("nickname"));
        assertEquals(MainActivity.class.getName(), shadowOf(fill).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j04ResetAForgottenPassword() throws Exception {
        LoginActivity login = loginGate();
        type(login, R.id.login_mobile_et, "13900000000");
        click(login, R.id.login_forgot_pwd_btn);
        ForgotPwdActivity forgot = openNext(login);
        // The mobile typed on the login screen is carried into the forgot-password form.
        assertEquals("13900000000", text(forgot.getWindow().getDecorView(), R.id.forgot_pwd_mobile_et));
        // With a mobile but no code, the code check fails first; with a code but no mobile, the
        // mobile check does.
        clickToast(forgot, R.id.forgot_pwd_submit_btn, "请输入验证码");
        type(forgot, R.id.forgot_pwd_mobile_et, "");
        type(forgot, R.id.forgot_pwd_valid_code_et, "1234");
        clickToast(forgot, R.id.forgot_pwd_submit_btn, "请输入手机号");
        type(forgot, R.id.forgot_pwd_mobile_et, "13900000000");
        fetchCode(forgot, R.id.forgot_pwd_fetch_valid_code_btn, R.id.forgot_pwd_mobile_et, R.id.forgot_pwd_valid_code_et);
        String code = SMSSDK.lastCode("13900000000");
        type(forgot, R.id.forgot_pwd_valid_code_et, code.equals("0000") ? "1111" : "0000");
        clickToast(forgot, R.id.forgot_pwd_submit_btn, "验证码输入错误");
        type(forgot, R.id.forgot_pwd_valid_code_et, code);
        click(forgot, R.id.forgot_pwd_submit_btn);
        waitFor(forgot::isFinishing);

        // The reset screen is started by the forgot screen after the code is verified.
        ForgotRestPwdActivity reset = openNext(forgot);
        clickToast(reset, R.id.pwd_set_new_submit_btn, "请输入新密码");
        type(reset, R.id.pwd_set_new_et, "newpw1");
        clickToast(reset, R.id.pwd_set_new_submit_btn, "请再次输入新密码");
        type(reset, R.id.pwd_set_new_confrim_et, "newpw2");
        clickToast(reset, R.id.pwd_set_new_submit_btn, "两次密码输入不一致");
        type(reset, R.id.pwd_set_new_confrim_et, "newpw1");
        clickToast(reset, R.id.pwd_set_new_submit_btn, "密码重置成功,请重新登录");
        assertTrue(reset.isFinishing());
        assertEquals(md5("newpw1"), user(2).optString("password"));
        // Only account 2 is changed; account 1 keeps its password.
        assertEquals(md5("123456"), user(1).optString("password"));
        // the login screen beneath takes the new password
        type(login, R.id.login_password_et, "newpw1");
        // The login screen underneath still holds the mobile 13900000000 and now accepts the new
        // password.
        clickToast(login, R.id.login_submit_btn, "登录成功");
    }

    @Test
    public void codeCountdownStopsWithTheScreen() throws Exception {
        ActivityController<ForgotPwdActivity> screen = Robolectric.buildActivity(ForgotPwdActivity.class).setup();
        type(screen.get(), R.id.forgot_pwd_mobile_et, "13900000000");
        clickToast(screen.get(), R.id.forgot_pwd_fetch_valid_code_btn, "验证码已发送,请注意查收");
        Button fetch = (Button) screen.get().findViewById(R.id.forgot_pwd_fetch_valid_code_btn);
        waitFor(() -> "49s".equals(fetch.getText().toString()));
        // Stops the screen mid-countdown.
        screen.pause().stop().destroy();
        String shown = fetch.getText().toString();
        // past the next tick, due a second after the last one
        long later = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > later);
        // An unchanged text after a missed tick shows that the countdown ended with the screen.
        assertEquals(shown, fetch.getText().toString());
    }

    @Test
    public void j04UnregisteredMobileIsRefused() throws Exception {
        // The mobile comes straight from the "mobile" extra, skipping the code step; 13500000000
        // has no account.
        Intent intent = new Intent(app, ForgotRestPwdActivity.class).putExtra("mobile", "13500000000");
        ForgotRestPwdActivity reset = Robolectric.buildActivity(ForgotRestPwdActivity.class, intent).setup().get();
        type(reset, R.id.pwd_set_new_et, "newpw1");
        type(reset, R.id.pwd_set_new_confrim_et, "newpw1");
        clickToast(reset, R.id.pwd_set_new_submit_btn, "该手机号未注册");
        // The screen stays open after the refusal.
        assertFalse(reset.isFinishing());
    }

    @Test
    public void j05ChangePassword() throws Exception {
        loginAs(1);
        MainActivity main = open(MainActivity.class);
        UserInfoActivity info = userInfo(main);
        click(info, R.id.user_modify_pwd_txt);
        ChangePwdActivity change = openNext(info);
        assertEquals("修改密码", text(change.getWindow().getDecorView(), R.id.navi_title_txt));
        clickToast(change, R.id.pwd_change_submit_btn, "请输入旧密码");
        type(change, R.id.pwd_old_et, "111111");
        clickToast(change, R.id.pwd_change_submit_btn, "请输入新密码");
        type(change, R.id.pwd_new_et, "222222");
        clickToast(change, R.id.pwd_change_submit_btn, "请输入确认密码");
        type(change, R.id.pwd_confrim_et, "333333");
        // Confirmation is compared locally before the old password is checked by the server.
        clickToast(change, R.id.pwd_change_submit_btn, "确认密码和新密码不一致");
        type(change, R.id.pwd_confrim_et, "222222");
        clickToast(change, R.id.pwd_change_submit_btn, "旧密码错误");
        // A wrong old password leaves the stored digest as it was.
        assertEquals(md5("123456"), user(1).optString("password"));

        type(change, R.id.pwd_old_et, "123456");
        clickToast(change, R.id.pwd_change_submit_btn, "修改成功");
        assertTrue(change.isFinishing());
        assertEquals(md5("222222"), user(1).optString("password"));
    }

    @Test
    public void j06EditMyProfile() throws Exception {
        loginAs(1);
        MainActivity main = open(MainActivity.class);
        UserInfoActivity info = userInfo(main);
        View screen = info.getWindow().getDecorView();
        assertEquals("13800000000", text(screen, R.id.user_mobile_txt));
        assertEquals("男", text(screen, R.id.user_gender_txt));

        click(info, R.id.user_nickname_layout);
        Dialog input = ShadowDialog.getLatestDialog();
        // The dialog opens prefilled with the current nickname.
        assertEquals("K淘演示", text(input.getWindow().getDecorView(), R.id.input_et));
        ((EditText) input.findViewById(R.id.input_et)).setText("新昵称");
        tap(input.findViewById(R.id.ok_txt));
        assertEquals("新昵称", text(screen, R.id.user_nickname_txt));
        // The screen updates at once, while the server save arrives later, hence the wait.
        waitFor(() -> "新昵称".equals(user(1).optString("nickname")));

        click(info, R.id.user_gender_layout);
        // Item 1 of the gender choice is 女, which is stored as gender 0.
        pick("请选择性别", 1);
        assertEquals("女", text(screen, R.id.user_gender_txt));
        waitFor(() -> user(1).optInt("gender") == 0);

        click(info, R.id.user_birthday_layout);
        // The year wheel starts at 1900, so item 100 is 2000. Month item 1 is February and day
        // item 28 is the 29th, which gives the leap day 2000-02-29.
        View date = popup().getContentView();
        ((WheelView) date.findViewById(R.id.year)).setCurrentItem(2000 - 1900);
        ((WheelView) date.findViewById(R.id.month)).setCurrentItem(1);
        ((WheelView) date.findViewById(R.id.day)).setCurrentItem(28);
        // Turning the wheels alone does not change the shown date; only the finish button applies
        // it.
        assertEquals("1995-01-01", text(screen, R.id.user_birthday_txt));
        tap(date.findViewById(R.id.finish_btn));
        assertEquals("2000-02-29", text(screen, R.id.user_birthday_txt));
        waitFor(() -> "2000-02-29".equals(user(1).optString("birthday")));

        pickAvatar(info, R.id.user_avatar_layout);
        waitFor(() -> user(1).optString("avatar").contains("/files/1_"));
        assertEquals(PNG.length, get(user(1).optString("avatar")).length);
        // The app's cached user info later picks up the new avatar url.
        waitFor(() -> app.getUserInfo().optString("avatar").equals(user(1).optString("avatar")));

        // result 200 redraws the "my" header
        assertEquals(200, shadowOf(info).getResultCode());
        // Feeding the profile screen's result 200 to MainActivity makes it redraw the header with
        // the new nickname.
        shadowOf(main).receiveResult(info.getIntent(), 200, null);
        assertEquals("新昵称", text(main.getWindow().getDecorView(), R.id.user_nickname_txt));
    }

    @Test
    public void j07LogOut() throws Exception {
        loginAs(1);
        MainActivity main = open(MainActivity.class);
        click(main, R.id.radio_btn3);
        click(main, R.id.navi_set_btn);
        SetActivity set = openNext(main);
        assertEquals("设置", text(set.getWindow().getDecorView(), R.id.navi_title_txt));
        click(set, R.id.logout_btn);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("确定要退出登录当前账号吗？", text(alert.getWindow().getDecorView(), R.id.content_txt));
        // Cancel only closes the alert; the session stays.
        tap(alert.findViewById(R.id.cancel_btn));
        waitFor(() -> !alert.isShowing());
        assertTrue(app.isLogin());

        click(set, R.id.logout_btn);
        Dialog again = ShadowDialog.getLatestDialog();
        tap(again.findViewById(R.id.confirm_btn));
        waitFor(set::isFinishing);
        assertFalse(app.isLogin());
        // Logging out empties the saved last-login entry.
        assertEquals("", app.getSp("SP_LAST_LOGIN_USER_INFO", ""));
        MainActivity next = openNext(set);
        click(next, R.id.radio_btn2);
        // A tab that needs an account now starts the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j08ClearTheImageCache() throws Exception {
        SetActivity set = open(SetActivity.class);
        ShadowToast.reset();
        click(set, R.id.clear_cache_txt);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // No toast appears right after the click; it comes only after the main looper advances.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitForToast("清除成功");
        // The progress dialog is dismissed along with the toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void j09About() throws Exception {
        SetActivity set = open(SetActivity.class);
        click(set, R.id.about_txt);
        AboutActivity about = openNext(set);
        assertEquals("关于K淘", text(about.getWindow().getDecorView(), R.id.navi_title_txt));
        // The back image finishes the About screen.
        click(about, R.id.navi_left_img);
        assertTrue(about.isFinishing());
    }
}
