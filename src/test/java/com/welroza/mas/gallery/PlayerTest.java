/*
 * Robolectric tests of the two player screens: Player for direct video files in a VideoView, and
 * Player2 for embed links through the YouTube player view. Each player starts from an intent with
 * clipUrl and clipId and reports a view to the server. hitsAfterOneMoreView reads the count back
 * by posting one more view report itself.
 */
package com.welroza.mas.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class PlayerTest extends ServerTestBase {
	private Player startPlayer(String clipUrl, String clipId) {
		Intent intent = new Intent(app, Player.class).putExtra("clipUrl", clipUrl).putExtra("clipId", clipId);
		return Robolectric.buildActivity(Player.class, intent).setup().get();
	}

	private Player2 startPlayer2(String clipUrl, String clipId) {
		Intent intent = new Intent(app, Player2.class).putExtra("clipUrl", clipUrl).putExtra("clipId", clipId);
		return Robolectric.buildActivity(Player2.class, intent).setup().get();
	}

	/** Reports one more view itself and answers the clip's hits, the player's report included. */
	private int hitsAfterOneMoreView(String clipId) throws Exception {
		// Draining first lets the player's own report land, so the answer is the stored hits plus
		// 2: for clip 2, 830 becomes 832.
		drainTasks();
		return new JSONObject(NetUtils.postData(AppConfig.apiUrl + "&method=view&clipId=" + clipId, null, null)).getInt("hit");
	}

	@Test
	public void playerReportsTheViewAndStreamsWithProgressUntilPrepared() throws Exception {
		Player player = startPlayer(base + "/video/2.mp4", "2");
		assertEquals(830 + 2, hitsAfterOneMoreView("2"));

		VideoView video = player.findViewById(R.id.vPlayer);
		assertEquals(base + "/video/2.mp4", shadowOf(video).getVideoURIString());
		// The video is started at once on the stream url, before it is prepared.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		shadowOf(Looper.getMainLooper()).idle();
		// A progress dialog shows after the main looper runs, and the prepared callback dismisses
		// it.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		shadowOf(video).getOnPreparedListener().onPrepared(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
		assertFalse(player.isFinishing());
	}

	@Test
	public void cancellingTheProgressOrMissingExtrasClosesThePlayers() {
		Player player = startPlayer(base + "/video/9.mp4", "9");
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling the progress closes the player.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isFinishing());

		// Without extras, neither player stays open.
		assertTrue(Robolectric.buildActivity(Player.class).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(Player2.class).setup().get().isFinishing());
	}

	@Test
	public void player2ReportsTheViewAndPlaysTheYouTubeIdWithDevId() throws Exception {
		// Starting home first fills AppConfig.developerKey from the server settings, which Player2
		// needs.
		startHome();
		Player2 player = startPlayer2("https://www.youtube.com/embed/guitar00008", "8");
		assertEquals(640 + 2, hitsAfterOneMoreView("8"));
		// The played id is the last path segment of the embed link.
		assertEquals("guitar00008", ((TextView) player.findViewById(R.id.youtube_view)).getText().toString());
	}

	@Test
	public void player2FailuresShowTheToastOrTheRecoveryDialog() {
		Player2 player = startPlayer2("https://www.youtube.com/embed/goal0000011", "11");
		YouTubePlayerView view = player.findViewById(R.id.youtube_view);
		// Here initialization fails with DEVELOPER_KEY_INVALID: the error is shown as a toast and
		// no id is played.
		assertEquals(player.getString(R.string.error_player, "DEVELOPER_KEY_INVALID"), ShadowToast.getTextOfLatestToast());
		assertEquals("", view.getText().toString());

		// A recoverable error shows the recovery dialog. Once the key is set, an activity result
		// for request 1 initializes the player again and plays the id.
		player.onInitializationFailure(view, YouTubeInitializationResult.SERVICE_MISSING);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		AppConfig.developerKey = "local-developer-key";
		shadowOf((Activity) player).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertEquals("goal0000011", view.getText().toString());
	}
}
