/*
 * Stand-in for MAUI's generated Java base of the main activity: an androidx ComponentActivity,
 * which gives the activity its OnBackPressedDispatcher.
 */
package crc6488302ad6e9e4df1a;

public class MauiAppCompatActivity extends androidx.activity.ComponentActivity {
    public MauiAppCompatActivity() {
        super();
    }

    public MauiAppCompatActivity(int contentLayoutId) {
        super(contentLayoutId);
    }
}
