/*
 * Pairs a map tile with a scale factor; both are set in the constructor and only read afterward.
 */
package se.pridatra.model;

public class ScaledTile {
	private float scale;
	private MapTile tile;
	
	public ScaledTile(MapTile tile, float scale){
		this.tile = tile;
		this.scale = scale;
	}
	
	public float getScale(){
		return scale;
	}
	
	public MapTile getTile(){
		return tile;
	}
	
}
