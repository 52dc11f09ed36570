/*
 * Feeds a desktop opened from the portal with finger gestures, a hardware mouse and keys, the
 * app's own keyboard and the system input method, and compares the engine lines each input
 * produces. Every test first calls openDesktop, which keeps the view and its engine handle in
 * fields; each later engine(handle) call then returns only the lines written since the previous
 * call. Lines that executors write later are awaited with awaitEngine.
 */
package com.dralero.weixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.dralero.weixun.common.KeyBoardUtils;
import com.dralero.weixun.component.CursorPointer;
import com.dralero.weixun.component.DesktopView;
import com.dralero.weixun.component.MyKeyboardView;
import com.dralero.weixun.nativemethod.PlatformInterface;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Touch, mouse, keys and both keyboards on a desktop, as the engine stand-in receives them. */
public class DesktopInputTest extends DesktopTestBase {
    private DesktopView view;
    private long handle;

    private void openDesktop() throws Exception {
        start();
        view = openFromPortal("desk-001").getDesktopView();
        handle = view.getIvyInstance();
        settle();
        // The lines written while opening are read and dropped, so the first assertion of each
        // test sees only its own input.
        engine(handle);
    }

    private static String mouse(int x, int y, int type) {
        return "inputMouseEvent x=" + x + " y=" + y + " type=" + type;
    }

    private static String key(int action, int scanCode, int extended) {
        return "inputKeyboardEvent action=" + action + " scancode=" + scanCode + " extended=" + extended;
    }

    /** Engine lines of this desktop, once at least n have arrived (some come from executors). */
    private List<String> awaitEngine(int n) throws Exception {
        List<String> lines = new ArrayList<>();
        // The condition runs again on each poll, so the list keeps growing across calls until it
        // holds at least n lines.
        waitUntil(() -> {
            lines.addAll(engine(handle));
            return lines.size() >= n;
        });
        return lines;
    }

    @Test
    public void touchModelClicksDragsRightClicksScrollsAndZooms() throws Exception {
        openDesktop();
        finger(MotionEvent.ACTION_DOWN, 100, 150);
        finger(MotionEvent.ACTION_UP, 100, 150);
        // A tap alone yields five lines: three type 3 lines at the tapped point, with one type 6
        // line and one type 7 line among them.
        assertEquals(Arrays.asList(mouse(100, 150, 3), mouse(100, 150, 3), mouse(100, 150, 6), mouse(100, 150, 3),
                mouse(100, 150, 7)), engine(handle));

        finger(MotionEvent.ACTION_DOWN, 100, 150);
        finger(MotionEvent.ACTION_MOVE, 160, 200);
        finger(MotionEvent.ACTION_UP, 160, 200);
        // On a drag the type 6 line stays at the down point, while the later lines, with the type
        // 7 line last, follow the finger to its end point.
        assertEquals(Arrays.asList(mouse(100, 150, 6), mouse(160, 200, 3), mouse(160, 200, 3), mouse(160, 200, 3),
                mouse(160, 200, 7)), engine(handle));

        finger(MotionEvent.ACTION_DOWN, 120, 150);
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        finger(MotionEvent.ACTION_UP, 120, 150);
        // Holding past the long-press timeout gives a type 8 and type 9 pair instead of the tap's
        // type 6 and type 7 pair.
        assertEquals(Arrays.asList(mouse(120, 150, 8), mouse(120, 150, 9), mouse(120, 150, 3)), engine(handle));

        finger(MotionEvent.ACTION_DOWN, 100, 100);
        // The pointer index shifted into the action marks the second finger, at pointer index 1,
        // going down.
        finger(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 100);
        for (int y = 130; y <= 370; y += 30) {
            finger(MotionEvent.ACTION_MOVE, 100, y, 150, y);
        }
        // The two fingers make nine moves, 30 px each, from y 130 to 370; at least seven lines are
        // awaited, and every one is a type 4 line at x 125, midway between the fingers' x of 100
        // and 150.
        List<String> wheel = awaitEngine(7);
        assertTrue(wheel.stream().allMatch(l -> l.matches("inputMouseEvent x=125 y=\\d+ type=4")));
        finger(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 370, 150, 370);
        finger(MotionEvent.ACTION_UP, 100, 370);

        // Pinch zoom, then two taps 100 px apart on screen are 100 / scale apart on the desktop.
        finger(MotionEvent.ACTION_DOWN, 70, 200);
        finger(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 70, 200, 250, 200);
        for (int d = 5; d <= 50; d += 5) {
            // The fingers spread from 70 and 250 to 20 and 300, so their distance grows from 180
            // to 280 px.
            finger(MotionEvent.ACTION_MOVE, 70 - d, 200, 250 + d, 200);
        }
        finger(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 200, 300, 200);
        finger(MotionEvent.ACTION_UP, 20, 200);
        float scale = view.getScale();
        assertTrue(scale > 1.2f);
        // Drops the pinch's lines, so only the two taps below are compared.
        engine(handle);
        finger(MotionEvent.ACTION_DOWN, 100, 150);
        finger(MotionEvent.ACTION_UP, 100, 150);
        finger(MotionEvent.ACTION_DOWN, 200, 150);
        finger(MotionEvent.ACTION_UP, 200, 150);
        List<String> presses = engine(handle);
        presses.removeIf(l -> !l.endsWith("type=6"));
        int[] first = xy(presses.get(0));
        int[] second = xy(presses.get(1));
        // Taps 100 screen px apart must land 100 / scale desktop px apart (within one), at the
        // same desktop y; with a scale of 1.4, that is about 71 px.
        assertEquals(100 / scale, second[0] - first[0], 1);
        assertEquals(first[1], second[1]);
        // If the zoom had kept the desktop's left edge at the screen's left, the first tap would
        // map to exactly 100 / scale; a larger x shows the view moved into the desktop.
        assertTrue(first[0] > 100 / scale);
    }

