/*
 * Reads and writes a rule execution set in a simple XML layout: a root element holding optional
 * context elements and rule elements, where each rule has at most one if block of property
 * conditions and at most one then block of property assignments. Reading walks element children in
 * document order through MainRuleFactoryImpl.read, which builds each MRule through handleIf and
 * handleThen, then wraps the rules in an MRuleExecutionSet and links any declared context factory
 * in both directions. Writing goes the other way and casts every object to the concrete condition,
 * action and accessor classes this layout can express. Inside an if block, repeated equality or
 * collection conditions on the same property are merged into one IN condition over a HashSet. A
 * static initializer checks licence data when the class loads and throws LicenceException if any
 * check fails, so the class cannot be used after a failed check.
 */
package com.dalnevan.mrules.factory.xml;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.MPropertyAccessor;
import com.dalnevan.mrules.accessor.MValueAccessor;
import com.dalnevan.mrules.action.IAction;
import com.dalnevan.mrules.action.MActionSet;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.condition.ICondition;
import com.dalnevan.mrules.condition.MConditionSet;
import com.dalnevan.mrules.condition.MEvaluationCondition;
import com.dalnevan.mrules.context.AbstractContextFactory;
import com.dalnevan.mrules.context.IContextFactory;
import com.dalnevan.mrules.context.MContextFactory;
import com.dalnevan.mrules.context.MInOutContextFactory;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.executable.IExecutable;
import com.dalnevan.mrules.executable.MRule;
import com.dalnevan.mrules.operator.evaluation.IEvaluationOperator;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.mrules.set.MRuleExecutionSet;
import com.dalnevan.mrules.util.out.Outer;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.PositionalXMLReader;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.XMLUtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <b>Factory of XML implementations of all mRules objects.</b>
 * <p>
 * <br/>A dedicated format of XML is used to create IMRuleExecutionSet objects configuration files.
 * <br/>This configuration file defines :
 * <ul>
 * <li>The global rule execution set configuration,</li>
 * <li>A list of rules.</li>
 * </ul>
 * 
 * <br/><br/><b><i>SimpleXMLFactory</i></b> characteristics :
 * <ul>
 * <li>Debug informations are provided : line number where the mRules configuration objects are defined. This can be helpfull in case of configuration error.</li>
 * </ul>   
 */
public class SimpleXMLFactory extends AbstractXMLFactory
{
  /** Tag name for Then clause */
  private static final String NODE_THEN = "then";
  /** Tag name for If clause */
  private static final String NODE_IF = "if";
  /** Tag name for Rule */
  private static final String NODE_RULE = "rule";
  /** Tag name for context declaration */
  private static final String NODE_CONTEXT = "context";
  
  /**
   * Contructeur d'usine aux objets SimpleXML suivant le niveau de compilation par défaut. 
   */
  public SimpleXMLFactory()
  {
    super();
  }
  
  /**
   * Contructeur d'usine aux objets SimpleXML suivant un niveau de compilation demandé. 
   * @param compileLevel - niveau de compilation demandé
   */
  public SimpleXMLFactory(CompilationLevel compileLevel)
  {
    super(compileLevel);
  }
  
  /**
   * Contructeur d'usine aux objets SimpleXML à partir d'un contexte de compilation. 
   * @param compileContext - contexte de compilation utilisé
   */
  public SimpleXMLFactory(ICompilationContext compileContext)
  {
    super(compileContext);
  }
  
  /**
   * A new reader/writer is returned on each call; the inner class has no fields of its own and
   * works through the helpers of the enclosing factory instance.
   */
  @Override
  protected MainRuleFactory getMainRuleFactory()
  {
    return new MainRuleFactoryImpl();
  }

	/**
	 * Licence end date, read from the verified licence (0 means no end date)
	 */
	private static long __LICENCE_ENDS = 0;

	/**
	 * The third '|'-separated field of the licence string must contain this module name for the
	 * class to load.
	 */
	private static final String __MODULE_NAME = "BRE";

