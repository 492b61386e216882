/*
 * Cordova plugin that reads QR codes in one of two ways: it launches a camera scanner activity
 * ("scan"), or it decodes an image file at a given path on a background thread ("distinguish").
 * Each action first checks runtime permissions. If one is missing it requests it, and
 * onRequestPermissionResult resumes the matching action by request code. The callback context and
 * image path from the latest execute call are kept in fields. The permission result, the activity
 * result and the decode thread all report through them.
 */
package improvement.barcodescanner.cordova.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.common.zxing.CaptureActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class NewBarcodeScanner extends CordovaPlugin {

    /**
     * Action names compared against the string passed from JavaScript to execute.
     */
    public static final String ACTION_SCAN = "scan";
    public static final String ACTION_DISTINGUISH = "distinguish";

    /**
     * Used both as a permission request code and as the activity request code.
     */
    public static final int BARCODE_SCANNER = 0;
    /**
     * Request code for the read-permission request of the "distinguish" action;
     * onRequestPermissionResult uses it to resume decoding.
     */
    public static final int DISTINGUISH = 1;

    /**
     * Overwritten on every execute call, so only the most recent call receives later permission,
     * scan or decode results.
     */
    private CallbackContext callbackContext;
    /**
     * Requested together only when neither the read nor the camera permission is held.
     */
    protected final static String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * Image path of the latest "distinguish" call, read later by the decode thread.
     */
    private String imgPath = "";

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean result = true;
        this.callbackContext = callbackContext;
        if (ACTION_SCAN.equals(action)) {
            checkPermission();
        } else if (ACTION_DISTINGUISH.equals(action)) {
            // The first argument must be an object with a "path" key; getJSONObject and getString
            // throw JSONException otherwise.
            imgPath = args.getJSONObject(0).getString("path");
            // An empty path is answered with an error at once and no permission check or decode
            // happens.
            if (!TextUtils.isEmpty(imgPath)) {
                checkPermissionRead();
            } else {
                callbackContext.error("缺少读取权限");
            }
        } else {// Default
            // Unknown actions go to CordovaPlugin, whose default execute returns false.
            result = super.execute(action, args, callbackContext);
        }
        return result;

    }

    //    文件读取权限检查
    private void checkPermissionRead() throws JSONException {
        // With read access already granted decoding starts at once; otherwise it starts from
        // onRequestPermissionResult after the user grants it.
        boolean readPermission = PermissionHelper.hasPermission(NewBarcodeScanner.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (!readPermission) {
            PermissionHelper.requestPermission(NewBarcodeScanner.this, DISTINGUISH, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            distinguishQRCode();
        }
    }

    /**
     * Check if the user has permission to access the camera and photo album.
     */
    private void checkPermission() throws JSONException {
        boolean readPermission = PermissionHelper.hasPermission(NewBarcodeScanner.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean writePermission = PermissionHelper.hasPermission(NewBarcodeScanner.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean cameraPermission = PermissionHelper.hasPermission(NewBarcodeScanner.this, Manifest.permission.CAMERA);


        // The CAMERA permission only needs to be requested if it is declared
        // in the manifest, so check the package info to see if it is present.

        if (!cameraPermission) {
            // Camera access is treated as granted unless the manifest declares CAMERA, because an
            // undeclared permission cannot be requested.
            cameraPermission = true;
            try {
                PackageManager packageManager = cordova.getActivity().getPackageManager();
                String[] permissionsInPackage = packageManager.getPackageInfo(cordova.getActivity().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                // requestedPermissions is null when the manifest requests no permissions, so the
                // loop is skipped and camera stays treated as granted.
                if (permissionsInPackage != null) {
                    for (String permission : permissionsInPackage) {
                        if (permission.equals(Manifest.permission.CAMERA)) {
                            cameraPermission = false;
                            break;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // We are requesting the info for our package, so this should
                // never be caught
            }
        }
        // With both read and camera access the scanner opens directly, without a permission round
        // trip.
        if (cameraPermission && readPermission) {
            scanQRCode();
        } else if (readPermission && !cameraPermission) {
            // Read granted but camera missing: only CAMERA is requested, under the BARCODE_SCANNER
            // code.
            PermissionHelper.requestPermission(NewBarcodeScanner.this, BARCODE_SCANNER, Manifest.permission.CAMERA);
        } else if (!readPermission && cameraPermission) {
            // Camera granted or undeclared but read missing: only read storage is requested.
            PermissionHelper.requestPermission(NewBarcodeScanner.this, BARCODE_SCANNER, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else if (readPermission && cameraPermission && !writePermission) {
            PermissionHelper.requestPermission(NewBarcodeScanner.this, BARCODE_SCANNER, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            // Reached when neither read nor camera access is held; all three permissions are
            // requested in one dialog.
            PermissionHelper.requestPermissions(NewBarcodeScanner.this, BARCODE_SCANNER, permissions);
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // One denied permission answers the stored callback with an error and stops. An empty
        // grantResults array skips the loop and the action proceeds.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "缺少所需权限!"));
                return;
            }
        }
        // The request code picks which action to resume; it matches the code passed when the
        // permission was requested.
        switch (requestCode) {
            case BARCODE_SCANNER:
                scanQRCode();
                break;
            case DISTINGUISH:
                distinguishQRCode();
                break;
            default:
                break;
        }
    }

    private void scanQRCode() {
        Intent intent = new Intent(cordova.getActivity(), CaptureActivity.class);
        intent.putExtra("autoEnlarged", true);
        // Passing this plugin routes the scanner's result back to this plugin's onActivityResult
        // under BARCODE_SCANNER.
        this.cordova.startActivityForResult(this, intent, BARCODE_SCANNER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled scan or a null intent is answered with an error.
        if (requestCode == BARCODE_SCANNER && resultCode == Activity.RESULT_OK && intent != null) {
            // The decoded text is read from the "result" extra of the returned intent.
            String textResult = intent.getStringExtra("result");
            callbackContext.success(textResult);
        } else if (requestCode == BARCODE_SCANNER) {
            // Any scanner outcome other than RESULT_OK with an intent, such as pressing back, is
            // reported as an error; other request codes are ignored.
            callbackContext.error("扫描已取消");
        }
    }

    private void distinguishQRCode() {
        // Decoding runs on a new thread so the image work stays off the thread that called
        // execute; each call starts its own thread.
        Thread thread = new Thread(new MyTask());
        thread.start();
    }

    /**
     * 识别二维码
     */
    private class MyTask implements Runnable {

        @Override
        public void run() {
            // Reads the imgPath field at run time, so a later "distinguish" call made before this
            // runs would change the file decoded.
            String result = QRCodeDecoder.syncDecodeQRCode(imgPath);
            if (!TextUtils.isEmpty(result)) {
                callbackContext.success(result);
            } else {
                // No code found is still a success, with the literal string "none", so callers
                // must check the value instead of the error path.
                callbackContext.success("none");
            }
        }

    }
}
