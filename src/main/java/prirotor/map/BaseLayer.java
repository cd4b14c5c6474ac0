/*
 * Base class for map layers that draw features from a grid dataset. The constructor looks the
 * dataset up in the context's cache and builds a chain of filters from the config children.
 * prepare and isEnabledFor both call refreshLayer. It turns the current view into cell bounds and
 * a detail level, keeps the current cursor when neither has changed, and otherwise asks the
 * dataset for a new cursor, optionally wrapped in the filter chain. draw passes that cursor to the
 * subclass's draw(Renderer, GeoCursor) and then reset detaches it. One static lock, shared by
 * every instance, guards dataset opening, refresh and reset.
 */
package prirotor.map;

import com.mivalor.util.StringUtils;
import com.mivalor.debug.Logger;

import prirotor.AttributeFilter;
import prirotor.DataException;
import prirotor.DelegatingNode;
import prirotor.GeoCursor;
import prirotor.GeoDataset;
import prirotor.LinkRefIterator;
import prirotor.ProximityFilter;
import prirotor.QueryState;
import prirotor.TileIterator;
import prirotor.TileLoader;
import prirotor.config.ConfigException;
import prirotor.config.ConfigNode;
import prirotor.config.LoadListener;
import prirotor.config.Projection;
import prirotor.map.cache.MapDataException;
import prirotor.map.draw.Renderer;

public abstract class BaseLayer extends Feature{

  private static final Logger log=Logger.get("prirotor.map.PriroTorLayer");
  protected static final Object lock = new Object();
  protected GeoDataset dataset = null;
  /**
   * Last visible area in cells as {minX, minY, maxX, maxY}, compared with the next view to decide
   * whether the cursor can be reused.
   */
  private final int[] bounds = new int[4];
  private int lastLevel = -1;
  private String key = null;
  private String datasetName = null;
  private int fixedMaxLevel = -1;
  private double resolutionFactor = 1.0;
  /**
   * Returned by isDeferred and not changed anywhere in this class.
   */
  private boolean visible2 = true;
  private final RedrawTask redrawTask = new RedrawTask();
  private short[] shortBuffer = null;
  private boolean failed = false;
  private boolean smoothing=false;
  private boolean forward=false;
  private final String database;
  private final LayerContext context;
  /**
   * Head of the filter chain; each newly configured filter wraps the one built before it.
   */
  private DelegatingNode filter;
  /**
   * Current cursor; it is either the raw dataset cursor or the filter head, so comparing it with
   * filter shows whether filters are attached.
   */
  protected GeoCursor iterator;
  protected String className;

  /**
   * Passed to the dataset with asynchronous cursor requests; its reset relays a geodata event to
   * the listener of the latest refresh.
   */
  static final class RedrawTask extends QueryState{
    private LoadListener listener;
    private Boolean flag;

    @Override
    public final void reset() {
      // Read into a local once so a concurrent setListener cannot change it between the null check
      // and the call.
      LoadListener l=listener;
      if(l==null)
	return;
      l.onLoaded(TileLoader.geodataEvent,null,null,flag);
    }
      
    public final void setListener(LoadListener l){
      listener=l;
    }
  }

