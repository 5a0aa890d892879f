package com.norvenia.photolab.models;

/** The account the user signed in to the social API with. */
public enum SocialProvider {
    Facebook, Instagram, Google, Huawei
}
