/*
 * Wraps the app's HTTP traffic with one fixed backend. HTTP_GetServerURL turns a key into an
 * endpoint URL, and the three request methods POST form or multipart bodies to such URLs and
 * report the outcome in a CommonResult. Login state is shared through the static HTTP_Token and
 * HTTP_SessionId. HTTP_Request fills them, and the "UserData" preferences, from Set-Cookie on a
 * reply whose JSON code is 0, and each request method sends them back as Cookie and X-CSRFToken
 * headers once HTTP_Token is non-null. HTTP_Request and HTTP_Download_File work on a new thread
 * and either join it or return at once, while HTTP_Upload_File blocks its caller.
 */
package com.peltavan.mhome;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QHTTP
{
    private static final String TAG = "QHTTP";

    /**
     * HTTP_Request sets this from a csrftoken Set-Cookie entry. While it is null, none of the
     * request methods here attach the Cookie or X-CSRFToken headers.
     */
    public static String HTTP_Token;
    /**
     * Sent only together with HTTP_Token, because the request methods test HTTP_Token alone before
     * attaching the cookie. A session id held without a token is therefore not sent.
     */
    public static String HTTP_SessionId;

    /**
     * Maps a key to a URL by exact, case-sensitive string match. Most keys append a path to the
     * base host, so "SYS_CONFIG" yields the base plus "/com/device_config". A null key throws
     * NullPointerException because equals is called on it.
     */
    public static String HTTP_GetServerURL(String _ServerType)
    {
        if (_ServerType.equals("SERVER"))
        {
            return "https://www.mhome-server.example";
        }
        else if (_ServerType.equals("MALL"))
        {
            return String.format("https://shop.mhome-store.example", "https://www.mhome-server.example");
        }
        else if (_ServerType.equals("SYS_CONFIG"))
        {
            return String.format("%s/com/device_config","https://www.mhome-server.example");
        }
        else if (_ServerType.equals("APP_CONFIG"))
        {
            return String.format("%s/com/app_config", "https://www.mhome-server.example");
        }
        else if (_ServerType.equals("APP_MESSAGE"))
        {
            return String.format("%s/com/app_message", "https://www.mhome-server.example");
        }
        else if (_ServerType.equals("WEB_NOTIFY"))
        {
            return String.format("%s/app_v2/notify","https://www.mhome-server.example");
        }
        else if (_ServerType.equals("HEALTHPAGE"))
        {
            return String.format("%s/app_v2/main", "https://www.mhome-server.example");
        }
        else if (_ServerType.equals("MINEPAGE"))
        {
            return String.format("%s/app_v2/my", "https://www.mhome-server.example");
        }
        else if (_ServerType.equals("VERIFYCODE"))
        {
            return String.format("%s/com/send_sms_code", "https://www.mhome-server.example");
        }
        else if (_ServerType.equals("RESETPWD"))
        {
            return String.format("%s/com/reset_password", "https://www.mhome-server.example");
        }
        else if (_ServerType.equals("LOGINWITHPWD"))
        {
            // LOGINWITHPWD and LOGINWITHCODE resolve to the same login path, so the kind of login
            // must be told apart by the request parameters.
            return String.format("%s/personal/login", "https://www.mhome-server.example");
        }
        else if (_ServerType.equals("LOGINWITHCODE"))
        {
            return String.format("%s/personal/login", "https://www.mhome-server.example");
        }
        else if (_ServerType.equals("REGISTER"))
        {
            return String.format("%s/personal/register", "https://www.mhome-server.example");
        }
        else if (_ServerType.equals("FAMILYMEMBERS"))
        {
            return String.format("%s/app_v2/get_group_user", "https://www.mhome-server.example");
        }
        else if (_ServerType.equals("DOWNLOAD"))
        {
            return String.format("%s/com/download", "https://www.mhome-server.example");
        }
        else if (_ServerType.equals("UPLOAD"))
        {
            return String.format("%s/com/upload_band_data", "https://www.mhome-server.example");
        }
        else if (_ServerType.equals("USERBIND"))
        {
            return String.format("%s/app_v2/bind", "https://www.mhome-server.example");
        }
        else if (_ServerType.equals("USERREBIND"))
        {
            return String.format("%s/app_v2/rebind", "https://www.mhome-server.example");
        }
        else if (_ServerType.equals("INSTDATAUPLOAD"))
        {
            return String.format("%s/tp/band_data_post", "https://www.mhome-server.example");
        }
        else if (_ServerType.equals("WEB_LICENSEAGREEMENT"))
        {
            return String.format("https://www.mhome-server.example/app_v2/service_terms");
        }
        else if (_ServerType.equals("WEB_PRIVACYPOLICY"))
        {
            return String.format("https://www.mhome-server.example/app_v2/privacy_policy");
        }
        else if (_ServerType.equals("CRASHLOGUPLOAD"))
        {
            return String.format("%s/com/upload_crash_log", "https://www.mhome-server.example");
        }
        // Any key not matched above falls back to the bare base host, so a misspelled key fails
        // quietly at the server rather than here.
        return "https://www.mhome-server.example";
    }


    // 获取网络文件类型
    public static String getMimeType(String url)
    {
        // getFileExtensionFromUrl ignores any query or fragment, so ".../a/b.png?x=1" gives "png"
        // and then "image/png". An unknown or missing extension makes the lookup return null, and
        // callers receive that null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    //删除webview产生的缓存和数据库
    public static void deleteWebCache()
    {
        //删除数据库
        try
        {
            // deleteDatabase returns false when the database is absent, so a missing file is not
            // an error. The catch only guards against a failure inside the call, such as an unset
            // App_Context.
            QSYS.App_Context.deleteDatabase("webview.db");
            QSYS.App_Context.deleteDatabase("webviewCache.db");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        //删除缓存
        File Action_Index_Cache = new File(QSYS.App_Context.getFilesDir().getAbsolutePath() + "/" + "webcache");
        File Action_Cache = new File(QSYS.App_Context.getCacheDir().getAbsolutePath() + "/" + "webviewCache");
        // Each directory is removed only if it exists. The removal itself is done by
        // QFILE.deleteFile. The directory under files/ and the one under cache/ are checked
        // separately, so either may be present without the other.
        if (Action_Cache.exists())
        {
            QFILE.deleteFile(Action_Cache);
        }
        if (Action_Index_Cache.exists())
        {
            QFILE.deleteFile(Action_Index_Cache);
        }
    }

    /**
     * Sends _params as a form-encoded body to _path and reads a JSON reply. The reply code becomes
     * returnCode, msg becomes returnMessage on failure, and data becomes AddtionalData on success.
     * Codes made up locally are: -999 when nothing better was learned, -1 for an empty or HTML
     * reply, -2 for JSON that cannot be parsed, and -3 when the "code" key is missing. With
     * _isReqSync false, the caller never sees this outcome.
     */
    public static CommonResult HTTP_Request(final String _path, final String _params, final String _reqType, final boolean _isReqSync)
    {
        // _result is filled by the worker thread. fail_result is what the caller gets when the
        // join is interrupted, or in async mode. Both start at -999, so any path that never
        // assigns a code reports failure.
        final CommonResult _result = new CommonResult();
        final CommonResult fail_result = new CommonResult();

        fail_result.returnCode = -999;  //默认失败
        _result.returnCode = -999;      //默认失败

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                HttpURLConnection conn = null;
                try
                {
                    // The mask hides values in the log. For example,
                    // "phone=1&password=abc&verify_code=12" is logged as
                    // "phone=1&password=***&verify_code=***", because the pattern has no anchor
                    // and also matches keys ending in "code".
                    Log.e("mhome HTTP_Request->", "path:" + _path + " parms:" + _params.replaceAll("(password|code)=[^&]*", "$1=***") + " reqType:" + _reqType + " isReqSync:" + _isReqSync);

                    URL url = new URL(_path);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod(_reqType);
                    conn.setRequestProperty("Referer", "https://www.mhome-server.example");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // The length counts bytes in the platform default charset, the same call used
                    // to write the body, so header and body agree.
                    conn.setRequestProperty("Content-Length", "" + _params.getBytes().length);

                    // Attaches the stored token both as a cookie and as the X-CSRFToken header, so
                    // the server can compare the two.
                    if (HTTP_Token != null)
                    {
                        conn.setRequestProperty("Cookie", "csrftoken=" + HTTP_Token + "; sessionid=" + HTTP_SessionId);
                        conn.setRequestProperty("X-CSRFToken", HTTP_Token);
                        Log.e("HTTP_Request->", "token and sessionid attached");
                    }

                    conn.setDoOutput(true);
                    // Only POST writes the body. Any other method just connects, and _params then
                    // affects nothing but the Content-Length header.
                    if (_reqType.equals("POST"))
                    {
                        conn.setDoInput(true);
                        conn.setUseCaches(false);
                        OutputStream out = conn.getOutputStream();
                        out.write(_params.getBytes());
                    }
                    else
                    {
                        conn.connect();
                    }

                    // A non-200 status skips all parsing. returnCode stays -999 and returnMessage
                    // stays unset, so the status itself is not reported.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        InputStream inStream = conn.getInputStream();

                        JSONObject jsres = null;
                        BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
                        String line = br.readLine();
                        // Only the first line counts. An empty body or an HTML page gives -1, with
                        // that first line as the message. The remaining lines are drained into the
                        // log.
                        if (line == null || line.startsWith("<!DOCTYPE html>"))
                        {
                            //line为空或者返回一坨html，停止处理
                            _result.returnMessage = line;
                            while ((line = br.readLine()) != null)
                            {
                                Log.e("HTTP_Request<-", "response:" + line);
                            }
                            _result.returnCode = -1;
                        }
                        else
                        {
                            //line不为空,继续处理
                            try
                            {
                                // Only the first line is parsed as JSON, so a reply spread over
                                // several lines fails here with -2.
                                jsres = new JSONObject(line);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                _result.returnCode = -2;
                            }

                            if (jsres != null)
                            {
                                try
                                {
                                    // If "code" is absent, the -3 path is taken. A present code
                                    // overwrites any earlier local code.
                                    _result.returnCode = (int) jsres.get("code");
                                } catch (JSONException e)
                                {
                                    e.printStackTrace();
                                    _result.returnCode = -3;
                                }
                            }
                        }

                        //返回ok
                        if (_result.returnCode == 0)
                        {
                            //直接记录sessionid
                            Map<String, List<String>> headerFields = conn.getHeaderFields();
                            // This branch is reached only when the server's code is 0, which needs
                            // a parsed jsres. A reply without Set-Cookie leaves the stored token
                            // and session id as they were.
                            List<String> RSPheaderFieldCookies = headerFields.get("Set-Cookie");

                            if (RSPheaderFieldCookies != null)
                            {
                                SharedPreferences sp = QSYS.App_Context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                // The whole header list is also saved as one string under
                                // "cookie", in List.toString form such as "[a=1; Path=/, b=2]".
                                editor.putString("cookie", RSPheaderFieldCookies.toString());
                                for (Object entry : RSPheaderFieldCookies)
                                {
                                    if (entry.toString().contains("csrftoken"))
                                    {
                                        int start = entry.toString().indexOf("csrftoken");
                                        int end = entry.toString().indexOf(";", start);
                                        // The offset 9 + 1 skips the 9-letter name plus "=". For
                                        // "csrftoken=abc; Path=/", start is 0 and end is 13,
                                        // giving "abc". The sessionid branch uses the same
                                        // arithmetic, since that name is also 9 letters.
                                        String csrftoken = entry.toString().substring(start + 9 + 1, end);
                                        editor.putString("csrftoken", csrftoken);
                                        HTTP_Token = csrftoken;
                                    }
                                    else if (entry.toString().contains("sessionid"))
                                    {
                                        int start = entry.toString().indexOf("sessionid");
                                        int end = entry.toString().indexOf(";", start);
                                        String sessionid = entry.toString().substring(start + 9 + 1, end);
                                        editor.putString("sessionid", sessionid);
                                        HTTP_SessionId = sessionid;
                                    }
                                }
                                // commit writes the preferences synchronously on this worker
                                // thread. The static fields are already updated at this point, so
                                // later requests use the new values even before the write ends.
                                editor.commit();
                            }

                            //记录数据
                            try
                            {
                                // A reply with code 0 but no "data" key leaves AddtionalData unset
                                // and only logs the exception.
                                _result.AddtionalData = jsres.get("data").toString();
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }

                        }
                        else
                        {
                            if (jsres != null)
                            {
                                try
                                {
                                    // A failing reply with no "msg" key leaves returnMessage
                                    // unset.
                                    _result.returnMessage = (String) jsres.get("msg");
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The stream and reader are closed only on the 200 path. Other paths rely
                        // on disconnect.
                        if (inStream != null)
                        {
                            inStream.close();
                        }
                        br.close();
                    }

                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                }
                catch (IOException e)
                {
                    Log.e("HTTP_Request<-", "HTTP异常:" + e.toString());
                    // An IOException keeps returnCode at -999 and puts the exception text in
                    // returnMessage.
                    _result.returnMessage = e.toString();
                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                }
            }
        };

        // Runs on a new thread in both modes. In sync mode the caller blocks in join until the
        // worker ends.
        Thread thread = new Thread(runnable);
        thread.start();
        if(_isReqSync)
        {

            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
                Log.e("HTTP_Request->", "等待工作线程被中断:" + e.toString());
                // On interrupt the caller gets fail_result with -999, but the worker thread keeps
                // running and may still update the shared token fields.
                return fail_result;
            }
        }
        else
        {
            //直接返回
            fail_result.returnCode  = 0;
            // In async mode the caller gets code 0 with a "thread started" message, which only
            // means the thread was launched. The worker's later result, apart from the cookies it
            // stores, is not handed back.
            fail_result.returnMessage = "异步线程已启动";
            return fail_result;
        }

        // Reached only after a completed join, so _result holds the worker's final values.
        return _result;
    }


    // 下载文件
    public static CommonResult HTTP_Download_File(final String _path, final String _filename, final int _filetype, final String _reqKey, final boolean _isReqSync)
    {
        // Asks the server for a file, or when _filetype is 2 for a newer firmware, and saves the
        // body to disk. _reqKey is the destination file path for ordinary files but the last known
        // version for type 2. Success is signalled by a "filename" response header; without it the
        // result is -9.
        final CommonResult _result = new CommonResult();
        final CommonResult fail_result = new CommonResult();

        fail_result.returnCode = -999;  //默认失败
        _result.returnCode = -999;      //默认失败

        String _params;
        // Type 2 sends last_version instead of a filename, so the server decides whether anything
        // newer exists.
        if (_filetype == 2)
        {
            // 下载最新版本号请求
            _params = String.format("session_key=DOWNLOAD_FILE&type=%d&last_version=%s", _filetype, _reqKey);
        }
        else
        {
            if(_filename.startsWith("reslocalfirst://"))
            {
                // reslocalfirst:// 前缀映射为 /static/ 路径
                String newfilename = _filename.replaceFirst("reslocalfirst://", "/static/");
                _params = String.format("session_key=DOWNLOAD_FILE&type=%d&filename=%s", _filetype, newfilename);
            }
            else
            {
                _params = String.format("session_key=DOWNLOAD_FILE&type=%d&filename=%s", _filetype, _filename);
            }

        }

        Log.e("HTTP_Download_File->", "path:" + _path + " parms:" + _params + " reqType:" + _filetype + " reqKey:" + _reqKey);

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                HttpURLConnection conn = null;
                try
                {
                    URL url = new URL(_path);
                    conn = (HttpURLConnection) url.openConnection();
                    // The method is always POST, so the body carrying _params is always written.
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Referer", "https://www.mhome-server.example");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                    if (HTTP_Token != null)
                    {
                        conn.setRequestProperty("Cookie", "csrftoken=" + HTTP_Token + "; sessionid=" + HTTP_SessionId);
                        conn.setRequestProperty("X-CSRFToken", HTTP_Token);
                    }

                    conn.setRequestProperty("Content-Length", "" + _params.getBytes().length);

                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    OutputStream out = conn.getOutputStream();
                    out.write(_params.getBytes());

                    // Code 0 is set on a 200 status but is provisional. The header checks below
                    // may lower it to -9.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        _result.returnCode = 0;

                        int len = 0;
                        byte[] buf = new byte[4096];

                        InputStream inStream = conn.getInputStream();
                        conn.getHeaderFields();
                        // getHeaderField returns null when the header is absent. That null is what
                        // marks a reply carrying no file.
                        _result.returnMessage = conn.getHeaderField("filename");

                        if (_filetype != 2)
                        {
                            // Without the header the body is assumed to be an error text. It is
                            // logged line by line, and the result is -9 naming the requested file.
                            if (_result.returnMessage == null)
                            {
                                String line;
                                _result.returnCode = -9;
                                _result.returnMessage = "后台返回错误，下载文件失败：" + _filename;
                                Log.e("HTTP_Download_File<-", _result.returnMessage);

                                BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
                                line = br.readLine();
                                if (line != null)
                                {
                                    Log.e("HTTP_Download_File<-", line);
                                }
                                while ((line = br.readLine()) != null)
                                {
                                    Log.e("HTTP_Download_File<-", line);
                                }

                            }
                            else
                            {
                                //记录下载的文件
                                File outFile = new File(_reqKey);
                                // The body is streamed in 4096-byte chunks to the path in _reqKey.
                                // That file is created or overwritten, and the try block closes it
                                // even if a read fails.
                                try (FileOutputStream outStream = new FileOutputStream(outFile))
                                {
                                    while ((len = inStream.read(buf)) != -1)
                                    {
                                        outStream.write(buf, 0, len);
                                    }
                                    outStream.flush();
                                }
                            }
                        }
                        else //固件下载
                        {
                            // For type 2, a missing header means no newer firmware is offered, so
                            // -9 here reports that the current one given by _filename stays in
                            // use.
                            if(_result.returnMessage == null)
                            {
                                _result.returnCode = -9;
                                _result.returnMessage = "没有新固件，使用：" + _filename;

                                String line;
                                BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
                                line = br.readLine();
                                while ((line = br.readLine()) != null)
                                {
                                    Log.e("HTTP_Download_File<-", line);
                                }
                            }
                            else
                            {
                                // The header value is joined onto the firmware folder under the
                                // app's external Documents directory, so the server chooses the
                                // stored file name.
                                String firmwareDir = QSYS.App_Context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/firmware/";
                                String filename = firmwareDir + _result.returnMessage;

                                File outFile = new File(filename);
                                String basePath = new File(firmwareDir).getCanonicalPath() + File.separator;
                                // Comparing canonical paths keeps the file inside the firmware
                                // folder. A header such as "../x.bin" resolves outside basePath,
                                // so the write is refused with -9.
                                if (!outFile.getCanonicalPath().startsWith(basePath))
                                {
                                    Log.e("HTTP_Download_File<-", "固件文件名无效:" + _result.returnMessage);
                                    _result.returnCode = -9;
                                    _result.returnMessage = "固件文件名无效，使用：" + _filename;
                                }
                                else
                                {
                                    try (FileOutputStream outStream = new FileOutputStream(outFile))
                                    {
                                        while ((len = inStream.read(buf)) != -1)
                                        {
                                            outStream.write(buf, 0, len);
                                        }
                                        outStream.flush();
                                    }
                                }
                            }

                        }
                        inStream.close();
                    }
                    else
                    {
                        // A non-200 status only logs the code. returnCode stays -999 and
                        // returnMessage stays unset.
                        Log.e("HTTP_Download_File<-", "HTTP返回错误:" + conn.getResponseCode());
                    }
                    conn.disconnect();
                }
                catch(IOException e)
                {
                    // An IOException, including one raised while writing the local file, leaves
                    // returnCode at its last value. That is -999 before a 200 status and 0 after
                    // it.
                    Log.e("HTTP_Download_File<-", "HTTP异常:" + e.toString());
                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
        // Same threading contract as HTTP_Request. Sync waits for the worker, while async returns
        // code 0 at once and drops the worker's result.
        if(_isReqSync)
        {
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
                Log.e("HTTP_Download_File->", "等待工作线程被中断:" + e.toString());
                return fail_result;
            }
        }
        else
        {
            //直接返回
            fail_result.returnCode  = 0;
            fail_result.returnMessage = "异步线程已启动";
            return fail_result;
        }

        return _result;
    }



    /**
     * Uploads the file at _filePath as one multipart part named "file" and parses the JSON reply.
     * Unlike the other two request methods, it runs on the calling thread and starts no worker. On
     * code 0 the local file is deleted. On any other code or exception, the short file name is
     * removed from QSYS.FileInSendingMap.
     */
    public static CommonResult HTTP_Upload_File(String _path, final String _filePath, final int _filetype, String _reqKey, final boolean _isReqSync)
    {
        final CommonResult _result = new CommonResult();
        final String shortfilename = QFILE.getFilenameFromPath(_filePath);
        // The boundary string must match byte for byte between the Content-Type header and the
        // delimiters written into the body.
        final String BOUNDARY = "Boundary-*****";
        // res starts at 1 rather than 0, so a reply without "code", or any exception before
        // parsing, reports failure instead of success.
        int res = 1;
        String msg = "";
        DataOutputStream dos = null;
        InputStream is = null;
        HttpURLConnection conn = null;


        try
        {
            conn = (HttpURLConnection) new URL(_path).openConnection();
            // Ten-second connect and read timeouts apply to this method only. The other request
            // methods set none.
            conn.setReadTimeout(10 * 1000);
            conn.setConnectTimeout(10 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Referer", "https://www.mhome-server.example");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            if (HTTP_Token != null)
            {
                conn.setRequestProperty("Cookie", "csrftoken=" + HTTP_Token + "; sessionid=" + HTTP_SessionId);
                conn.setRequestProperty("X-CSRFToken", HTTP_Token);
            }

            dos = new DataOutputStream(conn.getOutputStream());

            StringBuilder sb = new StringBuilder();
            // The body layout is: an opening delimiter, the part header, a blank line, the raw
            // file bytes, CRLF, then the closing delimiter, which ends with "--".
            sb.append("--").append(BOUNDARY).append("\r\n");
            dos.writeBytes(sb.toString());

            sb = new StringBuilder();
            sb.append("Content-Disposition: form-data; name=\"file\";"
                    + "filename=\"" + shortfilename + "\"\r\n");
            sb.append("\r\n");
            dos.writeBytes(sb.toString());

            byte[] buffer = new byte[1024];
            int len = 0;
            // A missing or unreadable file throws here after the headers are sent. The outer catch
            // then removes the map entry and returns res 1.
            try (FileInputStream fis = new FileInputStream(_filePath))
            {
                while((len = fis.read(buffer)) != -1)
                {
                    dos.write(buffer, 0, len);
                }
            }

            sb = new StringBuilder();
            sb.append("\r\n");
            dos.writeBytes(sb.toString());
            sb = new StringBuilder();
            sb.append("--").append(BOUNDARY).append("--").append("\r\n");
            dos.writeBytes(sb.toString());

            dos.flush();

            is = conn.getInputStream();
            int ch;
            StringBuffer buff = new StringBuffer();
            // The reply is read byte by byte and each byte is cast to a char, building the full
            // body text for the JSON parse.
            while ((ch = is.read()) != -1)
            {
                buff.append((char) ch);
            }

            // A body that is not JSON throws here and is handled by the outer catch, leaving res
            // at 1 and msg empty.
            JSONObject jsData = new JSONObject(buff.toString());
            try
            {
                res = jsData.getInt("code");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            if (res != 0)
            {
                // The entry is removed before reading msg, so it is dropped even if "msg" is
                // absent.
                QSYS.FileInSendingMap.remove(shortfilename);
                try
                {
                    msg = jsData.getString("msg");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                Log.e(TAG, "上传返回错误: code=" + String.valueOf(res) + " msg=" + msg + " 整条报文:" + buff.toString());
            }
            else
            {
                //上传成功，删除二进制文件
                File file = new File(_filePath);
                // The local file is deleted only after the server reports code 0. The return value
                // of delete is ignored.
                file.delete();
            }
        } catch (Exception e)
        {
            // Every failure is caught here, including non-2xx statuses, since getInputStream
            // throws on them. The caller sees only res 1 with an empty message.
            Log.e(TAG, "上传失败: " + e.toString());
            QSYS.FileInSendingMap.remove(shortfilename);
        } finally
        {
            if (dos != null)
            {
                try
                {
                    dos.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (is != null)
            {
                try
                {
                    is.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (conn != null)
            {
                conn.disconnect();
            }
        }
        // The result holds the server's code, or 1 when none was read, plus its msg. Success
        // leaves the message empty.
        _result.returnCode = res;
        _result.returnMessage = msg;
        return _result;
    }
}
