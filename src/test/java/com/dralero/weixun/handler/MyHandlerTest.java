/*
 * Posts a message with arg1 22 to a MyHandler on a worker thread that owns its Looper, then checks
 * that the thread ends within five seconds.
 */
package com.dralero.weixun.handler;

import static org.junit.Assert.assertFalse;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** MyHandler's own messages, on a message loop of their own. */
@RunWith(RobolectricTestRunner.class)
public class MyHandlerTest {
    @Test
    public void message22EndsTheLoop() throws Exception {
        // Hands the worker's Looper to the test thread so that a loop which never ends can still
        // be quit.
        AtomicReference<Looper> looper = new AtomicReference<>();
        Thread loop = new Thread(() -> {
            Looper.prepare();
            looper.set(Looper.myLooper());
            Message msg = Message.obtain(new MyHandler());
            msg.arg1 = 22;
            msg.sendToTarget();
            // loop() blocks the worker until the loop ends; ending through a RuntimeException is
            // accepted too.
            try {
                Looper.loop();
            } catch (RuntimeException ended) {
                // the way out of the loop
            }
        });
        loop.start();
        loop.join(5000);
        boolean running = loop.isAlive();
        // Quit only when the thread is still alive, so a failing test doesn't leave the loop
        // running.
        if (running) {
            looper.get().quit();
        }
        assertFalse(running);
    }
}
