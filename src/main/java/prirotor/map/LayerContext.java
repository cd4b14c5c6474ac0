/*
 * Layers built with the same context share one dataset cache and one label engine, which is
 * created lazily; reset closes every cached dataset.
 */
package prirotor.map;

import prirotor.ArchiveLoader;
import prirotor.DataException;
import prirotor.GeoDataset;
import prirotor.config.ConfigException;
import prirotor.label.LabelEngine;
import prirotor.map.cache.DatasetCache;
import prirotor.map.cache.EmptyTag;

/**
 * The LayerContext-class is a container for context-dependent parameters
 * relevant for MapLayers.
 */
public class LayerContext{
  private final DatasetCache datasets;
  private LabelEngine styles=null;

  public LayerContext(){
    datasets=new DatasetCache(new EmptyTag());
  }

  final DatasetCache getDatasets(){
    return datasets;
  }

  public void reset(){
    datasets.closeAll();
  }

  /**
   * The cache takes the key first, so the arguments are passed in a different order.
   */
  public GeoDataset openDataset(String database,String key,String datasetName) throws DataException{
    return datasets.openDataset(key,database,datasetName);
  }

  public GeoDataset openLayerDataset(ArchiveLoader db,String refName) throws DataException,ConfigException{
    return datasets.resolveDataset(db,refName);
  }

  /**
   * Backslashes become forward slashes before the lookup, so "maps\a.db" is looked up as
   * "maps/a.db".
   */
  public ArchiveLoader openFile(String filename,String url) throws DataException{
    return datasets.getDatabase(filename.replace('\\','/'),url);
  }

  public LabelEngine getStyles(){
    if(styles==null)
      styles=new LabelEngine();
    return styles;
  }
}
