package prirotor;

import prirotor.config.ObjectList;

public abstract class DelegatingNode extends GeoCursor {

	private GeoCursor		delegate;

	protected DelegatingNode(GeoCursor aDelegate) {
		delegate = aDelegate;
	}

	/**
	 *  Resets the delegate. 
	 */
	@Override
	public void reset() {
		getDelegate().reset();
	}

	@Override
	public TypeDescriptor getCurrentClass() {
		return getDelegate().getCurrentClass();
	}

	@Override
	public final int getLevel() {
		return getDelegate().getLevel();
	}

	@Override
	public final boolean hasMore() {
		return getDelegate().hasMore();
	}

	@Override
	final public GeoDataset getDataset() {
		return getDelegate().getDataset();
	}

	public final GeoCursor getDelegate() {
		return delegate;
	}

	/**
	 * Delegate could be a Node
	 * 
	 * @param aDelegate
	 */
	public final void setDelegate(GeoCursor aDelegate) {
		delegate = aDelegate;
	}

	/**
	 * Advance the delegate. This may be overridden by subclasses in case they
	 * need some other action. A delegate that is not a DelegatingNode is reset.
	 */
	public void advance() throws DataException {
		GeoCursor d = getDelegate();
		if (d != null) {
			if (d instanceof DelegatingNode) {
				((DelegatingNode) d).advance();
			} else {
				d.reset();
			}
		}
	}

	@Override
	public GeoStep getStep() {
		return getDelegate().getStep();
	}

	// Follows the chain of DelegatingNodes and returns the innermost delegate.
	protected final GeoCursor innermostDelegate() {
		DelegatingNode dn = this;
		DelegatingNode lastone = dn;
		do {
			if ((dn != null) && (dn.getDelegate() != null) && (dn.getDelegate() instanceof DelegatingNode)) {
				lastone = dn;
				dn = (DelegatingNode) dn.getDelegate();
			} else {
				if (dn == null)
					dn = lastone;
				break;
			}
		} while (true);
		return dn.getDelegate();
	}

	final ObjectList getSharedTable() {
		// Throws ClassCastException when the innermost delegate is not a TableHolder.
		TableHolder tableHolder = (TableHolder) innermostDelegate();
		if (tableHolder == null) {
			return null;
		} else {
			return tableHolder.getTable();
		}
	}

	@Override
	public boolean isSkippable() {
		return true;
	}
}
