package prirotor;

import prirotor.io.BitReader;

/**
 * A part of a route, loaded on demand.
 */
public final class RoutePart2 {
    /**
     * Built once and shared by all parts; initPartType guards it.
     */
    private static TypeDescriptor partType = null;
    private final int index;
    private final Route route;
    private boolean loaded;
    private final ClusterData data;

    RoutePart2(Route route, int index) {
        RoutePart2.initPartType();
        this.index = index;
        this.route = route;
        this.loaded = false;
        this.data = new ClusterData();
        this.data.initialize(partType);
    }

    private static synchronized void initPartType() {
        if (partType != null) {
            return;
        }
        // Field order sets the indices used by the getters below: length 0, time 1, type 3,
        // startDir 4, endDir 5, name 6, x 9, y 10.
        TypeDescriptor type = new TypeDescriptor("RoutePart", (short) 2);
        type.copyMembers("length", TypeRegistry.typeAt(0));
        type.copyMembers("time", TypeRegistry.typeAt(0));
        type.copyMembers("seqno", TypeRegistry.typeAt(2));
        type.copyMembers("type", TypeRegistry.typeAt(2));
        type.copyMembers("startDir", TypeRegistry.typeAt(2));
        type.copyMembers("endDir", TypeRegistry.typeAt(2));
        type.copyMembers("name", TypeRegistry.findType("string"));
        type.copyMembers("point", TypeRegistry.typeAt(0));
        type.copyMembers("x", TypeRegistry.typeAt(0));
        type.copyMembers("y", TypeRegistry.typeAt(0));
        partType = type;
    }

    /**
     * Checks whether the data of this part has been loaded.
     *
     * @return Returns true if this part is loaded, false otherwise.
     */
    public final boolean isLoaded() {
        return this.loaded;
    }

    /**
     * (internal) Routes call this method to load the part data.
     *
     * @param res The reader holding the part data.
     */
    final void readFrom(BitReader res) throws DataException {
        this.data.readData(res);
        // Set only after the read succeeds, so a failed read leaves the part unloaded.
        this.loaded = true;
    }

    /**
     * Returns the index of this part within its route.
     *
     * @return The part index.
     */
    public final int getIndex() {
        return this.index;
    }

    public final int[] getXs() {
        return (int[]) this.data.getRawArray(9);
    }

    public final int[] getYs() {
        return (int[]) this.data.getRawArray(10);
    }

    /**
     * The point count is the length of field 0, the length array.
     */
    public final int getPointCount() {
        return ((int[]) this.data.getRawArray(0)).length;
    }

    public final String getName(int index) {
        // Records are read at index + 1, as in Route.
        return this.data.createCursor(index + 1, 6, null).getString();
    }

    public final int getTime(int index) {
        return ((int[]) this.data.getRawArray(1))[index];
    }

    public final short getType(int index) {
        return ((short[]) this.data.getRawArray(3))[index];
    }

    public final short getStartDir(int index) {
        return ((short[]) this.data.getRawArray(4))[index];
    }

    public final short getEndDir(int index) {
        return ((short[]) this.data.getRawArray(5))[index];
    }

    /**
     * Passes the loaded bytes to the route, which reads them into this part and notifies
     * listeners.
     */
    final void notifyLoaded(byte[] content) {
        this.route.onPartData(this, content);
    }
}
