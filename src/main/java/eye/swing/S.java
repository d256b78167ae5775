package eye.swing;

import java.awt.Frame;

/**
 * Shared Swing state: root is the client's main window, the owner of its dialogs (null when there
 * is none, e.g. headless).
 */
public class S {
	public static Frame root;
}
