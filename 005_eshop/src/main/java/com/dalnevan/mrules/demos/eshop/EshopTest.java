/*
 * Runs the same baskets through a rule set compiled from an XML resource and through a
 * hand-written Java computation, then asserts that both give the same customer levels, totals,
 * discounts and special-discount flags. The parameterized runner builds the test once for each
 * compilation level. Baskets are changed in place, so each path gets its own freshly built list;
 * the engine runs first, then the manual computation, then an index-by-index comparison. The test
 * then times the engine over 60000 baskets and checks that a clone, an XML round trip and a binary
 * serialization round trip each equal the rule set.
 */
package com.dalnevan.mrules.demos.eshop;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.MCompilationContext;
import com.dalnevan.mrules.context.execute.MExecutionContext;
import com.dalnevan.mrules.demos.eshop.model.Article;
import com.dalnevan.mrules.demos.eshop.model.ArticleType;
import com.dalnevan.mrules.demos.eshop.model.Basket;
import com.dalnevan.mrules.demos.eshop.model.Command;
import com.dalnevan.mrules.demos.eshop.model.CommandHistory;
import com.dalnevan.mrules.demos.eshop.model.Customer;
import com.dalnevan.mrules.demos.eshop.model.CustomerLevel;
import com.dalnevan.mrules.exception.MActionExecutionException;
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
import java.util.HashMap;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Test demo, based on a simplified command management rule engine.
 * 
 */
@RunWith(Parameterized.class)
public class EshopTest {

   /** the logger */
   private static final Log LOG = LogFactory.getLog(EshopTest.class.getName());

   /** the compilation level */
   final CompilationLevel level;

   /** the xml source */
   private final static String XML = "com/dalnevan/mrules/demos/eshop/rules.xml";

   /**
    * @param level
    *           the compilation level
    */
   public EshopTest(final CompilationLevel level) {
      // The level is used twice: for the compilation context and for the serialization factory.
      this.level = level;
   }

   /**
    * @return the configs
    */
   @Parameterized.Parameters
   public static Collection<Object[]> configs() {
      // Each inner array is one set of constructor arguments, so the test class is instantiated
      // once for STANDARD and once for LIGHT.
      return Arrays.asList(new Object[][] { { CompilationLevel.STANDARD }, { CompilationLevel.LIGHT } });
   }

