package camera;

/**
 * Read-only tags attached to a capture.
 */
public final class TagBundle {

    private static final TagBundle EMPTY = new TagBundle();

    private TagBundle() {
    }

    public static TagBundle empty() {
        return EMPTY;
    }
}
