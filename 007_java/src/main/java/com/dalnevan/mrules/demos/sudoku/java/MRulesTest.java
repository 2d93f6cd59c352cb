/*
 * Runs the MRules Sudoku rule sets under every combination of configuration file, compilation
 * level, optimization flag and cache flag. It checks solve results, times execution, and
 * round-trips each rule set through XML and binary serialization. The constructor loads the rule
 * set once per combination through getEng, which picks a factory by file extension in getFactory
 * and configures it from the instance's fields. Tests then run the puzzles from AbstractSudoku
 * through an MExecutionContext and read a boolean from the execution result.
 */
package com.dalnevan.mrules.demos.sudoku.java;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.addon.GlobalCacheActivationResolver;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.execute.MExecutionContext;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.executable.IExecutionResult;
import com.dalnevan.mrules.extensions.dsl.factory.NativeLanguageFactory;
import com.dalnevan.mrules.factory.IRuleExecutionSetFactory;
import com.dalnevan.mrules.factory.ser.SerializationFactory;
import com.dalnevan.mrules.factory.xml.RichXMLFactory;
import com.dalnevan.mrules.factory.xml.XMLMConfigurationException;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.mrules.set.MRuleExecutionSet;
import com.dalnevan.util.LicenceInfoHelper;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.classloader.ResourceLoader;
import com.dalnevan.util.convert.ConvertUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(value = Parameterized.class)
public class MRulesTest extends AbstractSudoku {
    private static final Log LOG = LogFactory.getLog(MRulesTest.class);
    /**
     * Indexed by the zero-based version; the .mrl entry needs the DSL module licence.
     */
    private static final String[] CONFIG = new String[] {
            "mrules.sudoku.xml",
            "mrules.sudoku2.xml",
            "mrules.sudoku.mrl"
    };

    /**
     * Zero-based index into CONFIG, although the parameters supply it one-based.
     */
    private final int version;
    private final CompilationLevel level;
    private final boolean activateOptimization;
    private final boolean cacheEnabled;
    private final IMRuleExecutionSet ruleset;

    /**
     * Twenty-four rows: three configuration versions, times two compilation levels, times
     * optimization on or off, times cache on or off.
     */
    @Parameterized.Parameters(name = "V{0} - level: {1} - optim: {2} - cache: {3}")
    public static Collection<Object[]> configs() {
        return Arrays.asList(new Object[][] {
                { 1, CompilationLevel.STANDARD, true, true },
                { 1, CompilationLevel.LIGHT, true, true },
                { 1, CompilationLevel.STANDARD, false, true },
                { 1, CompilationLevel.LIGHT, false, true },
                { 1, CompilationLevel.STANDARD, true, false },
                { 1, CompilationLevel.LIGHT, true, false },
                { 1, CompilationLevel.STANDARD, false, false },
                { 1, CompilationLevel.LIGHT, false, false },
                { 2, CompilationLevel.STANDARD, true, true },
                { 2, CompilationLevel.LIGHT, true, true },
                { 2, CompilationLevel.STANDARD, false, true },
                { 2, CompilationLevel.LIGHT, false, true },
                { 2, CompilationLevel.STANDARD, true, false },
                { 2, CompilationLevel.LIGHT, true, false },
                { 2, CompilationLevel.STANDARD, false, false },
                { 2, CompilationLevel.LIGHT, false, false },
                { 3, CompilationLevel.STANDARD, true, true },
                { 3, CompilationLevel.LIGHT, true, true },
                { 3, CompilationLevel.STANDARD, false, true },
                { 3, CompilationLevel.LIGHT, false, true },
                { 3, CompilationLevel.STANDARD, true, false },
                { 3, CompilationLevel.LIGHT, true, false },
                { 3, CompilationLevel.STANDARD, false, false },
                { 3, CompilationLevel.LIGHT, false, false }
        });
    }

    public MRulesTest(int version, CompilationLevel level, boolean activateOptimization, boolean cacheEnabled)
            throws Exception {
        // Checked before any loading, so an unlicensed DSL setup never parses the .mrl file. The
        // failed assumption makes JUnit report that combination as skipped rather than failed.
        // Version 3 maps to CONFIG[2], the .mrl entry.
        Assume.assumeFalse("DSL is not licenced.",
                CONFIG[version - 1].endsWith("mrl") && !LicenceInfoHelper.isModuleLicenced("DSL"));
        this.version = version - 1;
        this.level = level;
        this.activateOptimization = activateOptimization;
        this.cacheEnabled = cacheEnabled;
        // Must come after the other assignments, because getFactory reads level, cacheEnabled and
        // activateOptimization. Loading earlier would configure the factory with a null level and
        // both flags false.
        this.ruleset = getEng(CONFIG[this.version]);
    }

    @Test
    public void testDroolsExamples() throws MExecutionException, UtilsException {
        // One context serves all examples; only the input is replaced for each run.
        MExecutionContext<int[][]> ctxt = new MExecutionContext<int[][]>(ruleset);

        for (Map.Entry<String, int[][]> model : getDroolsExamples().entrySet()) {
            dump(model.getKey(), model.getValue());
            ctxt.setInput(model.getValue());

            IExecutionResult result = ctxt.execute();
            // The returned value is cast to primitive boolean through ConvertUtils before
            // unboxing, so the rule set's return need not already be a Boolean.
            boolean solved = (Boolean) ConvertUtils.getDefaultInstance().cast(Boolean.TYPE, result.getReturnedValue());

            dump("By mrules: " + model.getKey(), model.getValue());
            // Same XOR rule as in the Java test: only the entry named "!DELIBERATELY BROKEN!" must
            // come out unsolved.
            Assert.assertTrue(solved ^ "!DELIBERATELY BROKEN!".equals(model.getKey()));
        }
    }

