/*
 * Filters the records reached through a delegate cursor by how often each one is hit. prepare
 * walks the whole delegate once and counts, per tile, how many steps land on each local record.
 * advance(GeoStep) then scans every record of each tile that has a record set for the current
 * class's kind, and yields those whose count lies between minValue and maxValue. tileIndex and
 * pointIndex carry the scan position between calls. reset rewinds the scan without recounting,
 * while advance() moves the delegate and recounts.
 */
package prirotor;

import prirotor.config.ObjectList;

public final class TileIterator extends DelegatingNode {
    private IndexNode currentTile;
    private ClusterData currentData;
    private byte[][] counts;
    private int tileIndex;
    private int pointIndex;
    private ClusterData tileData;
    private short valueField;
    private ObjectList tiles;
    private final short minValue;
    private final short maxValue;

    public TileIterator(GeoCursor cursor, int minValue, int maxValue) throws DataException {
        super(cursor);
        this.minValue = (short) minValue;
        // maxValue is clamped to fit a short, while minValue is only cast.
        this.maxValue = maxValue <= Short.MAX_VALUE ? (short) maxValue : 32767;
        this.tileIndex = 0;
        this.pointIndex = 0;
        this.tileData = null;
        this.valueField = 0;
        this.prepare();
    }

    @Override
    public final void advance() throws DataException {
        super.advance();
        this.prepare();
    }

    private void prepare() throws DataException {
        this.tiles = this.getSharedTable();
        if (this.tiles == null) {
            return;
        }
        this.tileIndex = 0;
        this.pointIndex = 0;
        this.valueField = this.getDelegate().getCurrentClass().getKind();
        // Each tile with a record set gets one counter per record; other tiles get null.
        this.counts = new byte[this.tiles.size()][];
        for (int i = 0; i < this.tiles.size(); ++i) {
            IndexNode tile = (IndexNode) this.tiles.get(i);
            ClusterData data = tile.findRecord(this.valueField);
            if (data != null) {
                this.counts[i] = new byte[data.getCount()];
                continue;
            }
            this.counts[i] = null;
        }
        GeoStep fwd = this.getDelegate().getStep();
        int ins = 0;
        while (this.getDelegate().advance(fwd)) {
            IndexNode nod = (IndexNode) fwd.getStore();
            // Checks the tile found for the previous step first, and searches from index 0 only
            // when the step belongs to a different tile.
            if ((IndexNode) this.tiles.get(ins) != nod) {
                ins = 0;
                while (true) {
                    if (ins >= this.tiles.size()) {
                        throw new Error("Tile not found");
                    }
                    if ((IndexNode) this.tiles.get(ins) == nod) break;
                    ++ins;
                }
            }
            // Local index 1 maps to counter slot 0.
            ++this.counts[ins][Cluster.getLocalIndex(fwd.getLong()) - 1];
        }
        this.advanceTile();
    }

    private void advanceTile() {
        if (this.tiles == null) {
            return;
        }
        // Skips tiles with no record set, and tileData is left holding the set of the tile where
        // the loop stops.
        while (this.tileIndex < this.tiles.size() && (this.tileData = ((IndexNode) this.tiles.get(this.tileIndex)).findRecord(this.valueField)) == null) {
            ++this.tileIndex;
        }
        // When every tile is used up, currentTile and currentData keep their last values and
        // tileIndex equals tiles.size().
        if (this.tileIndex < this.tiles.size()) {
            this.currentTile = (IndexNode) this.tiles.get(this.tileIndex);
            this.currentData = this.tileData;
        }
    }

    @Override
    public final boolean advance(GeoStep view) throws DataException {
        if (this.tiles == null) {
            return false;
        }
        while (this.tileIndex < this.tiles.size()) {
            if (this.pointIndex >= this.tileData.getCount()) {
                ++this.tileIndex;
                this.advanceTile();
                this.pointIndex = 0;
                continue;
            }
            // Example: with minValue 2, maxValue 3 and counts 1, 2, 4, only the second record is
            // yielded.
            if (this.counts[this.tileIndex][this.pointIndex] >= this.minValue && this.counts[this.tileIndex][this.pointIndex] <= this.maxValue) {
                view.init(this.currentData, this.currentTile, (short) 0, this.pointIndex, (short) 0, null);
                ++this.pointIndex;
                return true;
            }
            ++this.pointIndex;
        }
        return false;
    }

    @Override
    public final void reset() {
        // The counts stay as prepare computed them; only the scan position restarts.
        this.tileIndex = 0;
        this.pointIndex = 0;
        this.advanceTile();
    }
}
