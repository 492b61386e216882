/*
 * Checks the NewBarcodeScanner plugin: distinguish reads the QR code in an image file, and scan
 * opens CaptureActivity and passes its text back. Pictures come from Device and are drawn in
 * native graphics mode, so ZXing sees real pixels. Permissions are either granted up front or
 * answered through Host. await is used where the answer may be sent from a plugin thread.
 */
package improvement.barcodescanner.cordova.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.common.zxing.CaptureActivity;
import com.dranorix.unit.bjut.Device;
import com.dranorix.unit.bjut.Host;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewBarcodeScannerTest {

    private Host host;

    /**
     * Each test gets a new Host, so result counts start from zero.
     */
    @Before
    public void startHost() {
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * The args array holds one object with the path; the path is inserted as it is, without JSON
     * escaping.
     */
    private String distinguish(String path) {
        return "[{\"path\":\"" + path + "\"}]";
    }

    @Test
    public void distinguishAnswersTheCodeInThePictureOnceReadIsAllowed() throws Exception {
        File picture = Device.file(host.getCacheDir(), "code.png", Device.picture("BJUT 2026"));
        host.exec("NewBarcodeScanner", "distinguish", distinguish(picture.getPath()));
        assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                shadowOf(host).getLastRequestedPermission().requestedPermissions);
        // Nothing is answered while the permission request is still open.
        assertTrue(host.results.isEmpty());

        host.answerPermissions(true);
        // The text is JSON-encoded, hence the quotes.
        assertEquals("\"BJUT 2026\"", host.await(1).getMessage());
    }

    @Test
    public void distinguishAnswersNoneWithoutACodeAndAnErrorForAnEmptyPath() throws Exception {
        // Granted beforehand, so no request is opened and the decode runs at once.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File blank = Device.file(host.getCacheDir(), "blank.png", Device.picture(null));
        host.exec("NewBarcodeScanner", "distinguish", distinguish(blank.getPath()));
        assertEquals("\"none\"", host.await(1).getMessage());

        host.exec("NewBarcodeScanner", "distinguish", distinguish(""));
        // Results keep growing across calls within one test, so the second answer is number two.
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.await(2).getStatus());
    }

    @Test
    public void scanOpensTheScannerAndItsTextReachesThePage() throws Exception {
        // All three permissions are granted, so scan starts the scanner without asking.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.exec("NewBarcodeScanner", "scan", "[]");
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertTrue(request.intent.getBooleanExtra("autoEnlarged", false));

        // Built from the host's request intent; Device.camera then answers the scanner's own
        // capture request with a coded picture, and the scanner decodes it and finishes.
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        Device.camera(scanner, Device.picture("扫码 42"));
        assertTrue(scanner.isFinishing());
        // The scanner's result code and intent go to the host's onActivityResult, which passes
        // them on to Cordova.
        Device.returnResult(scanner, host, request.intent);
        assertEquals("\"扫码 42\"", host.lastResult().getMessage());

        // a cancelled scan answers the error
        host.exec("NewBarcodeScanner", "scan", "[]");
        request = shadowOf(host).getNextStartedActivityForResult();
        scanner = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        // A null picture makes the camera answer RESULT_CANCELED.
        Device.camera(scanner, null);
        Device.returnResult(scanner, host, request.intent);
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.lastResult().getStatus());
        assertEquals("\"扫描已取消\"", host.lastResult().getMessage());
    }

    @Test
    public void scanAsksOnlyForTheMissingCameraAndADenialAnswersTheError() throws Exception {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        host.exec("NewBarcodeScanner", "scan", "[]");
        // READ_EXTERNAL_STORAGE is already granted, and the request holds only CAMERA.
        assertArrayEquals(new String[] { Manifest.permission.CAMERA },
                shadowOf(host).getLastRequestedPermission().requestedPermissions);

        host.answerPermissions(false);
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.lastResult().getStatus());
        assertEquals("\"缺少所需权限!\"", host.lastResult().getMessage());
    }
}
