/*
 * Keeps the view state of a map (its center, geographic extent, pixel size, tilt, rotation and
 * length unit) and an ordered list of Feature layers. Most setters return early on an unchanged
 * value. Otherwise they mark the map dirty, which bumps version, and recompute whatever depends on
 * the value. geoWidth and geoHeight stay linked through latScale and the pixel aspect. updateZoom
 * picks a power-of-two zoom and reconfigures or replaces the map's projection. addLayer gives each
 * layer its own projection, built from the same state with the layer's scale factors. The
 * ConfigNode constructor reads parameters, data sources, labelers and layers from child nodes.
 */
package prirotor.map;

import com.mivalor.debug.Logger;

import java.util.Vector;

import prirotor.DataException;
import prirotor.config.ConfigException;
import prirotor.config.ConfigNode;
import prirotor.config.LinearMapper;
import prirotor.config.PerspectiveMapper;
import prirotor.config.Projection;
import prirotor.config.RotatedMapper;
import prirotor.map.cache.MapDataException;

/**
 * A GeoMap aggregates a number of <code>Feature</code>s (=layers) and
 * the view parameters of a map.
 */
public final class GeoMap {
	private final int lengthUnit;
	/**
	 * Set from lengthUnit by the constructor. setGeoHeightInPixels and createProjection divide
	 * pixelWidthM by it to turn a display pixel width into map units.
	 */
	private final double unitLengthScale;

	/**
	 * Extra factor between the two extents: geoWidth equals latScale * geoHeight * width / height.
	 */
	private double latScale = 1d;
	private int width = 100;
	private int height = 100;
	private double centerX;
	private double centerY;
	private double geoWidth;
	private double geoHeight;
	private final Vector layers;//of Feature
	private double tilt=90.0;
	private double pixelWidthM=0.0003;
	private boolean adaptive=false;
	private boolean dirty;
	private int rotation=0;
	
	private int version=0;
	private int minScale=0;
	private int maxScale=Integer.MAX_VALUE;
	private int backgroundColor=0xffffffff;
	/**
	 * A power of two between 1 and 2^21, chosen by updateZoom. Its reciprocal is the scale given
	 * to the map's projection and the fallback scale for layers.
	 */
	private int zoom=4096;
	private Projection projection;
	private LayerContext layerSet;
	
	/**
	 * Creates a new GeoMap.
	 * @param lengthUnit the code of the length unit
	 */
	public GeoMap(int lengthUnit) {
		this.geoWidth = 0d;
		this.geoHeight= 0d;
		
		this.lengthUnit = lengthUnit;
		switch(lengthUnit) {
			case 305:
			    this.unitLengthScale = 0.305; break;
			case 914:
			    this.unitLengthScale = 0.914; break;
			case 1000:
			    this.unitLengthScale = 1.0; break;
			case 111111111:
			    this.unitLengthScale = 111000.0; break;
			// Only these four codes are accepted; lengthUnitFrom produces only 1000 and 111111111.
			default:
				throw new IllegalArgumentException("No such length unit.");
		}
		this.layers = new Vector();
		this.projection = new RotatedMapper();
	}
	
	/**
	 * Creates a new GeoMap from an existing GeoMap
	 * @param source the source map
	 */
	GeoMap(GeoMap source) {
		this.geoWidth = 0d;
		this.geoHeight= 0d;
		
		this.lengthUnit = source.lengthUnit;
		this.unitLengthScale = source.unitLengthScale;
		
		
		// The Vector itself is shared, so a layer added to either map appears in both. The other
		// view fields keep their defaults here until copied in.
		this.layers = source.layers;
		this.projection = new RotatedMapper();
	}
	
	/**
	 * Creates GeoMap from configuration information in a node.
	 * @param config the node
	 * @throws ConfigException if there is a semantic problem with the configuration data
	 */
	public GeoMap(ConfigNode config) throws ConfigException {
		this(lengthUnitFrom(config));
		// applyConfig runs on the root node before the children are read, and again for each
		// MapParameters child, so later nodes override earlier values.
		this.applyConfig(config);
		
		int index;
		ConfigNode[] children;
		ConfigNode here;
		String type;
		Feature layer;
		
		LayerContext set=this.layerSet=new LayerContext();
		try {
			children=config.getAllChildren();
			for(index=0;index<children.length;index++) {
				here=children[index];
				type=here.getValue();
				if (type.equals("MapParameters")) {
					this.applyConfig(here);
				} else if (type.equals("GeoDatabase")) {
					try {
						set.getDatasets().registerDatabase(here);
					} catch(DataException e) {
						throw new ConfigException(e.toString());
					}
				} else if (type.equals("GeoDataset")) {
					try {
						set.getDatasets().registerDataset(here);
					} catch(DataException e) {
						throw new ConfigException(e.toString());
					}
				} else if (type.equalsIgnoreCase("Labeler")) {
					set.getStyles().visit(here);
				} else {
					// is this a layer?
					try {
						// A layer that fails with MapDataException is skipped and loading
						// continues. Unknown types give null and are skipped too.
						layer=this.createLayer(type,here);
						if (layer!=null) {
							this.addLayer(layer);
						}
					} catch (MapDataException e) {}
				}
			}
		} catch (ConfigException e) {
			this.layerSet.reset();
			throw e;
		}
	}
	
