/*
 * Runs the registration screen, where a user enters a phone number, requests a verification code,
 * types a password twice, accepts the agreement and submits. The code button posts the phone
 * number to the VERIFYCODE URL. When returnCode is 0, it starts a one-second timer that disables
 * the button and counts down; counterVerifyCode is shared with that timer thread and is reset to 0
 * once it passes 60. The register button checks the inputs in a fixed order and then posts to the
 * REGISTER URL; on success it stores the username in QSYS.UIUserName and finishes. onResume
 * prefills the phone field from QSYS.UIUserName, and onDestroy cancels the timer.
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

public class ActivityRegister extends AppCompatActivity {
    private static final String TAG = ActivityRegister.class.getSimpleName();
    Activity thisActivity;
    EditText ET_phonenumber, ET_verifycode, ET_password, ET_repassword;
    String phonenmuber, verifycode, account, pwd;
    CheckBox CB_useragreement, CB_showpassword;
    Button BTN_getVerifyCode, BTN_Register, BTN_loginbyphone, BTN_gotobyphone, BTN_gotobyuser;
    LinearLayout layout_byphone, layout_byuser;
    int viewType = 1, counterVerifyCode = 0;
    /**
     * Daemon timer that drives the countdown; each successful code request replaces it.
     */
    Timer timer_verifycode;
    boolean success = true;
    int loginType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getColor(int, Theme) is called with a null theme, so the colour is read without theme
        // attributes.
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorBaseAPP,null));

        // Kept so the anonymous listeners below can pass the activity, because inside them `this`
        // is the listener.
        thisActivity = this;
        setContentView(R.layout.activity_register);

        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText("注册");

        //用户协议
        TextView tv_useragreement = findViewById(R.id.tv_useragreement);
        tv_useragreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the URL that QHTTP.HTTP_GetServerURL returns for the key
                // WEB_LICENSEAGREEMENT to QSYS.openUrlBySysWeb.
                QSYS.openUrlBySysWeb(thisActivity,QHTTP.HTTP_GetServerURL("WEB_LICENSEAGREEMENT"));
            }
        });

        //隐私政策
        TextView tv_privacypolicy = findViewById(R.id.tv_privacypolicy);
        tv_privacypolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QSYS.openUrlBySysWeb(thisActivity,QHTTP.HTTP_GetServerURL("WEB_PRIVACYPOLICY"));
            }
        });

        ET_phonenumber = findViewById(R.id.et_phonenumber);
        ET_verifycode = findViewById(R.id.et_verifycode);
        ET_password = findViewById(R.id.et_newpassword);
        ET_repassword = findViewById(R.id.et_newpasswordcheck);

        ET_verifycode.setText("");

        CB_useragreement  =   findViewById(R.id.cb_acceptagreement);

        //密码眼睛点击
        CB_showpassword   = findViewById(R.id.cb_passwordeye);
        CB_showpassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The text length is saved before the input type changes so the cursor can be put
                // back at the end afterwards; the same is then done for the confirm field.
                int pos = ET_password.getText().length();
                // Checked shows the password as plain text, and unchecked masks it again.
                ET_password.setInputType(isChecked ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                ET_password.setSelection(pos);
                pos = ET_repassword.getText().length();
                ET_repassword.setInputType(isChecked ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                ET_repassword.setSelection(pos);
            }
        });

        //获取验证码按钮
        BTN_getVerifyCode = findViewById(R.id.btn_get_veryfycode);
        BTN_getVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //请求验证码
                String reqBody="phone="+Uri.encode(ET_phonenumber.getText().toString())+"&type=REGISTER";
                // Only returnCode 0 counts as success; any other code shows returnMessage in a
                // toast.
                CommonResult cr = QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("VERIFYCODE"), reqBody,"POST", true);

                if(cr.returnCode == 0){
                    // Any earlier countdown is cancelled so that only one timer updates the
                    // button.
                    if (timer_verifycode != null) timer_verifycode.cancel();
                    timer_verifycode = new Timer(true);
                    timer_verifycode.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Log.i(TAG, "Timer Run()");
                            // This runs on the timer's thread, so every change to the button is
                            // posted through runOnUiThread.
                            counterVerifyCode++;
                            // Example: the first tick comes one second after the request, with
                            // counter 1, and shows 59 seconds left; tick 60 shows 0; tick 61 finds
                            // counter 61, which is over 60, and restores the button. Until the
                            // first tick, the button stays enabled.
                            if (counterVerifyCode > 60) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        BTN_getVerifyCode.setText("获取验证码");
                                        BTN_getVerifyCode.setBackgroundColor(getResources().getColor(R.color.colorBaseAPP, null));
                                        BTN_getVerifyCode.setEnabled(true);
                                    }
                                });
                                // Reset so that the next request counts down from 60 again.
                                counterVerifyCode = 0;
                                // Cancelling from inside the task stops any further runs of this
                                // timer.
                                timer_verifycode.cancel();
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        BTN_getVerifyCode.setEnabled(false);
                                        BTN_getVerifyCode.setBackgroundColor(getResources().getColor(R.color.gray, null));
                                        BTN_getVerifyCode.setText(String.format("剩余:%d秒", (60 - counterVerifyCode)));
                                    }
                                });
                            }
                        }
                    }, 1000, 1000);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(QSYS.App_Context, "验证码已发送", Toast.LENGTH_LONG).show();
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The server's returnMessage is appended so the user sees why the
                            // request failed.
                            Toast.makeText(QSYS.App_Context, "请求验证码失败:" + cr.returnMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        //注册
        BTN_Register = findViewById(R.id.btn_nextafterverify);
        // Reuses the btn_nextafterverify button from the layout and relabels it for registering.
        BTN_Register.setText("注册");
        BTN_Register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks below run in order, and the first one that fails shows a toast and
                // returns, so at most one message appears per click.
                String username = ET_phonenumber.getText().toString();
                String code   = ET_verifycode.getText().toString();
                String newpwd = ET_password.getText().toString();
                String newpwdcheck= ET_repassword.getText().toString();

                if(username == null || username.length() == 0){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(QSYS.App_Context, "用户名不能为空", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                // The code must be exactly 6 characters: "12345" or "1234567" is rejected.
                if(code == null || code.length() != 6){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(QSYS.App_Context, "请输入6位验证码", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                // Only the first password's length is checked here; a confirm entry of a different
                // length is caught by the equality check next.
                if(newpwd == null || newpwdcheck == null || newpwd.length()<6){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(QSYS.App_Context, "密码长度至少为6位", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                if( !newpwd.equals(newpwdcheck)){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(QSYS.App_Context, "两次输入的密码不一致", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                // The agreement box is checked last, so input errors are reported before a missing
                // acceptance.
                if(CB_useragreement.isChecked()==false){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(QSYS.App_Context, "请仔细阅读并接受《软件许可协议》及《隐私保护协议》", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                //发送注册信息
                String reqBody="username="+Uri.encode(username)+"&password="+Uri.encode(newpwd)+"&code="+Uri.encode(code);
                CommonResult cr = QHTTP.HTTP_Request(QHTTP.HTTP_GetServerURL("REGISTER"), reqBody,"POST", true);
                if(cr.returnCode == 0){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(QSYS.App_Context, "注册成功，去登录", Toast.LENGTH_LONG).show();
                            // Stores the new username before finishing, so code that reads
                            // QSYS.UIUserName, such as this activity's onResume, gets the
                            // registered account.
                            QSYS.UIUserName = username;
                            finish();
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(QSYS.App_Context, "注册失败"+cr.returnMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to this screen, so the phone field shows the
        // last stored username.
        if( QSYS.UIUserName != null){
            ET_phonenumber.setText(QSYS.UIUserName);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread so it no longer posts updates to the button after the activity is
        // gone.
        if (timer_verifycode != null) timer_verifycode.cancel();
    }

    /**
     * Returns true only when both strings are non-empty; TextUtils.isEmpty treats both null and ""
     * as empty.
     */
    private boolean checkDataValid (String textAPNName, String textAPNPort) {
        if (TextUtils.isEmpty(textAPNName)) {
            return false;
        }
        if (TextUtils.isEmpty(textAPNPort)) {
            return false;
        }
        return true;
    }
}
