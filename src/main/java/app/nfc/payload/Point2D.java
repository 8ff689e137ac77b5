/*
 * Immutable pair of double coordinates whose equality and hash are computed from the values.
 */
package app.nfc.payload;

public final class Point2D {

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public final double x;
    public final double y;

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Point2D) {
                Point2D point2d = (Point2D) o;
                // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, which
                // agrees with the bit-based hash below.
                if (Double.compare(x, point2d.x) == 0 && Double.compare(y, point2d.y) == 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        long l = Double.doubleToLongBits(x);
        // Folds each 64-bit pattern to an int as Double.hashCode does, then combines them with
        // multiplier 31.
        int i = (int) (l ^ l >>> 32);
        l = Double.doubleToLongBits(y);
        int j = (int) (l ^ l >>> 32);
        return i * 31 + j;
    }

    @Override
    public String toString() {
        return "Point2D(x=" + x + ", y=" + y + ")";
    }
}
