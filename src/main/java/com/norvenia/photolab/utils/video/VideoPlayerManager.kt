/*
 * Ties one looping player to a PlayerView and a lifecycle. The constructor builds the player and
 * observes the lifecycle only when both a uri and a view are given. onStart and onStop toggle
 * playWhenReady, and release detaches the view, frees the player and stops observing. Without a
 * uri or view the player stays null and the player calls do nothing.
 */
package com.norvenia.photolab.utils.video

import android.content.Context
import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView

/**
 * Plays a looping video in the view while the lifecycle is started: paused on stop, released on
 * destroy or release(). The listener hides the still preview once frames show.
 */
class VideoPlayerManager(
    private val lifecycle: Lifecycle,
    context: Context,
    private val playerView: PlayerView?,
    uri: Uri?,
    volume: Float,
    private val listener: VideoPlayerFactory.SimplePlayerEventsListener?
) : DefaultLifecycleObserver {
    private var player: ExoPlayer? = null

    init {
        if (uri != null && playerView != null) {
            val p = VideoPlayerFactory.createPlayer(context, uri, volume)
            p.addListener(object : Player.Listener {
                override fun onRenderedFirstFrame() {
                    listener?.onPreviewVisibilityChanged(false)
                }

                override fun onPlayerError(error: PlaybackException) {
                    // On an error the preview is shown again, so the view is not left without an
                    // image.
                    listener?.onPreviewVisibilityChanged(true)
                }
            })
            playerView.player = p
            player = p
            // Adding an observer to an already started lifecycle replays onStart, so playback
            // begins at once.
            lifecycle.addObserver(this)
        }
    }

    fun setVolume(volume: Float) {
        player?.volume = volume
    }

    override fun onStart(owner: LifecycleOwner) {
        player?.playWhenReady = true
    }

    override fun onStop(owner: LifecycleOwner) {
        player?.playWhenReady = false
    }

    override fun onDestroy(owner: LifecycleOwner) {
        release()
    }

    fun release() {
        lifecycle.removeObserver(this)
        playerView?.player = null
        player?.release()
        // Clearing the field makes a second release, or a later setVolume or onStart, leave the
        // freed player alone.
        player = null
    }
}
