/*
 * Tests the bookmark popup opened from the comic screen's 书签 button. It covers the empty list, a
 * sort that survives a restarted process, opening the reader at a marked page, deleting by long
 * press, and closing with back. mark() inserts a bookmark for comic 284 through DALMark into
 * Config.db, so the rows are already stored before the popup reads them or reloads.
 */
package cn.quaberel.singlecomiconline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaberel.singlecomiconline.dal.DALMark;
import cn.quaberel.singlecomiconline.model.Mark;
import cn.quaberel.singlecomiconline.ui.View_Mark;
import cn.quaberel.singlecomiconline.util.Config;
import cn.quaberel.singlecomiconline284.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MarkTest extends RunningApp {

	static void mark(int volumeId, String volumeTitle, int page) {
		Mark m = new Mark();
		m.comicId = 284;
		m.comicTitle = "星海旅人";
		m.volumeId = volumeId;
		m.volumeTitle = volumeTitle;
		m.page = page;
		new DALMark(Host.app(), Config.db).insert(m);
	}

	/** The comic screen's 书签 popup. */
	static View_Mark popup() {
		Activity comic = Host.launch();
		view(comic, R.id.btn_MarkList).performClick();
		// The popup's content is a child activity run under View_Mark's class name.
		return Host.child(comic, View_Mark.class.getName());
	}

	static ListView list(View_Mark marks) {
		return view(marks, R.id.lv_MarkList);
	}

	static String row(View_Mark marks, int index) {
		return ((TextView) VolumeListTest.row(list(marks), index).findViewById(R.id.tv_VolumeTitle)).getText().toString();
	}

	@Test
	public void listsSortsAndReloads() {
		View_Mark empty = popup();
		// With no marks, position 0 is the title row and position 1 the 暂无 row.
		assertEquals("暂无", ((TextView) list(empty).getAdapter().getView(1, null, list(empty))).getText().toString());

		mark(101, "第1卷", 2);
		mark(102, "第2卷", 1);
		// Reload picks up the two marks inserted after the popup opened.
		view(empty, R.id.ll_Reload).performClick();
		assertEquals(2, FeedbackTest.rows(list(empty)));
		// Rows read "volume title - 第page页", and in the first order the mark on volume 101 leads.
		assertEquals("第1卷 - 第2页", row(empty, 0));

		// ll_Sort turns the order round, so the mark on volume 102 leads.
		view(empty, R.id.ll_Sort).performClick();
		assertEquals("第2卷 - 第1页", row(empty, 0));
		// restartProcess sets Config.markListOrderBy back to 0, so the order has to be restored
		// from storage to come through the restart.
		Host.restartProcess();
		assertEquals("第2卷 - 第1页", row(popup(), 0));
	}

	@Test
	public void tapOpensTheReaderAtTheMarkedPage() {
		mark(101, "第1卷 港口的海图", 2);
		View_Mark marks = popup();
		// Position 1 is the first mark row, after the title row.
		list(marks).performItemClick(VolumeListTest.row(list(marks), 0), 1, 0);
		ReaderTest.showsPage(Host.startedActivity(), ReaderTest.V101_P2);
	}

	@Test
	public void longPressDeletes() {
		mark(101, "第1卷", 2);
		mark(102, "第2卷", 1);
		View_Mark marks = popup();
		// Waits until the list has more than one child view before long-pressing one.
		Host.until(() -> list(marks).getChildCount() > 1);
		// Child 1 is the mark on volume 101, and item 0 of its menu deletes it.
		list(marks).getChildAt(1).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, FeedbackTest.rows(list(marks)));
		assertNull(new DALMark(Host.app(), Config.db).getModel(101, 2));
	}

	@Test
	public void longPressOnTheTitleOrTheEmptyRowOffersNothing() {
		View_Mark marks = popup();
		Host.until(() -> list(marks).getChildCount() > 1);
		// With no marks, child 0 is the title row and child 1 the 暂无 row.
		list(marks).getChildAt(0).performLongClick();
		list(marks).getChildAt(1).performLongClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backClosesThePopup() {
		popup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The back key is sent to the dialog itself, which then stops showing.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
	}
}
