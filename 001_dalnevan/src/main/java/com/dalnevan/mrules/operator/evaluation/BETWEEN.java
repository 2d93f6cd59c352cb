/*
 * Operator that is true when the condition's source value lies strictly between two optional
 * bounds read through accessors. compileOperator compiles each bound against the source type,
 * rejects bounds that iterate, and switches on live casting at light compilation level. evaluate
 * reads the source and both bounds, casts the bounds to the source's class when live casting is
 * on, and compares them with compareTo. A missing bound leaves that side open. Loading the class
 * reruns the base class's licence check with its own expiry field.
 */
package com.dalnevan.mrules.operator.evaluation;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.condition.IEvaluationCondition;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MConditionEvaluationException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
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
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * <b>Description du OPERATEUR</b><br>
 * evalue si un accessor est entre deux bornes
 */
@PersistantProperties(properties = { @PersistantProperty(property = "min"),
		@PersistantProperty(property = "max") })
public class BETWEEN extends AbstractEvaluationOperator {
	private static final long serialVersionUID = 1837611442478262860L;
	public static final String BETWEEN_ID = "BETWEEN";
	// Lower bound accessor; null means there is no lower limit.
	private IReadAccessor min;
	private IReadAccessor max;
	// The field is transient, so a deserialised copy reverts to false until compileOperator runs
	// again.
	private transient boolean liveCast = false;
	
	private static final String __MODULE_NAME = "BRE";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS = 0L;

