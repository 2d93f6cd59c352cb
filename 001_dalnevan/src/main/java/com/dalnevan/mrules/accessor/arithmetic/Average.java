/*
 * Computes a plain or weighted average of numeric values as a specialisation of Divide: evaluate
 * sums each value times its coefficient, sums the coefficients, and hands both to the inherited
 * lastDivision. Coefficients come from an iterator built over coefficientsSource followed by
 * coefficientsValues, or, when neither is set, from reading coefficientsProperty on each value's
 * context; with none of the three every weight is one. compileValue, getEstimatedReadCost, equals,
 * hashCode, clone and toString each extend the parent's work with the three coefficient accessors.
 * A static initializer validates a licence when the class loads, so a failing licence leaves the
 * class unusable.
 */
package com.dalnevan.mrules.accessor.arithmetic;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.CompilationContextWrapper;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.MRulesUtils;
import com.dalnevan.mrules.util.iterate.AccessorGetIterator;
import com.dalnevan.mrules.util.iterate.AccessorValuesIterator;
import com.dalnevan.mrules.util.iterate.MultipleIterator;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.Rounder;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Returns an average of values using the intern implementation of source and divisor.
 * <p>Example : <code>Average(MFixedValueAccessor(4), MFixedValueAccessor(6)) return 5.0</code>
 * <p>Example : <code>AVERAGE(MFixedValueAccessor(4), MFixedValueAccessor(6), MFixedValueAccessor(20)) return 10.0</code>
 */
@PersistantProperties(properties = {
	@PersistantProperty(property = "coefficientsSource"),
	@PersistantProperty(property = "coefficientsValues"),
	@PersistantProperty(property = "coefficientsProperty")})
public class Average extends Divide {
	
	private static final long serialVersionUID = 6732730263347898588L;
	
	/**
	 * Implementation identifier of this accessor
	 */
	public static final String AVERAGE_ID = "AVERAGE";
	
	// Its value is turned into an iterator by MRulesUtils.getIterator, and those items give
	// coefficients in value order, ahead of any from coefficientsValues.
	private IReadAccessor coefficientsSource;
	// Accessors read one by one after coefficientsSource's items run out, each giving the
	// coefficient for the next value.
	private List<IReadAccessor> coefficientsValues;
	// With a coefficient iterator it is handed to AccessorGetIterator with the coefficient items;
	// otherwise it is read from each value's current context to give that value's weight. Setting
	// it also stops compileValue from requiring the coefficient sources to be numbers.
	private IReadAccessor coefficientsProperty;
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	// Expiry instant in epoch milliseconds taken from the licence; zero, kept when that field is
	// blank, means no expiry check.
	private static long __LICENCE_ENDS = 0;