	private static int lengthUnitFrom(ConfigNode config) throws ConfigException {
		String code=config.getRequired("lengthUnitCode");
		// A null code counts as meter. Names are matched ignoring case and numeric codes exactly;
		// anything else fails the load.
		if (code==null || 
		  code.equalsIgnoreCase("meter") || 
		  code.equalsIgnoreCase("metre") || 
		  code.equals("9001")) {
			return 1000;
		} else if (code.equalsIgnoreCase("degree") || code.equals("9102") || code.equals("9122")) {
			return 111111111;
		} else {
			throw new ConfigException("unknown lengthUnitCode '"+code+"'");
		}
	}
	
	/**
	 * MapDataException is rethrown unchanged so the constructor can skip that layer. Any other
	 * failure in a layer constructor becomes a ConfigException carrying its text.
	 */
	private Feature createLayer(String type,ConfigNode config) throws ConfigException, MapDataException {
		try {
			if (type.equals("CustomLayer")) {
				return new CustomLayer(config);
			} else if (type.equals("LineLayer") || type.equals("FatLineLayer")) {
				return new LineLayer(config,this.layerSet);
			} else if (type.equals("PolygonLayer")) {
				return new ColorLayer(config,this.layerSet);
			} else if (type.equals("LabelLayer") || type.equals("LabelLayer2")) {
				return new LabelLayer(config,this.layerSet);
			} else if (type.equals("SymbolLayer")) {
				return new SymbolLayer(config,this.layerSet);
			} else if (type.equals("RouteLayer")) {
				return new RouteLayer(config,this.layerSet);
			} else {
				return null;
			}
		} catch (MapDataException e) {
			throw e;
		} catch(Exception e) {
			throw new ConfigException(e.toString());
		}
	}
	
	private void applyConfig(ConfigNode config) throws ConfigException {
		
		// get simple properties
		this.width=config.getInt("width",this.width);
		this.height=config.getInt("height",this.height);
		this.pixelWidthM=config.getDouble("displayPixelWidthM",this.pixelWidthM);
		this.centerX=config.getDouble("geoCenterX",this.centerX);
		this.centerY=config.getDouble("geoCenterY",this.centerY);
		if (config.hasProperty("widthHeightRatio")) {
			String s=config.getRequired("widthHeightRatio");
			if (s.equals("adaptive")) {
				this.adaptive=true;
			} else {
				this.latScale=config.getDouble("widthHeightRatio",this.latScale);
			}
		}
		// Read after widthHeightRatio, so when present this value replaces the adaptive flag set
		// there.
		this.adaptive=config.getBoolean("loLaCenterProjection",adaptive);
		
		this.minScale=config.getInt("minScale",this.minScale);
		this.maxScale=config.getInt("maxScale",this.maxScale);

		// check if we should use adaptive projection:
		if (config.getString("projection","").equalsIgnoreCase("adaptive")) {
			// setAdaptiveProjection throws IllegalArgumentException unless isDegrees holds.
			this.setAdaptiveProjection(true);
		}
		
		// take geoWidth and geoHeight as given if both are specified
		if (config.hasProperty("geoWidth") && config.hasProperty("geoHeight")) {
			// With both given, the pair is taken as is, without deriving one from the other.
			this.geoWidth=config.getDouble("geoWidth",this.geoWidth);
			this.geoHeight=config.getDouble("geoHeight",this.geoHeight);
			this.updateZoom();
		} else {
			// get geoWidth or geoHeight if specified:
			if (config.hasProperty("geoWidth")) {
				// With only one given, its setter derives the other from the pixel aspect and
				// latScale. With neither given, the extent is left as it was.
				this.setGeoWidth(config.getDouble("geoWidth",this.geoWidth));
			}
			if (config.hasProperty("geoHeight")) {
				this.setGeoHeight(config.getDouble("geoHeight",this.geoHeight));
			}
		}
		// get the background color:
		this.backgroundColor=MapValueParser.parseColor(config,"background",this.backgroundColor);
		
		// should we set a different scale than geoHeight?
		if(config.hasProperty("scale")) {
			// Applied last, so a scale overrides any geoWidth or geoHeight in the same node. Its
			// default is the current level.
			this.setGeoHeightInPixels(config.getInt("scale",this.getScale()));
		}
	}
	
