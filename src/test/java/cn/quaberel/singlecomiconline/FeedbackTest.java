/*
 * Checks the view each failed server call leaves, depending on where it shows: a retry view in
 * place of the volume list, a footer in a list being paged, and toasts when posting a comment.
 * failsThenRetries opens the volume list while the network or server is down and reads the message
 * in ll_LoadData. It then runs the repair and clicks retry, and expects the sample's volumes.
 */
package cn.quaberel.singlecomiconline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaberel.singlecomiconline284.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** What every server call shows when it fails, by the container it was given, and the retry. */
public class FeedbackTest extends RunningApp {

	/**
	 * Counts the wrapped adapter's own rows, leaving out the header and footer views that
	 * HeaderViewListAdapter adds.
	 */
	static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private void failsThenRetries(String message, Runnable repair) {
		Activity volumes = Host.child(comicWithTab(1), "volumelist");
		Host.until(() -> view(volumes, R.id.ll_LoadData) != null);
		assertEquals(message, ((TextView) view(volumes, R.id.tv_Message)).getText().toString());

		repair.run();
		view(volumes, R.id.ll_LoadData).performClick();
		Host.until(() -> view(volumes, R.id.lv_VolumeList) != null);
		// The sample server data holds 3 volumes.
		assertEquals(3, rows(view(volumes, R.id.lv_VolumeList)));
	}

	@Test
	public void noNetworkShowsItsViewAndRetryLoads() {
		Host.noNetwork();
		failsThenRetries("没有网络，点击重试", Host::wifi);
	}

	@Test
	public void serverFailureShowsItsViewAndRetryLoads() {
		server.stop();
		failsThenRetries("连接服务器失败，点击重试", () -> {
			try {
				restartServer();
			} catch (Exception e) {
				// restartServer throws checked exceptions, which a Runnable cannot, so they are
				// rethrown as an AssertionError.
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void failureInAListFooterShowsThereAndRetryLoadsThePage() throws Exception {
		// With 40 volumes the list needs more than one page, so scrolling to the end asks the
		// server again.
		volumes(40);
		Activity volumes = Host.child(comicWithTab(1), "volumelist");
		Host.until(() -> view(volumes, R.id.lv_VolumeList) != null);
		server.stop();
		Host.scrollToEnd(view(volumes, R.id.lv_VolumeList));
		// The failed page load shows ll_LoadData in the list's footer, and the rows already loaded
		// stay.
		Host.until(() -> view(volumes, R.id.ll_LoadData) != null);

		restartServer();
		view(volumes, R.id.ll_LoadData).performClick();
		Host.until(() -> rows(view(volumes, R.id.lv_VolumeList)) == 40);
	}

	@Test
	public void dialogModeToasts() {
		Activity comments = Host.child(comicWithTab(3), "commentlist");
		Host.until(() -> view(comments, R.id.btn_Send) != null);
		((EditText) view(comments, R.id.et_Content)).setText("好看");

		server.stop();
		view(comments, R.id.btn_Send).performClick();
		Host.until(() -> "连接服务器失败，请重试".equals(ShadowToast.getTextOfLatestToast()));

		// The same post without a network gives the other toast, so the two failures are told
		// apart.
		Host.noNetwork();
		view(comments, R.id.btn_Send).performClick();
		Host.until(() -> "没有网络，请检查后重试".equals(ShadowToast.getTextOfLatestToast()));
	}
}
