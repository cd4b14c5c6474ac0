package se.pridatra.model;

import java.io.IOException;

import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;

/**
 * Provides general information about a map type.
 */
public class MapType {
	
	public int type;
	public float minPixPerLon;
	public float maxPixPerLon;
	public short tileSize;
	
	/**
	 * Constructor
	 * @param type Map type interface number.
	 * @param minPixPerLon Min. pixels per longitude for this map type.
	 * @param maxPixPerLon Max. pixels per longitude for this map type.
	 * @param tileSize Tile size for this map type.
	 */
	public MapType(int type, float minPixPerLon, float maxPixPerLon, short tileSize) {
		this.type = type;
		this.minPixPerLon = minPixPerLon;
		this.maxPixPerLon = maxPixPerLon;
		// The multiplier 1.0 leaves the tile size unchanged. It is kept in step with the division
		// in writeTo and the tileSizeMult shown in toString.
		this.tileSize = (short) (tileSize * 1.0f);
	}
	
	/**
	 * Constructs an instance from the given data reader.
	 */
	public MapType(DataReader dataReader) throws IOException {
		this.type = dataReader.read();
		this.minPixPerLon = dataReader.readFloat();
		this.maxPixPerLon = dataReader.readFloat();
		this.tileSize = (short) ((dataReader.readShort()) * 1.0f);
	}
	
	/**
	 * Construct an instance from the given data reader considering the version.
	 */
	public MapType(DataReader dataReader, int version) throws IOException {
		this.type = dataReader.read();
		if (version > 64) {
			this.minPixPerLon = dataReader.readFloat();
			this.maxPixPerLon = dataReader.readFloat();
		} else {
			this.minPixPerLon = dataReader.readInt() / 100f;
			this.maxPixPerLon = dataReader.readInt() / 100f;
		}
		this.tileSize = (short) (dataReader.readShort() * 1.0f);
	}
	
	/**
	 * Writes this instance to the given data writer.
	 */
	public void writeTo(DataWriter dataWriter) throws IOException {
		dataWriter.write(this.type);
		dataWriter.writeFloat(this.minPixPerLon);
		dataWriter.writeFloat(this.maxPixPerLon);
		dataWriter.writeShort((short)(this.tileSize / 1.0f));
	}
	
	/**
	 * Returns a textual representation of this object.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MapType{");
		sb.append("type=").append(this.type).append(", ");
		sb.append("minPixPerLon=").append(this.minPixPerLon).append(", ");
		sb.append("maxPixPerLon=").append(this.maxPixPerLon).append(", ");
		sb.append("tileSize=").append(this.tileSize).append(", ");
		sb.append("tileSizeMult=").append(1.0f).append("");
		sb.append("}");
		return sb.toString();
	}
}
