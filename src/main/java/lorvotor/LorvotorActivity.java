/*
 * Links the app's native side to Android services through this one activity. onCreate colours the
 * system bars and forces day mode. The constructor stores the instance in mInstance, and the
 * static entry points act on it. Results go back through native callbacks. onActivityResult
 * reports picture paths. Broadcast receivers report battery level, screen on/off and
 * location-provider state, and each start/stop pair registers and unregisters its own receiver.
 * Camera, capture and sharing check their permissions first: a missing one is requested and the
 * call returns. Only a camera grant is retried automatically, and no static method may run before
 * an instance exists.
 */
package lorvotor;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Timer;

import org.qtproject.qt5.android.bindings.QtActivity;

public class LorvotorActivity extends QtActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so that the window and the QtActivity setup exist before the
        // bar colours below are applied.
        super.onCreate(savedInstanceState);

        /* TOP BAR */
        final Window window = getWindow();
        // setStatusBarColor and setNavigationBarColor only take effect when the window draws the
        // system bar backgrounds and the status bar is not translucent, so these two flag changes
        // must come first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The colours are looked up by name at run time. The names must match colour resources in
        // this package, because getIdentifier yields 0 for an unknown name and getColor then has
        // no resource to return.
        int resId = getResources().getIdentifier("colorStatusBar", "color", getPackageName());
        int colorNavigationBar = getResources().getIdentifier("colorNavigationBar", "color", getPackageName());
        int color = getColor(resId);
        int colorNavigationBarColor = getColor(colorNavigationBar);
        window.setStatusBarColor(color);
        window.setNavigationBarColor(colorNavigationBarColor);

        /* NIGHT MODE */
        UiModeManager uiManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // getSystemService may return null, and the night mode setting is then left as it is.
        if (uiManager != null) {
            // MODE_NIGHT_NO forces day mode.
            uiManager.setNightMode(UiModeManager.MODE_NIGHT_NO);
        }
    }

    /**
     * Receives the picked or captured image path, or an empty string when the user cancels either
     * picture request.
     */
    public static native void nativeCameraCallback(String iPath);

    /**
     * Set by the constructor to the most recently created activity. Every static entry point
     * dereferences it, so any call made before an instance exists throws NullPointerException.
     */
    private static LorvotorActivity mInstance;
    private boolean mIsSearching = false;
    private Object mLocker = new Object();
    /**
     * Holds the path of the latest file made by createImageFile. It must survive from the capture
     * request until onActivityResult reads it when the camera returns.
     */
    static String mCurrentPhotoPath;
    /**
     * onActivityResult uses these two codes to tell a camera capture from a gallery pick.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_PHOTO = 100;
    /**
     * Names a subfolder of the public Pictures directory where createImageFile(ArrayList) writes
     * email attachments. An empty value writes straight into Pictures.
     */
    static String folder = "";
    private static final long SCAN_PERIOD = 10000L;
    private Timer mTimeoutTimer;
    private ArrayList<String> mDeviceList;

    public LorvotorActivity() {
        mInstance = this;
        mDeviceList = new ArrayList<String>();
    }

    /**
     * Only the exact string "true" adds FLAG_KEEP_SCREEN_ON, and the match is case-sensitive, so
     * "TRUE" clears the flag. Null changes nothing. The window flags are changed inside
     * runOnUiThread because native code may call this from another thread.
     */
    public static void keepDisplayOn(String stringFlag) {
        Log.i("LORVOTOR JAVA", "public static void keepDisplayOn: '" + stringFlag + "'");
        if (stringFlag == null) {
            return;
        }
        // The choice is copied into a final local so the anonymous Runnable can capture it.
        final boolean finalAdd = "true".equals(stringFlag);
        mInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (finalAdd) {
                        Log.i("LORVOTOR JAVA", "Adding flag FLAG_KEEP_SCREEN_ON");
                        mInstance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        Log.i("LORVOTOR JAVA", "Clearing flag FLAG_KEEP_SCREEN_ON");
                        mInstance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                } catch (Exception e) {
                    Log.e("LORVOTOR JAVA", "ex 02: " + e.toString());
                }
            }
        });
    }

    /**
     * Opens a picker for any image type, and pCameraId is not used. The choice returns to
     * onActivityResult under REQUEST_PHOTO. If no app can handle the pick, nothing starts and no
     * callback is sent.
     */
    public static void dispatchGetPictureIntent(String pCameraId) {
        Log.v("LORVOTOR JAVA", "dispatchGetPictureIntent");
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent takePictureIntent = new Intent(Intent.ACTION_PICK);
        takePictureIntent.setType("image/*");
        if (takePictureIntent.resolveActivity(mInstance.getPackageManager()) != null) {
            mInstance.startActivityForResult(takePictureIntent, REQUEST_PHOTO);
        }
    }

    /**
     * Camera permission is checked first, then write permission. If either is missing, it is
     * requested and the method returns with no callback. onRequestPermissionsResult calls this
     * again only after a camera grant, so after a write grant the caller must call again.
     */
    public static void dispatchTakePictureIntent(String pCameraId) {
        Log.i("LORVOTOR JAVA", "dispatchTakePictureIntent");
        if (!mInstance.hasCameraPermission()) {
            Log.i("LORVOTOR JAVA", "No camera permission");
            mInstance.askForCameraPermission();
            return;
        } else {
            Log.i("LORVOTOR JAVA", "pass 2");
            if (!mInstance.hasWritePermission()) {
                Log.i("LORVOTOR JAVA", "No write permission");
                mInstance.askForWritePermission();
                return;
            }
        }

        boolean isFront = false;

        // The part of a non-empty pCameraId before the first "|" is parsed as an integer, so it
        // must be numeric. An id of 1 asks for the front camera.
        if (pCameraId.length() > 0) {
            // For example, "1|x" gives id 1 and the front camera, while "0" or "2|y" keep the
            // default camera. An empty string skips parsing entirely.
            int id = Integer.parseInt(pCameraId.split("\\|")[0]);
            if (id == 1) {
                //front camera
                isFront = true;
            }
        }

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (isFront) {
            // This extra is a plain string key, not a MediaStore constant. Camera apps that do not
            // read it open their usual camera.
            takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }
        // resolveActivity returns null when no app can capture. In that case only a log line
        // results, and native code gets no callback.
        if (takePictureIntent.resolveActivity(mInstance.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // createImageFile also records mCurrentPhotoPath, which onActivityResult later
                // needs to find the photo.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                try {
                    // With EXTRA_OUTPUT the camera writes the full image to this file instead of
                    // returning it. That is why onActivityResult takes the path from
                    // mCurrentPhotoPath rather than from the result intent.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                    mInstance.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                } catch (Exception ex) {
                    Log.i("LORVOTOR JAVA", "Camera exeption: " + ex.toString());
                }
            } else {
                Log.i("LORVOTOR JAVA", "createImageFile failed");
            }
        } else {
            Log.i("LORVOTOR JAVA", "Camera activity not handle the intent");
        }
    }

    /**
     * On RESULT_OK, a capture reports mCurrentPhotoPath, and a pick resolves the returned content
     * URI to a file path through getPath. The callback fires only for a file that exists and is
     * non-empty. Any other result for either request code sends an empty string so native code
     * stops waiting. Exceptions are logged and swallowed, and no callback is sent in that case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (resultCode == RESULT_OK) {
                if (requestCode == REQUEST_IMAGE_CAPTURE && mCurrentPhotoPath != null) {
                    File f = new File(mCurrentPhotoPath);
                    // A missing or zero-length file means the camera saved nothing, so no path is
                    // reported.
                    if (f.exists() && f.length() > 0) {
                        Log.v("Lorvotor", "immagine trovata");
                        nativeCameraCallback(mCurrentPhotoPath);
                    }
                } else if (requestCode == REQUEST_PHOTO) {
                    Uri uri = data.getData();
                    String pathOfPic = getPath(uri);
                    File f = new File(pathOfPic);
                    if (f.exists() && f.length() > 0) {
                        Log.v("Lorvotor", "immagine trovata");
                        nativeCameraCallback(pathOfPic);
                    }
                }
            } else if (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_PHOTO) {
                nativeCameraCallback("");
            }
        } catch (Exception ex) {
            Log.e("Lorvotor", "Failure in onActivityResult", ex);
        }
    }

    /**
     * File.createTempFile creates an empty file with a unique name made of the prefix, some
     * generated characters and ".jpg" in the public Pictures directory. It throws IOException if
     * the directory cannot be written.
     */
    private static File createImageFile() throws IOException {
        // Create an image file name
        File image = File.createTempFile("imagegrabbed", ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Asks the content resolver for the MediaStore DATA column, which holds the file-system path,
     * and reads it from the first row. It returns null when the query yields no cursor. The
     * finally block closes the cursor even when getColumnIndexOrThrow throws because the column is
     * absent.
     */
    private static String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = mInstance.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return null;
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }

    /**
     * Needs write permission. Without it, the method asks for it and returns without sharing, so
     * the caller must call again. The base64 data is decoded to a bitmap and re-encoded as JPEG at
     * quality 95 into files/images/sharedpicture.jpg, which is overwritten on each call. The
     * chooser opens only when base64 is non-empty and decodes to a bitmap; null, empty or
     * undecodable data shows nothing.
     */
    public static void shareImage(String base64, String message) {
        Log.i("LORVOTOR JAVA", "shareImage");
        if (!mInstance.hasWritePermission()) {
            mInstance.askForWritePermission();
            return;
        }

        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The message is parsed as HTML and sent as styled text alongside the image.
            share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));

            if (base64 != null) {
                try {
                    if (base64.length() > 0) {
                        byte[] im = Base64.decode(base64, Base64.DEFAULT);
                        Bitmap bit = BitmapFactory.decodeByteArray(im, 0, im.length);
                        if (bit != null) {
                            File mediaStorageDir = new File(mInstance.getFilesDir(), "images");
                            File photoFile = new File(mediaStorageDir, "sharedpicture.jpg");

                            if (!mediaStorageDir.exists()) {
                                mediaStorageDir.mkdirs();
                            }
                            FileOutputStream fOut = new FileOutputStream(photoFile);

                            bit.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
                            fOut.close();
                            if (photoFile.exists()) {
                                Log.i("LORVOTOR JAVA", photoFile.getAbsolutePath());
                                // The authority is the package name plus ".fileprovider". It must
                                // match a FileProvider registered for this package whose paths
                                // cover the images folder, otherwise getUriForFile throws and the
                                // inner handler logs the error. The read-URI grant set above lets
                                // the receiving app open the content URI.
                                Uri f = FileProvider.getUriForFile(mInstance, mInstance.getPackageName() + ".fileprovider", photoFile);
                                share.putExtra(Intent.EXTRA_STREAM, f);
                                mInstance.startActivity(Intent.createChooser(share, "Share image:"));
                            }
                        }
                    }
                } catch (Exception ex) {
                    // This inner handler catches decode, write and provider failures. The outer
                    // one catches failures while building the intent.
                    StringWriter errors = new StringWriter();
                    ex.printStackTrace(new PrintWriter(errors));
                    Log.i("LORVOTOR JAVA", "shareImage ex1: " + ex.toString() + errors.toString());
                }
            }
        } catch (Exception ex) {
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));
            Log.i("LORVOTOR JAVA", "shareImage ex2: " + ex.toString() + errors.toString());
        }
    }

    /**
     * The new folder applies to later sendEmail calls only; files already written stay where they
     * are.
     */
    public static void setFolder(String iFolder) {
        folder = iFolder;
        Log.i("LORVOTOR JAVA", "setFolder" + iFolder);
    }

    /**
     * Each non-empty string among one, two and three is treated as base64 image data and attached.
     * Null or empty ones are skipped. FLAG_ACTIVITY_NEW_TASK is set before startActivity, and no
     * chooser is used. If no app handles ACTION_SEND_MULTIPLE for text/html, startActivity throws
     * ActivityNotFoundException to the caller.
     */
    public static void sendEmail(String message, String subject, String one, String two, String three) {
        Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
        email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        email.putExtra(Intent.EXTRA_EMAIL, "");
        email.putExtra(Intent.EXTRA_CC, "");
        email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.setType("text/html");

        ArrayList<String> base64s = new ArrayList<String>();
        if (one != null && one.length() > 0) {
            base64s.add(one);
        }
        if (two != null && two.length() > 0) {
            base64s.add(two);
        }
        if (three != null && three.length() > 0) {
            base64s.add(three);
        }

        email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, createImageFile(base64s));

        mInstance.startActivity(email);
    }

    /**
     * Strings that do not decode to a bitmap are dropped. The remaining bitmaps are numbered by
     * their position in oImgs, so inputs [undecodable, valid] produce only img0.jpg. Files with
     * the same names from earlier calls are overwritten. A string that is not valid base64 makes
     * Base64.decode throw before the try block. Inside the try, an I/O failure ends the loop, and
     * the URIs collected so far are returned.
     */
    private static ArrayList<Uri> createImageFile(ArrayList<String> pBase64s) {

        ArrayList<Bitmap> oImgs = new ArrayList<Bitmap>();
        for (int i = 0; i < pBase64s.size(); i++) {
            byte[] im = Base64.decode(pBase64s.get(i), Base64.DEFAULT);
            Bitmap bit = BitmapFactory.decodeByteArray(im, 0, im.length);
            if (bit != null) {
                oImgs.add(bit);
            }
        }

        ArrayList<Uri> imagesUri = new ArrayList<Uri>();

        try {
            // With folder empty, this path is Pictures followed by a separator, which is the
            // Pictures directory itself. mkdirs creates any missing levels of a nested folder.
            File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + folder);
            if (!root.exists()) {
                root.mkdirs();
            }

            for (int i = 0; i < oImgs.size(); i++) {
                Bitmap oImage = oImgs.get(i);
                String filename = root + File.separator + "img" + i + ".jpg";
                File photoFile = new File(filename);
                OutputStream fOut = new FileOutputStream(photoFile);
                oImage.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
                fOut.close();
                if (photoFile.exists()) {
                    imagesUri.add(Uri.fromFile(photoFile));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imagesUri;
    }

    // Permission request codes
    private final int PERMISSIONS_REQUEST_LOCATION = 101;
    /**
     * onRequestPermissionsResult matches only PERMISSIONS_REQUEST_CAMERA. The location and write
     * requests are sent with the literal code 1.
     */
    private final int PERMISSIONS_REQUEST_CAMERA = 2;
    private final int PERMISSIONS_REQUEST_WRITE = 3;

    private boolean hasWritePermission() {
        int permission = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCameraPermission() {
        int permission = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);

        return permission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false only when both coarse and fine location are denied. Either grant alone is
     * enough.
     */
    private boolean hasLocationPermission() {
        int permissionCoarse = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionFine = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCoarse != PackageManager.PERMISSION_GRANTED && permissionFine != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runtime permission requests exist only from API 23 (M). Below that these ask methods do
     * nothing, and the permissions come from the install.
     */
    private void askForLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mInstance.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    private void askForCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mInstance.requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
        }
    }

    private void askForWritePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mInstance.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first permission in the result is checked, and only the camera request is
        // acted on here.
        if (permissions.length > 0 && ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
                // The retry passes an empty id, so the default camera is used even if the first
                // call asked for the front one. The retry may in turn ask for write permission and
                // return again.
                dispatchTakePictureIntent("");
            }
        }
    }

    /**
     * value is a percentage from 0 to 100 and is scaled to the system range of 0 to 255. Nothing
     * happens without WRITE_SETTINGS. A non-numeric value throws NumberFormatException, which is
     * not caught here.
     */
    public static void changeScreenBrigthness(String value) {
        try {
            Log.i("LORVOTOR JAVA", "changeScreenBrigthness: '" + value + "'");
            if (canWriteSettingsPermission()) {
                Context context = mInstance.getApplicationContext();

                int ivalue = Integer.parseInt(value);

                // Integer division truncates. For example, 50 gives 50*255/100 = 12750/100 = 127,
                // and 100 gives 255.
                int i_brightness = ivalue * 255 / 100;
                // getInt throws SettingNotFoundException when the brightness setting is absent. It
                // is caught below, and nothing is written.
                int screen_brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                if (i_brightness != screen_brightness) {
                    // Manual mode is set before the level so automatic brightness does not
                    // override the new value.
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, i_brightness);
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();

        }
    }

    public static boolean canWriteSettingsPermission() {
        return Settings.System.canWrite(mInstance.getApplicationContext());
    }

    /**
     * WRITE_SETTINGS cannot be granted through requestPermissions, so the user is sent to the
     * system screen instead. Starting from the application context requires
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void askWriteSettingsPermission() {
        if (!canWriteSettingsPermission()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mInstance.getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Prefixes the manufacturer only when the model does not already start with it, ignoring case.
     * Manufacturer "Maker" with model "maker Z2" gives "maker Z2", and with model "Z2" gives
     * "Maker Z2".
     */
    public static String getModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    //BATTERY
    public static native void nativeBatteryChangedCallback(int value);

    /**
     * Stays at 100 until the first battery broadcast arrives. getCurrentBatteryLevel returns this
     * cached value without querying the system.
     */
    public int currentBatteryLevel = 100;
    public BatteryBroadcastReceiver mBatteryReceiver;

    public static int getCurrentBatteryLevel() {
        return mInstance.currentBatteryLevel;
    }

    public void emitBatteryChangedEvent(int value) {
        currentBatteryLevel = value;
        nativeBatteryChangedCallback(value);
    }

    /**
     * Converts level and scale into a whole percentage. For example, level 45 with scale 50 gives
     * 0.9, then 90. A cast truncates rather than rounds, so 0.999 becomes 99. If both extras are
     * missing, -1/-1 gives 100. Exceptions are swallowed, so a bad broadcast sends nothing.
     */
    private class BatteryBroadcastReceiver extends BroadcastReceiver {
        LorvotorActivity activity;

        public BatteryBroadcastReceiver(LorvotorActivity pActivity) {
            this.activity = pActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                float batteryPct = currentLevel / (float) scale;

                if (activity != null) {
                    activity.emitBatteryChangedEvent((int) (batteryPct * 100));
                }
            } catch (Exception ex) {
            }
        }
    }

    public static void startBatteryMonitor() {
        mInstance._manageBatteryMonitor(true);
    }

    public static void stopBatteryMonitor() {
        mInstance._manageBatteryMonitor(false);
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
     * right away. Calls should alternate enable and disable, because the field keeps only the
     * newest receiver and disable unregisters just that one.
     */
    public void _manageBatteryMonitor(Boolean enable) {
        if (enable) {
            mBatteryReceiver = new BatteryBroadcastReceiver(this);
            registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } else if (mBatteryReceiver != null) {
            unregisterReceiver(mBatteryReceiver);
            mBatteryReceiver = null;
        }
    }

    //POWER BUTTON
    public static native void nativePowerButtonPressed();

    public ScreenBroadCastReciever mScreenReceiver;

    public void emitPowerButtonEvent() {
        nativePowerButtonPressed();
    }

    /**
     * Both screen-off and screen-on send the same event, whatever caused the change. Native code
     * therefore receives a toggle signal and cannot tell the two apart.
     */
    private class ScreenBroadCastReciever extends BroadcastReceiver {

        LorvotorActivity activity;

        public ScreenBroadCastReciever(LorvotorActivity pActivity) {
            this.activity = pActivity;
        }

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (activity != null) {
                    activity.emitPowerButtonEvent();
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                if (activity != null) {
                    activity.emitPowerButtonEvent();
                }
            }
        }
    }

    public static void startGetPowerButtonPressing() {
        mInstance._managePowerButton(true);
    }

    public static void stopGetPowerButtonPressing() {
        mInstance._managePowerButton(false);
    }

    /**
     * The screen on/off actions reach only receivers registered in code like this one. The same
     * rule as for the battery receiver applies: enable and disable must alternate.
     */
    public void _managePowerButton(Boolean enable) {
        if (enable) {
            mScreenReceiver = new ScreenBroadCastReciever(this);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(mScreenReceiver, filter);
        } else if (mScreenReceiver != null) {
            unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
    }

    private PowerManager.WakeLock mWakeLock;

    /**
     * Releases the wake lock that disableLockScreen holds, so it does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        super.onDestroy();
    }

    /**
     * The wake lock is held until the next call or until the activity is destroyed.
     */
    public static void disableLockScreen() {

        // If the power service is missing, the method returns before the keyguard is touched.
        // Otherwise the keyguard is disabled through a KeyguardLock that is not stored anywhere.
        PowerManager pm = (PowerManager) mInstance.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return;
        }
        KeyguardManager keyguardManager = (KeyguardManager) mInstance.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock lock = keyguardManager.newKeyguardLock("MyKeyguardLock");
        lock.disableKeyguard();
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. ON_AFTER_RELEASE
        // resets the user-activity timer on release, so the screen stays on a while longer
        // afterwards.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
        wl.acquire();
        // The new lock is acquired before the previous one is released, so there is no gap in
        // which the screen could turn off.
        if (mInstance.mWakeLock != null) {
            mInstance.mWakeLock.release();
        }
        mInstance.mWakeLock = wl;
    }

    //GPS STATUS
    public static native void nativeLocationSettingsChanged(boolean status);

    public LocationBroadcastReceiver mLocationReceiver;

    public void emitLocationSettingsChanged(boolean pStatus) {
        nativeLocationSettingsChanged(pStatus);
    }

    /**
     * Does not read provider state from the intent. On each providers-changed broadcast it asks
     * isLocationEnabled again and reports the combined status. Other actions, a null activity and
     * any exception all end without a callback.
     */
    private class LocationBroadcastReceiver extends BroadcastReceiver {
        LorvotorActivity activity;

        public LocationBroadcastReceiver(LorvotorActivity pActivity) {
            this.activity = pActivity;
        }

        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (!action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) return;

                if (activity == null) return;

                boolean locationStatus = LorvotorActivity.isLocationEnabled();
                activity.emitLocationSettingsChanged(locationStatus);
            } catch (Exception ex) {
            }
        }
    }

    public static void manageListenerLocationSettings(boolean enable) {
        mInstance._manageListenerLocationSettings(enable);
    }

    /**
     * Follows the same pairing rule as the other receivers: only the most recently registered
     * receiver can be unregistered.
     */
    public void _manageListenerLocationSettings(boolean enable) {
        if (enable) {
            mLocationReceiver = new LocationBroadcastReceiver(this);
            IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            registerReceiver(mLocationReceiver, filter);
        } else if (mLocationReceiver != null) {
            unregisterReceiver(mLocationReceiver);
            mLocationReceiver = null;
        }
    }

    /**
     * The application context needs FLAG_ACTIVITY_NEW_TASK to start an activity. If no settings
     * screen handles the action, the failure is only logged.
     */
    public static void goToLocationSettings() {
        try {
            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mInstance.getApplicationContext().startActivity(i);
        } catch (Exception ex) {
            Log.i("LORVOTOR JAVA", ex.toString());

        }
    }

    /**
     * Returns true when either the GPS or the network provider is enabled. If the GPS check
     * throws, the network provider is never checked and the result is false. If only the network
     * check throws, the GPS result still counts.
     */
    public static boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) mInstance.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return false;

        boolean networkEnabled = false;
        boolean gpsEnabled = false;

        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            networkEnabled = false;
        }

        return gpsEnabled || networkEnabled;
    }

}
