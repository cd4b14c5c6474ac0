/*
 * Builds a spatial index tree over a dataset's tiles. Each node keeps a child table whose row n+1
 * describes child n: its index plus one, a pointer to the row holding its upper corner (the row
 * before holds the lower corner), and optionally its level. onRecordRead turns dataset description
 * records into the root's bounds and the owner's level info, and onLoad finds the child table.
 * queryAll and computeProgress walk only overlapping children to list tiles still to load and to
 * estimate progress, holding the owner's lock while the tile loader is told about the query.
 */
package prirotor;

import prirotor.config.ObjectList;

class IndexNode extends Cluster {
	
	private ClusterData reader;
	private int level;
	
	protected int[] minBounds;
	protected int[] maxBounds;
	
	IndexNode(GeoDataset ds,IndexNode parent, short index) {
		super(ds,parent,index);
		level=ds.getLevelCount();
		minBounds=new int[ds.getDimensions()];
		maxBounds=new int[ds.getDimensions()];
	}

	static IndexNode createRoot(GeoDataset ds) {
		return new IndexNode(ds,null,(short)0);
	}
	
	@Override
	void onRecordRead(int index) throws DataException {
		// For dynamic datasets the info item buffer is laid out as minX, maxX, minY, maxY and a
		// fifth value, optionally followed by two pairs and a level count.
		if (records[index].getSchema().getKind()==getOwner().datasetInfoItemClass && getOwner().isDynamic()) {
			ClusterData data=records[index];
			int[] buffer=(int[])data.getValue(0);
			// Needs at least five values, and the buffer must hold as many entries as the count
			// says, up to ten.
			if (data.getCount()<5 || buffer==null || buffer.length<Math.min(data.getCount(),10)) throw new DataException("Data format error, missing dataset info items.");
			// Bounds go to the root node, whichever node reads the record.
			IndexNode root=(IndexNode)getOwner().getRootCluster();
			root.minBounds[0]=buffer[0];
			root.minBounds[1]=buffer[2];
			root.maxBounds[0]=buffer[1];
			root.maxBounds[1]=buffer[3];
			String crs=Integer.toString(buffer[4]);
			// With nine values, the first pair is passed as numerators and the second as
			// denominators for two dimensions at level 0; a tenth value gives the level count,
			// otherwise 0 is used.
			if (data.getCount()>=9) {
				int[] bnds1=new int[2];
				int[] bnds2=new int[2];
				bnds1[0]=buffer[5];
				bnds1[1]=buffer[6];
				bnds2[0]=buffer[7];
				bnds2[1]=buffer[8];
                int levels=0;
				if (data.getCount()>9)
					levels=buffer[9];
                getOwner().setLevelInfo(2,0,bnds1,bnds2,"",levels);
			}
			data.release();
		} else if (records[index].getSchema().getKind()==getOwner().datasetInfoClass) {
			ClusterData data=records[index];
			TypeDescriptor dst=getOwner().getClassById(getOwner().datasetInfoClass);
			short idx=dst.findMemberIndex("rootLevel");
			level=data.createCursor(1,idx,this).getShort();
			short dimIdx=dst.findMemberIndex("dimension");
			short dimension=data.createCursor(1,dimIdx,this).getShort();	
			if (dimension<0) throw new DataException("Data format error, invalid dimension.");
			minBounds=new int[dimension];
			maxBounds=new int[dimension];
			short numIdx=dst.findMemberIndex("resolutionNumerator");
			short denomIdx=dst.findMemberIndex("resolutionDenominator");
			DataObject num=data.createCursor(1,numIdx,this);
			DataObject denom=data.createCursor(1,denomIdx,this);
			int[] nums=new int[dimension];
			int[] denoms=new int[dimension];
			for (short i=0;i<dimension;i++) {
				nums[i]=num.getIntAt(i);
				denoms[i]=denom.getIntAt(i);
			}
			short longNameIdx=dst.findMemberIndex("longName");
			String longName=data.createCursor(1,longNameIdx,this).getString();
			short levelsIdx=dst.findMemberIndex("classMaxLevels");
			int timeMarker=0;
			// Properties, and after them bounds, are read only when the type has enough members
			// past the named ones, so smaller info records skip both.
			if (dst.memberCount()>levelsIdx+3) {
				short propIdx=dst.findMemberIndex("properties");
				DataObject pvList=data.createCursor(1,propIdx,this);
				if (pvList.hasFrame()) {
    				int cnt=pvList.getLength();
    				for (int i=0;i<cnt;i++) {
    					DataObject pv=pvList.getChild(i);
    					String attr=pv.getStringAt(pv.getType().findMemberIndex("name"));
    					if (attr.equals("date")) {
    						String dateString=pv.getStringAt(pv.getType().findMemberIndex("value"));
    					} else if (attr.equals("_dsver_")) {
    						String versionString=pv.getStringAt(pv.getType().findMemberIndex("value"));
    						// parseInt throws NumberFormatException if the _dsver_ value is not a
    						// decimal integer.
    						timeMarker=Integer.parseInt(versionString);
    					}
    				}
				}
				if (dst.memberCount()>propIdx+5) { 
					short bndIdx=dst.findMemberIndex("bounds");
					DataObject bnds=data.createCursor(1,bndIdx,this);
					int[] b=(int[])bnds.getRef();
					int start=bnds.getStart();
					int l=bnds.getLength();
					// The bounds array holds the lower corner in its first half and the upper
					// corner in its second: start 0, length 4 reads min from b[0], b[1] and max
					// from b[2], b[3]; the check requires start+l/2+1 to be a valid index.
					if (b==null || start<0 || l<0 || start+l/2+1>=b.length)
						throw new DataException("Data format error, invalid bounds.");
					IndexNode root=(IndexNode)getOwner().getRootCluster();
					root.minBounds[0]=b[start+0];
					root.minBounds[1]=b[start+1];
					root.maxBounds[0]=b[start+l/2+0];
					root.maxBounds[1]=b[start+l/2+1];
				}
			}
            getOwner().setLevelInfo(dimension,level,nums,denoms,longName,timeMarker);
    	    // Every class first gets the dataset's level count as its depth, then each
    	    // classMaxLevels entry overrides its class's depth with its maxLevel.
    	    for (int n=0;n<getOwner().classes.size();n++) {
    	    	TypeDescriptor type=(TypeDescriptor)getOwner().classes.get(n);
    	    	type.setDepth((short)getOwner().getLevels());
    	    }
    	    DataObject recList=data.createCursor(1,levelsIdx,this);
    	    for (int n=0;n<recList.getLength();n++) {
    	    	DataObject item=recList.getChild(n);
    	        short itemClass=item.getField("classId").getShort();
    	        TypeDescriptor cls=getOwner().getClassById(itemClass);
    	        int maxDepth=item.getField("maxLevel").getByte();
    	        cls.setDepth((short)maxDepth);       
    	    }
    	    data.release();
		}
	}

