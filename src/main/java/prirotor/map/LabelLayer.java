/*
 * Places and draws text labels for one dataset class. The constructor reads styling, priority and
 * a placement mode, and builds a TextFormat that takes each object's text from a configured
 * attribute, optionally changes its case and measures it with the layer font. prepare builds a
 * LabelIterator from the base layer's iterator, this format and the view projection. draw walks
 * that cursor under the shared lock, drawing each label straight or rotated with an optional
 * shield box and halo, and then clears the cursor so each prepared set is drawn once.
 */
package prirotor.map;

import com.mivalor.debug.Logger;

import prirotor.DataException;
import prirotor.DataObject;
import prirotor.FixedMath;
import prirotor.GeoCursor;
import prirotor.GeoDataset;
import prirotor.config.ConfigException;
import prirotor.config.ConfigNode;
import prirotor.config.LoadListener;
import prirotor.label.LabelEngine;
import prirotor.label.LabelFeature;
import prirotor.label.LabelItem;
import prirotor.label.LabelIterator;
import prirotor.label.LabelPlacement;
import prirotor.label.LabelProvider;
import prirotor.map.draw.Renderer;
import prirotor.map.draw.TextFont;

public class LabelLayer extends BaseLayer {
	
	private LabelFeature labelCursor;
	
	public static class TextFormat extends LabelProvider {
		
		private TextFont font;
		
		/**
		 * This is the same value that prepare passes as the sub-priority index when no
		 * sub-priority attribute is configured.
		 */
		private short fontId = 32767;
		private int height = 1;
		
		protected TextFormat() {
			
		}
		
		TextFormat(GeoDataset dataset, String className, String fontAttribute, TextFont font) {
			this.fontId = dataset.getClassByName(className).findMemberIndex(fontAttribute);
			setFont(font);
		}
		
		/**
		 * The line height is cached here, so a font change must go through this setter to keep
		 * applyParams in step.
		 */
		public final void setFont(TextFont f) {
			font = f;
			height = font.getLineHeight();
		}
		
		public final short getFontId() {
			return fontId;
		}
		
		public final void setFontId(short fontId) {
			this.fontId = fontId;
		}
		
		@Override
		public String getText(DataObject obj) {
			return obj.getStringAt(fontId);
		}
		
		@Override
		public final void applyParams(String text, int[] textWidthHeight) {
			if(textWidthHeight == null || textWidthHeight.length < 2) {
				throw new IllegalArgumentException("textWidthHeight must be of length 2 or more");
			}
			
			textWidthHeight[0] = font.measureWidth(text);
			textWidthHeight[1] = height;
		}
	}
	
	public static class UpperCaseFormat extends TextFormat {
		@Override
		public String getText(DataObject obj) {
			String text = obj.getStringAt(getFontId());
			int len = text.length();
			StringBuffer buf = new StringBuffer(len);
			
			for(int i = 0; i < len; i++) {
				char c = text.charAt(i);
				buf.append(Character.toUpperCase(c));
			}
			
			return new String(buf);
		}
	}
	
	public static class TitleCaseFormat extends TextFormat {
		@Override
		public String getText(DataObject obj) {
			String text = obj.getStringAt(getFontId());
			int len = text.length();
			StringBuffer buf = new StringBuffer(len);
			boolean upper = true;
			
			for(int i = 0; i < len; i++) {
				char c = text.charAt(i);
				buf.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
				// Capitalises the first character and any character after a space, apostrophe,
				// slash, hyphen or full stop, and lowercases the rest, so "st. john's-road"
				// becomes "St. John'S-Road".
				upper = c == ' ' || c == '\'' || c == '/' || c == '-' || c == '.';
			}
			
			return new String(buf);
		}
	}
	
	private TextFormat textFormat;
	private int shieldColor = 0;
	private int haloColor = 0;
	private short priority = 10;
	private String subPriorityAttribute = "";
	private double subPriorityFactor = 1.0;
	private LabelPlacement placement = LabelPlacement.CORNER;
	private boolean antialiasing = false;
	private final LabelEngine labelIndex;
	
