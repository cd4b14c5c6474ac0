package prirotor.label;

import prirotor.config.ConfigNode;

/**
 * Base class for visitors of configuration nodes.
 */
public abstract class LabelVisitor
{
	/**
	 * Visits a node; does nothing by default.
	 */
	public void visit(ConfigNode node)
	{
	}
}