  BaseLayer(ConfigNode cfg,LayerContext ctx) throws DataException,ConfigException,MapDataException{
    super(cfg);
    setSynchronous(false);
    // The database path goes through cfg.resolve only when it is non-empty, so an empty value
    // passes through unchanged.
    String db=cfg.getString("database","");
    database=(db.length()>0) ? cfg.resolve(db) : db;
    String dsKey=cfg.getString("key","");
    String dsName=cfg.getRequired("dataset");
    dataset=ctx.getDatasets().getDataset(database,dsKey,dsName);
    if(dataset==null)
      throw new MapDataException("Dataset required by layer is not available!");
    context=ctx;
    className=cfg.getRequired("className");
    if(getName().equals(""))
      setName(className);
    String ia=cfg.getString("infoAttribute","");
    // A single infoAttribute gets a unique category name made of the attribute and this object's
    // hash code, e.g. "name.12345".
    if(ia.length()>0)
      setAttributeMappings(new String[] {ia+"."+Integer.toString(this.hashCode())},new String[] {ia});
    else
      setInfoAttributes(cfg.getChildren("Info"));
    resolutionFactor=cfg.getDouble("resolutionFactor",resolutionFactor);
    // "fixMaxLevel" takes precedence; "fixedMaxLevel" is read only as its default, and -1 means no
    // cap.
    fixedMaxLevel=cfg.getInt("fixMaxLevel",cfg.getInt("fixedMaxLevel",fixedMaxLevel));
    ConfigNode[] list=cfg.getAllChildren();
    for(int i=0;i<list.length;i++){
      String type=list[i].getValue();
      if(type.equals("AttributeFilter")){
	// <AttributeFilter attribute='name' op='EQ' value='abc'/>
	ConfigNode af=list[i];
	String attr=af.getRequired("attribute");
	String oper=af.getRequired("op");
	String value=af.getRequired("value");
	// operator codes understood by AttributeFilter
	int op=2;
	if(oper.equalsIgnoreCase("EQ"))
	  op=0;
	else if(oper.equalsIgnoreCase("NEQ"))
	  op=1;
	else if(oper.equalsIgnoreCase("GT"))
	  op=4;
	else if(oper.equalsIgnoreCase("GTE"))
	  op=5;
	else if(oper.equalsIgnoreCase("LT"))
	  op=2;
	else if(oper.equalsIgnoreCase("LTE"))
	  op=3;
	else if(oper.equalsIgnoreCase("MATCH"))
	  op=6;
	else if(oper.equalsIgnoreCase("IN"))
	  op=7;
	else if(oper.equalsIgnoreCase("NIN"))
	  op=8;
	else
	  throw new ConfigException("Unknown operator in attribute filter, "+oper);
	// Scalar operators keep the value as one string; the others split it on the first character of
	// "separator" (a space by default), so "a b c" becomes three values.
	if(AttributeFilter.isScalarOp(op)){
	  filter=new AttributeFilter(filter,attr,op,value);
	}
	else{
	  char[] sep={(af.getString("separator"," ")).charAt(0)};
	  filter=new AttributeFilter(filter,attr,op,StringUtils.split(value,sep[0]));
	}
      }
      else if(type.equals("RefToFilter")){
	// <RefToFilter attribute="areatag"/>
	String attr=list[i].getRequired("attribute");
	filter=new LinkRefIterator(filter,attr);	
      }
      else if(type.equals("UniqueFilter")){
	// <UniqueFilter minRefs="2" maxRefs="4"/>
	ConfigNode uf=list[i];
	int minRefs=uf.getInt("minRefs",1);
	int maxRefs=uf.getInt("maxRefs",Short.MAX_VALUE);
	filter=new TileIterator(filter,minRefs,maxRefs);	
      }
      else if(type.equals("Picker")){
	// <Picker x=.. y=.. radius=..>
	ConfigNode pn=list[i];
	double x=pn.getDouble("x",0.0);
	double y=pn.getDouble("y",0.0);
	double r=pn.getDouble("radius",0.0);
	// The picker position and radius are divided by the cell size to get cell units; with a cell
	// size of 10, x=100 becomes 10. The radius uses the axis-1 cell size.
	int[] pos={(int)(x/dataset.getCellSize(0)),(int)(y/dataset.getCellSize(1))};
	filter=new ProximityFilter(filter,pos,(int)(r/dataset.getCellSize(1)));
      }
    }
  }

  /**
   * Builds parallel arrays in which index i pairs an Info child's category with its attribute.
   */
  private final void setInfoAttributes(ConfigNode[] ca) throws ConfigException{
    String[] catName=new String[ca.length],attr=new String[ca.length];
    for(int i=0;i<ca.length;i++){
      ConfigNode info=ca[i];
      String cat=info.getRequired("category");
      String a=info.getRequired("attribute");
      if((cat==null)||(a==null))
	throw new ConfigException("Info-tag requires both category and attribute values.");
      catName[i]=cat;
      attr[i]=a;
    }
    setAttributeMappings(catName,attr);
  }

