package com.norvenia.photolab.utils.video

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player

object VideoPlayerFactory {
    /** What a screen showing a video hears from its player. */
    open class SimplePlayerEventsListener {
        /** The still preview should show (no video frame yet, or an error) or hide. */
        open fun onPreviewVisibilityChanged(visible: Boolean) {}
    }

    /** A player that loops the video, prepared and ready to play. */
    @JvmStatic
    fun createPlayer(context: Context, uri: Uri, volume: Float): ExoPlayer {
        val player = ExoPlayer.Builder(context).build()
        player.repeatMode = Player.REPEAT_MODE_ALL
        player.volume = volume
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        return player
    }
}
