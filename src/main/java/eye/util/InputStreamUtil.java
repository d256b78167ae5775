package eye.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads streams and bundled resources whole; text is UTF-8.
 */
public class InputStreamUtil {

	public static byte[] getBytesFromInputStream(InputStream in) {
		try {
			return in.readAllBytes();
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * A resource beside the given class, such as "mprops.tsv" next to StockData.
	 */
	public static String loadResource(Class<?> near, String name) {
		return read(near.getResourceAsStream(name), near.getPackageName() + "/" + name);
	}

	/**
	 * A resource at the root of the class path.
	 */
	public static String loadResource(String name) {
		return read(InputStreamUtil.class.getClassLoader().getResourceAsStream(name), name);
	}

	/**
	 * Leaves the stream open.
	 */
	public static String toString(InputStream in) {
		return toString(in, false);
	}

	public static String toString(InputStream in, boolean close) {
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		} finally {
			if (close) {
				try {
					in.close();
				} catch (IOException e) {
					// the text is read already
				}
			}
		}
	}

	private static String read(InputStream in, String name) {
		if (in == null) {
			throw new FileUtil.NotFoundException("No resource " + name);
		}
		return toString(in, true);
	}
}
