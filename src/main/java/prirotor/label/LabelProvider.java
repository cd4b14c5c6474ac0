package prirotor.label;

import prirotor.DataObject;

/**
 * Base class for classes that provide label texts for features.
 * 
 * 
 */
public abstract class LabelProvider
{
    /**
     * Requests the string for a given feature's label.
     *
     * @param df the feature to find the string for
     */
    public abstract String getText(DataObject df);


    /**
     * Configures the label provider with a given set of parameters.
     *
     * @param name the name of the provider
     * @param args the arguments to apply
     */
    public abstract void applyParams(String name, int[] args);
}
