/*
 * Shows captured images full screen in a swipeable pager, with a row of tabs on each page built
 * from the option list stored by the plugin. The user can change the chosen option of each image
 * or delete an image. The intent supplies three lists, paths, selectedKey and codeResult, which
 * stay matched by index. They are changed in place and put back into the result intent with code
 * 201 after each change, so the activity returns their current state however it is closed. A
 * deletion removes the file and its media store entry, then broadcasts a tokened "delete" event
 * that the plugin forwards to JavaScript.
 */
package qualevan.cordova.plugin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

public class ShowPicActivity extends FragmentActivity {

	private ViewPager vp;
	private ArrayList<String> paths;
	private Toast toast;
	private RelativeLayout btn_back;
	private RelativeLayout btn_delete;
	private MyPagerAdapter myPagerAdapter;
	private int screenW;
	private String fav;
	private String optionsList;
	private JSONArray jsonArray;
	private OptionsObject temp;
	private int index;
	/**
	 * Options in the key order of the stored JSON object; tab positions index into this list.
	 */
	private List<OptionsObject> list = new ArrayList<OptionsObject>();
	private ArrayList<String> selectedKey;
	private Intent data;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(findR("activity_showpage", "layout"));
		initView();
		optionsList = (String) SPUtils.get(ShowPicActivity.this, "optionsList",
				"optionsList");
		fav = (String) SPUtils.get(ShowPicActivity.this, "fav", "fav");
		Intent intent = getIntent();
		paths = intent.getStringArrayListExtra("paths");
		selectedKey = intent.getStringArrayListExtra("selectedKey");
		codeResult = intent.getStringArrayListExtra("codeResult");
		screenW = getResources().getDisplayMetrics().widthPixels;

