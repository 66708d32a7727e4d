/*
 * Tests the comments tab (tab 3) against the server's comments.tsv: paging newest first, posting,
 * and refusing an empty post. comments() opens the tab and waits for its send button. content()
 * reads a row's text through VolumeListTest's row helper. The assertions on the file show what
 * reached the server.
 */
package cn.quaberel.singlecomiconline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaberel.singlecomiconline284.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CommentTest extends RunningApp {

	static Activity comments() {
		Activity comments = Host.child(comicWithTab(3), "commentlist");
		// btn_Send exists only once the child has built its content, so the tests act only after
		// that.
		Host.until(() -> view(comments, R.id.btn_Send) != null);
		return comments;
	}

	static String content(ListView list, int index) {
		return ((TextView) VolumeListTest.row(list, index).findViewById(R.id.tv_Content)).getText().toString();
	}

	@Test
	public void listsNewestFirstAPageAtATime() throws Exception {
		StringBuilder more = new StringBuilder();
		// Appends comments 3 to 37 as tab-separated lines after the sample's two comments, so the
		// server holds 37 in all.
		for (int i = 3; i <= 37; i++) {
			more.append(i).append("\tu\t2011-07-01 10:00:00\tcomment ").append(i).append('\n');
		}
		Files.write(new File(data, "comments.tsv").toPath(), more.toString().getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		ListView list = view(comments(), R.id.lv_CommentList);
		// The first page holds 30 rows, newest first, so comment 37 leads.
		assertEquals(30, FeedbackTest.rows(list));
		assertEquals("comment 37", content(list, 0));

		Host.scrollToEnd(list);
		// Scrolling to the end loads the next page: 30 + 7 = 37 rows, the last being the oldest
		// comment from the sample.
		Host.until(() -> FeedbackTest.rows(list) == 37);
		assertEquals("画风很干净，期待下一卷。", content(list, 36));
	}

	@Test
	public void aPostGoesOnTopAndTheServerKeepsIt() throws Exception {
		Activity comments = comments();
		((EditText) view(comments, R.id.et_Content)).setText("海图的秘密是什么？");
		view(comments, R.id.btn_Send).performClick();
		ListView list = view(comments, R.id.lv_CommentList);
		// The sample's two comments plus the post make 3 rows, with the new one on top; the box is
		// then emptied.
		Host.until(() -> FeedbackTest.rows(list) == 3);
		assertEquals("海图的秘密是什么？", content(list, 0));
		assertEquals("", ((EditText) view(comments, R.id.et_Content)).getText().toString());
		// The server appended the post as a new tab-separated line ending in its text.
		assertTrue(Files.readString(new File(data, "comments.tsv").toPath()).contains("\t海图的秘密是什么？\n"));
	}

	@Test
	public void anEmptyPostIsRefused() throws Exception {
		Activity comments = comments();
		view(comments, R.id.btn_Send).performClick();
		Host.until(() -> true);
		assertEquals("请填写评论内容.", ShadowToast.getTextOfLatestToast());
		// The file still has only the sample's two lines, so the refused post never reached the
		// server.
		assertEquals(2, Files.readAllLines(new File(data, "comments.tsv").toPath()).size());
	}
}
