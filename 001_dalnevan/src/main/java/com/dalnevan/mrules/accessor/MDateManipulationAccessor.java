package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.DateUtils;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import javax.crypto.Cipher;
import javax.xml.datatype.XMLGregorianCalendar;

/*
 * MDateManipulationAccessor
 * ---------------
 * Date manipulation accessor.
 * 
 * Date manipulation : source date must be either java.util.Date, java.util.Calendar, javax.xml.datatype.XMLGregorianCalendar,
 * java.sql.Date, java.sql.Time, java.sql.Timestamp, or some Strings if they can be cast to one of preceding types.
 * Note that Strings will be interpreted as java.util.Date
 *  
*/
@PersistantProperties(properties={@PersistantProperty(property="year"),
		@PersistantProperty(property="month"),
		@PersistantProperty(property="day"),
		@PersistantProperty(property="hour"),
		@PersistantProperty(property="minute"),
		@PersistantProperty(property="second"),
		@PersistantProperty(property="milli")})
public class MDateManipulationAccessor extends AbstractReadSourceAccessor {

	// Offsets are optional. A null offset compiles to nothing, costs nothing, is left out of
	// toString and contributes 0 to the date operation.
	private static final long serialVersionUID = 1L;

	/** Accessor id */
	public static final String DATEOP_ID = "DATEOP";

	// Parameters
	/** Year (relative) to add/substract */
	private IReadAccessor			year;
	/** Month (relative) to add/substract */
	private IReadAccessor			month;
	/** Day (relative) to add/substract */
	private IReadAccessor			day;
	/** Hour (relative) to add/substract */
	private IReadAccessor			hour;
	/** Minute (relative) to add/substract */
	private IReadAccessor			minute;
	/** Second (relative) to add/substract */
	private IReadAccessor			second;
	/** Milli (relative) to add/substract */
	private IReadAccessor			milli;
	
	// Licence
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	// Licence end as epoch milliseconds. It stays 0, meaning no end date, when the end field of
	// LC1 is blank.
	private static long __LICENCE_ENDS = 0;
	static 
	{
		try
		{
	        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");  
	    
	        // The embedded public key decrypts LC2. The plaintext is compared with a digest of LC1
	        // below, so LC1 and LC2 must be changed together.
	        c.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));
	        byte[] lcDec = c.doFinal(LicenceHelper.LC2);
	        
	        // -- Doit avoir attribute dans LC1.key1 digest avec SHA-256
	        MessageDigest digest = MessageDigest.getInstance("SHA-256");
	        byte[] dig = digest.digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
			// The decrypted LC2 must equal the SHA-256 of LC1's UTF-8 bytes. Any edit to LC1 alone
			// fails here.
			if (!Arrays.equals(lcDec, dig))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			
			// LC1 is split on '|'. Index 1 is the licence version, index 2 the module list and
			// index 4 the end time. If a field is missing, the out-of-bounds exception is caught
			// below and reported as an invalid licence.
			String[] lic = LicenceHelper.LC1.split("\\|");
			
			// Date de fin OK
			if (!lic[4].trim().isEmpty())
				__LICENCE_ENDS = Long.parseLong(lic[4]);
			
