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
 * Base class for {@code RuleSession} factory beans designed to work in a Spring environment.
 * <p>
 * This {@code FactoryBean} either builds a new {@code RuleSession} through the {@code MRuleRuntime},
 * or returns the object bound to the configured JNDI name.
 *
 * @param <O>  the {@code FactoryBean} managed item's {@link Class Type}
 * @see AbstractMRulesFactoryBean
 */
public abstract class AbstractMRuleSessionFactoryBean<O extends RuleSession> extends AbstractMRulesFactoryBean<O> {

    private static final Log LOG = LogFactory.getLog(AbstractMRuleSessionFactoryBean.class);

    /**
     * Returns session wished type.
     *
     * @return the session type or {@code null} if not set
     */
    public abstract Integer getSessionType();

    /**
     * Checks the given parameters.
     * <p>
     * If {@link #getJndiName()} is not empty and {@link #getSessionType()} is not {@code null}, it results
     * a {@code MConfigurationException}.
     *
     * @throws MConfigurationException if parameters are incompatible
     * @see AbstractMRulesFactoryBean#checkParams()
     */
    @Override
    protected void checkParams() throws MConfigurationException {
        super.checkParams();

        // A JNDI lookup returns an already built object, so a session type would be silently
        // ignored; this combination is rejected instead.
        if ((!StringUtils.isEmpty(getJndiName())) && (getSessionType() != null)) {
            throw new MConfigurationException(new MessageInfo(
                    MRulesMessages.MRE_CDI_JNDI_INCOMPATIBLE_PARAMS));
        }
    }

    /**
     * Returns the object bound to {@link #getJndiName()} when it is set, otherwise creates a new
     * {@code RuleSession} from the parameters of {@link #getParams()}, adding the session type from
     * {@link #getSessionType()} when it is set.
     * <p>
     * If both parameters are set, it results a {@code MConfigurationException}.
     *
     * @return the RuleSession
     * @throws MRuleSessionTypeUnsupportedException when a session type is not implemented
     * @throws MRuleSessionCreateException          when a session cannot be created
     * @throws MConfigurationException              when the parameters are invalid or incompatible
     */
    @Override
    @SuppressWarnings("unchecked")
    public O getObject() throws MRuleSessionTypeUnsupportedException, MRuleSessionCreateException, MConfigurationException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Building rule session.");
            logParameters();
        }

        // Runs before the JNDI branch, so an invalid or incompatible configuration fails even when
        // a JNDI name is set.
        checkParams();

        // use JNDI
        if (!StringUtils.isEmpty(getJndiName())) {
            // O erases to RuleSession, so a bound object of another type fails here with a
            // ClassCastException rather than a checked exception.
            return (O) getJndi();
        }

        // else create a local session
        final Map<String, String> parameters = getParams();
        if (getSessionType() != null) {
            // Map.put replaces any session type already present under this key; for example, type
            // 2 is stored as the string "2".
            parameters.put(CustomProperties.ruleengine_session_type.getLabel(), Integer.toString(getSessionType()));
        }

        return (O) MRuleRuntime.getInstance().createRuleSession(parameters);
    }

}
