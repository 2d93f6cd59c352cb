// Stand-in for the JSR-94 API (javax.rules), which no registry serves: only what the engine uses.
package javax.rules.admin;

public class RuleExecutionSetCreateException extends javax.rules.RuleException {
  private static final long serialVersionUID = 1L;

  public RuleExecutionSetCreateException(String message, Throwable cause) {
    super(message, cause);
  }
}
