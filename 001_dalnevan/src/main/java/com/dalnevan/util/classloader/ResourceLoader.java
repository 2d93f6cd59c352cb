package com.dalnevan.util.classloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

/**
 * Pratique pour résoudre des ressources.
 * 
 */
public final class ResourceLoader {

  /**
   * Constructeur privé afin de bloquer l'instanciation de cet utilitaire.
   */
  private ResourceLoader() {
  }

  /**
   * Charge une classe.
   * 
   * @param className
   *          Nom de la classe
   * @return Classe
   * @throws ClassNotFoundException
   *           <ul>
   *           <li>Si la classe est introuvable.</li>
   *           <li>Si la classe est une interface.</li>
   *           <li>Si la classe est appelée à partir d'un programme non signé lorsqu'un gestionnaire de sécurité exist et qu'il a <i>checkPackageAccess</i> refusé l'accès au package de
   *           cette classe</li>
   *           </ul>
   */
  public static Class<?> loadClass(String className) throws ClassNotFoundException {
    // The class is initialized, so its static initializers run here and any error they raise comes
    // out of this call.
    return Class.forName(className, true, ClassLoaderResolver.getClassLoader());
  }

  /**
   * Charge une classe.
   * 
   * @param className
   *          Nom de la classe
   * @param initBln
   *          Initialise la classe
   * @return Classe
   * @throws ClassNotFoundException
   *           Voir {@link ResourceLoader#loadClass(String)}
   */
  public static Class<?> loadClass(String className, boolean initBln) throws ClassNotFoundException {
    // With initBln false, static initialization waits until the class is first used.
    return Class.forName(className, initBln, ClassLoaderResolver.getClassLoader());
  }

  /**
   * Retourne une ressource.
   * 
   * @param resourceName
   *          Nom de la ressource
   * @return <i>URL</i> de la ressource.
   */
  public static URL getResource(String resourceName) {
    ClassLoader classLoader;

    // When the resolver gives no loader, lookup falls back to the system class loader.
    if ((classLoader = ClassLoaderResolver.getClassLoader()) != null) {
      return classLoader.getResource(resourceName);
    } else {
      return ClassLoader.getSystemResource(resourceName);
    }
  }

  /**
   * Retourne un flux d'entrée pour une ressource.
   * 
   * @param resourceName
   *          Nom de la ressource
   * @return Flux d'entrée
   */
  public static InputStream getResourceAsStream(String resourceName) {
    ClassLoader classLoader;

    if ((classLoader = ClassLoaderResolver.getClassLoader()) != null) {
      // Returns null when the resource is not found; the caller must close the stream.
      return classLoader.getResourceAsStream(resourceName);
    } else {
      return ClassLoader.getSystemResourceAsStream(resourceName);
    }
  }

  /**
   * Retourne plusieurs ressources.
   * 
   * @param resourceName Nom de la ressource
   * @return Liste des ressources
   * @throws IOException Notification d'échec
   */
  public static Enumeration<URL> getResources(String resourceName) throws IOException {
    ClassLoader classLoader;

    // Finds every matching resource on the loader's path; the enumeration is empty, not null, when
    // none match.
    if ((classLoader = ClassLoaderResolver.getClassLoader()) != null) {
      return classLoader.getResources(resourceName);
    } else {
      return ClassLoader.getSystemResources(resourceName);
    }
  }
}
