/*
 * Runs comic volume downloads in the background, driven by broadcast commands whose action is this
 * class's name. The receiver adds or stops entries in a shared queue, and checkThread starts a
 * DownloadThread for waiting entries while fewer than THREAD_MAXNUM are running. Each thread
 * fetches or reuses the volume's config JSON, downloads its files from the stored progress onward
 * and saves progress to the database. It also posts messages to a Handler, which turns them into
 * broadcasts on the action given to onStart. The queue, the reused outgoing Intent and the
 * scheduling share the service instance's lock.
 */
package cn.quaberel.singlecomiconline.util;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.quaberel.singlecomiconline.core.ActivityGroup_Base;
import cn.quaberel.singlecomiconline.dal.DALLocalVolume;
import cn.quaberel.singlecomiconline.jsonmodel.Json_VolumeConfig;
import cn.quaberel.singlecomiconline.model.DownloadComicThread;
import cn.quaberel.singlecomiconline.model.LocalVolume;
import cn.quaberel.singlecomiconline.net.NetWork;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class Service_DownloadComic extends Service {
	/**
	 * Used for each queue entry's runStatus; STATUS_OVER is also used for the stored volume's
	 * downStatus.
	 */
	public static final int STATUS_STOP = 0;// 未操作
	public static final int STATUS_START = 1;// 下载中
	public static final int STATUS_WAIT = 2;// 等待中
	public static final int STATUS_OVER = 3;// 下载完成
	public static final int STATUS_ERROR = 4;// 发生错误

	/**
	 * Incoming commands use ADDDOWN, STOPDOWN and STOPSERVICE in the cmd extra; the rest are sent
	 * out in status broadcasts.
	 */
	public static final int CMD_ADDDOWN = 0;// 添加到 下载中
	public static final int CMD_STARTDOWN = 1;// 开始下载
	public static final int CMD_STOPDOWN = 2;// 停止下载
	public static final int CMD_STOPSERVICE = 4;// 停止服务
	public static final int CMD_UPDATEPROGRESS = 5;// 进度
	public static final int CMD_WAITDOWN = 6;// 等待下载
	public static final int CMD_OVERDOWN = 7;// 下载完毕
	public static final int CMD_ERROR = 8;// 发生错误

	public static final int THREAD_MAXNUM = 2; // 最大线程数

	/**
	 * Time of the last progress broadcast, read and written only in the handler.
	 */
	long lastUpdatedTime = 0;

	DALLocalVolume dalLV;

	private final IBinder myBinder = new LocalBinder();
	CommandReceiver cmdReceiver;
	/**
	 * Reused for every outgoing broadcast and created in onStart, so nothing can be broadcast
	 * before the service is started.
	 */
	Intent myIntent;
	/**
	 * Volatile because download threads poll it while the receiver and onDestroy clear it.
	 */
	volatile boolean isRun = true;
	String actionName = "";
	ArrayList<DownloadComicThread> arrDownloadComicThread;

	@Override
	public void onCreate() {
		arrDownloadComicThread = new ArrayList<DownloadComicThread>();
		dalLV = new DALLocalVolume(getApplication(), Config.db);

		cmdReceiver = new CommandReceiver();
		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction(Service_DownloadComic.class.getName());
		registerReceiver(cmdReceiver, itFilter);
	}

	/**
	 * 接收命令
	 */

	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int cmd = intent.getIntExtra("cmd", -1);
			// If volumeid is missing for an add or stop, volumeId is null and the loop throws; the
			// catch below prints the exception and the command has no effect.
			int comicId = intent.getIntExtra("comicid", 0);
			int volumeId[] = intent.getIntArrayExtra("volumeid");

			// The list and myIntent are shared with the download threads, so both go under the
			// service's lock.
			synchronized (Service_DownloadComic.this) {
				try {
					if (cmd == CMD_ADDDOWN) {
						// 添加到任务管理
						for (int i = 0; i < volumeId.length; i++) {
							// Non-positive ids are skipped and ids already queued are not added
							// again; for example, with 5 queued, [5, 7, 0] adds only 7.
							if (volumeId[i] > 0) {
								boolean isExist = false;
								for (int j = 0; j < arrDownloadComicThread.size(); j++) {
									if (arrDownloadComicThread.get(j).volumeId == volumeId[i]) {
										isExist = true;
										break;
									}
								}

								if (!isExist) {
									// 添加到线程列表中
									DownloadComicThread m = new DownloadComicThread(
											comicId, volumeId[i], STATUS_WAIT);
									arrDownloadComicThread.add(m);
								}
							}
						}

						checkThread();
					} else if (cmd == CMD_STOPDOWN) {
						// 删除下载
						for (int i = 0; i < volumeId.length; i++) {
							if (volumeId[i] > 0) {
								for (int j = 0; j < arrDownloadComicThread.size(); j++) {
									if (arrDownloadComicThread.get(j).volumeId == volumeId[i]) {

										// The running thread holds its own reference to this
										// entry, so it still sees STOP at its next check after the
										// entry leaves the list.
										arrDownloadComicThread.get(j).runStatus = STATUS_STOP;
										sendBroadcast(
												CMD_STOPDOWN,
												arrDownloadComicThread.get(j).comicId,
												new int[] { arrDownloadComicThread
														.get(j).volumeId }, 0);

										arrDownloadComicThread.remove(j);

									}
								}
							}
						}

						// The queue is refilled here only when a single volume was stopped.
						if (volumeId.length == 1) {
							checkThread();
						}
					} else if (cmd == CMD_STOPSERVICE) {
						// Threads exit at their next isRun check; stopSelf leads to onDestroy,
						// which unregisters the receiver.
						isRun = false;
						Service_DownloadComic.this.stopSelf();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public synchronized void onStart(Intent intent, int startId) {
		Bundle bundle = intent.getExtras();
		actionName = bundle.getString("actionname");

		myIntent = new Intent();
		myIntent.setAction(actionName);

		// 等待和开始
		for (int i = 0; i < arrDownloadComicThread.size(); i++) {
			if (arrDownloadComicThread.get(i).runStatus == STATUS_START) {
				sendBroadcast(CMD_STARTDOWN,
						arrDownloadComicThread.get(i).comicId,
						new int[] { arrDownloadComicThread.get(i).volumeId }, 0);
			} else if (arrDownloadComicThread.get(i).runStatus == STATUS_WAIT) {
				sendBroadcast(CMD_WAITDOWN,
						arrDownloadComicThread.get(i).comicId,
						new int[] { arrDownloadComicThread.get(i).volumeId }, 0);
			}
		}

		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		isRun = false;
		unregisterReceiver(cmdReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	public class LocalBinder extends Binder {
		public Service_DownloadComic getService() {
			return Service_DownloadComic.this;
		}
	}

	/**
	 * 下载一卷的线程
	 */
	class DownloadThread extends Thread {
		LocalVolume modelLocalVolume;
		Json_VolumeConfig json;
		/**
		 * Taken from the list at construction; later removals are by object, so shifting indexes
		 * do not affect it.
		 */
		DownloadComicThread threadManager;
		int position;

		DownloadThread(LocalVolume modelLocalVolume, int position) {
			this.modelLocalVolume = modelLocalVolume;
			this.position = position;
			threadManager = arrDownloadComicThread.get(position);
		}

		/**
		 * Marks the entry as failed and drops it from the queue. It then reports CMD_ERROR with
		 * progress 0 through the handler and lets checkThread start the next waiting entry.
		 */
		private void error() {
			threadManager.runStatus = STATUS_ERROR;
			synchronized (Service_DownloadComic.this) {
				arrDownloadComicThread.remove(threadManager);
			}

			Bundle b1 = new Bundle();
			b1.putInt("comicid", modelLocalVolume.comicId);
			b1.putInt("volumeid", modelLocalVolume.volumeId);
			b1.putInt("progress", 0);
			Message msg = handler.obtainMessage();
			msg.what = CMD_ERROR;
			msg.setData(b1);
			msg.sendToTarget();

			checkThread();
		}

		private File fileInFolder(String folder, String name)
				throws IOException {
			// Canonical paths resolve .. parts. With folder /d/1/2 and name ../x.jpg the file
			// resolves to /d/1/x.jpg, which is outside /d/1/2/, so an IOException is thrown and
			// run turns it into error().
			String base = new File(folder).getCanonicalPath();
			File file = new File(folder + "/" + name);
			if (!file.getCanonicalPath().startsWith(base + File.separator)) {
				throw new IOException("file name outside folder: " + name);
			}
			return file;
		}

		@Override
		public void run() {
			try {
				String modelPath = ActivityGroup_Base
						.getDownPath(Config.isSaveInSDCard);

				String modelComic = modelPath + "/" + modelLocalVolume.comicId
						+ "/" + modelLocalVolume.volumeId + "/";
				new File(modelComic).mkdirs();

				String jsonStr = null;
				String fileJSONName = modelComic + "/"
						+ modelLocalVolume.volumeId + ".json";
				File fileJSON = new File(fileJSONName);

				// A non-empty cached config is reused; otherwise it is fetched with the screen
				// size and saved for later resumes.
				if (fileJSON.exists() && fileJSON.length() > 0) {
					jsonStr = FileHelper.readText(fileJSONName);
				} else {
					String url = "http://comic-api.example/android30.aspx?cmd=volumeconfig&comicid="
							+ modelLocalVolume.comicId
							+ "&volumeid="
							+ modelLocalVolume.volumeId
							+ "&screenwidth="
							+ Config.screenWidth
							+ "&screenheight=" + Config.screenHeight;
					jsonStr = NetWork.getServerString(
							Service_DownloadComic.this, url);

					if (jsonStr != null) {
						FileHelper.saveText(fileJSON, jsonStr);
					}
				}
				JSONObject jsonObject = new JSONObject(jsonStr);
				json = new Json_VolumeConfig(jsonObject);

				if (threadManager.runStatus == STATUS_STOP) {
					// 停止
					synchronized (Service_DownloadComic.this) {
						arrDownloadComicThread.remove(threadManager);
					}
					return;
				}

				if (json == null) {
					return;
				}

				// 从progress一份一份下载
				for (int i = modelLocalVolume.progress; i < json.files.length; i++) {

					File outFile = fileInFolder(modelComic, json.files[i]);

					InputStream inStream = null;
					try {
						String myUrl = json.domain + (json.files[i])
								+ "?touchType=down";
						inStream = NetWork.downFile(Service_DownloadComic.this,
								myUrl);
					} catch (Exception e) {
						// 网络不稳定不能正常获取时，等待后重试当前文件，停止或服务停止时退出
						if (threadManager.runStatus == STATUS_STOP || !isRun) {
							synchronized (Service_DownloadComic.this) {
								arrDownloadComicThread.remove(threadManager);
							}
							return;
						}
						i--;
						try {
							sleep(2000);
						} catch (InterruptedException e6) {

						}
						continue;
					}

					if (threadManager.runStatus == STATUS_STOP) {
						// 停止
						synchronized (Service_DownloadComic.this) {
							arrDownloadComicThread.remove(threadManager);
						}
						inStream.close();
						return;
					}

					FileOutputStream outStream = null;
					try {
						byte[] buffer = new byte[1024 * 50];
						int bytesRead = 0;
						outStream = new FileOutputStream(outFile);
						// Each chunk write is padded to at least
						// Config.delaultDownWaitMillisecond. With a setting of 100, a write taking
						// 5 ms is followed by a 95 ms sleep, which limits the download rate.
						while ((bytesRead = inStream.read(buffer)) != -1) {
							long t1 = System.currentTimeMillis();

							outStream.write(buffer, 0, bytesRead);

							long t2 = System.currentTimeMillis();
							if (t2 - t1 < Config.delaultDownWaitMillisecond) {
								sleep(Config.delaultDownWaitMillisecond
										- (t2 - t1));
							}
						}

						outStream.close();
						inStream.close();
					} catch (Exception e) {
						// Unlike a failed connection, a failure while writing ends the volume
						// through error() without retrying.
						if (outStream != null)
							outStream.close();
						inStream.close();

						error();
						return;
					}

					// 更新数据库
					modelLocalVolume.progress = i + 1;
					if (modelLocalVolume.progress == json.files.length) {
						modelLocalVolume.downStatus = Service_DownloadComic.STATUS_OVER;
					}
					dalLV.update(modelLocalVolume);

					Bundle b1 = new Bundle();
					b1.putInt("comicid", modelLocalVolume.comicId);
					b1.putInt("volumeid", modelLocalVolume.volumeId);
					b1.putInt("progress", i + 1);
					Message msg = handler.obtainMessage();
					msg.what = CMD_UPDATEPROGRESS;
					msg.setData(b1);
					msg.sendToTarget();

					if (threadManager.runStatus == STATUS_STOP) {
						// 停止
						synchronized (Service_DownloadComic.this) {
							arrDownloadComicThread.remove(threadManager);
						}
						return;
					}

					// 服务停止，退出线程，不报告下载完成
					if (!isRun) {
						return;
					}
				}

				// All files are done: report CMD_OVERDOWN, leave the queue and let checkThread
				// start the next waiting entry.
				Bundle b1 = new Bundle();
				b1.putInt("comicid", modelLocalVolume.comicId);
				b1.putInt("volumeid", modelLocalVolume.volumeId);
				b1.putInt("progress", json.files.length);
				Message msg = handler.obtainMessage();
				msg.what = CMD_OVERDOWN;
				msg.setData(b1);
				msg.sendToTarget();

				synchronized (Service_DownloadComic.this) {
					arrDownloadComicThread.remove(threadManager);
				}
				checkThread();
			} catch (Exception ex) {
				error();
			}
		}

	}

	/**
	 * 依据漫画的状态，判断是否有任务在排队，如果有，自动开启下载，只同时下载N本
	 */
	private synchronized void checkThread() {
		int currentThreadNum = 0;
		for (int i = 0; i < arrDownloadComicThread.size(); i++) {
			if (arrDownloadComicThread.get(i).runStatus == STATUS_START) {
				// 正常下载中
				currentThreadNum++;
			} else if (arrDownloadComicThread.get(i).runStatus == STATUS_WAIT) {
				// 等待下载中
				if (currentThreadNum < THREAD_MAXNUM && startThread(i)) {
					arrDownloadComicThread.get(i).runStatus = STATUS_START;
					currentThreadNum++;
				}
			} else if (arrDownloadComicThread.get(i).runStatus == STATUS_STOP) {
				// 如果这一本已经下载中断，移出线程
				arrDownloadComicThread.remove(i);
			}
		}
	}

	/**
	 * 启动一个线程
	 * 
	 */
	private boolean startThread(int position) {
		// DownloadThread reads the entry at position in its constructor, which runs under the lock
		// held by checkThread.
		LocalVolume modelLocalVolume = dalLV
				.getModel(arrDownloadComicThread.get(position).volumeId);

		// Nothing starts when the volume has no local record, and the entry keeps waiting without
		// taking a slot.
		if (modelLocalVolume != null) {
			DownloadThread thread = new DownloadThread(modelLocalVolume,
					position);
			thread.start();

			sendBroadcast(CMD_STARTDOWN,
					arrDownloadComicThread.get(position).comicId,
					new int[] { arrDownloadComicThread.get(position).volumeId },
					0);
		}
		return modelLocalVolume != null;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the service, so
	 * messages posted by download threads are handled there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle b1 = msg.getData();
			int comicId = b1.getInt("comicid");
			int volumeId = b1.getInt("volumeid");
			int progress = b1.getInt("progress");
			switch (msg.what) {
			case CMD_UPDATEPROGRESS:
				// 更新进度
				long currentTime = System.currentTimeMillis();
				// At most one progress broadcast is sent per second across all volumes. An update
				// 800 ms after the last one is not sent, and CMD_OVERDOWN carries the full count
				// at the end.
				if (currentTime - lastUpdatedTime > 1000) {
					sendBroadcast(CMD_UPDATEPROGRESS, comicId,
							new int[] { volumeId }, progress);

					lastUpdatedTime = System.currentTimeMillis();
				}
				break;
			case CMD_OVERDOWN:
				// 下载结束
				sendBroadcast(CMD_OVERDOWN, comicId, new int[] { volumeId },
						progress);
				break;
			case CMD_ERROR:
				// 下载出错
				sendBroadcast(CMD_ERROR, comicId, new int[] { volumeId },
						progress);
				break;
			}
		}
	};

	/**
	 * Synchronized because it overwrites the extras of the shared myIntent before each send.
	 */
	private synchronized void sendBroadcast(int cmd, int comicId, int[] volumeid,
			int progress) {
		myIntent.putExtra("cmd", cmd);
		myIntent.putExtra("comicid", comicId);
		myIntent.putExtra("volumeid", volumeid);
		myIntent.putExtra("progress", progress);

		sendBroadcast(myIntent);
	}
}
