/*
 * Turns vertical swipes on the player into brightness or volume steps, and clears the level line a
 * moment after the finger lifts. dispatchTouchEvent hands every event to a GestureDetector before
 * the PlayerView sees it. In that detector, onDown resets the gathered distance, and onScroll adds
 * each vertical move and spends it in fixed-size steps, each passed to the BrightnessVolumeControl
 * together with this view. The public icon and highlight methods draw on the player's
 * error-message text view. No step is taken until setBrightnessControl has been called.
 */
package com.dorvirex.kshlibinfatica;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.ui.PlayerView;

/**
 * A PlayerView that turns vertical swipes into brightness steps (left half) and volume steps
 * (right half), and shows the level with its icon in the player's message line.
 */
@UnstableApi
public class CustomPlayerView extends PlayerView {

    /** Swipe distance, in dp, of one brightness or volume step. */
    private static final int STEP_DP = 16;
    /**
     * Time after a lift before the level text and its icon are cleared.
     */
    private static final int HIDE_LEVEL_DELAY_MS = 1500;

    private final AudioManager audioManager;
    private final GestureDetector gestureDetector;
    private BrightnessVolumeControl brightnessControl;
    /**
     * Vertical pixels moved since the last step. The remainder below one step carries over within
     * a gesture and is reset on every touch down.
     */
    private float swipeDistance;

    public CustomPlayerView(@NonNull Context context) {
        this(context, null);
    }

    public CustomPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(@NonNull MotionEvent e) {
                // Returning false lets the down event still reach the PlayerView through
                // super.dispatchTouchEvent.
                swipeDistance = 0;
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent first, @NonNull MotionEvent current, float distanceX, float distanceY) {
                // Moves that are mostly horizontal, or that come before a control is set, are left
                // to the PlayerView. An equal horizontal and vertical distance counts as
                // horizontal.
                if (brightnessControl == null || first == null || Math.abs(distanceY) <= Math.abs(distanceX)) {
                    return false;
                }
                // distanceY is positive while the finger moves up.
                swipeDistance += distanceY;
                // One step in pixels: at density 2.0 it is 32 px.
                float step = STEP_DP * getResources().getDisplayMetrics().density;
                // A fast move can cover several steps in one callback, so each whole step is
                // applied in turn. For example, 70 px at 32 px per step gives two steps and leaves
                // 6 px.
                while (Math.abs(swipeDistance) >= step) {
                    boolean isIncrease = swipeDistance > 0;
                    swipeDistance -= isIncrease ? step : -step;
                    // The side comes from where the swipe began, so a swipe that crosses the
                    // middle keeps changing the same setting.
                    if (first.getX() < getWidth() / 2f) {
                        brightnessControl.changeBrightness(CustomPlayerView.this, isIncrease, true);
                    } else {
                        brightnessControl.adjustVolume(audioManager, CustomPlayerView.this, isIncrease);
                    }
                }
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // An event the detector consumed as a swipe is not passed on to the PlayerView.
        boolean swiped = gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Once the delay has passed after a lift, a null message and icon 0 empty the level
            // line.
            postDelayed(() -> {
                setCustomErrorMessage(null);
                setMessageIcon(0);
            }, HIDE_LEVEL_DELAY_MS);
        }
        return swiped || super.dispatchTouchEvent(event);
    }

    public void setBrightnessControl(BrightnessVolumeControl brightnessControl) {
        this.brightnessControl = brightnessControl;
    }

    /** Shows the level in the accent colour when highlighted, else in white. */
    public void setHighlight(boolean highlight) {
        // If the layout has no such view, the call changes nothing.
        TextView message = findViewById(androidx.media3.ui.R.id.exo_error_message);
        if (message != null) {
            message.setTextColor(highlight ? getResources().getColor(R.color.colorAccent) : Color.WHITE);
        }
    }

    public void setIconBrightness() {
        setMessageIcon(R.drawable.ic_brightness);
    }

    public void setIconBrightnessAuto() {
        setMessageIcon(R.drawable.ic_brightness_auto);
    }

    public void setIconVolumeUp() {
        setMessageIcon(R.drawable.ic_volume_up);
    }

    public void setIconVolumeDown() {
        setMessageIcon(R.drawable.ic_volume_down);
    }

    public void setIconVolumeError() {
        setMessageIcon(R.drawable.ic_volume_off);
    }

    private void setMessageIcon(@DrawableRes int icon) {
        TextView message = findViewById(androidx.media3.ui.R.id.exo_error_message);
        if (message != null) {
            // Puts the icon left of the text; 0 removes it.
            message.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        }
    }
}
