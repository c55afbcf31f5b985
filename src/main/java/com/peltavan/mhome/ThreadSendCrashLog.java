/*
 * Uploads crash logs in one pass on a background thread, provided Wi-Fi is connected and external
 * storage is readable. Each file in the log folder whose name starts with mhomecrash is read
 * whole, URL-encoded into a form body with its file name, and posted. The file is deleted only
 * when the server answers with return code 0, so failed uploads remain for a later run. After the
 * pass the thread sleeps 60 s and then ends.
 */
package com.peltavan.mhome;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class ThreadSendCrashLog extends Thread {
    private final static String TAG = "ThreadSendCrashLog";
    private String path = QSYS.DIR_Log_Data.getPath();
    private long GAP = 60 * 1000;
    private Context context;
    public ThreadSendCrashLog(Context context){
        this.context=context;
    }

    public void run() {
        try {
            if (!Helper.hasWifiConnection(context)) return;
            //没有发送成功的错误日志
            if (Helper.isExternalStorageReadable() ) {
                File[] errorlogs = new File(path).listFiles();
                if(errorlogs==null) return;
                for (File file:errorlogs){
                    Log.w(TAG,"找到崩溃日志:"+file.getPath());
                    if (file.getName().startsWith("mhomecrash"))
                    {
                        // An IOException on any file leaves the loop, so the remaining files wait
                        // for a later run.
                        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                            StringBuffer sb = new StringBuffer();
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                                Log.e("crashlog",line);
                            }
                            String post = "data=" + Uri.encode(sb.toString()) + "&filename=" + Uri.encode(file.getName());
                            String url=QHTTP.HTTP_GetServerURL("CRASHLOGUPLOAD");

                            // 提交日志前清除当前会话
                            QHTTP.HTTP_Token=null;
                            QHTTP.HTTP_SessionId=null;

                            CommonResult status = QHTTP.HTTP_Request(url, post,"POST",true);

                            if(status.returnCode==0){
                                file.delete();
                            } else {
                                Log.e(TAG, "发送崩溃日志失败：" + file.getName());
                            }
                        }
                    }
                }
            }
            // GAP only delays the end of this thread, because run makes one pass and does not
            // loop.
            Thread.sleep(GAP);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
