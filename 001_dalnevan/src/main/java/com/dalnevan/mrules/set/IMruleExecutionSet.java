package com.dalnevan.mrules.set;

/**
 * <p>
 * Old interface
 * 
 * @deprecated use {@link IMRuleExecutionSet}.
 * 
 */
@Deprecated
public interface IMruleExecutionSet extends IMRuleExecutionSet {

}
