/*
 * Handwriting pad: dashed guide lines and finished strokes live on an offscreen bitmap, while the
 * stroke under the finger is a Path drawn over it each frame. The first draw with a non-zero size
 * calls drawGrid, which creates the bitmap, its canvas and the path that the touch helpers use, so
 * touches need that draw to have happened. onTouchEvent smooths moves into the path, commits it to
 * the bitmap on lift, and calls OnStrokeListener when the lift is within 10 px of the press.
 */
package zoz.reciteword.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import zoz.reciteword.R;

public class StrokeView extends ImageView {
    private static String TAG = "StrokeView";
    private String text;
    private float textWidth, textX, textY;
    private Matrix shaderMatrix;
    private float shaderOffset;
    private LinearGradient shader;
    private boolean sweeping;
    private Path path;
    private Canvas bitmapCanvas;
    private Bitmap bitmap;
    private Paint strokePaint, bitmapPaint, guidePaint;
    private TextPaint fillPaint, outlinePaint;
    private DynamicLayout layout;
    private float lastX, lastY;
    private float downX, downY;
    private OnStrokeListener clickListener;
    private int bgColor;
    private boolean needsInit = true;

    private int textSize;

    public StrokeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StrokeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Resources resources = context.getResources();
        bgColor = resources.getColor(R.color.bg_color);
        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(getResources().getColor(R.color.stroke_write));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(7);

        float density = context.getResources().getDisplayMetrics().density;
        // 50 dp in pixels; drawGrid may shrink it to fit the height.
        textSize = (int) (density * 50);

        guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        guidePaint.setColor(getResources().getColor(R.color.green_line));
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(2);
        DashPathEffect effect = new DashPathEffect(new float[]{30, 20, 5, 20}, 1);
        guidePaint.setPathEffect(effect);

        outlinePaint = new TextPaint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setTextAlign(Paint.Align.LEFT);
        outlinePaint.setTextSize(textSize);
        outlinePaint.setColor(0xffEF1515);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2);
        outlinePaint.setTypeface(Typeface.DEFAULT);

        fillPaint = new TextPaint();
        fillPaint.setAntiAlias(true);
        fillPaint.setTextAlign(Paint.Align.LEFT);
        fillPaint.setTextSize(textSize);
        fillPaint.setColor(0xff3B9D3D);
        fillPaint.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Centres the text horizontally by the outline paint's width; the baseline is a fixed 300 px.
     * A null text becomes empty, giving textWidth 0.
     */
    private void layoutText() {
        if (text == null) text = "";

        int width = getWidth();

        textWidth = outlinePaint.measureText(text);
        textX = (width - textWidth) / 2f;
        textY = 300;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutText();
    }

    private void startPath(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    /**
     * Moves under 4 px on both axes are dropped without updating lastX and lastY, so small steps
     * add up until one reaches the threshold. Each accepted point curves to the midpoint between
     * it and the previous point, with the previous point as control: from (0,0) to (10,0) the
     * curve ends at (5,0).
     */
    private void extendPath(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        if (dx >= 4 || dy >= 4) {
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
    }

    /**
     * The closing segment runs to the last accepted point, not to the lift position x, y. The path
     * is then copied into the bitmap and reset, so onDraw stops drawing it live.
     */
    private void finishPath(float x, float y) {
        path.lineTo(lastX, lastY);
        bitmapCanvas.drawPath(path, strokePaint);
        path.reset();
    }

    /**
     * Only the press and lift positions are compared, so a stroke that wanders and returns within
     * 10 px of its start counts as a tap.
     */
    private boolean isMoved(MotionEvent event) {
        float currentX = event.getX();
        float currentY = event.getY();
        return Math.abs(currentX - downX) > 10 || Math.abs(currentY - downY) > 10;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                startPath(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                extendPath(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                finishPath(x, y);
                invalidate();
                if (clickListener != null && !isMoved(event)) clickListener.onStrokeFinished();
                break;
        }
        return true;
    }

    /**
     * Builds a fresh bitmap and path on each call, so it also wipes every committed stroke. The
     * four guide lines are textSize apart and centred: density 2 gives textSize 100, and a 240 px
     * height shrinks it to 80, putting lines at y 0, 80, 160 and 240. Only the grid uses the
     * shrunk size; the text paints keep the size set in init.
     */
    public void drawGrid() {
        int h = getHeight();
        int w = getWidth();

        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
        path = new Path();

        if (h < textSize * 3) {
            textSize = h / 3;
        }
        int startY = h / 2 - (int) (textSize * 1.5);
        for (int i = 0; i < 4; i++) {
            bitmapCanvas.drawLine(0, startY, w, startY, guidePaint);
            startY += textSize;
        }
        setImageBitmap(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(bgColor);
        // Returning before drawGrid avoids asking Bitmap.createBitmap for a zero width or height,
        // which it rejects.
        if (getWidth() == 0 || getHeight() == 0) return;

        if (bitmap == null || bitmapPaint == null) {
            needsInit = true;
        }

        if (needsInit) {
            drawGrid();
            needsInit = false;
        }

        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.drawPath(path, strokePaint);
        if (layout != null) {
            canvas.save();
            // save and restore confine the 250 px shift to the layout.
            canvas.translate(0, 250);
            layout.draw(canvas);
            canvas.restore();
        }

        if (sweeping && shaderMatrix != null) {
            // Each frame moves the shader 80 px; with textWidth 200 and a start at 0 the offsets
            // run 80, 160, 240, and at 240 the sweep stops and the offset becomes -80 for the next
            // run. One more redraw is still posted after the stop.
            shaderOffset += 80;
            if (shaderOffset > textWidth) {
                shaderOffset = -80;
                sweeping = false;
                fillPaint.setShader(null);
            } else {
                shaderMatrix.setTranslate(shaderOffset, 0);
                shader.setLocalMatrix(shaderMatrix);
            }
            postInvalidateDelayed(20);
        }
    }

    public void setClickListener(OnStrokeListener listener) {
        clickListener = listener;
    }

    public interface OnStrokeListener {
        public void onStrokeFinished();
    }
}
