/*
 * Defines a configurable action for the mrules engine. It adds one MeasureError, built from its
 * code, msg and blocking properties, to the bean being written by the running execution. The
 * annotation lists these three properties as persistent. equals, hashCode and toString all use the
 * same three values, which the round-trip assertions in MRulesTest rely on.
 */
package com.dalnevan.mrules.droolsfight.tests.mrules;

import com.dalnevan.mrules.action.AbstractBasicAction;
import com.dalnevan.mrules.action.IAction;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.droolsfight.beans.MeasureBean;
import com.dalnevan.mrules.droolsfight.beans.MeasureError;
import com.dalnevan.mrules.exception.MActionExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.executable.ExecutionResultState;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.MBeanUtils;

import java.io.IOException;

@PersistantProperties(properties={
		@PersistantProperty(property="code"),
		@PersistantProperty(property="msg"),
		@PersistantProperty(property="blocking")
})
public class AddErrorAddon extends AbstractBasicAction implements IAction {

	private static final long serialVersionUID = -6170279159087984571L;
	public static final String ADDERROR_ID = "ADDERROR";

	private String code;

	private String msg;

	private boolean blocking;

	// Nothing to compile: the action holds only plain values.
	@Override
	protected void compileExecutable(ICompilationContext ctxt) throws MRuleValidationException {
	}

	protected IExecutionResult internalExecute(IExecutionContext ctxt) throws MActionExecutionException {
		// The write base must be a MeasureBean; any other object fails this cast with a
		// ClassCastException.
		MeasureBean data = (MeasureBean) ctxt.getWriteBase();
		data.addError(new MeasureError(code, msg, blocking));
		// The action adds its error unconditionally and returns this fixed result.
		return ExecutionResultState.OK.COND_NA;
	}

	public String getImplementationId() {
		return ADDERROR_ID;
	}

	public void toString(OuterWithLevel outer) throws IOException {
		// Produces text such as ADDERROR(C1, Bad value, true).
		outer.write(getImplementationId()).write('(').write(code).write(", ").write(msg).write(", ").write(Boolean.valueOf(blocking)).write(')');
	}

	@Override
	public AddErrorAddon clone() {
		return (AddErrorAddon) super.clone();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// The getClass comparison means a subclass instance never equals an AddErrorAddon.
		if (o == null || getClass() != o.getClass()) {
			return false;
		} else {
			AddErrorAddon oo = (AddErrorAddon) o;
			return MBeanUtils.eq(code, oo.code)
					&& MBeanUtils.eq(msg, oo.msg)
					&& MBeanUtils.eq(blocking, oo.blocking);
		}
	}

	@Override
	public int hashCode() {
		// Blocking triples the sum of the two string hashes. For example, hashes 5 and 7 give 12
		// when non-blocking and 36 when blocking, so equal objects share a hash.
		return (blocking ? 3 : 1) * (MBeanUtils.computeHashCode(code) + MBeanUtils.computeHashCode(msg));
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public boolean isBlocking() {
		return blocking;
	}

	public void setBlocking(boolean blocking) {
		this.blocking = blocking;
	}

}
