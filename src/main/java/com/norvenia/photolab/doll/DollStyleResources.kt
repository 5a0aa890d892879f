package com.norvenia.photolab.doll

import com.norvenia.photolab.models.config.Settings

/** A doll style with the variant it shows. */
class DollStyleResources(@JvmField val style: Settings.Doll.Style, @JvmField val variant: Settings.Doll.StyleVariant?)
