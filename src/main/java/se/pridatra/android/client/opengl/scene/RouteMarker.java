/*
 * Marker subclass holding a MeshBuffer owner, readable only through its getter, and a public scale
 * value.
 */
package se.pridatra.android.client.opengl.scene;

import se.pridatra.android.client.opengl.MeshBuffer;

public class RouteMarker extends Marker {

    private MeshBuffer owner;
    public float scale;

    public MeshBuffer getOwner() {
        return owner;
    }

    /**
     * Protected, so only this package and subclasses can create instances; it passes null to
     * Marker's constructor.
     */
    protected RouteMarker() {
        super(null);
    }

}
