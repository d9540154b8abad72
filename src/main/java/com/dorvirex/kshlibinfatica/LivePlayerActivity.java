/*
 * Plays the link passed in the intent's "link" extra in a full-screen media3 ExoPlayer, inside a
 * custom player view that gets brightness and volume control and a resize button. onCreate reads
 * the link, initExo builds the player, track selector, extractors, audio attributes and loudness
 * effect and attaches the listeners, and setMediaSource then loads the link; setMediaSource uses
 * exoPlayer, so initExo must run first. When a stream ends, or on an error while a retry is
 * allowed, a background task asks the Python object from MyApplication's getConsole for a fresh
 * link, writes it into the shared link field and reloads the player. The chosen resize mode is
 * kept in shared preferences across launches.
 */
package com.dorvirex.kshlibinfatica;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.chaquo.python.PyException;
import com.dorvirex.kshlibinfatica.util.BackgroundTask;
import com.dorvirex.kshlibinfatica.util.Constant;

import java.util.Locale;

@UnstableApi
public class LivePlayerActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance. initExo releases the old one before making a new
     * one, and onDestroy releases it with its player.
     */
    public static LoudnessEnhancer loudnessEnhancer;
    /**
     * Raw link text, possibly with a prefix before its first space. setMediaSource strips that
     * prefix and trims it, and the background tasks overwrite it with freshly fetched links.
     */
    String link;
    private ExoPlayer exoPlayer;
    private CustomPlayerView playerView;
    private DefaultTrackSelector trackSelector;
    boolean isTvStarted=false;
    /**
     * While true, the next player error triggers one link refetch. It is cleared once a retry is
     * scheduled and set back to true at each ready state, so a stream that recovers gets a new
     * retry for its next error.
     */
    boolean attemptNbrOne=true;

    @UnstableApi
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.live_player_activity);
        // Immersive sticky mode hides the status and navigation bars, and the layout flags lay
        // content out as if the bars were gone, so the video does not jump when a swipe briefly
        // brings them back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |

                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |

                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN

        );

        // The intent must carry this extra, because setMediaSource calls contains on the link
        // without a null check.
        link = getIntent().getStringExtra("link");
        initExo();
       setMediaSource();
        View resizeButton = findViewById(R.id.exo_resize);
        // Each tap moves the resize mode one step through the cycle in setResize.
        resizeButton.setOnClickListener(view -> setResize());
    }


    @UnstableApi
    private void initExo() {
        // Redirects may switch between http and https, a POST keeps its method across a 302, and
        // every request sends this fixed user agent string.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setKeepPostFor302Redirects(true)
                .setUserAgent("VLC/3.0.11.1 LibVLC/3.0.11.1");

        // A player left from an earlier call is emptied and released before the new one replaces
        // it, so it does not keep holding its resources.
        if (exoPlayer != null) {
            exoPlayer.clearMediaItems();
            exoPlayer.release();
            exoPlayer = null;
        }

        trackSelector = new DefaultTrackSelector(this);

        CaptioningManager captioningManager = (CaptioningManager)
                getSystemService(CAPTIONING_SERVICE);
        // With system captions turned off, text tracks flagged as default are not selected
        // automatically. The user can still choose one through the subtitle button.
        if(!captioningManager.isEnabled()){
            trackSelector.setParameters(
                    trackSelector.buildUponParameters().setIgnoredTextSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            );
        }
        // The preferred subtitle language follows the system caption locale as a three-letter
        // code, for example "fra" for a French locale.
        Locale locale = captioningManager.getLocale();
        if (locale != null){
            trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredTextLanguage(locale.getISO3Language()));
        }

        // Transport streams are read with a single program map table and with HDMV DTS audio
        // enabled. The timestamp search covers 188 * 1500 = 282,000 bytes when the extractor looks
        // for timestamps to find duration and seek points.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                .setTsExtractorMode(TsExtractor.MODE_SINGLE_PMT)
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS)
                .setTsExtractorTimestampSearchBytes(TsExtractor.TS_PACKET_SIZE * 1500);

        // Create a renderer for the ExoPlayer using EXTENSION_RENDERER_MODE_ON mode to enable extensions
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);


        // Initialize the ExoPlayer with the renderer and other configurations
        exoPlayer = new ExoPlayer.Builder(this, renderersFactory)
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory,extractorsFactory))
                .build();





        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();
        // Passing true lets the player manage audio focus itself, so it reacts to other apps
        // taking focus.
        exoPlayer.setAudioAttributes(audioAttributes, true);
        // The effect is static, so the previous instance is released before a new one is bound to
        // this player's audio session.
        if (loudnessEnhancer != null)
            loudnessEnhancer.release();
        // The constructor can throw at runtime on devices where the effect cannot be created. The
        // exception is only logged, and playback goes on without a new effect.
        try {
            loudnessEnhancer = new LoudnessEnhancer(exoPlayer.getAudioSessionId());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

       // Announces this player's audio session so that system audio effect apps can attach to it.
       // onDestroy closes the session before the player is released.
       notifyAudioSessionUpdate(true);
        playerView = findViewById(R.id.exoPlayerView);
        playerView.setPlayer(exoPlayer);
        playerView.setShowVrButton(false);
        playerView.setShowSubtitleButton(true);
        playerView.setShowFastForwardButton(true);
        playerView.setShowRewindButton(true);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);

        // Touching the video does not hide the controls. They appear automatically and fade after
        // 3000 ms without input.
        playerView.setControllerHideOnTouch(false);
        playerView.setControllerAutoShow(true);
        // Restores the last mode chosen with the resize button, or FILL if none was saved.
        playerView.setResizeMode(getSavedResizeMode());
        playerView.setControllerShowTimeoutMs(3000); // 3 seconds timeout
        // The resize button takes the controller's visibility value, so it appears and hides
        // together with the other controls.
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility ->
                findViewById(R.id.exo_resize).setVisibility(visibility)
        );
        // Brightness changes act on this activity's window, and volume changes act on the music
        // stream.
        playerView.setBrightnessControl(new BrightnessVolumeControl(this));
        playerView.setUseController(true);
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Player.Listener.super.onIsPlayingChanged(isPlaying);
                // The screen stays awake only while media is actually playing, not while it is
                // paused or buffering.
                playerView.setKeepScreenOn(isPlaying);
            }

            @Override
            public void onPlaybackStateChanged(@Player.State int playbackState) {
                Player.Listener.super.onPlaybackStateChanged(playbackState);
                // Ready hides the spinner and restores the single error retry. Buffering shows the
                // spinner again.
                if(playbackState == Player.STATE_READY){
                    isTvStarted=true;
                    attemptNbrOne=true;
                    findViewById(R.id.pb_player).setVisibility(View.GONE);
                } else if (playbackState == Player.STATE_BUFFERING) {
                    findViewById(R.id.pb_player).setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_ENDED) {
                    isTvStarted=false;
                    // Live channels get a fresh link and start again. Other content gets a fresh
                    // link and seeks back to where it stopped. The link is fetched off the main
                    // thread; the catch makes the same call once more, and if that fails too the
                    // server problem message is shown.
                    // The position is read before setMediaSource, because setting a new item
                    // resets it.
                    long lastPosition = exoPlayer.getCurrentPosition();
                    new BackgroundTask(LivePlayerActivity.this) {
                        // Set on the background side and read in onPostExecute to choose between
                        // the error toast and reloading.
                        boolean failed;

                        @Override
                        public void doInBackground() {
                            try {
                                if (Constant.lastPlayedChannel.isTv()) {

                                    try {
                                        link = MyApplication.getInstance().getConsole().callAttr("gtchllnk",Constant.lastPlayedChannel.getChannelUrl(),Constant.url,Constant.mac).toString();
                                        link = link.contains(" ")?link.substring(link.indexOf(" ")+1):link;
                                    } catch (PyException e) {
                                        link = MyApplication.getInstance().getConsole().callAttr("gtchllnk",Constant.lastPlayedChannel.getChannelUrl(),Constant.url,Constant.mac).toString();
                                        link = link.contains(" ")?link.substring(link.indexOf(" ")+1):link;
                                    }
                                } else {

                                    try {
                                        link = MyApplication.getInstance().getConsole().callAttr("gtmvlnk",Constant.lastPlayedChannel.getChannelUrl(),Constant.url,Constant.mac).toString();
                                        link = link.contains(" ")?link.substring(link.indexOf(" ")+1):link;
                                    } catch (PyException e) {
                                        link = MyApplication.getInstance().getConsole().callAttr("gtmvlnk",Constant.lastPlayedChannel.getChannelUrl(),Constant.url,Constant.mac).toString();
                                        link = link.contains(" ")?link.substring(link.indexOf(" ")+1):link;
                                    }
                                }
                            } catch (PyException e) {
                                // Reached only when the second call, made inside the inner catch,
                                // also throws a PyException. Other exception types are not caught
                                // here.
                                failed = true;
                            }
                        }

                        @Override
                        public void onPostExecute() {
                            if (failed) {
                                Toast.makeText(LivePlayerActivity.this, R.string.server_problem, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The fresh link replaces the current item and playback starts again
                            // from its beginning.
                            setMediaSource();
                            if (!Constant.lastPlayedChannel.isTv()) {
                                // The seek must come after setMediaSource, because the new item
                                // starts at position zero.
                                exoPlayer.seekTo(lastPosition);
                            }
                        }
                    }.execute();
                    // Runs at once, before the background fetch finishes.
                    playerView.hideController();
                } else if (playbackState == Player.STATE_IDLE) {
                    findViewById(R.id.pb_player).setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {


                // Only the first error since the last ready state refetches the link. Later errors
                // take the else branch.
                if(attemptNbrOne){
                    // The fresh link is fetched off the main thread, as at the end of a stream.
                    // If the retry fails too, the player stops and shows the message.
                    long lastPosition = exoPlayer.getCurrentPosition();
                    new BackgroundTask(LivePlayerActivity.this) {
                        boolean failed;

                        @Override
                        public void doInBackground() {
                            try {
                                if (Constant.lastPlayedChannel.isTv()) {

                                    try {
                                        link = MyApplication.getInstance().getConsole().callAttr("gtchllnk",Constant.lastPlayedChannel.getChannelUrl(),Constant.url,Constant.mac).toString();
                                        link = link.contains(" ")?link.substring(link.indexOf(" ")+1):link;
                                    } catch (PyException e) {
                                        link = MyApplication.getInstance().getConsole().callAttr("gtchllnk",Constant.lastPlayedChannel.getChannelUrl(),Constant.url,Constant.mac).toString();
                                        link = link.contains(" ")?link.substring(link.indexOf(" ")+1):link;
                                    }
                                } else {

                                    try {
                                        link = MyApplication.getInstance().getConsole().callAttr("gtmvlnk",Constant.lastPlayedChannel.getChannelUrl(),Constant.url,Constant.mac).toString();
                                        link = link.contains(" ")?link.substring(link.indexOf(" ")+1):link;
                                    } catch (PyException e) {
                                        link = MyApplication.getInstance().getConsole().callAttr("gtmvlnk",Constant.lastPlayedChannel.getChannelUrl(),Constant.url,Constant.mac).toString();
                                        link = link.contains(" ")?link.substring(link.indexOf(" ")+1):link;
                                    }
                                }
                            } catch (PyException e) {
                                failed = true;
                            }
                        }

                        @Override
                        public void onPostExecute() {
                            if (failed) {
                                // The retry produced no link, so playback stops and the spinner is
                                // hidden before the original error text is shown.
                                exoPlayer.stop();
                                findViewById(R.id.pb_player).setVisibility(View.GONE);
                                Toast.makeText(LivePlayerActivity.this,error.getMessage(),Toast.LENGTH_SHORT).show();
                                return;
                            }
                            setMediaSource();
                            if (!Constant.lastPlayedChannel.isTv()) {
                                exoPlayer.seekTo(lastPosition);
                            }
                        }
                    }.execute();
                    playerView.hideController();
                    // Cleared right after scheduling. An error from the reloaded link, or one
                    // raised while the fetch is still running, goes straight to the stopping
                    // branch unless a ready state comes in between.
                    attemptNbrOne=false;
                }else {
                    // Second failure in a row: the player stops, the spinner is hidden and the
                    // error message is shown, with no further retry.
                    exoPlayer.stop();
                    findViewById(R.id.pb_player).setVisibility(View.GONE);
                    Toast.makeText(LivePlayerActivity.this,error.getMessage(),Toast.LENGTH_SHORT).show();
                    Player.Listener.super.onPlayerError(error);
                }
            }
        });

    }
    @UnstableApi
    private void setMediaSource(){

        // Strips the prefix again and trims whitespace, then stores the result back in link. Each
        // call removes everything up to the first space, so a link with several spaces loses one
        // segment per call.
        link = (link.contains(" ")?link.substring(link.indexOf(" ")+1):link).trim();
        // No MIME type is set, so the media source factory has to work out the format from the URI
        // itself.
        MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(link)).build();
        Log.i("link to vlc",link);
        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();
        // Playback starts as soon as enough data is buffered, with no further call needed.
        exoPlayer.setPlayWhenReady(true);
    }
    @Override
    public void onStop() {
        super.onStop();
        // Pauses only if playback was set to run. onPause has usually paused it already by this
        // point.
        if (exoPlayer != null && exoPlayer.getPlayWhenReady()) {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.getPlaybackState(); }
    }
    @Override
    public void onPause() {
        super.onPause();
        if (exoPlayer != null && exoPlayer.getPlayWhenReady()) {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.getPlaybackState(); }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Sets playback to run on every resume, even if the user had paused it before leaving.
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.getPlaybackState(); }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (exoPlayer != null)  {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.stop();
            // The effect control session opened in initExo is closed with its player.
            notifyAudioSessionUpdate(false);
            // Released last, because notifyAudioSessionUpdate reads the audio session ID from the
            // player.
            exoPlayer.release(); }
        // The static effect is released and set to null, so a later initExo does not release it a
        // second time.
        if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
            loudnessEnhancer = null;
        }

    }

    /**
     * Broadcasts an open or close request for this player's audio effect session. It reads
     * exoPlayer, so it needs a live player.
     */
    void notifyAudioSessionUpdate(boolean active) {
        Intent intent = new Intent(active ? AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION :
                AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, exoPlayer.getAudioSessionId());
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
        // The content type is sent only when opening; a close request carries just the session and
        // the package name.
        if (active)
            intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MOVIE);

        // A SecurityException from the broadcast is only logged, so a failure here does not stop
        // playback.
        try {
            sendBroadcast(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
    /**
     * Cycles FIT to ZOOM to FILL and back to FIT. Any other mode, such as one set outside this
     * method, goes to FIT. A short toast names the new mode.
     */
    private void setResize() {
        int currentMode = playerView.getResizeMode();
        int newMode;

        if (currentMode == AspectRatioFrameLayout.RESIZE_MODE_FIT) {
            newMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
            Toast.makeText(this,"ZOOM",Toast.LENGTH_SHORT).show();
        } else {
            if (currentMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM) {
                newMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                Toast.makeText(this,"FILL",Toast.LENGTH_SHORT).show();
            } else {
                newMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                Toast.makeText(this,"FIT",Toast.LENGTH_SHORT).show();
            }
        }

        playerView.setResizeMode(newMode);
        // Saved right away, so the next launch of the player starts in this mode.
        saveResizeMode(newMode);
    }
    private void saveResizeMode(int mode) {
        // apply writes the value in the background and does not block the click handler.
        SharedPreferences preferences = getSharedPreferences("player_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("resize_mode", mode);
        editor.apply();
    }

    private int getSavedResizeMode() {
        SharedPreferences preferences = getSharedPreferences("player_prefs", MODE_PRIVATE);
        return preferences.getInt("resize_mode", AspectRatioFrameLayout.RESIZE_MODE_FILL); // default FILL
    }

}
