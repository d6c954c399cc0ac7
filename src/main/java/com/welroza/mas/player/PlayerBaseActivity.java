package com.welroza.mas.player;

import android.content.Intent;
import android.widget.Toast;

import com.welroza.mas.gallery.AppConfig;
import com.welroza.mas.gallery.R;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * Base for player screens. A failed player start either opens the player library's recovery dialog
 * with request code 1 or, when the error cannot be fixed by the user, shows a toast. Subclasses
 * supply the provider used for the retry.
 */
public abstract class PlayerBaseActivity extends YouTubeBaseActivity implements
		YouTubePlayer.OnInitializedListener {
	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		if (errorReason.isUserRecoverableError()) {
			// User can recover. Start recovery flow.
			errorReason.getErrorDialog(this, 1).show();
		} else {
			// Device or App cannot recover.
			String errorMessage = String.format(
					getString(R.string.error_player), errorReason.toString());
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 matches the request code given to getErrorDialog above. resultCode is not
		// checked, so the player is reinitialized whenever that dialog returns.
		if (requestCode == 1) {
			// Get the provider from derived class and attempt to
			// reinitialize the player.
			getProvider()
					.initialize(AppConfig.developerKey,
							this);
		}
	}

	/**
	 * Allows implementers to return the player provider to use when retrying
	 * initialization.
	 * 
	 * @return The player provider to use when retrying initialization.
	 */
	protected abstract YouTubePlayer.Provider getProvider();
}