	@Override
	void onLoad() throws DataException {	
		reader=findRecord(getOwner().subtileInfoClass);
		if (!getOwner().isDynamic())
			return;
		// A level-0 node with children is raised to 99, so collect and computeProgress treat it as
		// above any requested level and descend into it.
		if (level==0) {
			if (getChildCount()>0)
				level=99;
			else level=0;
		}
		
	}
	
	/**
	 * Column 1 of row row+1 names the row holding the child's upper corner, with x and y in
	 * columns 2 and 3.
	 */
	protected final void getBounds(int row,int[] out) {
		int first=reader.getIntAt(row+1,(short)1);
		int x=reader.getIntAt(first,(short)2);
		int y=reader.getIntAt(first,(short)3);
		out[0]=x;
		out[1]=y;
	}
	
	protected final void getParentBounds(int row,int[] out) {
		int first=reader.getIntAt(row+1,(short)1)-1;
		int x=reader.getIntAt(first,(short)2);
		int y=reader.getIntAt(first,(short)3);
		out[0]=x;
		out[1]=y;
	}
	
    private int getNodeCount(int row) {
    	return reader.getByteAt(row+1);
    }
    
    private boolean hasIndexRecord() {
    	// Per-child levels exist only when the table has more than four columns; getNodeCount is
    	// read only in that case.
    	return reader!=null && reader.getColumnCount()>4;
    }
    
    protected final int getDimension() {
    	return minBounds.length;
    }
    
    protected final int getLevel() {
		return level;
	}
    
    protected final void setLevel(int i) {
		level=i;		
	}
    
	/**
	 * Returns true when no overlapping child down to the requested level is missing, and adds a
	 * LoadRequest for each missing one. A node at or below the requested level ends the walk at
	 * once. When per-child levels exist, children below the requested level are skipped: for level
	 * 3, a child at level 2 is neither requested nor visited.
	 */
	private boolean collect(int level,int[] min,int[] max,ObjectList nodes) { 
		if (this.level<=level)
			return true;
		boolean allLoaded=true;
		boolean usesIndex=!hasIndexRecord();
		for (int i=0;i<getChildCount();i++) {
			if (getChildAt((short)i)!=null) continue;
			if (usesIndex || getNodeCount(i)>=level)
				if(overlaps(min,max,i)) {
	       		    nodes.add(new LoadRequest(this,getStart(i),getEnd(i),(short)i));
	       		    allLoaded=false;
				}
		}
		// Loaded children are visited only while the requested level is below this node's level,
		// or below level-1 when the table has no per-child levels.
		if (level<((usesIndex?this.level-1:this.level))) {
		  for (int i=0;i<getChildCount();i++) {
			short index=(short)(reader.getIntAt(i+1,(short)0)-1);
		    if (usesIndex || getNodeCount(i)>=level)
		        if (getChildAt(index)!=null && overlaps(min,max,i))
	    	        if (!((IndexNode)getChildAt(index)).collect(level,min,max,nodes))
	    		        allLoaded=false;
		  }
		}	
		return allLoaded;
	}
	
