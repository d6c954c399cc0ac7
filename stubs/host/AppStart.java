import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;
import com.welroza.mas.gallery.AppConfig;
import com.welroza.mas.gallery.R;

import java.net.URL;
import java.nio.file.Paths;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the app's host, Android, which is not rebuilt: under Robolectric it starts the clip
 * API replacement (stubs/server) where AppConfig.apiUrl points, launches the launcher activity of
 * the manifest, lets the category reply arrive and prints what the home screen then shows. It
 * asserts nothing and is not part of the test run; from the project root:
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		HttpServer server = ClipApiServer.start(new URL(AppConfig.apiUrl).getPort(), Paths.get("stubs/server"));
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			Activity home = Robolectric.buildActivity(launcher, launch).setup().get();

			// Waits, 20 s at most, for the reply and the newest clips' pictures.
			View loading = home.findViewById(R.id.prbLoading);
			LinearLayout newest = home.findViewById(R.id.lnLayoutClipNewest);
			for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
					&& (loading.getVisibility() != View.GONE || picturesShown(newest) < newest.getChildCount());) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}

			GridView grid = home.findViewById(R.id.gridView1);
			System.out.println("Home screen of " + launcher.getSimpleName() + " from " + AppConfig.apiUrl);
			for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
				System.out.println("  category: " + ((JSONObject) grid.getAdapter().getItem(i)).getString("name"));
			}
			System.out.println("  newest clips: " + newest.getChildCount() + ", pictures shown: " + picturesShown(newest));
			LinearLayout ads = home.findViewById(R.id.lnAds);
			boolean banner = home.findViewById(R.id.startAppBanner).getVisibility() == View.VISIBLE;
			System.out.println("  ads: " + (ads.getChildCount() > 0 ? "lnAds holds " + ads.getChildAt(0).getClass().getSimpleName()
					: banner ? "StartApp banner" : "none"));
			System.out.println("  promo web view: " + shadowOf((android.webkit.WebView) home.findViewById(R.id.webView1)).getLastLoadedUrl());
		} finally {
			server.stop(0);
		}
	}

	private static int picturesShown(LinearLayout newest) {
		int shown = 0;
		for (int i = 0; i < newest.getChildCount(); i++) {
			shown += ((ImageView) newest.getChildAt(i).findViewById(R.id.imgNewestItem)).getDrawable() != null ? 1 : 0;
		}
		return shown;
	}
}
