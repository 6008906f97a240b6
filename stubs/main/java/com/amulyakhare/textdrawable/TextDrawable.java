// Stand-in for com.amulyakhare:textdrawable (TextDrawable), which no registry serves: the letter tile
// of the drawer rows. Only the members the app calls: builder().beginConfig().fontSize(n)
// .toUpperCase().endConfig().buildRect(text, colour).
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

/** Fills its bounds with the colour and draws the text centred in white at the font size (px). */
public class TextDrawable extends ShapeDrawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    private TextDrawable(Builder builder) {
        super(new RectShape());
        // No intrinsic size (ShapeDrawable's is 0, which ImageView would not draw): the tile fills its view.
        setIntrinsicWidth(-1);
        setIntrinsicHeight(-1);
        getPaint().setColor(builder.color);
        text = builder.upperCase ? builder.text.toUpperCase() : builder.text;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(builder.fontSize);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // The baseline sits so that the glyphs' vertical middle is at the centre of the bounds.
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    public static class Builder {
        /**
         * Stays 0 when fontSize is not called; the library's builder instead defaults to -1 and
         * then uses half the smaller side of the bounds.
         */
        private int fontSize;
        private boolean upperCase;
        private String text;
        private int color;

        public Builder beginConfig() {
            return this;
        }

        public Builder fontSize(int size) {
            fontSize = size;
            return this;
        }

        public Builder toUpperCase() {
            upperCase = true;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRect(String text, int color) {
            this.text = text;
            this.color = color;
            return new TextDrawable(this);
        }
    }
}
