/*
 * Crops a bitmap to a circle through the parent transform, then strokes a 3-pixel white ring onto
 * that same output bitmap.
 */
package net.norvonor.jlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Picasso transformation: the round crop of CircleTransform with a white ring around it.
 */
public class BorderedCircleTransform extends CircleTransform {
    private static final float BORDER = 3f;

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap output = super.transform(source);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(BORDER);
        paint.setColor(Color.WHITE);

        float r = output.getWidth() / 2f;
        // The radius is r - BORDER/2 because a stroke is centred on its path, so this keeps the
        // whole ring inside the bitmap; width 100 gives r 50 and a path radius of 48.5, painting
        // from 47 to 50.
        new Canvas(output).drawCircle(r, r, r - BORDER / 2, paint);
        return output;
    }

    @Override
    public String key() {
        return "bordered-circle";
    }
}
