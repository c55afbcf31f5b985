/*
 * Hosts the app's main screen: a toolbar, a bottom navigation bar with three tabs, and a content
 * frame that shows one page at a time, chosen by setFragment from an index from 0 to 11. The tab
 * pages for indices 0, 2 and 3 are created once and then hidden or shown, while the device pages
 * for indices 4 to 11 are removed whenever another page is chosen and built anew on the next
 * visit. The visible page and its index live in static QSYS fields; the toolbar, the menu, the
 * back key and the navigation icon all read these fields to forward work to that page's
 * onBackKeyDown, onMenuPrepare and onMenuClick. onCreate also asks for any missing storage and
 * location permissions, and onActivityResult hands file-chooser results back to the health or mine
 * tab.
 */
package com.peltavan.mhome;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Because setFragment is public and onCreate stores this instance in QSYS.mActivityTabbar and in
 * the static activity field, page switches can be driven from outside the bottom bar; onDestroy
 * clears both references.
 */
public class ActivityTabbar extends AppCompatActivity
{
    /**
     * Request code under which onActivityResult passes a chooser result to the health tab's
     * callbacks; results with FILECHOOSER_RESULTCODE go to the mine tab instead.
     */
    public static final int FILECHOOSER_RESULTCODE_HEALTH = 1001;

    /**
     * Log tag taken from the runtime class name, so a subclass would log under its own name rather
     * than ActivityTabbar.
     */
    private String TAG = this.getClass().getSimpleName();

    private Intent mIntent;
    /**
     * Set in initView: false only when the configuration reports portrait, and true both for
     * landscape and for an undefined orientation.
     */
    private boolean mScreenLandScape = false; //是否是水平屏幕
    public FragmentManager fragmentManager;
    /**
     * Shared between setFragment and hideAllFragments: setFragment begins a new transaction here
     * before hideAllFragments adds its hide and remove steps to it, so hideAllFragments relies on
     * setFragment having begun one.
     */
    public FragmentTransaction fragmentTransaction;
    private FrameLayout FrameLayoutContent;

    private LinearLayout my_layout;
    private LinearLayout health_layout;
    private LinearLayout device_layout;

    /**
     * Assigned in initView; setFragment calls it on every switch, which is why initView has to run
     * before the first setFragment.
     */
    public  ActionBar actionBar;
    private AppBarLayout layout_appbar;
    public  Toolbar toolbar;

    public  LinearLayout runingStateLayout;
    public  TextView runingStateText;
    public  ProgressBar runingProgressBar;

    public BottomNavigationView navView;

    /**
     * Not assigned in this class; setToolbar works with a local variable of the same name that it
     * looks up in the toolbar.
     */
    public LinearLayout BTN_ToolbarRight;

    /**
     * Tab pages, kept across switches: hideAllFragments only hides them, and onCreate adopts any
     * that the FragmentManager restored.
     */
    private FragmentTabbarHealth fragmentHealth;
    private FragmentTabbarDeviceList fragmentDevice;
    private FragmentTabbarMine fragmentMine;
    /**
     * Device pages, held only while shown: hideAllFragments removes each one from the manager and
     * sets its field back to null, so every visit creates a fresh instance.
     */
    private FragmentMHeart fragmentMheart;
    private FragmentRadar fragmentRadar;
    private FragmentBloodP fragmentBloodP;
    private FragmentBloodS fragmentBloodS;
    private FragmentWeight fragmentWeight;
    private FragmentBodyTemp fragmentBodyTemp;
    private FragmentECGPATCH fragmentEcgpatch;
    private FragmentSpo2 fragmentSpo2;

