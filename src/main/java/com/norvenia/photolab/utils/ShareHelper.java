package com.norvenia.photolab.utils;

public class ShareHelper {
    /** Where an Instagram share goes, as named in web share requests (ig_share_to). */
    public enum IgShareTo {
        Feed("feed"),
        Stories("stories"),
        Direct("direct");

        public final String value;

        IgShareTo(String value) {
            this.value = value;
        }
    }
}
