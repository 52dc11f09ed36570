package com.dralero.weixun.dialog;

/**
 * Callbacks for a circular progress view's mode changes, progress updates and animation resets.
 */
public interface CircularProgressViewListener {
    /**
     * 监听不确定状态的动画结束动作
     */
    void onAnimationReset();

    /**
     * 当不确定状态发生改变时回调
     * @param indeterminate 是否为不确定状态
     */
    void onModeChanged(boolean indeterminate);

    /**
     * 监听进度的变化
     * @param progress 当前的进度值
     */
    void onProgressUpdate(float progress);

    void onProgressUpdateEnd(float currentProgress);
}
