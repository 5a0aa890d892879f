package com.norvenia.photolab.models;

/** The detection icons of a template: which subjects (animal, cat, dog) it detects. */
public class TemplateIcons {

    public boolean animalDetection;
    public boolean catDetection;
    public boolean dogDetection;

    public boolean hasAnimalDetection() {
        return animalDetection;
    }

    public boolean hasCatDetection() {
        return catDetection;
    }

    public boolean hasDogDetection() {
        return dogDetection;
    }
}
