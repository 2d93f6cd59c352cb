/*
 * Builds the editor page: a grammar selector, Save, Reset and an optional documentation button
 * above an Ace text editor. On init it lists every grammar id and locale pair from the repository;
 * when there is none, a placeholder is shown and every control is disabled. Otherwise it creates a
 * suggester, either a configured subclass or the default one, and uses it both for autocompletion
 * and for validating the text on each change. The suggester is the single holder of the current
 * grammar: the selector writes to it, and documentation generation reads from it.
 */
package com.dalnevan.mrules.extensions.dsl.editor.web;

import com.dalnevan.dsl.doc.DslDocGen;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.GrammarRepository;
import com.dalnevan.mrules.extensions.dsl.doc.html.DslHtmlDocGen;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.classloader.ResourceLoader;
import com.vaadin.annotations.InternalContainerAnnotationForJS;
import com.vaadin.annotations.JavaScript;
import com.vaadin.annotations.Theme;
import com.vaadin.data.HasValue;
import com.vaadin.server.StreamResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.spring.annotation.SpringUI;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.SuggestionExtension;

@SpringUI
@Theme("mrules_theme")
@InternalContainerAnnotationForJS({
    // save() calls saveRuleset() in the browser page where these scripts are loaded.
    @JavaScript("vaadin://js/filesaver.js"),
    @JavaScript("vaadin://js/save.js")
})
public class MRulesDslEditorUI extends UI {
  private static final long serialVersionUID = 1L;

  private final AceEditor editor = new AceEditor();
  private final NativeSelect<String> grammars = new NativeSelect<>();
  private final Button saveBtn = new Button("Save");
  private final Button resetBtn = new Button("Reset");
  private final Button docBtn = new Button("Generate Documentation");

  // Renders the HTML documentation of one grammar each time the resource stream is requested; a
  // generation error is rethrown unchecked.
  private static final class DocGenStreamSource implements StreamResource.StreamSource {
    private final Grammar g;
    private static final long serialVersionUID = 1L;

    private DocGenStreamSource(final Grammar g) {
      super();
      this.g = g;
    }

    @Override
    public InputStream getStream() {
      try {
        // 5 KiB is only the starting size; the buffer grows as the document is written.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(5 * 1024);
        final DslDocGen gen = new DslHtmlDocGen(g);
        gen.generate(baos);
        return new ByteArrayInputStream(baos.toByteArray());
      } catch (final UtilsException e) {
        throw new RuntimeException(e);
      }
    }
  }

  // Must name a MRulesDslSuggester subclass with a public constructor taking an AceEditor, because
  // it is built through getConstructor(AceEditor.class).
  @Value("${suggestion.extension.class:#{null}}")
  private String suggestionExtensionClass;

  // Defaults to true; when false, the documentation button is not placed on the page.
  @Value("${grammar.doc.link.visible:#{true}}")
  private boolean grammarDocLink;

  // Set only when at least one grammar exists, the same branch that registers the button
  // listeners, so genDoc never reads it unset.
  private SuggestionExtension suggestionExtension;

  @Autowired
  public MRulesDslEditorUI() {
    super();
  }

