package com.norvenia.photolab.events;

/** The user posted a new composition. */
public class NewRepostEvent {
}
