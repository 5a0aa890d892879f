package com.norvenia.photolab.models;

import com.norvenia.photolab.events.ProcessingResultEvent;

/**
 * The result screen's state over postprocessing: the effect selected last, and the last result
 * with the effect position that made it (none for the first result).
 */
public class ResultInfo {

    private PostprocessingPosition selectedEffectPosition;
    private PostprocessingPosition lastResultPosition;
    private ProcessingResultEvent lastResultEvent;

    public ResultInfo(ProcessingResultEvent event) {
        this.lastResultEvent = event;
    }

    /** Selects the effect at position; with an event, that is its result. */
    public void select(PostprocessingPosition position, ProcessingResultEvent event) {
        selectedEffectPosition = position;
        if (event != null) {
            lastResultPosition = position;
            lastResultEvent = event;
        }
    }

    public PostprocessingPosition getSelectedEffectPosition() {
        return selectedEffectPosition;
    }

    public PostprocessingPosition getLastResultPosition() {
        return lastResultPosition;
    }

    public ProcessingResultEvent getLastResultEvent() {
        return lastResultEvent;
    }

    /** A postprocessing effect: its legacy id, its position in its tab, and the tab's legacy id. */
    public static class PostprocessingPosition {
        public final String tabLegacyId;
        public final String effectLegacyId;
        public final int effectPosition;

        public PostprocessingPosition(String tabLegacyId, String effectLegacyId, int effectPosition) {
            this.tabLegacyId = tabLegacyId;
            this.effectLegacyId = effectLegacyId;
            this.effectPosition = effectPosition;
        }

        public String getAnalyticsTabLegacyId() {
            return tabLegacyId;
        }
    }
}
