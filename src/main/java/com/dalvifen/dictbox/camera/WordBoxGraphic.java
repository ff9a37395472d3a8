/*
 * Draws the given rectangle as a 4-pixel white outline on each redraw of the overlay.
 */
package com.dalvifen.dictbox.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/** The frame in which the user places the text to photograph. */
public class WordBoxGraphic extends OcrGraphic {
    private final RectF box;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordBoxGraphic(GraphicOverlay<?> overlay, RectF box) {
        super(overlay);
        // The rectangle is kept by reference, so changes made to it show on the next redraw.
        this.box = box;
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(box, paint);
    }
}
