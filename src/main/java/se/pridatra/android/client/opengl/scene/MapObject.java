/*
 * A map marker bound to a geographic point and a data object, whose integer type chooses both the
 * billboard size built in the constructor and the texture picked by refreshIcon. Each update first
 * grows a newly animating object in steps until it reaches full size, then applies an
 * orientation-dependent world scale. isVisible performs a ray-sphere hit test around the world
 * position, using the offset vector as scratch. refreshIcon reads the current route from the app
 * core, so a Page's icon depends on whether it lies on that route.
 */
package se.pridatra.android.client.opengl.scene;

import android.content.res.Configuration;
import android.graphics.Bitmap;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.android.client.opengl.Line;
import se.pridatra.android.client.opengl.Mesh;
import se.pridatra.android.client.opengl.math.Vector3;
import se.pridatra.android.client.util.CachedBitmap;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.core.AppCore;
import se.pridatra.core.ColorPalette;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Notice2;
import se.pridatra.model.Page;
import se.pridatra.route.TrafficMessage;
import se.pridatra.speech.TurnInstruction;
import se.pridatra.util.Util;

/**
 * A marker that also holds an object with any kind of data to identify the object.
 */
public class MapObject extends Marker implements Cullable {
  
  public int type;
  
  public boolean animating;
  
  protected Object data;
  protected GeoPoint point;
  
  /**
   * Read once when the class loads, so later changes to the UI scale do not resize new objects.
   */
  protected static final float baseSize = GLEngine.uiScale;
  
  /**
   * Radius used by the hit test. Type 5 sets it to 1.
   */
  protected float radius = baseSize;
  protected float scale = 1;
  /**
   * Scratch vector of the hit test and of subclasses.
   */
  protected Vector3 offset = new Vector3();
  
  /**
   * Constructor
   * 
   * @param name the name of this Marker;
   * @param graphic the graphical element of this Marker
   */
  public MapObject(String name, Mesh graphic) {
    super(name);
    this.graphic = graphic;
  }
  
  public MapObject(GeoPoint point, int type, Object data, String name) {
    super(name);
    this.data = data;
    this.type = type;
    this.point = point;
    
    // Type 5 builds no graphic and starts disabled. Types 3 and 6 build one only for Page data,
    // and unknown types get a plain square quad.
    switch (type) {
    case 0:
      graphic = new BillboardQuad(baseSize, baseSize, (byte) 3);
      break;
    case 1:
      graphic = new BillboardQuad(baseSize, baseSize);
      break;
    case 3:
      if (data instanceof Page) {
        Page page = (Page) data;
        if (page.type == 5) {
          graphic = new BillboardQuad(baseSize, baseSize, (byte) 3);
        } else {
          graphic = new BillboardQuad(baseSize, baseSize * 1.15f, (byte) 3);
        }
        page.getName();
      }
      break;
    case 4:
      graphic = new BillboardQuad(baseSize * 1.3f * 0.91f, baseSize * 1.3f, (byte) 3);
      break;
    case 5:
      enabled = false;
      radius = 1;
      break;
    case 6:
      if (data instanceof Page) {
        graphic = new BillboardQuad(baseSize * 0.9f, baseSize * 0.9f, (byte) 3);
        ((Page) data).getName();
      }
      break;
    case 10:
      graphic = new BillboardQuad(baseSize, baseSize, (byte) 0);
      break;
    case 11:
      graphic = new BillboardQuad(baseSize * 1.4f * 0.91f, baseSize * 1.4f, (byte) 3);
      break;
    default:
      graphic = new BillboardQuad(baseSize, baseSize);
    
    }
    
    // Must run after the graphic exists, since it applies the chosen texture to it.
    refreshIcon();
  }
  
  public MapObject(GeoPoint point, int type, Object data) {
    this(point, type, data, "MapObject: " + type + " " + point);
  }
  
  public MapObject(int type, Object data) {
    this(null, type, data);
  }
  
  @Override
  public void update(float tpf) {
    super.update(tpf);
    // While animating, the scale grows by 0.1 per update from the current local x scale until
    // that reaches 1, then settles on the stored scale.
    if (animating) {
      if (localScale.x < 1) {
        setScale(localScale.x + 0.1f);
      } else {
        animating = false;
        setScale(scale);
      }
    } else if (!(this instanceof RouteCamera || type == 9)) {
      if (GLEngine.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        scale = 0.5f;
      } else {
        scale = 1;
      }
      
      // Halves the world scale in landscape: the local scale is multiplied by scale and written
      // straight to the world scale.
      worldScale.set(localScale.x * scale, localScale.y * scale, localScale.z * scale);
    }
  }
  
