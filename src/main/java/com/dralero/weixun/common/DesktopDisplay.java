/*
 * Defines display status codes, a fallback resolution and an enum of selectable resolutions with
 * their width and height. The static block fills the public mDisplayResolutionList with every enum
 * constant in declaration order. Each list index therefore equals that constant's ordinal() unless
 * another class changes the list.
 */
package com.dralero.weixun.common;

import java.util.ArrayList;
import java.util.List;

public class DesktopDisplay {
    /**
     * Resolution-mode codes and connection-status codes both use 1
     * (DISPLAY_RESOLUTION_MATCH_DEVICE and DISPLAY_CONNECT_INIT), so they must be kept in separate
     * fields.
     */
    public static final int DISPLAY_RESOLUTION_MATCH_DEVICE = 1;
    public static final int DISPLAY_RESOLUTION_DEFAULT = 2;
    public static final int DISPLAY_UNKNOWN_ERROR = -1;
    public static final int DISPLAY_CONNECT_INIT = 1;
    public static final int DISPLAY_CONNECTING = 2;
    public static final int DISPLAY_CONNECT_SUCCESS = 3;
    public static final int DISPLAY_START = 4;
    public static final int DISPLAY_STOP = 5;
    public static final int DISPLAY_CONNECT_FAILED = 6;
    public static final int DISPLAY_DISCONNECT = 7;
    public static final int DISPLAY_CONNECT_END = 8;

    /**
     * This fallback size equals RESOLUTION_1366X768, which sits at list index 9.
     */
    public static final int DEFAULT_RESOLUTION_WIDTH = 1366;
    public static final int DEFAULT_RESOLUTION_HEIGHT = 768;
    /**
     * The list is a public, mutable, raw ArrayList, so any class can reorder or extend it and
     * break the index-to-ordinal match.
     */
    public static List<DesktopDisplay.Resolution> mDisplayResolutionList = new ArrayList();

    public static enum Resolution {
        /**
         * Carries 0 by 0 rather than a size, so its getWidth and getHeight can't be used directly
         * as dimensions.
         */
        RESOLUTION_MATCH_DEVICE(0, 0),
        RESOLUTION_1920X1280(1920, 1280),
        RESOLUTION_1920X1200(1920, 1200),
        RESOLUTION_1920X1080(1920, 1080),
        RESOLUTION_1680X1050(1680, 1050),
        RESOLUTION_1600X1200(1600, 1200),
        RESOLUTION_1600X900(1600, 900),
        RESOLUTION_1440X900(1440, 900),
        RESOLUTION_1440X960(1440, 960),
        RESOLUTION_1366X768(1366, 768),
        RESOLUTION_1280X1024(1280, 1024),
        RESOLUTION_1280X800(1280, 800),
        RESOLUTION_1280X720(1280, 720);

        private int mWidth;
        private int mHeight;

        private Resolution(int width, int height) {
            this.mWidth = width;
            this.mHeight = height;
        }

        public int getWidth() {
            return this.mWidth;
        }

        public int getHeight() {
            return this.mHeight;
        }
    }

    static {
        // The list order follows the declaration order, which is not strictly by size. For
        // example, 1440X900 comes before 1440X960.
        mDisplayResolutionList.add(Resolution.RESOLUTION_MATCH_DEVICE);
        mDisplayResolutionList.add(Resolution.RESOLUTION_1920X1280);
        mDisplayResolutionList.add(Resolution.RESOLUTION_1920X1200);
        mDisplayResolutionList.add(Resolution.RESOLUTION_1920X1080);
        mDisplayResolutionList.add(Resolution.RESOLUTION_1680X1050);
        mDisplayResolutionList.add(Resolution.RESOLUTION_1600X1200);
        mDisplayResolutionList.add(Resolution.RESOLUTION_1600X900);
        mDisplayResolutionList.add(Resolution.RESOLUTION_1440X900);
        mDisplayResolutionList.add(Resolution.RESOLUTION_1440X960);
        mDisplayResolutionList.add(Resolution.RESOLUTION_1366X768);
        mDisplayResolutionList.add(Resolution.RESOLUTION_1280X1024);
        mDisplayResolutionList.add(Resolution.RESOLUTION_1280X800);
        mDisplayResolutionList.add(Resolution.RESOLUTION_1280X720);
    }
}
