/*
 * Runs the login screen: password login and SMS-code login both read the phone field and call
 * login(), which posts a form body to the server URL chosen by a key and, only when returnCode is
 * 0, records the user in QSYS, loads configuration and family data, starts ServiceAfterLogin and
 * replaces itself with ActivityTabbar. The code button posts the phone with type=LOGIN to the
 * VERIFYCODE URL. Two links open the register and forgot-password screens. onResume refills the
 * phone field from QSYS.UIUserName, so whatever screen last set that name decides what the user
 * sees on return.
 */
package com.peltavan.mhome;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityLogin extends AppCompatActivity {
    private static final String TAG = ActivityLogin.class.getSimpleName();
    /**
     * Kept so the anonymous click listeners can pass the activity as the Intent context, since
     * inside them this is the listener.
     */
    Activity thisActivity;
    EditText ET_phonenumber, ET_password, ET_verifycode;
    Button BTN_login, BTN_getVerifyCode, BTN_loginbycode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorBaseAPP, null));

        thisActivity = this;
        setContentView(R.layout.activity_login);

        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText("登录");

        ET_phonenumber = findViewById(R.id.et_phonenumber);
        ET_password = findViewById(R.id.et_password);
        ET_verifycode = findViewById(R.id.et_verifycode);

        //密码登录
        BTN_login = findViewById(R.id.btn_login);
        BTN_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are read as typed with no trimming, so a phone of only spaces passes the
                // emptiness check below.
                String username = ET_phonenumber.getText().toString();
                String pwd = ET_password.getText().toString();
                if (username.length() == 0 || pwd.length() == 0) {
                    Toast.makeText(QSYS.App_Context, "手机号和密码不能为空", Toast.LENGTH_LONG).show();
                    return;
                }
                // Uri.encode escapes form characters so the body keeps its fields apart, e.g.
                // password a+b&c=d% is sent as a%2Bb%26c%3Dd%25 instead of splitting into extra
                // parameters.
                login("LOGINWITHPWD", "username=" + Uri.encode(username) + "&password=" + Uri.encode(pwd), username);
            }
        });

        //获取验证码按钮
        BTN_getVerifyCode = findViewById(R.id.btn_get_veryfycode);
        BTN_getVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = ET_phonenumber.getText().toString();
                if (username.length() == 0) {
                    Toast.makeText(QSYS.App_Context, "手机号不能为空", Toast.LENGTH_LONG).show();
                    return;
                }
                // type=LOGIN asks for a code meant for login; register and reset screens ask for
                // other types, and the server tells them apart.
                String reqBody = "phone=" + Uri.encode(username) + "&type=LOGIN";
                // The request returns its CommonResult directly, so the toast below is shown
                // within the same click.
                CommonResult cr = QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("VERIFYCODE"), reqBody, "POST", true);
                if (cr.returnCode == 0) {
                    Toast.makeText(QSYS.App_Context, "验证码已发送", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(QSYS.App_Context, "请求验证码失败:" + cr.returnMessage, Toast.LENGTH_LONG).show();
                }
            }
        });

        //验证码登录
        BTN_loginbycode = findViewById(R.id.btn_loginbycode);
        BTN_loginbycode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = ET_phonenumber.getText().toString();
                String code = ET_verifycode.getText().toString();
                // Only the length is checked: any six characters pass, fewer or more are refused
                // before any request.
                if (username.length() == 0 || code.length() != 6) {
                    Toast.makeText(QSYS.App_Context, "请输入手机号和6位验证码", Toast.LENGTH_LONG).show();
                    return;
                }
                login("LOGINWITHCODE", "username=" + Uri.encode(username) + "&code=" + Uri.encode(code), username);
            }
        });

        //注册
        findViewById(R.id.tv_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(thisActivity, ActivityRegister.class));
            }
        });

        //忘记密码
        findViewById(R.id.tv_forgotpwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(thisActivity, ActivityForgotPwd.class));
            }
        });
    }

    /**
     * Shared by both login buttons: serverType picks the URL, reqBody is the already encoded form,
     * and username is the typed phone that becomes the logged-in name.
     */
    private void login(String serverType, String reqBody, String username) {
        CommonResult cr = QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL(serverType), reqBody, "POST", true);
        if (cr.returnCode != 0) {
            Toast.makeText(QSYS.App_Context, "登录失败:" + cr.returnMessage, Toast.LENGTH_LONG).show();
            return;
        }
        // Both names come from what the user typed, not from the server's reply.
        QSYS.LoginUserName = username;
        QSYS.UIUserName = username;
        QSYS.getSysConfig();
        // Must follow the assignment above, since the family lookup is given LoginUserName.
        QSYS.getFamilyMembersInfo(QSYS.LoginUserName);
        QSYS.getAppConfig();
        startService(new Intent(thisActivity, ServiceAfterLogin.class));
        // The background service is started before the tab screen; finish() then removes the login
        // screen from the back stack so Back from the tabs does not return here.
        startActivity(new Intent(thisActivity, ActivityTabbar.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after the register or reset screen closes; the null check leaves the
        // field empty on a first launch with no known user.
        if (QSYS.UIUserName != null) {
            ET_phonenumber.setText(QSYS.UIUserName);
        }
    }
}
