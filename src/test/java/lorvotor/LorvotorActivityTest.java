package lorvotor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.view.Window;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import qtnative.ShadowLorvotorActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LorvotorActivityTest {
    private LorvotorActivity activity;
    private ShadowActivity host;

    /** Starts the activity that the manifest names as launcher, as Android does. */
    @Before
    public void launch() throws Exception {
        ShadowLorvotorActivity.calls.clear();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends LorvotorActivity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(LorvotorActivity.class);
        activity = Robolectric.buildActivity(launcher, intent).setup().get();
        host = shadowOf(activity);
    }

    @Test
    public void startsFromLauncherWithBarColorsAndDayMode() {
        Window window = activity.getWindow();
        assertEquals(activity.getColor(com.dravatia.lorvotor.R.color.colorStatusBar), window.getStatusBarColor());
        assertEquals(activity.getColor(com.dravatia.lorvotor.R.color.colorNavigationBar), window.getNavigationBarColor());
        UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        assertEquals(UiModeManager.MODE_NIGHT_NO, uiModeManager.getNightMode());
    }
}