  @Override
  protected void init(final VaadinRequest request) {
    final HorizontalLayout actions;
    if (grammarDocLink) {
      actions = new HorizontalLayout(grammars, saveBtn, resetBtn, docBtn);
    } else {
      actions = new HorizontalLayout(grammars, saveBtn, resetBtn);
    }
    editor.setWidth(90f, Unit.PERCENTAGE);
    editor.setHeight(90f, Unit.PERCENTAGE);
    editor.setId("mrules_editor");
    final VerticalLayout mainLayout = new VerticalLayout(actions, editor);
    // Ratios 1 to 15 give the editor fifteen times the spare vertical space of the button row.
    mainLayout.setExpandRatio(actions, 1f);
    mainLayout.setExpandRatio(editor, 15f);
    mainLayout.setWidth(100f, Unit.PERCENTAGE);
    mainLayout.setHeight(100f, Unit.PERCENTAGE);
    setContent(mainLayout);

    final List<String> grammarIds = GrammarRepository.listGrammarIds();

    // With no grammar, no listeners are registered and the suggester is never created.
    if (grammarIds.isEmpty()) {
      final List<String> grammarItems = new ArrayList<>();
      grammarItems.add("No loaded grammar.");
      grammars.setItems(grammarItems);
      grammars.setSelectedItem("No loaded grammar.");
      grammars.setEnabled(false);
      editor.setEnabled(false);
      saveBtn.setEnabled(false);
      resetBtn.setEnabled(false);
      docBtn.setEnabled(false);
    } else {
      // The intersection casts make the lambdas serializable, as Vaadin may serialize the UI with
      // its session.
      saveBtn.addClickListener((Button.ClickListener & Serializable) e -> save());
      resetBtn.addClickListener((Button.ClickListener & Serializable) e -> reset());
      docBtn.addClickListener((Button.ClickListener & Serializable) e -> genDoc());

      final MRulesDslSuggester mRulesDslSuggester;
      // Any reflection failure aborts page initialisation with an unchecked exception.
      if (suggestionExtensionClass != null && !StringUtils.isEmpty(suggestionExtensionClass)) {
        try {
          final Class<?> clazz = ResourceLoader.loadClass(suggestionExtensionClass);
          mRulesDslSuggester = (MRulesDslSuggester) clazz.getConstructor(AceEditor.class).newInstance(editor);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException
            | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
          throw new RuntimeException(e);
        }
      } else {
        mRulesDslSuggester = new MRulesDslSuggester(editor);
      }
      suggestionExtension = new SuggestionExtension(mRulesDslSuggester);

      suggestionExtension.extend(editor);
      suggestionExtension.setShowDescriptions(true);
      suggestionExtension.setSuggestOnDot(false);
      suggestionExtension.setPopupWidth(100, Unit.PERCENTAGE);
      suggestionExtension.setPopupHeight(100, Unit.PERCENTAGE);
      suggestionExtension.setpopupDescriptionWidth(100, Unit.PERCENTAGE);

      // The same object that suggests also validates the whole text on every change.
      editor.addValueChangeListener(mRulesDslSuggester);

      final List<String> grammarItems = new ArrayList<>();

      // Items read "id - locale", such as "orders - en"; only the first pair becomes the
      // suggester's grammar, matching the item selected below.
      boolean first = true;
      for (final String grammar : grammarIds) {
        final List<String> locales = GrammarRepository.listGrammarLocales(grammar);
        for (final String locale : locales) {
          grammarItems.add(grammar + " - " + locale);
          if (first) {
            ((MRulesDslSuggester) suggestionExtension.getSuggester()).setGrammar(GrammarRepository.getFromId(grammar, locale));
            first = false;
          }
        }
      }
      grammars.setItems(grammarItems);
      if (!grammarItems.isEmpty()) {
        grammars.setSelectedItem(grammarItems.get(0));
      }
      // Added after the first item is selected, so that initial selection does not fire it; the
      // grammar was already set in the loop.
      grammars.addValueChangeListener(new HasValue.ValueChangeListener<String>() {
        private static final long serialVersionUID = 1L;

        @Override
        public void valueChange(final HasValue.ValueChangeEvent<String> event) {
          if ((event.getValue() != null) && !event.getValue().isEmpty()) {
            // Splits the label back into id and locale, so "orders - en" gives ["orders", "en"].
            final String[] grammarAndLocale = event.getValue().split(" - ");
            ((MRulesDslSuggester) suggestionExtension.getSuggester()).setGrammar(GrammarRepository.getFromId(grammarAndLocale[0], grammarAndLocale[1]));
          }
        }
      });
    }
  }

  // The notification is shown right away on the server side, without waiting for the browser
  // script to finish.
  protected void save() {
    com.vaadin.ui.JavaScript.getCurrent().execute("saveRuleset()");
    Notification.show("Saved", "Saved", Notification.Type.HUMANIZED_MESSAGE);
  }

  // Setting the value fires the suggester's change listener, so the markers are cleared and the
  // empty text is validated.
  protected void reset() {
    editor.setValue("");
  }

  // Documents the grammar the suggester currently holds, which is the one last chosen in the
  // selector.
  protected void genDoc() {
    final Grammar g = ((MRulesDslSuggester) suggestionExtension.getSuggester()).getGrammar();
    final String gid = g.getId();
    StreamResource.StreamSource source = new DocGenStreamSource(g);
    final StreamResource resource = new StreamResource(source, "doc/" + gid);
    resource.setMIMEType("text/html");

    // The resource opens in a window named "doc/<id>", as a popup when possible.
    getPage().open(resource, "doc/" + gid, true);
  }

}
