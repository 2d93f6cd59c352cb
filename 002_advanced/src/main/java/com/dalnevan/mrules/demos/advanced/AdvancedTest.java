/*
 * Loads a rule set from an XML resource for each compilation level and runs it through one shared
 * execution context, first on an Entity and then on an ExtendedEntity. It then checks the outputs
 * the rules wrote back into the first entity. prepareEntity fills the inputs, and reset clears two
 * output lists before each run, so a run never sees the search or number results of an earlier
 * run. After a timed loop, the set is written as XML and as binary, and each copy is read back; a
 * clone and both copies must equal the loaded set.
 */
package com.dalnevan.mrules.demos.advanced;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.execute.MExecutionContext;
import com.dalnevan.mrules.demos.advanced.model.Entity;
import com.dalnevan.mrules.demos.advanced.model.ExtendedEntity;
import com.dalnevan.mrules.demos.advanced.model.SearchEntity;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.factory.ser.SerializationFactory;
import com.dalnevan.mrules.factory.xml.RichXMLFactory;
import com.dalnevan.mrules.set.IMRuleExecutionSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Round data to 2 decimals.
 * Calculate syscommand
 * 
 */
@RunWith(value = Parameterized.class)
public class AdvancedTest {
	
    private static final Log LOG = LogFactory.getLog(AdvancedTest.class.getName());

    /**
     * Each row pairs an input put into the entity's number list with the double expected at the
     * same index of the results; the inputs mix String, BigDecimal, Double, Float, Integer and
     * Long. The rows 18.445 to 18.44 and 18.455 to 18.46 match round-half-even, not half-up.
     */
    private final static Object[][] round = {
        {"15.5687", 15.57},
        {"12.5", 12.5},
        {new BigDecimal("18.441"), 18.44},
        {new BigDecimal("18.445"), 18.44},
        {new BigDecimal("18.455"), 18.46},
        {new BigDecimal("18.458"), 18.46},
        {5.3265D, 5.33},
        {6.1457F, 6.15},
        {8, 8.},
        {9L, 9.}
    };
	
	final CompilationLevel level;
	
	private static final String XML = "com/dalnevan/mrules/demos/advanced/rules.xml";

	/**
	 * Receives one row from configs, so every test method runs once per compilation level.
	 */
	public AdvancedTest(CompilationLevel level) {
		super();
		this.level = level;
	}
	
	/**
	 * Two rows, so JUnit builds two instances, one with STANDARD and one with LIGHT.
	 */
	@Parameterized.Parameters
	public static Collection<Object[]> configs() {
		return Arrays.asList(new Object[][]{
				{CompilationLevel.STANDARD},
				{CompilationLevel.LIGHT},
		});
	}
	
