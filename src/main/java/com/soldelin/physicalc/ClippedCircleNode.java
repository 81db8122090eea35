package com.soldelin.physicalc;

import android.graphics.Canvas;
import android.graphics.Path;

/**
 * <code>ClippedCircleNode</code> describes a <code>RippleEffect</code> which is clipped to the bounds of a <code>Path</code>
 */
public class ClippedCircleNode extends RippleEffect {

    /**Constructor which calls the super method with parameters
     * x: the centre x coordinate
     * y: the centre y coordinate
     * initRadius: the initial radius of the circle
     * nodeStatus: the status of the node
     * parentButton: the <code>ButtonNode</code> associated with this <code>RippleEffect</code>
     * colour: the initial alpha-RGB colour of the <code>RippleEffect</code>
     * boundPath: the path to which the circle will be constrained
     * grows: whether the circle grows radius as the <code>RippleEffect</code> fades
     * isExpiring: whether the <code>RippleEffect</code> will expire and terminate*/
    public ClippedCircleNode(final float x, final float y, final float initRadius, final int nodeStatus, final ButtonNode parentButton, final int colour,
                             Path boundPath, boolean grows, boolean isExpiring ) {




        super( x,  y,  initRadius,  nodeStatus, parentButton, colour, grows, isExpiring );
        this.boundPath = boundPath;

    }

    /**Draw the <code>RippleEffect</code> node. First clip the canvas to the bounding path, then draw*/
    @Override
    public void draw(Canvas canvas)  {
        // clipPath only narrows the clip, so without save and restore every later drawing on this
        // canvas would stay confined to boundPath.
        canvas.save();
        canvas.clipPath(boundPath);
        canvas.drawCircle(getX(), getY(), getRadius(), getPaint());
        canvas.restore();
    }

    /**
     * Kept by reference; changes made to this Path elsewhere alter the clip on the next draw.
     */
    private Path boundPath;


}
