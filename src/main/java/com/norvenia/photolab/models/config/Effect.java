package com.norvenia.photolab.models.config;

import java.util.List;

/** One effect (template) as the remote config and the social API describe it; snake_case in JSON. */
public class Effect {
    public long id;
    public String legacyId;
    public int version;
    public String title;
    public String keywords;
    public String pricing;
    public String previewUrl;
    public String resultUrl;
    public String originalUrl;
    public String resultPreviewVideoUrl;
    public float resultAspect = 1f;
    public float originalAspect = 1f;
    public float[] aspects;
    /** The processing features this effect uses: SearchFilterInfo flag numbers. */
    public List<Integer> flags;
    public boolean isFace;
    public boolean isAnimated;
    public boolean hasSound;
    public boolean isMulti;
    public boolean isVariants;
    public boolean nationsWarning;
    public boolean iwsTabDefault;
}