   /**
    * Unique test of the class
    * 
    * @throws MConfigurationException
    *            config exception.
    * @throws MExecutionException
    *            execution exception.
    * @throws IOException
    *            IO exception.
    */
   @Test
   public void eshopDemo() throws MConfigurationException, MExecutionException, IOException {

      // Two separate calls give identical but independent lists in the same order, so compare can
      // match baskets by index.
      List<Basket> manualBaskets = buildTestBasket();
      List<Basket> engineBaskets = buildTestBasket();

      // The compilation context declares Basket as the input type, which matches the cast of the
      // execution context below.
      RichXMLFactory factory = new RichXMLFactory(new MCompilationContext(level, Basket.class));
      IMRuleExecutionSet eng;
      InputStream xml = ClassLoader.getSystemResourceAsStream(XML);
      eng = factory.read(xml);
      // One context is reused for every basket; setInput must come before each execute.
      @SuppressWarnings("unchecked")
      MExecutionContext<Basket> ctxt = (MExecutionContext<Basket>) eng.getContextFactory().getExecutionContext();

      for (Basket basket : engineBaskets) {
         try {
            ctxt.setInput(basket);
            ctxt.execute();

            // Reaching this line means execute returned normally, so a basket expected to fail is
            // an error.
            if (basket.isShouldBeInError()) {
               Assert.fail("Error not detected.");
            }
         } catch (MActionExecutionException e) {
            System.out.println(e.getMessage());
            if (basket.isError() && !basket.isShouldBeInError()) {
               Assert.fail("Error abusively detected.");
            }
            if (!basket.isError() && basket.isShouldBeInError()) {
               Assert.fail("Error flag not set.");
            }
            if (!"RAISEERROR".equals(e.getInfoBlock().getMessageInfo().getMessageCode().getErrorCode())) {
               e.printStackTrace();
               Assert.fail("Error flag not set or wrong exception thrown.");
            }

         }
      }
      // Fills the second list in place with levels, VAT rates, totals and discounts.
      manualCompute(manualBaskets);

      compare(manualBaskets, engineBaskets);

      LOG.info("Beginning performance test.");
      ctxt.setLoggerName(".perf");
      ctxt.setOut(null);
      // Each call adds six new baskets, so the timed loop processes 60000 baskets.
      engineBaskets.clear();
      for (int i = 0; i < 10000; i++) {
         engineBaskets.addAll(buildTestBasket());
      }
      long start = System.currentTimeMillis();
      for (Basket basket : engineBaskets) {

         try {
            ctxt.setInput(basket);
            ctxt.execute();

         } catch (MActionExecutionException e) {
            // ignore exceptions
         }


      }
      // Elapsed wall-clock time in milliseconds.
      LOG.info("Time for 10000 tests : " + (System.currentTimeMillis() - start));

      LOG.info("Human readable version:\n" + eng.toString());

      // The XML text is kept in the writer so it can be read back for the equality check below.
      StringWriter writer = new StringWriter();
      factory.write(writer, eng);
      LOG.info(writer.toString());

      // Binary serialization uses the same compilation level as the engine under test.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      SerializationFactory sfactory = new SerializationFactory(level);
      sfactory.write(bytes, eng);

      // All three checks rely on the rule set's equals.
      Assert.assertEquals(eng, (eng.clone()));
      Assert.assertEquals(eng, factory.read(new StringReader(writer.toString())));
      Assert.assertEquals(eng, sfactory.read(new ByteArrayInputStream(bytes.toByteArray())));

   }

