package com.dalnevan.util.classloader;

/**
 * Classe par défaut pour déterminer quel {@link ClassLoader} sera utilisé.
 */
public class DefaultClassLoadStrategy implements IClassLoadStrategy {

  @Override
  public ClassLoader getClassLoader(Class<?> callerClass) {
    if (callerClass == null) {
      throw new IllegalArgumentException("null input: callerClass");
    }

    ClassLoader callerLoader = callerClass.getClassLoader();
    ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

    ClassLoader finalLoader;
    // A null context loader counts as an ancestor, so the caller's loader is kept; the caller's
    // loader also wins when the context loader is one of its parents.
    if (isAncestorLoader(contextLoader, callerLoader)) {
      finalLoader = callerLoader;
    } else {
      // Résultat ignoré : le loader du contexte est retenu dans tous les cas.
      isAncestorLoader(callerLoader, contextLoader);
      finalLoader = contextLoader;
    }

    ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
    // A null loader, or one the system loader descends from, is replaced by the system loader, so
    // a loader never ranks above the system one.
    if (isAncestorLoader(finalLoader, systemLoader)) {
      finalLoader = systemLoader;
    }

    return finalLoader;
  }

  /**
   * Indique si un {@link ClassLoader} est une ancêtre d'un autre.
   * 
   * @param ancestor Nouveau {@link ClassLoader}.
   * @param descendant  Ancien {@link ClassLoader}.
   * @return <i>true</i> si l'ancien est dérivé du nouveau.
   */
  private static boolean isAncestorLoader(ClassLoader ancestor, ClassLoader descendant) {
    if (ancestor == descendant) {
      return true;
    } else if (descendant == null) {
      return false;
    } else if (ancestor == null) {
      return true;
    } else {
      while (descendant != null) {
        if (descendant == ancestor) {
          return true;
        }

        descendant = descendant.getParent();
      }

      return false;
    }
  }
}
