package com.dalnevan.util;

/**
 * Work run once, when the util layer's configuration is loaded.
 */
public interface ExtraInitializer {

  void load();
}
