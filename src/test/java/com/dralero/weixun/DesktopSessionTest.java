/*
 * Checks the lifecycle of desktops in IvyMainAvtivity: the loading overlay while connecting, reuse
 * of a desktop opened again, a limit of four, a launch file without ip, switching and closing from
 * the desktop list, remote-app windows, the watermark, and the status overlays. Desktops come from
 * portal downloads or from launch text sent to the handler with open. Engine lines read between
 * the steps show which instances were created, run, disconnected and released. Each read consumes
 * the lines it returns, so the order of reads decides what each assertion sees.
 */
package com.dralero.weixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dralero.weixun.bean.RemoteAppInfo;
import com.dralero.weixun.common.IvyStatusMsg;
import com.dralero.weixun.common.WeiXunProperties;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** A desktop session in IvyMainAvtivity: connect, status poll, reuse, limit. */
public class DesktopSessionTest extends DesktopTestBase {

    @Test
    public void desktopConnectsBehindLoadingOverlayAndIsReusedWhenOpenedAgain() throws Exception {
        start();
        download("launch/desk-001.ivy");
        waitUntil(() -> main.getCurFragment() instanceof DesktopViewFragment);
        DesktopViewFragment desktop = (DesktopViewFragment) main.getCurFragment();
        View loading = main.findViewById(R.id.login_loading_bar);
        // The loading text names the desktop by the title from its launch file.
        assertEquals("Connecting to desktop Office Desktop…",
                ((TextView) main.findViewById(R.id.loading_text)).getText().toString());
        // Either condition is accepted because the connection may already be done by the time this
        // check runs.
        assertTrue(desktop.isConnectedSuccess() || loading.isShown());

        waitUntil(desktop::isConnectedSuccess);
        long handle = desktop.getIvyInstance();
        assertEquals(Arrays.asList("createIvyInstance", "ivyClientRun argc=17 host=\"127.0.0.1\" state=3 error=0"),
                engine(handle));
        assertFalse(loading.isShown());

        // Opening the same id again returns the same fragment, creates no engine instance, and
        // leaves one list entry.
        assertSame(desktop, openFromPortal("desk-001"));
        assertFalse(engine().toString().contains("createIvyInstance"));
        assertEquals(Collections.singletonList("Office Desktop"), listTitles());
    }

    @Test
    public void desktopFragmentRecreatedFromSavedStateKeepsItsDesktop() throws Exception {
        start();
        String launch = "title=Desk 1\ndesktopId=d1\nip=127.0.0.1\n";
        open(launch);
        // The saved Bundle is handed to a fresh fragment, which is then compared with properties
        // parsed again from the same text.
        Bundle state = new Bundle();
        ((DesktopViewFragment) main.getCurFragment()).onSaveInstanceState(state);
        // The system recreates it with the no-argument constructor and hands back its state.
        DesktopViewFragment recreated = new DesktopViewFragment();
        recreated.onViewStateRestored(state);
        WeiXunProperties same = new WeiXunProperties(main);
        same.LoadData(new InputStreamReader(new ByteArrayInputStream(launch.getBytes("UTF-8")), "UTF-8"));
        same.getWeiXunRunParam();
        assertTrue(recreated.CheckSame(same));
    }

    @Test
    public void fifthDesktopIsRefused() throws Exception {
        start();
        // Five launch files with distinct desktopIds are opened. Only the first four get an
        // instance; the fifth shows the refusal toast.
        for (int i = 1; i <= 5; i++) {
            open("title=Desk " + i + "\ndesktopId=d" + i + "\nip=127.0.0.1\n");
        }
        assertEquals(Arrays.asList("Desk 1", "Desk 2", "Desk 3", "Desk 4"), listTitles());
        assertEquals("No more desktops can be opened", ShadowToast.getTextOfLatestToast());
        assertEquals(4, engine().stream().filter(l -> l.startsWith("createIvyInstance")).count());
    }

    @Test
    public void launchFileWithoutIpEndsItsSession() throws Exception {
        start();
        // The launch file has no ip, so the run fails and the session is torn down on its own.
        open("title=No host\ndesktopId=n1\nusername=alice\n");
        List<String> lines = new ArrayList<>();
        // Lines are accumulated across polls because each engine() call consumes what it returns.
        waitUntil(() -> {
            lines.addAll(engine());
            return lines.stream().anyMatch(l -> l.startsWith("releaseIvyInstance"));
        });
        // Drops lines without a handle, then strips the handle number, so the sequence can be
        // compared whatever value the handle has.
        lines.removeIf(l -> !l.contains(" handle="));
        lines.replaceAll(l -> l.replaceAll(" handle=\\d+", ""));
        assertEquals(Arrays.asList("createIvyInstance", "ivyClientRun argc=0 host=none state=6 error=12",
                "disconnect", "releaseIvyInstance"), lines);
        // The return to the portal and the emptied list are checked after one more driver step.
        driver.step();
        assertTrue(main.getCurFragment() instanceof WebviewFragment);
        assertTrue(listTitles().isEmpty());
    }

