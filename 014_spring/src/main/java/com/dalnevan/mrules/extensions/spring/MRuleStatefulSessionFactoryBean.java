/*
 * Session factory that always requests RuleRuntime.STATEFUL_SESSION_TYPE, so checkParams rejects
 * any configuration that also sets a JNDI name.
 */
package com.dalnevan.mrules.extensions.spring;

import javax.rules.RuleRuntime;
import javax.rules.StatefulRuleSession;

public class MRuleStatefulSessionFactoryBean extends AbstractMRuleSessionFactoryBean<StatefulRuleSession> {

    @Override
    public Class<?> getObjectType() {
        return StatefulRuleSession.class;
    }

    /**
     * @return the stateful_session_type
     */
    @Override
    public Integer getSessionType() {
        return RuleRuntime.STATEFUL_SESSION_TYPE;
    }

}
