/*
 * Robolectric shadows that stand in for the JNI registration of the .NET for Android runtime:
 * each native n_* method of a registered Java peer calls the stand-in Runtime.
 */
package mono.android;

import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

public final class JniShadows {
    private JniShadows() {
    }

    @Implements(className = "pelrador.MainActivity", isInAndroidSdk = false)
    public static class MainActivityNatives extends ShadowActivity {
        @RealObject
        private pelrador.MainActivity self;

        @Implementation
        protected void n_onCreate(Bundle p0) {
            Runtime.invokeNative(pelrador.MainActivity.class, self, "n_onCreate", "(Landroid/os/Bundle;)V", p0);
        }
    }

    @Implements(className = "pelrador.MainActivity_BackPressedCallback", isInAndroidSdk = false)
    public static class BackPressedCallbackNatives {
        @RealObject
        private Object self;

        @Implementation
        protected void n_handleOnBackPressed() {
            Runtime.invokeNative(pelrador.MainActivity_BackPressedCallback.class, self, "n_handleOnBackPressed", "()V");
        }
    }
}
