package eu.elnerex.mapi.core.machine;

import android.os.Handler;
import android.os.Looper;

/**
 * Executing callbacks from the outside can cause issues, when it comes to GUI handling, for example.
 * Therefore, a callback needs to be reattached to the main thread, especially in cases where the GUI is mainly worked
 * with on the Android platform.
 */
public class CallbackExecutor {

    public void execute(final Executable executable) {

        // On Android the callback is posted to the main looper and runs after execute() returns.
        // Elsewhere it runs synchronously on the caller's thread.
        if (PLATFORM.ANDROID.equals(platform())) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    executable.execute();
                }
            });
        } else {
            executable.execute();
        }
    }

    private PLATFORM platform() {
        try {
            // The platform counts as Android when android.os.Build can be loaded. This check runs
            // on every execute() call.
            Class.forName("android.os.Build");
        } catch (ClassNotFoundException e) {
            return PLATFORM.OTHER;
        }
        return PLATFORM.ANDROID;
    }

    private enum PLATFORM {
        ANDROID,
        OTHER
    }

    public interface Executable {
        void execute();
    }
}
