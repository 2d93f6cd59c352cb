/*
 * Session factory that always requests RuleRuntime.STATELESS_SESSION_TYPE, so checkParams rejects
 * any configuration that also sets a JNDI name.
 */
package com.dalnevan.mrules.extensions.spring;

import javax.rules.RuleRuntime;
import javax.rules.StatelessRuleSession;

public class MRuleStatelessSessionFactoryBean extends AbstractMRuleSessionFactoryBean<StatelessRuleSession> {

    @Override
    public Class<?> getObjectType() {
        return StatelessRuleSession.class;
    }

    /**
     * @return the stateless_session_type
     */
    @Override
    public Integer getSessionType() {
        return RuleRuntime.STATELESS_SESSION_TYPE;
    }
}