	@Test
	public void advancedDemo() throws MConfigurationException, MExecutionException, IOException {
		RichXMLFactory factory = new RichXMLFactory(level);
		
        // Looked up through the system class loader, so the resource must be on the classpath or
        // the stream is null.
        InputStream xml = ClassLoader.getSystemResourceAsStream(XML);
        
        IMRuleExecutionSet eng = factory.read(xml);
        
        // The raw cast narrows the context to Entity input; this one context serves every later
        // execution, with setInput switching the object it works on.
        @SuppressWarnings("unchecked")
		MExecutionContext<Entity> ctxt = (MExecutionContext) eng.getContextFactory().getExecutionContext();
        
        Entity entity = prepareEntity(new Entity());
        ctxt.setInput(entity);
        // Output lists are cleared before execute so the assertions below see only what this run
        // wrote.
        reset(entity);

        ctxt.execute();
        
        // Do the same with extended entity
        ExtendedEntity extentity = prepareExtEntity();
        // The subclass goes through the same compiled rules; its results land on extentity, so the
        // checks below still read the first run's results on entity.
        ctxt.setInput(extentity);
        reset(extentity);
        
        ctxt.execute();
        
        // check results
        Assert.assertNotNull(entity.getSearchValues());
        // Four search entities go in but three values are expected, in the order the rules file
        // produces, with the last one null.
        Assert.assertEquals(3, entity.getSearchValues().size());
        Assert.assertEquals("VALUE2", entity.getSearchValues().get(0));
        Assert.assertEquals("NULL", entity.getSearchValues().get(1));
        Assert.assertNull(entity.getSearchValues().get(2));
        
        
        Assert.assertNotNull(entity.getNumberResult());
        // The sizes must match so each expected value in round lines up with the input at the same
        // index.
        Assert.assertEquals(round.length, entity.getNumberResult().size());
        for(int i = 0; i < round.length; i++)
        	Assert.assertEquals(round[i][1], entity.getNumberResult().get(i));
        
        Assert.assertNotNull(entity.getMyStringResults());
        // AZE is the first three characters of the input AZERTY.
        Assert.assertEquals("AZE", entity.getMyStringResults()[0]);
        Assert.assertEquals("N/A", entity.getMyStringResults()[1]);

        
        // Perf tests : avoid syscommand
        LOG.info("Beginning performance test.");
        ctxt.setLoggerName(".perf");
        // A null output stream and null commands keep the timed executions from printing or
        // running the command.
        ctxt.setOut(null);
        entity.setSysCommand(null);
        extentity.setSysCommand(null);
        
        long t1 = System.currentTimeMillis();
        for(int i = 0; i < 10000; i++) {
        	// Each iteration repeats reset, setInput and execute for both inputs, 20000 executions
        	// in all.
        	reset(entity);
        	ctxt.setInput(entity);
        	ctxt.execute();
        	
        	reset(extentity);
        	ctxt.setInput(extentity);
        	ctxt.execute();
        }
        LOG.info("Time for 10000 tests : " + (System.currentTimeMillis() - t1));
        
        
        LOG.info("Human readable version:\n" + eng.toString());
        
        // check serialization
        StringWriter w = new StringWriter();
        factory.write(w, eng);
        LOG.info(w.toString());
        
        // binary
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        SerializationFactory sfactory = new SerializationFactory(level);
        sfactory.write(o, eng);
        
		// Each check relies on the rule set's equals: a clone, the XML round-trip and the binary
		// round-trip must all equal the original.
		Assert.assertEquals(eng, eng.clone());
        Assert.assertEquals(eng, factory.read(new StringReader(w.toString())));
        Assert.assertEquals(eng, sfactory.read(new ByteArrayInputStream(o.toByteArray())));
	}

	/**
	 * Fills the subclass with the same prepareEntity, so both inputs carry identical data.
	 */
	private ExtendedEntity prepareExtEntity() {
		ExtendedEntity entity = new ExtendedEntity();
		prepareEntity(entity);
		return entity;
	}

	/**
	 * Fills inputs only; outputs are left to the rules and to reset. Returns its argument, so the
	 * call can be used inline.
	 */
	private Entity prepareEntity(Entity entity) {
		entity.setSearchList(new ArrayList<SearchEntity>());
		entity.getSearchList().add(new SearchEntity(null, "NULL"));
		entity.getSearchList().add(new SearchEntity("CRIT1", "VALUE1"));
		entity.getSearchList().add(new SearchEntity("CRIT2", "VALUE2"));
		entity.getSearchList().add(new SearchEntity("CRIT3", "VALUE3"));
		
		entity.setNumberList(new ArrayList<Object>());
		// Takes column 0 of round, so numberList lines up index for index with the expected
		// column.
		for(Object[] nums : round)
			entity.getNumberList().add(nums[0]);
		
        // Used only by the asserted executions; the timed loop nulls it.
        entity.setSysCommand("cmd /C echo My command result.");
        
        entity.setMyString("AZERTY");
		
		return entity;
	}

	/**
	 * Clears only the two list outputs; myStringResults is not reset and keeps its last value.
	 */
	private void reset(Entity entity) {
        entity.setSearchValues(null);
        entity.setNumberResult(null);
	}
	
}
