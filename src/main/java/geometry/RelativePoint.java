package geometry;

/**
 * A position given as fractions of an area's width and height.
 */
public class RelativePoint {
    private final float x;
    private final float y;

    public RelativePoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RelativePoint)) {
            return false;
        }
        RelativePoint other = (RelativePoint) o;
        return Float.compare(x, other.x) == 0 && Float.compare(y, other.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
    }
}
