package eye.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * Reading, writing and tidying files and folders; text is UTF-8.
 */
public class FileUtil {

	/**
	 * A file or url that does not exist.
	 */
	public static class NotFoundException extends RuntimeException {
		public NotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * Deletes what the folder holds and keeps the folder. A file that cannot be deleted, e.g. one
	 * still open, is left. A null folder is ignored.
	 */
	public static void clear(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File file : files) {
				FileUtils.deleteQuietly(file);
			}
		}
	}

	/**
	 * Makes the folder and its parents when missing.
	 */
	public static File ensureDir(File dir) {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new UtilException("Cannot make the folder " + dir.getAbsolutePath());
		}
		return dir;
	}

	public static File ensureDir(String dir) {
		return ensureDir(new File(dir));
	}

	/**
	 * Clears the hidden attribute on Windows. Elsewhere a file is hidden by its leading dot, so it
	 * is left as it is.
	 */
	public static void ensureNotHidden(File file) {
		if (isWindows() && file.isHidden()) {
			try {
				Files.setAttribute(file.toPath(), "dos:hidden", false);
			} catch (IOException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static String load(String path) {
		try {
			return Files.readString(new File(path).toPath());
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static void saveFile(String path, String content) {
		try {
			Files.writeString(new File(path).toPath(), content, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}
