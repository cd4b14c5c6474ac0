/*
 * Names one tile load by tile coordinates and dataset, and carries the fetched tile, the owning
 * query and a progress state. Equality and hashCode compare only coordinates and the source's
 * owner, ignoring zoom, state and the source node itself.
 */
package prirotor;

import java.io.InputStream;

final class LoadRequest {

		final IndexNode source;
        final int tileX, tileY;
		final short zoom;

        IndexNode tileData;
		QueryState pending, owner;
		InputStream input;
		int state;

		LoadRequest(IndexNode source, int tileX, int tileY, short zoom) {
				this.source = source;
				this.tileX = tileX;
				this.tileY = tileY;
				this.zoom = zoom;
		}
    
		final boolean matches(LoadRequest o) {
				return (this.tileX == o.tileX
					 && this.tileY == o.tileY
					 && this.source.getOwner() == o.source.getOwner());
		}

		@Override
		public final boolean equals(Object o) {
				if (!(o instanceof LoadRequest)) {
						return false;
				}
				return matches((LoadRequest)o);
		}

		@Override
		public final int hashCode() {
				return this.tileX ^ this.tileY ^ this.source.getOwner().hashCode();
		}
}
