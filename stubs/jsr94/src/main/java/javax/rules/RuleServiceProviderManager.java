// Stand-in for the JSR-94 API (javax.rules), which no registry serves: only what the engine uses.
package javax.rules;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of rule engines by URI. A provider class is registered, usually from its own static
 * block, and the provider returned for that URI is one instance of it, made on first request.
 */
public class RuleServiceProviderManager {
  private static final Map<String, Class<?>> CLASSES = new HashMap<>();
  private static final Map<String, RuleServiceProvider> PROVIDERS = new HashMap<>();

  private RuleServiceProviderManager() {
  }

  public static synchronized void registerRuleServiceProvider(String uri, Class<?> providerClass) throws ConfigurationException {
    if (uri == null || providerClass == null || !RuleServiceProvider.class.isAssignableFrom(providerClass)) {
      throw new ConfigurationException("Not a rule service provider for " + uri + ": " + providerClass);
    }
    CLASSES.put(uri, providerClass);
    PROVIDERS.remove(uri);
  }

  public static synchronized RuleServiceProvider getRuleServiceProvider(String uri) throws ConfigurationException {
    RuleServiceProvider provider = PROVIDERS.get(uri);
    if (provider == null) {
      final Class<?> providerClass = CLASSES.get(uri);
      if (providerClass == null) {
        throw new ConfigurationException("No rule service provider registered for " + uri);
      }
      try {
        provider = (RuleServiceProvider) providerClass.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new ConfigurationException("Can't instantiate " + providerClass.getName(), e);
      }
      PROVIDERS.put(uri, provider);
    }
    return provider;
  }
}
