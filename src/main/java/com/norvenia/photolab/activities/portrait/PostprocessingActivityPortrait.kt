/*
 * The postprocessing screen under its own class, with nothing added.
 */
package com.norvenia.photolab.activities.portrait

import com.norvenia.photolab.activities.PostprocessingActivity

class PostprocessingActivityPortrait : PostprocessingActivity()
