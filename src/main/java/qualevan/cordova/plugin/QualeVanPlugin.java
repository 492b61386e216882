/*
 * Runs the "picsGet" action of a Cordova plugin: it saves the caller's option list to shared
 * preferences, registers a receiver for "fastcapture.event" broadcasts, checks camera and storage
 * permissions, and then opens MyCameraActivity for a result. Permission results return through
 * onRequestPermissionResult, which starts the camera only when nothing was denied. The camera
 * activity's reply becomes a JSON "finishAll" message. Broadcasts that carry the matching token
 * are passed to JavaScript as interim messages. The callback and arguments from the latest execute
 * call are kept in fields and shared by every later step.
 */
package qualevan.cordova.plugin;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualeVanPlugin extends CordovaPlugin {
	public static final String ACTION_GETPICS = "picsGet";
	/**
	 * Replaced on each picsGet call, so broadcasts and results always go to the most recent
	 * caller.
	 */
	private CallbackContext callbackContext;// 回调
	private JSONObject arg;
	public static final int PERMISSION_DENIED_ERROR = 20;
	protected final static String[] permissions = {  //
			Manifest.permission.CAMERA, //
			Manifest.permission.READ_EXTERNAL_STORAGE, //
			Manifest.permission.WRITE_EXTERNAL_STORAGE };
	public static final int TAKE_PIC_SEC = 0;
	private static final int GET_PICS = 998;
	private MyInfoBroadcastReceiver myInfoBroadcastReceiver;
	// Random for each process; the receiver drops broadcasts that do not carry it.
	static final String EVENT_TOKEN = UUID.randomUUID().toString();

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean result = false;

		if (ACTION_GETPICS.equals(action)) {
			this.callbackContext = callbackContext;

			// The first argument must be an object holding optionsList, quality and
			// saveToPhotoAlbum; a missing optionsList throws JSONException out of execute before
			// anything is registered.
			arg = args.getJSONObject(0);

			// 可选的选项列表，外面获取后序列化成json存到sharepreferences中
			String optionsList = arg.getJSONObject("optionsList").toString();
			// ShowPicActivity reads the options back under this same key.
			SPUtils.put(cordova.getActivity(), "optionsList", optionsList);

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("fastcapture.event");
			// Registered at most once per plugin instance; repeated calls reuse the receiver, and
			// onDestroy unregisters it.
			if (myInfoBroadcastReceiver == null) {
				myInfoBroadcastReceiver = new MyInfoBroadcastReceiver();
				cordova.getActivity().registerReceiver(myInfoBroadcastReceiver,
						intentFilter);
			}

			checkPermission();

			result = true;
		} else {
			result = super.execute(action, args, callbackContext);
		}

		return result;
	}

	private void checkPermission() throws JSONException {
		boolean saveAlbumPermission = PermissionHelper.hasPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		boolean writeAlbumPermission = PermissionHelper.hasPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean takePicturePermission = PermissionHelper.hasPermission(this,
				Manifest.permission.CAMERA);

		// The CAMERA permission only needs to be requested if it is declared
		// in the app's manifest, so check the package info for it.

		if (!takePicturePermission) {
			// Starts as true so that an app whose manifest does not declare CAMERA, or whose
			// package lookup fails, is never asked for it.
			takePicturePermission = true;
			try {
				PackageManager packageManager = cordova
						.getActivity()
						.getPackageManager();
				String[] permissionsInPackage = packageManager.getPackageInfo(
						cordova.getActivity().getPackageName(),
						PackageManager.GET_PERMISSIONS).requestedPermissions;
				if (permissionsInPackage != null) {
					for (String permission : permissionsInPackage) {
						if (permission.equals(Manifest.permission.CAMERA)) {
							takePicturePermission = false;
							break;
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				// We are requesting the info for our package, so this should
				// never be caught
			}
		}

		// For example, with read storage granted and CAMERA declared but not granted, only CAMERA
		// is requested; when both are missing, the last branch asks for all three permissions at
		// once.
		if (takePicturePermission && saveAlbumPermission) {
			takePics();
		} else if (saveAlbumPermission && !takePicturePermission) {
			PermissionHelper.requestPermission(this, TAKE_PIC_SEC,
					Manifest.permission.CAMERA);
		} else if (!saveAlbumPermission && takePicturePermission) {
			PermissionHelper.requestPermission(this, TAKE_PIC_SEC,
					Manifest.permission.READ_EXTERNAL_STORAGE);
		} else if (saveAlbumPermission && takePicturePermission
				&& !writeAlbumPermission) {
			PermissionHelper.requestPermission(this, TAKE_PIC_SEC,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else {
			PermissionHelper.requestPermissions(this, TAKE_PIC_SEC,
					permissions);
		}

	}

	@Override
	public void onRequestPermissionResult(int requestCode,
			String[] permissions, int[] grantResults) throws JSONException {
		// A single denied permission fails the whole call with an error and the camera is not
		// opened.
		for (int r : grantResults) {
			if (r == PackageManager.PERMISSION_DENIED) {
				this.callbackContext.sendPluginResult(new PluginResult(
						PluginResult.Status.ERROR, "缺少所需权限!"));
				return;
			}
		}
		switch (requestCode) {
		case TAKE_PIC_SEC:
			takePics();
			break;
	    }
	}

	/**
	 * Needs the arg saved by execute; a missing quality or saveToPhotoAlbum throws JSONException.
	 */
	private void takePics() throws JSONException {
		Intent intent = new Intent(cordova.getActivity(),
				MyCameraActivity.class);
		intent.putExtra("quality", arg.getInt("quality"));
		intent.putExtra("saveToPhotoAlbum", arg.getBoolean("saveToPhotoAlbum"));
		intent.putExtra("optionsList", arg.getJSONObject("optionsList")
				.toString());
		cordova.startActivityForResult(this, intent, GET_PICS);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only these two result codes from the camera request produce a callback; any other result
		// code sends nothing.
		if (requestCode == GET_PICS && resultCode == 288) {
			ArrayList<String> paths = data.getStringArrayListExtra("paths");
			ArrayList<String> selectedKey = data
					.getStringArrayListExtra("selectedKey");
			ArrayList<String> codeResult = data
					.getStringArrayListExtra("codeResult");
			
			// paths, selectedKey and codeResult are matched by index. "val" is the option text
			// looked up by the chosen key, and an item whose key is not in optionsList throws and
			// is skipped. An empty paths list sends no reply at all.
			if(paths.size() > 0) {
				JSONArray jsonArray = new JSONArray();
				for(int i=0; i<paths.size(); i++) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("url", paths.get(i));
						jsonObject.put("key", selectedKey.get(i));
						jsonObject.put("val", arg.getJSONObject("optionsList").getString(selectedKey.get(i)));
						jsonObject.put("remote", getFileName(paths.get(i)));
						jsonObject.put("codeResult", codeResult.get(i));
						jsonArray.put(jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				JSONObject temJsonObj = new JSONObject();
				try {
					temJsonObj.put("type", "finishAll");
					temJsonObj.put("result", jsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				PluginResult result = new PluginResult(PluginResult.Status.OK, temJsonObj);
				callbackContext.sendPluginResult(result);
			}
		} else if (requestCode == GET_PICS && resultCode == 286) {
			// 返回空数据
			JSONObject temJsonObj = new JSONObject();
			try {
				temJsonObj.put("type", "finishAll");
				temJsonObj.put("result", new JSONArray());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			PluginResult result = new PluginResult(PluginResult.Status.OK, temJsonObj);
			callbackContext.sendPluginResult(result);
		}
	}

	/**
	 * "/sdcard/a/b.jpg" gives "b.jpg" and a trailing slash gives "". A path with no slash gives
	 * null, and putting null into a JSONObject leaves "remote" out.
	 */
	public String getFileName(String pathandname) {
		int start = pathandname.lastIndexOf("/");
		if (start != -1) {
			return pathandname.substring(start + 1, pathandname.length());

		} else {
			return null;
		}
	}

	class MyInfoBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Drops broadcasts without this process's token.
			if (!EVENT_TOKEN.equals(intent.getStringExtra("token"))) {
				return;
			}
			String jsondata = intent.getStringExtra("jsondata");
			try {
				JSONObject jsonObject = new JSONObject(jsondata);
				PluginResult result = new PluginResult(PluginResult.Status.OK,
						jsonObject);
				// Keeps the JavaScript callback open so later broadcasts and the final finishAll
				// can still reach it.
				result.setKeepCallback(true);
				callbackContext.sendPluginResult(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (myInfoBroadcastReceiver != null)
			cordova.getActivity().unregisterReceiver(myInfoBroadcastReceiver);
	}

}
