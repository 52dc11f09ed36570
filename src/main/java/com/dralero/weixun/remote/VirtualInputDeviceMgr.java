/*
 * Static state shared across the process for virtual input devices. It holds a concurrent map of
 * messages keyed by string, a synchronized device list and the currently selected device.
 */
package com.dralero.weixun.remote;

import com.dralero.weixun.bean.VirtualInputDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VirtualInputDeviceMgr {

    public static Map<String, BaseMessageBean> mSearchVirvalDeviceMap = new ConcurrentHashMap<>();
    public static List<VirtualInputDevice> mVirtualDeviceList = Collections.synchronizedList(new ArrayList<VirtualInputDevice>());
    public static VirtualInputDevice mCurVirtualInputDevice = null;

    /**
     * Empties the map and the list but leaves mCurVirtualInputDevice as it is.
     */
    public static void clearVirtualDeviceList() {
        mSearchVirvalDeviceMap.clear();
        mVirtualDeviceList.clear();
    }
}
