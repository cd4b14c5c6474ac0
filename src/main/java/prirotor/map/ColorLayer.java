/*
 * Fills one polygon per feature on the screen. The fill color is looked up in an attribute-keyed
 * store bound to a configured attribute, or the default color is used when there is no store.
 */
package prirotor.map;

import prirotor.DataException;
import prirotor.GeoCursor;
import prirotor.GeoStep;
import prirotor.IntList;
import prirotor.PointArray;
import prirotor.config.ConfigException;
import prirotor.config.ConfigNode;
import prirotor.map.cache.AttributeStore;
import prirotor.map.cache.MapDataException;
import prirotor.map.draw.Renderer;

public class ColorLayer extends BaseLayer{
  private int defaultColor;
  private boolean smooth;
  private AttributeStore colorMap=null;

  ColorLayer(ConfigNode cfg,LayerContext ctx) throws DataException,ConfigException,MapDataException{
    super(cfg,ctx);
    smooth=false;
    defaultColor=MapValueParser.parseColor(cfg,"color",0xffff00ff);
    // With colorAttribute, the store uses the default color as its fallback and each "color" child
    // maps a key to a value.
    if(cfg.hasProperty("colorAttribute")){
      colorMap=new AttributeStore(new Integer(defaultColor));
      setColorAttribute(cfg.getRequired("colorAttribute"));
    }
    String attr;
    int value;
    if(cfg.hasProperty("colorAttribute")){
      ConfigNode[] p=cfg.getChildren("color");
      if(p!=null)
	for(int i=0;i<p.length;i++){
	  attr=p[i].getRequired("key");
	  value=MapValueParser.parseColor(p[i],"value",defaultColor);
	  try{
	    putColor(attr,value);
	  }
	  catch(DataException e){
	    // A DataException from putColor is turned into a ConfigException so the constructor
	    // reports only configuration errors.
	    throw new ConfigException("Configuration error: "+e.getMessage());
	  }
	}
    }
  }

  public void setColorAttribute(String colorAttr){
    if(colorMap==null)
      colorMap=new AttributeStore(new Integer(defaultColor));
    colorMap.bindKey(dataset.getClassByName(className),colorAttr);
  }

  /**
   * Needs a color store first, made by setColorAttribute or by a colorAttribute config; otherwise
   * colorMap is null.
   */
  public void putColor(String key,int c) throws DataException{
    colorMap.setValueByKey(key,new Integer(c));
  }

  @Override
  public void draw(Renderer g,GeoCursor cursor) throws DataException{
    GeoStep step=cursor.getStep();
    PointArray pArray=new PointArray();
    IntList idxBuf=new IntList();
    int[] p;
    PointArray pa;
    int count;
    boolean antiAlias=g.isAntiAlias();
    // Anti-aliasing follows smooth, which the constructor sets to false; the finally block
    // restores the caller's setting.
    g.setAntiAlias(smooth);
    try{
      // Holds the lock shared with BaseLayer's refresh and reset while it walks the cursor.
      synchronized(lock){
	while(cursor.advance(step)){
	  g.setColor((colorMap!=null)?((Integer)colorMap.getValue(step)).intValue():defaultColor);
	  step.readIndexed(pArray,idxBuf);
	  if(pArray.getSize()!=0){
	    // copy the points of the first part only
	    count=idxBuf.get(0);
	    pa=new PointArray(2,count);
	    for(int i=0;i<count;i++){
	      pa.setX(i,pArray.getX(i));
	      pa.setY(i,pArray.getY(i));
	    }   
	    // The points are moved from grid to screen coordinates before they are filled.
	    getViewMetrics().transform(pa);
	    g.fillPath(pa);
	  }
	}
      }
    }
    finally{
      g.setAntiAlias(antiAlias);
    }
  }
}
