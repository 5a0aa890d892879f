/*
 * Static methods, one per Player.Listener callback, each taking the listener followed by that
 * callback's arguments. Every body is empty, so a call reads none of its arguments, touches no
 * listener and returns nothing. Passing any value, null included, has no effect.
 */
package unnamed;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.TracksInfo;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

public final class PlayerListenerDispatch {
    /**
     * volume is a float here, while onDeviceVolumeChanged below takes an int volume and a muted
     * flag.
     */
    public static void onVolumeChanged(Player.Listener listener, float volume) {}

    public static void onVideoSizeChanged(Player.Listener listener, VideoSize videoSize) {}

    public static void onTracksChanged(Player.Listener listener, TracksInfo tracksInfo) {}

    public static void onSurfaceSizeChanged(Player.Listener listener, int width, int height) {}

    public static void onSkipSilenceEnabledChanged(Player.Listener listener, boolean skipSilenceEnabled) {}

    public static void onShuffleModeEnabledChanged(Player.Listener listener, boolean shuffleModeEnabled) {}

    public static void onRepeatModeChanged(Player.Listener listener, int value) {}

    public static void onRenderedFirstFrame(Player.Listener listener) {}

    /**
     * The two PositionInfo values and the discontinuity type are accepted in that order and
     * dropped.
     */
    public static void onPositionDiscontinuity(Player.Listener listener, Player.PositionInfo p1, Player.PositionInfo p2, int discontinuityType) {}

    /**
     * onPlayerErrorChanged and onPlayerError take the same PlaybackException type, and neither
     * checks it for null.
     */
    public static void onPlayerErrorChanged(Player.Listener listener, PlaybackException error) {}

    public static void onPlayerError(Player.Listener listener, PlaybackException error) {}

    public static void onPlaybackStateChanged(Player.Listener listener, int value) {}

    public static void onPlaybackSuppressionReasonChanged(Player.Listener listener, int reason) {}

    public static void onPlaybackParametersChanged(Player.Listener listener, PlaybackParameters parameters) {}

    public static void onPlayWhenReadyChanged(Player.Listener listener, boolean playWhenReady, int reason) {}

    /**
     * items is a raw List, so any element type is accepted without a cast.
     */
    public static void onPlaylistMetadataChanged(Player.Listener listener, List items) {}

    public static void onMetadata(Player.Listener listener, Metadata metadata) {}

    public static void onMediaMetadataChanged(Player.Listener listener, MediaMetadata metadata) {}

    public static void onMediaItemTransition(Player.Listener listener, MediaItem mediaItem, int mediaItemTransitionReason) {}

    public static void onIsPlayingChanged(Player.Listener listener, boolean isPlaying) {}

    public static void onIsLoadingChanged(Player.Listener listener, boolean isLoading) {}

    public static void onDeviceVolumeChanged(Player.Listener listener, int volume, boolean muted) {}

    public static void onDeviceInfoChanged(Player.Listener listener, DeviceInfo deviceInfo) {}

    public static void onAvailableCommandsChanged(Player.Listener listener, Player.Commands availableCommands) {}

    /**
     * The timeline reason int is accepted unchecked; no range is enforced.
     */
    public static void onTimelineChanged(Player.Listener listener, Timeline timeline, int reason) {}

    /**
     * onEvents takes the Player itself along with the Events set; both are ignored like every
     * other argument here.
     */
    public static void onEvents(Player.Listener listener, Player player, Player.Events events) {}
}
