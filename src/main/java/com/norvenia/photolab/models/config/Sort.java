package com.norvenia.photolab.models.config;

/** How a tab or category orders its content: by one key of its items, ascending unless desc. */
public class Sort {
    public String by;
    public boolean desc;
}