	private final boolean isDegrees() {
		return this.lengthUnit == 111111111;
	}
	
	public final int getRotation() {
		return -this.rotation;
	}
	
   /**
	* Updates latScale. This method guesses the min/max latitude based on centerY and
	* geoHeight; latScale ~ 1/cos(alpha), with alpha limited to 65 degrees.
    */
	private void updateLatScale() {
		final double latMin = this.centerY - this.geoHeight/ 2;
		final double latMax = this.centerY + this.geoHeight / 2;
		// alpha is 0 when the view spans the equator, otherwise the edge latitude nearer to it.
		// For example, centerY 50 and geoHeight 10 give latMin 45, latMax 55, alpha 45 and
		// latScale about 1.414; centerY -50 picks latMax, which is -45.
		double alpha = latMin * latMax < 0 ? 0 : this.centerY < 0 ? latMax : latMin;
		alpha = Math.abs(alpha) > 65 ? 65 : alpha;
		this.latScale = 1 / Math.cos(alpha * Math.PI / 180);
	}
	/**
	 * Set width of map view in pixels
	 */
	public final void setWidth(final int width) {
		if (this.width == width) return;
		this.setDirty(true);
		this.width = width;
		this.updateZoom();
	}
	/**
	 * Set height of map in pixels
	 */
	public final void setHeight(final int pixelHeight) {
		if (this.height == pixelHeight) return;
		this.setDirty(true);
		this.height = pixelHeight;
		this.updateZoom();
	}
	final void setSize(final int width, final int height) {
		if (this.width == width && this.height == height) return;
		this.width = width;
		this.height = height;
		this.setDirty(true);
		this.updateZoom();
	}
	
	public final int getWidth() { return this.width; }
	public final int getHeight() { return this.height; }
	public final double getCenterX() { return this.centerX; }
	public final double getCenterY() { return this.centerY; }
	public final double getGeoHeight() { return this.geoHeight; }
	
	public final void setGeoHeightInPixels(int scaleValue) {
		// For example, scale 10000, height 100, pixelWidthM 0.0003 and unitLengthScale 1.0 give
		// geoHeight 10000*100*0.0003/1 = 300, and geoWidth then follows from it.
		setGeoHeight((double)scaleValue*this.height*this.pixelWidthM/this.unitLengthScale);
	}
	public final int getScale() { return this.projection.getLevel(); }
	
	public final void setCenterX(final double centerX) {
		if (this.centerX == centerX) return;
		this.setDirty(true);
		this.centerX = centerX;
		this.updateGeoWidth();
		this.updateZoom();
	}
	
	public final void setCenterY(final double centerY) {
		if (this.centerY == centerY) return;
		this.setDirty(true);
		this.centerY = centerY;
		this.updateGeoWidth();
		this.updateZoom();
	}
	
	/**
	 * Set the geographical heigth of the map. geoWidth will be recalculated
	 * based on this.
	 */
	public final void setGeoHeight(final double height) {
		if (this.geoHeight == height) return;
		this.setDirty(true);
		this.geoHeight = height;
		// With no pixel width, the extent falls back to a square instead of a zero geoWidth.
		if (this.width == 0) {
			this.geoWidth = this.geoHeight;
		} else {
			this.updateGeoWidth();
		}
		this.updateZoom();
	}
	
	/**
	 * Set the geographical width of the map area that is displayed.
	 * geoHeight will be recalculated based on this.
	 */
	public final void setGeoWidth(final double width) {
		if (this.geoWidth == width) return;
		this.setDirty(true);
		this.geoWidth = width;
		if (this.width == 0) {
			this.geoHeight = this.geoWidth;
		} else {
			if (this.adaptive) this.updateLatScale();
			// For example, geoWidth 200, 300 by 150 pixels and latScale 2 give geoHeight
			// 200*150/300/2 = 50.
			this.geoHeight = this.geoWidth * (double)this.height / (double)this.width / this.latScale;
		}
		this.updateZoom();
	}

	/**
	 * Update the geographical width
	 */
	private void updateGeoWidth() {
		if (this.adaptive) this.updateLatScale();
		// Inverse of setGeoWidth's formula: with its example numbers, 2/150*(50*300) gives back
		// 200.
		this.geoWidth = this.latScale / this.height * (this.geoHeight * this.width);
	}
	
