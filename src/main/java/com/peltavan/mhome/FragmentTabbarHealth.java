package com.peltavan.mhome;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Its host must be an ActivityTabbar, and onAttach must run before onCreateView because it sets
 * URL_Root and mActivityTabbar, which view creation uses.
 */
public class FragmentTabbarHealth extends Fragment {
    private static final String TAG = FragmentTabbarHealth.class.getSimpleName();

    /**
     * Request code given to the activity's startActivityForResult; onActivityResultAboveL ignores
     * results carrying any other code.
     */
    public static final int FILECHOOSER_RESULTCODE = 1001;
    public ValueCallback<Uri> mUploadMessage;
    /**
     * Set by onShowFileChooser and later fed the picked URIs, or null on cancel, by
     * onActivityResultAboveL.
     */
    public ValueCallback<Uri[]> mUploadCallbackAboveL;

    private ProgressBar mProgressBar;
    private WebView webView;
    private MDSwipeRefreshLayout refreshLayout; // 定义下拉刷新组件
    private LinearLayout mLayoutProgress;

    /**
     * Compared by exact string equality with webView.getUrl() to decide if the root page is
     * showing; it is also the URL the cookies are set for.
     */
    private String URL_Root;
    /**
     * Time of the last back press on the root page; starting at 0 makes the first press always
     * show the exit toast.
     */
    private long exitTime = 0;
    /**
     * Stored as a string under "autorefreshinterval" in the H5CONFIG preferences, toggled between
     * 0 and 5, and handed to page scripts through the getRefreshConfig command.
     */
    private int mH5RefreshInterval = 5;
    private ActivityTabbar mActivityTabbar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        URL_Root = QHTTP.HTTP_GetServerURL("HEALTHPAGE");
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        mActivityTabbar = (ActivityTabbar) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();

        // With a null parent the root layout params from XML are not resolved against a container;
        // the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.activity_tabbar_data, null, false);

        mProgressBar = view.findViewById(R.id.Runing_ProgressBar);
        mProgressBar.setVisibility(View.GONE);

