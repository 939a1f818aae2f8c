package zoz.reciteword.widget.signatureview.model;

/**
 * A touch point of a stroke with the time it was seen, so that the pen speed can be told.
 */
public class TimedPoint {
    public final float x;
    public final float y;
    public final long time;

    public TimedPoint(float x, float y, long time) {
        this.x = x;
        this.y = y;
        this.time = time;
    }

    /**
     * Pixels per millisecond from start to this point; points seen in the same millisecond count
     * as 1 ms apart.
     */
    public float speedFrom(TimedPoint start) {
        long elapsed = Math.max(1, time - start.time);
        return (float) Math.hypot(x - start.x, y - start.y) / elapsed;
    }
}
