// Stand-in for the JSR-94 API (javax.rules), which no registry serves: only what the engine uses.
package javax.rules.admin;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

/** Builds rule execution sets from local sources. */
public interface LocalRuleExecutionSetProvider {
  RuleExecutionSet createRuleExecutionSet(InputStream in, Map properties) throws RuleExecutionSetCreateException, IOException;

  RuleExecutionSet createRuleExecutionSet(Reader in, Map properties) throws RuleExecutionSetCreateException, IOException;

  RuleExecutionSet createRuleExecutionSet(Object ast, Map properties) throws RuleExecutionSetCreateException;
}
