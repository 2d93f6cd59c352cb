// Stand-in for the JSR-94 API (javax.rules), which no registry serves: only what the engine uses.
package javax.rules;

public class RuleSessionTypeUnsupportedException extends RuleException {
  private static final long serialVersionUID = 1L;

  public RuleSessionTypeUnsupportedException(String message, Throwable cause) {
    super(message, cause);
  }
}
