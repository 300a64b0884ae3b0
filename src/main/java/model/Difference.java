/*
 * Holds one difference's geometry and found state. Everything except found is fixed at
 * construction, and the found flag is the only thing the game changes.
 */
package model;

import android.graphics.Point;

/**
 * One difference of a level: its shape (1 a circle given by four points, any other value a
 * polygon), the points in picture pixels, its centre and whether the player has found it.
 */
public class Difference {
    private final int id;
    private final int shape;
    private final Point[] points;
    private final Point position;
    /**
     * False until setFound; no other code path resets it.
     */
    private boolean found;

    public Difference(int id, int shape, Point[] points, Point position) {
        this.id = id;
        this.shape = shape;
        this.points = points;
        this.position = position;
    }

    public int getId() {
        return id;
    }

    public int getShape() {
        return shape;
    }

    public Point[] getPoints() {
        // Returns the array itself rather than a copy, so a caller that changes an element changes
        // this difference.
        return points;
    }

    public Point getPosition() {
        return position;
    }

    public int getX() {
        // getX and getY read position directly, so a Difference built with a null position throws
        // here.
        return position.x;
    }

    public int getY() {
        return position.y;
    }

    public boolean isFound() {
        return found;
    }

    public void setFound(boolean found) {
        this.found = found;
    }
}
