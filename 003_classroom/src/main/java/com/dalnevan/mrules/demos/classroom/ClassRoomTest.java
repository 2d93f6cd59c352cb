/*
 * Checks that a rule set loaded from XML gives the same student averages, admission, repass,
 * mention and class totals as a hand-written Java computation, for each compilation level and rule
 * file. Each fresh classroom is built from a fixed marks table. One goes through the engine's
 * execution context and one through manualCompute, and compare asserts that the two match. The
 * same context then times 10000 classrooms. The rule set must also come back equal after cloning,
 * after an XML rewrite and after byte serialization.
 */
package com.dalnevan.mrules.demos.classroom;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.execute.MExecutionContext;
import com.dalnevan.mrules.demos.classroom.model.ClassRoom;
import com.dalnevan.mrules.demos.classroom.model.Mark;
import com.dalnevan.mrules.demos.classroom.model.MentionType;
import com.dalnevan.mrules.demos.classroom.model.Student;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(value = Parameterized.class)
public class ClassRoomTest {

  private static final Log LOG = LogFactory.getLog(ClassRoomTest.class.getName());

  final CompilationLevel level;
  final String xmlName;

  public ClassRoomTest(final CompilationLevel nLevel, final String nXmlName) {
    this.level = nLevel;
    this.xmlName = nXmlName;
  }

  /**
   * The two compilation levels crossed with the two rule files give four runs, and the display
   * name shows the level and then the file.
   */
  @Parameterized.Parameters(name = "{0} - {1}")
  public static Collection<Object[]> configs() {
    return Arrays.asList(new Object[][] {
        {CompilationLevel.STANDARD, XML1},
        {CompilationLevel.STANDARD, XML2},
        {CompilationLevel.LIGHT, XML1},
        {CompilationLevel.LIGHT, XML2},
    });
  }

  /**
   * One weight per subject: column i of every MARKS row is multiplied by COEF[i].
   */
  private static final Integer[] COEF = {1, 1, 2, 1, 1, 3, 2, 4};

  /**
   * One row per student, with eight columns lined up with COEF. A null means no mark, so that
   * subject drops out of both the weighted sum and the divisor.
   */
  private static final Double[][] MARKS = {
      {12.5, 15.0, 8.0, 10.5, 13.0, 7.0, 9.0, 11.0},
      {4.0, 3.0, 6.5, 9.0, 4.0, 2.0, 2.0, 7.0},
      {18.0, 13.0, 14.0, 15.0, 16.0, 17.0, 11.0, 17.0},
      {10.0, 8.0, 12.0, 13.0, 14.0, 12.5, 11.5, 13.0},
      {9.0, 13.0, 8.0, 9.5, 8.5, 9.5, 7.5, 8.0},
      {18.0, 13.0, 14.0, 15.0, 16.0, 17.0, null, 17.0},
      {11.0, 14.0, 9.0, 3.0, 17.0, null, 12.0, 11.5}
  };

  public static final String XML1 = "com/dalnevan/mrules/demos/classroom/rules_1.xml";
  public static final String XML2 = "com/dalnevan/mrules/demos/classroom/rules_2.xml";

  @Test
  public void classRoomDemo() throws MConfigurationException, MExecutionException, IOException {
    // Two separate classrooms are needed because the admitted and rejected counters are increased
    // from their current values, so reusing one classroom would count twice.
    final ClassRoom classroomMan = buildClassRoom();
    final ClassRoom classroomEng = buildClassRoom();

    final RichXMLFactory factory = new RichXMLFactory(level);
    final InputStream xml = ClassLoader.getSystemResourceAsStream(xmlName);
    final IMRuleExecutionSet eng = factory.read(xml);

    // Unchecked cast: the context is assumed to take a ClassRoom as input.
    final MExecutionContext<ClassRoom> ctxt = (MExecutionContext<ClassRoom>) eng.getContextFactory().getExecutionContext();

    ctxt.setInput(classroomEng);
    ctxt.execute();
    manualCompute(classroomMan);
    compare(classroomMan, classroomEng);

    // The classrooms are built before the timer starts, so only rule execution is timed.
    final ArrayList<ClassRoom> l = new ArrayList<>();
    for (int i = 0; i < 10000; i++) {
      l.add(buildClassRoom());
    }

    LOG.info("Beginning performance test.");
    final long t1 = System.currentTimeMillis();
    ctxt.setOut(null);
    for (final ClassRoom classroom : l) {
      ctxt.setInput(classroom);
      ctxt.execute();
    }
    LOG.info("Time for 10000 tests : " + (System.currentTimeMillis() - t1));

    LOG.info("Human readable version:\n" + eng.toString());

    // String version
    final StringWriter w = new StringWriter();
    factory.write(w, eng);
    LOG.info(w.toString());

    // Byte version
    final ByteArrayOutputStream o = new ByteArrayOutputStream();
    final SerializationFactory sfactory = new SerializationFactory(level);
    sfactory.write(o, eng);


    // The clone, the rewritten XML text and the serialized bytes must each read back equal to the
    // loaded set.
    Assert.assertEquals(eng, eng.clone());

    Assert.assertEquals(eng, factory.read(new StringReader(w.toString())));

    Assert.assertEquals(eng, sfactory.read(new ByteArrayInputStream(o.toByteArray())));
  }

