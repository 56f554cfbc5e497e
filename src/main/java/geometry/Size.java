package geometry;

/**
 * An immutable width and height in pixels.
 */
public class Size {
    public static final Size EMPTY = new Size(0, 0);

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Size grow(int dWidth, int dHeight) {
        return new Size(width + dWidth, height + dHeight);
    }

    /**
     * Only a size with room in both directions is valid.
     */
    public boolean isValid() {
        return width > 0 && height > 0;
    }
}
