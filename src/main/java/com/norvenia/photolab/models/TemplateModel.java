/*
 * Describes an effect the user can apply, built from one of three places: an Effect of the config,
 * a row of the templates table, or a Parcel. Every path ends in the main constructor, which keeps
 * aspects non-null. flagsOf folds an Effect's numbered features and its feature booleans into one
 * int of bit flags, and each is/has method tests one bit of it. The preview aspect is chosen by
 * comparing a url with the original's url.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.models.config.Effect;

import java.util.List;

/**
 * One effect the user can apply: from the DB catalog (filled from the remote config) or from an
 * Effect of the social API. Passed between screens as the parcelable extra EXTRA.
 */
public class TemplateModel extends TypedContent implements Parcelable {

    public static final String EXTRA = "template_model";
    public static final String TYPE = "fx";

    /** Bits of flags: the processing features (SearchFilterInfo flag numbers) of the effect. */
    public static final int FLAG_FACE = 1 << 16;
    public static final int FLAG_ANIMATED = 1 << 17;
    /**
     * FLAG_SOUND is bit 7, below the other named flags, so a feature number 7 in an Effect's list
     * sets this same bit.
     */
    public static final int FLAG_SOUND = 1 << 7;
    public static final int FLAG_MULTI = 1 << 18;
    public static final int FLAG_VARIANTS = 1 << 19;
    public static final int FLAG_NATIONS_WARNING = 1 << 20;
    public static final int FLAG_IWS_TAB_DEFAULT = 1 << 21;

    public final String legacyId;
    public final int version;
    public final String title;
    public final String previewUrl;
    public final String resultUrl;
    public final String originalUrl;
    public final String resultPreviewVideoUrl;
    public final float resultAspect;
    public final float originalAspect;
    public final float[] aspects;
    /**
     * All feature bits in one int: the row constructor reads it as stored, and the Effect
     * constructor computes it with flagsOf.
     */
    public final int flags;
    /** A composition whose effects changed since it was shown. */
    public boolean outdated;

    public TemplateModel(long id, String legacyId, int version, String title, String previewUrl,
                         String resultUrl, String originalUrl, String resultPreviewVideoUrl,
                         float resultAspect, float originalAspect, float[] aspects, int flags) {
        // The id goes to TypedContent, with type "fx".
        super(id, TYPE);
        this.legacyId = legacyId;
        this.version = version;
        this.title = title;
        this.previewUrl = previewUrl;
        this.resultUrl = resultUrl;
        this.originalUrl = originalUrl;
        this.resultPreviewVideoUrl = resultPreviewVideoUrl;
        this.resultAspect = resultAspect;
        this.originalAspect = originalAspect;
        // A null aspects array becomes an empty one, so callers and writeFloatArray never meet
        // null.
        this.aspects = aspects != null ? aspects : new float[0];
        this.flags = flags;
    }

    public TemplateModel(Context context, Effect e) {
        this(e.id, e.legacyId, e.version, e.title, e.previewUrl, e.resultUrl, e.originalUrl,
                e.resultPreviewVideoUrl, e.resultAspect, e.originalAspect, e.aspects, flagsOf(e));
    }

    /** A row of the templates table, read through the column indexes of ColumnIndex.Fx. */
    public TemplateModel(Context context, Cursor c, ColumnIndex.Fx ci) {
        // Column positions come from ci; the aspects column is a comma-separated string that
        // parseAspects turns into floats.
        this(c.getLong(ci.id), c.getString(ci.legacyId), c.getInt(ci.version), c.getString(ci.title),
                c.getString(ci.previewUrl), c.getString(ci.resultUrl), c.getString(ci.originalUrl),
                c.getString(ci.resultPreviewVideoUrl), c.getFloat(ci.resultAspect),
                c.getFloat(ci.originalAspect), parseAspects(c.getString(ci.aspects)), c.getInt(ci.flags));
    }

