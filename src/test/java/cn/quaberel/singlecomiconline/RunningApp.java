package cn.quaberel.singlecomiconline;

import android.app.Activity;
import android.view.View;

import cn.quaberel.singlecomiconline.ui.Activity_Comic;
import cn.quaberel.singlecomiconline.util.Config;

import comicserver.ComicServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test: a new app process on a phone with wifi, and the comic server on a copy of its data. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	protected File data;
	protected ComicServer server;

	@Before
	public void phone() throws Exception {
		Host.restartProcess();
		data = Host.copyOfSampleData(temp.newFolder("server"));
		server = Host.server(data);
		Host.wifi();
	}

	@After
	public void endApp() {
		Host.destroy(true);
		Config.db.close();
		server.stop();
	}

	/** Stops the server and starts it again on the same port and data. */
	protected void restartServer() throws Exception {
		int port = server.port();
		server.stop();
		server = new ComicServer(data);
		server.start(port);
	}

	/** Gives the server's comic n volumes of one page each, ids 1 to n. */
	protected void volumes(int n) throws Exception {
		StringBuilder ids = new StringBuilder();
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i <= n; i++) {
			ids.append(i == 1 ? "" : ",").append(i);
			lines.append("volume.").append(i).append(".title=Vol ").append(i).append("\n");
			lines.append("volume.").append(i).append(".files=1.png\n");
		}
		Files.write(new File(data, "comic.properties").toPath(), ("volumes=" + ids + "\n" + lines).getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
	}

	/** The comic screen with one of its tabs chosen: 0 intro, 1 volumes, 2 downloads, 3 comments. */
	protected static Activity_Comic comicWithTab(int position) {
		Activity_Comic comic = (Activity_Comic) Host.launch();
		comic.myTab.arrSmallLL.get(position).performClick();
		return comic;
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T view(Activity activity, int id) {
		return (T) activity.getWindow().getDecorView().findViewById(id);
	}
}
