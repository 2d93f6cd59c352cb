package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.condition.ICondition;
import com.dalnevan.mrules.context.compile.CompilationContextWrapper;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.context.execute.MExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.MRulesUtils;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Search for min or max element in an input collection. 
 * 
 * @see Min
 * @see Max
 *
 */
@PersistantProperties(properties = {
	@PersistantProperty(property = "on"), 
	@PersistantProperty(property = "nbElementsToRetrieve") })
public abstract class MMinMaxAccessor extends MSearchAccessor {
	private static final long serialVersionUID = -5364513781150280394L;
	protected List<IReadAccessor> on;
	protected IReadAccessor nbElementsToRetrieve;
	protected boolean nullIsExtremumValue = false;
	
	////////////// Constructors
	/**
	 * Default constructor, source and condition are to be set afterwards.
	 */
	public MMinMaxAccessor(){
		super();
	}
	/**
	 * Use this constructor to directly set the filtered collection on which to search for min/max element.
	 * <p>
	 * If this constructor is used, no condition is attached to this Accessor, meaning that all elements
	 * of source will be compared to retrieve the min/max value(s).
	 * <p>
	 * Note that the static nested classes {@link Min} and {@link Max} provide this constructor
	 */
	public MMinMaxAccessor(IReadAccessor source){
		super(source, null);
	}	
	/**
	 * Same as {@link #MMinMaxAccessor(IReadAccessor)} with condition attached
	 */
	public MMinMaxAccessor(IReadAccessor source, ICondition condition){
		super(source, condition);
	}
	//////////////////
	