  /**
   * Returns at once when the dataset is already open. After an IllegalArgumentException has been
   * recorded, later calls throw a DataException instead of trying again.
   */
  protected void openDataset() throws DataException{
    if(dataset!=null)
      return;
    else if(failed)
      throw new DataException("Dataset not open "+getName());
    try{
      synchronized(lock){
	dataset=context.openDataset(database,datasetName,key);
      }
    }
    catch(java.lang.IllegalArgumentException e){
      failed=true;
      throw e;
    }
  }

  @Override
  public boolean isEnabledFor(LoadListener l) {
    // Refreshes asynchronously and without filters; the layer counts as enabled only when no load
    // is still pending.
    refreshLayer(false,getViewMetrics(),l,false,false);
    return !isPending();
  }

  @Override
  public void prepare(boolean forward,LoadListener l){
    // The constructor sets the layer to asynchronous, so unless that is changed the cursor comes
    // with the redraw task and the listener l.
    refreshLayer(forward,getViewMetrics(),l,true,isSynchronous());
  }

  private void refreshLayer(boolean forward,Projection view,LoadListener l,boolean updateIterator,boolean synch){
    synchronized(lock){
	boolean cached,flag;
	int gl=view.getLevel();
	// Outside the scale range [minScale, maxScale) the layer is marked neither ready nor pending
	// and drops its cursor.
	if((gl<getMinScale())||(gl>=getMaxScale())){
	  setReady(false);
	  setPending(false);
	  iterator=null;
	  return;
	}
	flag=(this.forward==forward);
	// The cursor cannot be reused if there is none, if a load is pending, or if smoothing is on
	// and the direction has changed.
	if((iterator==null)||isPending()||(smoothing && !flag))
	  cached=false;
	else{
	  int i[]={0,0,0,0};
	  expandBounds(view,i);
	  cached=(i[0]==bounds[0])&&(i[1]==bounds[1])&&(i[2]==bounds[2])&&(i[3]==bounds[3])&&(computeLevel(view)==lastLevel);
	}
	// Even when the view matches, the refresh goes ahead if the filter state is wrong: after
	// isEnabledFor left an unfiltered cursor, a prepare for the same view rebuilds because
	// iterator differs from filter.
	if(cached && ((filter==null)||(updateIterator==(filter==iterator))))
	  return;
	this.forward=forward;
	setReady(true);
	if(dataset==null){
	  try{
	    openDataset();
	  }
	  catch(DataException ex){
	    iterator=null;
	    setPending(false);
	    log.error("Failed to initialize layer "+getName(),ex);
	    return;
	  }
	}
	expandBounds(view,bounds);
	int[] start={bounds[0],bounds[1]};
	int[] end={bounds[2],bounds[3]};
	int level=computeLevel(view);
	lastLevel=level;
	// The span check applies only below dataset.getLevels(). At level 2, a width of 1,000,000
	// cells shifts to 250,000, which is over 200000, so the area is rejected.
	try{
	  // reject inverted or oversized query areas
	  if((start[0]>end[0])||(start[1]>end[1])||
	     ((level<dataset.getLevels())&&((((end[0]-start[0])>>level)>200000)||(((end[1]-start[1])>>level)>200000))))
	    throw new DataException("Invalid area!");
	  // A forward refresh turns on force loading for this request; it is turned off again at the
	  // end, whether or not a DataException occurred.
	  if (this.forward)
	    dataset.setForceLoad(true);
	  if(synch){
	    iterator=dataset.getIterator(className,start,end,level);
	  }
	  else{
	    redrawTask.setListener(l);
	    iterator=dataset.getIteratorWithState(className,start,end,level,redrawTask);
	  }
	  // Pending stays true while the dataset has not yet covered this level; isEnabledFor reports
	  // it.
	  setPending(!iterator.isComplete(level));
	  if(updateIterator)
	    iterator=applyFilters(iterator);
	}
	catch(DataException ex){
	  iterator=null;setPending(false);log.error("PrepareIterator",ex);
	}
	dataset.setForceLoad(false);
    }
  }
  