   /**
    * manual computation.
    * 
    * @param baskets
    *           baskets
    */
   private void manualCompute(final List<Basket> baskets) {
      // Shared across all baskets, so generated codes are numbered 1, 2, 3 and so on through the
      // list rather than per basket.
      int idxdiscounts = 0;
      // The label lets an unknown discount code abandon the rest of the current basket.
      nextBasket: for (Basket basket : baskets) {

         // Sums every past final amount and counts past commands of at least 500; a null history
         // leaves both at zero.
         double historicalAmounts = 0.0;
         int historicalCommands = 0;

         if (basket.getCustomer().getHistory() != null) {
            for (CommandHistory ch : basket.getCustomer().getHistory()) {
               historicalAmounts += ch.getFinalAmount();
               if (ch.getFinalAmount() >= 500.0) {
                  historicalCommands++;
               }
            }
         }

         // For example, basket 4's history sums to 1789.63, which gives GOLD; basket 3's history
         // is 1344.68, which gives SILVER; basket 1's history is 544.28 with no single command of
         // 500 or more, which gives STANDARD.
         if (historicalAmounts >= 1500.0) {
            basket.getCustomer().setLevel(CustomerLevel.GOLD);
         } else if (historicalAmounts >= 1000.0 || historicalCommands > 0) {
            basket.getCustomer().setLevel(CustomerLevel.SILVER);
         } else {
            basket.getCustomer().setLevel(CustomerLevel.STANDARD);
         }

         double sumNetPrices = 0.0;
         double sumVat = 0.0;
         for (Article article : basket.getCommand().getArticles()) {
            // FOOD is charged 5.5% VAT and every other type 20%, and the rate is stored on the
            // article.
            article.setVat(article.getType() == ArticleType.FOOD ? 5.5 : 20.0);
            sumNetPrices += article.getPrice();
            sumVat += article.getPrice() * article.getVat() / 100.0;
         }

         // Each value is rounded to cents, and the total is rounded from the unrounded sums. For
         // basket 1 the net is 879.38, the VAT is 175.876, which rounds to 175.88, and the total
         // is 1055.256, which rounds to 1055.26.
         basket.getCommand().setTotalNetAmount(Math.round(100.0 * sumNetPrices) / 100.0);
         basket.getCommand().setTotalVat(Math.round(100.0 * sumVat) / 100.0);
         basket.getCommand().setTotalAmount(Math.round(100.0 * (sumNetPrices + sumVat)) / 100.0);

         int idx = 0;
         double sumDiscounts = 0.0;
         if (basket.getCommand().getUsedDiscounts() != null) {
            for (String discountCode : basket.getCommand().getUsedDiscounts()) {
               // A 1-based position, used only in the message.
               idx++;
               // A null map or a missing code skips the rest of the basket. The totals are already
               // set, but the discount, the final amount, the special flag and any generated codes
               // are left untouched.
               if (basket.getCustomer().getDiscounts() == null
                     || basket.getCustomer().getDiscounts().get(discountCode) == null) {
                  System.out.println("Manual : Discount code number " + idx + " is not valid.");
                  continue nextBasket;
               }
               // Each code is a percentage of the rounded total and the percentages add up rather
               // than compound. For basket 1, 5% of 1055.26 is 52.763.
               sumDiscounts += basket.getCommand().getTotalAmount()
                     * basket.getCustomer().getDiscounts().get(discountCode) / 100.0;
            }
         }
         // A flat 15 is granted when at least two of ECONOMIC delivery, PARIS delivery and GOLD
         // level hold. Basket 2 (PARIS and ECONOMIC) and basket 4 (GOLD and ECONOMIC) qualify;
         // basket 1 has only PARIS.
         int specialNum = 0;
         if ("ECONOMIC".equals(basket.getCommand().getDeliveryMode())) {
            specialNum++;
         }
         if ("PARIS".equals(basket.getCommand().getDeliveryCity())) {
            specialNum++;
         }
         if (CustomerLevel.GOLD == basket.getCustomer().getLevel()) {
            specialNum++;
         }

         if (specialNum >= 2) {
            basket.getCommand().setSpecialDiscount(true);
            sumDiscounts += 15.0;
         }
         // For basket 1, 52.763 rounds to 52.76, so the final amount is 1055.26 - 52.76 = 1002.50.
         basket.getCommand().setTotalDiscount(Math.round(100.0 * sumDiscounts) / 100.0);

         // The final amount is the difference of two already rounded values and is not rounded
         // again.
         basket.getCommand().setFinalAmount(basket.getCommand().getTotalAmount() - basket.getCommand().getTotalDiscount());

         // A final amount of 500 or more grants a new 10% code. The map is created when null, as
         // for basket 2, whose final amount is 714 - 15 = 699.
         if (basket.getCommand().getFinalAmount() >= 500.0) {
            if (basket.getCustomer().getDiscounts() == null) {
               basket.getCustomer().setDiscounts(new HashMap<String, Short>());
            }
            basket.getCustomer().getDiscounts().put("GENERATED_DISCOUNT" + ++idxdiscounts, (short) 10);
         }

         // A history of exactly four entries, as in basket 3, grants a 5% code. Generated codes
         // only change the customer map, which compare does not check.
         if (basket.getCustomer().getHistory() != null && basket.getCustomer().getHistory().size() == 4) {
            basket.getCustomer().getDiscounts().put("GENERATED_DISCOUNT" + ++idxdiscounts, (short) 5);
         }

      }
   }

