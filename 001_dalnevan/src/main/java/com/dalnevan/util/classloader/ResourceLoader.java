package com.dalnevan.util.classloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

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
  /**
   * Liste les noms des ressources visibles sous un chemin, dans les répertoires et les jars du
   * class path.
   * 
   * @param rootPath Chemin de départ, "" pour la racine
   * @param regexp Expression que le nom complet doit vérifier
   * @param recursive Si les sous-répertoires sont parcourus
   * @return Noms relatifs à la racine, par exemple "a/b/C.class"
   * @throws IOException Notification d'échec
   */
  public static Collection<String> getMatchingResourceNames(String rootPath, String regexp, boolean recursive) throws IOException {
    final Set<String> result = new TreeSet<String>();
    final Enumeration<URL> roots = getResources(rootPath);
    while (roots.hasMoreElements()) {
      final URL root = roots.nextElement();
      if ("file".equals(root.getProtocol())) {
        try {
          final Path base = Paths.get(root.toURI());
          addMatching(result, base, base, rootPath, regexp, recursive);
        } catch (URISyntaxException e) {
          throw new IOException(e);
        }
      }
    }
    // The jars of the class path have no entry for the root itself, so they are listed apart.
    for (final String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      if (entry.endsWith(".jar") && new File(entry).isFile()) {
        result.addAll(getAllJarResourceNames(rootPath, regexp, recursive, entry));
      }
    }
    return result;
  }

  /**
   * Liste les noms des entrées d'un jar sous un chemin.
   * 
   * @param rootPath Chemin de départ dans le jar, "" pour la racine
   * @param regexp Expression que le nom complet doit vérifier
   * @param recursive Si les sous-répertoires sont parcourus
   * @param jarPath Chemin du jar
   * @return Noms des entrées, par exemple "java/lang/Object.class"
   * @throws IOException Notification d'échec
   */
  public static Collection<String> getAllJarResourceNames(String rootPath, String regexp, boolean recursive, String jarPath) throws IOException {
    final List<String> result = new ArrayList<String>();
    final String prefix = rootPath.isEmpty() || rootPath.endsWith("/") ? rootPath : rootPath + '/';
    try (JarFile jar = new JarFile(jarPath)) {
      final Enumeration<JarEntry> entries = jar.entries();
      while (entries.hasMoreElements()) {
        final String name = entries.nextElement().getName();
        if (name.startsWith(prefix) && !name.endsWith("/") && (recursive || name.indexOf('/', prefix.length()) < 0)
            && name.matches(regexp)) {
          result.add(name);
        }
      }
    }
    return result;
  }

  /**
   * Liste les noms des ressources de modules de l'image d'exécution (jrt).
   * 
   * @param regexp Expression que le nom complet doit vérifier
   * @param recursive Si les sous-répertoires sont parcourus
   * @param rootPath Répertoire des modules dans l'image, "modules"
   * @param modules Noms des modules
   * @return Noms relatifs au module, par exemple "java/lang/Object.class"
   * @throws IOException Notification d'échec
   */
  public static Collection<String> getAllJrtResourceNames(String regexp, boolean recursive, String rootPath, String[] modules) throws IOException {
    final Set<String> result = new TreeSet<String>();
    final FileSystem jrt = FileSystems.getFileSystem(URI.create("jrt:/"));
    for (final String module : modules) {
      final Path base = jrt.getPath(rootPath, module);
      addMatching(result, base, base, "", regexp, recursive);
    }
    return result;
  }

  private static void addMatching(Set<String> result, Path base, Path dir, String prefix, String regexp, boolean recursive) throws IOException {
    try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
      for (final Path child : children) {
        if (Files.isDirectory(child)) {
          if (recursive) {
            addMatching(result, base, child, prefix, regexp, true);
          }
        } else {
          final String name = prefix + (prefix.isEmpty() || prefix.endsWith("/") ? "" : "/") + base.relativize(child).toString().replace(File.separatorChar, '/');
          if (name.matches(regexp)) {
            result.add(name);
          }
        }
      }
    }
  }
}
