package eye.util;

/**
 * Base of objects that are chosen by their type, such as the renderers of each kind of widget.
 */
public abstract class TypedObject {
}