	static {
		// Java initialises AbstractEvaluationOperator before this class, so both identical checks
		// run, and a failure in either stops BETWEEN from loading.
		try {
			// instancie le déchiffreur
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			final PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(
							"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
							.toCharArray())));
			cipher.init(Cipher.DECRYPT_MODE, pub);
			// init empreinte des license
			final byte[] check = MessageDigest.getInstance("SHA-256").digest(
					LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));

			// check licence signature
			if (Arrays.equals(cipher.doFinal(LicenceHelper.LC2), check)) {
				final String[] val = LicenceHelper.LC1.split("\\|");
				if (!val[4].trim().isEmpty()) {
					__LICENCE_ENDS = Long.parseLong(val[4]);
				}
				if (!__LICENCE_VERSION.equals(val[1])) {
					throw new LicenceException(new MessageInfo(
							Messages.MRE_LICENCE_VERSION, val[1]));
				} else if (!val[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) {
					throw new LicenceException(new MessageInfo(
							Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
				}
				checkLicence();
				LicenceHelper.printLicence(val);

			} else {
				throw new LicenceException(new MessageInfo(
						Messages.MRE_LICENCE_INVALID));
			}
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenceException(new MessageInfo(
					Messages.MRE_LICENCE_INVALID), e);
		}
	}

	
	public BETWEEN() {
	}

	public BETWEEN(IReadAccessor min, IReadAccessor max) {
		this.min = min;
		this.max = max;
	}

	@Override
	protected void compileOperator(ICompilationContext ctxt,
			IEvaluationCondition condition) throws MRuleValidationException {
		try {
			// Set on each compile: at LIGHT level, evaluate converts each bound to the runtime
			// class of the source value before comparing; at other levels the bounds are compared
			// as read.
			liveCast = ctxt.getCompilationLevel() == CompilationLevel.LIGHT;
			if (min != null) {
				min.compileRead(ctxt, condition.getSourceType(ctxt));
				// A bound must give a single value, so an accessor that iterates is rejected.
				if (min.isShouldIterate())
					throw new MRuleValidationException(new MessageInfo(
							MRulesMessages.MRE_ITERATION_OPERATOR_UNEXPECTED),
							min);
			}
			if (max != null) {
				max.compileRead(ctxt, condition.getSourceType(ctxt));
				if (max.isShouldIterate())
					throw new MRuleValidationException(new MessageInfo(
							MRulesMessages.MRE_ITERATION_OPERATOR_UNEXPECTED),
							max);
			}
		} catch (MConditionEvaluationException e) {
			// Errors from resolving the source type are reported as validation errors of this
			// operator.
			throw new MRuleValidationException(e, this);
		}
	}

	@Override
	public boolean evaluate(IExecutionContext ctxt,
			IEvaluationCondition condition)
			throws MConditionEvaluationException {
		Comparable sourceValue = (Comparable) condition.getSourceValue(ctxt);
		// A null source never lies in the range, so the result is false whatever the bounds are.
		if (sourceValue == null) {
			return false;
		}
		try {
			Comparable minValue = min == null ? null : (Comparable) min
					.get(ctxt);
			Comparable maxValue = max == null ? null : (Comparable) max
					.get(ctxt);
			if (liveCast) {
				// For example, with an Integer source each non-null bound is passed to
				// ConvertUtils to be cast to Integer, so compareTo receives a value of the
				// source's class.
				if (minValue != null)
					minValue = ConvertUtils.getDefaultInstance()
							.cast(sourceValue.getClass(), minValue);
				if (maxValue != null)
					maxValue = ConvertUtils.getDefaultInstance()
							.cast(sourceValue.getClass(), maxValue);
			}
			// Both limits are exclusive. With min 1 and max 5, a source of 3 gives true, while 1
			// fails here because compareTo returns 0, and 5 fails at the next test.
			if ((minValue != null) && (sourceValue.compareTo(minValue) <= 0)) {
				return false;
			}
			if ((maxValue != null) && (sourceValue.compareTo(maxValue) >= 0)) {
				return false;
			}
		} catch (UtilsException e) {
			// Conversion and accessor failures are both rethrown as evaluation errors tied to this
			// operator.
			throw new MConditionEvaluationException(e, this);
		} catch (MAccessorException e) {
			throw new MConditionEvaluationException(e, this);
		}
		return true;
	}

	@Override
	public IEvaluationOperator getInverted() {
		return null;
	}

	@Override
	public IEvaluationOperator getNegated() {
		return null;
	}

	@Override
	public String getRepresentation() {
		return BETWEEN_ID;
	}

	@Override
	public String getImplementationId() {
		return BETWEEN_ID;
	}

	@Override
	public void toString(OuterWithLevel os) throws IOException {
		// Writes the form BETWEEN(min, max), using each accessor's own output.
		os.write(getImplementationId()).write('(').write(min).write(", ")
				.write(max).write(')');
	}

	@Override
	public Class<?> getSourceExpectedType() {
		return Comparable.class;
	}

	@Override
	public Class<?> getReferenceExpectedType(Class<?> sourceProviderType,
			Class<?> sourceExpectedType) {
		return void.class;
	}

	@Override
	public BETWEEN clone() {
		// The bounds are cloned too, so the copy shares no accessor with the original.
		BETWEEN clone = (BETWEEN) super.clone();
		clone.min = MAddonsUtils.cloneAddon(min);
		clone.max = MAddonsUtils.cloneAddon(max);
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		// Instances of the same class are equal only when both bounds match under MBeanUtils.eq.
		if (!(MBeanUtils.eq(this.min, ((BETWEEN) obj).min) && MBeanUtils.eq(
				this.max, ((BETWEEN) obj).max))) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// The unequal weights keep swapped bounds from hashing alike. With bound hashes 2 and 3
		// the sum is the id hash plus 62 + 21 = 83, while swapped it is 93 + 14 = 107.
		return getImplementationId().hashCode()
				+ 31 * MBeanUtils.computeHashCode(min) + 7
				* MBeanUtils.computeHashCode(max);
	}

	//
	// getters & setters
	//

	/**
	 * @return the min
	 */
	public IReadAccessor getMin() {
		return min;
	}

	/**
	 * @param min
	 *            the min to set
	 */
	public void setMin(IReadAccessor min) {
		this.min = min;
	}

	/**
	 * @return the max
	 */
	public IReadAccessor getMax() {
		return max;
	}

	/**
	 * @param max
	 *            the max to set
	 */
	public void setMax(IReadAccessor max) {
		this.max = max;
	}

	/**
	 * Lève une exception si la licence a expiré.
	 */
	private static void checkLicence() {
		// Applies the base class's expiry rule to this class's own copy of the expiry.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
			throw new LicenceException(new MessageInfo(
					Messages.MRE_LICENCE_EXPIRED));
		}
	}
}
