/*
 * General session factory whose session type is a settable property. When the type is left null,
 * no type is sent to the runtime and a JNDI name may be used instead.
 */
package com.dalnevan.mrules.extensions.spring;

import javax.rules.RuleSession;

public class MRuleSessionFactoryBean extends AbstractMRuleSessionFactoryBean<RuleSession> {

	private Integer sessionType;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<?> getObjectType() {
		return RuleSession.class;
	}

	/**
	 * @return the sessionType
	 */
	@Override
	public Integer getSessionType() {
		return sessionType;
	}

	/**
	 * @param sessionType the sessionType to set
	 */
	public void setSessionType(Integer sessionType) {
		this.sessionType = sessionType;
	}

}
