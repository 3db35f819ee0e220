/*
 * Drives LorvotorActivity under Robolectric as Android would. Each test launches the manifest's
 * launcher activity, calls the activity's static entry points, and checks what reached the
 * platform: started intents, permission requests, window flags, system settings and wake locks.
 * Native callbacks are recorded in ShadowLorvotorActivity.calls, a static list shared by all
 * tests, so launch clears it first and each test compares the whole list in arrival order. The
 * private helpers set up package-manager resolution, granted permissions and app-op modes.
 * broadcast idles the main looper so receivers run before the assertions.
 */
package lorvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;
import qtnative.ShadowLorvotorActivity;

/**
 * Native graphics mode gives real pixel data to Bitmap.compress and BitmapFactory decoding, which
 * image() and decodes() depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LorvotorActivityTest {
    /**
     * Kept so a test can drive the lifecycle further, as the lock-screen test does with destroy.
     */
    private ActivityController<? extends LorvotorActivity> controller;
    private LorvotorActivity activity;
    /**
     * Shadow that queues each started activity and permission request. Its getNext methods take
     * entries off the queue, so each start is read only once.
     */
    private ShadowActivity host;

    /** Starts the activity that the manifest names as launcher, as Android does. */
    @Before
    public void launch() throws Exception {
        // The list is static and outlives each test, so stale calls from an earlier test would
        // break the whole-list comparisons.
        ShadowLorvotorActivity.calls.clear();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher is not a
        // LorvotorActivity, so the test fails at setup.
        Class<? extends LorvotorActivity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(LorvotorActivity.class);
        // setup takes the activity through create, start and resume, so everything the app does on
        // launch has run before any test body.
        controller = Robolectric.buildActivity(launcher, intent).setup();
        activity = controller.get();
        host = shadowOf(activity);
    }

    @Test
    public void startsFromLauncherWithBarColorsAndDayMode() {
        Window window = activity.getWindow();
        // Compares against the resolved resource colours, so the test does not hardcode colour
        // values.
        assertEquals(activity.getColor(com.dravatia.lorvotor.R.color.colorStatusBar), window.getStatusBarColor());
        assertEquals(activity.getColor(com.dravatia.lorvotor.R.color.colorNavigationBar), window.getNavigationBarColor());
        UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        assertEquals(UiModeManager.MODE_NIGHT_NO, uiModeManager.getNightMode());
    }

    @Test
    public void keepDisplayOnAddsClearsOrLeavesTheFlag() {
        LorvotorActivity.keepDisplayOn("true");
        assertTrue(keepsScreenOn());
        // null leaves the flag as the previous call set it, so the screen still stays on.
        LorvotorActivity.keepDisplayOn(null);
        assertTrue(keepsScreenOn());
        // Any string other than "true" clears the flag, even one that reads as yes.
        LorvotorActivity.keepDisplayOn("yes");
        assertFalse(keepsScreenOn());
    }

    @Test
    public void takePhotoStartsTheCameraAndSendsThePhotoOrNothingOnCancel() throws Exception {
        // With both permissions already granted, dispatch goes straight to the camera without
        // asking.
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers an outside camera app, so ACTION_IMAGE_CAPTURE resolves to a handler.
        handledByAnotherApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // "1" selects the front camera, which appears as extra value 1.
        LorvotorActivity.dispatchTakePictureIntent("1");
        Intent camera = host.getNextStartedActivityForResult().intent;
        assertEquals(1, camera.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
        File photo = new File(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        // Gives the photo file content before the result arrives, as a camera app would.
        Files.write(photo.toPath(), new byte[]{1});
        host.receiveResult(camera, Activity.RESULT_OK, null);
        // "0" adds no facing extra at all.
        LorvotorActivity.dispatchTakePictureIntent("0");
        camera = host.getNextStartedActivityForResult().intent;
        assertFalse(camera.hasExtra("android.intent.extras.CAMERA_FACING"));
        // A cancelled result is recorded as "nativeCameraCallback()". The shadow concatenates its
        // argument, so the path sent is an empty string, not null, which would read
        // "nativeCameraCallback(null)".
        host.receiveResult(camera, Activity.RESULT_CANCELED, null);
        // Text after "|" does not change the choice: "1|Front" still gives facing 1. No result is
        // delivered for this start, so it adds nothing to calls.
        LorvotorActivity.dispatchTakePictureIntent("1|Front");
        assertEquals(1, host.getNextStartedActivityForResult().intent.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
        assertEquals(Arrays.asList("nativeCameraCallback(" + photo.getAbsolutePath() + ")", "nativeCameraCallback()"),
                ShadowLorvotorActivity.calls);
    }

    @Test
    public void takePhotoAsksForCameraThenWritePermissionBeforeStartingAnything() {
        handledByAnotherApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        LorvotorActivity.dispatchTakePictureIntent("1");
        // Request code 2 belongs to the camera permission request.
        assertEquals(2, host.getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, host.getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.CAMERA);
        // Grants first and then reports grant result 0 (PERMISSION_GRANTED), as the system would
        // after the user accepts. The activity then moves on to the write permission.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, host.getLastRequestedPermission().requestedPermissions[0]);
        // startedActions drains the queue. The camera must not have started while write permission
        // is still missing.
        assertFalse(startedActions().contains(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    @Test
    public void pickPictureResolvesTheMediaUriToItsFileOrSendsNothingOnCancel() throws Exception {
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        handledByAnotherApp(pick);
        LorvotorActivity.dispatchGetPictureIntent("");
        Intent started = host.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, started.getAction());
        assertEquals("image/*", started.getType());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
        // Inserts a row into Robolectric's media provider to get a content Uri like the one a
        // gallery returns.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        String picture;
        // Reads back the DATA path the provider assigned, because the activity must turn the Uri
        // into this file path.
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            picture = cursor.getString(0);
        }
        new File(picture).getParentFile().mkdirs();
        // Creates the file at that path, so the resolved picture exists on disk.
        Files.write(new File(picture).toPath(), new byte[]{1});
        host.receiveResult(started, Activity.RESULT_OK, new Intent().setData(uri));
        host.receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("nativeCameraCallback(" + picture + ")", "nativeCameraCallback()"),
                ShadowLorvotorActivity.calls);
    }

    @Test
    public void shareImageWritesTheImageAndOffersItThroughTheFileProvider() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // HTML in the text is reduced to plain text: "<b>Look</b>" is offered as "Look".
        LorvotorActivity.shareImage(image(), "<b>Look</b>");
        Intent chooser = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals("Look", share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // The stream is a file-provider content Uri, not a file Uri. Its "images" path maps to the
        // file checked below under getFilesDir().
        assertEquals(Uri.parse("content://com.dravatia.lorvotor.fileprovider/images/sharedpicture.jpg"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        File file = new File(activity.getFilesDir(), "images/sharedpicture.jpg");
        // A PNG input ends up as a decodable image, shared under the jpg name with type
        // image/jpeg.
        assertTrue(decodes(file));
    }

    @Test
    public void shareImageOnlyAsksWithoutPermissionAndSharesNoEmptyOrUndecodableImage() {
        // Without write permission, the call only requests it and shares nothing.
        LorvotorActivity.shareImage(image(), "");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, host.getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LorvotorActivity.shareImage("", "");
        // Valid Base64 whose bytes are not an image: BitmapFactory returns null, so nothing is
        // shared.
        LorvotorActivity.shareImage(Base64.encodeToString("no image".getBytes(), Base64.DEFAULT), "");
        // None of the three calls may have reached the chooser.
        assertFalse(startedActions().contains(Intent.ACTION_CHOOSER));
    }

    @Test
    public void sendEmailWritesEachDecodableImageUnderTheFolderAndAttachesThem() throws Exception {
        // Names the subfolder under the public Pictures directory where attachments are written.
        LorvotorActivity.setFolder("trip");
        // The null image is skipped without using up an index. Three arguments give img0 for the
        // first image and img1 for the third, not img2.
        LorvotorActivity.sendEmail("<p>Hello</p>", "Holidays", image(), null, image());
        Intent email = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("text/html", email.getType());
        assertEquals("Holidays", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // trim allows for whitespace the HTML-to-text conversion may leave around "Hello".
        assertEquals("Hello", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "trip");
        ArrayList<Uri> attached = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.fromFile(new File(folder, "img0.jpg")), Uri.fromFile(new File(folder, "img1.jpg"))),
                attached);
        for (Uri uri : attached) {
            assertTrue(decodes(new File(uri.getPath())));
        }
    }

    @Test
    public void screenBrightnessIsSetOnlyOnceTheUserLetsTheAppWriteSettings() throws Exception {
        Context context = activity.getApplicationContext();
        // Starts from full brightness 255 in automatic mode (1), so any later change is visible.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        // MODE_ERRORED is what a user refusal on the write-settings screen leaves.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        assertFalse(LorvotorActivity.canWriteSettingsPermission());
        // Refused permission means no change: the value stays 255.
        LorvotorActivity.changeScreenBrigthness("50");
        assertEquals(255, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // While refused, asking opens the system write-settings screen. It is started through the
        // application context, so its shadow is read.
        LorvotorActivity.askWriteSettingsPermission();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(activity.getApplication()).getNextStartedActivity().getAction());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        assertTrue(LorvotorActivity.canWriteSettingsPermission());
        // Once allowed, asking starts nothing.
        LorvotorActivity.askWriteSettingsPermission();
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        // The argument is a percentage of 255: 255 * 50 / 100 = 127.5, truncated to 127.
        LorvotorActivity.changeScreenBrigthness("50");
        assertEquals(127, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // Automatic mode is switched to manual, so the fixed value takes effect.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void modelNameAddsTheManufacturerUnlessTheModelStartsWithIt() {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("X1");
        assertEquals("Acme X1", LorvotorActivity.getModelName());
        ShadowBuild.setModel("ACME X1");
        // The manufacturer prefix is matched ignoring case: "ACME X1" starts with "Acme", so it is
        // returned unchanged.
        assertEquals("ACME X1", LorvotorActivity.getModelName());
    }

    @Test
    public void batteryMonitorSendsTheLevelAsPercentUntilStopped() {
        // Reads 100 before any battery broadcast in this test.
        assertEquals(100, LorvotorActivity.getCurrentBatteryLevel());
        LorvotorActivity.startBatteryMonitor();
        // The level is scaled to a percentage: 45 of scale 50 gives 45 * 100 / 50 = 90.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50);
        broadcast(battery);
        assertEquals(90, LorvotorActivity.getCurrentBatteryLevel());
        LorvotorActivity.stopBatteryMonitor();
        // After stopping, the receiver is gone, so this second broadcast adds no call.
        broadcast(battery);
        assertEquals(Collections.singletonList("nativeBatteryChangedCallback(90)"), ShadowLorvotorActivity.calls);
    }

    @Test
    public void powerButtonIsReportedOnScreenOffAndOnUntilStopped() {
        LorvotorActivity.startGetPowerButtonPressing();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Both screen off and screen on count as a press, so two calls are expected.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        LorvotorActivity.stopGetPowerButtonPressing();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(Arrays.asList("nativePowerButtonPressed()", "nativePowerButtonPressed()"), ShadowLorvotorActivity.calls);
    }

    @Test
    public void disableLockScreenDisablesTheKeyguardAndWakesTheScreenUntilDestroyed() {
        LorvotorActivity.disableLockScreen();
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // A new lock from the same service reports disabled, which shows the keyguard was turned
        // off.
        assertFalse(shadowOf(keyguardManager.newKeyguardLock("test")).isEnabled());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // WakeLock exposes no flags getter, so the private field is read by reflection.
        int flags = ReflectionHelpers.getField(wakeLock, "mFlags");
        assertEquals(PowerManager.ACQUIRE_CAUSES_WAKEUP, flags & PowerManager.ACQUIRE_CAUSES_WAKEUP);
        // A second call toggles back and releases the wake lock.
        LorvotorActivity.disableLockScreen();
        assertFalse(wakeLock.isHeld());
        // Destroying the activity must leave no wake lock held.
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void locationChangesAreReportedWhileListeningAndSettingsOpen() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With GPS and network providers both off, location reads as disabled.
        assertFalse(LorvotorActivity.isLocationEnabled());
        LorvotorActivity.manageListenerLocationSettings(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Idling delivers the provider change to the listener registered on the main looper.
        ShadowLooper.idleMainLooper();
        // The network provider alone is enough for location to count as enabled.
        assertTrue(LorvotorActivity.isLocationEnabled());
        LorvotorActivity.manageListenerLocationSettings(false);
        // After the listener is removed, enabling GPS produces no further callback.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("nativeLocationSettingsChanged(true)"), ShadowLorvotorActivity.calls);
        LorvotorActivity.goToLocationSettings();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private void grant(String... permissions) {
        // Grants at application level, where the activity's permission checks look.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** What the user's choice on the write-settings screen sets. */
    private void allowWriteSettings(int mode) {
        Context context = activity.getApplicationContext();
        // Sets the write-settings app-op for this process's uid and package, which is what
        // canWriteSettingsPermission reads.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(), mode);
    }

    private void handledByAnotherApp(Intent intent) {
        // A handler in another package, so package-manager lookups find an app for the intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private List<String> startedActions() {
        List<String> actions = new ArrayList<String>();
        // Drains the host's queue, so a later getNextStartedActivity returns null.
        for (Intent intent; (intent = host.getNextStartedActivity()) != null; ) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static boolean decodes(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // decodeByteArray returns null for bytes that are not an image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length) != null;
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Receivers run on the main looper, so idling it delivers the broadcast before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private static String image() {
        // A blank 4x4 bitmap is enough to produce real PNG bytes.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Base64.DEFAULT wraps lines, so the activity must accept Base64 text that contains
        // newlines.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
