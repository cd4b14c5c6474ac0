/*
 * Reads a record's geometry as 2-D points and picks the layout by the type's slot. Slot 7 stores
 * one point as two ints at consecutive field offsets. Slots 8 and 9 store a run of points as a
 * start and length into two parallel x and y int arrays. readIndexed and setBounds build on
 * readInto, while nextPoint returns one point directly.
 */
package prirotor;

final class BlockEncoder extends GeoStep {
	
	@Override
	public final void readIndexed(PointArray read, IntList indexes)  throws RouteRuntimeException {
		readInto(read);
		indexes.setSize(1);
		// Reports a single part whose end index is the total point count.
		indexes.set(0,read.getSize());
	}

	@Override
	public final void setBounds(int[] min,int[] max) {
		PointArray pa=new PointArray();
		readInto(pa);
		pa.getBounds(min,max);
	}
	
	@Override
	public final void readInto(PointArray pa)  throws RouteRuntimeException {
		pa.setDimension(2);
		TypeDescriptor dt=getType();
		short offset=dt.getFieldOffset();
		switch (dt.getSlot()) {
		    case 7: {				    	
		    	pa.setSize(1);
		    	pa.setX(0,getIntAt(offset));
		    	pa.setY(0,getIntAt((short)(offset+1)));
		    	break;
		    }
		    case 8:
		    case 9: {
				int start=getStartAt(offset);
				int length=getLengthFrom(offset);
				int[] x=(int[])getRefAt(offset);
				int[] y=(int[])getRefAt((short)(offset+1));
				// Rejects runs that would read past either array before any point is copied.
				if (!inRange(start,length,x) || !inRange(start,length,y))
					throw new RouteRuntimeException();
				pa.setSize(length);
				for (int i = 0; i < length; i++) {
					pa.setX(i,x[start+i]);
					pa.setY(i,y[start+i]);
				}
				break;
		    }
		    default: throw new RouteRuntimeException();
		}	
	}
	
	@Override
	public final void nextPoint(int[] p)  throws RouteRuntimeException {
		TypeDescriptor dt=getType();
		short offset=dt.getFieldOffset();
		switch (dt.getSlot()) {
		    
		    case 7: {
		    	p[0]=getIntAt(offset);
		    	p[1]=getIntAt((short)(offset+1));
		    	break;
		    }
		    case 8:
		    case 9: {
				int start=getStartAt(offset);
				int length=getLengthFrom(offset);					
				int[] x=(int[])getRefAt(offset);
				int[] y=(int[])getRefAt((short)(offset+1));
				if (length<=0 || !inRange(start,length,x) || !inRange(start,length,y))
					throw new RouteRuntimeException();
				// Takes the middle point of the run: start 4, length 5 gives index 6.
				int index=start+length/2;
				p[0]=x[index];
				p[1]=y[index];
				break;				    	
		    }
		    
		    default: throw new RouteRuntimeException();
		}
	}
	
	private static boolean inRange(int start,int length,int[] values) {
		// Compares length with values.length-start rather than adding, so a large start cannot
		// overflow the sum.
		return values!=null && start>=0 && length>=0 && length<=values.length-start;
	}
}
