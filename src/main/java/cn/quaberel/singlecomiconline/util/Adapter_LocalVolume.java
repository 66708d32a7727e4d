/*
 * Drives the list of a comic's locally stored volumes, reading View_LocalVolume.arrLocalVolume
 * directly. getView turns each volume's page count, downloaded pages and status into a row, and
 * gives the row's start area a ButtonListener bound to its position. A click either broadcasts an
 * add or stop command and changes the status locally, or, for a finished volume, asks to delete
 * it. DeleteThread then removes the database rows off the UI thread, and the handler drops the
 * list entry and redraws.
 */
package cn.quaberel.singlecomiconline.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.quaberel.singlecomiconline.dal.DALLocalVolume;
import cn.quaberel.singlecomiconline.ui.View_LocalVolume;
import cn.quaberel.singlecomiconline284.R;

import java.text.DecimalFormat;

public class Adapter_LocalVolume extends BaseAdapter {

	private View_LocalVolume activity;
	Intent intent;
	ProgressDialog pd;
	DALLocalVolume dalLV;
	LayoutInflater inflater = null;

	public Adapter_LocalVolume(View_LocalVolume activity) {
		this.activity = activity;
		// Relies on Config.db having been opened at application start.
		this.dalLV = new DALLocalVolume(activity, Config.db);
		intent = new Intent();
		// Broadcasts use the download service's class name as the action, so only receivers
		// filtering on that string see the commands. The same Intent is reused for every click, so
		// each putExtra replaces that key's previous value.
		intent.setAction(Service_DownloadComic.class.getName());
	}

	/**
	 * Runs after DeleteThread finishes, on the thread that created the adapter. It removes the list
	 * entry at msg.arg1, closes the dialog and redraws there, because the worker thread must not
	 * touch the list the adapter reads or the views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			activity.arrLocalVolume.remove(msg.arg1);
			pd.dismiss();
			notifyDataSetChanged();
		}
	};

	public int getCount() {
		return activity.arrLocalVolume.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(activity).inflate(R.layout.listview_item_localvolume, null);
		view.setTag(position);

		TextView tv_Title = (TextView) view.findViewById(R.id.tv_Title);
		TextView tv_Progress = (TextView) view.findViewById(R.id.tv_Progress);
		ProgressBar pb_DownProgress = (ProgressBar) view.findViewById(R.id.pb_DownProgress);
		pb_DownProgress.setProgress(0);
		pb_DownProgress.setSecondaryProgress(0);
		LinearLayout ll_Start = (LinearLayout) view.findViewById(R.id.ll_Start);
		ImageView iv_Start = (ImageView) view.findViewById(R.id.iv_Start);
		ImageView iv_DownStatus = (ImageView) view.findViewById(R.id.iv_DownStatus);
		TextView tv_Over = (TextView) view.findViewById(R.id.tv_Over);

		tv_Title.setText(activity.arrLocalVolume.get(position).volumeTitle + " ("+ activity.arrLocalVolume.get(position).cropFilesCount + "页)");
		DecimalFormat format = new DecimalFormat("0.0");
		// Gives the percentage of pages downloaded with one decimal: progress 12 of 40 pages gives
		// 12 / 40 * 100 = 30.0, shown as "30.0%".
		tv_Progress.setText(format.format((double) activity.arrLocalVolume.get(position).progress / (double) activity.arrLocalVolume.get(position).cropFilesCount * 100.0) + "%");
		
		pb_DownProgress.setMax(activity.arrLocalVolume.get(position).cropFilesCount);
		
		ll_Start.setOnClickListener(new ButtonListener(position));
		
		// downStatus: 0 stopped, 1 downloading, 2 waiting, 3 finished, 4 error
		if(activity.arrLocalVolume.get(position).cropFilesCount == activity.arrLocalVolume.get(position).progress){
			// When every page is present, the status is forced to finished in the shared list
			// entry itself, whatever state it had. The branch below and later clicks then treat
			// the volume as finished.
			activity.arrLocalVolume.get(position).downStatus = Service_DownloadComic.STATUS_OVER;
		}
		if (activity.arrLocalVolume.get(position).downStatus == Service_DownloadComic.STATUS_START) {
			// Only an active download uses the primary bar. Waiting, stopped and failed volumes
			// show the same page count as secondary progress.
			pb_DownProgress.setProgress(activity.arrLocalVolume.get(position).progress);
			iv_DownStatus.setBackgroundResource(R.drawable.small_start);
			iv_Start.setBackgroundResource(R.drawable.selector_button_stop);
		} else if (activity.arrLocalVolume.get(position).downStatus == Service_DownloadComic.STATUS_WAIT) {
			pb_DownProgress.setSecondaryProgress(activity.arrLocalVolume.get(position).progress);
			iv_DownStatus.setBackgroundResource(R.drawable.small_wait);
			iv_Start.setBackgroundResource(R.drawable.selector_button_stop);
		} else if (activity.arrLocalVolume.get(position).downStatus == Service_DownloadComic.STATUS_STOP) {
			pb_DownProgress.setSecondaryProgress(activity.arrLocalVolume.get(position).progress);
			iv_DownStatus.setBackgroundResource(R.drawable.small_stop);
			iv_Start.setBackgroundResource(R.drawable.selector_button_start);
		} else if (activity.arrLocalVolume.get(position).downStatus == Service_DownloadComic.STATUS_OVER) {
			iv_DownStatus.setBackgroundResource(R.drawable.small_over);
			iv_Start.setBackgroundResource(R.drawable.selector_button_delete);
			// A finished row hides the bar and percentage and shows the finished label, and its
			// button becomes delete.
			pb_DownProgress.setVisibility(View.GONE);
			tv_Progress.setVisibility(View.GONE);
			tv_Over.setVisibility(View.VISIBLE);
		} else if (activity.arrLocalVolume.get(position).downStatus == Service_DownloadComic.STATUS_ERROR) {
			pb_DownProgress.setSecondaryProgress(activity.arrLocalVolume.get(position).progress);
			iv_DownStatus.setBackgroundResource(R.drawable.small_error);
			iv_Start.setBackgroundResource(R.drawable.selector_button_start);
		}
		return view;
	}

	private void deleteLocalVolume(final int position) {
		// Deletion starts only after the positive answer; the negative button just closes the
		// dialog.
		new AlertDialog.Builder(activity).setTitle("").setMessage("将同时删除已下载的卷、本地书签、阅读历史,确认吗？").setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new DeleteThread(activity, position).start();
			}
		}).setNegativeButton("否", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Maps a row's current status to a command. Stopped sends add with the comic id and a
	 * one-element volume id array, then marks the row waiting. Downloading or waiting sends stop
	 * and marks it stopped. Error re-sends add and marks it waiting. Finished opens the delete
	 * prompt.
	 */
	class ButtonListener implements View.OnClickListener {
		private int position;

