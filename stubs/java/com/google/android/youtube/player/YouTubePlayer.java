package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android player: a player, its provider and the start callbacks.
 */
public interface YouTubePlayer {
	void loadVideo(String videoId);

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}
}
