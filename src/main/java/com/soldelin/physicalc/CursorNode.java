/*
 * Records a cursor position on screen together with a status code and the list of PadElement items
 * attached to it. x is fixed at construction, while y and status can be changed. The element list
 * is stored and returned by reference, so changes made through getElements show up in this node.
 */
package com.soldelin.physicalc;

import java.util.ArrayList;
import java.util.Objects;

public final class CursorNode {
    public CursorNode( float x, float y, int cursorStatus, ArrayList<PadElement> elements){
        super();
        this.x = x;
        this.y = y;
        this.status = cursorStatus;
        this.elements = elements;
    }

    /**
     * Gives the straight-line Euclidean distance from this position; for a node at (0, 0),
     * distanceTo(3, 4) returns 5.
     */
    public final float distanceTo(float x1, float y1) {
        return (float) Math.sqrt(Math.pow((double) (x1 - this.x), (double) 2) + Math.pow((double) (y1 - this.y), (double) 2));
    }

    private float x;
    private float y;
    private int status;
    private final ArrayList<PadElement> elements;

    public final ArrayList<PadElement> getElements() {
        return this.elements;
    }
    public void setY(float y) {
        this.y = y;
    }

    public void setStatus(int status) {
        this.status = status;
    }
    public final int getStatus() {
        return this.status;
    }

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }

    /**
     * equals and hashCode include y and status, which have setters. A node changed while it is
     * stored in a hash set or map can then no longer be found there.
     */
    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof CursorNode) {
                CursorNode other = (CursorNode) o;
                if (Float.compare(x, other.x) == 0 && Float.compare(y, other.y) == 0 && status == other.status
                        && Objects.equals(elements, other.elements)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = ((Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y)) * 31 + status) * 31;
        return result + (elements != null ? elements.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "CursorNode(x=" + x + ", y=" + y + ", status=" + status + ", elements=" + elements + ")";
    }

}
