package com.dalnevan.mrules.addon;

import com.dalnevan.mrules.base.AbstractMRulesObject;
import com.dalnevan.mrules.context.compile.AddonInfo;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.out.OuterWithLevel;

/**
 * Abstract implementation of the {@link IAddon} interface.
 */
public abstract class AbstractAddon extends AbstractMRulesObject implements IAddon {

	/**
	 * Serialized forms of subclasses depend on this fixed value, so changing it breaks reading
	 * previously serialized addons.
	 */
	private static final long serialVersionUID = -193282756675750928L;

	@Override
	public void optimize(final ICompilationContext ctxt) throws MRuleValidationException {
		/** Do nothing by default. */
	}

	@Override
	public boolean wasRegistered(final ICompilationContext ctxt, final IAddon parent, final AddonInfo info)
			throws MRuleValidationException {
		// False means this addon never registers itself again at compile time; addons that do must
		// override this.
		return false;
	}

	@Override
	public void setInternalCacheIdentifier(final Integer identifier) {
		// Do nothing by default.
	}

	@Override
	public Integer getInternalCacheIdentifier() {
		// Null goes with the no-op setter above: no identifier is kept unless a subclass stores
		// one.
		return null;
	}

	/**
	 * To be redefined in implementations if the addon can have a value stored
	 * in an internal cache. False by default.
	 * 
	 * @see IAddon#isCacheUsed()
	 */
	@Override
	public boolean isCacheUsed() {
		return false;
	}

	@Override
	public void resetCachedData(final IExecutionContext ctxt) {
		// Do nothing by default.
	}

	/**
	 * To be redefined in implementations if an internal cache identifier is
	 * needed. False by default.
	 * 
	 * @see IAddon#isInternalCacheIdentifierNeeded()
	 */
	@Override
	public boolean isInternalCacheIdentifierNeeded() {
		return false;
	}

	@Override
	public String toString() {
		return OuterWithLevel.toString(this);
	}

	@Override
	public AbstractAddon clone() {
		// Narrows the return type so callers cloning an addon need no cast.
		return (AbstractAddon)super.clone();
	}
}
