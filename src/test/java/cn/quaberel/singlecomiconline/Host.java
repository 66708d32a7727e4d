/*
 * Static helpers that play the phone under Robolectric for the tests and the start. The shadows
 * are registered by whoever configures the run; the rest are plain calls. until is called after
 * each action, because results that background threads post to the main looper only run when it is
 * idled. Activities started here stay in started until destroy(true) clears them. The one service
 * lives in service until a caller destroys it and sets it to null.
 */
package cn.quaberel.singlecomiconline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Service;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.quaberel.singlecomiconline.util.Config;
import cn.quaberel.singlecomiconline284.R;

import comicserver.ComicServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part of a run under Robolectric, used by the start and the tests: the two shadows
 * that LocalActivityManager needs, broadcasts that carry a copy of their intent, the network, the comic server stand-in as the proxy, and
 * carrying out the activity and service starts that Robolectric only records.
 */
public class Host {

	@Implements(SdkSandboxActivityAuthority.class)
	public static class ShadowSandboxActivityAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Answers false for every intent, so no child start is treated as a sandbox activity.
			return false;
		}
	}

	/** A child activity of an ActivityGroup sees its real parent. */
	@Implements(ActivityGroup.class)
	public static class ShadowChildActivityGroup extends ShadowActivityGroup {
		@RealObject
		Activity realActivity;

		@Override
		@Implementation
		protected Activity getParent() {
			// Returns the Activity's own mParent field, so a child sees the group that runs it.
			return ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	/**
	 * A new app process: Config's static fields back at their first values, then the
	 * Application's start again.
	 */
	public static void restartProcess() {
		// Any field left out here keeps the value an earlier launch gave it.
		Config.volumeListOrderBy = 0;
		Config.markListOrderBy = 0;
		Config.lastVolumeID = 0;
		Config.lastPage = 0;
		Config.lastIsLocal = false;
		Config.saveMedia = "mobile";
		Config.isSaveInSDCard = false;
		Config.readAheadPageSize = 3;
		Config.PreviewMenuStatus = Config.MENU_BIG;
		Config.picZoom = 0;
		Config.screenOrientation = 0;
		Config.screenBrightness = 5;
		Config.Preview_BackgroundColor = R.color.white;
		Config.currentNetWorkType = null;
		Config.lastScale = 0;
		Config.db.close();
		((Config) app()).initAppData();
	}

	/**
	 * A broadcast carries a copy of its intent, as it does when it crosses to the system on a
	 * phone, so that a sender may reuse its Intent object.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ShadowParcellingContextImpl extends ShadowContextImpl {
		@Override
		@Implementation
		protected void sendBroadcast(Intent intent) {
			// Writing the intent to a Parcel and reading it back gives the receiver a new Intent,
			// so later changes by the sender do not reach it; recycle returns the parcel to the
			// pool.
			Parcel parcel = Parcel.obtain();
			intent.writeToParcel(parcel, 0);
			// Rewinds to the start; without this, createFromParcel would read from the end of what
			// was written.
			parcel.setDataPosition(0);
			super.sendBroadcast(Intent.CREATOR.createFromParcel(parcel));
			parcel.recycle();
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ConnectivityManager connectivity() {
		return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static void wifi() {
		// A connected wifi network; mTypeName is set by reflection so that getTypeName answers
		// "WIFI".
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(connectivity()).setActiveNetworkInfo(wifi);
	}

	public static void noNetwork() {
		// A null active network is how no connection looks to the app.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
	}

	/** A copy of the server's sample data, so that a run changes nothing in stubs/. */
	public static File copyOfSampleData(File target) throws IOException {
		// Paths resolve against the working directory, e.g. stubs/data/comic.properties is copied
		// to target/server-data/comic.properties.
		Path from = new File("stubs/data").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk visits a folder before its contents, so each directory exists before
			// files are copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = target.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return target;
	}

	/** Starts the server on a free port and makes it the proxy that every HTTP request takes. */
	public static ComicServer server(File data) throws IOException {
		ComicServer server = new ComicServer(data);
		server.start(0);
		// These system properties send Java's plain http requests to the server whatever host the
		// app names, such as comicapp.example.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.port()));
		return server;
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	public static void until(BooleanSupplier done) {
		// Gives up after 20 s with an AssertionError, so a condition that never holds fails the
		// test.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling comes before the check, so until(() -> true) still runs the looper once.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// The 20 ms sleep lets background threads make progress between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the launcher activity of the manifest, as the phone's home screen does. */
	public static Activity launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(intent);
	}

	/**
	 * Controllers of every activity started here, in start order, for destroy to end.
	 */
	static List<ActivityController<? extends Activity>> started = new ArrayList<>();

	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) {
		try {
			// The class comes from the intent's explicit component; an intent without one throws a
			// NullPointerException here.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start and resume until it is visible.
			started.add(Robolectric.buildActivity(type, intent).setup());
			return started.get(started.size() - 1).get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Ends the activities that finished, as the phone does, or all of them when the app goes. */
	public static void destroy(boolean all) {
		for (ActivityController<? extends Activity> c : started) {
			// An activity already destroyed is skipped, so repeated calls never end one twice.
			if ((all || c.get().isFinishing()) && !c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		if (all) {
			// The list is cleared only when everything goes; finished activities stay listed and
			// are skipped later by isDestroyed.
			started.clear();
		}
	}

	/** Starts the activity the app last asked for, or returns null when it asked for none. */
	public static Activity startedActivity() {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	static ServiceController<? extends Service> service;

	/** Delivers the service starts the app asked for; the service is created once. */
	@SuppressWarnings("unchecked")
	public static Service startedServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// A service built under an earlier test's Application is replaced, because Robolectric
			// gives each test a new one.
			if (service == null || service.get().getApplication() != app()) {
				service = Robolectric.buildService(
						(Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
			}
			// Each queued start is delivered in order, with flags 0 and start id 1.
			service.withIntent(intent).startCommand(0, 1);
		}
		return service == null ? null : service.get();
	}

	/** A child activity that an ActivityGroup runs under the given id. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T child(Activity group, String id) {
		// Looks the child up by the id the group started it under, such as "comic";
		// LocalActivityManager returns null when no child runs under that id.
		return (T) ((ActivityGroup) group).getLocalActivityManager().getActivity(id);
	}

	/** Lays the window out, so that lists know which rows show. */
	public static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView().getRootView();
		// A fixed 480 by 800 window, measured exactly and then laid out at the origin.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
	}

	/** Flings a list to its end, as a finger does. */
	public static void scrollToEnd(ListView list) {
		// Selecting the last row moves the list there, and the layout then brings those rows into
		// view.
		list.setSelection(list.getCount() - 1);
		layout((Activity) list.getContext());
		// The list's scroll listener is fetched by reflection and told the scroll went idle, as
		// happens when a fling ends; the paging tests rely on this to load more.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