	private final boolean rotated;
	private final TextFont font;
	private int textColor;
		
	LabelLayer(ConfigNode config, LayerContext environment)
	throws Exception {
		super(config, environment);
		
		// Re-reads pickable and intermediate visibility with defaults of false, replacing the base
		// values that default to true; intermediateVisible falls back to the key
		// visibleDuringInteraction.
		setPickable(config.getBoolean("pickable", false));
		setIntermediateVisible(config.getBoolean("intermediateVisible", config.getBoolean("visibleDuringInteraction", false)));
		
		labelIndex = environment.getStyles();
		
		rotated = config.getBoolean("rotated", false);
		
		font = MapValueParser.parseStyle(config, "font", TextFont.defaultFont());
		textColor = MapValueParser.parseColor(config, "textColor", textColor);
		shieldColor = MapValueParser.parseColor(config, "shieldColor", shieldColor);
		haloColor = MapValueParser.parseColor(config, "haloColor", haloColor);
		priority = (short)config.getInt("priority", priority);
		subPriorityFactor = config.getDouble("subPriorityFactor", subPriorityFactor);
		subPriorityAttribute = config.getString("subPriorityAttribute", "");
		antialiasing = config.getBoolean("antialiasing", antialiasing);
		// The value is cast to byte, so anything outside -128 to 127 wraps before it reaches
		// withRotation.
		byte rotation = (byte)config.getInt("pointDistance", 0);
		
		LabelPlacement p = placement;
		
		// Without this key the placement stays CORNER; a string other than the four names fails
		// construction with a ConfigException.
		if(config.hasProperty("placementPreferences")) {
			String ps = config.getRequired("placementPreferences");
	 		if(ps.equals("CORNER")) {
	 			p = LabelPlacement.CORNER;
	 			
	 		} else if(ps.equals("CENTER")) {
	 			p = LabelPlacement.CENTER;
	 			
	 		} else if(ps.equals("CENTER_AVERAGE")) {
	 			p = LabelPlacement.CENTER_AVERAGE;
	 			
	 		} else if(ps.equals("CENTER_FIX")) {
	 			p = LabelPlacement.CENTER_FIX;
	 			
	 		} else {
	 			throw new ConfigException("Unknown placementPreferences: " + ps);
	 		}
	 	}
		
		this.placement = p.withRotation(rotation);
		
		// With neither key set, textFormat stays null.
		if(!config.hasProperty("case") && !config.hasProperty("textAttribute")) {
			return;
		}
		
		String attribute = config.getString("textAttribute", "");
		textFormat = new TextFormat(dataset, className, attribute, font);
		
		// mixedCase=true or case MIXED selects title case, case UPPER selects upper case, and
		// anything else keeps the plain format; this must follow the assignment above because
		// setTextFormat copies its attribute index.
		if(config.getBoolean("mixedCase", false) || config.getString("case", "").equalsIgnoreCase("MIXED")) {
			setTextFormat(new TitleCaseFormat());
		} else if(config.getString("case", "").equalsIgnoreCase("UPPER")) {
			setTextFormat(new UpperCaseFormat());
		}
	}
		
	@Override
	public void prepare(boolean fast, LoadListener environment) {
		
		// Cleared first so that a layer that is not ready, is prepared in fast mode or has no
		// iterator draws no labels.
		labelCursor = null;
		super.prepare(fast, environment);
		
		if(!isReady()) {
			return;
		}
		
		synchronized(lock) {
			try {
				if(fast || iterator == null) {
					return;
				} 
				
				LabelIterator cursor =  new LabelIterator(iterator, labelIndex, getTextFormat(), placement, priority, getViewMetrics(), rotated, 
						subPriorityAttribute.length() == 0 ? (short)32767 : dataset.getClassByName(className).findMemberIndex(subPriorityAttribute), subPriorityFactor);
				
				labelCursor = cursor;
				
			} catch(DataException e) {
				Logger.get("prirotor.map.LabelLayer").error("failed to setup label filter", e);
				// A data failure while building the iterator is logged and then rethrown as an
				// Error.
				throw new Error(e.getMessage());
			}
		}
	}	
	
