/*
 * Bundles an activity, a desktop view, status and error codes and reconnect values as public
 * fields passed together as one status message, with no behaviour of its own.
 */
package com.dralero.weixun.common;

import android.app.Activity;

import com.dralero.weixun.component.DesktopView;

public class IvyStatusMsg {
    public Activity m_Activity;
    public DesktopView m_IvyView;
    public int m_Status;
    public int m_Error;
    public int m_ReconnectCount;
    public int m_ReconnectingLeftTime;
    public boolean m_ShowReconnectInfo;
}
