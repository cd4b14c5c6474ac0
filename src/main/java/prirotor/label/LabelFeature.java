package prirotor.label;

import prirotor.DataException;
import prirotor.DelegatingNode;
import prirotor.GeoCursor;

/**
 * Base class for nodes whose features carry label data.
 * 
 *
 */
public abstract class LabelFeature extends DelegatingNode
{ 
    protected LabelFeature(GeoCursor context)
    {
        super(context);
    }


    /**
     * Subclasses decide visibility and supply the label data for their feature.
     */
    public abstract boolean isVisible() throws DataException;

    
    public abstract LabelData getData();


}
