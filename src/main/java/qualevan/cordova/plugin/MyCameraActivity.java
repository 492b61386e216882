/*
 * Takes photos with the system camera app and tags each one with the key of the tab selected at
 * that moment and the text of any QR code in it. Each accepted shot is decoded, rewritten as JPEG
 * at the requested quality, optionally entered into the media store, and then appended to three
 * index-aligned lists. The review button sends the lists to ShowPicActivity, which may replace
 * them by answering with result 201. The done button returns them with result code 288, and the
 * back key returns 286 with no data.
 */
package qualevan.cordova.plugin;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import improvement.barcodescanner.cordova.plugin.QRCodeDecoder;

/**
 * 拍照页面: 用系统相机拍照, 每张照片记下所选选项的 key 和照片中二维码的内容.
 * 完成返回 288 (paths, selectedKey, codeResult), 返回键返回 286.
 */
public class MyCameraActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Request codes that tell the camera's answer apart from the review screen's answer in
	 * onActivityResult.
	 */
	private static final int TAKE_PIC = 1;
	private static final int SHOW_PICS = 2;
	private int quality;
	private boolean saveToPhotoAlbum;
	private TabLayout tab_options;
	/**
	 * Keys from optionsList in the order their tabs were added, so keys.get(i) belongs to tab i.
	 */
	private ArrayList<String> keys = new ArrayList<String>();
	/**
	 * Temp file of the capture in progress, set by takePic and then saved or deleted when the
	 * camera answers.
	 */
	private File photoFile;
	/**
	 * Parallel lists: element i of paths, selectedKey and codeResult describes the same photo, so
	 * they are only ever appended together or replaced together.
	 */
	private ArrayList<String> paths = new ArrayList<String>();
	private ArrayList<String> selectedKey = new ArrayList<String>();
	private ArrayList<String> codeResult = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(findR("activity_mycamera", "layout"));
		Intent intent = getIntent();
		// Bitmap.compress takes 0 to 100; the default is 100.
		quality = intent.getIntExtra("quality", 100);
		saveToPhotoAlbum = intent.getBooleanExtra("saveToPhotoAlbum", false);
		tab_options = (TabLayout) findViewById(findR("tab_options", "id"));
		try {
			JSONObject jsonObject = new JSONObject(intent.getStringExtra("optionsList"));
			Iterator<String> it = jsonObject.keys();
			while (it.hasNext()) {
				String key = it.next();
				keys.add(key);
				tab_options.addTab(tab_options.newTab().setText(jsonObject.getString(key)));
			}
		} catch (JSONException e) {
			// On bad JSON the tabs added so far stay, and keys still matches them one to one.
			e.printStackTrace();
		}
		findViewById(findR("btn_take", "id")).setOnClickListener(this);
		findViewById(findR("btn_review", "id")).setOnClickListener(this);
		findViewById(findR("btn_done", "id")).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == findR("btn_take", "id")) {
			takePic();
		} else if (v.getId() == findR("btn_review", "id")) {
			if (!paths.isEmpty()) {
				startActivityForResult(putLists(new Intent(this, ShowPicActivity.class)), SHOW_PICS);
			}
		} else if (v.getId() == findR("btn_done", "id")) {
			setResult(288, putLists(new Intent()));
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(286);
		super.onBackPressed();
	}

	private void takePic() {
		try {
			photoFile = File.createTempFile("IMG_", ".jpg",
					getExternalFilesDir(Environment.DIRECTORY_PICTURES));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Android 7 起不允许把 file:// 交给其他应用
		Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile)
				: Uri.fromFile(photoFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// Lets the camera app write the full-size image into the given URI; the data intent it
		// returns is not read.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, TAKE_PIC);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TAKE_PIC && resultCode == RESULT_OK) {
			savePic(photoFile.getPath());
		} else if (requestCode == TAKE_PIC) {
			// A cancelled or failed capture leaves an unused temp file, which is deleted here.
			photoFile.delete();
		} else if (requestCode == SHOW_PICS && resultCode == 201) {
			// Only result 201 from review replaces the lists, so edits made there are kept; any
			// other answer leaves the lists as they were.
			paths = data.getStringArrayListExtra("paths");
			selectedKey = data.getStringArrayListExtra("selectedKey");
			codeResult = data.getStringArrayListExtra("codeResult");
		}
	}

	/**
	 * 识别二维码后按 quality 重新压缩保存, 需要时加入相册
	 */
	private void savePic(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return;
		}
		// Decoded from the camera's original pixels, before the file is rewritten at a possibly
		// lower quality.
		String code = QRCodeDecoder.syncDecodeQRCode(bitmap);
		try {
			// The camera's file is overwritten in place; if writing fails, the photo is not added
			// to the lists.
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (saveToPhotoAlbum) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, path);
			getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		paths.add(path);
		selectedKey.add(keys.get(tab_options.getSelectedTabPosition()));
		// An empty string marks a photo without a code, which keeps the three lists the same
		// length.
		codeResult.add(code == null ? "" : code);
	}

	private Intent putLists(Intent intent) {
		intent.putStringArrayListExtra("paths", paths);
		intent.putStringArrayListExtra("selectedKey", selectedKey);
		intent.putStringArrayListExtra("codeResult", codeResult);
		return intent;
	}

	/**
	 * Resolves a resource id by name and type in the app's package at run time; getIdentifier
	 * gives 0 when no such resource exists.
	 */
	private int findR(String id, String classify) {
		return getApplication().getResources().getIdentifier(id,
				classify, getApplication().getPackageName());
	}
}
