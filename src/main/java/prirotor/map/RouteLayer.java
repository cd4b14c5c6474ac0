/*
 * Draws a route as polylines with optional start and end marker images. The constructor makes a
 * RouteLoader for a route server URL. Given a routeId, it loads the route asynchronously and
 * installs it with setRoute. Marker images are requested from ImageLoader with this layer as the
 * listener, and a tag string tells them apart in onLoaded. draw locks the layer and then the
 * route, picks a part level from the view level, and strokes each loaded part in screen
 * coordinates.
 */
package prirotor.map;

import com.mivalor.debug.Logger;

import prirotor.PointArray;
import prirotor.PositionTracker;
import prirotor.Route;
import prirotor.RouteListener;
import prirotor.RoutePart2;
import prirotor.RouteLoader;
import prirotor.config.ConfigNode;
import prirotor.config.ImageLoader;
import prirotor.config.LoadListener;
import prirotor.map.draw.ImageBuffer;
import prirotor.map.draw.Renderer;

public class RouteLayer extends Feature implements LoadListener{

  private static final Logger log=Logger.get("prirotor.map.RouteLayer");
  private final int lineWidth;
  private final int lineColor;
  private final int outlineColor;
  private ImageBuffer startMarker;
  private ImageBuffer endMarker;
  private RouteLoader routeRequest;
  private Route route;
  private double scale=1.0;

  public RouteLayer(ConfigNode cfg,LayerContext ctx) throws Exception{
    super(cfg);
    String serverUrl=cfg.getString("serverUrl",null);
    if(serverUrl==null){
      // With no serverUrl, the URL is url + "/" + servername + "/", and servername has a default
      // value.
      serverUrl=cfg.getString("url","")+"/"+cfg.getString("servername","RaveGeoRouteServer10")+"/";
    }
    String keyAtrr=cfg.getString("scheme",null);
    // xFactor and yFactor both default to 0.00001 and go only to the RouteLoader.
    double xFactor=cfg.getDouble("xFactor",0.00001);
    double yFactor=cfg.getDouble("yFactor",0.00001);
    routeRequest=new RouteLoader(serverUrl,keyAtrr,xFactor,yFactor);
    lineWidth=cfg.getInt("width",1);
    lineColor=MapValueParser.parseColor(cfg,"color",0xffff0000);
    outlineColor=0;
    final String routeId=cfg.getString("routeId","");
  if(routeId!=null && !routeId.equals("")){
      final RouteLayer layer=this;
      // The callback installs the loaded route with no tracker; a failure is only logged.
      routeRequest.load(routeId,new RouteListener(){
	  @Override
	  public final void onLoaded(Route route){
	    layer.setRoute(route,null);
	  }
	  @Override
	  public final void onError(Exception e){
	    log.error("Could not create route with id = "+routeId);
	  }
	});
    }
    // Start marker
    String startImg=cfg.getString("startImage","");
    if(startImg.length()>0){
      String resName=startImg;
      // The tag passed last comes back to onLoaded as resName; it marks this request as the start
      // marker.
      ImageLoader.getInstance().load(resName,resName,(byte)1,this,"i:pinlime.png");
    }
    // End marker
    String endImg=cfg.getString("endImage","");
    if(endImg.length()>0){
      String resName=endImg;
      // The other tag marks the end-marker request.
      ImageLoader.getInstance().load(resName,resName,(byte)1,this,"i:pinred.png");
    }
  }

  /**
   * getMinFactor and getMaxFactor both return scale, which stays 1.0 in this class.
   */
  @Override
  public final double getMinFactor(){
    return scale;
  }
  
  @Override
  public final double getMaxFactor(){
    return scale;
  }
  
  public void setRoute(Route r,PositionTracker tracker){
    route=r;
    if(tracker==null)
      new PositionTracker(route);
  }

  /**
   * Does nothing; route parts are loaded on demand inside draw.
   */
  @Override
  public void prepare(boolean force,LoadListener l){
  }

  @Override
  public boolean isDeferred(){
    return false;
  }

  private void drawMarker(Renderer g,ImageBuffer img,int gx,int gy){
    int[] pos={0,0};
    projectPoint(gx,gy,pos);
    g.drawImage(img,pos[0],pos[1],3);
  }

  @Override
  public void draw(Renderer g){
    synchronized(this){
      if(route==null)
	return;
      // The visible area, expanded, is the region requested for any part that is not yet loaded.
      int[] b=new int[4];
      getViewMetrics().getBounds(b);
      getViewMetrics().expandBounds(b);
      int[] startPos={b[0],b[1]};
      int[] endPos={b[2],b[3]};
      synchronized(route){
	// part level depends on the zoom level
	int level=(getViewMetrics().getLevel()<250000) ? 0 : 1;
	int n=route.getPartCount(level);
	RoutePart2 part;
	for(int i=0;i<n;i++){
	  part=route.getPart(level,i,false);
	  // A part that is not loaded triggers a load for the visible bounds and is skipped in this
	  // pass. It is drawn on a later draw once it is available.
	  if(part==null){
	    route.loadInBounds(level,startPos[0],startPos[1],endPos[0],endPos[1]);
	    continue;
	  }
	  int xs[]=part.getXs();
	  int ys[]=part.getYs();
	  g.setColor(lineColor);
	  if(xs.length==0)
	    continue;
	  int[] pos={0,0};
	  // screen position of the first point
	  projectPoint(xs[0],ys[0],pos);
	  int[] next={0,0};
	  PointArray pArray=new PointArray();
	  pArray.setDimension(2);
	  pArray.setSize(xs.length);
	  // Every point of the part is projected to the screen before the path is stroked as one
	  // polyline.
	  pArray.setPoint(0,pos);
	  for(int j=1;j<xs.length;j++){
	    projectPoint(xs[j],ys[j],next);
	    pArray.setPoint(j,next);
	  }
	  g.setColor(lineColor);
	  g.setStrokeWidth(lineWidth);
	  g.strokePath(pArray);
	  if((lineWidth>1)&&(outlineColor!=0)){
	    g.setColor(outlineColor);
	    g.setStrokeWidth(1);
	    g.strokePath(pArray);
	  }
	  // The start marker goes at the first point of part 0 and the end marker at the last point of
	  // the last part. Both are drawn only when those parts are loaded.
	  if((startMarker!=null)&&(i==0))
	    drawMarker(g,startMarker,xs[0],ys[0]);
	  if((endMarker!=null)&&(i==n-1))
	    drawMarker(g,endMarker,xs[xs.length-1],ys[ys.length-1]);
	}
      }
    }
  }
    
  /**
   * Copies the grid coordinates into p and projects them in place, so p holds screen coordinates
   * afterwards.
   */
  public void projectPoint(int gx,int gy,int[] p){
    p[0]=gx;p[1]=gy;
    getViewMetrics().project(p,p);
  }

  @Override
  public void onLoaded(Object event,Object resName,Object parent,Object data){
    // resName is compared by reference with the same literal tags given to ImageLoader.load in the
    // constructor.
    if(resName==("i:pinlime.png"))
      startMarker=(ImageBuffer)data;
    if(resName==("i:pinred.png"))
      endMarker=(ImageBuffer)data;
  }

  @Override
  public void onFailed(Object event,Object resName,Object parent,String msg){
    if(resName==("i:pinlime.png"))
      startMarker=endMarker;
    if(resName==("i:pinred.png"))
      endMarker=startMarker;
  }
}
