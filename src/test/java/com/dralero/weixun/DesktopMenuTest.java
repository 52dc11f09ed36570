/*
 * Exercises the two menus shown over a connected desktop by tapping their buttons through the
 * activity window, then checking the screen, GlobalSetting.xml and the engine lines. The default
 * float menu is reopened with openFloatMenu before each of its buttons. Before start, storing
 * DESKTOP_MENU_THEME as 1 selects the classical menu, where menu_icon shows the rightcontrol panel
 * together with the desktop list. The last test checks that dragging the title bar from its
 * keyboard icon does not count as a tap.
 */
package com.dralero.weixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.dralero.weixun.activity.SettingActivity;
import com.dralero.weixun.bean.GlobalSetting;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The menus over a desktop: the float menu (default theme) and the classical menu. */
public class DesktopMenuTest extends DesktopTestBase {

    @Test
    public void floatMenuButtonsReachSettingsModeAndKeyboards() throws Exception {
        start();
        openFromPortal("desk-001");
        // The classical menu's icon stays hidden under the default theme.
        assertFalse(main.findViewById(R.id.menu_icon).isShown());

        openFloatMenu();
        assertTrue(main.findViewById(R.id.float_setting_btn).isShown());
        tap(main.findViewById(R.id.float_setting_btn));
        assertTrue(driver.current() instanceof SettingActivity);
        // SettingActivity is told through the source extra that it was opened from the desktop.
        assertEquals("source_desktop", driver.current().getIntent().getStringExtra("source"));
        // Lets delayed posts and animations end before the float menu is opened again.
        idle(500);

        openFloatMenu();
        tap(main.findViewById(R.id.float_point_mode_btn));
        // The pointer-mode button sets the desktop's operate model to 2 and also stores 2 as
        // pointerOperationModel, where 0 is the default read.
        assertEquals(2, main.getDesktopViewFragment().getCurDesktopOperateModel());
        assertEquals(2, AppDriver.app().getSharedPreferences("GlobalSetting.xml", Context.MODE_PRIVATE)
                .getInt("pointerOperationModel", 0));
        idle(500);

        openFloatMenu();
        tap(main.findViewById(R.id.float_keyborad_btn));
        assertTrue(main.findViewById(R.id.keyboard_layout).isShown());
        idle(500);
        openFloatMenu();
        tap(main.findViewById(R.id.float_keyborad_switch_btn));
        // The switch is checked only after 600 ms of main-looper time, so its delayed work has
        // run.
        idle(600);
        assertEquals(1, GlobalSetting.getInstance(main).getKeyboardType());
        assertEquals("已切换至系统键盘", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void floatMenuHomeShowsPortalAndDisconnectEndsDesktop() throws Exception {
        start();
        // The handle is kept because the same desktop is reopened and disconnected later, and
        // engine(handle) filters that instance's lines.
        long handle = openFromPortal("desk-001").getIvyInstance();
        openFloatMenu();
        tap(main.findViewById(R.id.float_main_page_btn));
        assertTrue(main.getCurFragment() instanceof WebviewFragment);

        // Opening the same id from the portal again brings back the existing desktop rather than a
        // new one.
        openFromPortal("desk-001");
        openFloatMenu();
        tap(main.findViewById(R.id.float_disconnect_btn));
        assertTrue(main.getCurFragment() instanceof WebviewFragment);
        // Disconnect from the float menu both disconnects and releases the engine instance, and it
        // returns to the portal.
        assertTrue(engine(handle).containsAll(Arrays.asList("disconnect", "releaseIvyInstance")));
    }

    @Test
    public void classicalMenuOpensClosesAndActs() throws Exception {
        // Theme value 1 selects the classical menu, and it has to be stored before start so the
        // session reads it.
        setting(GlobalSetting.DESKTOP_MENU_THEME, 1);
        start();
        long handle = openFromPortal("desk-001").getIvyInstance();
        tap(main.findViewById(R.id.menu_icon));
        assertTrue(main.findViewById(R.id.rightcontrol).isShown());
        assertTrue(main.getIvyDesktopList().isShown());
        // The x coordinate lies between the right edge of the desktop list and the left edge of
        // the control panel, a point on neither of them, so a tap there closes the menu.
        float x = (main.getIvyDesktopList().getWidth() + main.findViewById(R.id.rightcontrol).getLeft()) / 2f;
        finger(MotionEvent.ACTION_DOWN, x, 300);
        finger(MotionEvent.ACTION_UP, x, 300);
        assertFalse(main.findViewById(R.id.rightcontrol).isShown());

        tap(main.findViewById(R.id.menu_icon));
        tap(main.findViewById(R.id.model_switch));
        // The classical model_switch button leads to the same operate model 2 as the float menu's
        // pointer-mode button.
        assertEquals(2, main.getDesktopViewFragment().getCurDesktopOperateModel());
        tap(main.findViewById(R.id.menu_icon));
        tap(main.findViewById(R.id.home));
        assertTrue(main.getCurFragment() instanceof WebviewFragment);

        openFromPortal("desk-001");
        tap(main.findViewById(R.id.menu_icon));
        tap(main.findViewById(R.id.disconnect));
        assertTrue(main.getCurFragment() instanceof WebviewFragment);
        assertTrue(engine(handle).contains("disconnect"));
    }

    /**
     * Presses the keyboard icon and moves 20 px left before lifting, so the gesture is a drag of
     * the title bar and must not open the keyboard.
     */
    @Test
    public void titleBarDraggedByItsKeyboardIconKeepsTheKeyboardShut() throws Exception {
        setting(GlobalSetting.DESKTOP_MENU_THEME, 1);
        start();
        openFromPortal("desk-001");
        View keyboard = main.findViewById(R.id.keyboard_icon);
        int[] at = new int[2];
        keyboard.getLocationInWindow(at);
        float x = at[0] + keyboard.getWidth() / 2f;
        float y = at[1] + keyboard.getHeight() / 2f;
        finger(MotionEvent.ACTION_DOWN, x, y);
        finger(MotionEvent.ACTION_MOVE, x - 20, y);
        finger(MotionEvent.ACTION_UP, x - 20, y);
        driver.step();
        assertFalse(main.getM_KeyboardUtils().isShowKeyboard());
    }
}
