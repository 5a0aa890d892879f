// Provisional (helper C, step 3 analytics): only the members the analytics job needs; the owner's version replaces it.
package com.norvenia.photolab.models

class CompositionModel : TemplateModel()
