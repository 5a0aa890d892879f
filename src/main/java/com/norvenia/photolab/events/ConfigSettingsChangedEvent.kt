package com.norvenia.photolab.events

/** Posted on EventBus after a newly fetched config was stored (Settings and the DB catalog). */
class ConfigSettingsChangedEvent