  public static void compare(final ClassRoom classroomMan, final ClassRoom classroomEng) {
    for (int iStudent = 0; iStudent < classroomMan.getStudents().size(); iStudent++) {
      // Students are paired by list position. Averages are compared within 1e-5 and the other
      // fields exactly.
      Assert.assertEquals("index: " + iStudent, classroomMan.getStudents().get(iStudent).getAverage(), classroomEng.getStudents().get(iStudent).getAverage(), 1e-5);
      Assert.assertEquals("index: " + iStudent, classroomMan.getStudents().get(iStudent).isAdmitted(), classroomEng.getStudents().get(iStudent).isAdmitted());
      Assert.assertEquals("index: " + iStudent, classroomMan.getStudents().get(iStudent).isMayRepass(), classroomEng.getStudents().get(iStudent).isMayRepass());
      Assert.assertEquals("index: " + iStudent, classroomMan.getStudents().get(iStudent).getMention(), classroomEng.getStudents().get(iStudent).getMention());
    }

    Assert.assertEquals(classroomMan.getClassAverage(), classroomEng.getClassAverage(), 1e-5);
    Assert.assertEquals(classroomMan.getNumberOfAdmitted(), classroomEng.getNumberOfAdmitted());
    Assert.assertEquals(classroomMan.getNumberOfRejected(), classroomEng.getNumberOfRejected());
  }

  public static void manualCompute(final ClassRoom classroom) {
    double sumAverage = 0;
    for (final Student student : classroom.getStudents()) {
      int sumCoef = 0;
      double sumMarks = 0;
      // Each mark's index is also used to look up the classroom coefficient, so marks and
      // coefficients must stay in the same order.
      for (int iMark = 0; iMark < student.getMarks().size(); iMark++) {
        if (student.getMarks().get(iMark) != null) {
          sumMarks += student.getMarks().get(iMark).getMark() * student.getMarks().get(iMark).getCoefficient();
          sumCoef += classroom.getCoefficients().get(iMark);
        }
      }
      // The average is rounded to one decimal. Student 0 has a weighted sum of 150 over a
      // coefficient total of 15, which gives 10.0: admitted, with no mention. Student 5 is missing
      // a mark of weight 2, so 209/13 = 16.077, which rounds to 16.1 and earns GREAT.
      final double average = Math.round(10. * sumMarks / sumCoef) / 10.;
      sumAverage += average;
      student.setAverage(average);
      student.setAdmitted(average >= 10.);
      // Repass covers averages from 8 up to, but not including, 10.
      student.setMayRepass(average < 10. && average >= 8.);
      // The GREAT (16) and VERY_GOOD (14) thresholds are inclusive, but GOOD needs strictly more
      // than 12, so an average of exactly 12.0 gets no mention.
      student.setMention(average >= 16. ? MentionType.GREAT : average >= 14. ? MentionType.VERY_GOOD : average > 12. ? MentionType.GOOD : null);

      if (average >= 10.) {
        classroom.setNumberOfAdmitted(classroom.getNumberOfAdmitted() + 1);
      } else {
        classroom.setNumberOfRejected(classroom.getNumberOfRejected() + 1);
      }
    }
    // The class average is the mean of the already rounded student averages, rounded to two
    // decimals.
    classroom.setClassAverage(Math.round(100. * sumAverage / classroom.getStudents().size()) / 100.);
  }

  public static ClassRoom buildClassRoom() {
    final ClassRoom ret = new ClassRoom();
    // Arrays.asList is backed by the shared COEF array, so every classroom sees the same
    // coefficient contents.
    ret.setCoefficients(Arrays.asList(COEF));
    ret.setStudents(new ArrayList<Student>());

    for (int iStudent = 0; iStudent < MARKS.length; iStudent++) {
      final Student s = new Student();
      s.setName("Student " + iStudent);
      s.setMarks(new ArrayList<Mark>());
      for (int iMark = 0; iMark < MARKS[iStudent].length; iMark++) {
        // Null entries are still added so that each mark's index keeps lining up with its
        // coefficient.
        Mark m = null;
        if (MARKS[iStudent][iMark] != null) {
          m = new Mark();
          m.setMark(MARKS[iStudent][iMark]);
          m.setCoefficient(COEF[iMark]);
        }
        s.getMarks().add(m);
      }
      ret.getStudents().add(s);
    }

    return ret;
  }
}