	static {
            // Runs once when the class is initialised; an exception here stops initialisation, so
            // any licence failure makes Average unusable.
            try {
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray())));
                c.init(Cipher.DECRYPT_MODE, publicKey);
                // The licence is accepted only if RSA-decrypting LC2 with the embedded public key
                // gives exactly the SHA-256 digest of LC1's UTF-8 bytes.
                if (!Arrays.equals(c.doFinal(LicenceHelper.LC2), MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
                }
                // LC1 is pipe-separated: field 4 holds the expiry in milliseconds, field 1 must
                // equal the licence version and field 2 must contain the module name.
                String[] split = LicenceHelper.LC1.split("\\|");
                if (!(split[4].trim().isEmpty())) {
                    __LICENCE_ENDS = Long.parseLong(split[4]);
                }
                if (!__LICENCE_VERSION.equals(split[1])) {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, split[1]));
                }
                // The optional semicolons and wildcards let the module name match anywhere in
                // field 2, for instance inside a semicolon-separated list.
                if (!split[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
                    throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
                }

                // Expiry can only be checked after __LICENCE_ENDS has been set from field 4 above.
                checkLicence();
                LicenceHelper.printLicence(split);
            } catch (LicenceException le) {
                throw le;
            } catch (Exception e) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
            }
        }
	/**
	 * Default constructor.
	 */
	public Average() {
		super();
	}

	/**
	 * To build a new Average operation.
	 * @param source of the average calculation
	 */
	public Average(IReadAccessor source) {
		super(source);
	}
	
	/**
	 * To build a new Average operation.
	 * @param sources all the values to the average calculation
	 */
	public Average(List<IReadAccessor> sources) {
		super(sources);
	}
	
	/**
	 * To build a new Average operation.
	 * @param sources all the values to the average calculation
	 */
	public Average(IReadAccessor... sources) {
		super(sources);
	}
	
	/**
	 * To build a new Average operation.
	 * @param decimals for rounding the result
	 */
	public Average(Rounder decimals) {
		super(decimals);
	}

	/**
	 * To build a new Average operation.
	 * @param decimals for rounding the result
	 * @param sources all the values to the average calculation
	 */
	public Average(Rounder decimals, IReadAccessor... sources) {
		super(decimals, sources);
	}
		
	/**
	 * To build a new Average operation.
	 * @param decimals for rounding the result
	 * @param source source of the result
	 */
	public Average(Rounder decimals, IReadAccessor source) {
		super(decimals, source);
	}
		
	/**
	 * To build a new Average operation.
	 * @param decimals for rounding the result
	 * @param sources all the values to the average calculation
	 */
	public Average(Rounder decimals, List<IReadAccessor> sources) {
		super(decimals, sources);
	}
		
	
	// After the parent compiles the sources, each coefficient accessor is compiled too; without
	// coefficientsProperty the coefficients must themselves be BigDecimal, otherwise their type is
	// left open and the property is what must produce a BigDecimal.
	@Override
	public void compileValue(ICompilationContext ctxt, Class<?> expectedType) throws MRuleValidationException {
		super.compileValue(ctxt, expectedType);
		
		if (this.coefficientsSource != null) {
			// Coefficients are expected as numbers unless a coefficient property is set
			this.coefficientsSource.compileRead(ctxt, null, this.coefficientsProperty == null ? BigDecimal.class : null);
		}
		if(coefficientsValues != null) {
			for (IReadAccessor coef : coefficientsValues) {
				coef.compileRead(ctxt, this.coefficientsProperty == null ? BigDecimal.class : null);
			}
		}
		if (this.coefficientsProperty != null) {
			// The property is compiled against a LIGHT sub-context obtained from
			// CompilationContextWrapper rather than against ctxt itself.
			this.coefficientsProperty.compileRead(CompilationContextWrapper.getSubContext(ctxt, CompilationLevel.LIGHT, null), BigDecimal.class);
		}
	}
	
	// Adds the estimated cost of every coefficient accessor that is set to the cost reported by
	// the parent.
	@Override
	public CostInfo getEstimatedReadCost(ICompilationContext ctxt) throws MRuleValidationException {
		CostInfo ret = super.getEstimatedReadCost(ctxt);
		if (this.coefficientsProperty != null) {
			ret.addEstimatedCost(coefficientsProperty.getEstimatedReadCost(ctxt).getEstimatedCost());
		}
		if (this.coefficientsSource != null) {
			ret.addEstimatedCost(coefficientsSource.getEstimatedReadCost(ctxt).getEstimatedCost());
		}
		if (this.coefficientsValues != null && !this.coefficientsValues.isEmpty()) {
			for (IReadAccessor coef : coefficientsValues) {
				ret.addEstimatedCost(coef.getEstimatedReadCost(ctxt).getEstimatedCost());
			}
		}
		
		return ret;
	}
	
	// Walks the values once, pairing each with the next coefficient. Example: values 4 and 6 with
	// coefficients 1 and 3 give result 4 + 18 = 22 and coefficientSum 4, so lastDivision yields 22
	// / 4 = 5.5; with no coefficients the sums are 10 and 2, giving 5.
	@Override
	public BigDecimal evaluate(IExecutionContext ctxt, InternalIterator values) throws MAccessorException {
		BigDecimal result = null;
		BigDecimal coefficientSum = BigDecimal.ZERO;
		// Starts at one so unweighted values each count once; it keeps the last coefficient read,
		// which is what gets added to coefficientSum.
		BigDecimal coef = BigDecimal.ONE;
		
		try {
			Iterator<BigDecimal> itCoef = null;
			// Items from coefficientsSource come first, then those from coefficientsValues,
			// chained by MultipleIterator into one sequence that must match the values one to one.
			if(this.coefficientsSource != null || this.coefficientsValues != null) {
				MultipleIterator listCoef = new MultipleIterator();
				if(this.coefficientsSource != null) { 
					listCoef.addIterator(MRulesUtils.getIterator(this.coefficientsSource.get(ctxt), true));
				}
				if(this.coefficientsValues != null) {
					listCoef.addIterator(new AccessorValuesIterator<BigDecimal>(ctxt, this.coefficientsValues.iterator(), null));
				}
				itCoef = new AccessorGetIterator<BigDecimal>(ctxt, this.coefficientsProperty, listCoef, BigDecimal.class);
			}
			
			
			while (values.hasNext()) {
				BigDecimal next = values.next();
				// A null or invalid value still consumes its coefficient so later values stay
				// aligned, but neither the value nor that coefficient enters the sums.
				if ((next == null) || ! values.isValidValue()) {
					if (itCoef != null) {
						if (itCoef.hasNext()) {
							coef = itCoef.next();
						} else {
							// Fewer coefficients than values is reported as a size mismatch
							// between sources and coefficients.
							throw new MAccessorException(new MessageInfo(MRulesMessages.MRE_COLLECTION_SIZE_DIFFER, "source/sources", "coefficients"),
									this);
						}
					}
					continue;
				}
				if (itCoef != null) {
					if (itCoef.hasNext()) {
						coef = itCoef.next();
						
						next = next.multiply(coef);						
					} else {
						throw new MAccessorException(new MessageInfo(MRulesMessages.MRE_COLLECTION_SIZE_DIFFER, "source/sources", "coefficients"),
								this);
					}
				} else if(this.coefficientsProperty != null) {
					// Reached only without a coefficient iterator: the weight is read from the
					// current value's context and converted to BigDecimal.
					coef = ConvertUtils.getDefaultInstance().cast(BigDecimal.class, coefficientsProperty.get(values.getCurrentContextWrapper()));
					next = next.multiply(coef);
				}
				
				// The first valid value initialises result, so result stays null when there are no
				// values or every value is null or invalid.
				result = (result == null) ? next : result.add(next);
				
				// The weight is accumulated as a BigDecimal for the final division.
				coefficientSum = coefficientSum.add(coef);
			}
			// Coefficients left over once the values run out are also a size mismatch.
			if(itCoef != null && itCoef.hasNext()) {
				throw new MAccessorException(new MessageInfo(MRulesMessages.MRE_COLLECTION_SIZE_DIFFER, "source/sources", "coefficients"),
						this);
			}
		} catch (UtilsException e) {
			// Utility failures from iterating or converting are rethrown as accessor errors tied
			// to this average.
			throw new MAccessorException(e, this);
		}
		
		// Division is skipped for a null or zero total, so an empty input returns null and a zero
		// total is returned as is, even when coefficientSum is zero.
		if (result != null && BigDecimal.ZERO.compareTo(result) != 0) {
			result = lastDivision(result, coefficientSum);
		}
		
		return result;
	}
	
	@Override
	public String getImplementationId() {
		return AVERAGE_ID;
	}
	
	// Appends each coefficient accessor that is set after the parent's description.
	@Override
	public void toString(OuterWithLevel out) throws IOException {
		super.toString(out);
        if(coefficientsSource != null)
            out.write(" with coefficients ").write(coefficientsSource);
        if(coefficientsValues != null)
            out.write(" with coefficients list ").write(coefficientsValues);
        if(coefficientsProperty != null)
            out.write(" with coefficients sub property ").write(coefficientsProperty);
	}
	
	// Adds the hash of each coefficient accessor to the parent's hash, covering the same fields
	// that equals compares.
	@Override
	public int hashCode() {
		return super.hashCode() + MBeanUtils.computeHashCode(this.coefficientsProperty) + MBeanUtils.computeHashCode(this.coefficientsSource) + MBeanUtils.computeHashCode(this.coefficientsValues);
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}
		
		// Two averages are equal only when the parent considers them equal and all three
		// coefficient accessors match under MBeanUtils.eq.
		if(super.equals(obj)) {
			if( MBeanUtils.eq(this.coefficientsProperty, ((Average)obj).coefficientsProperty) &&
					MBeanUtils.eq(this.coefficientsSource, ((Average)obj).coefficientsSource) &&
					MBeanUtils.eq(this.coefficientsValues, ((Average)obj).coefficientsValues)) {
				return true;
			}
			else {
				return false;
			}
		}
		
		return false;
	}
	
	// Starts from the parent's clone and replaces the coefficient references with what
	// MAddonsUtils returns; unlike the two single accessors, the list is passed to cloneAddons
	// even when null.
	@Override
	public Average clone() {
		Average ret = (Average) super.clone();
		if(this.coefficientsProperty != null) {
			ret.coefficientsProperty = MAddonsUtils.cloneAddon(this.coefficientsProperty);
		}
		if(this.coefficientsSource != null) {
			ret.coefficientsSource = MAddonsUtils.cloneAddon(this.coefficientsSource);
		}
		ret.coefficientsValues = MAddonsUtils.cloneAddons(this.coefficientsValues);
		
		return ret;
	}

	/**
	 * @return the coefficient property to the average
	 */
	public IReadAccessor getCoefficientsProperty() {
		return coefficientsProperty;
	}

	/**
	 * Set the property of the object for get the coefficient value
	 * @param coefficient the coefficient property to set to the average
	 */
	public void setCoefficientsProperty(IReadAccessor coefficient) {
		this.coefficientsProperty = coefficient;
	}

	/**
	 * @return the coefficients source to the average
	 */
	public IReadAccessor getCoefficientsSource() {
		return coefficientsSource;
	}

	/**
	 * Set the source of all the coefficients for the source list
	 * @param coefficients the coefficients source to set to the average
	 */
	public void setCoefficientsSource(IReadAccessor coefficients) {
		this.coefficientsSource = coefficients;
	}

	public List<IReadAccessor> getCoefficientsValues() {
		return coefficientsValues;
	}

	// Stores the given list reference itself, and evaluate iterates it on each call, so later
	// changes to that list affect results.
	public void setCoefficientsValues(List<IReadAccessor> coefficientsValues) {
		this.coefficientsValues = coefficientsValues;
	}
	
    // Throws once the current time is past a positive expiry; an expiry of zero disables the
    // check.
    private static void checkLicence() {

        if (__LICENCE_ENDS > 0L && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }
	
}