	public final void projectToPixels(double x,double y,int[] point) {
		Projection proj = this.projection;
		proj.toScreen(new double[] { x, y }, point);
	}
	
	public final int getBackgroundColor() {
		return this.backgroundColor;
	}
	
	final Vector getLayers() { return this.layers; }
	public final void setLatScale(final double latScale) { this.latScale = latScale; }
	public final double getTilt() { return this.tilt; }
	
	public final void addLayer(Feature layer) {
		this.layers.addElement(layer);
		// An existing layer projection is reused when its type still fits tilt and rotation. A min
		// factor of 0 falls back to 1/zoom for both scales.
		layer.setViewMetrics(this.createProjection(
		  layer.getViewMetrics(),
		  layer.getMinFactor(),
		  layer.getMaxFactor()));
		
	}
	public final int getLayerCount() { return this.layers.size(); }
	public final Feature getLayer(int index) { return (Feature)this.layers.elementAt(index);}
	
	public final void setAdaptiveProjection(boolean adaptive) {
		if (adaptive && !this.isDegrees())
			throw new IllegalArgumentException(
			  "Cannot use LoLaCenterProjection with length unit != DEGREE");
		this.adaptive = adaptive;
	}
	
	private void updateZoom() {
		// requestedZoom is 8 * width / geoWidth, and zoom doubles from 1 until it reaches that, at
		// most 21 times. For example, width 100 and geoWidth 1 give 800, so zoom becomes 1024;
		// geoWidth 0 gives infinity and the cap of 2^21.
		double requestedZoom=1.0/((this.geoWidth/(double)this.width)/8.0);
		int steps=31;
		this.zoom=1;
		while(this.zoom<requestedZoom && steps>10) {
			this.zoom=this.zoom<<1;
			steps--;
		}
		Projection target=this.projection;
		this.projection=createProjection(target,1.0/(double)this.zoom,1.0/(double)this.zoom);
	}
	
	final Projection createProjection(Projection projection, double scaleX, double scaleY) {
		Projection target;
		
		// create the right Projection object
		if (this.tilt < 90d) {
			target=(projection != null && projection instanceof PerspectiveMapper)?
				projection:
				new PerspectiveMapper();
		} else if (this.rotation % 360 == 0) {
			target=(projection != null && projection instanceof LinearMapper)?
				projection:
				new LinearMapper();
		} else {
			target=(projection != null && projection instanceof RotatedMapper)?
				projection:
				new RotatedMapper();
		}

		// get the scale right
		if (scaleX==0) {
			scaleY=scaleX=1.0/(double)this.zoom;
		}
		
		target.configure(
		  this.centerX,
		  this.centerY,
		  this.geoWidth,
		  this.geoHeight,
		  this.width,
		  this.height,
		  scaleX,
		  scaleY,
		  this.getRotation(), 
		  this.tilt,
		  this.pixelWidthM/this.unitLengthScale);
		return target;
	}
	
	public final boolean isDirty() { return this.dirty; }
	
	public final void setDirty(boolean newDirty) {
		// version counts every call with true, even when the map is already dirty; clearing leaves
		// it unchanged.
		if (newDirty) this.version++;
		this.dirty = newDirty;
	}
	
	final void copyFrom(GeoMap other) {
		// Values flow from this map into other, and a length unit mismatch only produces a
		// warning. minScale, maxScale and layers are left as they are.
		if (this.lengthUnit != other.lengthUnit) Logger.get("prirotor.map.GeoMap").warning("updateCopy(): target GeoMap coordinate system differs from source");
		
		other.latScale = this.latScale;
		other.width = this.width;
		other.height = this.height;
		other.centerX = this.centerX;
		other.centerY = this.centerY;
		other.rotation=this.rotation;
		other.tilt = this.tilt;
		other.adaptive = this.adaptive;
		other.pixelWidthM = this.pixelWidthM;
		other.backgroundColor=this.backgroundColor;
		// geoWidth is copied first, since the setter returns early when geoHeight is unchanged.
		other.geoWidth = this.geoWidth;
		other.setGeoHeight(this.geoHeight);
		// setDirty(true) bumps other's version, which is then overwritten with this map's version
		// before updateZoom rebuilds other's projection.
		other.setDirty(this.isDirty());
		other.version=this.version;
		other.updateZoom();
	}
	
	public final int getMinScale() { return this.minScale; }
	public final int getMaxScale() { return this.maxScale; }
}
