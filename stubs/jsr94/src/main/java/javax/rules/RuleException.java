// Stand-in for the JSR-94 API (javax.rules), which no registry serves: only what the engine uses.
package javax.rules;

public class RuleException extends Exception {
  private static final long serialVersionUID = 1L;

  public RuleException(String message) {
    super(message);
  }

  public RuleException(String message, Throwable cause) {
    super(message, cause);
  }
}
