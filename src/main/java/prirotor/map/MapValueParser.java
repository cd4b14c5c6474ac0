/*
 * Static helpers that read optional properties from a ConfigNode and turn them into packed ARGB
 * colours, TextFont styles or CoordBuffer point lists, falling back to a caller-supplied default,
 * or null for points, when the property is absent.
 */
package prirotor.map;

import com.mivalor.util.StringUtils;
import prirotor.buffer.CoordBuffer;
import prirotor.config.ConfigException;
import prirotor.config.ConfigNode;
import prirotor.map.draw.TextFont;

public final class MapValueParser
{
    private static final Object lock = new Object();

    public static int parseColor(ConfigNode map, String property, int defaultValue)
    throws ConfigException
    {
        // Only a present property is parsed; an absent one returns defaultValue untouched.
        if (map.hasProperty(property)) {
            String color = map.getRequired(property);
            
            if (color.equals("transparent")) {
                return packArgb(0, 0, 0, 0);
            } else {
                // Components are space-separated decimals in red, green, blue and optional alpha
                // order; a non-numeric token raises NumberFormatException from Integer.parseInt
                // rather than a ConfigException.
                String[] rgb = StringUtils.split(color, ' ');
            
                if (rgb.length == 4) {
                    return packArgb(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]), 
                                    Integer.parseInt(rgb[3]));
                } else if (rgb.length == 3) {
                    // Three components mean fully opaque: "255 0 0" packs to 0xFFFF0000.
                    return packArgb(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]), 0xFF);
                } else {
                    throw new ConfigException("A color must contain 3 or 4 components");
                }
            }
        }
        
        return defaultValue;
    }
    
    public static TextFont parseStyle(ConfigNode map, String property, TextFont defaultStyle)
    throws ConfigException
    {
        if (map.hasProperty(property) == false) {
            return defaultStyle;
        }
        
        return TextFont.parse(map.getRequired(property));
    }
    
    public static CoordBuffer parsePoints(ConfigNode map, String property)
    throws ConfigException
    {
        if (map.hasProperty(property)) {
            String[] tuples = StringUtils.split(map.getRequired(property), ' ');
            CoordBuffer points = new CoordBuffer();

            // Tokens are consumed as x y pairs, so an odd trailing token is dropped: "1 2 3 4 5"
            // yields two points.
            points.setSize(tuples.length / 2);
            for (int i = 0; i < tuples.length / 2; i++) {
                try {
                    points.set(i, Double.valueOf(tuples[2 * i]).doubleValue(), 
                               Double.valueOf(tuples[2 * i + 1]).doubleValue());
                } catch (NumberFormatException ex) {
                    throw new ConfigException("Non-numeric value in point array!");
                }
            }

            return points;
        } else {
            return null;
        }
    }
    
    private static int packArgb(int red, int green, int blue, int alpha)
    {
        // Alpha goes to the top byte, then red, green and blue; nothing is masked, so each
        // component has to fit in eight bits to stay out of its neighbour's byte.
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
}
