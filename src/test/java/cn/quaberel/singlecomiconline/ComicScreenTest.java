/*
 * Checks the launcher comic screen. It covers what the screen shows from the bundled comic when
 * the server is stopped, and how a server refresh replaces that and is cached in comicinfo.json
 * for the next start. It also checks that a truncated cache falls back to the bundled comic, that
 * a late refresh keeps the chosen tab, that the intro row opens a link, and how the menu and back
 * key behave. Views are read through the view and comicWithTab helpers, and Host.until drives the
 * main looper after each action.
 */
package cn.quaberel.singlecomiconline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.quaberel.singlecomiconline.ui.Activity_Comic;
import cn.quaberel.singlecomiconline.ui.PreferenceActivity_Setting;
import cn.quaberel.singlecomiconline.util.Assets;
import cn.quaberel.singlecomiconline284.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ComicScreenTest extends RunningApp {

	static String text(Activity activity, int id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	/**
	 * Joins the first TextView of each tab cell with single spaces, e.g. "简介 目录(2) 下载(0) 评论(1)".
	 * The counts follow the comic info on screen: 2 volumes from the bundled comic, 3 after the
	 * server's refresh.
	 */
	static String tabs(Activity comic) {
		LinearLayout tabs = view(comic, R.id.ll_MyTabContainer);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			b.append(((TextView) ((LinearLayout) tabs.getChildAt(i)).getChildAt(0)).getText()).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void startShowsTheBundledComicWhenTheServerIsAway() {
		// Stopping the server before the launch makes the refresh fail, so only the bundled comic
		// can be on screen.
		server.stop();
		Activity comic = Host.launch();
		// The condition holds at once, so this is a single idle of the main looper that lets the
		// failed refresh be handled.
		Host.until(() -> true);

		assertTrue(comic instanceof Activity_Comic);
		assertEquals("星海旅人", text(comic, R.id.tv_Title));
		assertEquals("林小舟", text(comic, R.id.tv_Author));
		assertNotNull(((BitmapDrawable) ((ImageView) view(comic, R.id.iv_Pic)).getDrawable()).getBitmap());
		assertEquals("简介 目录(2) 下载(0) 评论(1)", tabs(comic));
		assertEquals("开始阅读", text(comic, R.id.btn_Preview));

		// The 简介 tab's content is the child activity that the screen's LocalActivityManager runs
		// under the id "comic".
		Activity intro = Host.child(comic, "comic");
		assertEquals("地区: 大陆", text(intro, R.id.tv_Area));
		assertEquals("篇幅: 长篇", text(intro, R.id.tv_Space));
		assertEquals("情节: 冒险", text(intro, R.id.tv_Class));
		assertEquals("状态: 连载", text(intro, R.id.tv_State));
		assertEquals("卷数: 2", text(intro, R.id.tv_VolumeCount));
		assertTrue(text(intro, R.id.tv_Content).startsWith("少年阿澄在港口捡到一张会发光的海图"));
		// a failed refresh in CONTAINER_NOTHING mode says nothing
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void refreshFromTheServerIsCachedForTheNextStart() {
		Activity comic = Host.launch();
		// The cache file is written once the server's reply is in, and the extra looper pass then
		// lets the screen show it.
		Host.until(() -> new File(comic.getCacheDir(), "comicinfo.json").exists());
		Host.until(() -> true);
		assertEquals("卷数: 3", text(Host.child(comic, "comic"), R.id.tv_VolumeCount));
		assertEquals("状态: 全本", text(Host.child(comic, "comic"), R.id.tv_State));

		// With the server gone, the second launch can only show 3 volumes by reading the cached
		// reply, so the counts prove the cache was used.
		server.stop();
		Activity again = Host.launch();
		assertEquals("简介 目录(3) 下载(0) 评论(2)", tabs(again));
		assertEquals("卷数: 3", text(Host.child(again, "comic"), R.id.tv_VolumeCount));
	}

	@Test
	public void aCachedReplyCutShortGivesWayToTheBundledComic() throws Exception {
		// A reply cut off in the middle of its JSON must not be shown: the screen starts from the
		// bundled 2-volume comic and later takes the server's 3.
		Files.write(new File(Host.app().getCacheDir(), "comicinfo.json").toPath(),
				"{\"rsp\":\"comicinfo\",\"mess".getBytes(StandardCharsets.UTF_8));
		Activity comic = Host.launch();
		assertEquals("星海旅人", text(comic, R.id.tv_Title));
		assertEquals("简介 目录(2) 下载(0) 评论(1)", tabs(comic));
		Host.until(() -> "卷数: 3".equals(text(Host.child(comic, "comic"), R.id.tv_VolumeCount)));
	}

	@Test
	public void aRefreshArrivingLaterLeavesTheChosenTabShown() {
		// Tab 1 is the volume list; its window must stay the one shown in ll_InfoContainer.
		Activity_Comic comic = comicWithTab(1);
		Activity volumes = Host.child(comic, "volumelist");
		// Calls the screen's HTTP callback directly with the bundled comicinfo.json, as if a reply
		// had arrived after the tab switch.
		comic.resultStringByHttpTask("comicinfo", -3, Assets.getTxt(comic, "comicinfo.json"), null);
		// assertSame requires the very decor view of the volume list to still be the container's
		// first child, so the refresh did not put the intro back.
		assertSame(volumes.getWindow().getDecorView(), ((LinearLayout) view(comic, R.id.ll_InfoContainer)).getChildAt(0));
	}

	@Test
	public void introRowOpensTheLink() {
		Activity intro = Host.child(Host.launch(), "comic");
		ListView more = view(intro, R.id.lv_More);
		// A row view built by the adapter is passed to the click, so the click needs no laid-out
		// list.
		more.performItemClick(more.getAdapter().getView(0, null, more), 0, 0);
		Intent link = shadowOf(intro).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://comicapp.example/jar/comicapp3.0.apk", link.getDataString());

		// a phone without the stock browser opens the link in the browser it has
		shadowOf(Host.app()).checkActivities(true);
		// A made-up browser registers for VIEW of http links, so that with checkActivities on, the
		// link can still resolve to an activity.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(browser, web);
		more.performItemClick(more.getAdapter().getView(0, null, more), 0, 0);
		link = shadowOf(intro).getNextStartedActivity();
		// The second intent names no component, so the phone picks whichever browser is installed.
		assertNull(link.getComponent());
		assertEquals("http://comicapp.example/jar/comicapp3.0.apk", link.getDataString());
	}

	@Test
	public void menuOpensSettingsAndExitOrBackCloses() {
		Activity comic = Host.launch();
		// Menu items are clicked by id: 2 starts PreferenceActivity_Setting, and 3 finishes the
		// screen.
		shadowOf(comic).clickMenuItem(2);
		assertEquals(PreferenceActivity_Setting.class.getName(),
				shadowOf(comic).getNextStartedActivity().getComponent().getClassName());
		shadowOf(comic).clickMenuItem(3);
		assertTrue(comic.isFinishing());

		Activity other = Host.launch();
		// A second screen checks that the back key alone also finishes it.
		other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(other.isFinishing());
	}
}
