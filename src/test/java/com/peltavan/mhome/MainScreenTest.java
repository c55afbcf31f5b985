/*
 * Drives the logged-in tab screen of the app under Robolectric. Each test starts from the demo
 * account's login and switches tabs through the bottom navigation. It checks the toolbar icon, the
 * options menu, what each page's WebView loads and what the JavaScript bridge does. The helpers
 * reach into shadows for the WebView's recorded loads and clients, the bridge object registered as
 * "nativeMethod", and a hand-built request fed to the page's resource interceptor. Most actions
 * are followed by idle() before anything is asserted. The tests read and change shared static
 * state in QSYS and QHTTP directly: the shown fragment, the session id, the login name and the
 * family member map.
 */
package com.peltavan.mhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {
    /**
     * The activity returned by login; it is reassigned after a recreate, because the earlier
     * instance no longer backs the screen.
     */
    private ActivityTabbar tabbar;

    @Before
    public void logIn() {
        // Every test therefore begins on the Health tab of the demo account, as
        // tabsToolbarButtonAndBack asserts first.
        tabbar = login(DEMO_PHONE, DEMO_PASSWORD);
        idle();
    }

    /**
     * Selecting the item on the BottomNavigationView goes through its selection listener, the same
     * path a tap takes, rather than swapping fragments directly.
     */
    private void tab(int id) {
        ((BottomNavigationView) tabbar.findViewById(R.id.nav_view)).setSelectedItemId(id);
        idle();
    }

    /**
     * Compares icons by the resource id the drawable was created from, so assertions can use
     * R.mipmap constants instead of bitmaps.
     */
    private int toolbarIcon() {
        return shadowOf(((ImageView) tabbar.toolbar.findViewById(R.id.icon_toolbar_right)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Follows QSYS.mCurrentShowFragment, so after tab() or a page switch it returns the WebView of
     * whichever page is now shown.
     */
    private WebView webView() {
        return QSYS.mCurrentShowFragment.getView().findViewById(R.id.main_data);
    }

    private Menu openMenu() {
        // The menu is rebuilt for the current page before it is read; without the invalidate and
        // idle, items from the previous page could remain.
        tabbar.invalidateOptionsMenu();
        idle();
        return tabbar.toolbar.getMenu();
    }

    /** The host's part: a browser that opens the shop's web address. */
    private static void installBrowser() {
        // Registers a handler only for the exact ACTION_VIEW intent carrying the MALL address, so
        // the app finds an activity to open it.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "BrowserActivity";
        shadowOf(QSYS.App_Context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(QHTTP.HTTP_GetServerURL("MALL"))), browser);
    }

    private static Object bridge(WebView webView) {
        // The object the page script sees under "nativeMethod"; tests cast it to the page fragment
        // and call its toActivity commands as the page would.
        return shadowOf(webView).getJavascriptInterface("nativeMethod");
    }

    /** The WebView calls the page's bridge on a background thread of its own. */
    private static void fromBridgeThread(Runnable call) throws InterruptedException {
        // A one-element array lets the lambda pass a Throwable out of the thread, since captured
        // locals must be effectively final.
        Throwable[] thrown = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        bridge.start();
        // join comes before idle(), so the bridge call has finished before the main looper is run
        // and its effects are asserted.
        bridge.join();
        idle();
        // Rethrown on the test thread; an exception left in the other thread would not fail the
        // test.
        if (thrown[0] != null) {
            throw new AssertionError("the bridge call failed", thrown[0]);
        }
    }

    private static WebResourceResponse intercept(WebView webView, String url) {
        // A minimal GET subresource request with no headers, redirect or gesture; only the URL
        // changes between calls.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    @Test
    public void tabsToolbarButtonAndBack() {
        // Right after login the Health page shows the badged message icon, i.e. there are unread
        // messages.
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentTabbarHealth);
        assertEquals(R.mipmap.icon_message_1_badged, toolbarIcon());
        // On Health the right toolbar button loads the WEB_NOTIFY page into the same WebView
        // rather than starting an activity.
        tabbar.toolbar.findViewById(R.id.btn_toolbar_right).performClick();
        assertEquals(QHTTP.HTTP_GetServerURL("WEB_NOTIFY"), shadowOf(webView()).getLastLoadedUrl());

        tab(R.id.navigation_device);
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentTabbarDeviceList);
        assertEquals(R.mipmap.icon_shopping, toolbarIcon());
        // On Devices the same button shows the shopping icon and opens the MALL address
        // externally, so a browser is registered first.
        installBrowser();
        tabbar.toolbar.findViewById(R.id.btn_toolbar_right).performClick();
        assertEquals(Uri.parse(QHTTP.HTTP_GetServerURL("MALL")), shadowOf(tabbar).getNextStartedActivity().getData());

        // Up goes to the Devices page's onBackKeyDown: back to Health
        ((View) ReflectionHelpers.getField(tabbar.toolbar, "mNavButtonView")).performClick();
        idle();
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentTabbarHealth);

        tab(R.id.navigation_mine);
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentTabbarMine);
        // With the unread count at zero, rebuilding the toolbar must swap the badged icon for the
        // plain one.
        QSYS.numberOfUnreadMessage = 0;
        tabbar.setToolbar();
        idle();
        assertEquals(R.mipmap.icon_message_1, toolbarIcon());
        // Back from Mine also lands on Health.
        back();
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentTabbarHealth);
    }

    @Test
    public void comingBackOrRecreatingKeepsOnePageOfEachTab() {
        tab(R.id.navigation_device);
        tab(R.id.navigation_mine);
        tab(R.id.navigation_health);
        // This lifecycle sequence must not reset the page: Health, the last tab chosen, is still
        // shown afterwards.
        tabbarController.pause().stop().restart().resume();  // back from another app
        idle();
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentTabbarHealth);

        tabbarController.recreate();  // e.g. the screen turns
        idle();
        tabbar = tabbarController.get();
        // After a recreate there must be exactly one fragment per tab (three), and a later tab
        // switch must reuse one rather than add a fourth.
        assertEquals(3, tabbar.getSupportFragmentManager().getFragments().size());
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentTabbarHealth);
        assertTrue(QSYS.mCurrentShowFragment.isVisible());
        tab(R.id.navigation_mine);
        assertEquals(3, tabbar.getSupportFragmentManager().getFragments().size());
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentTabbarMine);
    }

    @Test
    public void eachPageFillsAndHandlesTheOptionsMenu() {
        Menu menu = openMenu();
        // Item 0 on Health is the add-member entry; choosing it calls the page's function by
        // loading a javascript: URL.
        assertEquals("添加新成员", menu.findItem(0).getTitle().toString());
        menu.performIdentifierAction(0, 0);
        assertEquals("javascript:addUserFromNative()", shadowOf(webView()).getLastLoadedUrl());

        tab(R.id.navigation_mine);
        menu = openMenu();
        // Mine fills five items; item 3 is the logout entry, and item 0 calls the page's
        // modify-user function.
        assertEquals(5, menu.size());
        assertEquals("退出登录", menu.findItem(3).getTitle().toString());
        menu.performIdentifierAction(0, 0);
        assertEquals("javascript:modifyUserFromNative()", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void healthMenuFollowsTheCurrentPage() {
        WebView webView = webView();
        String root = QHTTP.HTTP_GetServerURL("HEALTHPAGE");
        // Pushing a data_detail URL and reporting 100% progress imitates the page moving to a
        // member's detail; the menu is read without openMenu, so the progress callback itself must
        // rebuild it.
        shadowOf(webView).pushEntryToHistory(root.replace("main", "data_detail") + "?user_id=1001");  // a member's card tapped
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        idle();
        Menu menu = tabbar.toolbar.getMenu();
        assertEquals("预警设置", menu.findItem(1).getTitle().toString());
        menu.performIdentifierAction(1, 0);
        assertEquals("javascript:modifyAlarmSettingFromNative()", shadowOf(webView).getLastLoadedUrl());

        // After switching to the messages page, item 0 is the return entry and it reloads the
        // HEALTHPAGE root.
        tabbar.toolbar.findViewById(R.id.btn_toolbar_right).performClick();  // the messages page
        menu = openMenu();
        assertEquals("回到首页", menu.findItem(0).getTitle().toString());
        menu.performIdentifierAction(0, 0);
        assertEquals(root, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void healthPageWithSessionRefreshLocalResourcesAndBridge() throws Exception {
        WebView webView = webView();
        String root = QHTTP.HTTP_GetServerURL("HEALTHPAGE");
        assertEquals(root, shadowOf(webView).getLastLoadedUrl());
        // The session cookie must already be set for the page URL when it loads.
        assertTrue(android.webkit.CookieManager.getInstance().getCookie(root).contains("sessionid=" + QHTTP.HTTP_SessionId));

        SwipeRefreshLayout refresh = QSYS.mCurrentShowFragment.getView().findViewById(R.id.swiperefreshlayout);
        // The listener is taken from the private mListener field, since no swipe gesture is
        // played; one refresh must reload once and clear the cache.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(shadowOf(webView).wasClearCacheCalled());

        WebResourceResponse css = intercept(webView, "https://www.mhome-server.example/static/css/font.css");
        assertEquals("text/css", css.getMimeType());
        assertTrue(new String(css.getData().readAllBytes()).contains("@font-face"));
        MDUser me = QSYS.CurrentLoginUser;
        assertEquals("image/png", intercept(webView, "reslocalfirst://appheadimg/" + QFILE.getFilenameFromPath(me.imgURL)).getMimeType());

        FragmentTabbarHealth page = (FragmentTabbarHealth) bridge(webView);
        // Bridge commands are plain strings: getRefreshConfig returns "5", reloadUserInfo refills
        // the member map (three members for the demo family), SwitchCard_<id> shows the id in a
        // toast.
        assertEquals("5", page.toActivity("getRefreshConfig"));
        QSYS.FamilyMemberMap.clear();
        page.toActivity("reloadUserInfo");
        assertEquals(3, QSYS.FamilyMemberMap.size());
        page.toActivity("SwitchCard_" + me.MDID);
        assertEquals(String.valueOf(me.MDID), ShadowToast.getTextOfLatestToast());
        // in_time sent while Devices is shown switches back to Health.
        tab(R.id.navigation_device);
        page.toActivity("in_time");
        idle();
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentTabbarHealth);

        // The login command logs out: ActivityLogin is started, the session id and login name are
        // cleared, and the tab screen finishes.
        page.toActivity("login");
        assertEquals(ActivityLogin.class.getName(), shadowOf(tabbar).getNextStartedActivity().getComponent().getClassName());
        assertNull(QHTTP.HTTP_SessionId);
        assertNull(QSYS.LoginUserName);
        assertTrue(tabbar.isFinishing());
    }

    @Test
    public void bridgeCallsOnTheWebViewsThread() throws Exception {
        FragmentTabbarHealth health = (FragmentTabbarHealth) bridge(webView());
        // The same commands issued from a non-main thread must still take effect, as the WebView
        // calls the bridge from its own thread.
        fromBridgeThread(() -> health.toActivity("SwitchCard_" + QSYS.CurrentLoginUser.MDID));
        assertEquals(String.valueOf(QSYS.CurrentLoginUser.MDID), ShadowToast.getTextOfLatestToast());

        tab(R.id.navigation_mine);
        FragmentTabbarMine mine = (FragmentTabbarMine) bridge(webView());
        fromBridgeThread(() -> mine.toActivity("in_time"));
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentTabbarHealth);
    }

    /** The page's confirm(): the dialog is cancelled (Back key, a tap outside); true if the page got its answer. */
    private static boolean confirmCancelled(WebView webView) {
        // The JsResult listener does nothing; the check is only whether cancelling the dialog
        // marks the result cancelled, so the page's confirm() returns.
        JsResult result = new JsResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, webView.getUrl(), "删除?", result);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        return shadowOf(result).wasCancelled();
    }

    @Test
    public void cancelledConfirmAndEmptyPickerResultReachThePage() {
        assertTrue(confirmCancelled(webView()));
        tab(R.id.navigation_mine);
        WebView webView = webView();
        assertTrue(confirmCancelled(webView));

        boolean[] answered = new boolean[1];
        // The picker result carries no data, and the callback must still be called, with null, or
        // the page would keep waiting for an answer.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) { answered[0] = value == null; }
        }, null);
        Intent chooser = shadowOf(tabbar).getNextStartedActivityForResult().intent;
        shadowOf(tabbar).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertTrue(answered[0]);
    }

    @Test
    public void backTwiceAtTheHealthRootExits() {
        back();
        // The first Back only warns with a toast and keeps the user logged in; the second finishes
        // the screen and clears LoginUserName.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertEquals(DEMO_PHONE, QSYS.LoginUserName);
        back();
        assertTrue(tabbar.isFinishing());
        assertNull(QSYS.LoginUserName);
    }

    @Test
    public void minePageBridgeAndImageChooser() {
        tab(R.id.navigation_mine);
        WebView webView = webView();
        // Mine loads MINEPAGE; its JS_GotoMall command opens the MALL address just like the
        // Devices toolbar button.
        assertEquals(QHTTP.HTTP_GetServerURL("MINEPAGE"), shadowOf(webView).getLastLoadedUrl());
        FragmentTabbarMine page = (FragmentTabbarMine) bridge(webView);

        installBrowser();
        page.toActivity("JS_GotoMall");
        assertEquals(Uri.parse(QHTTP.HTTP_GetServerURL("MALL")), shadowOf(tabbar).getNextStartedActivity().getData());
        QSYS.FamilyMemberMap.clear();
        page.toActivity("reloadUserInfo");
        assertEquals(3, QSYS.FamilyMemberMap.size());

        Uri[][] chosen = new Uri[1][];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) { chosen[0] = value; }
        }, null);
        Intent chooser = shadowOf(tabbar).getNextStartedActivityForResult().intent;
        // A picked image comes back as the result's data and must reach the page as the first
        // element of the callback array.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(tabbar).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(picture, chosen[0][0]);

        page.toActivity("in_time");
        idle();
        assertTrue(QSYS.mCurrentShowFragment instanceof FragmentTabbarHealth);
        page.toActivity("login");
        assertNull(QHTTP.HTTP_SessionId);
        assertTrue(tabbar.isFinishing());
    }

    @Test
    public void backgroundServiceRaisesANotificationForAnUnreadMessage() {
        // The unread count is reset first, so the badge seen later can only come from the message
        // the service delivers; both checks poll with waitFor.
        QSYS.numberOfUnreadMessage = 0;
        tabbar.setToolbar();
        runServiceAfterLogin();
        NotificationManager nm = (NotificationManager) QSYS.App_Context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the message notification", () -> shadowOf(nm).getAllNotifications().size() > 0);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("系统消息", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("欢迎使用曼丁健康+", notification.extras.getString(Notification.EXTRA_TEXT));
        waitFor("the badged message icon", () -> toolbarIcon() == R.mipmap.icon_message_1_badged);
    }
}