    private static int[] xy(String mouseLine) {
        // Splitting on spaces and '=' turns "inputMouseEvent x=100 y=150 type=6" into seven parts,
        // with x at index 2 and y at index 4.
        String[] parts = mouseLine.split("[ =]");
        return new int[] {Integer.parseInt(parts[2]), Integer.parseInt(parts[4])};
    }

    @Test
    public void pointerModelMovesCursorAndClicksWhereItIs() throws Exception {
        // Set before openDesktop, so the desktop opens in this pointer model.
        setting("pointerOperationModel", 2);
        openDesktop();
        CursorPointer cursor = view.getM_cursorPointer();
        int x = cursor.getCurX();
        int y = cursor.getCurY();

        finger(MotionEvent.ACTION_DOWN, 40, 60);
        finger(MotionEvent.ACTION_MOVE, 70, 80);
        finger(MotionEvent.ACTION_UP, 70, 80);
        // In this model the finger's 30 by 20 px move shifts the cursor by the same amount, and
        // the line is at the cursor, not under the finger.
        assertEquals(Arrays.asList(mouse(x + 30, y + 20, 3)), engine(handle));

        finger(MotionEvent.ACTION_DOWN, 200, 300);
        finger(MotionEvent.ACTION_UP, 200, 300);
        assertTrue(engine(handle).isEmpty());
        idle(350);
        // A tap sends nothing at once; after 350 ms of idling, the type 6 and type 7 lines come,
        // at the cursor's point.
        assertEquals(Arrays.asList(mouse(x + 30, y + 20, 6), mouse(x + 30, y + 20, 7)), engine(handle));

        // The engine takes the cursor image away; a long drag right still ends inside the desktop.
        PlatformInterface.onUpdateCursor(null, 0, 0, 0, 0);
        finger(MotionEvent.ACTION_DOWN, 0, 60);
        finger(MotionEvent.ACTION_MOVE, 5000, 60);
        finger(MotionEvent.ACTION_UP, 5000, 60);
        // With no cursor image, a drag 5000 px to the right still leaves the cursor inside the
        // view's width.
        assertTrue(cursor.getCurX() < view.getWidth());
    }

