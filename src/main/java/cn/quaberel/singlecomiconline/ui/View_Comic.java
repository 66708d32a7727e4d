/*
 * Shows a comic's intro details from the Json_Comic handed over by the host screen, plus a one-row
 * list that promotes an app download. Tapping that row opens the download link, trying the stock
 * browser first. Key presses are passed on to the parent activity.
 */
package cn.quaberel.singlecomiconline.ui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quaberel.singlecomiconline.core.ActivityGroup_Base;
import cn.quaberel.singlecomiconline.jsonmodel.Json_Comic;
import cn.quaberel.singlecomiconline.util.MyListView;
import cn.quaberel.singlecomiconline284.R;

public class View_Comic extends ActivityGroup_Base {
	Json_Comic json_Comic;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadView(this, R.layout.view_comic);

		Intent intent = getIntent();
		// Activity_Comic.loadComic puts the comic under this key, so this screen depends on that
		// caller.
		json_Comic = (Json_Comic) intent.getSerializableExtra("json_Comic");

		fillInfo();
	}

	private void fillInfo() {
		// State 1 picks the finished label; every other value shows the comic as ongoing.
		String state = json_Comic.state == 1 ? "全本" : "连载";

		TextView tv_Area = (TextView) findViewById(R.id.tv_Area);
		TextView tv_Space = (TextView) findViewById(R.id.tv_Space);
		TextView tv_Class = (TextView) findViewById(R.id.tv_Class);
		TextView tv_State = (TextView) findViewById(R.id.tv_State);
		TextView tv_VolumeCount = (TextView) findViewById(R.id.tv_VolumeCount);
		ImageView iv_Grade = (ImageView) findViewById(R.id.iv_Grade);
		TextView tv_Content = (TextView) findViewById(R.id.tv_Content);

		tv_Area.setText("地区: " + json_Comic.areaTitle);
		tv_Space.setText("篇幅: " + json_Comic.spaceTitle);
		tv_Class.setText("情节: " + json_Comic.classTitle);
		tv_State.setText("状态: " + state);
		tv_VolumeCount.setText("卷数: " + json_Comic.volumeCount);
		// Empty content is replaced with a placeholder saying there is no intro yet.
		tv_Content.setText(json_Comic.content.equals("") ? "暂无介绍" : json_Comic.content);

		loadMore();
	}

	private void loadMore() {
		MyListView lv_More = (MyListView) findViewById(R.id.lv_More);
		View header = View.inflate(this, R.layout.listview_item_more, null);
		// Tag 0 marks the download row, and the click handler checks for it.
		header.setTag(0);
		TextView tv_Title = ((TextView) header.findViewById(R.id.tv_Title));
		tv_Title.setText("下载星光漫画v3.0");
		((TextView) header.findViewById(R.id.tv_Context)).setText("数千本漫画在线、下载阅读，手机必备！");
		lv_More.addHeaderView(header);

		// A null adapter leaves the header as the only row in the list.
		lv_More.setAdapter(null);

		lv_More.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows tagged 0 react; any other tag is ignored.
				if (((Integer) view.getTag()) == 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://comicapp.example/jar/comicapp3.0.apk"));
					// Names the stock browser component explicitly; when that activity is not
					// installed, any app that opens the link takes it.
					ComponentName cn = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
					intent.setComponent(cn);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						startActivity(intent.setComponent(null));
					}
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Forwards every key to the hosting parent activity, so back and menu are handled by the
		// host's own key methods.
		return this.getParent().onKeyDown(keyCode, event);
	}

}
