package eye.util;

/**
 * Can also be found under other names than its own.
 */
public interface HasAliases {
	String[] getAliases();
}
