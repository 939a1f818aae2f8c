/*
 * Captures finger strokes into an offscreen bitmap and draws that bitmap plus optional animated
 * text. Touch events start, continue and end a stroke; each move smooths the speed, derives a
 * narrower width for faster motion, and renders a quadratic curve between midpoints of the last
 * three points as dots on the bitmap's canvas. The bitmap is created on the first sized layout and
 * rebuilt by reset. onDraw copies it to the screen, draws the text below it, and during a text
 * animation slides a gradient by reposting itself. A listener hears when a touch ends near where
 * it began.
 */
package zoz.reciteword.widget.signatureview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import zoz.reciteword.R;
import zoz.reciteword.widget.signatureview.model.TimedPoint;

public class SignatureView extends View {

    public static final String TAG = "SignatureView";

    private SignatureListener listener;

    /**
     * The three most recent points of the stroke, oldest first: firstPoint, lastPoint,
     * currentPoint; each new point shifts them along, and a null lastPoint means no stroke has
     * started since construction or reset.
     */
    private TimedPoint lastPoint;
    private TimedPoint firstPoint;
    private TimedPoint currentPoint;

    private Bitmap bitmap;
    private Canvas bitmapCanvas;

    /**
     * Width and smoothed speed carried from one segment to the next, so the width changes
     * gradually along the stroke.
     */
    private float lastStrokeWidth;
    private float lastSpeed;
    private float penSize;
    private int penColor;
    private int backgroundColor;

    private Paint penPaint;
    private Paint bitmapPaint;

    private boolean signatureEnabled;
    /**
     * Set while a move is outside the view's rectangle; re-entering starts a new stroke instead of
     * joining across the gap.
     */
    private boolean outsideBounds;
    private boolean animating;

    private float downX, downY;

