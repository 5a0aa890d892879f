/*
 * Adds nothing to CompositionPostActivity and is the same screen under a separate class.
 */
package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionPostActivity;

public class CompositionPostActivityPortrait extends CompositionPostActivity {
}
