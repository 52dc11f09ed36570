/*
 * Receives input-method calls for a DesktopView and forwards typed text and deletions to the
 * native session as character and key events. The native calls run on the application's shared
 * ExecutorService. Committed text goes through PlatformInterface.charInputEvent, and
 * deleteSurroundingText becomes a DEL key down and up using the scan code from KeyboardEvent. The
 * other overrides log the call and keep BaseInputConnection's behaviour.
 */
package com.dralero.weixun.component;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputContentInfo;

import com.dralero.weixun.common.KeyboardEvent;
import com.dralero.weixun.common.MouseEvent;
import com.dralero.weixun.crash.CrashApplication;
import com.dralero.weixun.log.MyLog;
import com.dralero.weixun.nativemethod.PlatformInterface;

import java.util.concurrent.ExecutorService;

/**
 * 输入键盘事件过滤
 */
public class CustomInputConnection extends BaseInputConnection {
    private static final String TAG = CustomInputConnection.class.getCanonicalName();

    private View mTargetView = null;

    private ExecutorService mExecutorService = null;

    /**
     * Native session handle taken from the DesktopView at construction; it stays 0 for any other
     * target view.
     */
    private long mIvyInstance = 0;

    public CustomInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
        init(targetView);
    }

    private void init(View targetView) {
        mTargetView = targetView;

        // Native calls are run on this executor rather than directly inside the input-method
        // callbacks.
        mExecutorService = CrashApplication.getExecutorService();
        if (mTargetView instanceof DesktopView) {
            mIvyInstance = ((DesktopView) mTargetView).getIvyInstance();
        }
    }

    @Override
    public boolean beginBatchEdit() {
        //开始输入
        MyLog.d(TAG,"--------beginBatchEdit------- ");
        return super.beginBatchEdit();
    }

    @Override
    public boolean endBatchEdit() {
        //输入结束
        MyLog.d(TAG,"--------endBatchEdit------- ");
        return super.endBatchEdit();
    }

    @Override
    public boolean commitText(final CharSequence text, int newCursorPosition) {
        MyLog.e(TAG, "CharSequence: " + text + "; newCursorPosition: " + newCursorPosition);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // With no native session the committed text is dropped.
                if (mIvyInstance != 0) {
                    PlatformInterface.charInputEvent(mIvyInstance, MouseEvent.XCS_INPUT_CHAR,
                            text.toString());
                }
            }
        };

        mExecutorService.execute(runnable);

        // False is returned without calling super, so the text is not put into the connection's
        // editable and reaches only the native side.
        return false;
    }

    /**
     * 记录按键事件日志后交由默认处理
     *
     * @param event
     * @return
     */
    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        switch (event.getAction()){
            case KeyEvent.ACTION_DOWN:
                MyLog.d(TAG, "Action: 按下; KeyCode: " + event.getKeyCode());
                break;
            case KeyEvent.ACTION_UP:
                // 抬起
                MyLog.d(TAG, "Action: 抬起; KeyCode: " + event.getKeyCode());
                break;
            default:
                MyLog.d(TAG, "Action: " + event.getAction() + "; KeyCode: " + event.getKeyCode());
                break;
        }
        // Only logging is added here; BaseInputConnection handles the event.
        return super.sendKeyEvent(event);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        MyLog.d(TAG, "deleteSurroundingText"+"------BeforeLength: " + beforeLength + "; AfterLength: " + afterLength);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                KeyboardEvent keyboardEvent = KeyboardEvent.getInstance();
                // The Android DEL key code is mapped to the scan code and extension flag the
                // native side expects, and the down then up pair forms one complete keystroke.
                int scanCode = keyboardEvent.getScanCodeByKeyCode(KeyEvent.KEYCODE_DEL);
                boolean isExtension = keyboardEvent.getKeyCodeExtension(KeyEvent.KEYCODE_DEL);
                PlatformInterface.inputKeyboardEvent(mIvyInstance, KeyboardEvent.XCS_INPUT_KEY_DOWN, scanCode, isExtension);
                PlatformInterface.inputKeyboardEvent(mIvyInstance, KeyboardEvent.XCS_INPUT_KEY_UP, scanCode, isExtension);
            }
        };

        mExecutorService.execute(runnable);

        // One backspace is sent whatever the lengths, and super still deletes from the local
        // editable.
        return super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public boolean finishComposingText() {
        MyLog.d(TAG,"--------finishComposingText------- ");
        return super.finishComposingText();
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        MyLog.d(TAG,"--------commitCompletion------- ");
        return super.commitCompletion(text);
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        MyLog.d(TAG,"--------commitCorrection------- ");
        return super.commitCorrection(correctionInfo);
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        MyLog.d(TAG,"--------getExtractedText------- ");
        return super.getExtractedText(request, flags);
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        //用于接受特殊命令 第一个参数为命令标识符
        //第二个参数用于传递客户命令相关数据，没有返回false 不要当做异常处理
        MyLog.d(TAG,"--------performPrivateCommand------- ");
        return super.performPrivateCommand(action, data);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        //用于设置组合中的文字
        MyLog.d(TAG,"--------setComposingText------- ");
        return super.setComposingText(text, newCursorPosition);
    }

    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        //用于提交内容
        MyLog.d(TAG,"--------commitContent------- ");
        return super.commitContent(inputContentInfo, flags, opts);
    }
}
