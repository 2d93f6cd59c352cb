package com.dalnevan.mrules.exception;

import com.dalnevan.mrules.base.IMRulesObject;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.UtilsException;

import javax.rules.ConfigurationException;

/**
 * This exception covers some validation error at compilation time of the set of rules.
 *
 */
public class MRuleValidationException extends ConfigurationException implements IMRulesException {
	private static final long serialVersionUID = -3563669891934821581L;


	/**
	 * Holds the message info, computed message, cause and rule object name and debug info. The
	 * sub-object constructors take it from the wrapped exception instead of building a new one.
	 */
	private final MRulesExceptionInfoBlock infoBlock;
  
  /**
   * Create a MRuleValidationException from a UtilsException and copy its {@link MessageInfo}.
   * 
   * @param src
   */
  public MRuleValidationException(UtilsException src)
  {
    this(src.getMessageInfo(), src);
  }
  
  /**
   * Create a MRuleValidationException from a UtilsException and copy its {@link MessageInfo} and the debug info of the mrule object.
   * 
   * @param src
   * @param o
   */
  public MRuleValidationException(UtilsException src, IMRulesObject o)
  {
    this(src.getMessageInfo(), o, src);
  }

  /**
   * Create a MRuleValidationException from another MRuleValidationException issued by a sub-object.
   * 
   * @param src
   */
  public MRuleValidationException(IMRulesException src)
  {
    // Message and info block come from the source unchanged, so a nested validation error keeps
    // its original text and rule object. The cause is looked up through
    // IMRulesException.Utils.getCause for this class.
    super(src.getMessage(), (Exception) (IMRulesException.Utils.getCause(src, MRuleValidationException.class)));
    infoBlock = src.getInfoBlock();
  }

  /**
   * Create a MRuleValidationException from another MRuleValidationException issued by a sub-object and add the debug info of the object.
   * @param src
   * @param o
   */
  public MRuleValidationException(IMRulesException src, IMRulesObject o)
  {
    super(src.getMessage(), (Exception) (IMRulesException.Utils.getCause(src, MRuleValidationException.class)));
    // The cloned block keeps the source's message info and cause but takes o's name and debug info
    // and a recomputed message. The source exception's own block is left as it was.
    infoBlock = src.getInfoBlock().clone(o);
  }
  
  /**
   * Create a MRuleValidationException.
   * 
   * @param messageCode
   */
  public MRuleValidationException(MessageInfo messageCode)
  {
    this(messageCode, (IMRulesObject)null, null);
  }
  
  /**
   * Create a MRuleValidationException.
   * 
   * @param messageCode
   * @param cause
   */
  public MRuleValidationException(MessageInfo messageCode, Exception cause)
  {
    this(messageCode, (IMRulesObject)null, cause);
  }
  
  /**
   * Create a MRuleValidationException.
   * 
   * @param messageCode
   * @param o
   */
  public MRuleValidationException(MessageInfo messageCode, IMRulesObject o)
  {
    this(messageCode, o, null);
  }

  /**
   * Create a MRuleValidationException.
   * 
   * @param messageCode
   * @param o
   * @param cause
   */
  public MRuleValidationException(MessageInfo messageCode, IMRulesObject o, Exception cause)
  {
    // The exception message and the info block are computed from the same three inputs, so
    // getMessage() and getInfoBlock().getMessage() agree.
    super(MRulesExceptionInfoBlock.computeMessage(messageCode, o, cause), cause);
    infoBlock = new MRulesExceptionInfoBlock(messageCode, o, cause);
  }


  /**
   * {@inheritDoc}
   */
  public MRulesExceptionInfoBlock getInfoBlock()
  {
    return infoBlock;
  }
}
