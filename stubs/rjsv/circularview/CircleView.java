// Stand-in for the CircularView library's CircleView (rjsv.circularview, not served): a ring that
// fills clockwise with the progress value, 0 to 100.
package rjsv.circularview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private int progress;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgressValue(int value) {
        progress = Math.max(0, Math.min(100, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.max(2, Math.min(getWidth(), getHeight()) / 10f);
        paint.setStrokeWidth(stroke);
        box.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(box, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x19, 0x76, 0xD2));
        canvas.drawArc(box, -90, 360f * progress / 100, false, paint);
    }
}
