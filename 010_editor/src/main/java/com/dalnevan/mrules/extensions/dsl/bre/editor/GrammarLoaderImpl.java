/*
 * Implements GrammarLoader by triggering the static load of the native language factory, then the
 * import auto-complete generator, in that fixed order.
 */
package com.dalnevan.mrules.extensions.dsl.bre.editor;

import com.dalnevan.mrules.extensions.dsl.editor.GrammarLoader;
import com.dalnevan.mrules.extensions.dsl.factory.ImportAutoCompleteGenerator;
import com.dalnevan.mrules.extensions.dsl.factory.NativeLanguageFactory;

public class GrammarLoaderImpl implements GrammarLoader {

   @Override
   public void load() {
      NativeLanguageFactory.load();
      ImportAutoCompleteGenerator.load();
   }
}
