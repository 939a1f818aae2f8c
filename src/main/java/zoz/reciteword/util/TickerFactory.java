/*
 * Picks a frame ticker by API level: Choreographer frame callbacks from Jelly Bean on, otherwise a
 * Handler runnable that reposts itself. Once a() starts a ticker, each tick measures the
 * milliseconds since the previous tick with SystemClock.uptimeMillis, passes them to a.b, and
 * schedules the next tick. b() clears the running flag and removes the pending callback. The flag
 * makes a repeated start a no-op and makes a tick that was already queued return without
 * rescheduling.
 */
package zoz.reciteword.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Choreographer;

/**
 * A factory to create and return the default ticker
 *
 */
abstract class TickerFactory {
	/**
	 * Creates a new ticker for the running platform
	 */
	public static com.a.a.g create() {
    int version = android.os.Build.VERSION.SDK_INT;
		if (version >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			return ChoreographerTicker.create();
		} else {
			return HandlerTicker.create();
		}
	}

	//Internal

	/**
	 * A ticker for platforms API 16 (Jelly Bean 4.1) and above
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static class ChoreographerTicker extends com.a.a.g {
		private final Choreographer choreographer;
    private boolean running;

    private long lastFrameTime;
    private final Choreographer.FrameCallback frameCallback;
    
    public static ChoreographerTicker create() {
			return new ChoreographerTicker(Choreographer.getInstance());
		}
    
		public ChoreographerTicker(Choreographer choreographer) {
			this.choreographer = choreographer;
      
      frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
          // Returning without reposting ends the loop, so ticks resume only through a later start.
          if (!running || a == null) {
            return;
          }
          
          long now = SystemClock.uptimeMillis();
          // The value passed is the real time since the last tick, for example about 16 ms between
          // frames at 60 Hz; the first tick measures from the start call.
          a.b(now - lastFrameTime);
          lastFrameTime = now;
          
          //调用自身，循环显示
          choreographer.postFrameCallback(frameCallback);
        }
      };
		}
    
		@Override
		public void a() {
			if (running) {
				return;
			}
      
      running = true;
      lastFrameTime = SystemClock.uptimeMillis();
      // Removing before posting keeps at most one callback queued, even if one from an earlier run
      // is still pending.
      choreographer.removeFrameCallback(frameCallback);
      choreographer.postFrameCallback(frameCallback);
		}

		@Override
		public void b() {
			running = false;
      choreographer.removeFrameCallback(frameCallback);
		}
	}

	/**
	 * A ticker for platforms API below 16 (Jelly Bean 4.1)
	 */
	private static class HandlerTicker extends com.a.a.g {
		private final Handler handler;
    private boolean running;
    private long lastFrameTime;
    private final Runnable frameRunnable;

    public static com.a.a.g create() {
			// new Handler() binds to the calling thread's looper, so create must run on a thread
			// that has one, such as the main thread.
			return new HandlerTicker(new Handler());
		}
    
		public HandlerTicker(Handler handler) {
			this.handler = handler;
      frameRunnable = new Runnable() {
        @Override
        public void run() {
          if (!running || a == null) {
            return;
          }
          
          long now = SystemClock.uptimeMillis();
          a.b(now - lastFrameTime);
          lastFrameTime = now;
          // Uses post without a delay, so ticks follow the looper's pace rather than the display's
          // frame rate.
          handler.post(frameRunnable);
        }
      };
		}

		@Override
		public void a() {
			if (running) {
				return;
			}
      
      running = true;
      lastFrameTime = SystemClock.uptimeMillis();
      
      handler.removeCallbacks(frameRunnable);
      handler.post(frameRunnable);
		}

		@Override
		public void b() {
			running = false;
      handler.removeCallbacks(frameRunnable);
		}
	}
}
