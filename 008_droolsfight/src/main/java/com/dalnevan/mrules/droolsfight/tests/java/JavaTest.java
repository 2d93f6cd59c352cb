/*
 * Runs the same measure validation as plain Java by applying five IRule objects in a fixed order
 * to each bean. There is a first pass with result checks, then 10000 untimed warm-up rounds and
 * 10000 timed rounds.
 */
package com.dalnevan.mrules.droolsfight.tests.java;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.droolsfight.beans.MeasureBean;
import com.dalnevan.mrules.droolsfight.tests.AbstractTest;
import com.dalnevan.mrules.droolsfight.tests.PrepareBeans;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JavaTest extends AbstractTest {

    private static final Log LOG = LogFactory.getLog(JavaTest.class);

    /**
     * Order matters: RuleFinalize counts the blocking errors added by the rules before it, so it
     * must stay last.
     */
    private static final List<IRule> RULES = new ArrayList<IRule>();

    static {
        RULES.add(new RuleDatesOk());
        RULES.add(new RuleLocationOk());
        RULES.add(new RuleContactsOk());
        RULES.add(new RuleSamplesOk());
        RULES.add(new RuleFinalize());
    }

    @Test
    public void test() {
        final List<MeasureBean> beans = PrepareBeans.getAllBeans();
        int idx = 0;

        LOG.info("RUNNING JAVA BEGIN");
        for (MeasureBean bean : beans) {
            for (IRule rule : RULES) {
                rule.test(bean);
            }
            // The check runs only after all five rules have run on the bean, so its errors and air
            // quality are final.
            checkResult(LOG, bean, idx);
            idx++;
        }
        LOG.info("RUNNING JAVA END");

        LOG.info("warmup ...");
        for (int i = 0; i < 10000; i++) {
            for (MeasureBean bean : beans) {
                // Reset before each run because earlier passes left results on these same bean
                // objects.
                bean.reset();
                for (IRule rule : RULES) {
                    rule.test(bean);
                }
            }
        }

        LOG.info("RUNNING PERF JAVA BEGIN");
        // The measured time covers only resets and rule calls; there is no compilation step to
        // time here.
        final long t0 = System.currentTimeMillis();
        for (int i = 0; i < 10000; i++) {
            for (MeasureBean bean : beans) {
                bean.reset();
                for (IRule rule : RULES) {
                    rule.test(bean);
                }
            }
        }
        LOG.info("Time for 10000 tests : " + (System.currentTimeMillis() - t0));
        LOG.info("RUNNING PERF JAVA END");
        LOG.info("");
    }

}
