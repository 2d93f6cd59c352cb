package com.dalnevan.mrules.session;

import com.dalnevan.mrules.exception.MInvalidRuleSessionException;
import com.dalnevan.mrules.exception.MRuleInternalException;
import com.dalnevan.mrules.set.IMRuleExecutionSet;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import javax.rules.InvalidRuleSessionException;
import javax.rules.ObjectFilter;
import javax.rules.RuleRuntime;
import javax.rules.StatelessRuleSession;

/**
 * Implementation of <code>StatelessRuleSession</code> with MRules conventions
 */
public class MStatelessRuleSession extends AbstractMRuleSession implements StatelessRuleSession {

  /**
   * <code>serialVersionUID</code>
   */
  private static final long serialVersionUID = -3936025580163304487L;

  /**
   * Stateless constructor
   * @param executionSet <code>IMRuleExecutionSet</code> rule execution set
   * @param parameters
   */
  MStatelessRuleSession(final IMRuleExecutionSet executionSet, final Map<String, String> parameters) {
    super(executionSet, parameters);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getType() throws RemoteException, InvalidRuleSessionException {
    // This is a constant and does not check the release state.
    return RuleRuntime.STATELESS_SESSION_TYPE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List executeRules(List inputList) throws MInvalidRuleSessionException {
    // This uses the execution set's default object filter.
    return execute(inputList);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<?> executeRules(List inputList, ObjectFilter objectFilter) throws MInvalidRuleSessionException {
    // A null filter passes every input object through unfiltered.
    return executeInternal(inputList, objectFilter);
  }

  /**
   * Execute the rules on the input list, using the default object filter of the execution set
   * @param inputList <code>List</code> of input objects
   * @return a <code>List</code> of output objects
   * @throws MInvalidRuleSessionException
   */
  public List<?> execute(final List<?> inputList) throws MInvalidRuleSessionException {
    try {
      // A failure to obtain the default filter is rethrown as MInvalidRuleSessionException.
      return executeInternal(inputList, getExecutionSet().getDefaultObjectFilterInstance());
    } catch (MRuleInternalException e) {
      throw new MInvalidRuleSessionException(e);
    }
  }

  /**
   * Execute the rules on the input list, using the given object filter
   * @param inputList <code>List</code> of input objects
   * @param objectFilter <code>ObjectFilter</code> to submit input objects
   * @return a <code>List</code> of output objects
   * @throws MInvalidRuleSessionException
   */
  public List<?> execute(final List<?> inputList, final ObjectFilter objectFilter) throws MInvalidRuleSessionException {
    return executeInternal(inputList, objectFilter);
  }

}