  public Object getData() {
    return data;
  }
  
  public void refreshIcon() {
    CachedBitmap icon = null;

    switch (type) {
    case 0:
    case 1:
    case 10:
      // A Page on the active route gets a via flag numbered from 1 in route order. The first flag
      // argument is false only for the last stop, so the third of three pages gets index 3 and
      // false.
      if (data != null && data instanceof Page) {
        if (AppCore.getInstance().navigation.getRoute() == null
            || !AppCore.getInstance().navigation.getRoute().getRoutes().contains((Page) data)) {
          icon = ClientUtils.getMessageIcon((Page) data);
        } else {
          boolean hasTrafficMssage = AppCore.getInstance().navigation.getRoute().trafficMessages.containsKey(data)
              || AppCore.getInstance().navigation.getRoute().trafficIncidents.containsKey(data);
          int index = AppCore.getInstance().navigation.getRoute().getRoutes().indexOf(data) + 1;
          icon = ClientUtils.getViaFlagIcon(
              (index != (AppCore.getInstance().navigation.getRoute().getRoutes().size())), hasTrafficMssage, index);
        }
      } else if (point instanceof TurnInstruction) {
        icon = CachedBitmap.forResource(R.drawable.waypoint);
      } else if (data != null && data instanceof GeoPoint) {
        icon = ClientUtils.getViaFlagIcon(false, false, -1);
      }
      break;
    case 3:
      if (data instanceof Page) {
        if (data instanceof Notice2 && ((Notice2) data).type2 == 1) {
          if (ColorPalette.enabled) {
            icon = CachedBitmap.forResource(R.drawable.icon_speedcamera_navigation_night_trl);
          } else {
            icon = CachedBitmap.forResource(R.drawable.icon_speedcamera_navigation_day_trl);
          }
        } else {
          icon = ClientUtils.getMessageIcon((Page) data);
        }
      }
      break;
    case 4:
      if (data instanceof TrafficMessage) {
        icon = ClientUtils.getEventIcon((TrafficMessage) data);
      }
      break;
    case 5:
      // Type 5 has no graphic, so no texture is set.
      return;
    case 11:
      // Here data is a pair. flow[0] is a level, where values above 2 pick the high-speed
      // background, and flow[1] is the speed written on the sign.
      short[] flow = (short[]) data;
      
      int factor = flow[0] > 2 ? R.drawable.traffic_flow_speed_high_tr : R.drawable.traffic_flow_speed_medium_tr;
      icon = GLEngine.createSpeedSign(Util.formatSpeed(flow[1], false), flow[0], factor);
      break;
    case 8:
      icon = CachedBitmap.forResource(R.drawable.address);
      break;
    case 7:
      icon = CachedBitmap.forResource(R.drawable.favourite_ic);
      break;
    case 6:
      if (data instanceof Page) {
        icon = CachedBitmap.forResource(R.drawable.icon_speedcamera_map);
      } else {
        icon = CachedBitmap.forResource(R.drawable.speed_cam_ic);
      }
      break;
    default:

    }

    // Objects without data get a blank 1x1 alpha texture, which replaces any icon picked above.
    if (data == null) {
      icon = new CachedBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));
    }
    if (icon != null) {
      graphic.setTexture(icon);
    }
  }
  
  /**
   * Treats the line start as the ray origin and its end as the direction, with the sphere centered
   * half a base size below the world position on z. d2 is the squared distance minus the squared
   * radius, so zero or less means the start is inside. A non-negative p means the ray points away.
   * Otherwise the ray hits when p squared is at least d2, the ray-sphere discriminant for a
   * unit-length direction.
   */
  @Override
  public boolean isVisible(Line plane) {
    Vector3 center = new Vector3();
    center.copyFrom(worldTranslation);
    center.translate(0, 0, -baseSize / 2f);
    
    // center now holds the start minus the center, stored in offset.
    center = offset.copyFrom(plane.getStart()).subtract(center);
    
    float d2 = center.dot(center) - radius * radius;
    
    if (d2 <= 0) {
      return true;
    }
    
    float p = plane.getEnd().dot(center);
    
    if (p >= 0) {
      return false;
    }
    
    return p * p >= d2;
  }
  
  public GeoPoint getPoint() {
    return point;
  }
  
  public int getType() {
    return type;
  }
}
