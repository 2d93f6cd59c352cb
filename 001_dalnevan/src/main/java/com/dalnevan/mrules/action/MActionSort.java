package com.dalnevan.mrules.action;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.CompilationContextWrapper;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MActionExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.ExecutionResultState;
import com.dalnevan.mrules.executable.ExecutionResultWrapper;
import com.dalnevan.mrules.executable.IExecutable;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.compare.GenericComparator;
import com.dalnevan.mrules.util.compare.GenericSubPropComparator;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Cipher;

/** Action to sort a target value. The target list, array,
 * collection; can be sorted in place (if it is possible), you can choose the property
 * to compare with using a sub property.
 */
@PersistantProperties(properties = {

	@PersistantProperty(property = "target"),
	@PersistantProperty(property = "asc", defaultValue = "true"),
	@PersistantProperty(property = "nullFirst", defaultValue = "true"),
	@PersistantProperty(property = "by"),
	@PersistantProperty(property = "inplace", defaultValue = "true")

	})
public class MActionSort extends AbstractBasicAction implements IExecutable.ValueReturning {


	private static final long serialVersionUID = -6170279159087984571L;

	public static final String SORT_ID = "SORT";

	/** The target onto which the sort will be applied.
	 * @see #setTarget(IReadAccessor)
	 */
	private IReadAccessor target;

	/** The direction to sort. {@code true} for ascendant, {@code false} for descendant.
	 * @see #setAsc(boolean)
	 */
	private boolean asc = true;

	/** Does null values should be considered less than
	 * any other (meaning : sort them to the beginning
	 * of the list). {@code true} for yes, {@code false} for no.
	 * Default value is {@code true}
	 * @see #setNullFirst(boolean)
	 */
	private boolean nullFirst = true;

	/** Does the sort have to be done on the target
	 * object, or does it have to be done on a new created list (returned)
	 * {@code true} for inplace, or {@code false} for new collection.
	 * Default value is {@code true}.
	 * @see #setInplace(boolean)
	 */
	private boolean inplace = true;

	/** The properties to sort with, if there are some. If
	 * empty or {@code null}, the target collection elements will
	 * be used directly for comparison.
	 * @see #setBy(List)
	 */
	private List<? extends IReadAccessor> by;

	public MActionSort() {

	}

	public MActionSort(IReadAccessor target) {
		this.target = target;
	}

