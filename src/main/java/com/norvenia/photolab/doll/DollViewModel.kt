package com.norvenia.photolab.doll

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.norvenia.photolab.models.config.Settings

class DollViewModel : ViewModel() {
    @JvmField
    val styleData = MutableLiveData<Settings.Doll.Style?>()
    @JvmField
    val resourcesState = MutableLiveData<DollResourcesState?>()
}
