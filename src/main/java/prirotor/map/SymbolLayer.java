/*
 * Draws point features as images, or as filled squares when there is no image. An image can come
 * from three places, checked in this order: a per-feature key read from imageAttribute, a store
 * keyed by symbolAttribute, and that store's default. Every image loads asynchronously through
 * requestImage. onLoaded sends each result to its target by the type of the callback data: a Short
 * goes to the default or an index slot, a SymbolEntry to that entry, and a String to a keyed slot.
 * Per-feature entries count their uses during draw, and in non-forward mode the entries not used
 * in that pass are dropped.
 */
package prirotor.map;

import com.mivalor.util.ResourceUrl;
import com.mivalor.debug.Logger;

import java.util.Hashtable;

import prirotor.DataException;
import prirotor.GeoCursor;
import prirotor.GeoStep;
import prirotor.config.ConfigException;
import prirotor.config.ConfigNode;
import prirotor.config.DataLoader;
import prirotor.config.ImageLoader;
import prirotor.config.LoadListener;
import prirotor.config.ObjectList;
import prirotor.map.cache.AttributeStore;
import prirotor.map.cache.MapDataException;
import prirotor.map.draw.ImageBuffer;
import prirotor.map.draw.Renderer;

public class SymbolLayer extends BaseLayer implements LoadListener{
  private static final Logger log=Logger.get("prirotor.map.SymbolLayer");
  private boolean useNameAttribute;

  /**
   * One cached per-feature image: its key, the image once loaded, and the number of uses in the
   * current draw.
   */
  static final class SymbolEntry{
    ImageBuffer image=null;
    String key=null;
    int count=0;
  }

  private final AttributeStore symbolMap;
  /**
   * Maps each configured image key to its resolved URL; it is filled only in the constructor.
   */
  private final Hashtable imageCache=new Hashtable();

  /* default color and size */
  private int color=0;
  private int width=4;

  /* image align and anchor */
  private int anchorFlag=1;
  /**
   * anchorFlag and alignFlag are ORed together into the placement flags for drawImage.
   */
  private int alignFlag=2;

  /* Symbols */
  private short symbolIndex=Short.MAX_VALUE;
  /**
   * Short.MAX_VALUE means that no imageAttribute is configured, so per-feature lookup is skipped.
   */
  private ObjectList cacheEntries=null;
  private String pathPrefix="";
  private static String imagePrefix="";

  SymbolLayer(ConfigNode cfg,LayerContext ctx) throws ConfigException,DataException,MapDataException{
    super(cfg,ctx);
    symbolMap=new AttributeStore(null);
    width=cfg.getInt("width",width);
    color=MapValueParser.parseColor(cfg,"color",color);
    // Symbols
    if(cfg.hasProperty("symbolAttribute"))
      symbolMap.bindKey(dataset.getClassByName(className),cfg.getRequired("symbolAttribute"));
    if(cfg.hasProperty("imageAttribute"))
      symbolIndex=dataset.getClassByName(className).findMemberIndex(cfg.getRequired("imageAttribute"));
    if(cfg.hasProperty("image"))
      loadSymbolImage(-1,cfg.getResolved("image"));
    // For an "image" child with a file attribute, value is the key and file is the URL; otherwise
    // key is the key and value is the URL.
    ConfigNode[] p=cfg.getChildren("image");
    if(p!=null){
      for(int i=0;i<p.length;i++){
	boolean isFile=(p[i].hasProperty("file"));
	String key=isFile ? p[i].getRequired("value") : p[i].getRequired("key");
	String value=isFile ? p[i].getResolved("file") : p[i].getResolved("value");
	imageCache.put(key,value);
	loadImage(key,value);
      }
    }
  }

  /**
   * An id below 0 sets the store's default image; other ids fill that index.
   */
  public void setSymbolImage(int id,ImageBuffer img){
    if(id<0)
      symbolMap.setDefault(img);
    else
      symbolMap.setValueAt(id,img);
  }

  public void setImageForKey(String key,ImageBuffer image) throws DataException{
    symbolMap.setValueByKey(key,image);
  }

  public void loadSymbolImage(int id,String url){
    // The id is wrapped in a Short so that onLoaded sends the result back to setSymbolImage.
    requestImage(url,new Short((short)id),true);
  }

  public void loadImage(String key,String url){
    requestImage(url,key,true);
  }

