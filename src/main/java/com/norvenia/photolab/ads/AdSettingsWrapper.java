package com.norvenia.photolab.ads;

import com.norvenia.photolab.models.config.Settings;

/** An ad object built from one ad unit of the config. */
public abstract class AdSettingsWrapper {
    public final Settings.Ads.AdSettings settings;
    public final Settings.Ads.AdSettings adSettings;

    public AdSettingsWrapper(Settings.Ads.AdSettings settings) {
        this.settings = settings;
        this.adSettings = settings;
    }

    public void destroy() {
    }
}
