/*
 * Shows the bookmarks in View_Mark.arrMark, one row per entry with the comic title and the volume
 * title plus page. Unlike the other list adapters, it reuses convertView when the list offers one,
 * rewriting its texts and tag each time.
 */
package cn.quaberel.singlecomiconline.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.quaberel.singlecomiconline.ui.View_Mark;
import cn.quaberel.singlecomiconline284.R;

public class Adapter_Mark extends BaseAdapter {

	private View_Mark activity;

	public Adapter_Mark(View_Mark activity) {
		this.activity = activity;
	}


	public int getCount() {
		return activity.arrMark.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.listview_item_mark, null);
		}

		convertView.setTag(position);

		TextView tv_ComicTitle = (TextView) convertView.findViewById(R.id.tv_ComicTitle);
		TextView tv_VolumeTitle = (TextView) convertView.findViewById(R.id.tv_VolumeTitle);

		tv_ComicTitle.setText(activity.arrMark.get(position).comicTitle);
		// A volume titled "Vol 3" at page 12 shows as "Vol 3 - 第12页".
		tv_VolumeTitle.setText(activity.arrMark.get(position).volumeTitle+ " - 第" + activity.arrMark.get(position).page + "页");
		return convertView;
	}
}