	@Override
	protected void compileExecutable(ICompilationContext ctxt)
			throws MRuleValidationException {
		// A missing target is rejected here, so getSortedValue can call target.get without a null
		// check.
		if (target == null) {
			throw new MRuleValidationException(new MessageInfo(
					MRulesMessages.MRE_NULL_PARAMETER, "target"),this); //$NON-NLS-1$
		}
		try {
			target.compileRead(ctxt);
		} catch (MRuleValidationException e) {
			//Report the failure as a compilation error of this action.
			throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_IMPOSSIBLE_TO_COMPILE_ACTION, getName()),this,e);
		}

		if (by != null && !by.isEmpty()) {
			try {
				// The sort properties are read from each element, so they are compiled against the
				// target's element type rather than against the rule context itself.
				ICompilationContext subCtxt
					= CompilationContextWrapper.getSubContext(ctxt, target.getGenericCollectionType(ctxt));
				for (IReadAccessor ra : by) {
					ra.compileRead(subCtxt);
				}
			} catch (MAccessorException e) {
				throw new MRuleValidationException(e);
			}
		}
	}

	@Override
	public CostInfo getEstimatedReadCost(ICompilationContext context)
			throws MRuleValidationException {
		CostInfo costTarget = target == null
			? new CostInfo(1)
			: target.getEstimatedReadCost(context);
		if (costTarget.getEstimatedValueCount() <= 0) {
			costTarget.addEstimatedCost(10);
		} else {
			costTarget.addEstimatedCost(
					costTarget.getEstimatedValueCount());
		}
		return costTarget;
	}

	@Override
	protected IExecutionResult internalExecute(IExecutionContext ctxt)
			throws MActionExecutionException {
		try {
			return ExecutionResultWrapper.wrapForReturnedValue(
						ExecutionResultState.OK.COND_NA,
						getSortedValue(ctxt));
		} catch (MAccessorException e) {
			throw new MActionExecutionException(e, this);
		} catch (UtilsException e) {
			throw new MActionExecutionException(e, this);
		}
	}

	// Returns the target value sorted, or null unchanged. Object arrays are sorted as Object[];
	// anything else goes through getCol and is returned as a List, so a non-list target always
	// yields a new list even when inplace is true.
	@SuppressWarnings("unchecked")
	private Object getSortedValue(IExecutionContext ctxt)
			throws MAccessorException,UtilsException, MActionExecutionException {
		Object val = target.get(ctxt);
		if (val != null) {
			Comparator comparator = null;
			if (by != null
					&& !by.isEmpty()) {
				// With sort properties, elements are compared by the values those accessors read
				// from each element. nullFirst and asc apply to those values.
				comparator = new GenericSubPropComparator(ctxt, by,nullFirst,asc);
			} else {
				comparator = new GenericComparator(nullFirst, asc);
			}

			if (val instanceof Object[]) {
				if (! inplace) {
					// The array clone is shallow: the returned array holds the same element
					// references, and only their order is independent of the target.
					val = ((Object[]) val).clone();
				}
				Arrays.sort((Object[]) val,comparator);
			} else {
				//Test about list and convert it to list if possible
				List l = (List) getCol(ctxt, val);
				try {
					Collections.sort(l,comparator);
				} catch (UnsupportedOperationException e) {
					// Collections.sort throws this for a list that refuses modification. When
					// sorting in place that is an error; otherwise the elements are copied into a
					// fresh list, and that copy is sorted and returned.
					if (inplace) {
						//We had to throw exception due to impossible sort
						//depending on the type of the target and the target
						//value.
						throw new MActionExecutionException(
								new MessageInfo(
										MRulesMessages.MRE_SORT_FAILED,
										l.getClass())
										, this, e);
					}
					//Not inplace: sort a modifiable copy instead
					List l2 = (List) MBeanUtils.newCollectionInstance(List.class);
					l2.addAll(l);
					Collections.sort(l2,comparator);
					l = l2;
				}
				val = l;
			}
		} else {
			// Null value could not be sorted
			ctxt.debugSub("null value could not be sorted.");
		}
		return val;
	}


	/** Returns the value as a sortable list: the value itself
	 * if it is already a List implementation and the sort is inplace,
	 * a copy of it if the sort is not inplace, or a list converted
	 * from the value otherwise.
	 * @param ctxt the execution context.
	 * @param val the target value.
	 * @return the corresponding sortable list.
	 * @throws UtilsException
	 */
	protected Object getCol(IExecutionContext ctxt,Object val)
			throws UtilsException {
		// A non-list value is always converted into a new list, so the target itself is never
		// sorted. Here inplace only adds a debug line.
		if (! MBeanUtils.isListInstance(val, false)) {
			if (inplace) {
				if (ctxt.isDebugEnabled()) {
					ctxt.debugSub(
							new StringBuilder(
									"value could not be sorted in place. class is:  ")
								.append(val
										.getClass())
								.toString());
				}
			}
			val = MBeanUtils.convertToCollection(List.class,null, val);
		} else {
			// In place, the caller's own list is returned, so the sort that follows reorders the
			// target.
			if (inplace) {
				return val;
			}
			List mine;
			try {
				//Try to use the initial specific list type
				mine = (List) MBeanUtils.newCollectionInstance(val.getClass());
			} catch (Exception e) {
				//Fallback to the generic list type
				mine = (List) MBeanUtils.newCollectionInstance(List.class);
			}
			mine.addAll((List)val);
			val = mine;
		}
		return val;
	}



	@Override
	public String getImplementationId() {
		return SORT_ID;
	}

	@Override
	public void toString(OuterWithLevel outer) throws IOException {
		outer.write(getImplementationId())
		.write('(');
		if (target != null) {
			outer.write(target);
		}
		if (by != null && !by.isEmpty()) {
			outer.write(by);
		}
		outer.write(asc
				? " ASC" //$NON-NLS-1$
						: " DESC"); //$NON-NLS-1$
		outer.write(inplace
				? " INPLACE" //$NON-NLS-1$
						: " TO NEW LIST"); //$NON-NLS-1$

		outer.write(nullFirst
				? " NULL FIRST" //$NON-NLS-1$
						: " NULL LAST");  //$NON-NLS-1$
		outer.write(')');
	}

	@Override
	public MActionSort clone() {
		// target and by are replaced with MAddonsUtils clones instead of keeping the references
		// copied by super.clone.
		MActionSort c = (MActionSort) super.clone();
		c.target= MAddonsUtils.cloneAddon(target);
		c.by = MAddonsUtils.cloneAddons(by);
		return c;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || this.getClass() != obj.getClass()) {
			return false;
		}
		MActionSort other = (MActionSort) obj;
		// equals and hashCode cover the same five fields, so equal actions always hash equally.
		if (MBeanUtils.eq(target, other.target)
				&& MBeanUtils.eq(asc, other.asc)
				&& MBeanUtils.eq(inplace, other.inplace)
				&& MBeanUtils.eq(nullFirst, other.nullFirst)
				&& MBeanUtils.eq(by, other.by)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return MBeanUtils.computeHashCode(target)
			 + MBeanUtils.computeHashCode(asc)
			 + MBeanUtils.computeHashCode(inplace)
			 + MBeanUtils.computeHashCode(nullFirst)
			 + MBeanUtils.computeHashCode(by);
	}


	public IReadAccessor getTarget() {
		return target;
	}


	public void setTarget(IReadAccessor target) {
		this.target = target;
	}


	public boolean isAsc() {
		return asc;
	}


	public void setAsc(boolean asc) {
		this.asc = asc;
	}


	public boolean isNullFirst() {
		return nullFirst;
	}


	public void setNullFirst(boolean nullFirst) {
		this.nullFirst = nullFirst;
	}


	public boolean isInplace() {
		return inplace;
	}


	public void setInplace(boolean inplace) {
		this.inplace = inplace;
	}


	public List<? extends IReadAccessor> getBy() {
		return by;
	}


	public void setBy(List<? extends IReadAccessor> by) {
		this.by = by;
	}




	private static final String __MODULE_NAME = "BRE"; //$NON-NLS-1$
	private static final String __LICENCE_VERSION = "2"; //$NON-NLS-1$
	private static long __LICENCE_ENDS = 0;

	static {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); //$NON-NLS-1$
			KeyFactory factory = KeyFactory.getInstance("RSA"); //$NON-NLS-1$
			cipher.init(Cipher.DECRYPT_MODE, factory.generatePublic(new X509EncodedKeySpec(Base64.decode(
					"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==" //$NON-NLS-1$
					.toCharArray()))));
			// Runs once, when the class is initialised. The RSA-decrypted LC2 must equal the
			// SHA-256 digest of LC1's UTF-8 bytes. On a mismatch the class fails to initialise
			// with LicenceException.
			if (! Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
					MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) { //$NON-NLS-1$
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// LC1 is split on '|'. Field 1 must equal the licence version, field 2 must contain
			// the module name, and a non-blank field 4 is parsed as the end time in milliseconds.
			String[] sa = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
			if (! sa[4].trim().isEmpty()) {
				__LICENCE_ENDS = Long.parseLong(sa[4]);
			}
			if (! __LICENCE_VERSION.equals(sa[1])) {
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION,sa[1]));
			}
			if (! sa[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) { //$NON-NLS-1$ //$NON-NLS-2$
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE,__MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(sa);
		} catch (LicenceException le) {
			throw le;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	private static void checkLicence() {
		// An end time of 0, left when field 4 is blank, means the licence never expires.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
