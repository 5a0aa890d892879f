package com.norvenia.photolab.models.neuroport;

import com.norvenia.photolab.models.TemplateModel;

public class NeuroPortraitHelper {

    public static boolean isNeuroPortrait(TemplateModel template) {
        return template instanceof NeuroPortraitStyleModel;
    }
}