    protected TemplateModel(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them; outdated is set
        // afterwards because the main constructor does not take it.
        this(in.readLong(), in.readString(), in.readInt(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readFloat(), in.readFloat(),
                in.createFloatArray(), in.readInt());
        outdated = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int f) {
        dest.writeLong(id);
        dest.writeString(legacyId);
        dest.writeInt(version);
        dest.writeString(title);
        dest.writeString(previewUrl);
        dest.writeString(resultUrl);
        dest.writeString(originalUrl);
        dest.writeString(resultPreviewVideoUrl);
        dest.writeFloat(resultAspect);
        dest.writeFloat(originalAspect);
        dest.writeFloatArray(aspects);
        dest.writeInt(flags);
        // outdated goes last, after flags, to match the read in the Parcel constructor.
        dest.writeInt(outdated ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TemplateModel> CREATOR = new Creator<TemplateModel>() {
        @Override
        public TemplateModel createFromParcel(Parcel in) {
            return new TemplateModel(in);
        }

        @Override
        public TemplateModel[] newArray(int size) {
            return new TemplateModel[size];
        }
    };

    public static int flagsOf(Effect e) {
        // Starts at 0 and ORs in one bit per feature number, e.g. the list [3, 7] gives 8 | 128 =
        // 136, then the named booleans. A null list and null entries are skipped, and Java's int
        // shift uses only the low five bits of the number, so 33 sets bit 1.
        int flags = 0;
        List<Integer> features = e.flags;
        if (features != null) {
            for (Integer bit : features) {
                if (bit != null) flags |= 1 << bit;
            }
        }
        if (e.isFace) flags |= FLAG_FACE;
        if (e.isAnimated) flags |= FLAG_ANIMATED;
        if (e.hasSound) flags |= FLAG_SOUND;
        if (e.isMulti) flags |= FLAG_MULTI;
        if (e.isVariants) flags |= FLAG_VARIANTS;
        if (e.nationsWarning) flags |= FLAG_NATIONS_WARNING;
        if (e.iwsTabDefault) flags |= FLAG_IWS_TAB_DEFAULT;
        return flags;
    }

    /** "1.0,0.75" to {1.0, 0.75}; empty for none. */
    public static float[] parseAspects(String csv) {
        // A null or empty csv gives an empty array.
        if (TextUtils.isEmpty(csv)) return new float[0];
        // String.split drops trailing empty parts, so "1.0," yields one value; an empty middle
        // part, as in "1.0,,2", makes Float.parseFloat throw NumberFormatException.
        String[] parts = csv.split(",");
        float[] out = new float[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Float.parseFloat(parts[i].trim());
        return out;
    }

    /** The id analytics reports: the legacy id of a template. */
    public String getAnalyticId() {
        return legacyId;
    }

    /** The legacy id the processing server knows the effect by. */
    public String getProcessingLegacyId() {
        return legacyId;
    }

    public String getPreviewUrl(Context context) {
        return previewUrl;
    }

    /** The aspect of the preview at url: the original's for the original image, else the result's. */
    public float getPreviewAspect(String url) {
        // Only an exact match with originalUrl picks originalAspect. A null url or any other url,
        // previewUrl included, gives resultAspect; e.g. with originalAspect 1.0 and resultAspect
        // 0.75, the original's url gives 1.0.
        return url != null && url.equals(originalUrl) ? originalAspect : resultAspect;
    }

    public boolean isMultiTemplate() {
        // Each of these methods tests one bit; e.g. flags 136 gives false here, because FLAG_MULTI
        // is bit 18.
        return (flags & FLAG_MULTI) != 0;
    }

    public boolean isVariants() {
        return (flags & FLAG_VARIANTS) != 0;
    }

    public boolean hasSound() {
        return (flags & FLAG_SOUND) != 0;
    }

    public boolean hasNationsWarning() {
        return (flags & FLAG_NATIONS_WARNING) != 0;
    }

    public boolean isIWSTabDefault() {
        return (flags & FLAG_IWS_TAB_DEFAULT) != 0;
    }
}