	// retrieve known type of on addons (to set on compilation context)
	@Override
	protected void commonCompile(ICompilationContext ctxt, Class<?> expectedType, Class<?> expectedGenericType) throws MRuleValidationException {
		// With a count, the result is a collection. The expected type defaults to List and must
		// otherwise be a collection class.
		if(nbElementsToRetrieve != null){
			if(expectedType == null){
				expectedType = List.class;
			}
			else	if(!MBeanUtils.isCollectionClass(expectedType, false)){
				throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_COLLECTION_EXPECTED, "expectedType"), this);
			}
			nbElementsToRetrieve.compileRead(ctxt, Integer.class);
		}
		super.commonCompile(ctxt, expectedType, expectedGenericType);
		if((on != null) && (!on.isEmpty())){
			ICompilationContext subContext;
			try {
				// The "on" addons are evaluated against each element, so they compile in a sub
				// context typed by the element type of the source. A failure resolving that type
				// is reported as a validation error.
				subContext = CompilationContextWrapper.getSubContext(ctxt, source.getGenericCollectionType(ctxt));
				for(IReadAccessor addon : on){
					addon.compileRead(subContext);
				}
			} catch (MAccessorException e) {
				throw new MRuleValidationException(e);
			}
		}
	}
	
	@Override
	public CostInfo getEstimatedReadCost(ICompilationContext ctxt) throws MRuleValidationException {
		CostInfo costInfo = super.getEstimatedReadCost(ctxt);
		if(nbElementsToRetrieve != null){
			costInfo.addEstimatedCost(nbElementsToRetrieve.getEstimatedReadCost(ctxt).getEstimatedCost());
		}
		if(on != null){
			for(IReadAccessor addon : on){
				costInfo.addEstimatedCost(addon.getEstimatedReadCost(ctxt).getEstimatedCost());
			}
		}
		return costInfo;
	}
	
	@Override
	protected void check() throws MRuleValidationException {
		check(false);
	}
	
	/**
	 * @return 
	 * 	<ul>
	 * 	<li>if no nbElementsToRetrieve : an element of the filtered source or null if no element</li>
	 * 	<li>if nbElementsToRetrieve : a collection of elements. Can be empty when source is null or evaluated empty</li>
	 *  </ul>
	 */
	@Override
	public Object specificHandleValue(IExecutionContext ctxt, Object input) throws MAccessorException {
		Object ret = null;
		try{
			if(input != null){
	
				Comparator<Object> comparator = getComparator(ctxt);
				
				// The sub context is created once and reused for every element through setInput.
				// It exists only when a condition is set.
				MExecutionContext<Object> overCtxt = getCondition() == null ? null : ctxt.getSubContextForNewBases(null);
				
				Iterator<?> it = MRulesUtils.getIterator(input);
				
				if(nbElementsToRetrieve == null){
					ret = getOneElement(overCtxt, it, comparator);
				}
				else{
					ret = getMultipleElements(ctxt, overCtxt, it, comparator);
				}
			}
			else	if(nbElementsToRetrieve != null){
				ret = MBeanUtils.newCollectionInstance(getType(ctxt)); // empty result 
			}
		}
		catch (MConditionEvaluationException e) {
			throw new MAccessorException(e, this);
		} catch (UtilsException e) {
			throw new MAccessorException(e, this);
		}
		return ret;
	}
	
	//nbElementsToRetrieve != null
	private Object getMultipleElements(IExecutionContext ctxt, MExecutionContext<Object> overCtxt,
			Iterator<?> it, Comparator<Object> comparator) throws MAccessorException, UtilsException, MConditionEvaluationException {
		
		// Elements kept so far, sorted so the extremum is at index 0. Capacity is one more than
		// the limit because an insertion can briefly overflow it before the last entry is dropped.
		int nbElements = getNbElementsToRetrieve(ctxt);
		ArrayList<Object> internalExtrema = new ArrayList<Object>(nbElements + 1);
		
		Object next = null;
		int index = 0;
		
		while(it.hasNext()){
			next = it.next();
			
			boolean ok = true;
			if(overCtxt != null){
				overCtxt.setInput(next);
				ok = getCondition().evaluate(overCtxt);
			}
			if(!ok){
				continue;
			}
			
			index = internalExtrema.size();
			// Walks down from the end while next strictly beats the entry before it, so equal
			// entries stay before next. Example for Min with a limit of 2 and list [3, 5]: next 4
			// passes 5, stops after 3, giving index 1.
			for(; (index > 0) && interpreteComparisonResult(comparator.compare(internalExtrema.get(index - 1), next)); index--){
				//nothing (shift List)
			}
			// An element ranking at or past the limit is not kept. With a limit of 0, nothing is
			// ever added and the result is empty.
			if(index < nbElements){
				internalExtrema.add(index, next);
			}
			// Drops the overflow entry. In the example, [3, 4, 5] becomes [3, 4].
			if(internalExtrema.size() > nbElements){
				internalExtrema.remove(internalExtrema.size() - 1);
			}
			// With nullIsExtremumValue set, iteration stops early once the list is full and its
			// last kept entry is null.
			if(nullIsExtremumValue && (nbElements > 0) && (internalExtrema.size() == nbElements) && (internalExtrema.get(internalExtrema.size() - 1) == null)){
				break;
			}
		}
		
		// The result collection is built from the compiled type, so its class, and for sets its
		// ordering and duplicates, follow that type.
		Collection<?> extrema = MBeanUtils.newCollectionInstance(getType(ctxt));
		((Collection<Object>)extrema).addAll(internalExtrema);
		
		return extrema;
	}
	
	private Object getOneElement(MExecutionContext<Object> overCtxt, Iterator<?> it, Comparator<Object> comparator) throws MConditionEvaluationException{
		Object extremum = null;	

		Object next = null;
		while(it.hasNext()){
			next = it.next();
			
			boolean ok = true;
			if(overCtxt != null){
				overCtxt.setInput(next);
				ok = getCondition().evaluate(overCtxt);
			}
			
			if(!ok){
				continue;
			}

			if(next != null){
				// compare(extremum, next) puts the current extremum first. On a tie the earlier
				// element is kept.
				if((extremum == null) || interpreteComparisonResult(comparator.compare(extremum, next))){
					extremum = next;
				}
			}
			else if(nullIsExtremumValue){
				extremum = null;
				break;
			}
		}
		
		return extremum;
	}

	protected abstract boolean interpreteComparisonResult(int compareToResult);
	protected abstract Comparator<Object> getComparator(IExecutionContext ctxt);
	
	private int getNbElementsToRetrieve(IExecutionContext ctxt) throws MAccessorException{
		Integer nbElements = 1;
		// A null evaluation falls back to one element.
		if((nbElementsToRetrieve != null) && ((nbElements = (Integer) nbElementsToRetrieve.get(ctxt)) == null)){
			nbElements = 1;
		}
		return nbElements;
	}
	
	@Override
	public boolean isConstantValue() {
		// Any "on" addon makes the value non constant, even when the source is constant.
		if(super.isConstantValue() && 
				(on == null || on.isEmpty()) && 
				(nbElementsToRetrieve == null || nbElementsToRetrieve.isConstantValue())){
			return true;
		}
		return false;
	}
	@Override
	public boolean isCacheUsed() {
		if(super.isCacheUsed() && 
				(on == null || on.isEmpty()) && 
				(nbElementsToRetrieve == null || nbElementsToRetrieve.isCacheUsed())){
			return true;
		}
		return false;
	}
	@Override
	public MMinMaxAccessor clone() {
		MMinMaxAccessor clone = (MMinMaxAccessor) super.clone();
		clone.on = MAddonsUtils.cloneAddons(on);
		clone.nbElementsToRetrieve = MAddonsUtils.cloneAddon(nbElementsToRetrieve);
		return clone;
	}	
	@Override
	public boolean equals(Object obj) {
		if(obj == this){
			return true;
		}
		if(super.equals(obj)){
			MMinMaxAccessor other = (MMinMaxAccessor) obj;
			return MBeanUtils.eq(on, other.on) && 
					MBeanUtils.eq(nbElementsToRetrieve, other.nbElementsToRetrieve) &&
					MBeanUtils.eq(nullIsExtremumValue, other.nullIsExtremumValue);
		}
		return false;
	}
	@Override
	public int hashCode() {
		// Combines the same three fields that equals compares, so equal accessors hash alike.
		return super.hashCode() + MBeanUtils.computeHashCode(on) + MBeanUtils.computeHashCode(nbElementsToRetrieve) + (nullIsExtremumValue ? 1 :0);
	}
	@Override
	public void toString(OuterWithLevel outer) throws IOException {
		outer
			.write(getImplementationId()).write('(').write(source);
			if(getNbElementsToRetrieve() != null){
				outer.write(", get ").write(getNbElementsToRetrieve()).write(" elements");
			}
			if(getCondition() != null){
				outer.write(", consider if ").write(getCondition());
			}
			if(on != null){
				outer.write(", compare on ").write(on);
			}
			outer.write(')');
	}
	
	// properties
	/**
	 * One or more accessors used to compare elements of the collection output by {@link #getSource()}
	 * 
	 * @return may be null
	 */
	public List<IReadAccessor> getOn() {
		return on;
	}
	/**
	 * One or more accessors used to compare elements of the collection output by {@link #getSource()}
	 * 
	 * @param on may be null
	 */
	public void setOn(List<IReadAccessor> on) {
		this.on = on;
	}
	/**
	 * Number of expected extremum elements. The first found first.
	 * @return may be null (one element expected)
	 */
	public IReadAccessor getNbElementsToRetrieve() {
		return nbElementsToRetrieve;
	}
	/**
	 * Number of expected extremum elements. The first found first.
	 * @param nbElements may be null (one element expected)
	 */
	public void setNbElementsToRetrieve(IReadAccessor nbElements) {
		this.nbElementsToRetrieve = nbElements;
	}

	// SubClasses
	/**
	 * Search for min value in the input collection<br/>
	 * This accessor compares elements each to each, using {@link GenericComparator}
	 * 
	 * @see MMinMaxAccessor
	 */
	@PersistantProperties(properties = @PersistantProperty(property = "nullIsMinValue", defaultValue = "false"))
	public static class Min extends MMinMaxAccessor{
		private static final long serialVersionUID = 1L;
	
		public static final String MIN_ID = "MIN";
		/**
		 * @see MMinMaxAccessor#MMinMaxAccessor()
		 */
		public Min(){
			super();
		}
		/**
		 * @see MMinMaxAccessor#MMinMaxAccessor(IReadAccessor, ICondition)
		 */
		public Min(IReadAccessor source, ICondition condition) {
			super(source, condition);
		}
		/**
		 * @see MMinMaxAccessor#MMinMaxAccessor(IReadAccessor)
		 */
		public Min(IReadAccessor source) {
			super(source);
		}

		@Override
		protected boolean interpreteComparisonResult(int compareToResult) {
			// A positive result means the first argument is greater, so the second one replaces or
			// outranks it as a smaller value.
			if(compareToResult > 0){
				return true;
			}
			return false;
		}
		@Override
		protected Comparator<Object> getComparator(IExecutionContext ctxt) {
			Comparator<Object> comparator;
			// Min passes nullIsExtremumValue unchanged to the comparator, while Max passes its
			// negation. The null ordering of the two is therefore mirrored.
			if((on == null) || on.isEmpty()){
				comparator = new GenericComparator(nullIsExtremumValue, true);
			}
			else{
				comparator = new GenericSubPropComparator(ctxt, on, nullIsExtremumValue, true);
			}
			return comparator;
		}
		
		@Override
		public String getImplementationId() {
			return MIN_ID;
		}
		/**
		 * If true, the first encountered null element is the min element and iteration stops on it.
		 * If false, null elements are ignored.
		 */
		public boolean isNullIsMinValue() {
			return nullIsExtremumValue;
		}
		/**
		 * @see #isNullIsMinValue()
		 * @param nullIsMinValue
		 */
		public void setNullIsMinValue(boolean nullIsMinValue) {
			this.nullIsExtremumValue = nullIsMinValue;
		}
	}

	/**
	 * Search for max value in the input collection<br/>
	 * This accessor compares elements each to each, using {@link GenericComparator}
	 * 
	 * @see MMinMaxAccessor
	 */
	@PersistantProperties(properties = @PersistantProperty(property = "nullIsMaxValue", defaultValue = "false"))
	public static class Max extends MMinMaxAccessor{
		private static final long serialVersionUID = 1L;
		
		public static final String MAX_ID = "MAX";
		
		/**
		 * @see MMinMaxAccessor#MMinMaxAccessor()
		 */
		public Max(){
			super();
		}
		/**
		 * @see MMinMaxAccessor#MMinMaxAccessor(IReadAccessor, ICondition)
		 */
		public Max(IReadAccessor source, ICondition condition) {
			super(source, condition);
		}
		/**
		 * @see MMinMaxAccessor#MMinMaxAccessor(IReadAccessor)
		 */
		public Max(IReadAccessor source) {
			super(source);
		}

		@Override
		protected Comparator<Object> getComparator(IExecutionContext ctxt) {
			Comparator<Object> comparator;
			if((on == null) || on.isEmpty()){
				comparator = new GenericComparator(!nullIsExtremumValue, true);
			}
			else{
				comparator = new GenericSubPropComparator(ctxt, on, !nullIsExtremumValue, true);
			}
			return comparator;
		}
		@Override
		protected boolean interpreteComparisonResult(int compareToResult) {
			// A negative result means the first argument is smaller, so the second one replaces or
			// outranks it as a larger value.
			if(compareToResult < 0){
				return true;
			}
			return false;
		}
		
		@Override
		public String getImplementationId() {
			return MAX_ID;
		}
		/**
		 * If true, the first encountered null element is the max element and iteration stops on it.
		 * If false, null elements are ignored.
		 */
		public boolean isNullIsMaxValue() {
			return nullIsExtremumValue;
		}
		/**
		 * @see #isNullIsMaxValue()
		 * @param nullIsMaxValue
		 */
		public void setNullIsMaxValue(boolean nullIsMaxValue) {
			this.nullIsExtremumValue = nullIsMaxValue;
		}

	}
	
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS = 0L;
	static{
		try{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE
					, KeyFactory.getInstance("RSA").generatePublic( new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())))
			);
			// The decrypted signature must equal the SHA-256 digest of the licence text's UTF-8
			// bytes.
			if(!Arrays.equals(cipher.doFinal(LicenceHelper.LC2)
								, MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))
			){
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}
			// Licence fields are separated by '|'. Field 1 is the version, field 2 the module
			// list, and field 4 the end time in milliseconds.
			String[] licence = LicenceHelper.LC1.split("\\|");
			// A blank end field leaves __LICENCE_ENDS at 0, meaning no expiry.
			if(!licence[4].trim().isEmpty()){
				__LICENCE_ENDS = Long.parseLong(licence[4]);
			}
			if(!__LICENCE_VERSION.equals(licence[1])){
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1]));
			}
			// The module name must appear in field 2, optionally surrounded by ';' separators.
			if(!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")){
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(licence);
		}
		catch(LicenceException e){
			throw e;
		}
		catch(Exception e){
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	private static void checkLicence(){
		// Zero means no end date. Otherwise the current time in milliseconds must not be past the
		// end.
		if((__LICENCE_ENDS > 0L) && (System.currentTimeMillis() > __LICENCE_ENDS)){
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
