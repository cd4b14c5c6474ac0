package se.pridatra.android.client.opengl.scene;

/**
 * The layers in the map. SpatialGroups created for a layer take the layer's
 * index as their order number, which decides how they are sorted among each
 * other.
 */

public enum RenderLayer {

    NEW_TILES(1),
    OLD_TILES(0),
    DESTINATIONS(8),
    TRAFFIC_INCIDENTS(6),
    TRAFFIC_FLOWS(2),
    ROUTE_FLOWS(4),
    FAVOURITES(7),
    SPEED_CAMERAS(5),
    ROUTE(3),
    ROUTE_DESTINATIONS(9),
    MY_POSITION(10);

    public int index;

    private RenderLayer(int index) {
        this.index = index;
    }
}
