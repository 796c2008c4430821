package at.dortevan.mutabor;

import java.nio.charset.Charset;

/**
 * Shared constants; Utf8 is the default charset for string and byte conversion.
 */
public class Constants {
	public final static int ReasonablePrime = 92821;

	/**
	 * The charset for normal string &lt;-&gt; bytes conversion.
	 * <p>
	 * Do not rely on these constants for protocols  / data you write completely by hand.
	 * Use an explicit Charset and make it clear in the docs and review that this is the case!
	 */
	public static final Charset Utf8 = Charset.forName("UTF-8");
}