    @Test
    public void desktopListShowsSwitchesAndClosesDesktops() throws Exception {
        start();
        DesktopViewFragment office = openFromPortal("desk-001");
        // The second desktop's handle is kept so that closing it can be checked in its engine
        // lines.
        long design = openFromPortal("desk-002").getIvyInstance();
        openFloatMenu();
        tap(main.findViewById(R.id.float_switch_desktop_btn));
        assertEquals(Arrays.asList("Office Desktop", "Design Desktop"), listTitles());

        // listItem adds 1 to the title's index because child 0 of the list is not a desktop item,
        // the same offset listTitles starts from.
        tap(listItem("Office Desktop", R.id.desktopview));
        assertSame(office, main.getCurFragment());
        openFloatMenu();
        tap(main.findViewById(R.id.float_switch_desktop_btn));
        tap(listItem("Design Desktop", R.id.close));
        assertEquals(Collections.singletonList("Office Desktop"), listTitles());
        assertTrue(engine(design).containsAll(Arrays.asList("disconnect", "releaseIvyInstance")));
    }

    @Test
    public void remoteAppWindowsComeAndGoInDesktopList() throws Exception {
        start();
        // app-003 is a remote-app launch file. The first open connects the desktop but lists
        // nothing, and opening it again issues startNewRemoteApp on the same handle.
        DesktopViewFragment desktop = openFromPortal("app-003");
        long handle = desktop.getIvyInstance();
        assertTrue(listTitles().isEmpty());
        openFromPortal("app-003");
        String started = engine(handle).stream().filter(l -> l.startsWith("startNewRemoteApp")).findFirst().get();
        assertTrue(started.startsWith("startNewRemoteApp app=\"notepad.exe\" argument=\"\" workdir=\"\" window="));
        // The window id is the text after the last '=' of the startNewRemoteApp line, and it is
        // expected again in the closeRemoteApp line.
        String window = started.substring(started.lastIndexOf('=') + 1);
        waitUntil(() -> listTitles().contains("notepad.exe"));
        RemoteAppInfo info = desktop.getCurRemoteAppInfo();
        // A RemoteAppInfo that shares only the instance and the window id, with every other field
        // null or false, is found in a HashSet, so equality and hashing rest on those two fields.
        assertTrue(new HashSet<>(Collections.singleton(info)).contains(new RemoteAppInfo(info.getIvyInstance(),
                info.getWindowsId(), null, null, null, false, false, null, null, null, false)));

        openFloatMenu();
        tap(main.findViewById(R.id.float_switch_desktop_btn));
        tap(listItem("notepad.exe", R.id.close));
        assertTrue(listTitles().isEmpty());
        assertTrue(main.getCurFragment() instanceof WebviewFragment);
        // Closing the only remote-app window closes it in the engine, then disconnects and
        // releases the instance, and the view falls back to the portal.
        assertEquals(Arrays.asList("closeRemoteApp window=" + window, "disconnect", "releaseIvyInstance"), engine(handle));
    }

    @Test
    public void watermarkCoversDesktopUntilDisconnect() throws Exception {
        start();
        openFromPortal("desk-002");
        // desk-002's session adds a watermark view on top of the content; after a disconnect and
        // one step it is gone.
        waitUntil(() -> watermark() != null);
        main.OnDisconnectClick();
        driver.step();
        assertNull(watermark());
    }

    /**
     * Only the last child of the content view is checked, and it matches by its simple class name
     * WatermarkView; otherwise the result is null.
     */
    private View watermark() {
        ViewGroup content = main.findViewById(android.R.id.content);
        View top = content.getChildAt(content.getChildCount() - 1);
        return top.getClass().getSimpleName().equals("WatermarkView") ? top : null;
    }

    @Test
    public void overlaysShowRatesDelayTipsAndReconnectInfo() throws Exception {
        // Both overlays are switched on before start, so the session shows the rate and delay
        // texts and the operation tips.
        setting("showfps", true);
        setting("operationTips", true);
        start();
        DesktopViewFragment desktop = openFromPortal("desk-001");
        waitUntil(() -> AppDriver.visibleTexts(main).containsAll(Arrays.asList("客户端解码帧：0", "桌面编码帧：0",
                "编码后数据：0KB/s", "编码前数据：0KB/s", "协议类型:", "<1ms", "Tap: left click")));

        ((CheckBox) main.findViewById(R.id.opt_tips_checkBox)).setChecked(true);
        // Skipping with the checkbox ticked hides the tips and stores operationTips as false. The
        // default read is true, so the check fails unless the value was written.
        main.findViewById(R.id.skip_finish_btn).performClick();
        assertFalse(main.findViewById(R.id.operation_tips_layout).isShown());
        assertFalse(AppDriver.app().getSharedPreferences("GlobalSetting.xml", Context.MODE_PRIVATE)
                .getBoolean("operationTips", true));

        // The status message is built by hand and posted through the activity's handler with arg1
        // 23. The texts checked below come from m_ReconnectCount 2 and m_ReconnectingLeftTime 7.
        IvyStatusMsg reconnecting = new IvyStatusMsg();
        reconnecting.m_Activity = main;
        reconnecting.m_IvyView = desktop.getDesktopView();
        reconnecting.m_ShowReconnectInfo = true;
        reconnecting.m_ReconnectCount = 2;
        reconnecting.m_ReconnectingLeftTime = 7;
        Message message = Message.obtain();
        message.arg1 = 23;
        message.obj = reconnecting;
        main.GetHandler().sendMessage(message);
        driver.step();
        assertTrue(AppDriver.visibleTexts(main).containsAll(
                Arrays.asList("Reconnect attempt 2", "Next attempt in 7 s")));
    }
}
