package com.dalnevan.mrules.factory;

import com.dalnevan.mrules.addon.ICacheActivationResolver;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.set.IMRuleExecutionSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

public interface IRuleExecutionSetFactory {

  /**
   * Returns the compilation context
   * 
   * @return the compilation context
   */
  ICompilationContext getCompilationContext();
  
  /**
   * Sets the compilation context.
   * 
   * @param compilationContext
   */
  void setCompilationContext(ICompilationContext compilationContext);
  
  /**
   * Returns the compilation level defined for this factory
   * 
   * @return the compilation level
   */
  CompilationLevel getCompilationLevel();
  
  /**
   * Sets the compilation level for this factory. If the compilation
   * context is set then the compilation level of the context is used 
   * instead of the one defined here.
   * 
   * @param compilationLevel the compilation level
   */
  void setCompilationLevel(CompilationLevel compilationLevel);

  /**
   * Returns true if the rule execution sets created
   * by this factory should be compiled using the 
   * compilation level defined in this factory and
   * not in the factory of the rule execution set.   
   * 
   * @return true or false
   */
  boolean isForceCompilationLevel();
  
  /**
   * Sets if the rule execution sets created by this
   * factory should be compiled using the compilation
   * level defined in this factory and not 
   * in the factory of the rule execution set.
   * 
   * @param forceCompilationLevel true or false
   */
  void setForceCompilationLevel(boolean forceCompilationLevel);
  
  /**
   * Returns the cache activation resolver
   * 
   * @return an instance of ICacheActivationResolver
   */  
  ICacheActivationResolver getCacheActivationResolver();
  
  /**
   * Sets the cache activation resolver
   * 
   * @param cacheResolver an instance of ICacheActivationResolver
   */
  void setCacheActivationResolver(ICacheActivationResolver cacheResolver);
  
  /**
   * Returns if this factory enables optimization.
   * The default value is true.
   * 
   * @return if enabled or not
   */
  boolean isOptimizationEnabled();
  
  /**
   * Sets if optimizations should be enabled.
   * The default value is true.
   * 
   * @param optimizationEnabled
   */
  void setOptimizationEnabled(boolean optimizationEnabled);
  
  /**
   * Reads the rule execution set.
   * 
   * @param is the stream containing the rule execution set
   * @return the {@link IMRuleExecutionSet} 
   * @throws MConfigurationException
   */
  IMRuleExecutionSet read(InputStream is) throws MConfigurationException;
  
  /**
   * Reads the rule execution set.
   * 
   * @param r the reader for the stream containing the rule execution set
   * @return the {@link IMRuleExecutionSet} 
   * @throws MConfigurationException
   */
  IMRuleExecutionSet read(Reader r) throws MConfigurationException;

  /**
   * Parses the Ast of the rule execution set.
   * 
   * @param ruleExecutionSetAst the Ast to parse 
   * @return the {@link IMRuleExecutionSet} 
   * @throws MConfigurationException
   */
  IMRuleExecutionSet read(Object ruleExecutionSetAst) throws MConfigurationException;

  /**
   * Parses the Ast of the rule execution set.
   * 
   * @param ruleExecutionSetAst the Ast to parse 
   * @return the {@link IMRuleExecutionSet}
   * @throws MConfigurationException
   */
  IMRuleExecutionSet read(Serializable ruleExecutionSetAst) throws MConfigurationException;
  
  /**
   * Writes the rule execution set.
   * 
   * @param out the writer
   * @param ruleExecutionSet the rule execution set
   * @throws MConfigurationException
   * @throws IOException 
   */
  void write(Writer out, IMRuleExecutionSet ruleExecutionSet) 
      throws MConfigurationException, IOException;
  
  /**
   * Writes the rule execution set.
   * 
   * @param out the output stream
   * @param ruleExecutionSet the rule execution set
   * @throws MConfigurationException
   * @throws IOException 
   */
  void write(OutputStream out, IMRuleExecutionSet ruleExecutionSet) 
      throws MConfigurationException, IOException;
  
  /**
   * Writes the rule execution set with the given encoding.
   * 
   * @param out the output stream
   * @param ruleExecutionSet the rule execution set
   * @param encoding the charset
   * @throws MConfigurationException
   * @throws IOException 
   */
  void write(OutputStream out, IMRuleExecutionSet ruleExecutionSet, String encoding) 
      throws MConfigurationException, IOException;
  
}