	/**
	 * The second '|'-separated field of the licence string must equal this value exactly, so any
	 * other licence version is rejected at class load.
	 */
	private static final String __LICENCE_VERSION = "2";

	/**
	 * The checks run in a fixed order: signature first, then the end date is stored, then the
	 * version, the module and the expiry; checkLicence reads __LICENCE_ENDS, so it must run after
	 * that field has been set.
	 */
	static
	{
		try
		{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// The RSA public key is built from embedded Base64 X.509 data and is used only to
			// decrypt the signed licence block.
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
				("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1o" + "m02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==").toCharArray())));
			cipher.init(Cipher.DECRYPT_MODE, publicKey);

			// Decrypting LC2 with the public key must give exactly the SHA-256 digest of LC1's
			// UTF-8 bytes; any difference means LC1 is rejected as invalid before any of its
			// fields are read.
			byte[] d = cipher.doFinal(LicenceHelper.LC2);
			byte fargs[] = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")));
			if (!Arrays.equals(d, fargs))
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
			}

			// The pipe is escaped because split takes a regular expression; a licence with fewer
			// than five fields throws ArrayIndexOutOfBoundsException, which the generic catch
			// turns into an invalid-licence error.
			String[] params = LicenceHelper.LC1.split("\\|");
			// A blank fifth field leaves __LICENCE_ENDS at 0, which checkLicence treats as no end
			// date; a value that is not a number throws NumberFormatException and is also reported
			// as invalid.
			if (!params[4].trim().isEmpty())
			{
				__LICENCE_ENDS = Long.parseLong(params[4]);
			}

			if (!__LICENCE_VERSION.equals(params[1]))
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, params[1]));
			}
			// The optional semicolons around the name let this pattern pass whenever the module
			// name appears anywhere in the third field.
			if (!params[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*"))
			{
				throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence();
			LicenceHelper.printLicence(params);
		}
		catch (LicenceException le)
		{
			throw le;
		}
		catch (Exception ex)
		{
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), ex);
		}
	}

  /**
   * Class, reading and writing implementation of MainRule configuration 
   */
  private class MainRuleFactoryImpl implements MainRuleFactory
  {
    /**
     * The element order is free: rules and contexts may be interleaved, and if several context
     * elements appear, the last one read replaces the earlier ones.
     */
    @SuppressWarnings("unchecked")
    @Override
    public MRuleExecutionSet read(Node xmlmainrule) throws XMLMConfigurationException
    {
      try
      {
        List<MRule> rules = new ArrayList<MRule>();
        IContextFactory ruleContxtFact = null;
    		Node currentChild = PositionalXMLReader.nextElement(xmlmainrule.getFirstChild(), false);
    		while (currentChild != null) // Je peux avoir besoin du contexte avant les rule
    		{
    			// On recherche dans le main les rules
          if (NODE_RULE.equals(currentChild.getNodeName()))
          {
  					MRule mcRule = new MRule();
  					// The rule is registered before its children are parsed, so it stays in the
  					// list even when a later child throws.
  					handleRuleEngineObject(currentChild, mcRule, false);
  					rules.add(mcRule);
    
  					// Every element child of a rule goes to handleNode, which accepts only if and
  					// then and rejects any other name with its line number.
  					Node ruleChild = PositionalXMLReader.nextElement(currentChild.getFirstChild(), false);
  					while (ruleChild != null)
  					{
  						handleNode(ruleChild, mcRule);
  						ruleChild = PositionalXMLReader.nextElement(ruleChild, true);
  					}
          }
          // On cherche un IContextFactory après défini dans le main
          else if (NODE_CONTEXT.equals(currentChild.getNodeName()))
          {
            ruleContxtFact = handleReadContext(currentChild);
          }
          else
          {
            // The line number comes from the user data stored on the node under "lineNumber", so
            // the error points at the offending element.
            throw new XMLMConfigurationException(new MessageInfo(Messages.XML_UNSUPPORTED_NODE_TYPE, currentChild
              .getNodeName()), (Integer)currentChild.getUserData("lineNumber"));
          }
  
          currentChild = PositionalXMLReader.nextElement(currentChild, true);
        }
    
        // With the attribute absent the set stops at the first validated condition; when present,
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a value such as
        // "yes" means false.
        boolean stopAtFirst = true; // Comportement de MRE
        if(PositionalXMLReader.getAttrData(xmlmainrule, "stopAtFirstValidatedCondition") != null)
        {
          stopAtFirst = Boolean.parseBoolean(PositionalXMLReader.getAttrData(xmlmainrule, "stopAtFirstValidatedCondition"));
        }
    
        MRuleExecutionSet mainRule = new MRuleExecutionSet(rules, stopAtFirst);
        // Without a context element the factory stays null on the set; when one is given, the set
        // and the factory are linked to each other.
        if (ruleContxtFact != null) // Laisser à NULL s'il n'y a pas de contexte explicite de déclaré
        {
          mainRule.setContextFactory(ruleContxtFact);
          ruleContxtFact.setExecutionSet(mainRule);
        }
        // The root element is handled only after the set has been built from its children.
        handleRuleEngineObject(xmlmainrule, mainRule, true);
        return mainRule;
      }
      catch (XMLUtilsException xmle)
      {
        // Reader errors are converted while keeping their message and source line.
        throw new XMLMConfigurationException(xmle.getMessageInfo(), xmle.getLine(), xmle);
      }
    }
    
    @Override
    public void write(Outer out, IMRuleExecutionSet mainHandlerRule) throws XMLMConfigurationException,
        IOException
    {
      // Delegates to the typed overload after casting to MRuleExecutionSet.
      write(out, (MRuleExecutionSet)mainHandlerRule);
    }
    
    /**
     * Ecriture d'une configuration simple XML issue d'un MainHandlerRule
     * @param out -
     * @param mainRule -
     * @throws XMLMConfigurationException si un objet mRules ne peut pas être écrit
     * @throws IOException si la sortie est défaillante  
     */
    public void write(Outer out, MRuleExecutionSet mainRule) throws XMLMConfigurationException,
        IOException
    { 
      // Main
      try
      {
        startOpenNode(out, "rules");
        writeAttribute(out, "name", mainRule.getName());
        writeAttribute(out, "stopAtFirstValidatedCondition", Boolean.toString(mainRule.isStopAtFirstValidatedCondition()));
        finishOpenNode(out);
              
        // The context element is written before the rules; reading accepts it in any position.
        handleWriteContext(mainRule, out);
        // Structure des rule
        for (IExecutable rule: mainRule.getRules())
        {
          MRule mcRule = (MRule)rule;
          openNode(out, NODE_RULE);
          // The if block is written only when a condition exists, and the then block only when the
          // action list is non-null and non-empty.
          if(mcRule.getCondition() != null)
          {
            openNode(out, NODE_IF);
            writeCondition(out, (MConditionSet)mcRule.getCondition());
            closeNode(out, NODE_IF);
          }
          if(mcRule.getThens() != null && !mcRule.getThens().isEmpty())
          {
            openNode(out, NODE_THEN);
            writeAction(out, (List)mcRule.getThens());
            closeNode(out, NODE_THEN);
          }          
          closeNode(out, NODE_RULE);
        }
        closeNode(out, "rules");
      }
      catch(ClassCastException cce)
      {
        // Any failed cast to the concrete classes this layout supports is reported as an
        // incompatible configuration.
        throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.XML_SF_INCOMPATIBLE), cce);
      }
    }
    
    /**
     * @param destination -
     * @param condSet - ConditionSet d'un Rule
     * @throws XMLMConfigurationException 
     * @throws IOException -
     */
    private void writeCondition(Outer destination, MConditionSet condSet) throws IOException,
      XMLMConfigurationException
    {
      // Each condition becomes an element named after its source property, with the reference
      // value as text and an optional type attribute holding the class name.
      for(ICondition cond : condSet.getConditions())
      {
        MEvaluationCondition mCond = (MEvaluationCondition)cond;
        String nodeName = ((MPropertyAccessor)mCond.getSource()).getProperty();
        Object nodeValue = mCond.getReference() == null ? null : ((MValueAccessor)mCond.getReference()).getValue();
        Map<String, String> attr = new HashMap<String, String>();
        
        if(mCond.getReference() != null && ((MValueAccessor)mCond.getReference()).getType() != null)
        {
          attr.put("type", ((MValueAccessor)mCond.getReference()).getType().getName());
        }
        
        // Impliquant des collections
        if (impliesCollection(mCond.getOperator()))
        {
          @SuppressWarnings("unchecked")
				Collection<Object> collec = (Collection<Object>)nodeValue;
          
          // IN is left out because reading turns repeated EQ elements on one property into IN; EQ
          // is left out for scalars because reading assumes EQ when no operator is given.
          if(!"IN".equals(mCond.getOperator().getImplementationId()))
          {
            attr.put("operator", mCond.getOperator().getImplementationId());
          }
          for(Object val : collec)
          {
            String sVal = ConvertUtils.getDefaultInstance().toString(val);
            writeNode(destination, nodeName, sVal, attr);
          }          
        }
        else
        {
          String sVal = ConvertUtils.getDefaultInstance().toString(nodeValue);
          if(!"EQ".equals(mCond.getOperator().getImplementationId()))
          {
            attr.put("operator", mCond.getOperator().getImplementationId());
          }
          writeNode(destination, nodeName, sVal, attr);
        }        
      }
    }
    
    /**
     * @param destination -
     * @param actionSet - ActionSet d'un Rule
     * @throws XMLMConfigurationException -
     * @throws IOException -
     */
    private void writeAction(Outer destination, List<IAction> actionSet) throws IOException,
        XMLMConfigurationException
    {
      // Each action is written as an element named after its target property, with the source
      // value as text and a type attribute only when the value accessor has a type.
      for (IAction action : actionSet)
      {
        MActionSet mAction = (MActionSet)action;
        MValueAccessor valueAccess = (MValueAccessor)mAction.getSource();
        String sValue = ConvertUtils.getDefaultInstance().toString(valueAccess.getValue());
        MPropertyAccessor target = (MPropertyAccessor)mAction.getTarget();
        if (valueAccess.getType() != null)
        {
          writeNode(destination, target.getProperty(), sValue, "type", valueAccess.getType().getName());
        }
        else
        {
          writeNode(destination, target.getProperty(), sValue);
        }
      }
    }

    /**
     * Handler de noeuds de configuration d'une rule
     * @param node -
     * @param currentRule -
     * @throws XMLMConfigurationException -
     */
    private void handleNode(Node node, MRule currentRule)
      throws XMLMConfigurationException
    {
      String nodeName = node.getNodeName();
      if (NODE_IF.equals(nodeName))
      {
        handleIf(node, currentRule);
        return;
      }
      else if (NODE_THEN.equals(nodeName))
      {
        handleThen(node, currentRule);
        return;
      }
      
      throw new XMLMConfigurationException(
          new MessageInfo(Messages.XML_UNSUPPORTED_NODE_TYPE, nodeName),
          (Integer)node.getUserData("lineNumber"));
    }

    /**
     * Handle noeud context
     * @param out -
     * @param execSet -
     * @throws IOException -
     */
    private void handleWriteContext(MRuleExecutionSet execSet, Outer out)
        throws IOException
    {
      // Only the INOUTCONTEXT and CONTEXT implementation ids produce a context element; a factory
      // with any other id is not written.
      if (execSet.getContextFactory() != null)
      {
        if ("INOUTCONTEXT".equals(execSet.getContextFactory().getImplementationId()))
        {
          startOpenNode(out,NODE_CONTEXT);
          writeAttribute(out, "id", "INOUTCONTEXT");
          writeAttribute(out,"classIn", ((MInOutContextFactory)execSet.getContextFactory()).getClassIn());
          writeAttribute(out,"classOut", ((MInOutContextFactory)execSet.getContextFactory()).getClassOut());
          finishCloseNode(out);
        }
        if ("CONTEXT".equals(execSet.getContextFactory().getImplementationId()))
        {
          startOpenNode(out,NODE_CONTEXT);
          writeAttribute(out, "id", "CONTEXT");
          writeAttribute(out,"classIn", ((MContextFactory)execSet.getContextFactory()).getClassIn());
          finishCloseNode(out);
        }
      }
    }    

    /**
     * Gestion balise context
     * @param ctxtnode -
     * @return -
     */
    private IContextFactory handleReadContext(Node ctxtnode)
    {
      // The id selects the factory class; an unknown id yields null, which read treats the same as
      // having no context declared.
      AbstractContextFactory mRuleContext = null;
      NamedNodeMap atts = ctxtnode.getAttributes();
      if (atts != null)
      {
        String classIn = atts.getNamedItem("classIn").getNodeValue();
        String contextTypeId = atts.getNamedItem("id").getNodeValue();
        if ("INOUTCONTEXT".equals(contextTypeId))
        {
          String classOut = atts.getNamedItem("classOut").getNodeValue();
          mRuleContext = new MInOutContextFactory();
          ((MInOutContextFactory)mRuleContext).setClassIn(classIn);
          ((MInOutContextFactory)mRuleContext).setClassOut(classOut);
          SimpleXMLFactory.this.updateDebugInfos(ctxtnode, mRuleContext);
        }
        else if ("CONTEXT".equals(contextTypeId))
        {
          mRuleContext = new MContextFactory();
          ((MContextFactory)mRuleContext).setClassIn(classIn);
          SimpleXMLFactory.this.updateDebugInfos(ctxtnode, mRuleContext);
        }
      }
      return mRuleContext;
    }

    /**
     * Gestion balise IF
     * @param ifnode -
     * @param currentRule -
     * @throws XMLMConfigurationException -
     */
    private void handleIf(Node ifnode, MRule currentRule) throws XMLMConfigurationException
    {
      // A second if block in the same rule is rejected, reported at the line of the second block.
      if (currentRule.getCondition() != null)
      {
        throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.XML_MULTIPLE_SUBNODES, NODE_IF, NODE_RULE),
            (Integer)ifnode.getUserData("lineNumber"));
      }
      
      MConditionSet condition = new MConditionSet();
      handleRuleEngineObject(ifnode, condition, false);
      try
      {
        // All conditions of one if block are combined with the AND logical operator.
        condition.setOperator(MAddonsUtils.getLogicalOperator("AND"));
      }
      catch (UtilsException e)
      {
        throw new XMLMConfigurationException(e, (Integer)ifnode.getUserData("lineNumber"));
      }
      // The list is attached before the children are parsed, because the merge loop below searches
      // the conditions already added to it.
      condition.setConditions(new ArrayList<ICondition>());
      currentRule.setCondition(condition);

      try
      {
        Node condchild = PositionalXMLReader.nextElement(ifnode.getFirstChild(), false);
        while (condchild != null)
        {
          MEvaluationCondition mCond = null;
          String nodeName = condchild.getNodeName();
          HashSet<Object> values = null;

          // When the element names no operator, EQ is used.
          IEvaluationOperator op = getEvaluationOperator(condchild);

          // Merging is tried only for EQ or collection operators; a match needs the same property
          // and either both operators in {IN, EQ} or equal operators, and the search stops at the
          // first match.
          if ("EQ".equals(op.getImplementationId()) || impliesCollection(op))
          {
            for (ICondition condi : condition.getConditions())
            {
              MEvaluationCondition myMCond = (MEvaluationCondition)condi;
              String myNodeName = ((MPropertyAccessor)myMCond.getSource()).getProperty();
              if (myNodeName.equals(nodeName))
              {
                IEvaluationOperator cop = myMCond.getOperator();
                if ((("IN".equals(cop.getImplementationId()) || "EQ".equals(cop.getImplementationId()))
                    && ("IN".equals(op.getImplementationId()) || "EQ".equals(op.getImplementationId()))) || cop.equals(op))
                {
                  mCond = myMCond;
                  // Example: <age>1</age> then <age>2</age>; the first creates an EQ condition
                  // with reference "1", the second finds it, switches it to IN, seeds the set with
                  // "1" and adds "2" below, giving {"1","2"}.
                  if ("EQ".equals(cop.getImplementationId()))
                  {
                    try
                    {
                      mCond.setOperator(MAddonsUtils.getEvaluationOperator("IN"));
                    }
                    catch (UtilsException e)
                    {
                      throw new XMLMConfigurationException(e, (Integer)condchild.getUserData("lineNumber"));
                    }
                    values = new HashSet<Object>();
                    values.add(((MValueAccessor)mCond.getReference()).getValue());
                  }
                  else
                  {
                    // ATTENTION ICI TEST PASSE DANS CASTCLASSEXCEPTION SINON
                    @SuppressWarnings("unchecked")
                    HashSet<Object> valueIn = (HashSet<Object>)((MValueAccessor)mCond.getReference()).getValue();
                    values = valueIn;
                  }
                  break;
                }
              }
            }
          }
          // A new collection condition starts with an empty HashSet reference, so its text and any
          // later merged text are added to that same set.
          if (mCond == null)
          {
            mCond = new MEvaluationCondition();
            handleRuleEngineObject(condchild, mCond, false);
            condition.getConditions().add(mCond);
            if (impliesCollection(op))
            {
              values = new HashSet<Object>();
              mCond.setReference(new MValueAccessor(values, getType(condchild)));
            }
            mCond.setOperator(op);
            mCond.setSource(new MPropertyAccessor(nodeName));
          }
          else
          {
            // On a merge only the debug information is refreshed from the newer element; the type
            // of the first element's value accessor is kept.
            SimpleXMLFactory.this.updateDebugInfos(condchild, mCond);
          }
          // A separator attribute splits the element text into several values using
          // StringUtils.stringToSetBySeparator.
          String attrData = PositionalXMLReader.getAttrData(condchild, "separator", false);
          // For a scalar condition the reference is the split set or the raw text; operators whose
          // expected reference type is void get no reference, so an empty tag is allowed for them.
          if (values == null)
          {
            if (!StringUtils.isEmpty(attrData))
            {
              mCond.setReference(new MValueAccessor(StringUtils.stringToSetBySeparator(condchild.getTextContent(), attrData), getType(condchild)));
            }
            else if (!void.class.equals(op.getReferenceExpectedType(null, null)))
            {
              // Support tag vide sans affectation (cas où l'opérateur ne nécessite pas de paramètre)
              mCond.setReference(new MValueAccessor(condchild.getTextContent(), getType(condchild)));
            }
          }
          else
          {
            // For a collection condition the split parts or the raw text are added to the shared
            // set, which is then stored back as the reference value.
            if (!StringUtils.isEmpty(attrData))
            {
              values.addAll(StringUtils.stringToSetBySeparator(condchild.getTextContent(), attrData));
            }
            else
            {
              values.add(condchild.getTextContent());
            }
            ((MValueAccessor)mCond.getReference()).setValue(values);
          }
          condchild = PositionalXMLReader.nextElement(condchild, true);
        }
      }
      catch (XMLUtilsException xmle)
      {
        throw new XMLMConfigurationException(xmle.getMessageInfo(), xmle.getLine(), xmle);
      }
    }

    /**
     * Resolves the operator named on the element and falls back to EQ when the enclosing factory's
     * lookup returns null.
     */
    private IEvaluationOperator getEvaluationOperator(Node condchild) throws XMLMConfigurationException
    {
      IEvaluationOperator op = SimpleXMLFactory.this.getEvaluationOperator(condchild, false);
      if (op == null)
      {
        try
        {
          op = MAddonsUtils.getEvaluationOperator("EQ");
        }
        catch (UtilsException e)
        {
          throw new XMLMConfigurationException(e, (Integer)condchild.getUserData("lineNumber"));
        }
      }
      return op;
    }

    /**
     * @param thennode -
     * @param currentRule -
     * @throws XMLMConfigurationException -
     */
    private void handleThen(Node thennode, MRule currentRule) throws XMLMConfigurationException
    {
      // A second then block in the same rule is rejected, reported at the line of the second
      // block.
      if (currentRule.getThens() != null)
      {
        throw new XMLMConfigurationException(new MessageInfo(MRulesMessages.XML_MULTIPLE_SUBNODES, NODE_THEN, NODE_RULE),
            (Integer)thennode.getUserData("lineNumber"));
      }
      
      List<IAction> thenActions = new ArrayList<IAction>();
      // The list is attached to the rule before parsing, so a rule whose then block is empty still
      // gets a non-null, empty action list.
      currentRule.setThens(thenActions);
      
      try
      {
        Node thenchild = PositionalXMLReader.nextElement(thennode.getFirstChild(), false);
        while (thenchild != null)
        {
          MActionSet mAction = new MActionSet();
          handleRuleEngineObject(thenchild, mAction, false);
          thenActions.add(mAction);
  
          // Each child assigns its text content to the property named by the element; the value
          // stays a string, and the optional type class is stored alongside it.
          mAction.setTarget(new MPropertyAccessor(thenchild.getNodeName()));
          mAction.setSource(new MValueAccessor(thenchild.getTextContent(), getType(thenchild)));
          thenchild = PositionalXMLReader.nextElement(thenchild, true);
        }
      }
      catch (XMLUtilsException xmle)
      {
        throw new XMLMConfigurationException(xmle.getMessageInfo(), xmle.getLine(), xmle);
      }
    }

    /**
     * Extrait les données d'une class depuis la propriete type d'un noeud de condition ou de then
     * @param donode -
     * @return la classe donnée en attribut du noeud
     * @throws XMLMConfigurationException -
     */
    private Class<?> getType(Node donode) throws XMLMConfigurationException
    {
      // A missing type attribute gives null; a class name that cannot be resolved is reported as a
      // configuration error without a line number.
      Node namedItem;
      NamedNodeMap atts;
      String sclass = null;
      if ((atts = donode.getAttributes()) != null && (namedItem = atts.getNamedItem("type")) != null)
      {
        sclass = namedItem.getNodeValue();
      }
      try
      {
        return sclass == null ? null : MBeanUtils.forName(sclass, true);
      }
      catch (UtilsException e)
      {
        throw new XMLMConfigurationException(e);
      }
    }

  }

	/**
	 * Control of the licence.
	 */
	private static void checkLicence()
	{
		// The end date is compared with System.currentTimeMillis, so it is read as epoch
		// milliseconds; a value of 0 or below never expires, and any positive value fails once the
		// current time passes it.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS)
		{
			throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
		}
	}	

  /**
   * Teste si un ope s'applique sur une liste
   * @param operatorImpl -
   * @return -
   */
  private static boolean impliesCollection(IEvaluationOperator operatorImpl)
  {
    // True when the operator's expected reference type, queried with null arguments, is Collection
    // or a subtype; a null expected type gives false, so such an operator is treated as scalar.
    return (operatorImpl.getReferenceExpectedType(null, null) != null && Collection.class.isAssignableFrom(operatorImpl
      .getReferenceExpectedType(null, null)));
  }
}
