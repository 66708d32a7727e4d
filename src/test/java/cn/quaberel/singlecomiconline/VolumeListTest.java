package cn.quaberel.singlecomiconline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaberel.singlecomiconline.dal.DALLocalVolume;
import cn.quaberel.singlecomiconline.model.LocalVolume;
import cn.quaberel.singlecomiconline.ui.Activity_Comic;
import cn.quaberel.singlecomiconline.util.Config;
import cn.quaberel.singlecomiconline284.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class VolumeListTest extends RunningApp {

	static ListView list(Activity volumes) {
		Host.until(() -> view(volumes, R.id.lv_VolumeList) != null);
		return view(volumes, R.id.lv_VolumeList);
	}

	static View row(ListView list, int index) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(index, null, list);
	}

	static String title(ListView list, int index) {
		return ((TextView) row(list, index).findViewById(R.id.tv_Title)).getText().toString();
	}

	/** The comic screen that the volume list tab was last opened on. */
	static Activity_Comic comic;

	static Activity volumes() {
		comic = comicWithTab(1);
		return Host.child(comic, "volumelist");
	}

	static DALLocalVolume downloads() {
		return new DALLocalVolume(Host.app(), Config.db);
	}

	@Test
	public void listsAPageAtATimeAndTheNextOnScrolling() throws Exception {
		volumes(45);
		Activity volumes = volumes();
		ListView list = list(volumes);
		assertEquals(30, FeedbackTest.rows(list));
		assertEquals("Vol 1", title(list, 0));
		assertEquals("当前共有 45 卷", ((TextView) view(volumes, R.id.tv_Content)).getText().toString());

		Host.scrollToEnd(list);
		Host.until(() -> FeedbackTest.rows(list) == 45);
		assertEquals("Vol 45", title(list, 44));
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void sortFlipsTheOrderAndSurvivesARestart() {
		Activity volumes = volumes();
		list(volumes);
		view(volumes, R.id.ll_Sort).performClick();
		Host.until(() -> title(list(volumes), 0).startsWith("第3卷"));

		Host.restartProcess();
		assertTrue(title(list(volumes()), 0).startsWith("第3卷"));
	}

	@Test
	public void tapOpensTheReaderLocalOnlyWhenDownloaded() {
		LocalVolume done = new LocalVolume();
		done.comicId = 284;
		done.volumeId = 102;
		done.downStatus = 3;
		downloads().insert(done);
		Activity volumes = volumes();
		ListView list = list(volumes);

		list.performItemClick(row(list, 0), 2, 0);
		Intent online = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(101, online.getIntExtra("volumeid", 0));
		assertFalse(online.getBooleanExtra("islocal", false));

		list.performItemClick(row(list, 1), 3, 1);
		Intent local = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(102, local.getIntExtra("volumeid", 0));
		assertTrue(local.getBooleanExtra("islocal", false));
	}

	@Test
	public void rowButtonQueuesThatVolumeOnce() {
		ListView list = list(volumes());
		View row = row(list, 0);
		assertTrue(row.findViewById(R.id.ll_Down).isEnabled());
		row.findViewById(R.id.ll_Down).performClick();

		assertEquals(3, downloads().getModel(101).cropFilesCount);
		assertNull(downloads().getModel(102));
		assertFalse(row(list, 0).findViewById(R.id.ll_Down).isEnabled());
	}

	@Test
	public void headerQueuesEveryVolume() {
		ListView list = list(volumes());
		list.performItemClick(((HeaderViewListAdapter) list.getAdapter()).getView(1, null, list), 1, 0);
		Host.until(() -> "已加入下载列表，请手动开始下载".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, downloads().getCount(284, 0));
	}

	@Test
	public void headerAsksFirstForFiftyOrMoreAndThenQueuesAllPages() throws Exception {
		volumes(60);
		ListView list = list(volumes());
		list.performItemClick(((HeaderViewListAdapter) list.getAdapter()).getView(1, null, list), 1, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载所有卷吗？", shadowOf(ask).getMessage().toString());
		assertEquals(0, downloads().getCount(284, -1));

		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until(() -> "已加入下载列表，请手动开始下载".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(60, downloads().getCount(284, 0));
	}
}
