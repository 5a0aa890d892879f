/*
 * Holds the state of a combo editing session as a TemplateModel. It starts from a processing
 * result: the source images become CropNRotateModels, the composition steps are kept, and the
 * results list holds the one result uri. withStep leaves the model as it is and returns a new one
 * with one step and one result uri appended. The whole state passes through a Parcel with the
 * template fields first.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.utils.CoroutineOrThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A result opened in the constructor: the template it came from, its source images (originalModels),
 * its steps, and the result file on the device of the opened result and of each step added since,
 * the step on screen being the last.
 */
public class ConstructorModel extends TemplateModel {

    public final CropNRotateModel[] originalModels;
    public final ArrayList<CompositionStep> steps;
    public final ArrayList<Uri> results;
    public final Bundle collageExtras;

    public ConstructorModel(Context context, TemplateModel template, ProcessingResultEvent event,
                            Bundle collageExtras, CoroutineOrThread coroutineOrThread) {
        this(template, toModels(event.sourceImages()), event.compositionSteps, new ArrayList<>(Collections.singletonList(event.resultUri)), collageExtras);
        // A cancelled job throws here rather than returning the built model.
        coroutineOrThread.throwIfInterrupted();
    }

    private ConstructorModel(TemplateModel t, CropNRotateModel[] originalModels,
                             ArrayList<CompositionStep> steps, ArrayList<Uri> results, Bundle collageExtras) {
        // All template fields are copied from t, so a model made by withStep keeps the template
        // identity of the model it extends.
        super(t.id, t.legacyId, t.version, t.title, t.previewUrl, t.resultUrl, t.originalUrl,
                t.resultPreviewVideoUrl, t.resultAspect, t.originalAspect, t.aspects, t.flags);
        this.originalModels = originalModels;
        this.steps = steps;
        this.results = results;
        this.collageExtras = collageExtras;
        // outdated is not among the super arguments, so it is copied separately.
        this.outdated = t.outdated;
    }

    private static CropNRotateModel[] toModels(List<ImageUriPair> pairs) {
        CropNRotateModel[] models = new CropNRotateModel[pairs.size()];
        for (int i = 0; i < models.length; i++) models[i] = new CropNRotateModel(pairs.get(i));
        return models;
    }

    /** The step on screen: the last. */
    public int getAnalyticsActiveIndex() {
        // Both analytics indices give the last step's index, which is -1 when there are no steps.
        return steps.size() - 1;
    }

    public int getAnalyticsMaxStepsIndex() {
        return steps.size() - 1;
    }

    /** The legacy id of the step's template; the model's own without such a step. */
    public String getStepLegacyId(int index) {
        // An index out of range, or a step without a template, falls back to this model's
        // legacyId; with 2 steps, index 5 gives legacyId.
        return index >= 0 && index < steps.size() && steps.get(index).templateModel != null
                ? steps.get(index).templateModel.legacyId : legacyId;
    }

    public List<String> getAllResultsImagesPaths() {
        List<String> paths = new ArrayList<>();
        // getPath takes the path part of each result uri and is null for a uri without a path.
        for (Uri uri : results) paths.add(uri.getPath());
        return paths;
    }

    /** This combo with one more step: the effect and its result file. */
    public ConstructorModel withStep(TemplateModel effect, Uri result) {
        // Copying both lists leaves this model as it is. With steps [a] and results [r0], adding
        // effect e with result r1 gives [a, e] and [r0, r1].
        ArrayList<CompositionStep> nextSteps = new ArrayList<>(steps);
        nextSteps.add(new CompositionStep(effect.id, effect.version, effect));
        ArrayList<Uri> nextResults = new ArrayList<>(results);
        nextResults.add(result);
        return new ConstructorModel(this, originalModels, nextSteps, nextResults, collageExtras);
    }

    @Override
    public void writeToParcel(Parcel dest, int f) {
        // Template fields go first because the creator reads them back with new TemplateModel(in)
        // before the fields below.
        super.writeToParcel(dest, f);
        dest.writeTypedArray(originalModels, f);
        dest.writeTypedList(steps);
        dest.writeTypedList(results);
        dest.writeBundle(collageExtras);
    }

    public static final Creator<ConstructorModel> CREATOR = new Creator<ConstructorModel>() {
        @Override
        public ConstructorModel createFromParcel(Parcel in) {
            TemplateModel t = new TemplateModel(in);
            // Reads back originalModels, steps, results and collageExtras in the order they were
            // written.
            return new ConstructorModel(t, in.createTypedArray(CropNRotateModel.CREATOR),
                    in.createTypedArrayList(CompositionStep.CREATOR), in.createTypedArrayList(Uri.CREATOR),
                    in.readBundle(ConstructorModel.class.getClassLoader()));
        }

        @Override
        public ConstructorModel[] newArray(int size) {
            return new ConstructorModel[size];
        }
    };
}
