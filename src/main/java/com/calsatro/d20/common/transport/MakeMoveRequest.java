package com.calsatro.d20.common.transport;

import com.calsatro.d20.common.map.movement.MapObjectMovementModel;

import java.awt.Point;
import java.io.Serializable;

/**
 * 
 *         Send off a Make move request to the server, when actually making changes to the objects movement model, leave it
 *         up to the server to carry out actual changes
 */
public class MakeMoveRequest implements Serializable {

    /**
     * All three fields are serialized with the request, so the movement model must be Serializable
     * too. objectUIN is boxed and may be null.
     */
    private Long objectUIN;
    private Point destination;
    private MapObjectMovementModel movementModel;

    public MakeMoveRequest(Long objectUIN, Point destination, MapObjectMovementModel movementModel) {
        this.objectUIN = objectUIN;
        this.destination = destination;
        this.movementModel = movementModel;

    }

    public Point getDestination() {
        return this.destination;
    }

    public MapObjectMovementModel getMovement() {
        return this.movementModel;
    }

    public Long getUIN() {
        return this.objectUIN;
    }
}
