package com.dalnevan.mrules.context;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.MInOutCompilationContext;
import com.dalnevan.mrules.context.execute.MExecutionContext;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

/**
 * An implementation for {@link IContextFactory} with distinct input and output types.
 * <p>Corresponding context types:</p>
 * <table border>
 *  <caption>Corresponding context types</caption>
 *  <tr><th>Phase</th><th>Context</th></tr>
 *  <tr><td>Compilation</td><td>{@link MInOutCompilationContext}</td></tr>
 *  <tr><td>Execution</td><td>{@link MExecutionContext}</td></tr>
 * </table>
 * 
 * <p>In standard compilation level, the input type is resolved from {@link #classIn} and the output type
 * from {@link #classOut}. When {@link #classOut} is not set, the output type is the input type.</p>
 */
@PersistantProperties(properties={
	@PersistantProperty(property="classIn"),
	@PersistantProperty(property="classOut"),
})
public class MInOutContextFactory extends AbstractContextFactory {

	/**
	 * The context factory identifier ("INOUTCONTEXT").
	 */
	public static final String INOUTCONTEXT_ID = "INOUTCONTEXT";
	
	/**
	 * The context input (execution) type.
	 */
	private String classIn;
	
	/**
	 * The context output type.
	 */
	private String classOut;
	
	/**
	 * 
	 */
	private static final long serialVersionUID = -1485338487680730224L;

	/**
	 * Default constructor.
	 */
	public MInOutContextFactory() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.context.AbstractContextFactory#getCompilationContext(com.dalnevan.mrules.context.compile.CompilationLevel)
	 */
	@Override
	public MInOutCompilationContext getCompilationContext(CompilationLevel level) throws MConfigurationException {
		MInOutCompilationContext context = new MInOutCompilationContext(getExecutionSet(), level);
		// Only STANDARD resolves the types and requires classIn. At other levels the context
		// carries no input or output type.
		if(level == CompilationLevel.STANDARD) {
			try {
				if(classIn == null) {
					throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_REQUESTED_PARAMETER,
								"classIn", getClass().getName()));
				}
				// Imports are generated once and reused for both lookups. This requires a bound
				// execution set.
				MBeanUtils.ImportHolder holder = getExecutionSet().generateImports();
				context.setInputType(MBeanUtils.forName(classIn, false, holder));
				// Without classOut, the output type is also resolved from classIn. For example,
				// classIn "Order" with no classOut gives Order as both input and output type.
				if(classOut == null) {
					context.setOutputType(MBeanUtils.forName(classIn, false, holder));
				} else { 
					context.setOutputType(MBeanUtils.forName(classOut, false, holder));
				}
			} catch (UtilsException e) {
				// A failed lookup for either class name is rethrown as a configuration error.
				throw new MConfigurationException(e);
			}
		}
		return context;
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.context.AbstractContextFactory#getExecutionContext()
	 */
	@Override
	public MExecutionContext<?> getExecutionContext() {
		// classIn and classOut are not used here. The execution context receives only the
		// execution set.
		return new MExecutionContext<Object>(getExecutionSet());
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.context.AbstractContextFactory#clone()
	 */
	@Override
	public MInOutContextFactory clone() {
		return (MInOutContextFactory) super.clone();
	}
	
	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.addon.IAddon#getImplementationId()
	 */
	@Override
	public String getImplementationId() {
		return INOUTCONTEXT_ID;
	}

	/**
	 * @return
	 * 		the {@link #classIn}.
	 */
	public String getClassIn() {
		return classIn;
	}

	/**
	 * Sets the {@link #classIn}.
	 * 
	 * @param classIn
     * 			The {@link #classIn}.
	 */
	public void setClassIn(String classIn) {
		this.classIn = classIn;
	}

	/**
	 * @return
     * 			The {@link #classOut}.
	 */
	public String getClassOut() {
		return classOut;
	}

	/**
	 * Sets the {@link #classOut}.
	 * 
	 * @param classOut
     * 			The {@link #classOut}.
	 */
	public void setClassOut(String classOut) {
		this.classOut = classOut;
	}
}
