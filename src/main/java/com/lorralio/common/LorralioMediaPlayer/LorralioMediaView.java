package com.lorralio.common.LorralioMediaPlayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.lorralio.common.ProperyUtil;

/**
 * The app's video view: a VideoView that also gives its volume, exact seeking and the source it
 * plays, and plays at the speed set in ProperyUtil.
 */
public class LorralioMediaView extends VideoView {

    private MediaPlayer mediaPlayer;          // the player of the current source, once prepared
    private MediaPlayer.OnPreparedListener preparedListener;
    private Uri mUri;
    private float volume = 1.0f;

    public LorralioMediaView(Context context) {
        super(context);
        init();
    }

    public LorralioMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // VideoView hands its MediaPlayer only to the prepared listener, so the view keeps its own
        // listener there for good and passes the event on to the one the screen sets.
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                mp.setVolume(volume, volume);
                if (preparedListener != null) preparedListener.onPrepared(mp);
            }
        });
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    @Override
    public void setVideoURI(Uri uri) {
        mUri = uri;
        mediaPlayer = null;
        super.setVideoURI(uri);
    }

    /** The source last given to setVideoURI, null before any. */
    public Uri getmUri() {
        return mUri;
    }

    // VideoView starts the player through start() itself once prepared, so the speed is applied
    // on every start, the first one included.
    @Override
    public void start() {
        super.start();
        applySpeed();
    }

    /**
     * Sets ProperyUtil's speed on the player if it is playing. On a prepared player a speed change
     * also starts playback, so a paused player gets it on its next start() instead.
     */
    private void applySpeed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mediaPlayer == null) return;
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(ProperyUtil.getSpeed()));
            }
        } catch (IllegalStateException | IllegalArgumentException e) {
            // released player, or a speed this source cannot play at: it keeps its speed
        }
    }

    /** 0 (mute) to 1 (full), as last set; 1 until then. */
    public float getVolume() {
        return volume;
    }

    public void setVolume(float value) {
        volume = Math.max(0f, Math.min(1f, value));
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setVolume(volume, volume);
            } catch (IllegalStateException e) {
                // released: the volume is set on the next prepared player
            }
        }
    }

    /** Seeks to the frame at ms rather than the nearest key frame, where the platform can. */
    public void seekToExact(int ms) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mediaPlayer != null) {
            try {
                mediaPlayer.seekTo((long) ms, MediaPlayer.SEEK_CLOSEST);
                return;
            } catch (IllegalStateException e) {
                // VideoView released that player (its surface went away): seek as VideoView does
            }
        }
        seekTo(ms);
    }

    /** Stops playback and releases the player; the view plays again only after a new setVideoURI. */
    public void releasePlayer() {
        mediaPlayer = null;
        stopPlayback();
    }
}
