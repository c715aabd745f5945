/*
 * Checks under Robolectric that CallbackExecutor.execute, called off the main thread, returns at
 * once and only queues the callback, which then runs on the main looper's thread when that looper
 * is drained.
 */
package eu.elnerex.mapi.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import eu.elnerex.mapi.core.machine.CallbackExecutor;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackExecutorTest {

    @Test
    public void callbackFromBackgroundThreadRunsLaterOnMainLooperThread() throws Exception {
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        Thread background = new Thread(
                () -> new CallbackExecutor().execute(() -> ranOn.set(Thread.currentThread())));
        background.start();
        // The join is bounded: if execute blocked waiting for the main looper, which nothing
        // drains yet, the thread stays alive and the next assertion fails instead of hanging.
        background.join(5000);
        assertFalse("execute() did not return", background.isAlive());
        assertNull("callback ran before the main looper did", ranOn.get());

        // Robolectric's main looper runs queued work only when idled, so the callback may first
        // run here.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(Looper.getMainLooper().getThread(), ranOn.get());
    }
}