	protected final int[] getMaxBounds() {
		return maxBounds;
	}

	protected final int[] getMinBounds() {
		return minBounds;
	}
	
	protected final ClusterData getChildTable() {	
		return reader;
	}
	

	/**
	 * Leaves result untouched when the requested level is above this node's. Otherwise result[0]
	 * becomes the share of listed nodes in listed nodes plus pending weight: 3 nodes and weight 9
	 * give 100*3/12 = 25.
	 */
	protected void computeProgress(ObjectList nodes, int level,int[] min,int[] max,int instance, ClusterCache cache,int[] result) {	
		
		if (level>this.level) return;
		synchronized (getOwner()) {
			getOwner().getTileLoader().beginQuery(getOwner());
			result[0]=100;
			int total=accumulateWeight(nodes,level,min,max,cache);
			if (total!=0)
				result[0]=100*nodes.size()/(total+nodes.size());
			else result[0]=100;
		}
		// optimize loading order
		if (nodes.size()>1) {
			int n=nodes.size();
			int i;
			int mx=0;
			int mi=31;
			for (i=0;i<n;i++) {
				int l=((IndexNode)nodes.get(i)).level;
				if ((l<31) && l>mx) 
					mx=l;
				if (l<mi)
					mi=l;
			}
			// Moves nodes toward the front level by level, from the lowest level up to the highest
			// below 31, swapping each later match into the next front position.
			if (mx>mi) {
				int stIndex=0;
				for (int l=mi;l<=mx;l++) {
					int len=nodes.size();
					for (i=stIndex+1;i<len;i++)
						if (((IndexNode)nodes.get(i)).level==l) {
							Object o=nodes.get(stIndex);
							nodes.set(stIndex,nodes.get(i));
							nodes.set(i,o);
							stIndex++;
						}
				}
			}
		}
	}

	/**
	 * Adds this node to the list when any of its records has a kind at or above the owner's next
	 * class id. While its level exceeds q, it sums weight over overlapping children: a loaded
	 * child adds its own sum, and a missing one adds 1<<(level-1-q), so level 5 and q 2 give 4.
	 */
	private int accumulateWeight(ObjectList nodes, int q, int[] min, int[] max, ClusterCache cache) {
		boolean isStored=false;
		
		int levelCnt=level;
		for (int k=0;k<records.length;k++)
			if (records[k].getSchema().getKind()>=getOwner().getNextClassId())
				isStored=true;
		
		if (isStored) {
				nodes.add(this);
		}
		int weight=0;
		if (levelCnt>q) 
			for (int i=0;i<getChildCount();i++) {
				IndexNode node=(IndexNode)getChildAt((short)(reader.getIntAt(i+1,(short)0)-1));
				if (overlaps(min,max,i)) {
					if (node!=null)
						weight+=node.accumulateWeight(nodes,q,min,max,cache);
					else 
						weight+=1<<((levelCnt-1)-q);
				}
			}
		entry=cache.removeEntry(entry);
		return weight;
	}
	
	/**
	 * Calls beginQuery, collects the missing tiles and hands the list to the tile loader, all
	 * under the owner's lock; returns true only if nothing was missing.
	 */
	protected final boolean queryAll(int level,int[] min,int[] max,QueryState qs) {
  		ObjectList nodeList=new ObjectList();
  		boolean isReady=false;
  		synchronized (getOwner()) {
  			getOwner().getTileLoader().beginQuery(getOwner());
  			isReady=collect(level,min,max,nodeList);
  			getOwner().getTileLoader().request(nodeList,level,min,max,qs);
  		}
  		return isReady;
  	}

	
	@Override
	Cluster createChild(short n) {
		IndexNode item=new IndexNode(getOwner(),this,n);
		item.depth=getStart(n);
		if (item.depth==depth) {
			int[] range=getRange((short)n);
			item.baseOffset=range[0];
			item.stride=range[1];
		}
		if (hasIndexRecord()) 
			item.level=getNodeCount(n);
		else
		    item.level=level;
		int[] minB=item.minBounds;
		int[] maxB=item.maxBounds;
		getParentBounds(n,minB);
		getBounds(n,maxB);
		return item;
	}
	
	protected final boolean overlaps(int[] min,int[] max,int row) {
		int dim0=1;
		int first=reader.getIntAt(row+dim0,(short)1);
		int fMinX=reader.getIntAt(first-dim0,(short)2);
		int fMinY=reader.getIntAt(first-dim0,(short)3);
		int fMaxX=reader.getIntAt(first,(short)2);
		int fMaxY=reader.getIntAt(first,(short)3);
		// The min edge is exclusive: a tile spanning x 0 to 10 does not overlap a query with min x
		// 10, since 10>10 fails.
		return (fMinX<=max[0] && fMaxX>min[0] && fMinY<=max[1] && fMaxY>min[1]);
	}
	
	 
    

}
