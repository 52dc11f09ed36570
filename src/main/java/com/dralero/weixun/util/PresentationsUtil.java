/*
 * Holds one lazily created instance, built under a class lock with double-checked locking on a
 * volatile field. setScreenPosition reads the pointer in/out system property and writes "1" when
 * the read returns empty, which also happens when the reflective read fails. A non-empty value is
 * left as it is.
 */
package com.dralero.weixun.util;

import android.app.Activity;
import android.text.TextUtils;

public class PresentationsUtil {
    private final String PRESENTATION_POINTER_IN_OUT = "persist.ctg.clouddesk.presentation_pointer_in_out";
    private final int MOVE_LEFT_RIGHT = 0;
    private final int MOVE_RIGHT_LEFT = 1;
    private final int MOVE_TOP_BOTTOM = 2;
    private final int MOVE_BOTTOM_TOP = 3;
    int mCurMoveType = MOVE_RIGHT_LEFT;
    private Activity mActivity;

    private static volatile PresentationsUtil singleton;

    public static PresentationsUtil getInstance() {
        if (singleton == null) {
            synchronized (PresentationsUtil.class) {
                if (singleton == null) {
                    singleton = new PresentationsUtil();
                }
            }
        }
        return singleton;
    }

    public void setScreenPosition() {
        // 判断投屏模式 默认 mCurMoveType = MOVE_RIGHT_LEFT;
        String inout = CommonUtils.getProp(PRESENTATION_POINTER_IN_OUT);

        if (!TextUtils.isEmpty(inout)) {
        } else {
            CommonUtils.setProp(PRESENTATION_POINTER_IN_OUT, "1");
        }
    }



}
