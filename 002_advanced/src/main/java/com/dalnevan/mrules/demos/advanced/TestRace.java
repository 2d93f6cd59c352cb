/*
 * Solves a four-variable ordering puzzle in three ways and times each: from an XML rule file, from
 * an MRL rule file, and with plain nested loops. Both rule tests go through common, which loads
 * the set and executes it once with output. It then warms up, times 10000 silent executions, and
 * checks that a clone and serialized copies equal the loaded set. Every test runs once per
 * compilation level supplied by configs.
 */
package com.dalnevan.mrules.demos.advanced;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.MStandaloneCompilationContext;
import com.dalnevan.mrules.context.execute.MExecutionContext;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.extensions.dsl.factory.NativeLanguageFactory;
import com.dalnevan.mrules.factory.AbstractRuleExecutionSetFactory;
import com.dalnevan.mrules.factory.ser.SerializationFactory;
import com.dalnevan.mrules.factory.xml.RichXMLFactory;
import com.dalnevan.mrules.set.IMRuleExecutionSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Solve the race puzzle with rules (xml and mrl) and compare with a native implementation.
 * 
 */
@RunWith(value = Parameterized.class)
public class TestRace {
	
	private static final Log LOG = LogFactory.getLog(TestRace.class.getName());

	final CompilationLevel level;
	
	private static final String XML = "com/dalnevan/mrules/demos/advanced/TestRace.xml";
	private static final String MRL = "com/dalnevan/mrules/demos/advanced/TestRace.mrl";

	public TestRace(CompilationLevel level) {
		super();
		this.level = level;
	}
	
	/**
	 * The name pattern puts the compilation level in each test's display name.
	 */
	@Parameterized.Parameters(name = "{0}")
	public static Collection<Object[]> configs() {
		return Arrays.asList(new Object[][]{
				{CompilationLevel.STANDARD},
				{CompilationLevel.LIGHT},
		});
	}
	
	@Test
	public void raceDemoXml() throws MConfigurationException, MExecutionException, IOException {
		// Both rule tests give their factory a standalone compilation context built from the
		// current level.
		RichXMLFactory factory = new RichXMLFactory(new MStandaloneCompilationContext(level));
		InputStream xml = ClassLoader.getSystemResourceAsStream(XML);
        
		common(factory, xml, false);
	}
	
	@Test
	public void raceDemoMrl() throws MConfigurationException, MExecutionException, IOException {
		NativeLanguageFactory factory = new NativeLanguageFactory(new MStandaloneCompilationContext(level));
		InputStream mrl = ClassLoader.getSystemResourceAsStream(MRL);
        
		// true tells common to skip the text round-trip, which is done only for XML.
		common(factory, mrl, true);
	}
	
	private void common(AbstractRuleExecutionSetFactory factory, InputStream is, boolean mrl) throws MConfigurationException, MExecutionException, IOException {
		IMRuleExecutionSet eng = factory.read(is);
        // Built straight from the set; no setInput call follows, so the rules run without an input
        // object.
        MExecutionContext<Object> ctxt = new MExecutionContext(eng);

        // Runs before setOut(null), so whatever the rules print appears once.
        ctxt.execute();

        LOG.info("Beginning performance test.");
        ctxt.setLoggerName(".perf");
        ctxt.setOut(null);
        
        // warm up
        for(int i = 0; i < 5000; i++)
        	ctxt.execute();
        
        // Timing starts after 5000 untimed runs, so most JIT compilation is done before measuring.
        long t1 = System.currentTimeMillis();
        for(int i = 0; i < 10000; i++) {
        	ctxt.execute();
        }
        LOG.info("Time for 10000 tests " + (mrl ? "mrl" : "xml") + " - " + level + " : " + (System.currentTimeMillis() - t1));
        
        
        LOG.info("Human readable version:\n" + eng.toString());
        
        // check serialization
		Assert.assertEquals(eng, eng.clone());
        // The text write and re-read happen only for the XML factory; the binary check below
        // applies to both.
        if(!mrl) {
	        StringWriter w = new StringWriter();
	        factory.write(w, eng);
	        LOG.info(w.toString());
	        Assert.assertEquals(eng, factory.read(new StringReader(w.toString())));
        }
        
        // binary
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        SerializationFactory sfactory = new SerializationFactory(level);
        sfactory.write(o, eng);
        Assert.assertEquals(eng, sfactory.read(new ByteArrayInputStream(o.toByteArray())));
	}
	
	/**
	 * Native implementation of the race, for performance comparison.
	 */
	@Test
	public void raceDemoNative() throws MConfigurationException, MExecutionException, IOException {
		// One printing pass logs the solution, then 10000 silent passes are timed for comparison
		// with the rule versions.
		nativeImplem(true);
		LOG.info("Beginning native performance test.");
		long t1 = System.currentTimeMillis();
        for(int i = 0; i < 10000; i++) {
        	nativeImplem(false);
        }
        LOG.info("Time for 10000 tests (native) : " + (System.currentTimeMillis() - t1));
	}

	/**
	 * Print solution if exists
	 */
	private void nativeImplem(boolean print) {
		// Tries all 4^4 = 256 assignments of 1..4 to l, m, n and o.
		for(int l = 1; l <= 4; l++) {
			for(int m = 1; m <= 4; m++) {
				for(int n = 1; n <= 4; n++) {
					for(int o = 1; o <= 4; o++) {
						// The first six tests make the values a permutation, and each of the last
						// three requires exactly one of its two equalities. Trace: if m were 2,
						// then n is 3 or 4, the second rule forces o=3, so n=4 and l=1, and the
						// third rule then needs l=2 and fails. So m!=2, which gives n=1, o=3, l=2
						// and m=4, the only solution.
						if(l != m
						&& l != n
						&& l != o
						&& m != n
						&& m != o
						&& n != o
						&& (n == 1 && m != 2 || n != 1 && m == 2)
						&& (n == 2 && o != 3 || n != 2 && o == 3)
						&& (o == 4 && l != 2 || o != 4 && l == 2)) {
							// Printing is off in the timed loop, so only the search is measured.
							if(print)
								LOG.info("L: " + l + " ; M: " + m + " ; N: " + n + " ; o: " + o);
						}
					}
				}
			}
		}
	}
	
}