			// Bonne version licence
			if (!__LICENCE_VERSION.equals(lic[1]))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, lic[1]));

			// Module dans la licence
			if (!lic[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			
			// Verify licence
			checkLicence();
			// Print licence
			LicenceHelper.printLicence(lic);
		}
		catch (LicenceException le){
			// LicenceException is rethrown unchanged so the version, module or expiry message is
			// kept. Any failure here aborts class initialisation, and the class cannot be used
			// afterwards.
			throw le;
		}
		catch (Exception e){
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
		}
	}
	
    /**
     * Default constructor for Beanification needs 
     */
	public MDateManipulationAccessor() {}

	/**
	 * Constructor
	 * @param source source to apply dateoperation
	 * @param year
	 * @param month
	 * @param day
	 * @param hour
	 * @param minute
	 * @param second
	 * @param milli
	 */
	public MDateManipulationAccessor(IReadAccessor source, IReadAccessor year, IReadAccessor month, IReadAccessor day,
			IReadAccessor hour, IReadAccessor minute, IReadAccessor second, IReadAccessor milli) 
	{
		// Any offset may be null. Only the source is checked, and only at compile time.
		super(source);
		
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.milli = milli;
	}

	@Override
	public void compileValue(ICompilationContext ctxt, Class<?> expectedType) throws MRuleValidationException
	{
		commonCompile(ctxt, expectedType, null);
	}

	@Override
	public <G, C extends Collection<G>> void compileCollection(ICompilationContext ctxt, Class<C> expectedType, Class<G> expectedGenericType) 
			throws MRuleValidationException 
	{
		commonCompile(ctxt, expectedType, expectedGenericType);
	}

	private <C extends Collection<G>, G> void commonCompile(ICompilationContext ctxt, Class<?> expectedType, Class<G> expectedGenericType) 
			throws MRuleValidationException
	{
		 // The source is mandatory. The offsets are compiled only when set.
		 if (source == null)
		 	throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "source"), this);
		
		source.compileRead(ctxt);
		
		// Offsets are compiled as Integer because DynaDateoperation casts each read value to
		// Integer.
		if (year != null)
			year.compileRead(ctxt, Integer.class);		
		if (month != null)
			month.compileRead(ctxt, Integer.class);		
		if (day != null)
			day.compileRead(ctxt, Integer.class);		
		if (hour != null)
			hour.compileRead(ctxt, Integer.class);		
		if (minute != null)
			minute.compileRead(ctxt, Integer.class);		
		if (second != null)
			second.compileRead(ctxt, Integer.class);		
		if (milli != null)
			milli.compileRead(ctxt, Integer.class);
		
		// ok, define expected type
		this.internalExpectedType = expectedType;
		// The expected types are recorded only after the source and every offset have compiled
		// without error.
		this.internalExpectedGenericType = expectedGenericType;
	}	

    @Override
    public CostInfo getEstimatedReadCost(ICompilationContext ctxt) throws MRuleValidationException
    {
    	// The cost is the source cost plus the cost of each defined offset.
    	CostInfo cost = super.getEstimatedReadCost(ctxt);
    	
    	if (year != null)
    		cost.addEstimatedCost(year.getEstimatedReadCost(ctxt).getEstimatedCost());
    	if (month != null)
    		cost.addEstimatedCost(month.getEstimatedReadCost(ctxt).getEstimatedCost());
    	if (day != null)
    		cost.addEstimatedCost(day.getEstimatedReadCost(ctxt).getEstimatedCost());
    	if (hour != null)
    		cost.addEstimatedCost(hour.getEstimatedReadCost(ctxt).getEstimatedCost());
    	if (minute != null)
    		cost.addEstimatedCost(minute.getEstimatedReadCost(ctxt).getEstimatedCost());
    	if (second != null)
    		cost.addEstimatedCost(second.getEstimatedReadCost(ctxt).getEstimatedCost());
    	if (milli != null)
    		cost.addEstimatedCost(milli.getEstimatedReadCost(ctxt).getEstimatedCost());
    	
		return cost;
    }
    
	@Override
	protected boolean parseCollections() 
	{
		return true;
	}

	/**
	 * Date manipulation
	 */
	@Override
	protected Object specificHandleValue(IExecutionContext ctxt, Object value) throws MAccessorException 
	{
		// A null source yields null, and no offset is read.
		if (value == null)
			return null;
		
		// Offsets are read lazily, against this ctxt, when DateUtils calls the getters.
		DynaDateoperation dateoperation = new DynaDateoperation(ctxt);
		
		try
		{
			Object returned;
			if (value instanceof Date) 
			{
				returned = DateUtils.getDefaultInstance().execute((Date) value, dateoperation);
			} 
			else if (value instanceof Calendar) 
			{
				returned = DateUtils.getDefaultInstance().execute((Calendar) value, dateoperation);
			} 
			else if (value instanceof XMLGregorianCalendar) 
			{				
				returned = DateUtils.getDefaultInstance().execute((XMLGregorianCalendar) value, dateoperation);
			} 
			else if (value instanceof java.sql.Date) 
			{
				returned = DateUtils.getDefaultInstance().execute((java.sql.Date) value, dateoperation);
			} 
			else if (value instanceof Time) 
			{				
				returned = DateUtils.getDefaultInstance().execute((Time) value, dateoperation);
			} 
			else if (value instanceof Timestamp) 
			{
				returned = DateUtils.getDefaultInstance().execute((Timestamp) value, dateoperation);
			} 
			else // assume a String to Date...  exception will be thrown in other cases
			{				
				// Strings and any other type go through the converter to java.util.Date. A value
				// it cannot convert fails as UtilsException.
				Date date = ConvertUtils.getDefaultInstance().cast(Date.class, value);
				returned = DateUtils.getDefaultInstance().execute(date, dateoperation);
			}
			
			return returned;
		}
		catch (MRuleInternalRuntimeException e)
		{
			// An offset read failure arrives wrapped, because the IDateOperation getters cannot
			// throw checked exceptions. It is unwrapped so the caller sees the original
			// MAccessorException.
			if (e.getCause() instanceof MAccessorException)
				throw (MAccessorException) e.getCause();
			else
				throw new MAccessorException(e);
		}
		catch (UtilsException e)
		{
			throw new MAccessorException(e);
		}
	}

	
    @Override
    public boolean isInternalCacheIdentifierNeeded()
    {
    	// Needed only when the parent needs it and every defined offset uses the cache. An unset
    	// offset does not block it.
    	if (super.isInternalCacheIdentifierNeeded() 
    			&& (year == null || year.isCacheUsed()) 
    			&& (month == null || month.isCacheUsed())
    			&& (day == null || day.isCacheUsed())
    			&& (hour == null || hour.isCacheUsed())
    			&& (minute == null || minute.isCacheUsed())
    			&& (second == null || second.isCacheUsed())
    			&& (milli == null || milli.isCacheUsed()))
    		return true;
    	else
    		return false;
    }
    
	/**
	 * Returns <code>true</code> if source and all defined parameters are constant values
	 */
	@Override
	public boolean isConstantValue() 
	{
		// Note : return super.isConstantValue() cannot be directly used
		// 		  as source is 'super' object
		if (super.isConstantValue() 
				&& (year == null || year.isConstantValue())
				&& (month == null || month.isConstantValue())
				&& (day == null || day.isConstantValue())
				&& (hour == null || hour.isConstantValue())
				&& (minute == null || minute.isConstantValue())
				&& (second == null || second.isConstantValue())
				&& (milli == null || milli.isConstantValue()))
			return true;
		else
			return false;
	}

	/**
	 * Returns the implementation id ("DATEOP")
	 */
	@Override
	public String getImplementationId() 
	{
		return DATEOP_ID;
	}
    
	@Override
	public MDateManipulationAccessor clone()
	{
		// super.clone copies the field references, so each offset is passed through cloneAddon
		// instead of keeping the original's accessor.
		MDateManipulationAccessor clone = (MDateManipulationAccessor) super.clone();
		
		clone.year = MAddonsUtils.cloneAddon(year);
		clone.month = MAddonsUtils.cloneAddon(month);
		clone.day = MAddonsUtils.cloneAddon(day);
		clone.hour = MAddonsUtils.cloneAddon(hour);
		clone.minute = MAddonsUtils.cloneAddon(minute);
		clone.second = MAddonsUtils.cloneAddon(second);
		clone.milli = MAddonsUtils.cloneAddon(milli);
		
		return clone;
	}	

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		else if (super.equals(obj))
		{
			// This cast assumes super.equals returned true only for another
			// MDateManipulationAccessor.
			MDateManipulationAccessor other = (MDateManipulationAccessor) obj;			
			if (MBeanUtils.eq(year, other.year)
    				&& MBeanUtils.eq(month, other.month)
    				&& MBeanUtils.eq(day, other.day)
    				&& MBeanUtils.eq(hour, other.hour)
    				&& MBeanUtils.eq(minute, other.minute)
    				&& MBeanUtils.eq(second, other.second)
    				&& MBeanUtils.eq(milli, other.milli))
				return true;
			else 
				return false;
		}
		else
			return false;
	}

	@Override
	public int hashCode()
	{
		// A plain sum of the parent hash and the offset hashes. It uses the same fields that
		// equals compares, so equal objects hash alike.
		return super.hashCode() 
				+ MBeanUtils.computeHashCode(year)
				+ MBeanUtils.computeHashCode(month)
				+ MBeanUtils.computeHashCode(day)
				+ MBeanUtils.computeHashCode(hour)
				+ MBeanUtils.computeHashCode(minute)
				+ MBeanUtils.computeHashCode(second)
				+ MBeanUtils.computeHashCode(milli);
	}

	@Override
	public void toString(OuterWithLevel outer) throws IOException 
	{
		// Writes the id, then the source, then each defined offset with its unit, for example
		// DATEOP(src, y years, d days).
		outer.write(getImplementationId()).write('(').write(source);
		if (year != null)
			outer.write(", ").write(year).write(" years");
		if (month != null)
			outer.write(", ").write(month).write(" months");
		if (day != null)
			outer.write(", ").write(day).write(" days");
		if (hour != null)
			outer.write(", ").write(hour).write(" hours");
		if (minute != null)
			outer.write(", ").write(minute).write(" minutes");
		if (second != null)
			outer.write(", ").write(second).write(" seconds");
		if (milli != null)
			outer.write(", ").write(milli).write(" millis");
		
		outer.write(')');
	}
	
	/** 
	 * Returns year
	 * @return the {@link #year}
	 */
	public IReadAccessor getYear() {
		return year;
	}
	/** 
	 * Set year
	 * @param year	the {@link #year} to set
	 */
	public void setYear(IReadAccessor year) {
		this.year = year;
	}
	/** 
	 * Returns month
	 * @return the {@link #month}
	 */
	public IReadAccessor getMonth() {
		return month;
	}
	/** 
	 * Set month
	 * @param month	the {@link #month} to set
	 */
	public void setMonth(IReadAccessor month) {
		this.month = month;
	}
	/** 
	 * Returns day
	 * @return the {@link #day}
	 */
	public IReadAccessor getDay() {
		return day;
	}
	/** 
	 * Set day
	 * @param day	the {@link #day} to set
	 */
	public void setDay(IReadAccessor day) {
		this.day = day;
	}
	/** 
	 * Returns hour
	 * @return the {@link #hour}
	 */
	public IReadAccessor getHour() {
		return hour;
	}
	/** 
	 * Set hour
	 * @param hour	the {@link #hour} to set
	 */
	public void setHour(IReadAccessor hour) {
		this.hour = hour;
	}
	/** 
	 * Returns minute
	 * @return the {@link #minute}
	 */
	public IReadAccessor getMinute() {
		return minute;
	}
	/** 
	 * Set minute
	 * @param minute	the {@link #minute} to set
	 */
	public void setMinute(IReadAccessor minute) {
		this.minute = minute;
	}
	/** 
	 * Returns second
	 * @return the {@link #second}
	 */
	public IReadAccessor getSecond() {
		return second;
	}
	/** 
	 * Set second
	 * @param second	the {@link #second} to set
	 */
	public void setSecond(IReadAccessor second) {
		this.second = second;
	}
	/** 
	 * Returns milli
	 * @return the {@link #milli}
	 */
	public IReadAccessor getMilli() {
		return milli;
	}
	/** 
	 * Set milli
	 * @param milli	the {@link #milli} to set
	 */
	public void setMilli(IReadAccessor milli) {
		this.milli = milli;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalnevan.util.DateUtils.IDateOperation to be used in execute of DateUtils
	 */
	private class DynaDateoperation implements DateUtils.IDateOperation 
	{
		// current execution context
		private final IExecutionContext ctxt;

		/**
		 * Constructor, initialize the execution context
		 * @param ctxt current execution context
		 */
		public DynaDateoperation(IExecutionContext ctxt) 
		{
			super();
			this.ctxt = ctxt;
		}
		
		@Override
		public int getYear() 
		{
			return get(MDateManipulationAccessor.this.year);
		}
		
		@Override
		public int getMonth() 
		{
			return get(MDateManipulationAccessor.this.month);
		}
		
		@Override
		public int getDay() 
		{
			return get(MDateManipulationAccessor.this.day);
		}
		
		@Override
		public int getHour() 
		{
			return get(MDateManipulationAccessor.this.hour);
		}
		
		@Override
		public int getMinute() 
		{
			return get(MDateManipulationAccessor.this.minute);
		}
		
		@Override
		public int getSecond() 
		{
			return get(MDateManipulationAccessor.this.second);
		}
		
		@Override
		public int getMilli() 
		{
			return get(MDateManipulationAccessor.this.milli);
		}
		
		/**
		 * An unset accessor and a null value both give 0.
		 */
		private int get(IReadAccessor accessor) 
		{
			if (accessor == null)
				return 0;
			else
			{
				try
				{
					// Relies on the offset having been compiled with Integer.class. Any other
					// runtime type throws ClassCastException here.
					Integer value = (Integer) accessor.get(ctxt);
					if (value == null)
						return 0;
					else
						return value;
				}
				catch (MAccessorException e)
				{
					// Wrapped because the interface getters declare no checked exceptions.
					// specificHandleValue unwraps it again.
					throw new MRuleInternalRuntimeException(e);
				}
			}
		}
	}      

	private static void checkLicence()
	{
		// An end of 0 or below means no expiry. It is evaluated only once, when the class is
		// loaded.
		if ((__LICENCE_ENDS > 0L) && 
    			(System.currentTimeMillis() > __LICENCE_ENDS))
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
	}}