   /**
    * Compare result.
    * 
    * @param manualBaskets
    *           manual baskets.
    * @param engineBaskets
    *           engine baskets.
    */
   private void compare(final List<Basket> manualBaskets, final List<Basket> engineBaskets) {
      // Loops over the manual list's size and pairs baskets by position. Amounts are compared
      // within 1e-5, while the level and the special flag must match exactly; each message carries
      // the index of the failing basket.
      for (int i = 0; i < manualBaskets.size(); i++) {
         Basket manualBasket = manualBaskets.get(i);
         Basket engineBasket = engineBaskets.get(i);

         Assert.assertEquals("index : " + i, manualBasket.getCustomer().getLevel(), engineBasket.getCustomer().getLevel());
         Assert.assertEquals("index : " + i, manualBasket.getCommand().getTotalNetAmount(), engineBasket.getCommand()
               .getTotalNetAmount(), 1e-5);
         Assert.assertEquals("index : " + i, manualBasket.getCommand().getTotalVat(), engineBasket.getCommand().getTotalVat(), 1e-5);
         Assert.assertEquals("index : " + i, manualBasket.getCommand().getTotalAmount(), engineBasket.getCommand()
               .getTotalAmount(), 1e-5);
         Assert.assertEquals("index : " + i, manualBasket.getCommand().getTotalDiscount(), engineBasket
               .getCommand().getTotalDiscount(), 1e-5);
         Assert.assertEquals("index : " + i, manualBasket.getCommand().getFinalAmount(), engineBasket.getCommand()
               .getFinalAmount(), 1e-5);
         Assert.assertEquals("index : " + i, manualBasket.getCommand().isSpecialDiscount(), engineBasket
               .getCommand().isSpecialDiscount());

      }
   }

