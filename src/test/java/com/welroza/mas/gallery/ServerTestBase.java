package com.welroza.mas.gallery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test against its own copy of the clip API replacement (stubs/server) on a free port,
 * with AppConfig as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected Application app;
	protected HttpServer server;
	protected String base;

	@Before
	public void startServer() throws Exception {
		Path data = folder.getRoot().toPath();
		for (String name : new String[] { "clips.txt", "settings.properties" }) {
			Files.copy(Paths.get("stubs/server", name), data.resolve(name));
		}
		server = (HttpServer) Class.forName("ClipApiServer").getMethod("start", int.class, Path.class).invoke(null, 0, data);
		base = "http://localhost:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();

		AppConfig.apiUrl = base + "/api?app=gallery";
		AppConfig.density = 0.0f;
		AppConfig.deviceId = null;
		AppConfig.imageLoader = null;
		AppConfig.clipThumbHeight = AppConfig.thumbSize = AppConfig.clipThumbWidth = 0;
		AppConfig.clipListType = "clip-list";
		AppConfig.categoryName = "";
		AppConfig.adNetwork = AppConfig.developerKey = AppConfig.adsUrl = AppConfig.moreAppUrl = AppConfig.voteUrl = null;
		AppConfig.adUnitIdBanner = "";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Sets one server setting, or removes it when value is null. */
	protected void setting(String key, String value) throws Exception {
		Path file = folder.getRoot().toPath().resolve("settings.properties");
		Properties settings = new Properties();
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			settings.load(reader);
		}
		if (value == null) {
			settings.remove(key);
		} else {
			settings.setProperty(key, value);
		}
		try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
			settings.store(writer, null);
		}
	}

	protected static void waitFor(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until the screen's request is answered: its progress bar is hidden again. */
	protected static <T extends Activity> T loaded(T activity) {
		View loading = activity.findViewById(R.id.prbLoading);
		waitFor(() -> loading.getVisibility() == View.GONE);
		return activity;
	}

	/** AsyncTask.execute runs tasks one after another, so this waits for every task started before. */
	protected static void drainTasks() {
		AtomicBoolean done = new AtomicBoolean();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				done.set(true);
			}
		}.execute();
		waitFor(done::get);
	}

	protected MClipActivity startHome() {
		return loaded(Robolectric.buildActivity(MClipActivity.class).setup().get());
	}
}
