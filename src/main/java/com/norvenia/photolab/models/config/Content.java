package com.norvenia.photolab.models.config;

import java.util.List;
import java.util.Map;

/**
 * The effect catalog of the remote config: tabs (screens) show categories or a feed, categories
 * hold templates. SyncConfigService stores it in the DB (tables tabs, groups, group_content,
 * templates).
 */
public class Content {

    public List<Screen> tabs;
    public List<Category> categories;
    public List<Effect> templates;

    public static class Screen {
        public int id;
        public String legacyId;
        public LocalizedString title;
        /** The kind of screen (e.g. 6 effect search, 9 feed with tags, 10 team page, 11 profile). */
        public int type;
        public List<Integer> categories;
        public Options options;
        public Sort sort;

        public static class Options {
            public String url;
            /** A web tab's page load timeout, in seconds. */
            public Integer timeout;
            public String tagsUrl;
            public HeaderOptions header;
            /** Per team name, its page's url; team is the default one. */
            public Map<String, String> urls;
            public String team;
        }

        public static class HeaderOptions {
            public LocalizedString text;
        }
    }

    public static class Category {
        public int id;
        public String legacyId;
        public LocalizedString title;
        public String previewUrl;
        public float previewAspect = 1f;
        public List<Long> templates;
        public Screen.Options options;
        public Sort sort;
    }
}
