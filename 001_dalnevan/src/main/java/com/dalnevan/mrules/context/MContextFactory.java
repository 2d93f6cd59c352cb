package com.dalnevan.mrules.context;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.MCompilationContext;
import com.dalnevan.mrules.context.execute.MExecutionContext;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

/**
 * A basic implementation for {@link IContextFactory}.
 * <p>Corresponding context types:</p>
 * <table border>
 *  <caption>Corresponding context types</caption>
 *  <tr><th>Phase</th><th>Context</th></tr>
 *  <tr><td>Compilation</td><td>{@link MCompilationContext}</td></tr>
 *  <tr><td>Execution</td><td>{@link MExecutionContext}</td></tr>
 * </table>
 * <p>In standard compilation level, the input type is resolved from {@link #classIn}.</p>
 */
@PersistantProperties(properties={
	@PersistantProperty(property="classIn"),
})
public class MContextFactory extends AbstractContextFactory {

	/**
	 * The context factory identifier ("CONTEXT").
	 */
	public static final String CONTEXT_ID="CONTEXT";
	
	/**
	 * The context input (execution) type.
	 */
	private String classIn;
	
	/**
	 * 
	 */
	private static final long serialVersionUID = -1485338487680730224L;

	/**
	 * Default constructor.
	 */
	public MContextFactory() {
		super();
	}


	/**
	 * {@inheritDoc}
	 * 
	 * @see com.dalnevan.mrules.context.AbstractContextFactory#getCompilationContext(com.dalnevan.mrules.context.compile.CompilationLevel)
	 */
	@Override
	public MCompilationContext getCompilationContext(CompilationLevel level) throws MConfigurationException {
		MCompilationContext context = new MCompilationContext(getExecutionSet(), level);
		// Only STANDARD resolves the input type and requires classIn. At other levels the context
		// is returned without an input type.
		if(level == CompilationLevel.STANDARD) {
			try {
				// A missing classIn is reported as a configuration error naming the property and
				// this class.
				if(classIn == null) {
					throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_REQUESTED_PARAMETER,
								"classIn", getClass().getName()));
				}
				// The imports come from the bound execution set; with none bound this throws
				// NullPointerException. Class lookup failures are rethrown as
				// MConfigurationException.
				context.setInputType(MBeanUtils.forName(classIn, false, getExecutionSet().generateImports()));
			} catch (UtilsException e) {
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
		// classIn is not read here. The execution context receives only the execution set.
		return new MExecutionContext<Object>(getExecutionSet());
	}

	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.context.AbstractContextFactory#clone()
	 */
	@Override
	public MContextFactory clone() {
		return (MContextFactory) super.clone();
	}
	
	/* (non-Javadoc)
	 * @see com.dalnevan.mrules.addon.IAddon#getImplementationId()
	 */
	@Override
	public String getImplementationId() {
		return CONTEXT_ID;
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
}