    /**
     * Last layout bounds, kept so reset can rebuild a bitmap of the same size.
     */
    private int boundLeft, boundTop, boundRight, boundBottom;
    private Rect touchBounds;
    private Context context;
    private Matrix gradientMatrix;
    private LinearGradient gradient;
    private float textWidth;
    /**
     * Horizontal shift of the text gradient, advanced by 40 px per animation frame.
     */
    private float shaderOffset;
    private float textY;
    private float textStartX;
    private DynamicLayout textLayout;
    private TextPaint outlinePaint;
    private TextPaint fillTextPaint;
    private int textSize;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Makes sure onDraw is called, since the bitmap and text are drawn only there.
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);

        // Attributes are read by index within the signature styleable, each falling back to a
        // resource value when the layout XML leaves it out.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.signature, 0, 0);
        try {
            backgroundColor = attributes.getColor(0, context.getResources().getColor(R.color.white));
            penColor = attributes.getColor(2, context.getResources().getColor(R.color.colorPrimary));
            penSize = attributes.getDimension(3, context.getResources().getDimension(R.dimen.pen_size));
            signatureEnabled = attributes.getBoolean(1, true);
        } finally {
            attributes.recycle();
        }

        // FILL_AND_STROKE with round caps makes each drawPoint a filled dot whose diameter is the
        // current stroke width, so overlapping dots form a continuous line.
        penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        penPaint.setColor(penColor);
        penPaint.setAntiAlias(true);
        penPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setStrokeWidth(penSize);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setStyle(Paint.Style.STROKE);
        bitmapPaint.setStrokeJoin(Paint.Join.ROUND);
        bitmapPaint.setStrokeCap(Paint.Cap.ROUND);
        bitmapPaint.setColor(Color.BLACK);


        // 50 dp in pixels, truncated rather than rounded.
        textSize = (int)(50 * context.getResources().getDisplayMetrics().density);

        outlinePaint = new TextPaint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setTextAlign(Paint.Align.LEFT);
        outlinePaint.setTextSize(textSize);
        outlinePaint.setColor(0xFFEF1515);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2);
        outlinePaint.setTypeface(Typeface.DEFAULT);

        fillTextPaint = new TextPaint();
        fillTextPaint.setAntiAlias(true);
        fillTextPaint.setTextAlign(Paint.Align.LEFT);
        fillTextPaint.setTextSize(textSize);
        fillTextPaint.setColor(0xFF3B9D3D);
        fillTextPaint.setTypeface(Typeface.DEFAULT);
    }

    public float getPenSize() {
        return penSize;
    }

    public void setPenSize(float penSize) {
        this.penSize = penSize;
    }

    public boolean isSignatureEnabled() {
        return signatureEnabled;
    }

    public void setEnableSignature(boolean enabled) {
        this.signatureEnabled = enabled;
    }

    public int getPenColor() {
        return penColor;
    }

    public void setPenColor(int color) {
        this.penColor = color;
        penPaint.setColor(color);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    /**
     * Before the first layout the stored bounds are all zero, so initBitmap leaves the bitmap
     * null.
     */
    public void reset() {
        lastPoint = firstPoint = currentPoint = null;
        lastSpeed = lastStrokeWidth = 0;
        initBitmap(boundLeft, boundTop, boundRight, boundBottom);
        postInvalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        boundLeft = left;
        boundTop = top;
        boundRight = right;
        boundBottom = bottom;

        // Only the first layout with a positive size creates the bitmap; later size changes keep
        // the existing bitmap until reset is called.
        if (bitmap == null) {
            initBitmap(boundLeft, boundTop, boundRight, boundBottom);
        }
    }

    /**
     * Drops the old bitmap first, so a zero or negative width or height leaves both bitmap and
     * canvas null, which drawCurve and onDraw check for.
     */
    private void initBitmap(int left, int top, int right, int bottom) {
        bitmap = null;
        bitmapCanvas = null;
        int width = right - left;
        if (width > 0) {
            int height = bottom - top;
            if (height > 0) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmapCanvas = new Canvas(bitmap);
                bitmapCanvas.drawColor(backgroundColor);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view and multi-touch events return false, so those events are not consumed
        // here.
        if (!isSignatureEnabled()) {
            return false;
        } else if (event.getPointerCount() > 1) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                outsideBounds = false;
                // These bounds are in the parent's coordinates, so ACTION_MOVE offsets the
                // view-local event position by getLeft and getTop before the contains check.
                touchBounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
                startStroke(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endStroke(event.getX(), event.getY());
                // The listener fires only when the finger lifted within 10 px on both axes of the
                // down position, that is a tap rather than a drag.
                if (listener != null && !isMoved(event)) {
                    listener.onStrokeFinished();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Leaving the view ends the stroke once; coming back starts a fresh one, so no
                // segment is drawn across the part outside.
                if (!touchBounds.contains(getLeft() + ((int)event.getX()), getTop() + ((int)event.getY()))) {
                    if (!outsideBounds) {
                        outsideBounds = true;
                        endStroke(event.getX(), event.getY());
                    }
                } else if (outsideBounds) {
                    outsideBounds = false;
                    startStroke(event.getX(), event.getY());
                } else {
                    continueStroke(event.getX(), event.getY());
                }
                break;
        }
        return true;
    }

    private boolean isMoved(MotionEvent event) {
        return Math.abs(event.getX() - downX) > 10 || Math.abs(event.getY() - downY) > 10;
    }

    /**
     * Resets speed to zero and width to the full pen size, and makes all three points the touch
     * position, so the first continueStroke curves out from this point.
     */
    private void startStroke(float x, float y) {
        lastPoint = firstPoint = currentPoint = null;
        lastSpeed = 0;
        lastStrokeWidth = penSize;
        currentPoint = new TimedPoint(x, y, System.currentTimeMillis());
        lastPoint = currentPoint;
        firstPoint = lastPoint;
        postInvalidate();
    }

    private void continueStroke(float x, float y) {
        if (lastPoint == null) {
            return;
        }

        // Shifts the window: the old control point becomes the oldest point and the new touch
        // point the newest.
        firstPoint = lastPoint;
        lastPoint = currentPoint;
        currentPoint = new TimedPoint(x, y, System.currentTimeMillis());

        // Exponential smoothing weights the new reading by 0.2: a previous speed of 2 and a new
        // reading of 7 give 1.6 + 1.4 = 3.0.
        float speed = lastSpeed * 0.8f + currentPoint.speedFrom(lastPoint) * 0.2f;
        float strokeWidth = calcStrokeWidth(speed);
        drawSegment(lastStrokeWidth, strokeWidth, speed);
        lastSpeed = speed;
        lastStrokeWidth = strokeWidth;
        postInvalidate();

    }

    /**
     * Draws one last segment that tapers from the current width to zero, which drawCurve raises to
     * 1 px.
     */
    private void endStroke(float x, float y) {
        if (lastPoint == null) {
            return;
        }

        firstPoint = lastPoint;
        lastPoint = currentPoint;
        currentPoint = new TimedPoint(x, y, System.currentTimeMillis());
        drawSegment(lastStrokeWidth, 0, lastSpeed);

        postInvalidate();

    }

    /**
     * Width shrinks by one pixel per unit of speed: pen size 8 at speed 3 gives 5. High speeds can
     * make it zero or negative, which drawCurve clamps to 1.
     */
    private float calcStrokeWidth(float speed) {
        float widthDiff = 1 * speed;
        return penSize - widthDiff;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // No bitmap exists while the view has a zero width or height.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
        if (textLayout != null) {
            canvas.save();
            // Text is drawn 250 px below the top of the view, over the signature.
            canvas.translate(0, 250);
            textLayout.draw(canvas);
            canvas.restore();
        }
        // Each frame moves the gradient 40 px and reposts after 20 ms; once the offset passes the
        // text width the shader is removed and the offset set to -40, so the next animation's
        // first frame starts at 0.
        if (animating && gradientMatrix != null) {
            shaderOffset += 40;
            if (shaderOffset > textWidth) {
                shaderOffset = -40;
                animating = false;
                fillTextPaint.setShader(null);
            } else {
                gradientMatrix.setTranslate(shaderOffset, 0);
                gradient.setLocalMatrix(gradientMatrix);

            }
            postInvalidateDelayed(20);
        }
    }

    /**
     * Curves from the midpoint of the two older points to the midpoint of the two newer ones with
     * the middle point as control; consecutive curves share endpoints, so the stroke stays smooth
     * where they join.
     */
    private void drawSegment(float startWidth, float endWidth, float speed) {

        TimedPoint p1 = midPoint(lastPoint, firstPoint);
        TimedPoint p2 = midPoint(currentPoint, lastPoint);
        drawCurve(p1, lastPoint, p2, startWidth, endWidth, speed);
    }

    private void drawCurve(TimedPoint startPoint, TimedPoint controlPoint1, TimedPoint endPoint,
                           float startWidth, float endWidth, float speed) {

        if (bitmapCanvas == null) {
            return;
        }

        float step;
        // Moderate speeds sample more finely: speed 5 gives step 0.0085 - 0.0025 = 0.006, about
        // 167 dots, against 100 dots at the default 0.010; near 15 the step approaches 0.001.
        if (speed > 1.6f && speed < 15) {
            step = 0.0085f - speed * 0.0005f;
        } else {
            step = 0.010f;
        }
        // Two rounds of linear interpolation give the point at parameter i on the quadratic Bezier
        // curve, and the width is interpolated linearly along the same parameter.
        for (float i = 0.0f; i < 1.0f; i += step) {
            float x1 = lerp(startPoint.x, controlPoint1.x, i);
            float y1 = lerp(startPoint.y, controlPoint1.y, i);
            float x2 = lerp(controlPoint1.x, endPoint.x, i);
            float y2 = lerp(controlPoint1.y, endPoint.y, i);
            float x = lerp(x1, x2, i);
            float y = lerp(y1, y2, i);
            float strokeWidth = startWidth + ((endWidth - startWidth) * i);
            penPaint.setStrokeWidth(strokeWidth < 1 ? 1 : strokeWidth);
            bitmapCanvas.drawPoint(x, y, penPaint);
        }
    }

    private float lerp(float start, float end, float d) {
        return start + (end - start) * d;
    }

    private TimedPoint midPoint(TimedPoint p1, TimedPoint p2) {
        // Time is averaged with integer division, so an odd sum loses its half millisecond.
        return new TimedPoint((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f, (p1.time + p2.time) / 2L);
    }

    public String getVersionName() {
        return "3.0.3";
    }

    /**
     * The text is laid out centered over the current view width; the start x that positions the
     * gradient is only recomputed when animating.
     */
    public void setSignatureText(Editable text, boolean animate) {
        textLayout = new DynamicLayout(text, fillTextPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);
        if (animate) {
            centerText(text.toString());
            animating = true;
            textWidth = outlinePaint.measureText(text.toString());
            // A 100 px diagonal band of three colors, clamped at its ends; onDraw shifts it
            // sideways through its local matrix to sweep the highlight across the text.
            gradient = new LinearGradient(textStartX, 0, textStartX + 100, 100,
                    new int[]{0xFF6FBF70, 0xFF77FF7D, 0xFF6FBF70},
                    new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP);

            fillTextPaint.setShader(gradient);
            gradientMatrix = new Matrix();
            gradient.setLocalMatrix(gradientMatrix);
        } else {
            fillTextPaint.setShader(null);
        }

        invalidate();
    }

    /**
     * Unlike setSignatureText, this always recomputes the centered position, even when not
     * animating.
     */
    public void setSignatureTextAnimated(Editable text, boolean animate) {
        textLayout = new DynamicLayout(text, fillTextPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);
        centerText(text.toString());

        if (animate) {
            animating = true;
            textWidth = outlinePaint.measureText(text.toString());
            gradient = new LinearGradient(textStartX, 0, textStartX + 100, 100,
                    new int[]{0xFF6FBF70, 0xFF77FF7D, 0xFF6FBF70},
                    new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP);

            fillTextPaint.setShader(gradient);
            gradientMatrix = new Matrix();
            gradient.setLocalMatrix(gradientMatrix);
        } else {
            fillTextPaint.setShader(null);
        }

        invalidate();
    }

    private void centerText(String text) {
        if (text == null) {
            text = "";
        }
        // Measured with the outline paint, which has the same text size and typeface as the fill
        // paint.
        textWidth = outlinePaint.measureText(text);
        textStartX = (getWidth() - textWidth) / 2;
        textY = 300;
    }

    /**
     * Returns null until a bitmap exists; otherwise a bitmap scaled with filtering to the same
     * width and height.
     */
    public Bitmap getSignatureBitmap() {
        Bitmap whiteBgBitmap = null;
        if (bitmap != null) {
            whiteBgBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        }
        return whiteBgBitmap;
    }

    /**
     * A null argument is ignored. The bitmap must be mutable to back a Canvas, strokes are drawn
     * onto it directly, and its size is not checked against the view bounds.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        this.bitmap = bitmap;
        bitmapCanvas = new Canvas(bitmap);
        postInvalidate();
    }

    public void setClickListener(SignatureListener listener) {
        this.listener = listener;
    }

    public interface SignatureListener {
        void onStrokeFinished();
    }
}
