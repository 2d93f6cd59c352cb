package com.dalnevan.mrules.session;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.mrules.base.MRuleExecutionSetMetadata;
import com.dalnevan.mrules.context.IContextFactory;
import com.dalnevan.mrules.context.MListContextFactory;
import com.dalnevan.mrules.context.execute.MListExecutionContext;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MInvalidRuleSessionException;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.rules.ObjectFilter;
import javax.rules.RuleSession;

/**
 * Abstract Implementation of RuleSession interface
 */
public abstract class AbstractMRuleSession implements IMRulesObject, RuleSession {

  /**
   * <code>serialVersionUID</code>
   */
  private static final long serialVersionUID = 4294261613404533475L;

  /**
   * <code>executionSet</code>
   */
  private IMRuleExecutionSet executionSet;

  /**
   * <code>metadata</code>
   */
  private final MRuleExecutionSetMetadata metadata;

  /**
   * Create a new rule session
   * @param executionSet <code>IMRuleExecutionSet</code> the rule execution set
   * @param parameters <code>Map</code> additional properties
   */
  AbstractMRuleSession(final IMRuleExecutionSet executionSet, final Map<String, String> parameters) {
    this.executionSet = executionSet;
    // The session keeps its own clone of the execution set's metadata. The name, description and
    // debug info setters below act on this clone.
    this.metadata = executionSet.getMetadata().clone();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MRuleExecutionSetMetadata getRuleExecutionSetMetadata() throws MInvalidRuleSessionException {
    // There is no check() here, so metadata stays readable after the session is released.
    return metadata;
  }

  /**
   * Is this session released ?
   * @return <code>boolean</code> indicator of release status of session
   */
  public boolean isReleased() {
    // A null execution set is the only mark of release. Nothing else is cleared.
    return executionSet == null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void release() throws MInvalidRuleSessionException {
    // Releasing a session that is already released throws through check().
    check();
    this.executionSet = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return metadata.getName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setName(String name) {
    metadata.setName(name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription() {
    return metadata.getDescription();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDescription(String description) {
    metadata.setDescription(description);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDebugInfo() {
    return metadata.getDebugInfo();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDebugInfo(String debug) {
    metadata.setDebugInfo(debug);
  }

  /**
   * Retrieve the rule execution set of this session
   * @return the <code>IMRuleExecutionSet</code>, or null once the session is released
   */
  IMRuleExecutionSet getExecutionSet() {
    return this.executionSet;
  }

  /**
   * Cloning this session
   * This is just a call to Object' clone method
   * @return <code>AbstractMRuleSession</code> an implementation of <code>Object</code>'s clone method
   * @throws MRuleInternalRuntimeException
   */
  @Override
  public AbstractMRuleSession clone() {
    AbstractMRuleSession rs;
    try {
      // Object.clone copies fields shallowly, so the copy shares the execution set and the
      // metadata with this session. A name set on one is seen by the other.
      rs = (AbstractMRuleSession) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new MRuleInternalRuntimeException(new MessageInfo(new MessageCode.DynamicMessageCode("CLONE_FAILURE", "Cloning " + this.getClass() + " failed.")), e);
    }
    return rs;
  }

  /**
   * Should be invoked by every method execution where valid state of session is required
   * @throws MInvalidRuleSessionException when session was released
   */
  void check() throws MInvalidRuleSessionException {
    if (isReleased()) {
      throw new MInvalidRuleSessionException(new MessageInfo(MRulesMessages.MRE_SESSION_IS_RELEASED), this);
    }
  }

  /**
   * Pass rule internal execute to Engine core
   * Apply filter on all input objects
   * @param input <code>Collection</code> for stateless sessions
   * @param objectFilter <code>ObjectFilter</code> to submit input objects
   * @return a <code>List</code> of output objects
   * @throws MInvalidRuleSessionException 
   */
  @SuppressWarnings("unchecked")
  List<?> executeInternal(final Collection<?> input, final ObjectFilter objectFilter) throws MInvalidRuleSessionException {
    List<?> output;
    try {
      // check that session isn't released
      check();

      // Ensure that the context is of list type
      IContextFactory contextFactory = this.executionSet.getContextFactory();
      // Only list-based contexts are supported. Any other factory makes every execution fail with
      // MRE_INVALID_CONTEXT_FACTORY.
      if (!(contextFactory instanceof MListContextFactory)) {
        throw new MInvalidRuleSessionException(new MessageInfo(MRulesMessages.MRE_INVALID_CONTEXT_FACTORY));
      }
      MListExecutionContext executionContext = (MListExecutionContext) contextFactory.getExecutionContext();

      // apply filter on input if available
      if (objectFilter == null) {
        // Without a filter, the input is copied into a new list, so the caller's collection is not
        // the list handed to the context.
        executionContext.setInput(new ArrayList<Object>((Collection<Object>) input));
      } else {
        final ArrayList<Object> objects = new ArrayList<Object>();
        executionContext.setInput(objects);

        // Objects the filter turns into null are dropped, so the list can be shorter than the
        // input. For example, 5 inputs with 2 filtered to null give 3 objects.
        for (Object object : input) {
          Object filtered = objectFilter.filter(object);
          if (filtered != null) {
            objects.add(filtered);
          }
        }
      }

      // then execute context
      executionContext.execute();

      // The result is what the context holds as input after execution, not a separate output list.
      output = (List<?>) executionContext.getInput();
    } catch (MExecutionException e) {
      // Both execution and configuration failures reach callers as MInvalidRuleSessionException.
      throw new MInvalidRuleSessionException(e);
    } catch (MConfigurationException e) {
      throw new MInvalidRuleSessionException(e);
    }
    return output;
  }

}
