package cn.quaberel.singlecomiconline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import cn.quaberel.singlecomiconline.ui.View_LocalVolume;
import cn.quaberel.singlecomiconline.util.Config;
import cn.quaberel.singlecomiconline.util.MyPageView;
import cn.quaberel.singlecomiconline284.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SettingsTest extends RunningApp {

	/** The comic screen's menu 设置. */
	static PreferenceActivity settings() {
		Activity comic = Host.launch();
		shadowOf(comic).clickMenuItem(2);
		return (PreferenceActivity) Host.startedActivity();
	}

	static ListPreference preference(PreferenceActivity settings, String key) {
		return (ListPreference) settings.findPreference(key);
	}

	/** Taps the preference and picks a value in its list dialog; true when it is taken. */
	static boolean choose(ListPreference preference, String value) {
		ReflectionHelpers.callInstanceMethod(preference, "onClick");
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		Host.until(() -> list.getListView().getChildCount() > 0);
		shadowOf(list).clickOnItem(preference.findIndexOfValue(value));
		Host.until(() -> true);
		return value.equals(preference.getValue());
	}

	@Test
	public void opensWithTheCurrentValuesAndFreeSpace() {
		PreferenceActivity settings = settings();
		assertEquals("3", preference(settings, "lp_readaheadpagesize").getValue());
		assertEquals("mobile", preference(settings, "lp_savemedia").getValue());
		assertTrue(preference(settings, "lp_savemedia").getSummary().toString().startsWith("可用空间:"));
	}

	@Test
	public void aNewReadAheadCountBecomesTheReaders() throws Exception {
		assertTrue(choose(preference(settings(), "lp_readaheadpagesize"), "1"));
		assertEquals(1, Config.readAheadPageSize);

		Activity reader = ReaderTest.fromComicScreen();
		ReaderTest.showsPage(reader, ReaderTest.V101_P1);
		MyPageView ahead = (MyPageView) view(reader, R.id.mpv_ReadAheadRight);
		Host.until(() -> (int) ReflectionHelpers.getField(ahead, "mTotalPage") == 1);
		Thread.sleep(500);
		Host.until(() -> true);
		assertEquals(1, (int) ReflectionHelpers.getField(ahead, "mTotalPage"));
	}

	@Test
	public void sdCardIsRefusedWithoutACardAndThenDecidesWhereDownloadsGo() throws Exception {
		ListPreference media = preference(settings(), "lp_savemedia");
		assertFalse(choose(media, "sdcard"));
		assertEquals("检测不到SD卡", ShadowToast.getTextOfLatestToast());
		assertEquals("mobile", media.getValue());

		mountCard();
		assertTrue(choose(media, "sdcard"));
		downloadGoesToTheCard();
	}

	@Test
	public void bothChoicesAreReadBackAtStartAndAMissingCardIsTold() throws Exception {
		mountCard();
		PreferenceActivity settings = settings();
		assertTrue(choose(preference(settings, "lp_readaheadpagesize"), "5"));
		assertTrue(choose(preference(settings, "lp_savemedia"), "sdcard"));

		Host.restartProcess();
		assertEquals(5, Config.readAheadPageSize);
		PreferenceActivity again = settings();
		assertEquals("5", preference(again, "lp_readaheadpagesize").getValue());
		assertEquals("sdcard", preference(again, "lp_savemedia").getValue());
		downloadGoesToTheCard();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Host.restartProcess();
		assertEquals("未检测到SD卡 ，请进入设置更改[下载保存路径]为 [手机存储]，否则下载功能将不可用。",
				ShadowToast.getTextOfLatestToast());
	}

	static void mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
				Uri.fromFile(Environment.getExternalStorageDirectory())));
		Host.until(() -> Config.isHaveSDCard);
	}

	static void downloadGoesToTheCard() throws Exception {
		View_LocalVolume downloads = DownloadTest.downloadsWith(0);
		DownloadTest.row(downloads, 0).findViewById(R.id.ll_Start).performClick();
		Host.until(() -> downloads.arrLocalVolume.get(0).downStatus == 3);
		assertTrue(new File(Config.sdCardDownPath + "/284/101/3.png").exists());
		assertFalse(new File(Config.mobileDownPath + "/284/101").exists());
	}
}