    /**
     * Maps the three bottom-bar items onto setFragment indices: device to 2, health to 0, mine to
     * 3. Returning true marks the item as selected; an unknown id returns false, so the bar keeps
     * its old selection.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_device:
                    setFragment(2);
                    return true;
                case R.id.navigation_health:
                    setFragment(0);
                    return true;
                case R.id.navigation_mine:
                    setFragment(3);
                    return true;
            }
            return false;
        }
    };

    /**
     * Static handle to the live instance, set in onCreate and reset to null in onDestroy, so it is
     * null whenever no instance exists.
     */
    public static Activity activity;
    /**
     * Request code checked in onActivityResult, where a cancelled result for it finishes the
     * activity; the permission request in onCreate uses a different code.
     */
    private static final int MY_PERMISSIONS_REQUEST_ENABLE_BT = 1;
    private long exitTime =0;
    @Override
    protected void onStop() {
        super.onStop();
        // Marks the app as not in view while this screen is stopped; onResume clears the flag
        // again.
        QSYS.isAPPbackground=true;
    }
    @Override
    protected void onResume() {
        // Runs before super.onResume so the right-hand toolbar button, including the
        // unread-message badge, is rebuilt from the current QSYS values each time the screen
        // returns.
        setToolbar();
        super.onResume();
        QSYS.isAPPbackground=false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        activity = null;
        // Resetting the shared page state means the next onCreate opens the health tab (index 0),
        // and the back, menu and navigation handlers find no page of the destroyed instance to
        // forward to.
        QSYS.mCurrentShowFragmentIndex = 0;
        QSYS.mCurrentShowFragment = null;
        QSYS.mActivityTabbar = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView and the page setup, so both static references already point
        // here while the first page is created.
        activity= this;
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorBaseAPP,null));
        QSYS.mActivityTabbar = this;
        setContentView(R.layout.activity_tabbar);
        navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        FrameLayoutContent = findViewById(R.id.content);

        fragmentManager = getSupportFragmentManager();
        // After a recreation, the FragmentManager already holds the old instance's fragments while
        // every field here is null. Tab pages are adopted into their fields so setFragment reuses
        // them. Any other page is removed at once with commitNow, because hideAllFragments only
        // sees pages stored in its fields and would otherwise leave that page on screen.
        for (Fragment restored : fragmentManager.getFragments()) {  // 重建时FragmentManager已恢复的页面: 标签页沿用, 设备页去掉
            if (restored instanceof FragmentTabbarHealth) fragmentHealth = (FragmentTabbarHealth) restored;
            else if (restored instanceof FragmentTabbarDeviceList) fragmentDevice = (FragmentTabbarDeviceList) restored;
            else if (restored instanceof FragmentTabbarMine) fragmentMine = (FragmentTabbarMine) restored;
            else fragmentManager.beginTransaction().remove(restored).commitNow();
        }
        // initView must come first: setFragment uses toolbar and actionBar, which initView
        // assigns.
        initView();
        // Shows the page whose index is stored in QSYS; since onDestroy resets it to 0, a new
        // instance normally starts on the health tab. The bottom bar's highlighted item is not
        // changed here.
        setFragment(QSYS.mCurrentShowFragmentIndex);

        // Runtime permissions exist only from API 23 (M); on older systems they are granted at
        // install time, so this block is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 1.获取存储与定位权限状态
            int readStoragePermission, writeStoragePermission, locationPermission;
            readStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            writeStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

            // Counting first sizes the array exactly: with read and location denied, deniedCount
            // is 2 and ps receives those two names in that order, leaving no null slot.
            int deniedCount = 0;
            if (readStoragePermission != PackageManager.PERMISSION_GRANTED) deniedCount++;
            if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) deniedCount++;
            if (locationPermission != PackageManager.PERMISSION_GRANTED) deniedCount++;

            if (deniedCount != 0) {  //判断是否需要 向用户询问, 请求权限
                String[] ps = new String[deniedCount];
                int idx = 0;
                if (readStoragePermission != PackageManager.PERMISSION_GRANTED) ps[idx++] = Manifest.permission.READ_EXTERNAL_STORAGE;
                if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) ps[idx++] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                if (locationPermission != PackageManager.PERMISSION_GRANTED) ps[idx++] = Manifest.permission.ACCESS_FINE_LOCATION;

                // After the fills, idx equals deniedCount, so the request code is 1, 2 or 3
                // depending on how many permissions were missing (2 in the example above);
                // onRequestPermissionsResult only logs this code and does not branch on it.
                requestPermissions(ps, idx);
            }
        }
    }

    public void initView() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //当前为竖屏
            mScreenLandScape = false;
        } else {//为横屏
            mScreenLandScape = true;
        }
        layout_appbar = findViewById(R.id.layout_appbar);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // getSupportActionBar below returns the bar backed by this toolbar only after this call.
        setSupportActionBar(toolbar);
        // Called before any page is chosen, so it draws the right-hand button from the index left
        // in QSYS; setFragment redraws it after each switch.
        setToolbar();
        toolbar.showOverflowMenu();


        //设置ActionBar导航按钮
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Starts without the up arrow; setFragment turns it on for every page except the
            // health tab, and tapping that arrow fires the navigation click listener below.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        // The navigation icon acts like the back key: it forwards to the current page's
        // onBackKeyDown, checking the same list of types as onKeyDown. If there is no current
        // page, or the page's type is not listed, the click does nothing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if (QSYS.mCurrentShowFragment != null) {
                    if (QSYS.mCurrentShowFragment instanceof FragmentTabbarHealth) {
                        ((FragmentTabbarHealth) QSYS.mCurrentShowFragment).onBackKeyDown();
                    } else if (QSYS.mCurrentShowFragment instanceof FragmentMHeart) {
                        ((FragmentMHeart) QSYS.mCurrentShowFragment).onBackKeyDown();
                    } else if (QSYS.mCurrentShowFragment instanceof FragmentECGPATCH) {
                        ((FragmentECGPATCH) QSYS.mCurrentShowFragment).onBackKeyDown();
                    } else if (QSYS.mCurrentShowFragment instanceof FragmentSpo2) {
                        ((FragmentSpo2) QSYS.mCurrentShowFragment).onBackKeyDown();
                    } else if (QSYS.mCurrentShowFragment instanceof FragmentTabbarDeviceList) {
                        ((FragmentTabbarDeviceList) QSYS.mCurrentShowFragment).onBackKeyDown();
                    } else if (QSYS.mCurrentShowFragment instanceof FragmentTabbarMine) {
                        ((FragmentTabbarMine) QSYS.mCurrentShowFragment).onBackKeyDown();
                    } else if (QSYS.mCurrentShowFragment instanceof FragmentBloodP) {
                        ((FragmentBloodP) QSYS.mCurrentShowFragment).onBackKeyDown();
                    } else if (QSYS.mCurrentShowFragment instanceof FragmentBloodS) {
                        ((FragmentBloodS) QSYS.mCurrentShowFragment).onBackKeyDown();
                    } else if (QSYS.mCurrentShowFragment instanceof FragmentWeight) {
                        ((FragmentWeight) QSYS.mCurrentShowFragment).onBackKeyDown();
                    } else if (QSYS.mCurrentShowFragment instanceof FragmentBodyTemp) {
                        ((FragmentBodyTemp) QSYS.mCurrentShowFragment).onBackKeyDown();
                    } else if (QSYS.mCurrentShowFragment instanceof FragmentRadar) {
                        ((FragmentRadar) QSYS.mCurrentShowFragment).onBackKeyDown();
                    }
                }
            }
        });
    }

    /**
     * Picks the right-hand toolbar button from QSYS.mCurrentShowFragmentIndex: indices 0, 1 and 3
     * show the message entry, badged when QSYS.numberOfUnreadMessage is above 0; index 2 shows the
     * shop entry; every other index hides it. runOnUiThread runs the body at once when already on
     * the UI thread and posts it otherwise, so the method can be called from any thread.
     */
    public void setToolbar(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looked up again on each call; this local BTN_ToolbarRight shadows the field of
                // the same name.
                LinearLayout BTN_ToolbarRight = toolbar.findViewById(R.id.btn_toolbar_right);
                TextView TEXT_ToolbarRight = toolbar.findViewById(R.id.text_toolbar_right);

                if (QSYS.mCurrentShowFragmentIndex == 0 ||
                        QSYS.mCurrentShowFragmentIndex == 1 || QSYS.mCurrentShowFragmentIndex == 3) {
                    ImageView ICON_ToolbarRight = toolbar.findViewById(R.id.icon_toolbar_right);
                    if( QSYS.numberOfUnreadMessage >0) {
                        ICON_ToolbarRight.setImageResource(R.mipmap.icon_message_1_badged);
                    }else{
                        ICON_ToolbarRight.setImageResource(R.mipmap.icon_message_1);
                    }
                    TEXT_ToolbarRight.setText("消息");
                    BTN_ToolbarRight.setVisibility(View.VISIBLE);
                } else if (QSYS.mCurrentShowFragmentIndex == 2)
                {
                    ImageView ICON_ToolbarRight = toolbar.findViewById(R.id.icon_toolbar_right);
                    ICON_ToolbarRight.setImageResource(R.mipmap.icon_shopping);
                    TEXT_ToolbarRight.setText("商城");
                    BTN_ToolbarRight.setVisibility( View.VISIBLE);

                }else {
                    // INVISIBLE rather than GONE keeps the button's space in the toolbar layout.
                    BTN_ToolbarRight.setVisibility(View.INVISIBLE);
                }
            }
        });
    }//////tool菜单
    /**
     * Returns true with no items so that the menu is displayed; its contents are supplied each
     * time in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared first because the menu object is reused; without this, items from the previously
        // shown page would pile up next to the current page's. setFragment calls
        // invalidateOptionsMenu, which leads back here after every page switch.
        menu.clear();
        if (QSYS.mCurrentShowFragment instanceof FragmentTabbarHealth) {
            ((FragmentTabbarHealth) QSYS.mCurrentShowFragment).onMenuPrepare(menu);
        } else if (QSYS.mCurrentShowFragment instanceof FragmentTabbarMine) {
            ((FragmentTabbarMine) QSYS.mCurrentShowFragment).onMenuPrepare(menu);
        } else if (QSYS.mCurrentShowFragment instanceof FragmentTabbarDeviceList) {
            ((FragmentTabbarDeviceList) QSYS.mCurrentShowFragment).onMenuPrepare(menu);
        } else if (QSYS.mCurrentShowFragment instanceof FragmentMHeart) {
            ((FragmentMHeart) QSYS.mCurrentShowFragment).onMenuPrepare(menu);
        } else if (QSYS.mCurrentShowFragment instanceof FragmentECGPATCH) {
            ((FragmentECGPATCH) QSYS.mCurrentShowFragment).onMenuPrepare(menu);
        } else if (QSYS.mCurrentShowFragment instanceof FragmentSpo2) {
            ((FragmentSpo2) QSYS.mCurrentShowFragment).onMenuPrepare(menu);
        } else if (QSYS.mCurrentShowFragment instanceof FragmentBloodP) {
            ((FragmentBloodP) QSYS.mCurrentShowFragment).onMenuPrepare(menu);
        } else if (QSYS.mCurrentShowFragment instanceof FragmentBloodS) {
            ((FragmentBloodS) QSYS.mCurrentShowFragment).onMenuPrepare(menu);
        } else if (QSYS.mCurrentShowFragment instanceof FragmentWeight) {
            ((FragmentWeight) QSYS.mCurrentShowFragment).onMenuPrepare(menu);
        } else if (QSYS.mCurrentShowFragment instanceof FragmentBodyTemp) {
            ((FragmentBodyTemp) QSYS.mCurrentShowFragment).onMenuPrepare(menu);
        } else if (QSYS.mCurrentShowFragment instanceof FragmentRadar) {
            ((FragmentRadar) QSYS.mCurrentShowFragment).onMenuPrepare(menu);
        }
        // Returning true keeps the menu displayed even when the current page added nothing to it.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each if below is checked in turn rather than as an else chain, and every listed page
        // type that matches receives the item and its id. The result always comes from the
        // superclass, so the click is not reported as consumed here.
        int id = item.getItemId();
        if(QSYS.mCurrentShowFragment instanceof  FragmentTabbarHealth){
            ((FragmentTabbarHealth) QSYS.mCurrentShowFragment).onMenuClick(item,id);
        }
        if(QSYS.mCurrentShowFragment instanceof  FragmentTabbarMine){
            ((FragmentTabbarMine) QSYS.mCurrentShowFragment).onMenuClick(item,id);
        }
        if(QSYS.mCurrentShowFragment instanceof  FragmentTabbarDeviceList){
            ((FragmentTabbarDeviceList) QSYS.mCurrentShowFragment).onMenuClick(item,id);
        }
        if(QSYS.mCurrentShowFragment instanceof  FragmentMHeart){
            ((FragmentMHeart) QSYS.mCurrentShowFragment).onMenuClick(item,id);
        }
        if(QSYS.mCurrentShowFragment instanceof  FragmentECGPATCH){
            ((FragmentECGPATCH) QSYS.mCurrentShowFragment).onMenuClick(item,id);
        }
        if(QSYS.mCurrentShowFragment instanceof  FragmentSpo2){
            ((FragmentSpo2) QSYS.mCurrentShowFragment).onMenuClick(item,id);
        }

        if(QSYS.mCurrentShowFragment instanceof  FragmentBloodP){
            ((FragmentBloodP) QSYS.mCurrentShowFragment).onMenuClick(item,id);
        }

        if(QSYS.mCurrentShowFragment instanceof  FragmentBloodS){
            ((FragmentBloodS) QSYS.mCurrentShowFragment).onMenuClick(item,id);
        }

        if(QSYS.mCurrentShowFragment instanceof  FragmentWeight){
            ((FragmentWeight) QSYS.mCurrentShowFragment).onMenuClick(item,id);
        }

        if(QSYS.mCurrentShowFragment instanceof  FragmentBodyTemp){
            ((FragmentBodyTemp) QSYS.mCurrentShowFragment).onMenuClick(item,id);
        }

        if(QSYS.mCurrentShowFragment instanceof  FragmentRadar){
            ((FragmentRadar) QSYS.mCurrentShowFragment).onMenuClick(item,id);
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the press of Back is taken over. While a page is current, the press goes to that
        // page's onBackKeyDown and is consumed, even when the page's type is not in the list, so
        // Back never finishes the activity from here. With no current page, the default handling
        // runs.
        if (keyCode== KeyEvent.KEYCODE_BACK && event.getAction() ==KeyEvent.ACTION_DOWN )
        {
            if(QSYS.mCurrentShowFragment!=null) {
                if(QSYS.mCurrentShowFragment instanceof  FragmentTabbarHealth){
                    ((FragmentTabbarHealth) QSYS.mCurrentShowFragment).onBackKeyDown();
                }else if(QSYS.mCurrentShowFragment instanceof  FragmentMHeart){
                    ((FragmentMHeart) QSYS.mCurrentShowFragment).onBackKeyDown();
                }else if(QSYS.mCurrentShowFragment instanceof  FragmentECGPATCH){
                    ((FragmentECGPATCH) QSYS.mCurrentShowFragment).onBackKeyDown();
                }else if(QSYS.mCurrentShowFragment instanceof  FragmentSpo2){
                    ((FragmentSpo2) QSYS.mCurrentShowFragment).onBackKeyDown();
                }else if(QSYS.mCurrentShowFragment instanceof  FragmentTabbarDeviceList){
                    ((FragmentTabbarDeviceList) QSYS.mCurrentShowFragment).onBackKeyDown();
                }else if(QSYS.mCurrentShowFragment instanceof  FragmentTabbarMine){
                    ((FragmentTabbarMine) QSYS.mCurrentShowFragment).onBackKeyDown();
                }else if(QSYS.mCurrentShowFragment instanceof  FragmentBloodP){
                    ((FragmentBloodP) QSYS.mCurrentShowFragment).onBackKeyDown();
                }else if(QSYS.mCurrentShowFragment instanceof  FragmentBloodS){
                    ((FragmentBloodS) QSYS.mCurrentShowFragment).onBackKeyDown();
                }else if(QSYS.mCurrentShowFragment instanceof  FragmentWeight){
                    ((FragmentWeight) QSYS.mCurrentShowFragment).onBackKeyDown();
                }else if(QSYS.mCurrentShowFragment instanceof  FragmentBodyTemp){
                    ((FragmentBodyTemp) QSYS.mCurrentShowFragment).onBackKeyDown();
                }else if(QSYS.mCurrentShowFragment instanceof  FragmentRadar){
                    ((FragmentRadar) QSYS.mCurrentShowFragment).onBackKeyDown();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void hideAllFragments() {
        // Adds to the transaction begun in setFragment; nothing changes until setFragment commits
        // it. Tab pages are only hidden, so their views and state survive, whereas each device
        // page is removed and its field nulled.
        if (fragmentHealth!= null) {
            fragmentTransaction.hide(fragmentHealth);
        }
        if (fragmentDevice != null) {
            fragmentTransaction.hide(fragmentDevice);
        }

        if (fragmentMine!= null) {
            fragmentTransaction.hide(fragmentMine);
        }

        if (fragmentMheart != null) {
            fragmentTransaction.remove(fragmentMheart);
            // Nulling the field here is what makes setFragment build a new device page on the next
            // visit, even when the same page is chosen again: choosing index 4 while on index 4
            // removes the old FragmentMHeart and adds a new one in one transaction.
            fragmentMheart=null;
        }
        if (fragmentRadar != null) {
            fragmentTransaction.remove(fragmentRadar);
            fragmentRadar=null;
        }
        if (fragmentBloodP != null) {
            fragmentTransaction.remove(fragmentBloodP);
            fragmentBloodP=null;
        }
        if (fragmentBloodS != null) {
            fragmentTransaction.remove(fragmentBloodS);
            fragmentBloodS=null;
        }
        if (fragmentWeight != null) {
            fragmentTransaction.remove(fragmentWeight);
            fragmentWeight=null;
        }
        if (fragmentBodyTemp != null) {
            fragmentTransaction.remove(fragmentBodyTemp);
            fragmentBodyTemp=null;
        }        if (fragmentEcgpatch != null) {
            fragmentTransaction.remove(fragmentEcgpatch);
            fragmentEcgpatch=null;
        }        if (fragmentSpo2 != null) {
            fragmentTransaction.remove(fragmentSpo2);
            fragmentSpo2=null;
        }
    }

    /**
     * Shows the page for index and makes it the current page. It begins a transaction, lets
     * hideAllFragments hide the tabs and remove any device page, adds the chosen page if its field
     * is null, then commits. The toolbar title and up arrow are set per page, and the index is
     * stored in QSYS before the right-hand button and the menu are rebuilt.
     */
    public void setFragment(int index){
        fragmentTransaction = fragmentManager.beginTransaction();
        hideAllFragments();

        switch (index) {
            case 0:
                toolbar.setTitle(R.string.label_familyhealth);
                // No up arrow on the health tab; every other case enables it, so the toolbar's
                // navigation click can route back on those pages.
                actionBar.setDisplayHomeAsUpEnabled(false);
                // A tab page is added only the first time, or not at all if onCreate adopted a
                // restored one; later visits just show it again.
                if (fragmentHealth == null) {
                        fragmentHealth = new FragmentTabbarHealth();
                        fragmentTransaction.add(FrameLayoutContent.getId(), fragmentHealth);
                    }
                    fragmentTransaction.show(fragmentHealth);
                    QSYS.mCurrentShowFragment = fragmentHealth;
                break;
            case 1:
                // There is no break, so index 1 logs and continues into case 2, showing the device
                // list, while QSYS keeps 1 as the index; setToolbar treats 1 like 0 and 3.
                Log.e(TAG,"环境页面还没做!!!");
            case 2:
                actionBar.setDisplayHomeAsUpEnabled(true);//使返回键可用
                toolbar.setTitle(R.string.tabbar_device);
                if (fragmentDevice == null) {
                        fragmentDevice = new FragmentTabbarDeviceList();
                        fragmentTransaction.add(FrameLayoutContent.getId(), fragmentDevice);
                    }
                    fragmentTransaction.show(fragmentDevice);
                    QSYS.mCurrentShowFragment = fragmentDevice;
                break;
            case 3:
                toolbar.setTitle(R.string.tabbar_my);
                actionBar.setDisplayHomeAsUpEnabled(true);//使返回键可用
                if (fragmentMine== null) {
                        fragmentMine = new FragmentTabbarMine();
                        fragmentTransaction.add(FrameLayoutContent.getId(), fragmentMine);

                    }
                    fragmentTransaction.show(fragmentMine);
                    QSYS.mCurrentShowFragment = fragmentMine;
                break;
            case 4:
                actionBar.setDisplayHomeAsUpEnabled(true);//使返回键可用
                toolbar.setTitle(R.string.tabbar_device);
                // Always true at this point, since hideAllFragments has just removed and nulled
                // any FragmentMHeart; the same holds for cases 5 to 11.
                if (fragmentMheart == null) {
                    fragmentMheart = new FragmentMHeart();
                    fragmentTransaction.add(FrameLayoutContent.getId(), fragmentMheart);
                }
                fragmentTransaction.show(fragmentMheart);
                QSYS.mCurrentShowFragment = fragmentMheart;
                break;
            case 5:
                actionBar.setDisplayHomeAsUpEnabled(true);//使返回键可用
                toolbar.setTitle(R.string.tabbar_device);
                if (fragmentRadar == null) {
                    fragmentRadar = new FragmentRadar();
                    fragmentTransaction.add(FrameLayoutContent.getId(), fragmentRadar);
                }
                fragmentTransaction.show(fragmentRadar);
                QSYS.mCurrentShowFragment = fragmentRadar;
                break;
            case 6:
                actionBar.setDisplayHomeAsUpEnabled(true);//使返回键可用
                toolbar.setTitle(R.string.tabbar_device);
                if (fragmentBloodP == null) {
                    fragmentBloodP = new FragmentBloodP();
                    fragmentTransaction.add(FrameLayoutContent.getId(), fragmentBloodP);
                }
                fragmentTransaction.show(fragmentBloodP);
                QSYS.mCurrentShowFragment = fragmentBloodP;
                break;
            case 7:
                actionBar.setDisplayHomeAsUpEnabled(true);//使返回键可用
                toolbar.setTitle(R.string.tabbar_device);
                if (fragmentWeight == null) {
                    fragmentWeight = new FragmentWeight();
                    fragmentTransaction.add(FrameLayoutContent.getId(), fragmentWeight);
                }
                fragmentTransaction.show(fragmentWeight);
                QSYS.mCurrentShowFragment = fragmentWeight;
                break;

            case 8:
                actionBar.setDisplayHomeAsUpEnabled(true);//使返回键可用
                // Indices 8 and 9 set their own titles; the other device pages reuse the device
                // tab's title.
                toolbar.setTitle(R.string.tabbar_ecgpatch);
                if (fragmentEcgpatch == null) {
                    fragmentEcgpatch = new FragmentECGPATCH();
                    fragmentTransaction.add(FrameLayoutContent.getId(), fragmentEcgpatch);
                }
                fragmentTransaction.show(fragmentEcgpatch);
                QSYS.mCurrentShowFragment = fragmentEcgpatch;
                break;

            case 9:
                actionBar.setDisplayHomeAsUpEnabled(true);//使返回键可用
                toolbar.setTitle(R.string.tabbar_spo2);
                if (fragmentSpo2 == null) {
                    fragmentSpo2 = new FragmentSpo2();
                    fragmentTransaction.add(FrameLayoutContent.getId(), fragmentSpo2);
                }
                fragmentTransaction.show(fragmentSpo2);
                QSYS.mCurrentShowFragment = fragmentSpo2;
                break;
            case 10:
                actionBar.setDisplayHomeAsUpEnabled(true);//使返回键可用
                toolbar.setTitle(R.string.tabbar_device);
                if (fragmentBodyTemp == null) {
                    fragmentBodyTemp = new FragmentBodyTemp();
                    fragmentTransaction.add(FrameLayoutContent.getId(), fragmentBodyTemp);
                }
                fragmentTransaction.show(fragmentBodyTemp);
                QSYS.mCurrentShowFragment = fragmentBodyTemp;
                break;
            case 11:
                actionBar.setDisplayHomeAsUpEnabled(true);//使返回键可用
                toolbar.setTitle(R.string.tabbar_device);
                if (fragmentBloodS == null) {
                    fragmentBloodS = new FragmentBloodS();
                    fragmentTransaction.add(FrameLayoutContent.getId(), fragmentBloodS);
                }
                fragmentTransaction.show(fragmentBloodS);
                QSYS.mCurrentShowFragment = fragmentBloodS;
                break;
        }
        // commit is asynchronous, so the views change on a later pass of the main thread, while
        // QSYS.mCurrentShowFragment already points at the new page and the menu and back handling
        // switch at once. An index outside 0 to 11 matches no case: the transaction only hides and
        // removes, nothing is shown, QSYS.mCurrentShowFragment keeps its old value, and the index
        // is still stored.
        fragmentTransaction.commit();
        // Stored before setToolbar, which reads it to choose the right-hand button.
        QSYS.mCurrentShowFragmentIndex = index;
        setToolbar();
        // Makes the system call onPrepareOptionsMenu again so that the menu belongs to the new
        // page.
        invalidateOptionsMenu();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // For the request made in onCreate, this code is the number of permissions asked for.
        Log.e(TAG, "onRequestPermissionsResult:"+String.format("%d", requestCode));
        // An empty result means the request was interrupted before the user answered, so there is
        // nothing to report.
        if( grantResults==null || grantResults.length <= 0 )
            return;

        //Look who failed
        String deniedPermissions = "";
        // Collects the names of refused permissions into one string, each name followed by a
        // space. If read storage and location were refused, both names appear in that order; if
        // everything was granted, nothing is appended and the method returns before the dialog.
        for( int i=0; i<grantResults.length; i++)
        {
            if( grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                if(permissions!=null && permissions.length>=i )
                    deniedPermissions += permissions[i] + " ";
                else
                    Log.e("onRequestPermissionsResult", String.format("奇怪，权限为空!!! idx=%d", i));
            }
        }

        if( deniedPermissions.length() == 0 )
            return;

        // Lists the refused permissions and explains why they are needed. The OK button only
        // dismisses the dialog and the dismiss listener does nothing, so a refusal does not stop
        // the screen here.
        AlertDialog.Builder buider=new AlertDialog.Builder(this);
        buider.setTitle("以下权限未获取!");
        buider.setMessage(String.format("%s \n曼丁健康+需要获取您的大致位置访问权限以使用蓝牙，同时需要允许访问存储以保存和读取数据", deniedPermissions));
        buider.setPositiveButton(android.R.string.ok,null);
        buider.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        buider.show();
    }


    /**
     * Copies of the chooser callbacks taken from the mine or health tab in onActivityResult; each
     * chooser result overwrites them.
     */
    private ValueCallback<Uri> mUploadMessage;// 表单的数据信息
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Request code whose result goes to the mine tab's callbacks.
     */
    private final static int FILECHOOSER_RESULTCODE = 101;// 表单的结果回调

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled result for this request code ends the activity without looking at any
        // file-chooser result.
        if (requestCode == MY_PERMISSIONS_REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            finish();
            return;
        }

        if (requestCode == FILECHOOSER_RESULTCODE){
            mUploadMessage = fragmentMine.mUploadMessage;
            mUploadCallbackAboveL = fragmentMine.mUploadCallbackAboveL;
            // If the tab holds neither callback, there is no waiting file request, so the result
            // is dropped.
            if (null == mUploadMessage && null == mUploadCallbackAboveL) return;
            // The single Uri for the older one-file callback: null when the chooser was cancelled,
            // failed or returned no intent, so that callback is answered even when no file was
            // picked.
            Uri result = intent == null || resultCode != RESULT_OK ? null
                    : intent.getData();
            // The array callback takes priority: when it is set, the tab's onActivityResultAboveL
            // receives the raw result and handles it. Otherwise the older callback gets the Uri
            // and the activity drops its copy.
            if (mUploadCallbackAboveL != null) {
                fragmentMine.onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
        // Same routing as above, but for the health tab and keyed by FILECHOOSER_RESULTCODE_HEALTH
        // (1001); since 101 and 1001 differ, at most one of the two branches runs.
        if (requestCode == FILECHOOSER_RESULTCODE_HEALTH){
            mUploadMessage = fragmentHealth.mUploadMessage;
            mUploadCallbackAboveL = fragmentHealth.mUploadCallbackAboveL;
            if (null == mUploadMessage && null == mUploadCallbackAboveL) return;
            Uri result = intent == null || resultCode != RESULT_OK ? null
                    : intent.getData();
            if (mUploadCallbackAboveL != null) {
                fragmentHealth.onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }
}