   /**
    * build a test basket
    * 
    * @return a new TestBasket
    */
   private List<Basket> buildTestBasket() {
      // Builds six baskets covering the branches of the rules; the last two use unknown discount
      // codes and are marked as expected errors.
      List<Basket> baskets = new ArrayList<Basket>();

      Basket basket = buildEmptyTestBasket();
      baskets.add(basket);

      // Basket 1 has a STANDARD-level customer, one valid 5% code and PARIS with FAST delivery, so
      // only one special condition holds.
      basket.getCommand().setArticles(new Article[3]);
      basket.getCommand().getArticles()[0] = new Article("Television", ArticleType.ELECTRONIC, 349.90);
      basket.getCommand().getArticles()[1] = new Article("HI-FI system", ArticleType.ELECTRONIC, 389.49);
      basket.getCommand().getArticles()[2] = new Article("Television support", ArticleType.DECORATION, 139.99);
      basket.getCommand().setUsedDiscounts(new String[] { "DISCOUNT_1" });

      basket.getCustomer().getHistory().add(new CommandHistory((short) 5, 158.26));
      basket.getCustomer().getHistory().add(new CommandHistory((short) 3, 227.84));
      basket.getCustomer().getHistory().add(new CommandHistory((short) 5, 158.18));

      basket.getCustomer().getDiscounts().put("DISCOUNT_1", (short) 5);
      basket.getCustomer().getDiscounts().put("DISCOUNT_2", (short) 8);

      basket.getCommand().setDeliveryCity("PARIS");
      basket.getCommand().setDeliveryMode("FAST");

      basket = buildEmptyTestBasket();
      baskets.add(basket);

      // Basket 2 has a null discount map and a null history, which exercises the null branches;
      // PARIS with ECONOMIC delivery earns the special discount.
      basket.getCommand().setArticles(new Article[1]);
      basket.getCommand().getArticles()[0] = new Article("Refrigerator", ArticleType.ELECTRONIC, 595.00);
      basket.getCustomer().setDiscounts(null);
      basket.getCustomer().setHistory(null);
      basket.getCommand().setDeliveryCity("PARIS");
      basket.getCommand().setDeliveryMode("ECONOMIC");

      basket = buildEmptyTestBasket();
      baskets.add(basket);

      // Basket 3 includes a FOOD article at 5.5% and uses two codes totalling 17%; its four
      // history entries trigger the 5% generated code.
      basket.getCommand().setArticles(new Article[3]);
      basket.getCommand().getArticles()[0] = new Article("Computer", ArticleType.ELECTRONIC, 540.99);
      basket.getCommand().getArticles()[1] = new Article("Screen", ArticleType.ELECTRONIC, 217.29);
      basket.getCommand().getArticles()[2] = new Article("Orange juice", ArticleType.FOOD, 9.99);
      basket.getCommand().setUsedDiscounts(new String[] { "DISCOUNT_1", "DISCOUNT_3" });

      basket.getCustomer().getHistory().add(new CommandHistory((short) 12, 853.27));
      basket.getCustomer().getHistory().add(new CommandHistory((short) 2, 380.12));
      basket.getCustomer().getHistory().add(new CommandHistory((short) 1, 25.89));
      basket.getCustomer().getHistory().add(new CommandHistory((short) 1, 85.40));

      basket.getCustomer().getDiscounts().put("DISCOUNT_1", (short) 10);
      basket.getCustomer().getDiscounts().put("DISCOUNT_2", (short) 3);
      basket.getCustomer().getDiscounts().put("DISCOUNT_3", (short) 7);

      basket.getCommand().setDeliveryCity("BORDEAUX");
      basket.getCommand().setDeliveryMode("FAST");

      basket = buildEmptyTestBasket();
      baskets.add(basket);

      basket.getCommand().setArticles(new Article[1]);
      // Basket 4 has a GOLD history and ECONOMIC delivery, so the special discount applies
      // alongside the 3% code.
      basket.getCommand().getArticles()[0] = new Article("Expensive Article", ArticleType.ELECTRONIC, 1000.99);
      basket.getCommand().setUsedDiscounts(new String[] { "DISCOUNT_1" });

      basket.getCustomer().getHistory().add(new CommandHistory((short) 4, 500.32));
      basket.getCustomer().getHistory().add(new CommandHistory((short) 3, 856.82));
      basket.getCustomer().getHistory().add(new CommandHistory((short) 5, 432.49));

      basket.getCustomer().getDiscounts().put("DISCOUNT_1", (short) 3);

      basket.getCommand().setDeliveryCity("BORDEAUX");
      basket.getCommand().setDeliveryMode("ECONOMIC");

      basket = buildEmptyTestBasket();
      baskets.add(basket);

      basket.getCommand().setArticles(new Article[1]);
      basket.getCommand().getArticles()[0] = new Article("Radio", ArticleType.ELECTRONIC, 149.95);
      // Basket 5's first code is valid but the second is unknown, so processing stops at position
      // 2.
      basket.getCommand().setUsedDiscounts(new String[] { "DISCOUNT_1", "DISCOUNT_INVALID" });
      basket.getCustomer().setHistory(null);

      basket.getCustomer().getDiscounts().put("DISCOUNT_1", (short) 10);
      basket.setShouldBeInError(true);

      basket.getCommand().setDeliveryCity("PARIS");
      basket.getCommand().setDeliveryMode("ECONOMIC");

      basket = buildEmptyTestBasket();
      baskets.add(basket);

      basket.getCommand().setArticles(new Article[1]);
      basket.getCommand().getArticles()[0] = new Article("Radio", ArticleType.ELECTRONIC, 149.95);
      // Basket 6 has an unknown code and a null discount map, which exercises the null-map branch
      // of the validity check.
      basket.getCommand().setUsedDiscounts(new String[] { "DISCOUNT_INVALID" });
      basket.getCustomer().setHistory(null);
      basket.getCustomer().setDiscounts(null);
      basket.setShouldBeInError(true);

      basket.getCommand().setDeliveryCity("PARIS");
      basket.getCommand().setDeliveryMode("ECONOMIC");

      return baskets;
   }

   /**
    * build the basket.
    * 
    * @return basket.
    */
   private Basket buildEmptyTestBasket() {

      // Gives each basket an empty history list and an empty discount map, so builders can add
      // entries directly or set them to null to test missing data.
      Basket basket = new Basket();
      basket.setCommand(new Command());
      basket.setCustomer(new Customer());
      basket.getCustomer().setHistory(new ArrayList<CommandHistory>());
      basket.getCustomer().setDiscounts(new HashMap<String, Short>());
      return basket;
   }

}