		// If the stored string does not parse, the exception is caught and list stays empty, so
		// the pages show no tabs.
		try {
			JSONObject jsonObject = new JSONObject(optionsList);
			Iterator<String> it = jsonObject.keys();

			while (it.hasNext()) {
				temp = new OptionsObject();
				String key = it.next();
				temp.key = key;
				temp.value = jsonObject.getString(key);
				list.add(temp);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		data = new Intent();
		data.putStringArrayListExtra("paths", paths);
		data.putStringArrayListExtra("selectedKey", selectedKey);
		data.putStringArrayListExtra("codeResult", codeResult);
		// The result is set at once, so closing with back or btn_back without any change still
		// returns the lists.
		setResult(201, data);

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same index is removed from all three lists so they stay matched.
				int currentItem = vp.getCurrentItem();
				File file = new File(paths.get(currentItem));
				// 删除图片文件 删除本地文件
				if (file.exists()) {
					file.getAbsoluteFile().delete();
					System.gc();
					DeleteImage(paths.get(currentItem));
				}
				paths.remove(currentItem);
				selectedKey.remove(currentItem);
				codeResult.remove(currentItem);
				
				data.putStringArrayListExtra("paths", paths);
				data.putStringArrayListExtra("selectedKey", selectedKey);
				data.putStringArrayListExtra("codeResult", codeResult);
				setResult(201, data);
				
				// getCount reads paths.size(), so deleting the last image closes the activity.
				// Otherwise the index is clamped: deleting item 2 of 3 leaves a count of 2, and
				// the pager moves to item 1.
				if (myPagerAdapter.getCount() == 0) {
					finish();
				} else {
					myPagerAdapter.notifyDataSetChanged();
					if (currentItem > myPagerAdapter.getCount() - 1) {
						currentItem = myPagerAdapter.getCount() - 1;
					}
					vp.setCurrentItem(currentItem);
				}
			}
		});

		myPagerAdapter = new MyPagerAdapter();
		vp.setAdapter(myPagerAdapter);
		// Opens on the last image in the list.
		vp.setCurrentItem(paths.size() - 1);
	}

	private void initView() {
		btn_back = (RelativeLayout) findViewById(findR("btn_back", "id"));
		btn_delete = (RelativeLayout) findViewById(findR("btn_delete", "id"));
		vp = (ViewPager) findViewById(findR("vp", "id"));
	}

	/**
	 * Looks up the media store row by its file path and deletes it by content URI; when there is
	 * no row, the file is deleted directly. The broadcast is limited to this app's package and
	 * carries the plugin's token so that its receiver accepts it.
	 */
	private void DeleteImage(String imgPath) {
		ContentResolver resolver = getContentResolver();
		Cursor cursor = MediaStore.Images.Media.query(resolver,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=?",
				new String[] { imgPath }, null);
		if (cursor.moveToFirst()) {
			long id = cursor.getLong(0);
			Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			Uri uri = ContentUris.withAppendedId(contentUri, id);
			getContentResolver().delete(uri, null, null);
		} else {
			File file = new File(imgPath);
			file.delete();
		}
		cursor.close();
		// 给H5发送消息
		String photoName = getFileName(imgPath);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", "delete");
			jsonObject.put("url", imgPath);
			jsonObject.put("remote", photoName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent();
		intent.setAction("fastcapture.event");
		intent.setPackage(getPackageName());
		intent.putExtra("token", QualeVanPlugin.EVENT_TOKEN);
		intent.putExtra("jsondata", jsonObject.toString());
		sendBroadcast(intent);
	}

	/**
	 * Returns the last matching index, or 0 when no key matches, so an unknown key preselects the
	 * first tab.
	 */
	private int getSelectIndex(String selectKey) {
		int result = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).key.equals(selectKey)) {
				result = i;
			}
		}

		return result;
	}

	public class MyPagerAdapter extends PagerAdapter {
		/**
		 * Set to the page count on each notifyDataSetChanged; getItemPosition then returns
		 * POSITION_NONE that many times, which makes the pager rebuild every page after a deletion
		 * instead of keeping views built for old positions.
		 */
		private int mChildCount;

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void notifyDataSetChanged() {
			mChildCount = getCount();
			super.notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			if (mChildCount > 0) {
				mChildCount--;
				return POSITION_NONE;
			}
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View inflate = View.inflate(ShowPicActivity.this,
					findR("signpics_item_pager", "layout"), null);
			PhotoView item_imge = (PhotoView) inflate.findViewById(findR(
					"item_imge", "id"));

			final TabLayout tab_rg = (TabLayout) inflate.findViewById(findR(
					"tab_rg", "id"));


			Glide.with(ShowPicActivity.this).load(paths.get(position))
					.dontAnimate().into(item_imge);

			int selectIndex = getSelectIndex(selectedKey.get(position));

			for (int i = 0; i < list.size(); i++) {
				// Only the tab at selectIndex is added as selected. The listener is attached after
				// the tabs exist, so this initial selection does not write back to selectedKey.
				tab_rg.addTab(tab_rg.newTab().setText(list.get(i).value),
						i == selectIndex);
			}

			tab_rg.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					// Stores the tapped option's key for this page's image; position stays correct
					// because every page is rebuilt after a deletion.
					selectedKey.set(position, list.get(tab.getPosition()).key);
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {

				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {
				}
		    });
			container.addView(inflate);
			return inflate;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Resolves layout and id resources by name at run time; getIdentifier returns 0 when no
	 * resource has that name.
	 */
	private int findR(String id, String classify) {
		return getApplication().getResources().getIdentifier(id,
				classify, getApplication().getPackageName());
	}

	public String getFileName(String pathandname) {
		int start = pathandname.lastIndexOf("/");
		if (start != -1) {
			return pathandname.substring(start + 1, pathandname.length());

		} else {
			return null;
		}
	}

	/**
	 * Matched by index with paths and selectedKey, and passed through unchanged except for
	 * removals.
	 */
	private ArrayList<String> codeResult;

}
