package com.norvenia.photolab.utils;

import org.greenrobot.eventbus.EventBus;

public class EventBusUtils {
    /** Registers with the default bus once; EventBus itself throws on a second register. */
    public static void register(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(subscriber)) bus.register(subscriber);
    }
}
