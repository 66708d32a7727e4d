/*
 * Lists the volumes the server returned for a comic, from View_VolumeList.json_VolumeList, and
 * lets the user queue one for download. For each row drawn, getView looks the volume id up in the
 * local volume table. If there is no local record, the download button stays live; if a record
 * exists, the button is disabled. A click adds a LocalVolume record and redraws, so the same
 * lookup then finds it and the button turns off.
 */
package cn.quaberel.singlecomiconline.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.quaberel.singlecomiconline.dal.DALLocalVolume;
import cn.quaberel.singlecomiconline.model.LocalVolume;
import cn.quaberel.singlecomiconline.ui.View_VolumeList;
import cn.quaberel.singlecomiconline284.R;

import java.util.ArrayList;

public class Adapter_VolumeList extends BaseAdapter {

	DALLocalVolume dalDVL;
	LocalVolume modelLocalVolume;
	ArrayList<LocalVolume> arrLocalVolume;
	View_VolumeList activity;

	public Adapter_VolumeList(View_VolumeList activity) {
		this.activity = activity;
		dalDVL = new DALLocalVolume(activity, Config.db);
	}

	public int getCount() {
		return activity.json_VolumeList.arrVolumeList.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(activity).inflate(R.layout.listview_item_volumelist, null);
		view.setTag(position);

		TextView tv_Title = (TextView) view.findViewById(R.id.tv_Title);
		LinearLayout ll_Down = (LinearLayout) view.findViewById(R.id.ll_Down);
		ImageView iv_Down = (ImageView) view.findViewById(R.id.iv_Down);
		TextView tv_FilesCount = (TextView) view.findViewById(R.id.tv_FilesCount);
		
		// Runs one database query per row drawn. The result goes into a shared field that is
		// overwritten for every row.
		modelLocalVolume = dalDVL.getModel(activity.json_VolumeList.arrVolumeList.get(position).id);
		
		if (modelLocalVolume == null) {
			ll_Down.setOnClickListener(new ButtonListener(position));
		} else {
			ll_Down.setOnClickListener(null);
			ll_Down.setEnabled(false);
			iv_Down.setEnabled(false);
		}

		tv_Title.setText(activity.json_VolumeList.arrVolumeList.get(position).title);
		tv_FilesCount.setText(activity.json_VolumeList.arrVolumeList.get(position).filesCount+" 页");
		return view;
	}

	class ButtonListener implements View.OnClickListener {
		private int position;

		ButtonListener(int _position) {
			position = _position;
		}

		public void onClick(View view) {
			// When SD card storage is chosen but no card is mounted, only a toast is shown and
			// nothing is written.
			if (Config.saveMedia.equals("sdcard") && Config.isHaveSDCard == false) {
				Toast.makeText(activity, "未检测到SD卡,请进入\"设置\"更改为手机存储", Toast.LENGTH_LONG).show();
			}else{
				LocalVolume model = new LocalVolume();
				model.comicId = activity.comicId;
				model.volumeId = activity.json_VolumeList.arrVolumeList.get(position).id;
				model.volumeTitle = activity.json_VolumeList.arrVolumeList.get(position).title;
				// The record's page count is the server's file count for the volume.
				model.cropFilesCount = activity.json_VolumeList.arrVolumeList.get(position).filesCount;
				
				dalDVL.insert(model);
				
				notifyDataSetChanged();
			}
		}
	}
}
