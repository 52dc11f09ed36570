/*
 * Shows and hides one shared, non-cancelable loading dialog with an animated image and a message,
 * through a lazily created singleton. showProgressDlg builds the dialog on first use or when its
 * owner activity is finishing, sets the text and arms a one-shot Timer. hideProgressDlg cancels
 * that timer, dismisses the dialog and drops the view references, so the next show rebuilds it.
 * When the timer fires, mHandler hides the dialog and then notifies the listener given to
 * setTimeOut.
 */
package com.dralero.weixun.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralero.weixun.R;
import com.dralero.weixun.util.ResourceUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressDialogUtil {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile ProgressDialogUtil singleton;

    private final String TAG = "ProgressDialogUtil";
    private DialogForHomeKey mProgressDlg;
    private Activity mActivity;
    private TextView messageTextView = null;
    private AnimationDrawable loadingAnim;
    private ImageView progressView;

    private static final long timeout = 3 * 60 * 1000l;

    /**
     * Default of 10 s (10 * 1000 ms); a value of 0 arms no timer at all.
     */
    private long mTimeOut = 10 * 1000l;
    private OnTimeOutListener mTimeOutListener = null;
    private Timer mTimer = null;

    public ProgressDialogUtil() {
    }

    public static ProgressDialogUtil getInstance() {
        // The outer check avoids locking once the instance exists; the inner one stops two threads
        // that both saw null from each creating an instance.
        if(singleton == null){
            synchronized (ProgressDialogUtil.class){
                if(singleton == null) {
                    singleton = new ProgressDialogUtil();
                }
            }
        }
        return singleton;
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (mActivity != null) {
                    // Hiding comes first, so the listener already sees isShowing() return false.
                    hideProgressDlg(mActivity);
                }
                if (mTimeOutListener != null) {
                    mTimeOutListener.onTimeOut(ProgressDialogUtil.this);
                }
            }
            catch (Exception e) {
                //ignore
            }
        }
    };

    public void showProgressDlg(final Activity activity, int resid) {
        showProgressDlg(activity, activity.getString(resid));
    }

    public void showProgressDlg(final Activity activity, int resid, Object...obj) {
        // obj supplies the format arguments for the string resource.
        showProgressDlg(activity, activity.getString(resid, obj));
    }

    public void showProgressDlg(final Activity activity, String promptName) {
        try {
            if (activity == null) {
                return;
            }

            mActivity = activity;

            // Rebuild only when there is no dialog yet, or when its owner is finishing and the new
            // activity is not. Otherwise the existing dialog is reused and only its text changes.
            if (mProgressDlg == null || (mProgressDlg.getOwnerActivity().isFinishing() && !activity.isFinishing())) {
                mProgressDlg = new DialogForHomeKey(activity);
                mProgressDlg.setOwnerActivity(activity);
                mProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mProgressDlg.setContentView(R.layout.dialog_progress);
                messageTextView = (TextView) mProgressDlg.findViewById(R.id.message);
                progressView = (ImageView) mProgressDlg.findViewById(R.id.progress);
                // The layout's progress image must hold an AnimationDrawable; any exception here
                // is swallowed by the outer catch.
                loadingAnim = (AnimationDrawable)progressView.getDrawable();
                loadingAnim.start();
            }
            // A null or empty prompt falls back to the tip_loading string.
            if (TextUtils.isEmpty(promptName)) {
                promptName = ResourceUtil.getXmlString(R.string.tip_loading);
            }

            if (mProgressDlg != null && !mProgressDlg.isShowing()) {
                mProgressDlg.show();
            }

            mProgressDlg.setCancelable(false);
            mProgressDlg.setCanceledOnTouchOutside(false);
            if (TextUtils.isEmpty(promptName)) {
                promptName = ResourceUtil.getXmlString(R.string.tip_loading);
            }

            if (messageTextView != null) {
                messageTextView.setText(promptName);
            }

            // The TimerTask runs on the Timer's own thread, so it only posts a message to
            // mHandler. A new show cancels the earlier show's timer.
            if (mTimer != null) {
                mTimer.cancel();
            }
            // For example, setTimeOut(0, l) leaves the dialog up until hideProgressDlg is called.
            if (mTimeOut != 0) {
                mTimer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message message = mHandler.obtainMessage();
                        mHandler.sendMessage(message);
                    }
                };
                // Fires once after mTimeOut ms, which is 10000 ms by default.
                mTimer.schedule(timerTask, mTimeOut);
            }

            Log.d(TAG, promptName + activity);
        } catch (Exception e) {
            //ignore
        }
    }

    public void hideProgressDlg(Activity activity) {
        mActivity = activity;
        try {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
                // Stops the animation and rewinds it to its first frame.
                loadingAnim.stop();
                loadingAnim.selectDrawable(0);
                progressView = null;
                messageTextView = null;
                // Clearing the dialog makes the next showProgressDlg build a fresh one.
                mProgressDlg = null;
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // The activity reference is always cleared at the end, so a later timer message skips the
        // hide step.
        if (mActivity != null){
            mActivity = null;
        }
    }

    public boolean isShowing() {
        return mProgressDlg != null && mProgressDlg.isShowing();
    }

    /**
     * Takes effect at the next show; a timer that is already running keeps its delay. A null
     * listener leaves the previous one in place.
     */
    public void setTimeOut(long timeOut, OnTimeOutListener timeOutListener) {
        mTimeOut = timeOut;
        if (timeOutListener != null)
            mTimeOutListener = timeOutListener;
    }

    public interface OnTimeOutListener {
        public void onTimeOut(ProgressDialogUtil progressDialogUtil);
    }
}
