/*
 * Reads and changes input methods through InputMethodManager, Settings.Secure and the ime shell
 * command. Each public method catches its own exceptions and logs them with MyLog, so failures
 * come back as false, null, an empty list or an empty string instead of being thrown. The list
 * methods go through getInputMethodManager. setInputMethodByCommand and getCUEI go through
 * runAdbShellCommand.
 */
package com.dralero.weixun.util;

import android.content.Context;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.log.MyLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class IMEUtils {

    private static final String TAG = IMEUtils.class.getCanonicalName();
    
    /**
     * Runs "ime set <id>"; a null or empty id does nothing. The command's output is logged but not
     * checked.
     */
    public static void setInputMethodByCommand(String id) {
        try {
            if (id == null || id.isEmpty()) {
                return ;
            }
            
            String cmd = "ime set " + id;
            MyLog.e(TAG, "Run adb shell command[" + cmd + "]");
            runAdbShellCommand(cmd);
        } catch (Exception e) {
            MyLog.e(TAG, "set input method[ " + id + " ] failed.", e);
        }
    }
    
    /**
     * Writing Settings.Secure requires WRITE_SECURE_SETTINGS. The SecurityException thrown without
     * it is caught and leaves false; otherwise the result is putString's own return value.
     */
    public static boolean setDefaultInputMethod(String id) {
        boolean result= false;
        
        try {
            if (id != null && ! id.isEmpty()) {
                result = Settings.Secure.putString(
                        CrashApplication.getContext().getContentResolver(),
                        Settings.Secure.DEFAULT_INPUT_METHOD, id);
            }
        } catch (Exception e) {
            MyLog.e(TAG, "Set default input method[" + id + "] failed.", e);
        }
        
        return result;
    }
    
    public static boolean enableInputMethod(String id) {
        try {
            // Overwrites ENABLED_INPUT_METHODS with this single id rather than appending it to the
            // stored list. The method returns false whether or not the write succeeds.
            if (id != null && ! id.isEmpty()) {
                Settings.Secure.putString(
                        CrashApplication.getContext().getContentResolver(),
                        Settings.Secure.ENABLED_INPUT_METHODS, id);
            }
        } catch (Exception e) {
            MyLog.e(TAG, "Enable input method[" + id + "] failed.", e);
        }
        
        return false;
    }
    
    public static boolean disableInputMethod(String id) {
        try {
            // Replaces the value under the raw key disabled_system_input_methods; the return value
            // is false in every case.
            if (id != null && ! id.isEmpty()) {
                Settings.Secure.putString(
                        CrashApplication.getContext().getContentResolver(),
                        "disabled_system_input_methods", id);
            }
        } catch (Exception e) {
            MyLog.e(TAG, "Disable input method[" + id + "] failed.", e);
        }
        
        return false;
    }
    
    /**
     * A null list from getInputMethod gives an empty list, never null.
     */
    public static List<String> getInputMethodIds() {
        List<InputMethodInfo> imes = getInputMethod();
        List<String> result = new ArrayList<>();
        
        try {
            if (imes != null) {
                for (InputMethodInfo imi : imes) {
                    result.add(imi.getId());
                }
            }
        } catch (Exception e) {
            MyLog.e(TAG, "Get ids of input method failed.", e);
        }
        
        return result;
    }
    
    public static List<InputMethodInfo> getInputMethod() {
        try {
            InputMethodManager imm = getInputMethodManager();
            // If getInputMethodManager returned null, this throws NullPointerException, which is
            // caught and becomes a null return.
            return imm.getInputMethodList();
        } catch (Exception e) {
            MyLog.e(TAG, "Get input method failed.", e);
        }
        
        return null;
    }
    
    public static List<String> getEnableInputMethodIds() {
        List<InputMethodInfo> imes = getEnableInputMethod();
        List<String> result = new ArrayList<>();
        
        try {
            if (imes != null) {
                for (InputMethodInfo imi : imes) {
                    result.add(imi.getId());
                }
            }
        } catch (Exception e) {
            MyLog.e(TAG, "Get ids of enable input method failed.", e);
        }
        
        return result;
    }
    
    public static List<InputMethodInfo> getEnableInputMethod() {
        try {
            InputMethodManager imm = getInputMethodManager();
            return imm.getEnabledInputMethodList();
        } catch (Exception e) {
            MyLog.e(TAG, "Get enable input method failed.", e);
        }
        
        return null;
    }
    
    private static InputMethodManager getInputMethodManager() {
        InputMethodManager result = null;
        
        try {
            result = (InputMethodManager) CrashApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        } catch (Exception e) {
            MyLog.e(TAG, "Get InputMethodManager failed.", e);
        }
        
        return result;
    }
    
    /**
     * Runtime.exec with one string splits on whitespace and starts the program without a shell, so
     * pipes, redirection and quotes aren't interpreted. Only standard output is read, up to end of
     * stream, before waitFor; the exit code isn't inspected.
     */
    public static String runAdbShellCommand(String cmd) {
        try {
            if (cmd == null || cmd.isEmpty()) {
                return "";
            }

            Process proc = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            char[] buffer = new char[4096];
            StringBuilder result = new StringBuilder();
            int read;

            while ((read = reader.read(buffer)) > 0) {
                result.append(buffer, 0, read);
            }

            reader.close();
            proc.waitFor();

            MyLog.e(TAG, "Run adb shell command result : " + result.toString());
            return result.toString();
        } catch (IOException e) {
            MyLog.e(TAG, "Run adb shell command[" + cmd + "] failed!", e);
        } catch (Exception e) {
            MyLog.e(TAG, "Run adb shell command[" + cmd + "] failed!", e);
        }

        return "";
    }

    public static final String getCUEI() {
        // Returns the standard output of vendor_tool -r ctei, or the empty string when the command
        // can't be run.
        return runAdbShellCommand("vendor_tool -r ctei");
    }
}