  @Override
  public void draw(Renderer g,GeoCursor iter) throws DataException{
    g.setColor(color);
    int[] bounds=new int[4];
    getViewMetrics().getBounds(bounds);
    getViewMetrics().expandBounds(bounds);
    GeoStep step=iter.getStep();
    int[] ip={0,0};
    int mx,my;
    while(iter.advance(step)){
      step.nextPoint(ip);
      mx=ip[0];my=ip[1];
      // Points outside the expanded view bounds are skipped before they are projected.
      if((mx<bounds[0])||(mx>bounds[2])||
	 (my<bounds[1])||(my>bounds[3]))
	continue;
      ip[0]=mx;ip[1]=my;
      getViewMetrics().project(ip,ip);
      mx=ip[0];my=ip[1];
      ImageBuffer image=getImage(step);
      // Without a loaded image, a width-by-width square is filled centered on the point; with
      // width 4 it spans mx-2 to mx+2.
      if((image==null)||image.isEmpty()){
	int r=width;
	g.fillRect(mx-(r/2),my-(r/2),r,r);
      }
      else
	g.drawImage(image,mx,my,anchorFlag|alignFlag);
    }
    // Only in non-forward mode, entries with no use in this pass are removed and the counts of the
    // rest go back to 0. The walk runs backwards so removeAt does not shift entries not yet
    // visited.
    if(!getForward())
      if(cacheEntries!=null)
	for(int i=cacheEntries.size()-1;i>=0;i--){
	  SymbolEntry e=(SymbolEntry)cacheEntries.get(i);
	  if(e.count==0) 
	    cacheEntries.removeAt(i);
	  e.count=0;
	}
  }

  private ImageBuffer lookupSymbol(GeoStep iter){
    String key;
    ImageBuffer image=null;
    int cIdx=(int)symbolIndex;
    if(symbolIndex==Short.MAX_VALUE)
      return image;
    try{
      if(useNameAttribute)
	key=iter.getIndexed(cIdx).getFieldName();
      else
	key=iter.getStringAt(symbolIndex);
      // An empty key means the feature has no per-feature image, so getImage falls back to the
      // store.
      if(key.length()==0)
	return image;
      if(cacheEntries==null)
	cacheEntries=new ObjectList();
      image=null;
      // A linear search by key; a hit counts a use and returns the entry's image, which is still
      // null while it is loading.
      for(int i=0;i<cacheEntries.size();i++){
	SymbolEntry se=(SymbolEntry)cacheEntries.get(i);
	if(key.equals(se.key)){
	  se.count++;
	  return se.image;
	}
      }
      // A new key gets an entry with count 1 and starts its load, and null is returned for this
      // pass.
      SymbolEntry e=new SymbolEntry();
      e.key=key;e.count++;
      cacheEntries.add(e);
      requestImage(key,e,false);
    }
    catch(java.lang.ArrayIndexOutOfBoundsException e){
      // no symbol attribute for this step
    }
    return null;
  }

  /**
   * Builds the final URL and starts the load. The "i:" form becomes imagePrefix + name + ".png",
   * so "i:pin" maps to imagePrefix+"pin.png". Relative paths get pathPrefix in front.
   */
  private void requestImage(String id,Object callbackData,boolean complex){
    if(id.indexOf("i:")==0)
      id=imagePrefix+id.substring(2)+".png";
    else if(!(id.startsWith("/")||ResourceUrl.isAbsoluteUrl(id)))
      id=pathPrefix+id;
    id=resolvePath(id);
    // Load type 1 is used for configured images and 3 for per-feature images.
    int type=complex ? 1 : 3;
    // Nothing is requested while DataLoader is inactive.
    if(DataLoader.isActive())
      ImageLoader.getInstance().load(id,id,(byte)type,this,callbackData);
  }

  @Override
  public void onLoaded(Object event,Object id,Object parent,Object data){
    ImageBuffer lImage=(ImageBuffer)data;
    if(id instanceof Short){
      short spattrId=((Short)id).shortValue();
      if(spattrId==-1)
	symbolMap.setDefault(lImage);
      else
	setSymbolImage(spattrId,lImage);
    }
    else if(id instanceof SymbolEntry){
      SymbolEntry se=(SymbolEntry)id;
      se.image=lImage;
    }
    else if(id instanceof String){
      try{
	setImageForKey((String)id,lImage);
      }
      catch(DataException ex){
	log.error("Failed loading image, invalid key for image url.");
      }
    }
    // In non-forward mode, each finished load makes the redraw listener repaint.
    if(!getForward())
      clearCache();
  }

  @Override
  public void onFailed(Object event,Object id,Object parent,String msg){
    log.warning("SymbolLayer, failed to load image: "+msg);
  }
  
  /**
   * A per-feature image takes precedence; otherwise the attribute store, or its default, supplies
   * one.
   */
  private ImageBuffer getImage(GeoStep iter){
    ImageBuffer image=lookupSymbol(iter);
    if(image==null)
      image=(ImageBuffer)symbolMap.getValue(iter);
    return image;
  }

  /**
   * Returns the URL unchanged; requestImage calls it as a hook for subclasses to rewrite URLs.
   */
  protected String resolvePath(String url){
    return url;
  }
}
