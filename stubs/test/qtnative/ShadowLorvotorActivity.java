// Stand-in for the app's Qt C++ library, which implements LorvotorActivity's four native
// callbacks and is not here: under Robolectric it takes those calls and records each one, as
// "name(value)", in the order they arrive, so that a run or a test reads what the Qt side received.
package qtnative;

import java.util.ArrayList;
import java.util.List;

import lorvotor.LorvotorActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(LorvotorActivity.class)
public class ShadowLorvotorActivity extends ShadowActivity {
    public static final List<String> calls = new ArrayList<String>();

    @Implementation
    protected static void nativeCameraCallback(String iPath) {
        calls.add("nativeCameraCallback(" + iPath + ")");
    }

    @Implementation
    protected static void nativeBatteryChangedCallback(int value) {
        calls.add("nativeBatteryChangedCallback(" + value + ")");
    }

    @Implementation
    protected static void nativePowerButtonPressed() {
        calls.add("nativePowerButtonPressed()");
    }

    @Implementation
    protected static void nativeLocationSettingsChanged(boolean status) {
        calls.add("nativeLocationSettingsChanged(" + status + ")");
    }
}
