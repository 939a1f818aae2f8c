package zoz.reciteword.util;

/**
 * The default {@link com.a.a.a_2}.
 *
 */
public class DefaultTicker extends com.a.a.a_2 {
	/**
	 * Creates a new default ticker.
	 */
	public static DefaultTicker create() {
		// Wraps the ticker TickerFactory picks: Choreographer on API 16 and up, Handler below.
		return new DefaultTicker(TickerFactory.create());
	}
	
	//Internal
	private DefaultTicker(com.a.a.g ticker) {
		super(ticker);
	}
}
