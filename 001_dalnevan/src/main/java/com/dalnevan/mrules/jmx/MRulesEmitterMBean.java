/*
 * Wraps the mxbean and its notification emitter in a standard emitter MBean, so one registered
 * object serves attributes, operations and notifications.
 */
package com.dalnevan.mrules.jmx;

import javax.management.StandardEmitterMBean;

/**
 * Emitter for MRules
 */
class MRulesEmitterMBean extends StandardEmitterMBean {

    public MRulesEmitterMBean(final MRuleExecutionSetManagementBean.MRuleExecutionSetMxBean mxBean,
            final Class<MRuleExecutionSetManagementBean.MRuleExecutionSetMxBean> clazz,
            final MRuleExecutionSetManagementBean.MRuleExecutionSetNotificationEmitter notificationEmitter) {
        super(mxBean, clazz, notificationEmitter);
        // Replaces the introspected MBeanInfo with the fixed description from Constants.
        cacheMBeanInfo(MRuleExecutionSetManagementBean.Constants.MBEAN_INFO);
    }

}
