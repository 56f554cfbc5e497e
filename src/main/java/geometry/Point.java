package geometry;

/**
 * An immutable point in pixels.
 */
public class Point {
    private final int x;
    private final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public Point offset(int dx, int dy) {
        return new Point(x + dx, y + dy);
    }

    /**
     * Keeps each coordinate within its [min, max] range.
     */
    public Point clamp(int minX, int minY, int maxX, int maxY) {
        return new Point(Math.max(minX, Math.min(maxX, x)), Math.max(minY, Math.min(maxY, y)));
    }
}
