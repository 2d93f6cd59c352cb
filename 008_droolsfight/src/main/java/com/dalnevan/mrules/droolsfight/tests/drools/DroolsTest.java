/*
 * Runs the shared measure beans through a Drools rule base compiled from drools_dt.drl, checking
 * each result once and then timing repeated stateless executions. createKnowledgeBaseFromDrl
 * builds the knowledge base, and test opens one stateless session from it. That same session
 * serves every pass: a checked pass, 10000 untimed warm-up rounds, then 10000 timed rounds over
 * all beans.
 */
package com.dalnevan.mrules.droolsfight.tests.drools;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.droolsfight.beans.MeasureBean;
import com.dalnevan.mrules.droolsfight.tests.AbstractTest;
import com.dalnevan.mrules.droolsfight.tests.PrepareBeans;

import java.util.List;

import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseConfiguration;
import org.drools.KnowledgeBaseFactory;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.ResourceFactory;
import org.drools.runtime.StatelessKnowledgeSession;
import org.junit.Test;

public class DroolsTest extends AbstractTest {

    private static final Log LOG = LogFactory.getLog(DroolsTest.class);

    @Test
    public void test() throws Exception {
        final List<MeasureBean> beans = PrepareBeans.getAllBeans();

        LOG.info("RUNNING DROOLS DRL BEGIN");
        final long t0 = System.currentTimeMillis();
        // Compilation time t1 - t0 covers both building the knowledge base and opening the
        // session.
        KnowledgeBase knowledgeBase = createKnowledgeBaseFromDrl();
        final StatelessKnowledgeSession session = knowledgeBase.newStatelessKnowledgeSession();
        // Only the session is used after this point, so the reference to the base is dropped.
        knowledgeBase = null;
        final long t1 = System.currentTimeMillis();
        int idx = 0;
        for (MeasureBean bean : beans) {
            session.execute(bean);
            // idx counts beans in list order and is passed to checkResult with each bean.
            checkResult(LOG, bean, idx);
            idx++;
        }
        LOG.info("RUNNING DROOLS DRL END");

        LOG.info("warmup ...");
        // Untimed rounds let the JVM compile the hot paths before measurement. Each bean is reset
        // first because the checked pass already left its results on the same objects.
        for (int i = 0; i < 10000; i++) {
            for (MeasureBean bean : beans) {
                bean.reset();
                session.execute(bean);
            }
        }

        LOG.info("RUNNING PERF DROOLS DRL BEGIN");
        final long t2 = System.currentTimeMillis();
        for (int i = 0; i < 10000; i++) {
            for (MeasureBean bean : beans) {
                bean.reset();
                session.execute(bean);
            }
        }
        LOG.info("Time for compilation : " + (t1 - t0));
        // The figure covers 10000 rounds, each executing every bean once.
        LOG.info("Time for 10000 tests : " + (System.currentTimeMillis() - t2));
        LOG.info("RUNNING PERF DROOLS DRL END");
        LOG.info("");
    }

    private static KnowledgeBase createKnowledgeBaseFromDrl() throws Exception {
        final KnowledgeBuilder knowledgeBuilder = KnowledgeBuilderFactory.newKnowledgeBuilder();
        // A DRL that fails to compile is reported through hasErrors, checked below, which turns
        // the errors into a RuntimeException before any base is built.
        knowledgeBuilder.add(ResourceFactory.newClassPathResource("drools_dt.drl"), ResourceType.DRL);
        final KnowledgeBaseConfiguration kconf = KnowledgeBaseFactory.newKnowledgeBaseConfiguration();
        if (knowledgeBuilder.hasErrors()) {
            throw new RuntimeException("Errors: " + knowledgeBuilder.getErrors());
        }
        final KnowledgeBase knowledgeBase = KnowledgeBaseFactory.newKnowledgeBase(kconf);
        knowledgeBase.addKnowledgePackages(knowledgeBuilder.getKnowledgePackages());
        return knowledgeBase;
    }

}
