package cn.quaberel.singlecomiconline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.quaberel.singlecomiconline.dal.DALMark;
import cn.quaberel.singlecomiconline.ui.Activity_Preview;
import cn.quaberel.singlecomiconline.ui.View_LocalVolume;
import cn.quaberel.singlecomiconline.ui.View_Mark;
import cn.quaberel.singlecomiconline.ui.View_VolumeList;
import cn.quaberel.singlecomiconline.util.Config;
import cn.quaberel.singlecomiconline.util.MyImageView;
import cn.quaberel.singlecomiconline.util.MyPageView;
import cn.quaberel.singlecomiconline284.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ReaderTest extends RunningApp {
	static final int V101_P1 = 0xEF9A9A, V101_P2 = 0xF48FB1, V101_P3 = 0xCE93D8, V102_P1 = 0x90CAF9, V103_P3 = 0xBCAAA4;

	/** The comic screen's 开始阅读 / 继续阅读. */
	static Activity_Preview fromComicScreen() {
		Activity c = Host.launch();
		view(c, R.id.btn_Preview).performClick();
		return (Activity_Preview) Host.startedActivity();
	}

	/** The colour of the page the reader shows, or -1 while it shows none. */
	static int shown(Activity reader) {
		LinearLayout pic = view(reader, R.id.ll_Pic);
		if (pic.getVisibility() != View.VISIBLE || !(pic.getChildAt(0) instanceof MyImageView)
				|| !(((MyImageView) pic.getChildAt(0)).getDrawable() instanceof BitmapDrawable)) {
			return -1;
		}
		return ((BitmapDrawable) ((MyImageView) pic.getChildAt(0)).getDrawable()).getBitmap().getPixel(5, 5) & 0xFFFFFF;
	}

	static void showsPage(Activity reader, int colour) {
		Host.until(() -> shown(reader) == colour);
	}

	/** A finger's tap on the page at x (left third, centre, right third of the screen). */
	static void tap(Activity reader, float x) {
		MyImageView page = (MyImageView) ((LinearLayout) view(reader, R.id.ll_Pic)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	static float left() {
		return Config.screenWidth / 6f;
	}

	static float centre() {
		return Config.screenWidth / 2f;
	}

	static float right() {
		return Config.screenWidth * 5 / 6f;
	}

	static String text(Activity activity, int id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	static void jump(Activity reader, int page) {
		SeekBar bar = view(reader, R.id.sb_JumpPage);
		bar.setProgress(page - 1);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void readsOnlineTurningPagesAndTogglingMenus() {
		Activity_Preview reader = fromComicScreen();
		showsPage(reader, V101_P1);
		assertEquals("wifi 1 / 3", text(reader, R.id.tv_TopInfo_Page));
		assertTrue(new File(reader.getCacheDir(), "101.json").length() > 0);

		tap(reader, right());
		showsPage(reader, V101_P2);
		tap(reader, left());
		showsPage(reader, V101_P1);

		assertEquals(View.VISIBLE, view(reader, R.id.ll_TopMenu).getVisibility());
		tap(reader, centre());
		assertEquals(View.GONE, view(reader, R.id.ll_TopMenu).getVisibility());
		assertEquals(View.VISIBLE, view(reader, R.id.ll_TopInfo).getVisibility());
		tap(reader, centre());
		assertEquals(View.VISIBLE, view(reader, R.id.rl_FooterMenu).getVisibility());
	}

	/** Waits until the reader has read the given number of pages ahead. */
	static void readAhead(Activity reader, int pages) {
		MyPageView ahead = view(reader, R.id.mpv_ReadAheadRight);
		Host.until(() -> (int) ReflectionHelpers.getField(ahead, "mTotalPage") == pages);
	}

	/** Jumps to a page already read ahead, and goes on after the loader has idled a while. */
	@Test
	public void seekBarJumpsAndTheLastPageGoesOnToTheNextVolume() throws Exception {
		Activity_Preview reader = fromComicScreen();
		showsPage(reader, V101_P1);
		readAhead(reader, 2);
		jump(reader, 3);
		showsPage(reader, V101_P3);
		assertEquals("3 / 3", text(reader, R.id.tv_JumpPage_Page));

		Thread.sleep(2000);
		tap(reader, right());
		showsPage(reader, V102_P1);
		assertEquals("第2卷 雾中灯塔", text(reader, R.id.tv_TopInfo_Title));
	}

	@Test
	public void readsOnAMobileNetworkThatGivesNoExtraInfo() {
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf(Host.connectivity()).setActiveNetworkInfo(mobile);
		showsPage(fromComicScreen(), V101_P1);
	}

	/** Page 2 of five fails to load: jumps still go where they should, from it and past it. */
	@Test
	public void aPageThatFailsToLoadStopsNoJump() throws Exception {
		File pages = new File(data, "pages");
		Files.copy(new File(pages, "102/1.png").toPath(), new File(pages, "101/4.png").toPath());
		Files.copy(new File(pages, "103/3.png").toPath(), new File(pages, "101/5.png").toPath());
		Files.write(new File(data, "comic.properties").toPath(),
				"volume.101.files=1.png,gone.png,3.png,4.png,5.png\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		Activity_Preview reader = fromComicScreen();
		showsPage(reader, V101_P1);
		readAhead(reader, 3);
		jump(reader, 4);
		showsPage(reader, V102_P1);
		tap(reader, right());
		showsPage(reader, V103_P3);

		jump(reader, 2);
		Host.until(() -> view(reader, R.id.tv_Message) != null && "读取图片错误".equals(text(reader, R.id.tv_Message)));
		jump(reader, 3);
		showsPage(reader, V101_P3);
	}

	@Test
	public void theLastVolumeSaysSo() {
		Bundle b = new Bundle();
		b.putInt("comicid", 284);
		b.putInt("volumeid", 103);
		b.putInt("page", 3);
		Activity reader = Robolectric.buildActivity(Activity_Preview.class,
				new Intent(Host.app(), Activity_Preview.class).putExtras(b)).setup().get();
		showsPage(reader, V103_P3);
		tap(reader, right());
		assertEquals("已经是最后一卷", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void displaySettingsApplyAndAreKept() {
		Activity_Preview reader = fromComicScreen();
		showsPage(reader, V101_P1);
		view(reader, R.id.ll_Brightness).performClick();
		assertEquals(View.VISIBLE, view(reader, R.id.ll_Brightness_Close).getVisibility());
		((SeekBar) view(reader, R.id.sb_Brightness)).setProgress(2);
		assertEquals(0.3f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		view(reader, R.id.ll_Brightness_Black).performClick();
		assertTrue(view(reader, R.id.ll_Brightness_Black).isSelected());
		view(reader, R.id.ll_Orientation_Landscape).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
		view(reader, R.id.ll_Zoom_Original).performClick();
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, view(reader, R.id.ll_Brightness_Close).getVisibility());

		Host.restartProcess();
		Activity_Preview again = fromComicScreen();
		assertEquals(0.3f, again.getWindow().getAttributes().screenBrightness, 0.001f);
		assertTrue(view(again, R.id.ll_Brightness_Black).isSelected());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, again.getRequestedOrientation());
		assertTrue(view(again, R.id.ll_Zoom_Original).isSelected());
	}

	@Test
	public void bookmarkIsAddedOnceThenUpdated() {
		Activity_Preview reader = fromComicScreen();
		showsPage(reader, V101_P1);
		view(reader, R.id.ll_AddMark).performClick();
		assertEquals("已添加", ShadowToast.getTextOfLatestToast());
		view(reader, R.id.ll_AddMark).performClick();
		assertEquals("已存在", ShadowToast.getTextOfLatestToast());
		DALMark marks = new DALMark(Host.app(), Config.db);
		assertEquals(1, marks.getCount());
		assertEquals("第1卷 港口的海图", marks.getModel(101, 1).volumeTitle);
	}

	@Test
	public void bookmarkAndVolumeButtonsOpenTheirPopups() {
		Activity_Preview reader = fromComicScreen();
		showsPage(reader, V101_P1);
		view(reader, R.id.ll_MarkList).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Host.child(reader, View_Mark.class.getName()) instanceof View_Mark);
		view(reader, R.id.ll_VolumeList).performClick();
		assertNotNull(Host.child(reader, View_VolumeList.class.getName()));
	}

	@Test
	public void leavingKeepsThePositionAndTheComicScreenResumesThere() throws Exception {
		Activity_Preview reader = fromComicScreen();
		showsPage(reader, V101_P1);
		tap(reader, right());
		showsPage(reader, V101_P2);
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(reader.isFinishing());
		Host.destroy(false);
		Host.until(() -> lines(new File(data, "clicks.tsv")) == 2);
		assertTrue(Files.readString(new File(data, "clicks.tsv").toPath()).endsWith("\t2\tonline\n"));

		Activity_Preview resumed = fromComicScreen();
		showsPage(resumed, V101_P2);
	}

	static long lines(File file) {
		try {
			return Files.readAllLines(file.toPath()).size();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aDownloadedVolumeReadsOfflineAndAMissingOneSaysSo() throws Exception {
		View_LocalVolume downloads = DownloadTest.downloadsWith(0);
		DownloadTest.row(downloads, 0).findViewById(R.id.ll_Start).performClick();
		Host.until(() -> downloads.arrLocalVolume.get(0).downStatus == 3);
		server.stop();
		Host.noNetwork();

		android.widget.ListView list = view(downloads, R.id.lv_VolumeList);
		list.performItemClick(DownloadTest.row(downloads, 0), 2, 0);
		Activity reader = Host.startedActivity();
		showsPage(reader, V101_P1);
		assertEquals("本地 1 / 3", text(reader, R.id.tv_TopInfo_Page));
		view(reader, R.id.ll_VolumeList).performClick();
		assertNotNull(Host.child(reader, View_LocalVolume.class.getName()));

		Bundle b = new Bundle();
		b.putBoolean("islocal", true);
		b.putInt("comicid", 284);
		b.putInt("volumeid", 102);
		b.putInt("page", 1);
		Activity missing = Robolectric.buildActivity(Activity_Preview.class,
				new Intent(Host.app(), Activity_Preview.class).putExtras(b)).setup().get();
		Host.until(() -> view(missing, R.id.tv_Message) != null
				&& "找不到本地卷，请先下载".equals(text(missing, R.id.tv_Message)));
	}
}
