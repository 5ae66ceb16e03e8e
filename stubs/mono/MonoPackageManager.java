/*
 * Stand-in for the .NET for Android runtime's mono.MonoPackageManager: the application hands its
 * context here and the stand-in runtime starts.
 */
package mono;

import android.content.Context;

public final class MonoPackageManager {
    /** The context the application handed over, or null before the runtime started. */
    public static Context context;

    private MonoPackageManager() {
    }

    public static void setContext(Context context) {
        MonoPackageManager.context = context;
        mono.android.Runtime.log.add("start " + context.getClass().getName());
    }
}
