/*
 * Opens an .ivy file that another app hands over, either as a file path or as a content URI, and
 * parses it into WeiXunProperties. On success it writes the config file under the app's internal
 * files directory, then sends m_Handler an OPERATE_CONNECT_DESKTOP_INIT message that carries the
 * properties. Every failure path shows a toast and finishes the activity.
 */
package com.dralero.weixun.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.dralero.weixun.common.ConstDefined;
import com.dralero.weixun.common.WeiXunProperties;
import com.dralero.weixun.handler.MyHandler;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.util.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class AssociateFileActivity extends Activity {

    private final String TAG = getClass().getCanonicalName();

    /**
     * Built with this activity when the field is initialised, so it exists before onCreate sends
     * to it.
     */
    private MyHandler m_Handler = new MyHandler(this);
    /**
     * Set only after a successful parse, to the absolute path of the internal files directory
     * passed to StorageUtils.createConfigFile.
     */
    private String m_appFileDirPath = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取启动该Activity的Intent中的数据
        Intent intent = getIntent();
        if (intent == null)
            return;

        Uri ivyUri = intent.getData();
        // For a content URI this is the provider's path. It is still checked for the .ivy suffix
        // below, but not for existence.
        String ivyPath = ivyUri.getPath();
        // Another app may hand over its provider's content URI instead of a file
        boolean isContent = ContentResolver.SCHEME_CONTENT.equals(ivyUri.getScheme());
        MyLog.e(TAG, "Ivy file Path: [" + ivyPath + "], Uri :[" + ivyUri.toString() + "]");

        // The suffix test ignores case, so "Doc.IVY" passes. A null or empty path goes to the else
        // branch at the end.
        if (ivyPath != null && !ivyPath.isEmpty() && ivyPath.toLowerCase().endsWith(".ivy")) {
            File ivyFile = new File(ivyPath);
            // When the path is missing and starts with /root/, the first five characters are
            // dropped, so "/root/sdcard/a.ivy" becomes "/sdcard/a.ivy", and that file is used
            // instead.
            if (!ivyFile.exists() && ivyPath.toLowerCase().startsWith("/root/")) {
                ivyPath = ivyPath.substring(5);
                ivyFile = new File(ivyPath);
            }

            // Existence, file type and non-zero length are enforced only for plain paths; content
            // URIs are opened through the resolver instead.
            if (!isContent && (!ivyFile.exists() || !ivyFile.isFile() || ivyFile.length() == 0)) {
                MyLog.e(TAG, "Ivy file is not exist or file is empty. [RealPath: " + ivyFile.getAbsolutePath() + "] [Exist: " + ivyFile.exists() + "] [IsFile: " + ivyFile.isFile() + "] [Length: " + ivyFile.length() + "]");
                Toast.makeText(this, "Invalid ivy file. ", Toast.LENGTH_SHORT).show();

                finish();
                return;
            }

            InputStream fis = null;
            InputStreamReader isr = null;
            try {
                WeiXunProperties properties = new WeiXunProperties(this);
                // The stream source follows the scheme decided above, and the reader decodes it as
                // UTF-8.
                fis = isContent ? getContentResolver().openInputStream(ivyUri) : new FileInputStream(ivyPath);
                isr = new InputStreamReader(fis, "utf-8");
                boolean bLoadIvy = properties.LoadData(isr);
                if (bLoadIvy) {
                    m_appFileDirPath = getApplicationContext().getFilesDir().getAbsolutePath();
                    // The config file is created before the connect message is sent.
                    StorageUtils.createConfigFile(m_appFileDirPath, this);
                    Message message = Message.obtain();
                    message.obj = properties;
                    message.arg1 = ConstDefined.OPERATE_CONNECT_DESKTOP_INIT;
                    m_Handler.sendMessage(message);

                } else {
                    Toast.makeText(this, "Analyse ivy file fail", Toast.LENGTH_SHORT).show();
                    MyLog.e(TAG, "Analyse ivy file fail.");
                    finish();
                    return;
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                MyLog.e(TAG, "Analyse ivy file fail.", e);
                Toast.makeText(this, "Analyse ivy file fail", Toast.LENGTH_SHORT).show();
                finish();
                return;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                MyLog.e(TAG, "Analyse ivy file fail.", e);
                Toast.makeText(this, "Analyse ivy file fail", Toast.LENGTH_SHORT).show();

                finish();
                return;

            } finally {
                // Both streams are closed after success as well as failure. A close error is only
                // printed, so the second close still runs.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            MyLog.e(TAG, "Ivy file path is empty or not end with .ivy");
            Toast.makeText(this, "Invalid ivy file[" + ivyPath + "].", Toast.LENGTH_SHORT).show();

            finish();
            return;
        }
    }
}
