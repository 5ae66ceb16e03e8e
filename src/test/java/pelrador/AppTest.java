/*
 * Checks the Java side of the app against mono.android.Runtime and MonoPackageManager. The
 * application hands itself over at start, and the main activity's native onCreate is registered,
 * activated and dispatched. Back presses reach the managed callback, and the callback peer keeps
 * and clears references.
 */
package pelrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import mono.MonoPackageManager;
import mono.android.Runtime;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void appStartHandsTheApplicationToTheRuntime() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // The same Application object must have been passed to MonoPackageManager.setContext.
        assertSame(RuntimeEnvironment.getApplication(), MonoPackageManager.context);
    }

    @Test
    public void mainScreenIsRegisteredActivatedAndCreated() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Lifecycle.State.RESUMED, controller.get().getLifecycle().getCurrentState());
        assertTrue(Runtime.log.contains("register TalbeTra.MainActivity, TalbeTra [n_onCreate:(Landroid/os/Bundle;)V]"));
        assertTrue(Runtime.log.contains("activate TalbeTra.MainActivity, TalbeTra ()"));
        assertTrue(Runtime.log.contains("n_onCreate TalbeTra.MainActivity, TalbeTra"));
    }

    @Test
    public void backPressReachesTheCallbackAndKeepsTheActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runtime.log is static and can already hold entries, so only the entries after this size
        // are read.
        int before = Runtime.log.size();
        activity.onBackPressed();
        assertEquals("n_handleOnBackPressed TalbeTra.MainActivity+BackPressedCallback, TalbeTra", Runtime.log.get(before));
        assertEquals("back pressed", Runtime.log.get(before + 1));
        // The callback takes the press, so the activity is not finished.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void referencesAreKeptUntilCleared() throws Exception {
        MainActivity_BackPressedCallback callback = new MainActivity_BackPressedCallback(true);
        // The list is cleared first so that it starts empty. The final assertSame shows that
        // clearing empties the list in place rather than replacing it.
        callback.monodroidClearReferences();
        callback.monodroidAddReference("kept");
        Field field = MainActivity_BackPressedCallback.class.getDeclaredField("refList");
        field.setAccessible(true);
        List<?> refList = (List<?>) field.get(callback);
        assertEquals(List.of("kept"), refList);
        callback.monodroidClearReferences();
        assertTrue(refList.isEmpty());
        assertSame(refList, field.get(callback));
    }
}
