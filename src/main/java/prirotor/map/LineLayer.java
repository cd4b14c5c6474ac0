/*
 * Draws line features, taking each feature's colour and width from attribute stores filled by
 * "color" and "width" child nodes. When the view's latitude limit is below 90, each line goes to a
 * LineCanvas as an outline whose thickness is scaled by factors that prepare computes from the
 * cell size and view metrics. Otherwise the points are projected and stroked directly. Both paths
 * hold the base layer's lock while walking the cursor.
 */
package prirotor.map;

import prirotor.DataException;
import prirotor.GeoCursor;
import prirotor.GeoStep;
import prirotor.PointArray;
import prirotor.config.ConfigException;
import prirotor.config.ConfigNode;
import prirotor.config.LoadListener;
import prirotor.map.cache.AttributeStore;
import prirotor.map.cache.MapDataException;
import prirotor.map.draw.LineCanvas;
import prirotor.map.draw.Renderer;

public class LineLayer extends BaseLayer {
	
	protected int lineWidth = 1;
	protected int lineColor = 0;
	protected AttributeStore widthAttribute = null;
	protected AttributeStore colorAttribute = null;
	
	private float scaleFactorY;
	private float scaleFactorX;
	private boolean antialiasing = false;
	private boolean antialiasWhenInteracting = true;
	
	LineLayer(ConfigNode config, LayerContext environment)
	throws DataException, ConfigException, MapDataException {
		super(config, environment);
		
		antialiasing = config.getBoolean("antialiasing", antialiasing);
		lineWidth = config.getInt("width", lineWidth);
		lineColor = MapValueParser.parseColor(config, "color", lineColor);
		
		if (config.hasProperty("widthAttribute")) {
			// Each store is created with the layer's fixed width or colour and bound to the named
			// attribute of the layer's class.
			widthAttribute = new AttributeStore(new Integer(lineWidth));
			widthAttribute.bindKey(dataset.getClassByName(className), config.getRequired("widthAttribute"));
		}
		
		if (config.hasProperty("colorAttribute")) {
			colorAttribute = new AttributeStore(new Integer(lineColor));
			colorAttribute.bindKey(dataset.getClassByName(className), config.getRequired("colorAttribute"));
		}
		
		String optimization = config.getString("optimizationDuringInteraction",  "NONE");
				
		// The THIN_LINES variants turn smoothing on, and the NO_ANTIALIAS variants stop
		// antialiasing from being applied while getForward holds; other strings change nothing.
		if(optimization.equals("THIN_LINES") || optimization.equals("NO_ANTIALIAS_AND_THIN_LINES")) {
			setSmoothing(true);
		}
		
		if(optimization.equals("NO_ANTIALIAS") || optimization.equals("NO_ANTIALIAS_AND_THIN_LINES")) {
			antialiasWhenInteracting = false;
		}
		
		if (config.hasProperty("colorAttribute")) {
			ConfigNode[] colors = config.getChildren("color");
			
			if (colors != null) {
				for(int i = 0; i < colors.length; i++) {
					String key = colors[i].getRequired("key");
					// A child without a value gets the layer's base colour; a store error is
					// rethrown as a ConfigException.
					int color = MapValueParser.parseColor(colors[i], "value", lineColor);
					
					try {
						colorAttribute.setValueByKey(key, new Integer(color));
					} catch(DataException e) {
						throw new ConfigException("Configuration error: " + e.getMessage());
					}
				}
			}
		}
		
		// Width children are applied only when widthAttribute exists, so the store is never null
		// here.
		if (config.hasProperty("widthAttribute")) {		
			ConfigNode[] widths = config.getChildren("width");
			
			if (widths != null) {
				for(int i = 0; i < widths.length; i++) {
					String key = widths[i].getRequired("key");
					// A width child without a value maps its key to -1.
					int width = widths[i].getInt("value", -1);
					
					try {
						widthAttribute.setValueByKey(key, new Integer(width));
					} catch(DataException e) {
						throw new ConfigException("Configuration error: " + e.getMessage());
					}
				}
			}
		}
	}
	
