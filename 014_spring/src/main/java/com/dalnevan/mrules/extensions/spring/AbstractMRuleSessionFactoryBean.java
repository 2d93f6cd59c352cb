/*
 * Creates javax.rules sessions for Spring, either by looking up an existing object in JNDI or by
 * asking MRuleRuntime to build one from the inherited creation parameters. Subclasses supply the
 * session type through getSessionType. getObject always runs checkParams first, and that check
 * adds one rule to the parent's: a JNDI name and a session type cannot both be set. Each call
 * builds a fresh parameter map and a new session, because the parent's isSingleton returns false.
 */
package com.dalnevan.mrules.extensions.spring;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.CustomProperties;
import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleSessionCreateException;
import com.dalnevan.mrules.exception.MRuleSessionTypeUnsupportedException;
import com.dalnevan.mrules.session.MRuleRuntime;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.StringUtils;

import java.util.Map;

import javax.rules.RuleSession;

/**
 * Abstract factory to generate rule sessions.
 *
 * @param <O>
 *            The various java interface objects to generate
 */
public abstract class AbstractMRuleSessionFactoryBean<O extends RuleSession> extends
        AbstractMRulesFactoryBean<O> {

    private static final Log LOG = LogFactory.getLog(AbstractMRuleSessionFactoryBean.class);

    public AbstractMRuleSessionFactoryBean() {
        super();
    }

    /**
     * @return the sessionType
     */
    public abstract Integer getSessionType();

    @Override
    protected void checkParams() throws MConfigurationException {
        super.checkParams();

        // Stateful and stateless subclasses never return null here, so a JNDI lookup works only
        // through a type-less MRuleSessionFactoryBean.
        if (!StringUtils.isEmpty(getJndiName()) && getSessionType() != null) {
            throw new MConfigurationException(new MessageInfo(
                    MRulesMessages.MRE_CDI_JNDI_INCOMPATIBLE_PARAMS));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public O getObject() throws MRuleSessionTypeUnsupportedException, MRuleSessionCreateException,
            MConfigurationException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Building rule session.");
            logParameters();
        }

        // Validation comes before the JNDI branch, so a conflicting setup fails instead of having
        // its other settings silently ignored.
        checkParams();
        if (!StringUtils.isEmpty(getJndiName())) {
            return (O) getJndi();
        }
        Map<String, String> parameters = getParams();

        if (getSessionType() != null) {
            // The type is put after getParams has merged the additional properties, so it
            // overrides any additional property with the same key.
            parameters.put(CustomProperties.ruleengine_session_type.getLabel(), Integer
                    .toString(getSessionType()));
        }
        // The cast is unchecked, so a session that does not match O fails only where the caller
        // uses the result.
        return (O) MRuleRuntime.getInstance().createRuleSession(parameters);
    }
}
