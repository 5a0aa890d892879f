package com.norvenia.photolab.events;

/** Asks the main screen to show the user's collections. */
public class ShowCollectionsEvent {
}
