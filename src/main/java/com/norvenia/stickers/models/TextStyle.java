/*
 * Holds a text sticker's colours and line spacing, and applies them while the sticker draws.
 * stylize sets the text colour, and correctBounds widens the padding for a background.
 * drawBackground paints that background rotated about the text rect, and drawTextOnPath draws one
 * stage of the text, the stages being counted by getDrawTextStepsCount. An outline adds a stroke
 * stage and makes forceDrawFromBitmap true. The four fields go through a Parcel in a fixed order.
 */
package com.norvenia.stickers.models;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;

import com.norvenia.stickers.controls.TextStickerDrawable;

/**
 * How a text sticker looks: its text colour (0: keep the sticker's), an outline drawn as a first
 * stage under the fill (0: none), a rounded background (0: none) and the line spacing.
 */
public class TextStyle implements Parcelable {
    public final int textColor;
    public final int outlineColor;
    public final int backgroundColor;
    public final float lineSpacing;

    public TextStyle(int textColor, int outlineColor, int backgroundColor, float lineSpacing) {
        this.textColor = textColor;
        this.outlineColor = outlineColor;
        this.backgroundColor = backgroundColor;
        this.lineSpacing = lineSpacing;
    }

    /**
     * All zeros mean no colour override, no outline and no background; a spacing of 1 keeps the
     * normal line height.
     */
    public static TextStyle getDefaultTextStyle() {
        return new TextStyle(0, 0, 0, 1f);
    }

    public void stylize(TextStickerDrawable sticker) {
        // Zero counts as unset, so fully transparent black can't be used as a text colour.
        if (textColor != 0) sticker.setTextColor(textColor);
    }

    public int getDrawTextStepsCount() {
        return outlineColor != 0 ? 2 : 1;
    }

    public float getLineSpacingMultiplier() {
        return lineSpacing;
    }

    /** Bitmap drawing keeps an outline crisp under rotation. */
    public boolean forceDrawFromBitmap() {
        return outlineColor != 0;
    }

    /** Room for the background around the text: a quarter of the text size on each side. */
    public void correctBounds(RectF padding, PointF scale, float textSize) {
        if (backgroundColor == 0) return;
        // Example: a text size of 40 adds 10 to every side; padding is added to, not replaced.
        float p = textSize / 4f;
        padding.left += p;
        padding.top += p;
        padding.right += p;
        padding.bottom += p;
    }

    public void drawBackground(Canvas canvas, RectF rect, float angle, TextPaint paint, PointF scale) {
        if (backgroundColor == 0) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(backgroundColor);
        // The corner radius equals the padding that correctBounds adds, a quarter of the text
        // size.
        float r = paint.getTextSize() / 4f;
        // save and restore keep the rotation to the background, so anything drawn later on this
        // canvas is not rotated.
        canvas.save();
        canvas.rotate(angle, rect.centerX(), rect.centerY());
        canvas.drawRoundRect(rect, r, r, p);
        canvas.restore();
    }

    /** Stage 0 of two draws the outline; the last stage draws the fill. */
    public void drawTextOnPath(Canvas canvas, String text, Path path, float hOffset, float vOffset,
                               TextPaint paint, PointF scale, String typefaceId, int angle, int stage) {
        if (stage == 0 && getDrawTextStepsCount() == 2) {
            int color = paint.getColor();
            Paint.Style style = paint.getStyle();
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is an eighth of the text size, for example 5 px for a 40 px text.
            paint.setStrokeWidth(paint.getTextSize() / 8f);
            // Keeps the outline's RGB but takes the paint's alpha, so the outline fades with the
            // text: outline 0xFF000000 on a paint with alpha 0x80 gives 0x80000000.
            paint.setColor(outlineColor & 0x00FFFFFF | color & 0xFF000000);
            canvas.drawTextOnPath(text, path, hOffset, vOffset, paint);
            // Style and colour are put back so that the fill stage draws with the sticker's own
            // paint.
            paint.setStyle(style);
            paint.setColor(color);
            return;
        }
        canvas.drawTextOnPath(text, path, hOffset, vOffset, paint);
    }

    /**
     * Reads in the order writeToParcel writes (text, outline, background, spacing); if one order
     * changes without the other, the fields get mixed up.
     */
    protected TextStyle(Parcel in) {
        this(in.readInt(), in.readInt(), in.readInt(), in.readFloat());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(textColor);
        dest.writeInt(outlineColor);
        dest.writeInt(backgroundColor);
        dest.writeFloat(lineSpacing);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TextStyle> CREATOR = new Creator<TextStyle>() {
        @Override
        public TextStyle createFromParcel(Parcel in) {
            return new TextStyle(in);
        }

        @Override
        public TextStyle[] newArray(int size) {
            return new TextStyle[size];
        }
    };
}
