/*
 * Handles a click for a TextTrackSelectionAdapter. When the control view has a player, it rebuilds
 * that player's track selection parameters with text tracks added to the disabled types and closes
 * the settings window. With no player, the click changes nothing and the window stays open.
 */
package unnamed;

import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.common.collect.ImmutableSet;

public final class TextTrackDisableClickListener implements View.OnClickListener {
    public final StyledPlayerControlView.TextTrackSelectionAdapter adapter;

    public TextTrackDisableClickListener(StyledPlayerControlView.TextTrackSelectionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
        StyledPlayerControlView.TextTrackSelectionAdapter adapter = this.adapter;

        Player player = adapter.this$0$.player;
        if (player != null) {
            TrackSelectionParameters trackParameters = player.getTrackSelectionParameters();
            // The player field is read a second time here, and the new parameters go to this
            // second read.
            Player player1 = adapter.this$0$.player;
            TrackSelectionParameters.Builder builder = trackParameters.buildUpon();
            // Disables text tracks (track type 3) in addition to the already disabled ones
            ImmutableSet.Builder disabledTrackTypes = new ImmutableSet.Builder<>();
            disabledTrackTypes.addAll(trackParameters.disabledTrackTypes);
            disabledTrackTypes.add(3);
            // buildUpon keeps every other setting, so only the disabled track types differ from
            // the current parameters.
            player1.setTrackSelectionParameters(builder.setDisabledTrackTypes(disabledTrackTypes.build()).build());
            adapter.this$0$.settingsWindow.dismiss();
        }
    }
}
