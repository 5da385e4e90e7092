package unnamed;

import javax.microedition.media.Player;

/**
	 * Holds the state of a sound player.
	 */
	final class SoundPlayer {
		boolean stopRequested;
		long lastTime;
		public SoundPlayer() {
		}

		byte[][] clips;
		int currentIndex = -1;
		Player player;
		int repeatCount;
		boolean enabled = true;
		boolean vibrateEnabled = true;
		long startTime;

		/**
		 * Selects the sound to play, if audio is enabled.
		 */
		public final void select(int index) {
			if (enabled) {
				currentIndex = index;
			}
		}

		/**
		 * Stops and closes the current player if it has been flagged.
		 */
		public final void stop() {
			if (stopRequested && player != null) {
				if (player.getState() == Player.STARTED) {
					try {
						player.stop();
					} catch (Throwable e) {
					}
				}
				try {
					player.close();
					Thread.sleep(10);
				} catch (Throwable e) {
				}
				player = null;
				lastTime = 0;
			}
			stopRequested = false;
		}

		/**
		 * Sets whether audio is enabled. If set to false, the current player
		 * is flagged to be stopped.
		 */
		public final void setEnabled(boolean enabled) {
			// Only a change from enabled to disabled marks the player for stop(). Enabling again
			// does not clear that mark.
			if (this.enabled && !enabled) {
				stopRequested = true;
			}
			this.enabled = enabled;
		}

		/**
		 * Initiates a vibration effect if allowed.
		 */
		public final void vibrate() {
			try {
				if (vibrateEnabled) {
					// Vibrates for 750 ms; any failure, such as an unavailable display, is
					// ignored.
					FGApp.instance.display.vibrate(750);
				}
			} catch (Throwable e) {
			}
		}
	}
