/*
 * Hosts the tab's web page, loaded from the server URL named MINEPAGE, and links it to native
 * menus, back handling, JS dialogs, image picking and locally served assets. onAttach resolves
 * URL_Root before onCreateView, which configures the WebView, sets session cookies for that URL
 * and loads it. The current page is compared with URL_Root to decide whether back returns to
 * fragment 0 and whether the activity's bottom navigation and up arrow are shown. State is shared
 * through static QSYS fields, and the image chooser stores its WebView callback in
 * mUploadCallbackAboveL until the activity forwards the result to onActivityResultAboveL.
 */
package com.peltavan.mhome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FragmentTabbarMine extends Fragment {

    private static final String TAG = FragmentTabbarMine.class.getSimpleName();

    private WebView webView;//显示数据的H5界面
    private ProgressBar mProgressBar;//加载主页的进度条
    private MDSwipeRefreshLayout refreshLayout;
    private ActivityTabbar mActivityTabbar;
    public ValueCallback<Uri> mUploadMessage;
    /**
     * Pending WebView file-chooser callback, stored by onShowFileChooser and answered by
     * onActivityResultAboveL.
     */
    public ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Request code 101 sent with the chooser intent; onActivityResultAboveL ignores results with
     * any other code.
     */
    public static final int FILECHOOSER_RESULTCODE = 100 + 1;
    /**
     * Set in onAttach; serves as the cookie URL, the first page loaded and the test for being at
     * this tab's root page.
     */
    private String URL_Root;

    /**
     * Adds five items with ids 0 to 4 in display order; onMenuClick acts only on id 0.
     */
    public boolean onMenuPrepare(Menu menu) {
        menu.add(Menu.NONE, 0, Menu.NONE, "修改个人资料");
        menu.add(Menu.NONE, 1, Menu.NONE, "配置");
        menu.add(Menu.NONE, 2, Menu.NONE, "存储管理");
        menu.add(Menu.NONE, 3, Menu.NONE, "退出登录");
        menu.add(Menu.NONE, 4, Menu.NONE, "关于");
        return true;
    }

    /**
     * Id 0 asks the loaded page to run its modifyUserFromNative JavaScript function; the null
     * check covers clicks before onCreateView has built the WebView. Every id returns true.
     */
    public boolean onMenuClick(MenuItem item, int itemId) {
        if (itemId == 0) {
            if (webView!=null){
                webView.loadUrl("javascript:modifyUserFromNative()");
            }
        }
        return true;
    }

    /**
     * At the root page, or when the WebView has no history to go back to, switches the tab bar to
     * fragment 0; otherwise steps back one page. Always returns true.
     */
    public boolean onBackKeyDown() {
        if (webView.getUrl().equals(URL_Root)) {
            QSYS.mActivityTabbar.setFragment(0);
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                QSYS.mActivityTabbar.setFragment(0);
            }
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Resolved here because onCreateView reads it for both the cookies and the first load.
        URL_Root = QHTTP.HTTP_GetServerURL("MINEPAGE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mine_show_data = inflater.inflate(R.layout.activity_tabbar_data, container, false);

        mProgressBar = mine_show_data.findViewById(R.id.Runing_ProgressBar);
        mProgressBar.setVisibility(View.GONE);
        // The right toolbar button belongs to the shared activity, so this tab installs its
        // listener here and again in onHiddenChanged to take the button back whenever it is shown;
        // a click loads the WEB_NOTIFY page in this WebView.
        LinearLayout btn_toolbar_right = QSYS.mActivityTabbar.toolbar.findViewById(R.id.btn_toolbar_right);
        btn_toolbar_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String webURL = QHTTP.HTTP_GetServerURL("WEB_NOTIFY");
                webView.loadUrl(webURL);
            }
        });

        refreshLayout = mine_show_data.findViewById(R.id.swiperefreshlayout);
        refreshLayout.setMotionEventSplittingEnabled(true);
        refreshLayout.setRefreshing(false);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light);
        refreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        // Pull-to-refresh clears the cache, reloads and hides the spinner at once;
        // onProgressChanged then shows the reload on the progress bar instead.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.clearCache(true);
                webView.reload();
                refreshLayout.setRefreshing(false);
            }
        });

        webView = mine_show_data.findViewById(R.id.main_data);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);//混合内容只允许图片等被动内容(如reslocalfirst://), 不允许http脚本
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //显示js弹窗
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle("通知")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        });
                builder.create().show();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Alert");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mUploadCallbackAboveL = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                getActivity().startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    //加载完成的操作
                    mProgressBar.setVisibility(View.GONE);
                    if (webView.getUrl().equals(URL_Root)) {
                        QSYS.mActivityTabbar.actionBar.setDisplayHomeAsUpEnabled(false);
                        QSYS.mActivityTabbar.navView.setVisibility(View.VISIBLE);
                    } else {
                        QSYS.mActivityTabbar.actionBar.setDisplayHomeAsUpEnabled(true);
                        QSYS.mActivityTabbar.navView.setVisibility(View.GONE);
                    }
                } else {
                    //加载未完成的操作
                    if (mProgressBar.getVisibility() == View.GONE) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    mProgressBar.setProgress(newProgress);

                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // Exposes toActivity, the only @JavascriptInterface method here, to page scripts as
        // window.nativeMethod.
        webView.addJavascriptInterface(this, "nativeMethod");
        //设置webViewClient，处理网页加载
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String picUrl = request.getUrl().toString();

                Log.i(TAG, "请求的路径：" + picUrl);
                if (picUrl.contains("font.css")) {
                    String assetPath = "images/" + picUrl.substring(picUrl.lastIndexOf("/") + 1);
                    InputStream isAssets = null;
                    try {
                        isAssets = QSYS.App_Context.getResources().getAssets().open(assetPath);
                        return new WebResourceResponse("text/css", "UTF-8", isAssets);
                    } catch (IOException e) {
                    }
                }


                if (picUrl.contains(".ttf")) {
                    String assetPath = "images/" + picUrl.substring(picUrl.lastIndexOf("/") + 1);
                    InputStream isAssets = null;
                    try {
                        isAssets = QSYS.App_Context.getResources().getAssets().open(assetPath);
                        return new WebResourceResponse("application/x-font-ttf", "UTF-8", isAssets);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                if (picUrl.startsWith("reslocalfirst://")) {
                    InputStream isAssets;
                    if (!picUrl.contains("appheadimg/")) {
                        String assetPath = "images/" + picUrl.substring(picUrl.lastIndexOf("/") + 1);
                        try {
                            isAssets = QSYS.App_Context.getResources().getAssets().open(assetPath);
                            return new WebResourceResponse(QHTTP.getMimeType(assetPath.trim()), "UTF-8", isAssets);
                        } catch (IOException ignored) {
                        }
                    } else {
                        String ImageFilePath = QSYS.DIR_Image_Data.getPath() + "/" + picUrl.substring(picUrl.lastIndexOf("/") + 1);
                        FileInputStream fis;
                        try {
                            fis = new FileInputStream(new File(ImageFilePath.trim()));
                            return new WebResourceResponse(QHTTP.getMimeType(ImageFilePath.trim()), "UTF-8", fis);
                        } catch (IOException ignored) {

                        }

                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
        });


        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are set on URL_Root before the first load so that request carries QHTTP's
        // csrftoken and sessionid; flush persists them.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(URL_Root, "csrftoken=" + QHTTP.HTTP_Token);
        cookieManager.setCookie(URL_Root, "sessionid=" + QHTTP.HTTP_SessionId);
        cookieManager.setCookie(URL_Root, "path=/");
        cookieManager.flush();
        // Logs only whether any cookie exists for the root, not its values.
        Log.e(TAG, URL_Root + "的 Cookie->" + (cookieManager.getCookie(URL_Root) != null));

        Log.e(TAG, "开始加载主页");
        webView.loadUrl(URL_Root);

        return mine_show_data;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            QSYS.mCurrentShowFragment = this;
            QSYS.mCurrentShowFragmentIndex = 3;

            LinearLayout btn_toolbar_right = QSYS.mActivityTabbar.toolbar.findViewById(R.id.btn_toolbar_right);
            btn_toolbar_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String webURL = QHTTP.HTTP_GetServerURL("WEB_NOTIFY");
                    webView.loadUrl(webURL);
                }
            });
        } else {
            QSYS.mActivityTabbar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isHidden()) return;  // 隐藏的页面也随Activity恢复: 不当作当前页
        QSYS.mActivityTabbar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        QSYS.mCurrentShowFragment = this;
        QSYS.mCurrentShowFragmentIndex = 3;
    }
    /**
     * The host activity must pass its results here. A non-OK result or a null intent sends null to
     * the callback. When both ClipData and a data string are present, the data string replaces the
     * ClipData list, so two clipped images plus a data string yield one URI.
     */
    public void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILECHOOSER_RESULTCODE || mUploadCallbackAboveL == null) {
            return;
        }

        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent == null) {
            } else {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                        Log.e(TAG, "onActivityResultAboveL: " + results[i].getPath());
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
                Log.e(TAG, "onActivityResultAboveL: " + (results == null ? 0 : results.length));
            }
        }
        mUploadCallbackAboveL.onReceiveValue(results);
    }

    @JavascriptInterface
    public void toActivity(String command) {
        Log.i(TAG, "JS传来参数:" + command);
        if (TextUtils.equals(command, "JS_GotoMall")) {
            String url = QHTTP.HTTP_GetServerURL("MALL");
            QSYS.openUrlBySysWeb(QSYS.mActivityTabbar, url);
        }
        if (TextUtils.equals(command, "reloadUserInfo")) {
            QSYS.getFamilyMembersInfo(QSYS.LoginUserName);
        }
        if (TextUtils.equals(command, "login")) {
            QSYS.logoutCleanup();
            QSYS.mActivityTabbar.finish();
        }
        if (TextUtils.equals(command, "in_time")) {
            QSYS.mActivityTabbar.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    QSYS.mActivityTabbar.setFragment(0);
                }
            });
        }

    }
}
