/*
 * Gathers empty static handlers, one for each kind of player event. Each takes a
 * Player.EventListener followed by that event's arguments and returns without doing anything, so a
 * call changes neither the listener nor any player. Callers can route every event through these
 * methods and get fixed, side-effect-free behaviour. The methods share no state and need no call
 * order. The five deprecated handlers cover older event shapes next to their current counterparts.
 */
package unnamed;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.TracksInfo;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;

// No-op default handlers for Player.EventListener callbacks.
public final class ListenerEventDispatcher {
    /**
     * Every handler ignores all of its arguments, including the listener, so null values pass
     * through without any exception.
     */
    public static /* synthetic */ void notifyCommandsChanged(Player.EventListener eventListener, Player.Commands commands) {
    }

    public static /* synthetic */ void notifyEventsChanged(Player.EventListener eventListener, Player player, Player.Events events) {
    }

    public static /* synthetic */ void notifyFlagChanged(Player.EventListener eventListener, boolean z) {
    }

    public static /* synthetic */ void notifyFlagUpdated(Player.EventListener eventListener, boolean z) {
    }

    public static /* synthetic */ void notifyItemChanged(Player.EventListener eventListener, MediaItem mediaItem, int i) {
    }

    public static /* synthetic */ void notifyMetadataChanged(Player.EventListener eventListener, MediaMetadata mediaMetadata) {
    }

    /**
     * This handler and notifyIndexChangedB below have identical signatures and identical empty
     * bodies; only the name tells them apart.
     */
    public static /* synthetic */ void notifyIndexChangedA(Player.EventListener eventListener, int i) {
    }

    public static /* synthetic */ void notifyIndexChangedB(Player.EventListener eventListener, int i) {
    }

    public static /* synthetic */ void notifyErrorOccurred(Player.EventListener eventListener, PlaybackException playbackException) {
    }

    public static /* synthetic */ void notifyErrorChanged(Player.EventListener eventListener, PlaybackException playbackException) {
    }

    /**
     * Receives two PositionInfo values and an int, none of which is read or stored.
     */
    public static /* synthetic */ void notifyPositionChanged(Player.EventListener eventListener, Player.PositionInfo positionInfo, Player.PositionInfo positionInfo2, int i) {
    }

    public static /* synthetic */ void notifyIndexUpdated(Player.EventListener eventListener, int i) {
    }

    public static /* synthetic */ void notifyFlagUpdatedB(Player.EventListener eventListener, boolean z) {
    }

    /**
     * The int that follows the timeline is ignored like the timeline itself.
     */
    public static /* synthetic */ void notifyTimelineChanged(Player.EventListener eventListener, Timeline timeline, int i) {
    }

    public static /* synthetic */ void notifyTrackParametersChanged(Player.EventListener eventListener, TrackSelectionParameters trackSelectionParameters) {
    }

    public static /* synthetic */ void notifyTracksChanged(Player.EventListener eventListener, TracksInfo tracksInfo) {
    }

    /**
     * Takes a boolean and an int together, the same shape as notifyStateLegacy below, and ignores
     * both.
     */
    public static /* synthetic */ void notifyStateChanged(Player.EventListener eventListener, boolean z, int i) {
    }

    public static /* synthetic */ void notifyParametersChanged(Player.EventListener eventListener, PlaybackParameters playbackParameters) {
    }

    /**
     * Unlike the other handlers, this one names its parameters playWhenReady and playbackState,
     * but its body is just as empty.
     */
    @Deprecated
    public static void notifyStateLegacy(Player.EventListener eventListener, boolean playWhenReady, int playbackState) {
    }

    @Deprecated
    public static /* synthetic */ void notifyIndexLegacy(Player.EventListener eventListener, int i) {
    }

    @Deprecated
    public static /* synthetic */ void notifyLegacyNoArgs(Player.EventListener eventListener) {
    }

    /**
     * Takes the older track group and selection arrays, where notifyTracksChanged above takes
     * TracksInfo.
     */
    @Deprecated
    public static /* synthetic */ void notifyTracksLegacy(Player.EventListener eventListener, TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
    }

    @Deprecated
    public static /* synthetic */ void notifyFlagLegacy(Player.EventListener eventListener, boolean z) {
    }
}
