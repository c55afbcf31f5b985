/*
 * Drives the login, register and forgot-password screens through their views in Robolectric,
 * against the test server whose request log server.log the tests read. openFromLogin clicks a link
 * on a fresh login screen and builds the screen from the intent it recorded; fillCodeForm types a
 * phone, requests a code and types the code the server logged for that phone and type; register
 * completes a registration and returns the final toast. Tests check toasts, QSYS state and the
 * started activity, compare server.log line counts to prove that client-side checks stop before
 * any request, and scan the system log for typed secrets.
 */
package com.peltavan.mhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.material.bottomnavigation.BottomNavigationView;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /** Opens the screen that the login screen's link starts. */
    private static <T extends android.app.Activity> T openFromLogin(int linkId, Class<T> screen) {
        // setup() runs create, start and resume, so onCreate has wired the listeners before the
        // click.
        ActivityLogin loginScreen = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        loginScreen.findViewById(linkId).performClick();
        // Robolectric records started activities instead of opening them; this pops the latest
        // intent, and the assertion checks it targets the expected screen.
        Intent next = shadowOf(loginScreen).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Building from the recorded intent gives the new screen the same extras the app sent.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void fillCodeForm(android.app.Activity screen, String phone, String type, String pwd, String pwd2) {
        type(screen, R.id.et_phonenumber, phone);
        // The code request must come first: smsCode reads the last server.log line for this phone
        // and type, which exists only after the request.
        screen.findViewById(R.id.btn_get_veryfycode).performClick();
        type(screen, R.id.et_verifycode, smsCode(phone, type));
        type(screen, R.id.et_newpassword, pwd);
        type(screen, R.id.et_newpasswordcheck, pwd2);
    }

    /** The system log holds none of the passwords or SMS codes typed in. */
    private static void assertLogHoldsNone(String... secrets) {
        // ShadowLog holds every Log call of the test; each message is checked against each secret
        // and given as the failure text.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            for (String secret : secrets) {
                assertFalse(item.msg, item.msg.contains(secret));
            }
        }
    }

    private static String register(String phone, String password) {
        ActivityRegister screen = openFromLogin(R.id.tv_register, ActivityRegister.class);
        fillCodeForm(screen, phone, "REGISTER", password, password);
        ((CheckBox) screen.findViewById(R.id.cb_acceptagreement)).setChecked(true);
        screen.findViewById(R.id.btn_nextafterverify).performClick();
        // Runs tasks posted to the main looper, so the toast and finish() happen before the
        // checks.
        idle();
        assertTrue(screen.isFinishing());
        // Callers compare this toast with the success text, since a failure toast would also leave
        // a text here.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registerThenLogInWithPassword() {
        String phone = newPhone();
        assertEquals("注册成功，去登录", register(phone, "secret1"));
        // Registration leaves the phone in UIUserName, which ActivityLogin.onResume puts back in
        // the phone field.
        assertEquals(phone, QSYS.UIUserName);

        ActivityTabbar tabbar = login(phone, "secret1");
        assertEquals(phone, QSYS.LoginUserName);
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentTabbarHealth);
        assertEquals(R.id.navigation_health, ((BottomNavigationView) tabbar.findViewById(R.id.nav_view)).getSelectedItemId());
        assertEquals(phone, QSYS.CurrentLoginUser.ACCOUNT_NAME);
        assertNotNull(QSYS.SYS_Configs);
        assertEquals(1, QSYS.numberOfUnreadMessage);
        assertNotNull(startedService(ServiceAfterLogin.class));
        // waitFor polls up to 600 times with 50 ms sleeps, about 30 seconds, before failing.
        waitFor("the MQTT client to connect to the broker", AppTestBase::mqttConnected);
    }

    @Test
    public void registerRefusesDifferentPasswordsBeforeAnyRequest() {
        String phone = newPhone();
        ActivityRegister screen = openFromLogin(R.id.tv_register, ActivityRegister.class);
        fillCodeForm(screen, phone, "REGISTER", "secret1", "secret2");
        ((CheckBox) screen.findViewById(R.id.cb_acceptagreement)).setChecked(true);
        // Counted just before the click: an equal count afterwards shows the mismatch was caught
        // without contacting the server.
        int requests = stateLines("server.log").size();
        screen.findViewById(R.id.btn_nextafterverify).performClick();
        idle();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, stateLines("server.log").size());
    }

    @Test
    public void registerWithAWrongCodeShowsTheServersMessage() {
        ActivityRegister screen = openFromLogin(R.id.tv_register, ActivityRegister.class);
        String phone = newPhone();
        fillCodeForm(screen, phone, "REGISTER", "secret1", "secret1");
        // Overwrites the real code with one that surely differs: 111111 if the real code is
        // 000000, otherwise 000000.
        type(screen, R.id.et_verifycode, smsCode(phone, "REGISTER").equals("000000") ? "111111" : "000000");
        ((CheckBox) screen.findViewById(R.id.cb_acceptagreement)).setChecked(true);
        screen.findViewById(R.id.btn_nextafterverify).performClick();
        idle();
        assertEquals("注册失败验证码错误", ShadowToast.getTextOfLatestToast());
        // The screen stays open so the user can correct the code.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        ActivityLogin screen = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        type(screen, R.id.et_phonenumber, DEMO_PHONE);
        type(screen, R.id.et_password, "wrong-password");
        screen.findViewById(R.id.btn_login).performClick();
        // No idle() is needed because login() sends the request and shows the toast within the
        // click.
        assertEquals("登录失败:用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // login() returns on the error before assigning LoginUserName, so it stays null.
        assertNull(QSYS.LoginUserName);
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() {
        ActivityLogin screen = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        type(screen, R.id.et_phonenumber, DEMO_PHONE);
        // The password field is left empty, so the click must be refused on the client.
        int requests = stateLines("server.log").size();
        screen.findViewById(R.id.btn_login).performClick();
        assertEquals("手机号和密码不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, stateLines("server.log").size());
    }

    @Test
    public void logInWithSmsCode() {
        ActivityLogin screen = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        type(screen, R.id.et_phonenumber, DEMO_PHONE);
        screen.findViewById(R.id.btn_get_veryfycode).performClick();
        // The LOGIN type matches the type=LOGIN the login screen sends with its code request.
        type(screen, R.id.et_verifycode, smsCode(DEMO_PHONE, "LOGIN"));
        screen.findViewById(R.id.btn_loginbycode).performClick();
        assertEquals(ActivityTabbar.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(DEMO_PHONE, QSYS.LoginUserName);
        assertEquals(3, QSYS.FamilyMemberMap.size());
        // Looks for the code as it appears in a request body, so unrelated six-digit numbers in
        // the log do not count.
        assertLogHoldsNone("code=" + smsCode(DEMO_PHONE, "LOGIN"));
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() {
        String phone = newPhone();
        // The registration toast is not checked here; the reset and the later login fail if
        // registration did.
        register(phone, "secret1");
        ActivityForgotPwd screen = openFromLogin(R.id.tv_forgotpwd, ActivityForgotPwd.class);
        fillCodeForm(screen, phone, "RESETPWD", "secret2", "secret2");
        screen.findViewById(R.id.btn_nextafterverify).performClick();
        idle();
        assertEquals("修改密码成功，去登录", ShadowToast.getTextOfLatestToast());

        login(phone, "secret2");
        assertEquals(phone, QSYS.LoginUserName);
        // Covers both passwords and the codes of both flows, since each passed through the app
        // during this test.
        assertLogHoldsNone("secret1", "secret2", "code=" + smsCode(phone, "REGISTER"), "code=" + smsCode(phone, "RESETPWD"));
    }

    @Test
    public void passwordsWithFormCharactersAreKeptAsTyped() {
        String phone = newPhone();
        // Each password holds +, &, = and %, which a form body would misread without encoding;
        // logging in with the reset one shows the server stored exactly what was typed.
        assertEquals("注册成功，去登录", register(phone, "a+b&c=d%"));
        ActivityForgotPwd screen = openFromLogin(R.id.tv_forgotpwd, ActivityForgotPwd.class);
        fillCodeForm(screen, phone, "RESETPWD", "e%f+g&h=i", "e%f+g&h=i");
        screen.findViewById(R.id.btn_nextafterverify).performClick();
        idle();
        assertEquals("修改密码成功，去登录", ShadowToast.getTextOfLatestToast());

        login(phone, "e%f+g&h=i");
        assertEquals(phone, QSYS.LoginUserName);
    }
}