    @Test
    public void testSimple() throws MExecutionException, UtilsException {
        ptest(getSimpleModel());
    }

    @Test
    public void testMepham() throws MExecutionException, UtilsException {
        ptest(getMephamDiabolicalModel());
    }

    private void ptest(int[][] model) throws MExecutionException, UtilsException {
        // Here the model is passed as input at construction instead of through setInput.
        MExecutionContext<int[][]> ctxt = new MExecutionContext<int[][]>(ruleset, model);
        IExecutionResult result = ctxt.execute();
        dump("origin", model);
        boolean solved = (Boolean) ConvertUtils.getDefaultInstance().cast(Boolean.TYPE, result.getReturnedValue());
        Assert.assertTrue(solved);
    }

    @Test
    public void testSimplePerf() throws MExecutionException {
        // Forty copies give 20 warmup and 20 timed executions in ptestPerf; the Mepham test uses 4
        // copies, split 2 and 2.
        int[][][] models = new int[40][][];
        for (int i = 0; i < models.length; i++) {
            models[i] = getSimpleModel();
        }

        ptestPerf(models);
    }

    @Test
    public void testMephamPerf() throws MExecutionException {
        int[][][] models = new int[4][][];
        for (int i = 0; i < models.length; i++) {
            models[i] = getMephamDiabolicalModel();
        }

        ptestPerf(models);
    }

    public void ptestPerf(int[][][] models) throws MExecutionException {
        // A single context is reused for every model. The logger name and output are set once
        // before the loops, so both phases run with the same settings.
        MExecutionContext<int[][]> ctxt = new MExecutionContext<int[][]>(ruleset);
        ctxt.setLoggerName(".perf");
        ctxt.setOut(null);

        int warmupEnd = models.length / 2;
        LOG.info("Warmup ...");
        for (int i = 0; i < warmupEnd; i++) {
            ctxt.setInput(models[i]);
            ctxt.execute();
        }

        LOG.info("Starting MRules ...");
        long t0 = System.currentTimeMillis();
        for (int i = warmupEnd; i < models.length; i++) {
            ctxt.setInput(models[i]);
            ctxt.execute();
        }
        LOG.info("Ending MRules in : " + (System.currentTimeMillis() - t0) + " ms.");
    }

    @Test
    public void testReadWrite() throws Exception {
        pTestReadWrite(CONFIG[version]);
    }

    private void pTestReadWrite(String name) throws Exception {
        StringWriter w = new StringWriter();
        // The XML factory is used even when the rule set came from the .mrl file, so the round
        // trip always goes through the XML and binary forms at the same compilation level.
        RichXMLFactory factory = new RichXMLFactory(level);
        factory.write(w, ruleset);
        LOG.info(w.toString());

        ByteArrayOutputStream o = new ByteArrayOutputStream();
        SerializationFactory sfactory = new SerializationFactory(level);
        sfactory.write(o, ruleset);

        // The clone must compare equal to the original before the read-back checks run.
        Assert.assertEquals(ruleset, ruleset.clone());

        IMRuleExecutionSet readFromXml = factory.read(new StringReader(w.toString()));
        // Both the string form and equals must survive the XML round trip. The cast in the next
        // check throws ClassCastException if the loaded set is not an MRuleExecutionSet.
        Assert.assertEquals(ruleset.toString(), readFromXml.toString());
        Assert.assertTrue(((MRuleExecutionSet) ruleset).equals(readFromXml));

        // The binary form is read back from the bytes captured above and must equal the original.
        Assert.assertEquals(ruleset, sfactory.read(new ByteArrayInputStream(o.toByteArray())));
    }

    protected IMRuleExecutionSet getEng(String name) throws MConfigurationException, XMLMConfigurationException {
        // The stream is opened before the timers start, so the logged times cover only factory
        // creation and parsing.
        InputStream config = ResourceLoader.getResourceAsStream(name);

        long t0 = System.currentTimeMillis();
        IRuleExecutionSetFactory factory = getFactory(name);
        long t1 = System.currentTimeMillis();
        LOG.info("Getting factory in " + (t1 - t0) + " ms.");

        IMRuleExecutionSet eng = factory.read(config);
        long t2 = System.currentTimeMillis();
        LOG.info("Getting ruleset in " + (t2 - t1) + " ms.");

        return eng;
    }

    /**
     * Chooses a factory by suffix: a name ending in xml gets RichXMLFactory, one ending in mrl
     * gets NativeLanguageFactory, and any other throws, so "rules.txt" fails before parsing. Both
     * factories use the instance's compilation level.
     */
    private IRuleExecutionSetFactory getFactory(String name) throws MConfigurationException {
        IRuleExecutionSetFactory factory;
        if (name.endsWith("xml")) {
            factory = new RichXMLFactory(level);
        } else if (name.endsWith("mrl")) {
            factory = new NativeLanguageFactory(level);
        } else {
            throw new RuntimeException("Unknown extension");
        }

        // The cache resolver is replaced only when caching is off; otherwise the factory keeps its
        // own default.
        if (!cacheEnabled) {
            factory.setCacheActivationResolver(new GlobalCacheActivationResolver(false));
        }
        factory.setOptimizationEnabled(activateOptimization);

        return factory;
    }
}
