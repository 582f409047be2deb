/*
 * Paints soft shadow bands for rounded shapes: a radial gradient for corner arcs and a linear
 * gradient for straight edges. Both fade through the three alpha levels set by setShadowColor.
 * Each draw concatenates the caller's Matrix between save and restore and may change the passed
 * rectangle in place. The gradient stop and colour arrays are static and rewritten on every draw,
 * so all instances share them.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowPainter {

    /**
     * Stop 0 is fixed; stops 1 and 2 are recomputed for each arc from the shadow width.
     */
    private static final float[] radialStops = new float[]{0f, 0f, 0.5f, 1f};
    private static final int[] radialColors = new int[4];
    private static final float[] linearStops = new float[]{0f, 0.5f, 1f};
    private static final int[] linearColors = new int[3];
    private final Path arcPath = new Path();

    private int colorOuter;
    private int colorMiddle;
    private int colorInner;
    private final Paint radialPaint;
    private final Paint linearPaint;
    private Paint clearPaint = new Paint();
    private final Paint colorPaint = new Paint();


    public ShadowPainter() {
        this(Color.BLACK);
    }

    public ShadowPainter(int shadowColor) {
        setShadowColor(shadowColor);
        clearPaint.setColor(0);
        radialPaint = new Paint(Paint.DITHER_FLAG);
        radialPaint.setStyle(Paint.Style.FILL);

        linearPaint = new Paint(radialPaint);
    }

    public void drawArcShadow(Canvas canvas, Matrix matrix, RectF oval, int shadowWidth, float startAngle, float sweepAngle) {
        // A negative sweep skips growing the oval and the interior clip, and reverses the colour
        // order.
        boolean clockwise = sweepAngle < 0;
        final Path arcPath = this.arcPath;
        if (!clockwise) {
            arcPath.rewind();
            arcPath.moveTo(oval.centerX(), oval.centerY());
            arcPath.arcTo(oval, startAngle, sweepAngle);
            arcPath.close();
            // Grows the caller's oval outward by shadowWidth. The arc path was built from the
            // original bounds, so it still marks the shape's interior.
            oval.inset(-shadowWidth, -shadowWidth);
            radialColors[0] = 0;
            radialColors[1] = colorOuter;
            radialColors[2] = colorMiddle;
            radialColors[3] = colorInner;
        } else {
            radialColors[0] = 0;
            radialColors[1] = colorInner;
            radialColors[2] = colorMiddle;
            radialColors[3] = colorOuter;
        }

        float radius = oval.width() / 2;

        // Prevent a RadialGradient being created with a 0 radius
        if (radius <= 0) {
            return;
        }

        // For example, radius 50 and shadowWidth 10 give an inner stop of 0.8 and a middle stop of
        // 0.9, so the last fifth of the radius carries the band.
        float innerStopFraction = 1 - (shadowWidth / radius);
        radialStops[1] = innerStopFraction; // Inner
        radialStops[2] = innerStopFraction + ((1 - innerStopFraction) / 2); // Middle

        RadialGradient radialGradient = new RadialGradient(oval.centerX(), oval.centerY(),
                radius, radialColors, radialStops, Shader.TileMode.CLAMP);
        radialPaint.setShader(radialGradient);

        canvas.save();
        canvas.concat(matrix);
        // Scaling y by height over width makes the circular gradient match an elliptical oval.
        float stretch = oval.height() / oval.width();
        canvas.scale(1f, stretch);
        if (!clockwise) {
            // Clipping out the arc interior keeps the shadow to the ring outside the shape.
            canvas.clipPath(arcPath, Region.Op.DIFFERENCE);
            canvas.drawPath(arcPath, clearPaint);
        }
        canvas.drawArc(oval, startAngle, sweepAngle, true, radialPaint);
        canvas.restore();
    }

    public void drawLinearShadow(Canvas canvas, Matrix matrix, RectF rect, int shadowWidth) {

        // Extends the bottom by shadowWidth and then shifts the rect up by the same amount. The
        // net effect is that the top rises by shadowWidth and the bottom stays; the caller's rect
        // is modified.
        rect.bottom += shadowWidth;
        rect.offset(0, -shadowWidth);

        linearColors[0] = colorInner;
        linearColors[1] = colorMiddle;
        linearColors[2] = colorOuter;
        linearPaint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, linearColors, linearStops, Shader.TileMode.CLAMP));

        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(rect, linearPaint);
        canvas.restore();
    }

    public Paint getColorPaint() {
        return colorPaint;
    }


    /**
     * Derives three shade levels from one colour through ColorUtils; the colour paint uses the
     * outer level.
     */
    public void setShadowColor(int shadowColor) {
        // An alpha of 0x44 is about 27% opacity and 0x14 about 8%; the inner level is fully
        // transparent.
        colorOuter = ColorUtils.setAlphaComponent(shadowColor, 0x44);
        colorMiddle = ColorUtils.setAlphaComponent(shadowColor, 0x14);
        colorInner = ColorUtils.setAlphaComponent(shadowColor, 0);

        colorPaint.setColor(colorOuter);
    }
}
