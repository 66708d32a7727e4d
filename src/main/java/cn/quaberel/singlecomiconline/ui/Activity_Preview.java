/*
 * Shows one comic volume a page at a time while a background loader thread fetches the data. The
 * loader first gets the volume config, from a cached or downloaded JSON file or from the server.
 * It then fetches the page at `page` into currentFiles and reads ahead into arrRightFiles or
 * arrLeftFiles, posting a message to downImageViewHandler after each step. On the UI thread, page
 * turns move Files between the left list, currentFiles and the right list while holding the
 * activity's lock. Jumps and volume changes empty the lists so the loader starts again from
 * `page`. Display settings are kept in Config and saved through Shared, and onDestroy frees
 * bitmaps, reports the click count and stops the loader.
 */
package cn.quaberel.singlecomiconline.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.quaberel.singlecomiconline.core.ActivityGroup_Base;
import cn.quaberel.singlecomiconline.dal.DALLocalVolume;
import cn.quaberel.singlecomiconline.dal.DALMark;
import cn.quaberel.singlecomiconline.jsonmodel.Json_Common;
import cn.quaberel.singlecomiconline.jsonmodel.Json_VolumeConfig;
import cn.quaberel.singlecomiconline.model.Files;
import cn.quaberel.singlecomiconline.model.LocalVolume;
import cn.quaberel.singlecomiconline.model.Mark;
import cn.quaberel.singlecomiconline.net.NetWork;
import cn.quaberel.singlecomiconline.util.Config;
import cn.quaberel.singlecomiconline.util.FileHelper;
import cn.quaberel.singlecomiconline.util.MyImageView;
import cn.quaberel.singlecomiconline.util.MyPageView;
import cn.quaberel.singlecomiconline.util.Service_DownloadComic;
import cn.quaberel.singlecomiconline.util.Shared;
import cn.quaberel.singlecomiconline284.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Preview extends ActivityGroup_Base {
	/**
	 * Keeps the loader thread running. Cleared when the config cannot be loaded and in onDestroy.
	 * setMyImageView also refuses to draw while it is false. The fields the loader shares with the
	 * UI thread are volatile, so each sees the other's changes.
	 */
	volatile boolean isRun = true;

	/**
	 * Null until the loader has parsed it. showNextImage nulls it to switch volumes, which sends
	 * the loader back to its first step for the new volumeId.
	 */
	volatile Json_VolumeConfig json_VolumeConfig;
	/**
	 * Created only for local volumes, and read only by the local branch of getJson_VolumeConfig.
	 */
	DALLocalVolume dalLV;

	/**
	 * The page on screen. Null means the loader must fetch the page at `page` before any
	 * read-ahead; its bitmap is null when decoding failed.
	 */
	volatile Files currentFiles;
	/**
	 * Pages behind the current one, oldest first. showNextImage keeps at most one entry here.
	 */
	volatile ArrayList<Files> arrLeftFiles;
	/**
	 * Pages after the current one in ascending order, head first. The loader fills it up to
	 * Config.readAheadPageSize entries.
	 */
	volatile ArrayList<Files> arrRightFiles;

	/**
	 * Arguments to showImage.
	 */
	static final int PAGE_CURRENT = 1;
	static final int PAGE_NEXT = 2;
	static final int PAGE_PREV = 3;

	/**
	 * 1-based page the loader fetches next. It starts from the intent extra and is set by the seek
	 * bar and volume switches, and read-ahead moves it on, so after the first page it need not
	 * equal the page on screen.
	 */
	volatile int page;
	int comicId;
	/**
	 * Volatile because showNextImage changes it while the loader builds paths and URLs from it.
	 */
	volatile int volumeId;

	MyImageView myImageView;
	// 滚动状态
	int currentX = 0;
	int currentY = 0;
	int totalPage;// 总页码
	// 向前翻页
	volatile boolean isGoForward = true;
	boolean isPlayForward = false;
	boolean isImageMoveing = false;
	boolean isLocal = false;

	Shared shared;
	/**
	 * Pages shown by setMyImageView since the last report; getServerData sends it and resets it to
	 * 0.
	 */
	int clickcount = 0;// 点击次数

	// 控件

	TextView tv_JumpPage_Page;
	TextView tv_VolumeTitle;
	TextView tv_TopInfo_Title;
	TextView tv_TopInfo_Page;

	SeekBar sb_Brightness;
	SeekBar sb_JumpPage;
	LinearLayout ll_Brightness;
	LinearLayout ll_Brightness_Close;
	LinearLayout ll_Brightness_White;
	LinearLayout ll_Brightness_Black;
	LinearLayout ll_Orientation;
	LinearLayout ll_Orientation_Close;
	LinearLayout ll_Orientation_Auto;
	LinearLayout ll_Orientation_Portrait;
	LinearLayout ll_Orientation_Landscape;
	LinearLayout ll_Zoom;
	LinearLayout ll_Zoom_Close;
	LinearLayout ll_Zoom_Auto;
	LinearLayout ll_Zoom_Lock;
	LinearLayout ll_Zoom_Original;

	LinearLayout ll_JumpPage;
	LinearLayout ll_AddMark;
	LinearLayout ll_MarkList;
	LinearLayout ll_VolumeList;
	LinearLayout ll_WaitPic;
	LinearLayout ll_Pic;
	LinearLayout ll_TopMenu;
	LinearLayout rl_FooterMenu;
	LinearLayout ll_TopInfo;
	MyPageView mpv_ReadAheadLeft;
	MyPageView mpv_ReadAheadRight;

	/**
	 * Set when the user turns to a page that is not cached yet. The handler replays the turn only
	 * when the matching MESSAGE_*_DOWN_OVER arrives.
	 */
	static final int WAITING_FOR_NEXT = 1;
	static final int WAITING_FOR_PREV = 3;
	static final int WAITING_FOR_NOTHING = -99;
	int waitingFor = WAITING_FOR_NOTHING;
	/**
	 * Sent by the loader thread and handled on the UI thread by downImageViewHandler.
	 */
	static final int MESSAGE_CURRENT_DOWN_OVER = 1;
	static final int MESSAGE_NEXT_DOWN_OVER = 3;
	static final int MESSAGE_PREV_DOWN_OVER = 5;
	static final int MESSAGE_DOWNVOLUMECONFIG = 7;
	static final int MESSAGE_DOWNVOLUMECONFIG_FAIL = 9;

	/**
	 * One listener for every menu button, dispatching on the view id. Orientation and zoom options
	 * are passed as codes 0, 1 and 2.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();

			switch (v.getId()) {

			// 顶部菜单
			case R.id.ll_AddMark:
				addMark();
				break;
			case R.id.ll_MarkList:
				bundle.putInt("comicid", comicId);
				bundle.putBoolean("isfinish", true);
				bundle.putBoolean("islocal", isLocal);
				openPopupWindow(Activity_Preview.this, bundle, View_Mark.class);
				break;
			case R.id.ll_VolumeList:
				if (isLocal) {
					bundle.putInt("comicid", comicId);
					bundle.putBoolean("isfinish", true);
					openPopupWindow(Activity_Preview.this, bundle,
							View_LocalVolume.class);
				} else {
					bundle.putInt("comicid", comicId);
					bundle.putBoolean("islocal", isLocal);
					bundle.putBoolean("isfinish", true);
					openPopupWindow(Activity_Preview.this, bundle,
							View_VolumeList.class);
				}
				break;
			// These buttons open their settings panels; the panel's Close view or the back key
			// hides it again.
			case R.id.ll_Brightness:
				ll_Brightness_Close.setVisibility(View.VISIBLE);
				break;
			case R.id.ll_Orientation:
				ll_Orientation_Close.setVisibility(View.VISIBLE);
				break;
			case R.id.ll_Zoom:
				ll_Zoom_Close.setVisibility(View.VISIBLE);
				break;

			// 设置
			case R.id.ll_Brightness_Close:
				ll_Brightness_Close.setVisibility(View.GONE);
				break;
			case R.id.ll_Brightness_White:
				setBrightnessBG(R.color.white);
				break;
			case R.id.ll_Brightness_Black:
				setBrightnessBG(R.color.black);
				break;
			case R.id.ll_Orientation_Close:
				ll_Orientation_Close.setVisibility(View.GONE);
				break;
			case R.id.ll_Orientation_Auto:
				setScreenOrientation(0);
				break;
			case R.id.ll_Orientation_Portrait:
				setScreenOrientation(1);
				break;
			case R.id.ll_Orientation_Landscape:
				setScreenOrientation(2);
				break;
			case R.id.ll_Zoom_Close:
				ll_Zoom_Close.setVisibility(View.GONE);
				break;
			case R.id.ll_Zoom_Auto:
				setPicZoom(0);
				break;
			case R.id.ll_Zoom_Lock:
				setPicZoom(1);
				break;
			case R.id.ll_Zoom_Original:
				setPicZoom(2);
				break;
			}
		}
	};

	/**
	 * Built during construction with no looper argument, so messages from the loader thread are
	 * handled on the thread that created the activity, where views can be touched.
	 */
	Handler downImageViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_CURRENT_DOWN_OVER:
				showImage(PAGE_CURRENT);
				break;
			case MESSAGE_NEXT_DOWN_OVER:
				// The awaited next page has arrived. clickRight now finds it at the head of
				// arrRightFiles and shows it, and the wait is cleared afterwards.
				if (waitingFor == WAITING_FOR_NEXT) {
					clickRight();
					waitingFor = WAITING_FOR_NOTHING;
				}
				break;
			case MESSAGE_PREV_DOWN_OVER:
				if (waitingFor == WAITING_FOR_PREV) {
					clickLeft();
					waitingFor = WAITING_FOR_NOTHING;
				}
				break;
			case MESSAGE_DOWNVOLUMECONFIG:
				// Enables the seek bar and mark button once the config exists, starting at page 1;
				// setMyImageView sets the real page when the first bitmap is shown.
				updateShowPage(1, json_VolumeConfig.totalPage);
				break;
			// getJson_VolumeConfig has already cleared isRun, so the loader thread has ended. For
			// remote volumes the retry button sets isRun again and starts a new thread, which
			// retries the config because it is still null.
			case MESSAGE_DOWNVOLUMECONFIG_FAIL:
				waitingFor = WAITING_FOR_NOTHING;
				if (isLocal) {
					ll_WaitPic.setVisibility(View.GONE);
					loadMessage(Activity_Preview.this, R.id.ll_Pic,
							"找不到本地卷，请先下载",
							Config.Preview_BackgroundColor);
				} else {
					ll_WaitPic.setVisibility(View.GONE);
					loadServerDataFail(Activity_Preview.this, R.id.ll_Pic,
							"载入卷失败，请重试", Config.Preview_BackgroundColor,
							new View.OnClickListener() {
								public void onClick(View v) {
									loadLoading(Activity_Preview.this,
											R.id.ll_WaitPic, "载入下一卷...",
											Config.Preview_BackgroundColor);
									ll_Pic.setVisibility(View.GONE);
									isRun = true;
									new Thread(new DownFilesThread()).start();
								}
							});
				}
				break;
			}
			// Refreshes both read-ahead indicators after every message, using the current list
			// sizes.
			mpv_ReadAheadLeft.setTotalPage(arrLeftFiles.size());
			mpv_ReadAheadRight.setTotalPage(arrRightFiles.size());
		}
	};
	/**
	 * Returns true so the top and footer menus consume every touch they receive.
	 */
	View.OnTouchListener MenuTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	int downX;
	int downY;
	int upX;
	int upY;
	/**
	 * Passes touches on the image and its containers to myImageView, which reports left, center
	 * and right taps through OnShowTipsListener.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			myImageView.onTouchEvent(event);
			return true;
		}
	};

	/**
	 * Each pass of the loop does one step, in this order: load the config, load the current page,
	 * then read ahead one page in the direction of isGoForward. Every pass ends with a 100 ms
	 * sleep, and exceptions add 200 ms more.
	 */
	class DownFilesThread implements Runnable {

		public void run() {
			while (isRun) {
				try {
					if (json_VolumeConfig == null) {
						json_VolumeConfig = getJson_VolumeConfig();
						if (json_VolumeConfig != null) {
							downImageViewHandler.sendMessage(downImageViewHandler
									.obtainMessage(MESSAGE_DOWNVOLUMECONFIG));
						}
					} else if (currentFiles == null) {
						// downFiles returns a Files even when decoding fails. The result is kept
						// only if `page` is unchanged, because the seek bar may move it during the
						// download; a stale result is dropped and the next pass fetches the new
						// page.
						Files f = downFiles(page);
						if (f.page == page) {
							// 载入第一张
							currentFiles = f;
							downImageViewHandler.sendMessage(downImageViewHandler
									.obtainMessage(MESSAGE_CURRENT_DOWN_OVER));
						}
					} else {
						if (isGoForward) {
							// Picks the page after the last cached one, or after the current one.
							// Example: current 4, right [5, 6], readAheadPageSize 3 gives page 7.
							// Nothing is fetched once totalPage is cached.
							if (arrRightFiles.size() < Config.readAheadPageSize) {
								if (arrRightFiles.size() > 0) {
									if (arrRightFiles.get(
											arrRightFiles.size() - 1).page >= json_VolumeConfig.totalPage) {
										continue;
									} else {
										page = arrRightFiles
												.get(arrRightFiles.size() - 1).page + 1;
									}
								} else {
									if (currentFiles.page >= json_VolumeConfig.totalPage) {
										continue;
									} else {
										page = currentFiles.page + 1;
									}
								}
								Files f = downFiles(page);
								// The check and the add hold the lock that page turns and recycleAll
								// take.
								synchronized (Activity_Preview.this) {
									if (arrRightFiles.size() > 0) {
										// Appends only a page that extends the list without a gap.
										// A page turn or jump during the download can change the
										// list, and a page that no longer fits is not added.
										if (f.page == arrRightFiles
												.get(arrRightFiles.size() - 1).page + 1) {
											arrRightFiles.add(f);
											downImageViewHandler
													.sendMessage(downImageViewHandler
															.obtainMessage(MESSAGE_NEXT_DOWN_OVER));
										}
									} else {
										if (f.page == currentFiles.page + 1) {
											arrRightFiles.add(f);
											downImageViewHandler
													.sendMessage(downImageViewHandler
															.obtainMessage(MESSAGE_NEXT_DOWN_OVER));
										}
									}
								}
							}
						} else {
							if (arrLeftFiles.size() < 1) {
								if (arrLeftFiles.size() > 0) {
									if (arrLeftFiles.get(0).page <= 1) {
										continue;
									} else {
										page = arrLeftFiles.get(0).page - 1;
									}
								} else {
									// With nothing cached behind, it fetches the page before the
									// current one; nothing is fetched when page 1 is shown.
									// Example: current 5 fetches page 4.
									if (currentFiles.page <= 1) {
										continue;
									} else {
										page = currentFiles.page - 1;
									}
								}
								Files f = downFiles(page);
								synchronized (Activity_Preview.this) {
									if (arrLeftFiles.size() > 0) {
										if (f.page == arrLeftFiles
												.get(arrLeftFiles.size()).page - 1) {
											arrLeftFiles.add(f);
											downImageViewHandler
													.sendMessage(downImageViewHandler
															.obtainMessage(MESSAGE_PREV_DOWN_OVER));
										}
									} else {
										if (f.page == currentFiles.page - 1) {
											arrLeftFiles.add(f);
											downImageViewHandler
													.sendMessage(downImageViewHandler
															.obtainMessage(MESSAGE_PREV_DOWN_OVER));
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// Slows the loop after a failure, such as a page index outside files.
					try {
						Thread.sleep(200);
					} catch (InterruptedException e1) {
					}
				} finally {
					// In finally, so the continue paths poll too.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
					}
				}
			}
		}

		/**
		 * For remote volumes, a non-empty cache file named after volumeId in the cache dir is
		 * reused. Otherwise the config is requested with the screen size, and a non-null reply is
		 * saved. Local volumes are read from the download folder. Any failure posts
		 * MESSAGE_DOWNVOLUMECONFIG_FAIL, stops the loader and returns null.
		 */
		public Json_VolumeConfig getJson_VolumeConfig() {
			String json;
			try {
				if (!isLocal) {
					String pathJson = Activity_Preview.this.getCacheDir()
							.toString() + "/" + volumeId + ".json";
					File f = new File(pathJson);
					// A zero-length cache file is ignored and fetched again.
					if (f.exists() && f.length() > 0) {
						json = FileHelper.readText(pathJson);
					} else {
						String url = "http://comic-api.example/android30.aspx?cmd=volumeconfig&comicid="
								+ comicId + "&volumeid=" + volumeId
								+ "&screenwidth=" + Config.screenWidth
								+ "&screenheight=" + Config.screenHeight;
						json = NetWork.getServerString(
								Activity_Preview.this, url);
						if (json != null) {
							FileHelper.saveText(f, json);
						}
					}
					return new Json_VolumeConfig(new JSONObject(json));
				} else {
					LocalVolume lv = dalLV.getModel(volumeId);
					// Only a volume whose download record reports STATUS_OVER is read. A missing
					// or unfinished one falls through to the failure path below.
					if (lv != null && lv.downStatus == Service_DownloadComic.STATUS_OVER) {
						String pathJson = getDownPath(Config.isSaveInSDCard)
								+ "/" + comicId + "/" + volumeId + "/"
								+ volumeId + ".json";
						json = FileHelper.readText(pathJson);
						return new Json_VolumeConfig(new JSONObject(json));
					}
				}
			} catch (Exception e) {
			}
			// Reached after any exception above, and for a local volume that is not fully
			// downloaded.
			downImageViewHandler
					.sendMessage(downImageViewHandler
							.obtainMessage(MESSAGE_DOWNVOLUMECONFIG_FAIL));
			// Ends the loop after this pass; a retry has to start a new DownFilesThread.
			isRun = false;
			return null;
		}

		/**
		 * `page` is 1-based, so page 1 reads files[0]. A page outside files throws, which the
		 * loader catches. A page that fails to decode comes back with a null bitmap, which
		 * setMyImageView shows as an error.
		 */
		public Files downFiles(int page) throws Exception {
			Files f = new Files(page, null);
			Bitmap bitmap = null;
			if (isLocal) {
				bitmap = BitmapFactory
						.decodeFile(getDownPath(Config.isSaveInSDCard) + "/"
								+ comicId + "/" + volumeId + "/"
								+ json_VolumeConfig.files[page - 1]);
				if (bitmap != null) {
					f.bitmap = bitmap;
				}
			} else {
				// The request URL is the config's domain plus the file name plus a query, with
				// Config.lastLinkTime appended.
				String url = json_VolumeConfig.domain
						+ json_VolumeConfig.files[page - 1]
						+ "?touchType=online";
				if (url.contains("?")) {
					url += "&lastlinktime=" + Config.lastLinkTime;
				} else {
					url += "?lastlinktime=" + Config.lastLinkTime;
				}
				long t = System.currentTimeMillis();
				// 失败时重试一次
				try {
					// A failed download is tried once more; if that also fails, the bitmap stays
					// null.
					bitmap = BitmapFactory.decodeStream(NetWork.downFile(
							Activity_Preview.this, url));
				} catch (Exception e) {
					try {
						bitmap = BitmapFactory.decodeStream(NetWork.downFile(
								Activity_Preview.this, url));
					} catch (Exception ex) {
						bitmap = null;
					}
				}
				// Elapsed milliseconds over both attempts; it is sent with the next page request.
				Config.lastLinkTime = System.currentTimeMillis() - t;
				if (bitmap != null) {
					f.bitmap = bitmap;
				}
			}
			return f;
		}
	}

	/**
	 * Clears currentFiles so the loader fetches the page at `page` again. A page that failed to
	 * decode has no bitmap to free.
	 */
	private void recycleCurrentFiles() {
		// When currentFiles is already null, the dereference throws and the catch makes the call
		// do nothing.
		try {
			if (currentFiles.bitmap != null)
				currentFiles.bitmap.recycle();
			currentFiles = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Synchronized on the activity, the same lock the loader holds while checking and adding, so a
	 * fetched page cannot be added halfway through the reset. Both lists are replaced with new
	 * empty ones after their bitmaps are recycled.
	 */
	private synchronized void recycleAll() {
		try {
			for (int i = 0; i < arrLeftFiles.size(); i++) {
				if (arrLeftFiles.get(i).bitmap != null)
					arrLeftFiles.get(i).bitmap.recycle();
			}
			arrLeftFiles = new ArrayList<Files>();

			for (int i = 0; i < arrRightFiles.size(); i++) {
				if (arrRightFiles.get(i).bitmap != null)
					arrRightFiles.get(i).bitmap.recycle();
			}
			arrRightFiles = new ArrayList<Files>();
		} catch (Exception e) {
		}
	}

	// 主界面
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the intent extras before init, because init and the setters use isLocal and the
		// views. The lists are created before the loader starts because the handler reads their
		// sizes.
		super.onCreate(savedInstanceState);
		loadView(this, R.layout.activity_preview);

		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		shared = new Shared(this);

		Bundle bundle = getIntent().getExtras();
		isLocal = bundle.getBoolean("islocal");
		comicId = bundle.getInt("comicid");
		volumeId = bundle.getInt("volumeid");
		page = bundle.getInt("page");

		// 预览的是本地的章节
		if (isLocal) {
			dalLV = new DALLocalVolume(this, Config.db);
			if (Config.isSaveInSDCard) {
				if (!Config.isHaveSDCard) {
					Toast.makeText(this, "未能打开本地漫画，SD卡不可用",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
		// The view fields must exist before the setters below use them. setPicZoom then calls
		// setMyImageView with currentFiles still null, which does nothing.
		init();
		setScreenBrightness(Config.screenBrightness);
		setBrightnessBG(Config.Preview_BackgroundColor);
		setScreenOrientation(Config.screenOrientation);
		setPicZoom(Config.picZoom);
		arrLeftFiles = new ArrayList<Files>();
		arrRightFiles = new ArrayList<Files>();
		loadLoading(this, R.id.ll_WaitPic, null,
				Config.Preview_BackgroundColor);
		isRun = true;
		new Thread(new DownFilesThread()).start();
	}

	@Override
	public void onDestroy() {
		// Frees all bitmaps and reports the click count before clearing isRun. The loader ends
		// once its current pass finishes.
		recycleCurrentFiles();
		recycleAll();
		getServerData("updatecomicclick", CONTAINER_NOTHING, null);
		isRun = false;
		super.onDestroy();
	}

	/**
	 * Looks up a mark for this volume and page. A new one is inserted with the comic and volume
	 * titles and a timestamp; an existing one gets a new timestamp and local flag. Needs
	 * currentFiles and json_VolumeConfig, which addMark and the disabled mark button guard.
	 */
	private void updateMark() {
		DALMark db = new DALMark(this, Config.db);
		Mark m = db.getModel(volumeId, currentFiles.page);
		if (m == null) {
			m = new Mark();
			m.comicId = comicId;
			m.comicTitle = json_VolumeConfig.comicTitle;
			m.volumeId = volumeId;
			m.volumeTitle = json_VolumeConfig.volumeTitle;
			m.page = currentFiles.page;
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			m.datetime = f.format(new Date());
			m.isLocal = isLocal;
			db.insert(m);
			Toast.makeText(this, "已添加", Toast.LENGTH_SHORT).show();
		} else {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			m.datetime = f.format(new Date());
			m.isLocal = isLocal;
			db.update(m);
			Toast.makeText(this, "已存在", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Saves the volume, page and local flag of each page shown, so reading can resume from them.
	 */
	private void updateHistory() {
		shared.Save("lastvolumeid", json_VolumeConfig.volumeId);
		shared.Save("lastpage", currentFiles.page);
		shared.Save("lastislocal", isLocal);
	}

	/**
	 * Maps progress b to a window brightness of (b + 1) / 10. For example, progress 4 gives 0.5
	 * and progress 9 gives 1.0. The value is stored in Config and saved.
	 */
	private void setScreenBrightness(int b) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = (b + 1) / 10f;
		getWindow().setAttributes(lp);
		Config.screenBrightness = b;
		shared.Save("screenbrightness", b);
	}

	/**
	 * The jump seek bar and mark button start disabled; updateShowPage enables them once the
	 * config is loaded.
	 */
	private void init() {
		myImageView = new MyImageView(this);
		myImageView.setLayoutParams(new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.FILL_PARENT));
		myImageView.setOnTouchListener(onTouchListener);
		myImageView.setOnShowTipsListener(new MyImageView.OnShowTipsListener() {
			@Override
			public void onClick(int area) {
				if (area == MyImageView.CLICK_LEFT) {
					clickLeft();
				} else if (area == MyImageView.CLICK_CENTER) {
					clickCenter();
				} else if (area == MyImageView.CLICK_RIGHT) {
					clickRight();
				}
			}
		});

		ll_Pic = (LinearLayout) findViewById(R.id.ll_Pic);
		ll_Pic.setOnTouchListener(onTouchListener);
		// ll_Pic is emptied so that it holds only myImageView.
		ll_Pic.removeAllViews();
		ll_Pic.addView(myImageView);
		ll_Pic.setGravity(Gravity.CENTER);

		// 隐藏的界面
		ll_Brightness_Close = (LinearLayout) findViewById(R.id.ll_Brightness_Close);
		ll_Brightness_Close.setOnClickListener(onClickListener);
		ll_Orientation_Close = (LinearLayout) findViewById(R.id.ll_Orientation_Close);
		ll_Orientation_Close.setOnClickListener(onClickListener);
		ll_Zoom_Close = (LinearLayout) findViewById(R.id.ll_Zoom_Close);
		ll_Zoom_Close.setOnClickListener(onClickListener);

		ll_WaitPic = (LinearLayout) findViewById(R.id.ll_WaitPic);
		ll_WaitPic.setOnTouchListener(onTouchListener);

		ll_TopMenu = (LinearLayout) findViewById(R.id.ll_TopMenu);
		ll_TopMenu.setOnTouchListener(MenuTouchListener);

		tv_VolumeTitle = (TextView) findViewById(R.id.tv_VolumeTitle);

		rl_FooterMenu = (LinearLayout) findViewById(R.id.rl_FooterMenu);
		rl_FooterMenu.setOnTouchListener(MenuTouchListener);

		sb_Brightness = (SeekBar) findViewById(R.id.sb_Brightness);
		sb_Brightness.setProgress(Config.screenBrightness);
		sb_Brightness
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						setScreenBrightness(progress);
					}
				});
		ll_Brightness_White = (LinearLayout) findViewById(R.id.ll_Brightness_White);
		ll_Brightness_White.setOnClickListener(onClickListener);
		ll_Brightness_Black = (LinearLayout) findViewById(R.id.ll_Brightness_Black);
		ll_Brightness_Black.setOnClickListener(onClickListener);

		ll_AddMark = (LinearLayout) findViewById(R.id.ll_AddMark);
		ll_AddMark.setEnabled(false);
		ll_AddMark.setOnClickListener(onClickListener);
		ll_MarkList = (LinearLayout) findViewById(R.id.ll_MarkList);
		ll_MarkList.setOnClickListener(onClickListener);
		ll_VolumeList = (LinearLayout) findViewById(R.id.ll_VolumeList);
		ll_VolumeList.setOnClickListener(onClickListener);
		ll_Brightness = (LinearLayout) findViewById(R.id.ll_Brightness);
		ll_Brightness.setOnClickListener(onClickListener);
		ll_Orientation = (LinearLayout) findViewById(R.id.ll_Orientation);
		ll_Orientation.setOnClickListener(onClickListener);
		ll_Orientation_Auto = (LinearLayout) findViewById(R.id.ll_Orientation_Auto);
		ll_Orientation_Auto.setOnClickListener(onClickListener);
		ll_Orientation_Portrait = (LinearLayout) findViewById(R.id.ll_Orientation_Portrait);
		ll_Orientation_Portrait.setOnClickListener(onClickListener);
		ll_Orientation_Landscape = (LinearLayout) findViewById(R.id.ll_Orientation_Landscape);
		ll_Orientation_Landscape.setOnClickListener(onClickListener);
		ll_Zoom = (LinearLayout) findViewById(R.id.ll_Zoom);
		ll_Zoom.setOnClickListener(onClickListener);
		ll_Zoom_Auto = (LinearLayout) findViewById(R.id.ll_Zoom_Auto);
		ll_Zoom_Auto.setOnClickListener(onClickListener);
		ll_Zoom_Lock = (LinearLayout) findViewById(R.id.ll_Zoom_Lock);
		ll_Zoom_Lock.setOnClickListener(onClickListener);
		ll_Zoom_Original = (LinearLayout) findViewById(R.id.ll_Zoom_Original);
		ll_Zoom_Original.setOnClickListener(onClickListener);

		sb_JumpPage = (SeekBar) findViewById(R.id.sb_JumpPage);
		sb_JumpPage.setEnabled(false);
		sb_JumpPage
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Seek bar progress is 0-based and `page` is 1-based. For example,
						// progress 4 jumps to page 5. Clearing both the current page and the
						// caches makes the loader fetch the new page first. It compares with the page
						// shown, since read-ahead moves `page` on.
						if (currentFiles == null || currentFiles.page != seekBar.getProgress() + 1) {
							waitingFor = WAITING_FOR_NOTHING;
							loadLoading(Activity_Preview.this, R.id.ll_WaitPic,
									"", Config.Preview_BackgroundColor);
							ll_Pic.setVisibility(View.GONE);
							page = seekBar.getProgress() + 1;
							recycleCurrentFiles();
							recycleAll();
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					// Only runs on progress changes, which come after updateShowPage has enabled
					// the bar with a loaded config.
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						tv_JumpPage_Page.setText(seekBar.getProgress() + 1
								+ " / " + json_VolumeConfig.totalPage);
					}
				});
		// Assigned after its listener is registered; the listener reads the field only when a
		// callback fires later.
		tv_JumpPage_Page = (TextView) findViewById(R.id.tv_JumpPage_Page);

		tv_TopInfo_Title = (TextView) findViewById(R.id.tv_TopInfo_Title);
		tv_TopInfo_Page = (TextView) findViewById(R.id.tv_TopInfo_Page);

		// Read-ahead indicators showing the sizes of the left and right caches, aligned toward the
		// page between them.
		mpv_ReadAheadLeft = (MyPageView) findViewById(R.id.mpv_ReadAheadLeft);
		mpv_ReadAheadLeft.setGravity(Gravity.RIGHT);
		mpv_ReadAheadLeft.setDrawable(R.drawable.showcache_normal, 0);
		mpv_ReadAheadLeft.setSpace(5);

		mpv_ReadAheadRight = (MyPageView) findViewById(R.id.mpv_ReadAheadRight);
		mpv_ReadAheadRight.setGravity(Gravity.LEFT);
		mpv_ReadAheadRight.setDrawable(R.drawable.showcache_normal, 0);
		mpv_ReadAheadRight.setSpace(5);

		ll_TopInfo = (LinearLayout) findViewById(R.id.ll_TopInfo);

		// Applies the saved menu state.
		setMenuStatus(Config.PreviewMenuStatus);
	}

	/**
	 * color is a color resource id. White and black select their button; any other id leaves both
	 * unselected. The id is applied to ll_Pic, stored in Config and saved.
	 */
	private void setBrightnessBG(int color) {
		ll_Brightness_White.setSelected(false);
		ll_Brightness_Black.setSelected(false);
		if (color == R.color.white) {
			ll_Brightness_White.setSelected(true);
		} else if (color == R.color.black) {
			ll_Brightness_Black.setSelected(true);
		}
		ll_Pic.setBackgroundResource(color);
		Config.Preview_BackgroundColor = color;
		shared.Save("preview_backgroundcolor",
				Config.Preview_BackgroundColor);
	}

	/**
	 * 0 follows the user's rotation setting, 1 is portrait and 2 is landscape. Any other value
	 * selects nothing and requests no orientation, but is still stored and saved.
	 */
	private void setScreenOrientation(int orientation) {
		ll_Orientation_Auto.setSelected(false);
		ll_Orientation_Portrait.setSelected(false);
		ll_Orientation_Landscape.setSelected(false);
		if (orientation == 1) {
			ll_Orientation_Portrait.setSelected(true);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientation == 2) {
			ll_Orientation_Landscape.setSelected(true);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (orientation == 0) {
			ll_Orientation_Auto.setSelected(true);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		Config.screenOrientation = orientation;
		shared.Save("screenorientation", Config.screenOrientation);
	}

	/**
	 * 0, 1 and 2 select the auto, lock and original buttons. The value is stored and saved, then
	 * the current page is redrawn.
	 */
	private void setPicZoom(int picZoom) {
		ll_Zoom_Auto.setSelected(false);
		ll_Zoom_Lock.setSelected(false);
		ll_Zoom_Original.setSelected(false);
		if (picZoom == 0) {
			ll_Zoom_Auto.setSelected(true);
		} else if (picZoom == 1) {
			ll_Zoom_Lock.setSelected(true);
		} else if (picZoom == 2) {
			ll_Zoom_Original.setSelected(true);
		}
		Config.picZoom = picZoom;
		shared.Save("piczoom", Config.picZoom);
		setMyImageView(currentFiles);
	}

	private void addMark() {
		if (currentFiles != null) {
			updateMark();
		}
	}

	/**
	 * The seek bar is 0-based and pages are 1-based. Example: page 5 of 20 gives max 19, progress
	 * 4 and the text "5 / 20". Without a config, everything is cleared and disabled.
	 */
	private void updateShowPage(int page, int totalPage) {
		if (json_VolumeConfig != null) {
			tv_TopInfo_Title.setText(json_VolumeConfig.volumeTitle);
			sb_JumpPage.setEnabled(true);
			ll_AddMark.setEnabled(true);
			sb_JumpPage.setMax(totalPage - 1);
			sb_JumpPage.setProgress(page - 1);
			tv_JumpPage_Page.setText(page + " / " + totalPage);
			if (isLocal) {
				tv_TopInfo_Page.setText("本地 " + page + " / " + totalPage);
			} else {
				tv_TopInfo_Page.setText(Config.currentNetWorkType + " " + page
						+ " / " + totalPage);
			}
		} else {
			tv_TopInfo_Title.setText("");
			sb_JumpPage.setEnabled(false);
			ll_AddMark.setEnabled(false);
			sb_JumpPage.setMax(0);
			sb_JumpPage.setProgress(0);
			tv_JumpPage_Page.setText("");
			tv_TopInfo_Page.setText("");
		}
	}

	/**
	 * PAGE_CURRENT redraws; the other two turn the page.
	 */
	private void showImage(int type) {
		switch (type) {
		case PAGE_CURRENT:
			setMyImageView(currentFiles);
			break;
		case PAGE_NEXT:
			showNextImage();
			break;
		case PAGE_PREV:
			showPrevImage();
			break;
		}
	}

	/**
	 * Synchronized with the loader's add so the lists move as one step. On the last page it
	 * switches to the next volume if there is one. Otherwise it takes the head of arrRightFiles,
	 * or shows the wait view and sets waitingFor when that list is empty.
	 */
	private synchronized void showNextImage() {
		if (currentFiles != null) {
			if (currentFiles.page >= json_VolumeConfig.totalPage) {// 已经是该卷最后一页
				if (json_VolumeConfig.nextId > 0) {
					loadLoading(this, R.id.ll_WaitPic, "载入下一卷...",
							Config.Preview_BackgroundColor);
					ll_Pic.setVisibility(View.GONE);
					// page and volumeId are written before the config is nulled, so when the
					// loader sees the null config it already reads the new volume's values.
					page = 1;
					volumeId = json_VolumeConfig.nextId;
					json_VolumeConfig = null;
					recycleCurrentFiles();
					recycleAll();
					getServerData("updatecomicclick", CONTAINER_NOTHING, null);
				} else {
					Toast.makeText(this, "已经是最后一卷", Toast.LENGTH_SHORT).show();
				}
			} else {// 还不是最后一页
				if (arrRightFiles.size() > 0) {
					arrLeftFiles.add(currentFiles);
					// Keeps one previous page. Example: left [3] with current 4 becomes [3, 4],
					// then [4].
					if (arrLeftFiles.size() > 1) {
						arrLeftFiles.remove(0);
					}
					currentFiles = arrRightFiles.get(0);
					arrRightFiles.remove(0);
					setMyImageView(currentFiles);
				} else {// 这张没下载出来
					loadLoading(this, R.id.ll_WaitPic, "",
							Config.Preview_BackgroundColor);
					ll_Pic.setVisibility(View.GONE);
					waitingFor = WAITING_FOR_NEXT;
				}
				isGoForward = true;
				myImageView.isGoForward = true;
			}
		}
	}

	/**
	 * Does nothing on page 1. The last left page becomes current, and the old current goes to the
	 * front of arrRightFiles. Example: left [4], current 5, right [6, 7, 8] and size 3 give right
	 * [5, 6, 7] with current 4.
	 */
	private synchronized void showPrevImage() {
		if (currentFiles != null && currentFiles.page != 1) {
			if (arrLeftFiles.size() > 0) {
				arrRightFiles.add(0, currentFiles);
				if (arrRightFiles.size() > Config.readAheadPageSize) {
					arrRightFiles.remove(arrRightFiles.size() - 1);
				}
				currentFiles = arrLeftFiles.get(arrLeftFiles.size() - 1);
				arrLeftFiles.remove(arrLeftFiles.size() - 1);
				setMyImageView(currentFiles);
			} else {
				loadLoading(this, R.id.ll_WaitPic, "",
						Config.Preview_BackgroundColor);
				ll_Pic.setVisibility(View.GONE);
				waitingFor = WAITING_FOR_PREV;
			}
			// Makes the loader read ahead backwards from now on.
			isGoForward = false;
			myImageView.isGoForward = false;
		}
	}

	// 设置图片预览控件内容
	private void setMyImageView(Files image) {
		// Does nothing for null or once isRun is cleared. Otherwise it removes whatever ll_Pic
		// holds and re-adds myImageView before drawing.
		if (image != null && isRun) {
			ll_WaitPic.setVisibility(View.GONE);
			ll_Pic.removeAllViews();
			ll_Pic.setVisibility(View.VISIBLE);
			ll_Pic.addView(myImageView);
			myImageView.isGoForward = isGoForward;
			myImageView.readDirection = json_VolumeConfig.readDirection;
			if (image.bitmap != null) {
				myImageView.setImageBitmap(image.bitmap);
			} else {
				loadMessage(this, R.id.ll_Pic, "读取图片错误",
						Config.Preview_BackgroundColor);
			}
			tv_VolumeTitle.setText(json_VolumeConfig.volumeTitle);

			if (image.page == 1) {// 第一页，才显示
				Toast.makeText(this, json_VolumeConfig.volumeTitle,
						Toast.LENGTH_SHORT).show();
			}
			// The indicators are refreshed only when at least one page is cached.
			if (arrLeftFiles.size() > 0 || arrRightFiles.size() > 0) {
				mpv_ReadAheadLeft.setTotalPage(arrLeftFiles.size());
				mpv_ReadAheadRight.setTotalPage(arrRightFiles.size());
			}

			// Uses currentFiles rather than image; every caller in this class passes currentFiles.
			updateShowPage(currentFiles.page, json_VolumeConfig.totalPage);
			updateHistory();
			// Counts every draw, including redraws after zoom changes and rotation.
			clickcount++;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (Config.PreviewMenuStatus == Config.MENU_BIG) {
				setMenuStatus(Config.MENU_SMALL);
			} else if (Config.PreviewMenuStatus == Config.MENU_SMALL) {
				setMenuStatus(Config.MENU_BIG);
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (ll_Brightness_Close.getVisibility() == View.VISIBLE) {
				ll_Brightness_Close.setVisibility(View.GONE);
				return true;
			}
			if (ll_Orientation_Close.getVisibility() == View.VISIBLE) {
				ll_Orientation_Close.setVisibility(View.GONE);
				return true;
			}
			if (ll_Zoom_Close.getVisibility() == View.VISIBLE) {
				ll_Zoom_Close.setVisibility(View.GONE);
				return true;
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 两个状态随时切换，第3个状态无
	private void setMenuStatus(int type) {
		if (type == Config.MENU_BIG) {
			Config.PreviewMenuStatus = Config.MENU_BIG;
			ll_TopMenu.setVisibility(View.VISIBLE);
			rl_FooterMenu.setVisibility(View.VISIBLE);
			ll_TopInfo.setVisibility(View.GONE);
		} else if (type == Config.MENU_SMALL) {
			Config.PreviewMenuStatus = Config.MENU_SMALL;
			ll_TopMenu.setVisibility(View.GONE);
			rl_FooterMenu.setVisibility(View.GONE);
			ll_TopInfo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * If a turn to the next page is pending, this cancels it and redraws the current page, which
	 * is still in currentFiles; otherwise it turns back.
	 */
	private void clickLeft() {
		if (isGoForward) {
			isPlayForward = false;
		} else {
			isPlayForward = true;
		}
		if (waitingFor == WAITING_FOR_NEXT) {
			waitingFor = WAITING_FOR_NOTHING;
			setMyImageView(currentFiles);
		} else {
			showImage(PAGE_PREV);
		}
	}

	private void clickCenter() {
		if (Config.PreviewMenuStatus == Config.MENU_BIG) {// 隐藏所有按钮
			setMenuStatus(Config.MENU_SMALL);
		} else if (Config.PreviewMenuStatus == Config.MENU_SMALL) {// 显示按钮
			setMenuStatus(Config.MENU_BIG);
		}
	}

	/**
	 * If a turn back is pending, this cancels it and redraws the current page; otherwise it turns
	 * forward. The handler also calls this to finish a pending forward turn.
	 */
	private void clickRight() {
		if (isGoForward) {
			isPlayForward = true;
		} else {
			isPlayForward = false;
		}
		if (waitingFor == WAITING_FOR_PREV) {
			waitingFor = WAITING_FOR_NOTHING;
			setMyImageView(currentFiles);
		} else {
			showImage(PAGE_NEXT);
		}
	}

	/**
	 * Stores the new screen size, which the next remote config request sends, and redraws the
	 * page; any exception from the redraw is ignored.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Config.screenWidth = dm.widthPixels;
		Config.screenHeight = dm.heightPixels;
		try {
			setMyImageView(currentFiles);
		} catch (Exception e) {
		}
	}

	/**
	 * Only "updatecomicclick" builds a URL, with the comic id, clickcount and local or online;
	 * other commands return at once. The request runs in a GetStringByHttpTask, and clickcount is
	 * reset so the same clicks are not sent twice.
	 */
	public void getServerData(String cmd, int containerId, Object obj) {
		String url = "";
		if (cmd == "updatecomicclick")// 更新点击量
		{
			url = "http://comic-api.example/android30.aspx?cmd=" + cmd + "&comicid="
					+ comicId + "&clickcount=" + clickcount + "&touchType="
					+ (isLocal ? "local" : "online");
		} else {
			return;
		}
		new GetStringByHttpTask(this, cmd, containerId, null, null).execute(url);
		clickcount = 0;
	}

	/**
	 * Result callback for GetStringByHttpTask requests. Only a "markadd" result is parsed into
	 * Json_Common, and JSON errors are ignored.
	 */
	public void resultStringByHttpTask(String cmd, int containerId,
			String result, Object obj) {
		try {
			JSONObject jsonObject;
			Json_Common jsonCommon;
			if (cmd == "markadd") {
				jsonObject = new JSONObject(result);
				jsonCommon = new Json_Common(jsonObject);
				jsonCommon.status.booleanValue();
			}
		} catch (JSONException e) {
		}
	}

}
