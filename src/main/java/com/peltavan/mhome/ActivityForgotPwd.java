/*
 * Lets the user reset a password with a phone verification code, reusing the registration layout
 * under a new title. The code button posts the phone number to the VERIFYCODE endpoint. On success
 * it starts a one-second timer that grays the button and counts down, then restores the button
 * after 60 ticks. The reset button checks its fields in a fixed order, then posts phone, password
 * and code to RESETPWD. On success it saves the phone in QSYS.UIUserName and closes the screen,
 * and each result is reported by a toast posted to the UI thread.
 */
package com.peltavan.mhome;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityForgotPwd extends AppCompatActivity {

    private static final String TAG = ActivityForgotPwd.class.getSimpleName();
    int viewType = 1;
    /**
     * Seconds counted since the last successful code request; the timer thread increments it and
     * sets it back to 0 once it passes 60.
     */
    int counterVerifyCode = 0;
    /**
     * Replaced on each successful code request, after the previous one is cancelled, and cancelled
     * again in onDestroy.
     */
    Timer timer_verifycode;
    Activity thisActivity = null;

    LinearLayout layout_byuser;
    LinearLayout layout_byphone;
    Button BTN_gotobyphone;
    Button BTN_gotobyuser;
    Button BTN_ResetPwd;
    Button BTN_getVerifyCode;
    Button BTN_loginbyphone;

    EditText ET_phonenumber;
    EditText ET_verifycode;
    EditText ET_password;
    EditText ET_repassword;
    String phonenmuber;
    String account;
    String pwd;
    String verifycode;

    CheckBox CB_showpassword;
    CheckBox CB_useragreement;
    boolean success = true;
    int loginType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Colors the status bar with the app's base color; the null theme argument resolves the
        // color without theme attributes.
        getWindow().setStatusBarColor(  getResources().getColor(R.color.colorBaseAPP, null));

        thisActivity = this;
        setContentView(R.layout.activity_register);

        //Set Title
        TextView titlebar = findViewById(R.id.tv_title);
        titlebar.setText("修改密码");

        ET_phonenumber = findViewById(R.id.et_phonenumber);
        ET_verifycode = findViewById(R.id.et_verifycode);
        ET_password = findViewById(R.id.et_newpassword);
        ET_repassword = findViewById(R.id.et_newpasswordcheck);
        ET_phonenumber.setText(phonenmuber);
        ET_verifycode.setText("");

        CB_useragreement = findViewById((R.id.cb_acceptagreement));

        CB_showpassword = findViewById(R.id.cb_passwordeye);
        CB_showpassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each cursor position is read before setInputType and restored afterwards, so the
                // caret stays at the end of the typed text.
                int pos1=ET_password.getText().length();
                ET_password.setInputType(isChecked==true?(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD):(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD));
                ET_password.setSelection(pos1);

                int pos2=ET_repassword.getText().length();
                // The ternary is written the other way round from the first field's, but both
                // fields end up visible when checked and masked when unchecked.
                ET_repassword.setInputType(isChecked==false?(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD):(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
                ET_repassword.setSelection(pos2);
            }
        });

        BTN_getVerifyCode = (Button) findViewById(R.id.btn_get_veryfycode);
        BTN_getVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strPhone = ET_phonenumber.getText().toString();
                // Uri.encode escapes characters such as + or & in the number so they cannot break
                // the form body.
                String strParam = "phone=" + Uri.encode(strPhone) + "&type=RESETPWD";
                CommonResult ret = QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("VERIFYCODE"), strParam, "POST", true);

                // A returnCode of 0 is treated as success; any other value shows returnMessage
                // instead.
                if (ret.returnCode == 0) {  // 成功

                    // Stops any earlier countdown so that two timers never tick the shared counter
                    // at once.
                    if (timer_verifycode != null) {
                        timer_verifycode.cancel();
                    }

                    // 定时更新获取验证码按钮
                    timer_verifycode = new Timer(true);
                    timer_verifycode.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Log.i(TAG, "Timer Run()");

                            // With the first tick at 1 s, the button shows 60-1 = 59 seconds left;
                            // tick 60 shows 0, and tick 61 takes the reset branch.
                            counterVerifyCode++;

                            // 超过60s则复位计数和按钮
                            if (counterVerifyCode > 60) {
                                // TimerTask runs on the timer's own thread, so every button change
                                // is posted back to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        BTN_getVerifyCode.setText("获取验证码");
                                        BTN_getVerifyCode.setBackgroundColor(getResources().getColor(R.color.colorBaseAPP, null));
                                        BTN_getVerifyCode.setEnabled(true);
                                    }
                                });

                                counterVerifyCode = 0;
                                // Cancelling from inside the task lets this run finish but stops
                                // all later ticks, so the button stays enabled until the next
                                // request.
                                timer_verifycode.cancel();
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        BTN_getVerifyCode.setEnabled(false);
                                        BTN_getVerifyCode.setBackgroundColor(getResources().getColor(R.color.gray, null));
                                        BTN_getVerifyCode.setText(String.format("剩余:%d秒", 60 - counterVerifyCode));
                                    }
                                });
                            }
                        }
                    }, 1000, 1000);

                    // 提示验证码已发送
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(QSYS.App_Context, "验证码已发送", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(QSYS.App_Context, "请求验证码失败:" + ret.returnMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        BTN_ResetPwd = (Button) findViewById(R.id.btn_nextafterverify);
        BTN_ResetPwd.setText("修改密码");
        BTN_ResetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String phone = ET_phonenumber.getText().toString();
                String verifycode = ET_verifycode.getText().toString();
                String pwd = ET_password.getText().toString();
                String pwdcheck = ET_repassword.getText().toString();

                // The checks run in order and the first one that fails shows its toast and
                // returns, so no request is sent. The code must be exactly 6 characters and the
                // password at least 6.
                if ((phone == null) || (phone.length() == 0)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(QSYS.App_Context, "用户名不能为空", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                if ((verifycode == null) || (verifycode.length() != 6)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(QSYS.App_Context, "请输入6位验证码", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                // The confirmation field gets no length check of its own, because the equality
                // test below forces it to match the password.
                if ((pwd == null) || (pwdcheck == null) || (pwd.length() < 6)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(QSYS.App_Context, "密码长度至少为6位", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                if (!pwd.equals(pwdcheck)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(QSYS.App_Context, "两次输入的密码不一致", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                // 发起重置密码请求
                String strParam = "username=" + Uri.encode(phone) + "&password=" + Uri.encode(pwd) + "&code=" + Uri.encode(verifycode);
                CommonResult ret = QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("RESETPWD"), strParam, "POST", true);

                if (ret.returnCode == 0) {  // 成功

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(QSYS.App_Context, "修改密码成功，去登录", Toast.LENGTH_LONG).show();
                            // Saving the phone lets a later screen, and onResume here, prefill the
                            // number.
                            QSYS.UIUserName = phone;
                            // The toast uses the application context, so it stays on screen after
                            // finish closes this activity.
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(QSYS.App_Context, "修改密码失败" + ret.returnMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    // 检查登录信息是否填充完毕
    private boolean checkDataValid(String username, String password) {
        // TextUtils.isEmpty counts both null and "" as empty, so this is true only when both
        // values hold text.
        return !(TextUtils.isEmpty(username) || TextUtils.isEmpty(password));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate and on every return to the screen, replacing the phone field
        // whenever a name has been saved.
        if (QSYS.UIUserName != null) {
            ET_phonenumber.setText(QSYS.UIUserName);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no further ticks post button updates after the activity is gone.
        if (timer_verifycode != null) {
            timer_verifycode.cancel();
        }
    }
}
