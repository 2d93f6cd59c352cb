/*
 * Runs each rule XML at two compilation levels against one reused Employee and checks the outputs
 * the rules write back onto it. configs yields six (level, resource) pairs, and JUnit builds one
 * instance per pair before running the test. The test parses the rule set and binds one execution
 * context to one Employee. For each row of inp it clears the outputs, sets the inputs, executes
 * and compares against the same row of res. It then times repeated runs and checks that a clone,
 * an XML round trip and a serialized round trip all equal the parsed set.
 */
package com.dalnevan.mrules.demos.employeetransportation;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.execute.MExecutionContext;
import com.dalnevan.mrules.demos.employeetransportation.model.Employee;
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
import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * This test demonstrates an employee transportation repayment problem.
 * 
 */
@RunWith(value = Parameterized.class)
public class EmployeeTransportationTest {

    private static final Log LOG = LogFactory.getLog(EmployeeTransportationTest.class.getName());

    /**
     * Set only by the constructor from a configs row; the same level is passed to both the XML and
     * the serialization factories.
     */
    final CompilationLevel level;
    final String xmlName;

    public EmployeeTransportationTest(final CompilationLevel level, final String xmlName) {
        this.level = level;
        this.xmlName = xmlName;
    }

    /**
     * Each inner array is one constructor call in parameter order (level, resource): three rule
     * files times two levels gives six runs of the test.
     */
    @Parameterized.Parameters
    public static Collection<Object[]> configs() {
        return Arrays.asList(new Object[][] {{CompilationLevel.STANDARD, EmployeeTransportationTest.XML1}
                                              ,{CompilationLevel.STANDARD, EmployeeTransportationTest.XML2}
                                              ,{CompilationLevel.STANDARD, EmployeeTransportationTest.XML3}
                                              ,{CompilationLevel.LIGHT, EmployeeTransportationTest.XML1}
                                              ,{CompilationLevel.LIGHT, EmployeeTransportationTest.XML2}
                                              ,{CompilationLevel.LIGHT, EmployeeTransportationTest.XML3}
                                                                      });
    }

    /**
     * Classpath resource paths loaded through the system class loader; configs may name them
     * because it runs only after static initialization is complete.
     */
    private static final String XML1 = "com/dalnevan/mrules/demos/employeetransportation/rules_1.xml";
    private static final String XML2 = "com/dalnevan/mrules/demos/employeetransportation/rules_2.xml";
    private static final String XML3 = "com/dalnevan/mrules/demos/employeetransportation/rules_3.xml";

    // Inputs describing employees' transportation.
    String[][] inp = new String[][]
    {
     { "PARIS"      , "METROPOLITAN" , "25"  }
    ,{ "PARIS"      , "METROPOLITAN" , "120" }
    ,{ "PARIS"      , "PERSONAL CAR" , "32"  }
    ,{ "PARIS"      , "PERSONAL CAR" , "84"  }
    ,{ "PARIS"      , "PEDESTRIAN"   , "84"  }
    ,{ "LONDON"     , "METROPOLITAN" , "25"  }
    ,{ "LONDON"     , "TRAMWAY"      , "120" }
    ,{ "LONDON"     , "BICYCLE"      , "32"  }
    ,{ "LONDON"     , "PERSONAL CAR" , "84"  }
    ,{ "LONDON"     , "PEDESTRIAN"   , "84"  }
    ,{ "PARIS"      , "BOAT"         , "84"  }
    ,{ "ALMOSTPARIS", "PERSONAL CAR" , "32"  }
    };

    // Expected results of the rules.
    String[][] res = new String[][]
    {
     { "true" , "FLAT RATE"    , "30"    }
    ,{ "true" , "FLAT RATE"    , "50"    }
    ,{ "true" , "COMPENSATION" , null    }
    ,{ "true" , "REAL"         , null    }
    ,{ "false", null           , null    }
    // Note that a null repayment means that "repayment" field of the payload is
    // null, not that we are in the case "repayment == false".
    ,{ null   , null           , null    }
    ,{ "true" , "FLAT RATE"    , "36"    }
    ,{ "true" , "FLAT RATE"    , "27.53" }
    ,{ "true" , "REAL"         , null    }
    ,{ "false", null           , null    }
    ,{ "true" , "FLAT RATE"    , "126"   }
    ,{ "true" , "COMPENSATION" , null    }
    };

