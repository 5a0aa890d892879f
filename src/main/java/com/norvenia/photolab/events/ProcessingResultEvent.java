/*
 * Carries a finished processing result between screens as a Parcelable. The constructor derives
 * kind from the result file's extension, replaces a null source list with an empty one, and copies
 * every Metadata field onto the event for direct access. Parceling writes only the constructor's
 * arguments, and createFromParcel feeds them back through the constructor, so kind and the copied
 * fields are rebuilt rather than stored. Metadata and Kind are nested Parcelables that follow the
 * same pattern.
 */
package com.norvenia.photolab.events;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;

/**
 * A processing session's result: the downloaded file (resultUri), the source images, the variant
 * shown, extras, and what the server told of it (metadata: the remote result uri, the outputs and
 * the templates that made them, the composition steps, ...). Passed between screens under EXTRA.
 */
public class ProcessingResultEvent extends BaseEvent implements Parcelable {

    /**
     * Intent extra key under which screens pass this event; ShareDrawTransitionActivity reads it.
     */
    public static final String EXTRA = "processing_result";

    public final TemplateModel template;
    /** The result file on the device. */
    public final Uri resultUri;
    /**
     * Never stored in a parcel; the constructor recomputes it from resultUri.
     */
    public final Kind kind;
    /** The images the result was made from. */
    public final ArrayList<ImageUriPair> source;
    public final int variantIndex;
    public final Bundle extras;
    public final Metadata metadata;
    /** The result on the server. */
    public final Uri remoteUri;
    public final String signature;
    public final String tag;
    public final String trackingInfo;
    public final ArrayList<CompositionStep> compositionSteps;
    /** Every output of the session in order (remote uris), and the template that made each. */
    public final ArrayList<Uri> images;
    public final ArrayList<TemplateModel> processedTemplates;

    public ProcessingResultEvent(double sessionId, TemplateModel template, Uri resultUri,
                                 ArrayList<ImageUriPair> source, int variantIndex, Bundle extras,
                                 Metadata metadata) {
        super(sessionId);
        this.template = template;
        this.resultUri = resultUri;
        // A null resultUri passes null on to getKindByFileExtension.
        this.kind = Kind.getKindByFileExtension(resultUri == null ? null : resultUri.toString());
        // source is never null after construction, so readers can call isEmpty() or get(0) without
        // a null check.
        this.source = source != null ? source : new ArrayList<>();
        this.variantIndex = variantIndex;
        this.extras = extras;
        this.metadata = metadata;
        // metadata must not be null; it is dereferenced here.
        this.remoteUri = metadata.remoteUri;
        this.signature = metadata.signature;
        this.tag = metadata.tag;
        this.trackingInfo = metadata.trackingInfo;
        this.compositionSteps = metadata.compositionSteps;
        this.images = metadata.images;
        this.processedTemplates = metadata.processedTemplates;
    }

    /**
     * Returns the same list as source, not a copy.
     */
    public ArrayList<ImageUriPair> sourceImages() {
        return source;
    }

    /** What the server told of a result. */
    public static class Metadata implements Parcelable {
        public final Uri remoteUri;
        public final String signature;
        public final String tag;
        public final String trackingInfo;
        public final ArrayList<CompositionStep> compositionSteps;
        public final ArrayList<Uri> images;
        public final ArrayList<TemplateModel> processedTemplates;

        public Metadata(Uri remoteUri, String signature, String tag, String trackingInfo,
                        ArrayList<CompositionStep> compositionSteps, ArrayList<Uri> images,
                        ArrayList<TemplateModel> processedTemplates) {
            this.remoteUri = remoteUri;
            this.signature = signature;
            this.tag = tag;
            this.trackingInfo = trackingInfo;
            // None of the three lists is ever null after construction; a null from the parcel
            // becomes an empty list.
            this.compositionSteps = compositionSteps != null ? compositionSteps : new ArrayList<>();
            this.images = images != null ? images : new ArrayList<>();
            this.processedTemplates = processedTemplates != null ? processedTemplates : new ArrayList<>();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // createFromParcel reads the fields back in exactly this order; adding or moving a
            // field means changing both.
            dest.writeParcelable(remoteUri, flags);
            dest.writeString(signature);
            dest.writeString(tag);
            dest.writeString(trackingInfo);
            dest.writeTypedList(compositionSteps);
            dest.writeTypedList(images);
            // processedTemplates uses an untyped list, read back with readArrayList and a class
            // loader, unlike the two typed lists above.
            dest.writeList(processedTemplates);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * readArrayList returns a raw ArrayList, which is assigned to ArrayList<TemplateModel>.
         */
        @SuppressWarnings("unchecked")
        public static final Creator<Metadata> CREATOR = new Creator<Metadata>() {
            @Override
            public Metadata createFromParcel(Parcel in) {
                Uri remoteUri = in.readParcelable(Uri.class.getClassLoader());
                String signature = in.readString();
                String tag = in.readString();
                String trackingInfo = in.readString();
                ArrayList<CompositionStep> steps = in.createTypedArrayList(CompositionStep.CREATOR);
                ArrayList<Uri> images = in.createTypedArrayList(Uri.CREATOR);
                ArrayList<TemplateModel> templates = in.readArrayList(TemplateModel.class.getClassLoader());
                return new Metadata(remoteUri, signature, tag, trackingInfo, steps, images, templates);
            }

            @Override
            public Metadata[] newArray(int size) {
                return new Metadata[size];
            }
        };
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order matches the constructor's arguments; createFromParcel reads them in the same
        // sequence.
        dest.writeDouble(sessionId);
        dest.writeParcelable(template, flags);
        dest.writeParcelable(resultUri, flags);
        dest.writeTypedList(source);
        dest.writeInt(variantIndex);
        dest.writeBundle(extras);
        dest.writeParcelable(metadata, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProcessingResultEvent> CREATOR = new Creator<ProcessingResultEvent>() {
        @Override
        public ProcessingResultEvent createFromParcel(Parcel in) {
            // One class loader serves the template, resultUri, the Bundle and the Metadata.
            ClassLoader cl = ProcessingResultEvent.class.getClassLoader();
            return new ProcessingResultEvent(in.readDouble(), in.readParcelable(cl), in.readParcelable(cl),
                    in.createTypedArrayList(ImageUriPair.CREATOR), in.readInt(), in.readBundle(cl),
                    in.readParcelable(cl));
        }

        @Override
        public ProcessingResultEvent[] newArray(int size) {
            return new ProcessingResultEvent[size];
        }
    };

    /** What a result is: an image, a GIF, a video, or a link shared as it is. */
    public enum Kind implements Parcelable {
        /**
         * Parceled by ordinal, so reordering these constants changes what a parceled value reads
         * back as.
         */
        IMAGE, GIF, VIDEO, URL;

        public static final String EXTRA = "result_kind";

        /** GIF or VIDEO by the file extension of the uri; IMAGE otherwise. */
        public static Kind getKindByFileExtension(String uri) {
            String ext = Utils.getExtension(uri == null ? null : Uri.parse(uri));
            return Utils.isGif(ext) ? GIF : Utils.isVideo(ext) ? VIDEO : IMAGE;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Kind> CREATOR = new Creator<Kind>() {
            @Override
            public Kind createFromParcel(Parcel in) {
                // An ordinal outside values() throws ArrayIndexOutOfBoundsException.
                return values()[in.readInt()];
            }

            @Override
            public Kind[] newArray(int size) {
                return new Kind[size];
            }
        };
    }
}