  /**
   * Writes the projection's bounds, expanded, into bnds. If the latitude limit is below 90, it
   * also clamps them to a box around the view origin in cells.
   */
  private final void expandBounds(Projection metrics,int[] bnds){
    metrics.getBounds(bnds);
    metrics.expandBounds(bnds);
    if(metrics.getLatitudeLimit()<90.0){
      int cX=(int)(getViewMetrics().getOriginX()/dataset.getCellSize(0));
      int cY=(int)(getViewMetrics().getOriginY()/dataset.getCellSize(1));
      // With cell size 10, scaleX 1000 and horizon factor 2, diffY is 200. With scaleY 500, diffX
      // is 200*500/1000 = 100.
      int diffY=(int)((double)((getViewMetrics().getScaleX()/dataset.getCellSize(1))*getHorizonFactor()));
      int diffX=(int)((double)diffY*getViewMetrics().getScaleY()/getViewMetrics().getScaleX());
      bnds[0]=Math.max(bnds[0],cX-diffX);
      bnds[1]=Math.max(bnds[1],cY-diffY);
      bnds[2]=Math.min(bnds[2],cX+diffX);
      bnds[3]=Math.min(bnds[3],cY+diffY);
      // Clamping can leave min above max; max is then moved to min so that the area is empty but
      // not inverted.
      if(bnds[0]>bnds[2])
	bnds[2]=bnds[0];
      if(bnds[1]>bnds[3])
	bnds[3]=bnds[1];
    }
  }

  /**
   * Scale per screen pixel times the resolution factor picks the dataset level. With factor 1.0,
   * scale 2000 and height 500, the value passed is 4.0. Smoothing during a forward move adds 0.5
   * to the factor.
   */
  private final int computeLevel(Projection metrics){
    double scale=metrics.getScaleX();
    double resolutionFactor=this.resolutionFactor;
    if (smoothing && forward)
      resolutionFactor+=0.5;
    int level=dataset.getLevelForScale((resolutionFactor*scale)/(double)metrics.getHeight());
    if((fixedMaxLevel>=0)&&(level>fixedMaxLevel))
      level=fixedMaxLevel;
    return level;
  }

  private GeoCursor applyFilters(GeoCursor cursor) throws DataException{
    DelegatingNode f=filter;
    if (f==null)
      return cursor;
    // Walks past skippable delegates to the innermost node that is not skippable, and attaches the
    // new cursor there.
    while((f.getDelegate()!=null)&&(f.getDelegate().isSkippable())){
      f=(DelegatingNode)f.getDelegate();
    }
    f.setDelegate(cursor);
    // The head is advanced once before it is returned.
    filter.advance();
    return filter;
  }

  @Override
  public boolean isDeferred(){
    return visible2;
  }

  @Override
  public void reset(){
    synchronized(lock){
      DelegatingNode f=filter;
      if(f!=null){
	// Uses the same walk as applyFilters to find the node holding the cursor, then detaches it so
	// the dataset cursor is no longer referenced.
	while(((f.getDelegate())!=null)&&(f.getDelegate().isSkippable())){
	  f=(DelegatingNode)f.getDelegate();
	}
	f.setDelegate((GeoCursor)null);
      }
      iterator=null;
    }
  }

  @Override
  public final void draw(Renderer g) {
    GeoCursor iter=iterator;
    if(iter==null)
      return;
    try{
      draw(g,iter);
    }
    catch(DataException e){
      log.error("draw",e);
    }
    // Each cursor is drawn only once; the next draw returns without painting until prepare builds
    // a new one.
    reset();
  }

  /**
   * Opens the dataset on first use when the constructor did not get one.
   */
  public GeoDataset getDataset() throws DataException{
    if(dataset==null)
      openDataset();
    return dataset;
  }

  public void setSmoothing(boolean enable){
    smoothing=enable;
  }

  public boolean getSmoothing(){
    return smoothing;
  }

  protected boolean getForward(){
    return forward;
  }

  protected void clearCache(){
    // Makes the redraw task notify the listener from the latest asynchronous refresh.
    redrawTask.reset();
  }

  /**
   * getMinFactor and getMaxFactor return the cell sizes along axes 0 and 1.
   */
  @Override
  public final double getMinFactor() {
    return dataset.getCellSize(0);
  }
  
  @Override
  public final double getMaxFactor() {
    return dataset.getCellSize(1);
  }


  public abstract void draw(Renderer g, GeoCursor cursor) throws DataException;
}
