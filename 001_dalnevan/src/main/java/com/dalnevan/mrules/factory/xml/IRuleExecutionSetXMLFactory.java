package com.dalnevan.mrules.factory.xml;

import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.factory.IRuleExecutionSetFactory;
import com.dalnevan.mrules.set.IMRuleExecutionSet;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Basic interface for a xml factory.<br>
 * The intrest is the generic way to create an {@link IMRuleExecutionSet}.<br>
 * It gives the capabilility to read a formated <code>XML</code> file and to make an {@link IMRuleExecutionSet}.
 */

public interface IRuleExecutionSetXMLFactory extends IRuleExecutionSetFactory {

  /**
   * Builds an {@link IMRuleExecutionSet} from an xml reader.<br>
   * That method makes use of the <code>DOM</code>.
   *
   * @param reader to read a file from
   * @return a new {@link IMRuleExecutionSet}
   * @throws MConfigurationException if any error occurs
   */
  IMRuleExecutionSet read( InputSource reader ) throws MConfigurationException;

  /**
   * Builds an {@link IMRuleExecutionSet} from a <code>DOM</code> Node.
   *
   * @param node the DOM node to read from
   * @return a new {@link IMRuleExecutionSet}
   * @throws MConfigurationException if any error occurs
   */
  IMRuleExecutionSet read( Node node ) throws MConfigurationException;
}
