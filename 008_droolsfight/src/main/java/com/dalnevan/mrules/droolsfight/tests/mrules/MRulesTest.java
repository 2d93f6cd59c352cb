/*
 * Runs the measure validation through the mrules engine, parameterized over four rule files, two
 * XML and two MRL. Each of four tests builds an execution set for a compilation level and cache
 * setting. It checks every bean once and times 10000 warm-up and 10000 measured rounds through one
 * reused execution context. It then checks that the set survives cloning, XML writing and reading,
 * and byte-stream serialization.
 */
package com.dalnevan.mrules.droolsfight.tests.mrules;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.CustomProperties;
import com.dalnevan.mrules.builder.MRulesBuilder;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.execute.MExecutionContext;
import com.dalnevan.mrules.droolsfight.beans.MeasureBean;
import com.dalnevan.mrules.droolsfight.tests.AbstractTest;
import com.dalnevan.mrules.droolsfight.tests.PrepareBeans;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.extensions.dsl.builder.MrlCustomProperties;
import com.dalnevan.mrules.factory.ser.SerializationFactory;
import com.dalnevan.mrules.factory.xml.RichXMLFactory;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.mrules.set.MRuleExecutionSet;
import com.dalnevan.util.LicenceInfoHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class MRulesTest extends AbstractTest {

    private static final Log LOG = LogFactory.getLog(MRulesTest.class);

    /**
     * The rule file name given by the parameter; its suffix picks the XML or MRL loader in
     * buildSet.
     */
    final String file;

    public MRulesTest(String file) {
        // MRL files need the DSL module. Without a licence for it, the run is skipped as an
        // assumption failure rather than failing.
        Assume.assumeFalse("DSL is not licenced.", file.endsWith("mrl") && !LicenceInfoHelper.isModuleLicenced("DSL"));
        this.file = file;
    }

    @Parameterized.Parameters(name = "{0}")
    public static Collection<Object[]> configs() {
        // Four files times four test methods gives sixteen runs.
        return Arrays.asList(new Object[][] { { "mrules_dt.xml" }, { "mrules_dt_withaddon.xml" }, { "mrules_dt.mrl" }, { "mrules_dt_withaddon.mrl" } });
    }

    @Test
    public void testLight() throws Exception {
        test(CompilationLevel.LIGHT, false);
    }

    @Test
    public void testStd() throws Exception {
        test(CompilationLevel.STANDARD, false);
    }

    @Test
    public void testLightNoCache() throws Exception {
        test(CompilationLevel.LIGHT, true);
    }

    @Test
    public void testStdNoCache() throws Exception {
        test(CompilationLevel.STANDARD, true);
    }

    public void test(final CompilationLevel level, final boolean nocache) throws Exception {
        final List<MeasureBean> beans = PrepareBeans.getAllBeans();

        LOG.info("RUNNING MRULES BEGIN (" + file + ", " + level + ", " + (nocache ? "CACHE DISABLED" : "CACHE ENABLED") + ")");
        final long t0 = System.currentTimeMillis();
        // Compilation time t1 - t0 includes building the set and creating the execution context.
        final IMRuleExecutionSet set = buildSet(level, nocache);
        final MExecutionContext<MeasureBean> ctxt = new MExecutionContext<MeasureBean>(set);
        final long t1 = System.currentTimeMillis();
        int idx = 0;
        for (MeasureBean bean : beans) {
            // The context is reused, and each bean becomes its input before execute.
            ctxt.setInput(bean);
            ctxt.execute();
            checkResult(LOG, bean, idx);
            idx++;
        }
        LOG.info("RUNNING MRULES END");

        LOG.info("warmup ...");
        for (int i = 0; i < 10000; i++) {
            for (MeasureBean bean : beans) {
                // Beans are reset before each run because earlier passes left results on these
                // same objects.
                bean.reset();
                ctxt.setInput(bean);
                ctxt.execute();
            }
        }

        LOG.info("RUNNING PERF MRULES BEGIN (" + file + ", " + level + ", " + (nocache ? "CACHE DISABLED" : "CACHE ENABLED") + ")");
        final long t2 = System.currentTimeMillis();
        for (int i = 0; i < 10000; i++) {
            for (MeasureBean bean : beans) {
                bean.reset();
                ctxt.setInput(bean);
                ctxt.execute();
            }
        }
        LOG.info("Time for compilation : " + (t1 - t0));
        LOG.info("Time for 10000 tests : " + (System.currentTimeMillis() - t2));
        LOG.info("RUNNING PERF MRULES END");
        LOG.info("");

        // Logging and writing run after timing, so they do not affect the measured figures.
        LOG.info("Human readable version:\n" + set.toString());

        final StringWriter w = new StringWriter();
        final RichXMLFactory factory = new RichXMLFactory(level);
        factory.write(w, set);
        LOG.info(w.toString());

        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        final SerializationFactory sfactory = new SerializationFactory(level);
        sfactory.write(o, set);

        // Four round-trip checks: a clone equals the set, and the set read back from XML matches
        // both its text form and equals. The set read from the serialized bytes also equals it.
        // These checks depend on each action's equals, such as the one in AddErrorAddon.
        Assert.assertEquals(set, set.clone());
        final IMRuleExecutionSet readFromXml = factory.read(new StringReader(w.toString()));
        Assert.assertEquals(set.toString(), readFromXml.toString());
        Assert.assertTrue(((MRuleExecutionSet) set).equals(readFromXml));
        Assert.assertEquals(set, sfactory.read(new ByteArrayInputStream(o.toByteArray())));
    }

    public IMRuleExecutionSet buildSet(final CompilationLevel level, final boolean nocache) throws MConfigurationException {
        // Every run registers under the same MEASURE_VALIDATION URI with different settings, so
        // engines left under that URI by an earlier run are removed first.
        MRulesBuilder.removeEngines("MEASURE_VALIDATION");
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(CustomProperties.ruleengine_uri.getLabel(), "MEASURE_VALIDATION");
        // The level is passed by its enum constant name, such as LIGHT or STANDARD.
        parameters.put(CustomProperties.configholder_compilation_level.getLabel(), level.name());
        parameters.put(CustomProperties.ruleenginebuilder_checkhash.getLabel(), "true");
        // Any file not ending in xml goes to the MRL config holder and NativeLanguageFactory.
        if (file.endsWith("xml")) {
            parameters.put(CustomProperties.configholder_impl.getLabel(), "com.dalnevan.mrules.builder.XmlRuleEngineConfigHolder");
            parameters.put(CustomProperties.configholder_factoryimpl.getLabel(), "com.dalnevan.mrules.factory.xml.RichXMLFactory");
            parameters.put(CustomProperties.xmlconfigholder_xmlfile.getLabel(), file);
        } else {
            parameters.put(CustomProperties.configholder_impl.getLabel(), "com.dalnevan.mrules.extensions.dsl.builder.MrlRuleEngineConfigHolder");
            parameters.put(CustomProperties.configholder_factoryimpl.getLabel(), "com.dalnevan.mrules.extensions.dsl.factory.NativeLanguageFactory");
            parameters.put(MrlCustomProperties.mrlconfigholder_mrlfile.getLabel(), file);
        }
        // The cache setting is overridden only when disabled; otherwise the builder's default
        // stays in place.
        if (nocache) {
            parameters.put(CustomProperties.configholder_cache_enabled.getLabel(), "false");
        }
        final MRulesBuilder builder = new MRulesBuilder(parameters);
        return builder.getRuleExecutionSetInstance();
    }

}
