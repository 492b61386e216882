package com.common.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

import improvement.barcodescanner.cordova.plugin.QRCodeDecoder;

/**
 * Stand-in for the scanner screen of the com.common.zxing library, which no registry serves. It
 * takes one picture from the device's camera app and decodes it with ZXing: RESULT_OK with extra
 * "result" when the picture holds a code, cancelled otherwise. "autoEnlarged" (zoom) is not used.
 */
public class CaptureActivity extends Activity {

    private static final int TAKE_PICTURE = 1;

    private File picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picture = new File(getCacheDir(), "capture.jpg");
        if (savedInstanceState == null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", picture));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, TAKE_PICTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String text = resultCode == RESULT_OK ? QRCodeDecoder.syncDecodeQRCode(picture.getPath()) : null;
        if (text != null) {
            setResult(RESULT_OK, new Intent().putExtra("result", text));
        }
        finish();
    }
}
