/*
 * True when the template's icons report animal, cat or dog detection, checked in that order with
 * short-circuit evaluation.
 */
package unnamed;

import com.norvenia.photolab.models.TemplateIcons;

public final class TemplateDetectionKt {
    public static boolean hasAnimalCatOrDogDetection(TemplateIcons $this$hasAnimalCatOrDogDetection) {
        return $this$hasAnimalCatOrDogDetection.hasAnimalDetection() || $this$hasAnimalCatOrDogDetection.hasCatDetection() || $this$hasAnimalCatOrDogDetection.hasDogDetection();
    }
}
