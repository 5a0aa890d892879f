package com.norvenia.photolab.models.config;

/** Why a banner is shown on launch; NO: it is not. */
public enum ShowOnLaunchReason {
    NO, FIRST_LAUNCH, EVERY_LAUNCH
}
