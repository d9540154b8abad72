package com.dorvirex.kshlibinfatica;

import android.app.Activity;
import android.media.AudioManager;
import android.view.WindowManager;

/**
 * Keeps a brightness level (-1 for system auto, otherwise 0 to 30) and a volume level, applies
 * them to the window or the audio stream, and shows the result on the player view.
 */
public class BrightnessVolumeControl {
    private final Activity activity;
    public int currentBrightnessLevel = -1;
    public int currentVolumeLevel = 1;
    public BrightnessVolumeControl(Activity activity) {
        this.activity = activity;
    }
    public float getScreenBrightness() {
        return activity.getWindow().getAttributes().screenBrightness;
    }
    public void setScreenBrightness(float brightnessValue) {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.screenBrightness = brightnessValue;
        activity.getWindow().setAttributes(layoutParams);
    }
    /**
     * Moves the level one step. -1 can be reached only when isIconNeed is true. Without it, a step
     * below 0 or above 30 is ignored and the level stays where it was.
     */
    public void changeBrightness(CustomPlayerView playerView, boolean isIncrease, boolean isIconNeed) {
        // Increment or decrement brightness
        int tempBrightness = isIncrease ? currentBrightnessLevel + 1 : currentBrightnessLevel - 1;
// Check brightness boundaries
        if (isIconNeed && tempBrightness < 0) {
            currentBrightnessLevel = -1; // Auto-brightness mode
        } else {
            // Only update if within valid range
            if (tempBrightness >= 0 && tempBrightness <= 30) {
                currentBrightnessLevel = tempBrightness;
            }
        }
// Update screen brightness based on the current level
        if (currentBrightnessLevel == -1 && isIconNeed) {
            setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        } else {
            // At -1 without isIconNeed the window brightness is left as it is, but the view still
            // shows " -1".
            if (currentBrightnessLevel != -1) {
                setScreenBrightness(levelToBrightness(currentBrightnessLevel));
            }
        }

// Set playerView properties
        playerView.setHighlight(false);

// Update the UI based on the current brightness level
        if (currentBrightnessLevel == -1 && isIconNeed) {
            playerView.setIconBrightnessAuto();
            playerView.setCustomErrorMessage("");
        } else {
            playerView.setIconBrightness();
            playerView.setCustomErrorMessage(" " + currentBrightnessLevel);
        }
    }
    public void adjustVolume(AudioManager audioManager, CustomPlayerView playerView, boolean isIncrease) {
        if (audioManager != null) {
            // Get the maximum and current volume levels
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The level is read again from the stream on every call, so volume changes made
            // elsewhere are picked up and the field's old value is ignored.
            currentVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Calculate the temporary new volume level
            int tempVolume = isIncrease ? currentVolumeLevel + 1 : currentVolumeLevel - 1;

            // Validate volume boundaries
            if (tempVolume < 0) {
                // -1 marks mute: it is stored in the field, but the stream itself is set to 0. A
                // step above maxVolume leaves the current stream volume unchanged.
                currentVolumeLevel = -1; // Handle custom muted state
            } else if (tempVolume <= maxVolume) {
                currentVolumeLevel = tempVolume; // Set to the temporary volume
            }

            // Set the volume level on the audio manager
            if (currentVolumeLevel == -1) {
                // Mute the audio when the volume is set to -1
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolumeLevel, 0);
            }

            // Update PlayerView and UI
            playerView.setHighlight(false);

            // UI updates based on the current volume level
            if (currentVolumeLevel == -1) {
                // Handle the case when the volume is set to -1 (muted)
                playerView.setIconVolumeError(); // Set to an error icon or muted state
                playerView.setCustomErrorMessage(""); // Clear any custom error message
            } else {
                if (currentVolumeLevel < 0) {
                    playerView.setIconVolumeError();
                } else if (currentVolumeLevel < 10) {
                    playerView.setIconVolumeDown();
                } else if (tempVolume <= maxVolume) {
                    playerView.setIconVolumeUp();
                } else {
                    playerView.setIconVolumeUp(); // Max volume reached
                }

                // Display the volume level in custom error message
                playerView.setCustomErrorMessage(" " + currentVolumeLevel);
            }
        }
    }


    /**
     * Level 0 gives 0.064² ≈ 0.0041. Level 30 gives (0.064 + 30 × 0.0312)² = 1.0². Levels above 30
     * would go past the full-brightness value of 1.0.
     */
    public float levelToBrightness(float level) {
        // Linear step per level, squared for a perceptual brightness curve
        double minBrightness = 0.064;
        double increasePerLevel = 0.0312;
        double brightness = minBrightness + level * increasePerLevel;
        return (float) (brightness * brightness);
    }
}