	@Override
	public void draw(Renderer r, GeoCursor cursor) {
		
		// Saved here and restored in the finally block, also when there is no cursor to draw.
		boolean antialiased = r.isAntiAlias();
		r.setAntiAlias(antialiasing);
		
		try {
			synchronized(lock) {
				if (labelCursor == null) return;
				try {	
					LabelFeature loffset = labelCursor;

					if (font != null) {
						r.setFont(font);
					}
					
					r.setColor(textColor);
					
					String rotatedError = null; 

					while (labelCursor.isVisible()) {
						LabelItem label = (LabelItem) labelCursor.getData();

						if (rotated) {
							try {
								int width = label.right - label.left;
								int height = label.bottom - label.top;
								
								// dx is derived through FixedMath from the squared diagonal of the
								// label box; a zero result skips the label.
								int dx = FixedMath.toInt(FixedMath.sqrt((long)width*width + (long)height*height));
								
								if(dx == 0) {
									continue;
								}
								
								String text = label.text;
								// Shifting left 8 bits before the division keeps a fraction: with
								// dx 50, a width of 30 becomes 7680/50 = 153.
								width = (width << 8)/dx;
								height = (height << 8)/dx;
								
								int start = (label.left+label.right)/2;
								int end = (label.top+label.bottom)/2;
								
								// The halo is four copies offset by one pixel left, right, up and
								// down, drawn before the main text so that the text lies on top.
								if (haloColor != 0) {
									r.setColor(haloColor);
									r.drawAngledText(text, start-1, end, width, height, 6);
									r.drawAngledText(text, start+1, end, width, height, 6);
									r.drawAngledText(text, start, end-1, width, height, 6);
									r.drawAngledText(text, start, end+1, width, height, 6);
									r.setColor(textColor);
								}
								
								r.drawAngledText(text, start, end, width, height, 3);
							} catch(Exception e) {
								// Only the last failure message is kept, and it is logged once
								// after the loop.
								rotatedError = "Failed to draw rotated string " + label.text;
							}
						} else {
							if(label.discarded) {
								continue;
							}
							
							String text = label.text;
							int left = label.left;
							int top = label.top;
							
							if(shieldColor != 0) {
								// The box starts 3 pixels left of the text, is centred vertically
								// on top using size, and is 5 pixels wider than the label; it gets
								// a one-pixel grey border.
								int l = label.left-3;
								int t = label.top-label.size/2;
								int w = label.width+5;
								int h = label.size;
								
								r.setColor(shieldColor);
								r.fillRect(l, t, w, h);
								r.setColor(0xff808080);
								r.setStrokeWidth(1);
								r.strokeRect(l, t, w, h);
							}
							
							r.setColor(textColor);
							
							if(haloColor != 0) {
								r.setColor(haloColor);
								r.drawText(text, left-1, top, 6);
								r.drawText(text, left+1, top, 6);
								r.drawText(text, left, top-1, 6);
								r.drawText(text, left, top+1, 6);
								r.setColor(textColor);
							}
							
							r.drawText(text, left, label.top, 6);
						}						
					}
					
					if(rotatedError != null) {
						Logger.get("prirotor.map.LabelLayer").error(rotatedError);
					}
					
				} catch (DataException e) {
					Logger.get("prirotor.map.LabelLayer").error("Failed to draw labels", e);
				}
			}
			
			// With the cursor dropped, the next draw shows nothing until prepare builds a new one.
			labelCursor = null;
			
		} finally {
			r.setAntiAlias(antialiased);
		}
	}
	
	public void setTextFormat(TextFormat f) {
		// Carries the current attribute index and the layer font over to the new format, so
		// textFormat must already be set.
		f.setFontId(textFormat.getFontId());
		textFormat = f;
		textFormat.setFont(font);
	}
	
	public TextFormat getTextFormat() {
		return textFormat;
	}
}
