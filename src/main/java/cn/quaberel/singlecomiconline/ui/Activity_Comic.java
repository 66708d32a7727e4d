/*
 * Shows one comic's header, tabs and reading buttons, and loads each tab's view into a shared
 * container. On create it builds the tabs and header from cached or bundled comic JSON, then
 * requests fresh data; a response that parses is saved to the cache and the header is refreshed.
 * The last reading place is copied from stored settings into Config on create and on each resume,
 * and it decides whether the read button resumes there or starts at the first volume.
 */
package cn.quaberel.singlecomiconline.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quaberel.singlecomiconline.core.ActivityGroup_Base;
import cn.quaberel.singlecomiconline.dal.DALLocalVolume;
import cn.quaberel.singlecomiconline.jsonmodel.Json_Comic;
import cn.quaberel.singlecomiconline.util.Assets;
import cn.quaberel.singlecomiconline.util.Config;
import cn.quaberel.singlecomiconline.util.FileHelper;
import cn.quaberel.singlecomiconline.util.MyTab;
import cn.quaberel.singlecomiconline.util.Shared;
import cn.quaberel.singlecomiconline284.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Comic extends ActivityGroup_Base {
	public MyTab myTab;
	/**
	 * Starts at -1 so that the first tab click, including one on tab 0, counts as a change and
	 * loads that tab's view.
	 */
	int myTabPosition = -1;
	DALLocalVolume dalLV;
	Json_Comic json_Comic;
	Button btn_Preview;
	Button btn_MarkList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadView(this, R.layout.activity_comic);

		// Must exist before GetComicInfo runs, because createMyTab asks it for the
		// downloaded-volume count shown in a tab label.
		dalLV = new DALLocalVolume(this, Config.db);

		GetComicInfo();
	}

	/**
	 * Shows cached info first and falls back to the bundled asset when the cache is missing or
	 * does not parse. The server request always follows.
	 */
	public void GetComicInfo() {
		try {
			String text = FileHelper.readText((this.getCacheDir()) + "/comicinfo.json");

			if (text == null)
				text = Assets.getTxt(this, "comicinfo.json");
			JSONObject json;
			try {
				json = new JSONObject(text);
			} catch (JSONException e) {
				// If the bundled asset fails to parse as well, the exception reaches the outer
				// catch, and the tabs, header and history are not bound.
				json = new JSONObject(Assets.getTxt(this, "comicinfo.json"));
			}
			json_Comic = new Json_Comic(json);

			// json_Comic must be set first, since the tab labels, the header and later requests
			// all read from it.
			createMyTab();

			bindInfo();

			bindHisoryInfo();
		} catch (JSONException e) {
		}

		getServerData("comicinfo", CONTAINER_NOTHING, null);
	}

	@Override
	public void getServerData(String cmd, int containerId, Object extData) {
		if (cmd == "comicinfo") {
			String url = "http://comic.api.comicapp.example/android30.aspx?cmd=comicinfo&comicid=" + json_Comic.id;
			ActivityGroup_Base.GetStringByHttpTask task = new ActivityGroup_Base.GetStringByHttpTask(this, cmd, containerId, null, null);
			task.execute(url);
		}
	}

	@Override
	public void resultStringByHttpTask(String cmd, int containerId, String result, Object extData) {
		// A failed request or text that fails to parse is swallowed by the catches below, so the
		// comic info already shown stays as it was.
		try {
			if (cmd == "comicinfo") {
				String path = this.getCacheDir() + "/comicinfo.json";
				// The response is saved only once it parses, so text that fails to parse leaves
				// the cache as it was.
				JSONObject js = new JSONObject(result);
				FileHelper.saveText(new File(path), result);
				json_Comic = new Json_Comic(js);

				// Only the intro tab and the header are refreshed; the tab labels keep the counts
				// from startup. The intro is reloaded only while it is the tab shown.
				if (myTabPosition == 0)
					loadComic();

				bindInfo();
			}
		} catch (JSONException e) {
		} catch (Exception e) {
		}
	}

	private void bindInfo() {
		ImageView iv_Pic = (ImageView) findViewById(R.id.iv_Pic);
		TextView tv_Title = (TextView) findViewById(R.id.tv_Title);
		tv_Title.setFocusable(true);
		TextView tv_Author = (TextView) findViewById(R.id.tv_Author);

		// The tag keeps the picture URL; the image itself comes from the bundled pic.jpg, and only
		// when the comic has a picture.
		iv_Pic.setTag(json_Comic.picUrl);
		tv_Title.setText(json_Comic.title);
		tv_Author.setText(json_Comic.author);

		if (json_Comic.isHavePic) {
			Bitmap bitmap = Assets.getImage(Activity_Comic.this, "pic.jpg");
			iv_Pic.setImageBitmap(bitmap);
		}

		// Runs again on each server refresh; it simply rebinds the same listener to both buttons.
		btn_Preview = (Button) findViewById(R.id.btn_Preview);
		btn_Preview.setOnClickListener(buttonOnClickListener);
		btn_MarkList = (Button) findViewById(R.id.btn_MarkList);
		btn_MarkList.setOnClickListener(buttonOnClickListener);
	}

	private void bindHisoryInfo() {
		Shared shared = new Shared(this);
		// Stored values override Config, and the current Config values serve as defaults when
		// nothing is stored yet.
		Config.lastVolumeID = shared.getInt("lastvolumeid", Config.lastVolumeID);
		Config.lastPage = shared.getInt("lastpage", Config.lastPage);
		Config.lastIsLocal = shared.getBoolean("lastislocal", Config.lastIsLocal);

		// Any saved volume switches the label to continue reading; nothing here sets the label
		// back.
		if (Config.lastVolumeID != 0) {
			btn_Preview = (Button) findViewById(R.id.btn_Preview);
			if (btn_Preview != null)
				btn_Preview.setText("继续阅读");
		}
	}

	MyTab.OnClickListener myTabOnClickListener = new MyTab.OnClickListener() {
		@Override
		public void onClick(int position) {
			// A click on the tab already shown is ignored; positions 0 to 3 follow the order in
			// which createMyTab adds the tabs.
			if (myTabPosition != position) {
				myTabPosition = position;
				if (position == 0)
					loadComic();
				else if (position == 1)
					loadVolumeList();
				else if (position == 2)
					loadLocalVolumeList();
				else if (position == 3)
					loadCommentList();
			}

		}
	};

	private void loadComic() {
		Bundle bundle = new Bundle();
		// Passes the whole comic object by serialization; View_Comic reads it back under the same
		// key.
		bundle.putSerializable("json_Comic", json_Comic);
		loadActivity(this, R.id.ll_InfoContainer, View_Comic.class, bundle, "comic", true);
	}

	private void loadVolumeList() {
		Bundle bundle = new Bundle();
		bundle.putInt("comicid", json_Comic.id);
		loadActivity(this, R.id.ll_InfoContainer, View_VolumeList.class, bundle, "volumelist", false);
	}

	private void loadLocalVolumeList() {
		Bundle bundle = new Bundle();
		bundle.putInt("comicid", json_Comic.id);
		loadActivity(this, R.id.ll_InfoContainer, View_LocalVolume.class, bundle, "localvolumelist", true);
	}

	private void loadMarkList() {
		Bundle bundle = new Bundle();
		bundle.putInt("comicid", json_Comic.id);
		bundle.putBoolean("islocal", false);
		bundle.putBoolean("isfinish", false);
		// Marks open in a popup rather than in the tab container, so the current tab view stays in
		// place.
		openPopupWindow(this, bundle, View_Mark.class);
	}

	private void loadCommentList() {
		Bundle bundle = new Bundle();
		bundle.putInt("comicid", json_Comic.id);
		loadActivity(this, R.id.ll_InfoContainer, View_CommentList.class, bundle, "commentlist", false);
	}

	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_Preview) {
				// Resuming needs both a saved volume and a saved page; e.g. volume 12 with page 0
				// falls through and opens the first volume at page 1, online.
				if (Config.lastVolumeID != 0 && Config.lastPage != 0) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("islocal", Config.lastIsLocal);
					bundle.putInt("comicid", json_Comic.id);
					bundle.putInt("volumeid", Config.lastVolumeID);
					bundle.putInt("page", Config.lastPage);
					Intent intent = new Intent(Activity_Comic.this, Activity_Preview.class).putExtras(bundle);
					startActivity(intent);
				} else {
					Bundle bundle = new Bundle();
					bundle.putBoolean("islocal", false);
					bundle.putInt("comicid", json_Comic.id);
					bundle.putInt("volumeid", json_Comic.fristVolumeId);
					bundle.putInt("page", 1);
					Intent intent = new Intent(Activity_Comic.this, Activity_Preview.class).putExtras(bundle);
					startActivity(intent);
				}
			} else if (v.getId() == R.id.btn_MarkList) {
				loadMarkList();
			}

		}
	};

	private void createMyTab() {
		myTab = new MyTab(this, MyTab.STYLE_TAB, R.id.ll_MyTabContainer, 14);
		myTab.add("简介");
		myTab.add("目录(" + json_Comic.volumeCount + ")");
		// This count is read once here; later server refreshes do not update the tab labels.
		myTab.add("下载(" + dalLV.getCount(json_Comic.id, -1) + ")");
		myTab.add("评论(" + json_Comic.commentCount + ")");
		myTab.setOnClickListener(myTabOnClickListener);
		myTab.setMyTabPosition(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 2 and 3 are the ones matched in onOptionsItemSelected.
		menu.add(0, 2, 1, "设置").setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 3, 2, "退出").setIcon(android.R.drawable.ic_menu_revert);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:
			startActivity(new Intent(this, PreferenceActivity_Setting.class));
			break;
		case 3:
			this.finish();
			break;
		}
		// Returns false for every item, including the two it handles.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The menu key is consumed with no action here, because dispatchKeyEvent already opens the
		// options menu for it.
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Runs for each event carrying the menu key code, before normal dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU)
			this.openOptionsMenu();
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onResume() {
		// Reads the saved reading place again each time the screen returns, so the button label
		// and resume target follow anything saved meanwhile.
		bindHisoryInfo();
		super.onResume();
	}
}