		ButtonListener(int _position) {
			position = _position;
		}

		public void onClick(View view) {
			if(view.getId() == R.id.ll_Start){
				if (activity.arrLocalVolume.get(position).downStatus == Service_DownloadComic.STATUS_STOP) {//停止下载
					intent.putExtra("cmd", Service_DownloadComic.CMD_ADDDOWN);
					intent.putExtra("comicid", activity.comicId);
					intent.putExtra("volumeid", new int[] { activity.arrLocalVolume.get(position).volumeId });
					activity.sendBroadcast(intent);

					// The status is set locally right after sending, without waiting for the
					// service, so the redraw at the end shows the new state at once.
					activity.arrLocalVolume.get(position).downStatus = Service_DownloadComic.STATUS_WAIT;
				} else if (activity.arrLocalVolume.get(position).downStatus == Service_DownloadComic.STATUS_START || activity.arrLocalVolume.get(position).downStatus == Service_DownloadComic.STATUS_WAIT) {
					intent.putExtra("cmd", Service_DownloadComic.CMD_STOPDOWN);
					intent.putExtra("volumeid", new int[] { activity.arrLocalVolume.get(position).volumeId });
					activity.sendBroadcast(intent);

					activity.arrLocalVolume.get(position).downStatus = Service_DownloadComic.STATUS_STOP;
				}else if (activity.arrLocalVolume.get(position).downStatus == Service_DownloadComic.STATUS_ERROR) {//下载异常
					intent.putExtra("cmd", Service_DownloadComic.CMD_ADDDOWN);
					intent.putExtra("volumeid", new int[] { activity.arrLocalVolume.get(position).volumeId });
					activity.sendBroadcast(intent);

					activity.arrLocalVolume.get(position).downStatus = Service_DownloadComic.STATUS_WAIT;
				} else if(activity.arrLocalVolume.get(position).downStatus == Service_DownloadComic.STATUS_OVER){
					deleteLocalVolume(position);
				}

				notifyDataSetChanged();
			}
		}
	}

	class DeleteThread extends Thread {
		int position;

		DeleteThread(Context context, int _position) {
			position = _position;
			// The dialog is shown while the thread object is built, here inside the confirm click.
			// It is stored in the adapter's pd field, which the handler later dismisses. It is
			// indeterminate and cancelable.
			pd = ProgressDialog.show(context, "", "正在删除...", true, true);
		}

		@Override
		public void run() {
			// Database rows go first, then the handler removes the list entry on the UI thread. The
			// removal shifts later rows down by one, and the redraw gives each row a listener with its
			// new position.
			dalLV.deleteByVolumeId(activity.arrLocalVolume.get(position).comicId,activity.arrLocalVolume.get(position).volumeId);
			// Passes the position as arg1, so the handler removes the same entry whose rows were
			// just deleted.
			handler.obtainMessage(0, position, 0).sendToTarget();
		}
	}
}
