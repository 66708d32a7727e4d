/*
 * Application subclass that holds the app's shared runtime state in static fields: server command
 * names, menu modes, screen size, reading and download preferences, storage paths and the one
 * SQLite handle. onCreate first loads saved settings, creates the download folders and opens the
 * database, then registers a receiver that keeps isHaveSDCard current. Other classes read these
 * fields directly; the list adapters, for example, build their data access objects on db. They
 * therefore depend on onCreate having run, which Android does before any activity starts.
 */
package cn.quaberel.singlecomiconline.util;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import cn.quaberel.singlecomiconline.dal.DBHelper;
import cn.quaberel.singlecomiconline284.R;

import java.io.File;

public class Config extends Application{
	/** 服务器地址 */
	public static final String SERVER_URL = "http://api.comic-service.example/android30.aspx";
	public static final String SERVER_URL_FOR_CMCC = "http://api2.comic-service.example/android30.aspx";
	
	
	public static final int MENU_BIG = 1;
	public static final int MENU_SMALL = 2;
	public static final int MENU_NOTHING = 3;
	
	public static final String SERVER_CMD_COMICLIST = "comiclist";
	public static final String SERVER_CMD_COMICINFO = "comicinfo";
	public static final String SERVER_CMD_VOLUMELIST = "volumelist";
	public static final String SERVER_CMD_VOLUMECONFIG = "volumeconfig";
	public static final String SERVER_CMD_BAGADD = "bagadd";
	public static final String SERVER_CMD_BAGDEL = "bagdel";
	public static final String SERVER_CMD_MARKADD = "markadd";
	public static final String SERVER_CMD_MARKLIST = "marklist";
	public static final String SERVER_CMD_MARKDEL = "markdel";
	public static final String SERVER_CMD_COMMENTLIST = "commentlist";
	public static final String SERVER_CMD_COMMENTADD = "commentadd";
	public static final String SERVER_CMD_HOTKEYWORD = "hotkeyword";
	public static final String SERVER_CMD_PREVIEW = "preview";
	public static final String SERVER_CMD_UPDATECOMICCLICK = "updatecomicclick";
	
	public static final int DIALOGTYPE_EXITAPP = 1;
	public static final String APP_NAME = "ComicReader";
	public static int Preview_BackgroundColor = R.color.white;
	
	public static SQLiteDatabase db;
	// SD卡广播监听
	BroadcastReceiver sdCardReceiver;
	
	// 运行时数据
	public static int screenWidth; // 屏幕宽度
	public static int screenHeight; // 屏幕高度
	public static int readAheadPageSize = 3; // 阅读时，预读页数
	public static int screenBrightness = 5;//屏幕亮度
	public static int screenOrientation = 0;//屏幕方向
	
	public static int lastVolumeID = 0; //最后阅读的卷
	public static int lastPage = 0; //最后阅读页数
	public static boolean lastIsLocal = false; //最后阅读的是否是本地卷
	public static int picZoom = 0;//图片缩放方式
	public static long lastLinkTime = 0; //最后一次连接的毫秒数
	public static int volumeListOrderBy = 0; //目录排序
	public static int markListOrderBy = 0; //书签排序
	public static float lastScale = 0;
	public static boolean isHaveSDCard = false;//是否有sd卡
	public static String saveMedia = "mobile";//默认下载路径为手机存储
	/**
	 * Computed once when the class loads and again in initAppData.
	 */
	public static String sdCardDownPath = Environment.getExternalStorageDirectory().toString()+"/ComicReader/Down";
	public static String mobileDownPath = "";//在onCreate中初始化
	public static int delaultDownWaitMillisecond = 10; //默认每一张图片的下载延迟
	public static int PreviewMenuStatus = MENU_BIG;
	public static boolean isShowPreviewReadahead = true;
	public static String currentNetWorkType;
	public static boolean isSaveInSDCard = false;
	
	@Override
	public void onCreate() {
		initAppData();
		checkSDCard();
		super.onCreate();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-reads the display size after a rotation or similar change, since width and height
		// swap between portrait and landscape.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * 初始化应用数据[保存参数、IO目录、文件]
	 */
	public void initAppData(){
		//读取参数、显示、网络
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		Shared shared = new Shared(this);
		screenBrightness = shared.getInt("screenbrightness", screenBrightness);
		screenOrientation = shared.getInt("screenorientation", screenOrientation);
		picZoom = shared.getInt("piczoom", picZoom);
		Preview_BackgroundColor = shared.getInt("preview_backgroundcolor", Preview_BackgroundColor);
		volumeListOrderBy = shared.getInt("volumelistorderby", volumeListOrderBy);
		markListOrderBy = shared.getInt("marklistorderby", markListOrderBy);
		// The settings screen keeps these two in the default preferences.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as a string, so it is parsed here. A saved "5" becomes 5, an
		// absent key falls back to the current value 3, and a non-numeric string would throw
		// NumberFormatException.
		readAheadPageSize = Integer.valueOf(sp.getString("lp_readaheadpagesize", Integer.toString(readAheadPageSize)));
		saveMedia = sp.getString("lp_savemedia", saveMedia);
		// Derived only here, at start-up, from the saved storage choice.
		isSaveInSDCard = saveMedia.equals("sdcard");
		
		//文件夹、数据库
		sdCardDownPath = Environment.getExternalStorageDirectory().toString()+"/ComicReader/Down";
		// getDir creates the private folder if needed; Android names it with an app_ prefix inside
		// the app's data directory.
		mobileDownPath = Config.this.getDir("Down" , MODE_PRIVATE).toString();
		// mkdirs returns false for a folder that already exists, and the result is ignored.
		new File(sdCardDownPath).mkdirs();
		new File(mobileDownPath).mkdirs();
		
		DBHelper dbHelper = new DBHelper(this, null, "LocalComic.db");
		// This one writable handle is shared through the static db field by every class that uses
		// the database.
		db = dbHelper.getWritableDatabase();
		
		//初始SD卡
		isHaveSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (saveMedia.equals("sdcard") && isHaveSDCard == false) {
			Toast.makeText(this, "未检测到SD卡 ，请进入设置更改[下载保存路径]为 [手机存储]，否则下载功能将不可用。", Toast.LENGTH_LONG).show();
		}
	}
		
	private void checkSDCard(){
		sdCardReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Re-reads the storage state on each mount or unmount broadcast instead of relying
				// on which action arrived.
				isHaveSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry a file data URI, and a filter with no data scheme does not match
		// intents that have data. Without this line the receiver would get nothing.
		intentFilter.addDataScheme("file");
		registerReceiver(sdCardReceiver, intentFilter);
	}
}
