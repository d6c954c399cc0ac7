package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Stand-in for the YouTube Android player, which no registry here serves: the activity that hosts
 * a player view.
 */
public class YouTubeBaseActivity extends Activity {
}