    @Test
    public void hardwareMouseAndKeysReachEngine() throws Exception {
        openDesktop();
        main.dispatchGenericMotionEvent(touch(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.TOOL_TYPE_MOUSE, 0, 50, 60));
        main.dispatchTouchEvent(
                touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_MOUSE, MotionEvent.BUTTON_SECONDARY, 80, 90));
        main.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_MOUSE, 0, 80, 90));
        MotionEvent.PointerCoords wheel = new MotionEvent.PointerCoords();
        wheel.x = 80;
        wheel.y = 90;
        wheel.setAxisValue(MotionEvent.AXIS_VSCROLL, -1);
        MotionEvent.PointerProperties mouse = new MotionEvent.PointerProperties();
        mouse.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        main.dispatchGenericMotionEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[] {mouse}, new MotionEvent.PointerCoords[] {wheel}, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_MOUSE, 0));
        // Hover, a secondary-button press and release, and one wheel notch give eight lines, some
        // of them from executors, hence the wait; the press gives a type 8 line, the release a
        // type 9 line and the wheel a type 5 line.
        assertEquals(Arrays.asList(mouse(50, 60, 3), mouse(50, 60, 3), mouse(80, 90, 3), mouse(80, 90, 8),
                mouse(80, 90, 3), mouse(80, 90, 3), mouse(80, 90, 9), mouse(80, 90, 5)), awaitEngine(8));

        for (int code : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_CAPS_LOCK,
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_BACK}) {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        String locks = "inputKeyboardEventForLockKey capslock=0 numlock=0 scrolllock=0";
        // Key A and the right arrow are each preceded by a lock-state line, and only the arrow
        // carries extended=1; caps lock then changes the lock line to capslock=1, volume up adds
        // nothing, and back comes out as a type 8 and type 9 pair at the last mouse point.
        assertEquals(Arrays.asList(locks, key(2, 30, 0), key(1, 30, 0), locks, key(2, 77, 1), key(1, 77, 1),
                "inputKeyboardEventForLockKey capslock=1 numlock=0 scrolllock=0", mouse(80, 90, 8), mouse(80, 90, 9)),
                engine(handle));
    }

    @Test
    public void appKeyboardAndSystemInputMethodReachEngine() throws Exception {
        openDesktop();
        main.showOrHideKeyboard(true, false);
        assertTrue(main.findViewById(R.id.keyboard_view).isShown());
        KeyBoardUtils keyboard = main.getM_KeyboardUtils();
        // Each code is released through the app keyboard; the assertion below shows 97 as a
        // scancode 30 press and release, -101 wrapping the next key in scancode 42, 58 coming out
        // as scancode 39 inside 42, and -204 as three downs then three ups.
        for (int code : new int[] {97, -101, 97, 58, -204}) {
            keyboard.onRelease(code);
        }
        assertEquals(Arrays.asList(key(2, 30, 0), key(1, 30, 0),
                key(2, 42, 0), key(2, 30, 0), key(1, 30, 0), key(1, 42, 0),
                key(2, 42, 0), key(2, 39, 0), key(1, 39, 0), key(1, 42, 0),
                key(2, 29, 0), key(2, 56, 0), key(2, 83, 1), key(1, 29, 0), key(1, 56, 0), key(1, 83, 1)), awaitEngine(16));

        InputConnection input = view.onCreateInputConnection(new EditorInfo());
        // commitText returns false, yet the text still reaches the engine whole, as one
        // character-input line.
        assertFalse(input.commitText("Grüße", 1));
        input.deleteSurroundingText(1, 0);
        assertEquals(Arrays.asList("charInputEvent code=131 text=\"Grüße\"", key(2, 14, 0), key(1, 14, 0)), awaitEngine(3));

        // The keyboard view narrows (the window turns); each row still fits inside it.
        MyKeyboardView keys = main.findViewById(R.id.keyboard_view);
        int width = keys.getKeyboard().getMinWidth() / 2;
        // onSizeChanged is called directly with half the keyboard's minimum width, the way a
        // turned window would narrow the view.
        keys.onSizeChanged(width, keys.getHeight(), width * 2, keys.getHeight());
        for (Keyboard.Key k : keys.getKeyboard().getKeys()) {
            assertTrue(k.x + k.width <= width);
        }
    }
}