	@Override
	public void draw(Renderer r, GeoCursor cursor) {
		if(cursor == null) {
			return;
		}
		
		if (getViewMetrics().getLatitudeLimit() < 90.0) {
			
			LineCanvas canvas = new LineCanvas(r);
			
			synchronized(lock) {
				// Local copies keep per-feature values from the stores from overwriting the
				// configured fields.
				int lineWidth = this.lineWidth;
				// When getForward and getSmoothing both hold, every line is one pixel wide and the
				// width store is not read.
				if(getForward() && getSmoothing()) {
					lineWidth = 1;
				}

				int lineColor = this.lineColor;
				PointArray pgon = new PointArray();
				
				try {
					GeoStep step = cursor.getStep();
					
					while(cursor.advance(step)) {
						if(colorAttribute != null) {
							lineColor = ((Integer)colorAttribute.getValue(step)).intValue();
						}
						
						if(widthAttribute != null && (!getForward() || !getSmoothing())) {
							lineWidth = ((Integer)widthAttribute.getValue(step)).intValue();
						}
						
						step.readInto(pgon);
						
						canvas.setColor(lineColor);
						
						// Scales by 1.5 with integer division, so 1 stays 1 and 3 becomes 4.
						int width = (lineWidth*3)/2;
						
						// Each axis gets 8 times its scale factor times that width; a factor of
						// 0.5 with width 4 gives 16.
						canvas.outline(pgon, (int)(8*scaleFactorX*width), (int)(8*scaleFactorY*width), getViewMetrics());
					}
					
				} catch(DataException e) {
					e.printStackTrace();
				}
			}
			
		} else {
			boolean aaStatus = r.isAntiAlias();
			// When getForward holds and antialiasWhenInteracting is false, the renderer's current
			// antialias setting is kept.
			if (!getForward() || antialiasWhenInteracting) {
				r.setAntiAlias(antialiasing);
			}
			
			try {
				synchronized(lock) {
					int lineWidth = this.lineWidth;
					
					if(getForward() && getSmoothing()) {
						lineWidth = 1;
					}

					int lineColor = this.lineColor;
					PointArray pgon = new PointArray();
					
					try {
						GeoStep step = cursor.getStep();
						
						while(cursor.advance(step)) {
							if(colorAttribute != null) {
								lineColor = ((Integer)colorAttribute.getValue(step)).intValue();
							}
							
							if(widthAttribute != null && (!getForward() || !getSmoothing())) {
								lineWidth = ((Integer)widthAttribute.getValue(step)).intValue();
							}
							
							step.readInto(pgon);
							
							// Points are projected in place before stroking.
							getViewMetrics().transform(pgon);
							
							r.setColor(lineColor);
							r.setStrokeWidth(lineWidth);
							
							r.strokePath(pgon);
						}
						
					} catch(DataException e) {
						e.printStackTrace();
					}
				}
				
			} finally {
				r.setAntiAlias(aaStatus);
			}
			
		}
	}
	
	@Override
	public void prepare(boolean fast, LoadListener environment) {
		super.prepare(fast, environment);
		try {
			// scaleFactorX is scaleY divided by cell size 0 times view width, so cell size 0.5,
			// width 400 and scaleY 100 give 100/200 = 0.5; scaleFactorY uses cell size 1, height
			// and scaleX in the same way.
			double dx = getDataset().getCellSize(0)*getViewMetrics().getWidth();
			scaleFactorX = 1.0F/(float)(dx/getViewMetrics().getScaleY());
			
			double dy = getDataset().getCellSize(1)*getViewMetrics().getHeight();
			scaleFactorY = 1.0F/(float)(dy/getViewMetrics().getScaleX());
		} catch (DataException e) {
			e.printStackTrace();
		}
	}		
}
