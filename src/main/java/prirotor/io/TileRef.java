/*
 * Immutable holder for a TypeDescriptor together with a row and a column.
 */
package prirotor.io;

import prirotor.TypeDescriptor;

public final class TileRef
{
  public final TypeDescriptor tile;
  public final int row;
  public final int column;

  public TileRef(final TypeDescriptor tile, final int row, final int column)
  {
    this.tile = tile;
    this.row = row;
    this.column = column;
  }

}