    @Test
    public void employeeTransportationDemo() throws MConfigurationException, MExecutionException, IOException {

        // We get a XML factory for rules.
        final RichXMLFactory factory = new RichXMLFactory(level);
        // We create an Employee object to store input.
        final Employee employee = new Employee();

        // We read the XML file defining the rules.
        final InputStream xml = ClassLoader.getSystemResourceAsStream(xmlName);
        // eng is the reference value for the equality checks at the end of the test.
        final IMRuleExecutionSet eng = factory.read(xml);

        // Once the rules read, we get an execution context to call the rules.
        final MExecutionContext<Employee> ctxt = (MExecutionContext<Employee>) eng.getContextFactory().getExecutionContext();

        // We set the employee as input of the rules.
        ctxt.setInput(employee);

        // We execute once with an empty employee.
        ctxt.execute();
        
        // The fields of the employee object are set for each input, and the
        // results are checked.
        for (int idx = 0; idx < inp.length; idx++) {
            // The same Employee is reused for every row, so outputs left over from the previous
            // row must be cleared; otherwise row 5, which expects all three outputs null, would
            // see row 4's false.
            reset(employee);
            employee.setTown(inp[idx][0]);
            employee.setTransportationMode(inp[idx][1]);
            // The time column is stored as text, and Integer.valueOf throws NumberFormatException
            // on a non-numeric entry.
            employee.setTransportationTime(Integer.valueOf(inp[idx][2]));
            ctxt.execute();
            // A null expectation maps to null rather than false, so row 5 (null) and row 4 (false)
            // stay distinct; for row 0, "true" becomes Boolean.TRUE.
            Assert.assertEquals("index: " + idx, res[idx][0] == null
                    ? null
                    : Boolean.valueOf(res[idx][0]), employee.getRepayment());
            Assert.assertEquals("index: " + idx, res[idx][1], employee
                    .getRepaymentType());
            // assertEquals(Object, Object) compares with Double.equals and no tolerance, so for
            // row 7 the rules must produce exactly Double.valueOf("27.53"); for row 0, "30"
            // becomes 30.0.
            Assert.assertEquals("index: " + idx, res[idx][2] == null
                    ? null
                    : Double.valueOf(res[idx][2]), employee
                    .getRepaymentAmount());
        }

        // We perform a short performance test measuring the execution time of
        // 10000 rounds over all inputs.
        LOG.info("Beginning performance test.");
        ctxt.setLoggerName(".perf");
        // The timed span covers 10000 × 12 = 120000 executions, including the reset and setter
        // calls, measured as wall-clock milliseconds.
        final long t1 = System.currentTimeMillis();
        for (int i = 0; i < 10000; i++) {
            for (int idx = 0; idx < inp.length; idx++) {
                reset(employee);
                employee.setTown(inp[idx][0]);
                employee.setTransportationMode(inp[idx][1]);
                employee.setTransportationTime(Integer.valueOf(inp[idx][2]));
                ctxt.execute();
            }
        }
        LOG.info("Time for 10000 tests : " + (System.currentTimeMillis() - t1));
        LOG.info("Human readable version:\n"+ eng.toString());
        // The XML text in w is logged here and parsed again in the round-trip check below.
        StringWriter w = new StringWriter();
        factory.write(w, eng);
        LOG.info(w.toString());
        // The rule set is serialized into memory so the bytes in o can be read back by the last
        // assertion with the same level.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        SerializationFactory sfactory = new SerializationFactory(level);
        sfactory.write(o, eng);
        // Each assertion expects a copy equal to eng: a clone, a set re-read from the XML text,
        // and a set deserialized from the bytes.
        Assert.assertEquals(eng, eng.clone());
        Assert.assertEquals(eng, factory.read(new StringReader(w.toString())));
        Assert.assertEquals(eng, sfactory.read(new ByteArrayInputStream(o.toByteArray())));
    }

    /**
     * Clears only the outputs; the caller overwrites all three inputs right after each call.
     */
    private void reset(final Employee employee) {
        employee.setRepayment(null);
        employee.setRepaymentAmount(null);
        employee.setRepaymentType(null);
    }
}
