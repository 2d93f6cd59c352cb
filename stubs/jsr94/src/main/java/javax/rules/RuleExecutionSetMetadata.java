// Stand-in for the JSR-94 API (javax.rules), which no registry serves: only what the engine uses.
package javax.rules;

/** What a session tells of the rule execution set it runs. */
public interface RuleExecutionSetMetadata {
}
