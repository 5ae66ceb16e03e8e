/*
 * Stand-in for the managed side of the app's types "TalbeTra.MainActivity, TalbeTra" and
 * "TalbeTra.MainActivity+BackPressedCallback, TalbeTra", in their plainest form.
 */
package TalbeTra;

import android.os.Bundle;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import crc6488302ad6e9e4df1a.MauiAppCompatActivity;

public class MainActivity extends Java.Lang.Object {
    public MainActivity() {
    }

    public MainActivity(int contentLayoutId) {
    }

    /** Calls the Java base onCreate non-virtually, as a base call does, then adds the back callback. */
    public void OnCreate(Bundle savedInstanceState) throws Throwable {
        pelrador.MainActivity activity = (pelrador.MainActivity) Handle;
        MethodHandles.privateLookupIn(pelrador.MainActivity.class, MethodHandles.lookup())
                .findSpecial(MauiAppCompatActivity.class, "onCreate",
                        MethodType.methodType(void.class, Bundle.class), pelrador.MainActivity.class)
                .invoke(activity, savedInstanceState);
        activity.getOnBackPressedDispatcher().addCallback(activity, new pelrador.MainActivity_BackPressedCallback(true));
    }

    public static class BackPressedCallback extends Java.Lang.Object {
        public BackPressedCallback(boolean enabled) {
        }

        public void HandleOnBackPressed() {
            mono.android.Runtime.log.add("back pressed");
        }
    }
}
