/*
 * Tests the downloads tab (tab 2) together with Service_DownloadComic. It covers queuing volumes
 * from the volume list, downloading each volume's pages into a folder under the download path,
 * starting and stopping one volume or all of them, errors, and deleting. downloadsWith queues
 * rows, opens the tab and delivers the service starts through Host.startedServices.
 * downloadingSlowly raises Config.delaultDownWaitMillisecond so a download lasts long enough to
 * act on it, and endDownloads destroys the service after each test. The tests read downStatus as 0
 * stopped, 1 downloading, 2 waiting, 3 done and 4 error.
 */
package cn.quaberel.singlecomiconline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaberel.singlecomiconline.core.ActivityGroup_Base;
import cn.quaberel.singlecomiconline.dal.DALMark;
import cn.quaberel.singlecomiconline.model.LocalVolume;
import cn.quaberel.singlecomiconline.model.Mark;
import cn.quaberel.singlecomiconline.ui.View_LocalVolume;
import cn.quaberel.singlecomiconline.util.Config;
import cn.quaberel.singlecomiconline.util.Service_DownloadComic;
import cn.quaberel.singlecomiconline284.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends RunningApp {

	/** Queues volumes as the volume list's row buttons do, then opens the downloads tab. */
	static View_LocalVolume downloadsWith(int... rows) throws Exception {
		// Row indexes follow the volumes in order, so row 0 is volume 101 and row 3 is volume 104.
		ListView volumes = VolumeListTest.list(VolumeListTest.volumes());
		for (int row : rows) {
			VolumeListTest.row(volumes, row).findViewById(R.id.ll_Down).performClick();
		}
		// Tab cell 2 is 下载; clicking it shows the "localvolumelist" child.
		VolumeListTest.comic.myTab.arrSmallLL.get(2).performClick();
		View_LocalVolume downloads = Host.child(VolumeListTest.comic, "localvolumelist");
		Host.until(() -> ((ListView) view(downloads, R.id.lv_VolumeList)).getAdapter() != null);
		// Delivers the service starts that the queued rows asked for; a null result would mean no
		// start was asked for.
		assertNotNull(Host.startedServices());
		return downloads;
	}

	static View row(View_LocalVolume downloads, int index) {
		return VolumeListTest.row(view(downloads, R.id.lv_VolumeList), index);
	}

	static File folder(int volumeId) {
		// Each volume gets its own folder under the download path and comic 284, e.g. volume 101
		// in .../284/101; which path is used depends on Config.isSaveInSDCard.
		return new File(ActivityGroup_Base.getDownPath(Config.isSaveInSDCard) + "/284/" + volumeId);
	}

	/** Whether a volume's download thread is running. */
	static boolean downloading() {
		// Looks for any live thread in the JVM whose class is named DownloadThread.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getSimpleName().equals("DownloadThread"));
	}

	/** Ends what is still downloading, so that nothing of this test reaches the next one. */
	@After
	public void endDownloads() throws Exception {
		// Puts delaultDownWaitMillisecond back to 10, undoing the 300 that the slow tests set.
		Config.delaultDownWaitMillisecond = 10;
		if (Host.service != null) {
			Host.service.destroy();
			Host.service = null;
		}
		// Gives running threads half a second to see the service gone, then runs what they posted
		// to the main looper.
		Thread.sleep(500);
		Host.until(() -> true);
	}

	@Test
	public void downloadsAVolumeAndOpensItOffline() throws Exception {
		View_LocalVolume downloads = downloadsWith(0);
		assertEquals("下载中: 1", ((TextView) view(downloads, R.id.tv_DowningCount)).getText().toString());
		assertEquals("已完成: 0", ((TextView) view(downloads, R.id.tv_OverDownCount)).getText().toString());

		row(downloads, 0).findViewById(R.id.ll_Start).performClick();
		// Status 3 marks the volume done, and progress 3 matches its three pages, 1.png to 3.png.
		Host.until(() -> downloads.arrLocalVolume.get(0).downStatus == 3);
		LocalVolume stored = VolumeListTest.downloads().getModel(101);
		assertEquals(3, stored.progress);
		assertEquals(3, stored.downStatus);
		// Each page and the volume's 101.json must exist and be non-empty; the file name is passed
		// as the failure message.
		for (String name : new String[] { "1.png", "2.png", "3.png", "101.json" }) {
			assertTrue(name, new File(folder(101), name).length() > 0);
		}
		assertEquals(View.VISIBLE, row(downloads, 0).findViewById(R.id.tv_Over).getVisibility());

		ListView list = view(downloads, R.id.lv_VolumeList);
		// Position 2 is volume 101, because the first positions are the title rows, as the
		// long-press tests show.
		list.performItemClick(row(downloads, 0), 2, 0);
		Intent read = shadowOf(Host.app()).getNextStartedActivity();
		assertTrue(read.getBooleanExtra("islocal", false));
		assertEquals(101, read.getIntExtra("volumeid", 0));
	}

	@Test
	public void startAllRunsTwoAtOnceAndStopAllHalts() throws Exception {
		// A 300 ms wait keeps the downloads running long enough to see two at once.
		Config.delaultDownWaitMillisecond = 300;
		View_LocalVolume downloads = downloadsWith(0, 1, 2);
		view(downloads, R.id.ll_StartAll).performClick();
		// Start-all sends exactly one broadcast to the service with cmd 0, not one per volume.
		assertEquals(1, shadowOf(Host.app()).getBroadcastIntents().stream()
				.filter(i -> Service_DownloadComic.class.getName().equals(i.getAction()) && i.getIntExtra("cmd", -1) == 0).count());
		// Of three queued volumes, two run at status 1 and the third waits at status 2.
		Host.until(() -> downloads.arrLocalVolume.stream().filter(v -> v.downStatus == 1).count() == 2);
		assertEquals(1, downloads.arrLocalVolume.stream().filter(v -> v.downStatus == 2).count());

		view(downloads, R.id.ll_StopAll).performClick();
		Host.until(() -> true);
		assertTrue(downloads.arrLocalVolume.stream().allMatch(v -> v.downStatus == 0));
		// After 1.5 s, no stopped volume may have started again or reached all 3 pages.
		Thread.sleep(1500);
		Host.until(() -> true);
		assertTrue(downloads.arrLocalVolume.stream().allMatch(v -> v.downStatus == 0));
		for (int id = 101; id <= 103; id++) {
			assertTrue(VolumeListTest.downloads().getModel(id).progress < 3);
		}
	}

	/** Volume 101 downloading, slowly enough to act while it runs. */
	static View_LocalVolume downloadingSlowly() throws Exception {
		Config.delaultDownWaitMillisecond = 300;
		View_LocalVolume downloads = downloadsWith(0);
		row(downloads, 0).findViewById(R.id.ll_Start).performClick();
		Host.until(() -> downloads.arrLocalVolume.get(0).downStatus == 1);
		return downloads;
	}

	@Test
	public void rowStopHaltsOneVolume() throws Exception {
		View_LocalVolume downloads = downloadingSlowly();
		// The same row button stops a running volume, and its status drops to 0 at once, before
		// any looper pass.
		row(downloads, 0).findViewById(R.id.ll_Start).performClick();
		assertEquals(0, downloads.arrLocalVolume.get(0).downStatus);
		Host.until(() -> true);
		// Waits through several 300 ms steps to show that the thread did not carry on.
		Thread.sleep(1500);
		Host.until(() -> true);
		assertEquals(0, downloads.arrLocalVolume.get(0).downStatus);
		assertTrue(VolumeListTest.downloads().getModel(101).progress < 3);
	}

	@Test
	public void aPageThatKeepsFailingIsRetriedOnlyUntilTheUserStops() throws Exception {
		// Starts only once no DownloadThread from an earlier test is left.
		Host.until(() -> !downloading());
		// The appended volume.101.files line lists a middle page, gone.png, which keeps failing.
		Files.write(new File(data, "comic.properties").toPath(),
				"volume.101.files=1.png,gone.png,3.png\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		View_LocalVolume downloads = downloadsWith(0);
		row(downloads, 0).findViewById(R.id.ll_Start).performClick();
		// 1.png arriving shows the thread has reached the failing page, and the half second lets
		// it retry.
		Host.until(() -> new File(folder(101), "1.png").exists());
		Thread.sleep(500);
		row(downloads, 0).findViewById(R.id.ll_Start).performClick();
		Host.until(() -> !downloading());
		// Stopping ends the retries, with progress left at 1, the page before gone.png.
		assertEquals(1, VolumeListTest.downloads().getModel(101).progress);
	}

	@Test
	public void aServiceStoppedMidVolumeDoesNotCallItFinished() throws Exception {
		View_LocalVolume downloads = downloadingSlowly();
		// Destroying the service ends the download without a stop from the user.
		Host.service.destroy();
		Host.service = null;
		Host.until(() -> !downloading());
		Host.until(() -> true);
		// The volume keeps status 1 rather than 3, and its progress stays short of 3.
		assertEquals(1, downloads.arrLocalVolume.get(0).downStatus);
		assertTrue(VolumeListTest.downloads().getModel(101).progress < 3);
	}

	@Test
	public void longPressOnTheTitlesOrTheEmptyRowOffersNothing() {
		View_LocalVolume downloads = Host.child(comicWithTab(2), "localvolumelist");
		Host.until(() -> ((ListView) view(downloads, R.id.lv_VolumeList)).getAdapter() != null);
		ListView list = view(downloads, R.id.lv_VolumeList);
		// Laying out the group gives the list child views to long-press.
		Host.layout(downloads.getParent());
		// With nothing queued, children 0 to 2 are only the title rows and the empty row.
		for (int row = 0; row < 3; row++) {
			list.getChildAt(row).performLongClick();
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void deleteRemovesFilesRowAndBookmarks() throws Exception {
		View_LocalVolume downloads = downloadsWith(0);
		row(downloads, 0).findViewById(R.id.ll_Start).performClick();
		Host.until(() -> downloads.arrLocalVolume.get(0).downStatus == 3);
		// A bookmark on page 2 of volume 101, which deleting the volume must remove too.
		Mark mark = new Mark();
		mark.comicId = 284;
		mark.volumeId = 101;
		mark.page = 2;
		new DALMark(Host.app(), Config.db).insert(mark);

		// On a finished volume the row button asks whether to delete, and the positive button
		// confirms.
		row(downloads, 0).findViewById(R.id.ll_Start).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(() -> downloads.arrLocalVolume.isEmpty());
		assertFalse(folder(101).exists());
		assertNull(VolumeListTest.downloads().getModel(101));
		assertNull(new DALMark(Host.app(), Config.db).getModel(101, 2));
	}

	@Test
	public void longPressDeleteIsRefusedWhileDownloading() throws Exception {
		Config.delaultDownWaitMillisecond = 300;
		View_LocalVolume downloads = downloadsWith(0, 1);
		row(downloads, 0).findViewById(R.id.ll_Start).performClick();
		Host.until(() -> downloads.arrLocalVolume.get(0).downStatus == 1);

		ListView list = view(downloads, R.id.lv_VolumeList);
		Host.layout(VolumeListTest.comic);
		// Child 2 is volume 101, which is downloading, and item 0 of its long-press menu is
		// delete, so the app refuses with a toast.
		list.getChildAt(2).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("请先暂停下载", ShadowToast.getTextOfLatestToast());

		// Child 3 is volume 102, queued but not running, so its delete is asked and then
		// confirmed.
		list.getChildAt(3).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(() -> downloads.arrLocalVolume.size() == 1);
		assertNull(VolumeListTest.downloads().getModel(102));
	}

	@Test
	public void aPageNameLeavingTheFolderEndsInErrorAndWritesNothing() throws Exception {
		// Adds a volume 104 whose only page name climbs two folders up, out of its own folder.
		Files.write(new File(data, "comic.properties").toPath(),
				"volumes=101,102,103,104\nvolume.104.title=bad\nvolume.104.files=../../evil.png\n"
						.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		View_LocalVolume downloads = downloadsWith(3);
		row(downloads, 0).findViewById(R.id.ll_Start).performClick();
		// The download ends with status 4 instead of 3.
		Host.until(() -> downloads.arrLocalVolume.get(0).downStatus == 4);
		// Nothing exists at the path the page name points to, and progress stays 0.
		assertFalse(new File(folder(104), "../../evil.png").exists());
		assertEquals(0, VolumeListTest.downloads().getModel(104).progress);
	}
}
