/*
 * AceEditor suggester that adds no behaviour of its own; construction and value-change handling
 * both pass straight through to MRulesDslSuggester.
 */
package com.dalnevan.mrules.extensions.dsl.bre.editor;

import com.dalnevan.mrules.extensions.dsl.editor.web.MRulesDslSuggester;
import com.vaadin.data.HasValue;

import org.vaadin.aceeditor.AceEditor;

public class MRulesDslBreSuggester extends MRulesDslSuggester {

   private static final long serialVersionUID = 1L;

   public MRulesDslBreSuggester(AceEditor editor) {
      super(editor);
   }

   @Override
   public void valueChange(HasValue.ValueChangeEvent<String> event) {
      super.valueChange(event);
   }
}