        // The toolbar button is shared by the activity; onHiddenChanged binds it again whenever
        // this tab becomes visible, so the click follows the visible tab.
        LinearLayout btnRight = mActivityTabbar.toolbar.findViewById(R.id.btn_toolbar_right);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = QHTTP.HTTP_GetServerURL("WEB_NOTIFY");
                webView.loadUrl(url);
            }
        });

        refreshLayout = view.findViewById(R.id.swiperefreshlayout);
        refreshLayout.setMotionEventSplittingEnabled(true);
        refreshLayout.setRefreshing(false);

        // 设置下拉进度的主题颜色
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);

        // 下拉刷新监听器
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Clearing the cache, disk files included, forces a fresh fetch; the spinner is
            // stopped at once because load progress is shown by mProgressBar instead.
            public void onRefresh() {
                webView.clearCache(true);
                webView.reload();
                refreshLayout.setRefreshing(false);
            }
        });

        // The listeners set above read webView only when triggered, which is after this
        // assignment.
        webView = view.findViewById(R.id.main_data);
        SharedPreferences sp=context.getSharedPreferences("H5CONFIG", Context.MODE_PRIVATE);
        // Integer.valueOf throws NumberFormatException if the stored string is not numeric; an
        // absent key falls back to "5".
        mH5RefreshInterval =  Integer.valueOf(sp.getString("autorefreshinterval","5"));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);//混合内容只允许图片等被动内容(如reslocalfirst://), 不允许http脚本

        // 设置硬件加速
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                String method = request.getMethod();
                String header = request.getRequestHeaders().toString();

                Log.e(TAG, "Web请求的路径：" + url + " method:" + method + " Header->" + header);
                if (url.contains("font.css")) {

                    String path = "images/" + url.substring(url.lastIndexOf("/") + 1);
                    try {
                        InputStream in = QSYS.App_Context.getResources().getAssets().open(path);
                        return new WebResourceResponse("text/css", "UTF-8", in);
                    } catch (IOException e) {
                    }
                }
                // Same mapping for font files, e.g. ".../fonts/icon.ttf" is served from
                // "images/icon.ttf".
                if (url.contains(".ttf")) {

                    String path = "images/" + url.substring(url.lastIndexOf("/") + 1);
                    try {
                        InputStream in = QSYS.App_Context.getResources().getAssets().open(path);
                        return new WebResourceResponse("application/x-font-ttf", "UTF-8", in);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (url.startsWith("reslocalfirst://")) {
                    if (!url.contains("appheadimg/")) {
                        String path = "images/" + url.substring(url.lastIndexOf("/") + 1);
                        try {
                            InputStream in = QSYS.App_Context.getResources().getAssets().open(path);
                            return new WebResourceResponse(QHTTP.getMimeType(path.trim()), "UTF-8", in);
                        } catch (IOException e) {
                        }
                    } else {
                        String path = QSYS.DIR_Image_Data.getPath() + "/" + url.substring(url.lastIndexOf("/") + 1);
                        try {
                            FileInputStream fin = new FileInputStream(new File(path.trim()));
                            return new WebResourceResponse(QHTTP.getMimeType(path.trim()), "UTF-8", fin);
                        } catch (IOException e) {
                        }
                    }
                }

                // Reached when no rule matched or the local asset or file could not be opened.
                return super.shouldInterceptRequest(view, request);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true means the app owns the dialog, so result.confirm must be called or
            // the page script stays blocked; the dialog is not cancelable, so OK is the only way
            // out.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                //注意：html中必须有alert弹出框，否则不出现提示框!!!
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Alert");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("通知");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                mUploadCallbackAboveL = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                getActivity().startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the bar hides and the options menu is rebuilt, so onMenuPrepare sees the
                // new URL.
                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);//加载完网页进度条消失
                    mActivityTabbar.invalidateOptionsMenu();//菜单随当前网页变化
                    // Equality is exact, so a root URL with an extra query or slash is treated as
                    // a sub page with the up arrow shown and the nav view hidden.
                    if (webView.getUrl().equals(URL_Root)) {
                        mActivityTabbar.actionBar.setDisplayHomeAsUpEnabled(false);
                        mActivityTabbar.navView.setVisibility(View.VISIBLE);

                    } else {
                        mActivityTabbar.actionBar.setDisplayHomeAsUpEnabled(true);
                        mActivityTabbar.navView.setVisibility(View.GONE);
                    }
                } else {
                    if (mProgressBar.getVisibility() == View.GONE)//开始加载网页时显示进度条
                        mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(progress);//设置进度值
                }
                super.onProgressChanged(view, progress);
            }
        });

        // 添加接口nativeMethod给js调用，参数ToActivity 将用于暴露给JavaScript使用
        webView.addJavascriptInterface(this, "nativeMethod");
        // 如果使用cookie 应该像下面一样在 WebView 加载 URL 前预先设置 cookie(便于在第一次加载 URL 的时候，就已经存在cookie，否则有可能有出现请求不携带Cookie的现象)
        String cookie = "csrftoken=" + QHTTP.HTTP_Token;
        CookieManager cookieManager = CookieManager.getInstance();

        //关键配置，这个配置控制是否开启第三方cookie支持
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        cookieManager.setAcceptCookie(true);

        // Each setCookie call takes a single cookie string, so the token and session are set one
        // call at a time; flush then writes them to persistent storage.
        cookieManager.setCookie(URL_Root, cookie);
        cookie = "sessionid=" + QHTTP.HTTP_SessionId;
        cookieManager.setCookie(URL_Root, cookie);
        cookie = "path=" + "/";
        cookieManager.setCookie(URL_Root, cookie);
        cookieManager.flush();
        String cookie2 = cookieManager.getCookie(URL_Root);
        // Only whether a cookie exists is logged, not its value.
        Log.e(TAG, URL_Root + "的 Cookie->" + (TextUtils.isEmpty(cookie2) ? "empty" : "set"));

        Log.e(TAG, "开始加载主页");
        webView.loadUrl(URL_Root);

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden == false) {
            QSYS.mCurrentShowFragment = this;
            QSYS.mCurrentShowFragmentIndex = 0;

            LinearLayout btnRight = mActivityTabbar.toolbar.findViewById(R.id.btn_toolbar_right);
            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = QHTTP.HTTP_GetServerURL("WEB_NOTIFY");
                    webView.loadUrl(url);
                }
            });
        } else {
            QSYS.mActivityTabbar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment also resumes with its activity, so it must not claim the current-tab
        // slot.
        if (isHidden()) return;  // 隐藏的页面也随Activity恢复: 不当作当前页
        QSYS.mCurrentShowFragment = this;
        QSYS.mCurrentShowFragmentIndex = 0;

        QSYS.mActivityTabbar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILECHOOSER_RESULTCODE
                || mUploadCallbackAboveL == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    // Array size matches the clip item count, e.g. three picked images give three
                    // URIs in pick order.
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        mUploadCallbackAboveL.onReceiveValue(results);
    }

    /**
     * The URL tests run in order, so a URL containing both "main" and "data_detail" gets the main
     * menu; item ids 0 and 1 match the branches in onMenuClick.
     */
    public boolean onMenuPrepare(Menu menu) {
        if (webView.getUrl().contains("main")) {
            menu.add(Menu.NONE, 0, Menu.NONE, "添加新成员");      //第三个参数决定位置 order
        } else if (webView.getUrl().contains("data_detail")) {
            menu.add(Menu.NONE, 0, Menu.NONE, "修改个人资料");      //第三个参数决定位置 order
            menu.add(Menu.NONE, 1, Menu.NONE, "预警设置");
        } else {
            menu.add(Menu.NONE, 0, Menu.NONE, "回到首页");
        }

        return true;
    }

    /**
     * Repeats the URL tests of onMenuPrepare so an id maps to the same item it was created for;
     * page actions run by loading a javascript: URL that calls a function in the current page.
     */
    public boolean onMenuClick(MenuItem mi, int menuId) {
        if (webView.getUrl().contains("main")) {
            if (menuId == 0) {
                WebView view = webView;
                if (view != null) {
                    view.loadUrl("javascript:addUserFromNative()");
                }
            } else if (menuId == 1) {
                // Toggles between off and the default, e.g. 5 becomes 0 and 0 becomes 5; any other
                // stored value such as 10 also becomes 0.
                if (mH5RefreshInterval != 0) {
                    mH5RefreshInterval = 0;
                } else {
                    mH5RefreshInterval = 5;
                }
                Context context = getContext();
                SharedPreferences sp = context.getSharedPreferences("H5CONFIG", Context.MODE_PRIVATE);//创建偏好对象
                SharedPreferences.Editor editor = sp.edit();//创建Editor对象
                editor.putString("autorefreshinterval", String.valueOf(mH5RefreshInterval));
                // commit writes synchronously; its boolean result is not checked.
                editor.commit();
            }
        } else if (webView.getUrl().contains("data_detail")) {
            if (menuId == 0) {
                WebView view = webView;
                if (view != null) {
                    view.loadUrl("javascript:modifyUserFromNative()");
                }
            } else if (menuId == 1) {
                WebView view = webView;
                if (view != null) {
                    view.loadUrl("javascript:modifyAlarmSettingFromNative()");
                }
            }
        } else if (menuId == 0) {
            WebView view = webView;
            if (view != null) {
                // The root URL is fetched again so the home item reloads whatever QHTTP reports
                // now.
                URL_Root = QHTTP.HTTP_GetServerURL("HEALTHPAGE");
                view.loadUrl(URL_Root);
            }
        }
        return true;

    }

    //返回按键
    public boolean onBackKeyDown() {
        Log.i(TAG, "FragmentTabbarMine; onKeyDown ");
        if (webView.getUrl().equals(URL_Root)) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getActivity().getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                //结束程序
                QSYS.mActivityTabbar.finish();
                QSYS.logoutCleanup();
            }
        } else if (webView.canGoBack()) {
            webView.goBack();
            // After going back, the up arrow is hidden once no history is left; the nav view is
            // restored later by onProgressChanged.
            if (!webView.canGoBack()) {
                mActivityTabbar.actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
        return true;
    }

    @JavascriptInterface
    public String toActivity(final String command) {
        Log.i(TAG, "JS传来参数:" + command);
        if (TextUtils.equals(command, "login")) {
            // The login screen is started before the tab activity finishes so the user lands on it
            // after cleanup.
            startActivity(new Intent(getActivity(), ActivityLogin.class));
            QSYS.logoutCleanup();
            QSYS.mActivityTabbar.finish();
        }
        if (TextUtils.equals(command, "reloadUserInfo")) {
            //刷新家庭成员信息
            QSYS.getFamilyMembersInfo(QSYS.LoginUserName);
        }
        if (TextUtils.equals(command, "getRefreshConfig")) {
            return String.valueOf(mH5RefreshInterval);
        }
        if (TextUtils.equals(command, "in_time")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //跳到第一个Fragment
                    mActivityTabbar.setFragment(0);

                }
            });
        }

        if (command.startsWith("SwitchCard_")) {
            //获取用户ID
            final String User_ID = command.split("_")[1];
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), User_ID, Toast.LENGTH_LONG).show();
                }
            });
        }

        return "";
    }

}
