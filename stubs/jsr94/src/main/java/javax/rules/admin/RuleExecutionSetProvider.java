// Stand-in for the JSR-94 API (javax.rules), which no registry serves: only what the engine uses.
package javax.rules.admin;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;

import org.w3c.dom.Element;

/** Builds rule execution sets from a DOM element, a serializable form or a URI. */
public interface RuleExecutionSetProvider {
  RuleExecutionSet createRuleExecutionSet(Element element, Map properties) throws RuleExecutionSetCreateException, RemoteException;

  RuleExecutionSet createRuleExecutionSet(Serializable ast, Map properties) throws RuleExecutionSetCreateException, RemoteException;

  RuleExecutionSet createRuleExecutionSet(String uri, Map properties) throws RuleExecutionSetCreateException, IOException;
}
