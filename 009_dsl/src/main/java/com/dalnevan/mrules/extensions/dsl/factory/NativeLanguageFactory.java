/*
 * Builds rule execution sets from MRules natural-language DSL text and offers syntax validation
 * and auto-completion over the same text. Loading the class registers the grammar definitions with
 * GrammarRepository, and each instance then fetches and keeps the grammar for its locale's
 * language. read parses a stream into an IMRuleExecutionSet, runs the inherited compile step on
 * it, and reports parse and compile errors as MConfigurationException. Reading from AST objects
 * and every write path are unsupported and throw.
 */
package com.dalnevan.mrules.extensions.dsl.factory;

import com.dalnevan.dsl.DslException;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.grammar.GrammarRepository;
import com.dalnevan.dsl.grammar.ParsingContext;
import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.context.compile.CompilationLevel;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.exception.IMRulesException;
import com.dalnevan.mrules.exception.MConfigurationException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.factory.AbstractRuleExecutionSetFactory;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.io.AdvancedReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.Locale;
import java.util.Set;

public class NativeLanguageFactory extends AbstractRuleExecutionSetFactory {
    public static final String MRULES_DSL_GRAMMAR_ID = "MRULES-BRE";

    static {
        try {
            GrammarRepository.loadGrammar("grammar", "mrules-natural-language-grammar");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    final private Locale locale;
    private final Grammar grammar;

    /**
     * Calling this before first use moves grammar loading, and any failure from it, to a point the
     * caller chooses.
     */
    public static void load() {
        // NOOP method (useful to trigger class loading and the static initializer block)
    }
    
    public NativeLanguageFactory() {
        this((Locale) null);
    }

    public NativeLanguageFactory(CompilationLevel compilationLevel) {
        this((Locale) null, compilationLevel);
    }

    public NativeLanguageFactory(ICompilationContext compilationContext) {
        this((Locale) null, compilationContext);
    }

    public NativeLanguageFactory(Locale locale) {
        super();
        this.locale = locale;
        grammar = init(locale);
    }

    public NativeLanguageFactory(Locale locale, CompilationLevel compilationLevel) {
        super(compilationLevel);
        this.locale = locale;
        grammar = init(locale);
    }

    public NativeLanguageFactory(Locale locale, ICompilationContext compilationContext) {
        super(compilationContext);
        this.locale = locale;
        grammar = init(locale);
    }

    /**
     * Only the locale's language code is used, so en_US and en_GB resolve the same grammar. A null
     * locale, as passed by the constructors without one, asks GrammarRepository for a null
     * language.
     */
    private Grammar init(Locale reqLocale) {
        return GrammarRepository.getFromId(MRULES_DSL_GRAMMAR_ID, reqLocale == null ? null : reqLocale.getLanguage());
    }

    @Override
    public IMRuleExecutionSet read(InputStream inputStream) throws MConfigurationException {
        // InputStreamReader uses the platform default charset here.
        return read(new InputStreamReader(inputStream));
    }

    @Override
    public IMRuleExecutionSet read(Reader reader) throws MConfigurationException {
        try {
            IMRuleExecutionSet mre = (IMRuleExecutionSet) grammar.parse(new AdvancedReader(reader));
            try {
                // Compilation runs only after a complete parse. A validation or configuration
                // failure is wrapped in a new MConfigurationException, which the outer catch does
                // not intercept because it catches only DslException.
                compile(mre);
                return mre;
            } catch (MRuleValidationException | MConfigurationException e) {
                throw new MConfigurationException((IMRulesException) e);
            }
        } catch (DslException e) {
            throw new MConfigurationException(e);
        }
    }

    public void validate(InputStream inputStream) throws DslException {
        validate(new InputStreamReader(inputStream));
    }

    /**
     * Unlike read, this method compiles nothing, and errors reach the caller as DslException
     * without wrapping.
     */
    public void validate(Reader reader) throws DslException {
        grammar.validate(new AdvancedReader(reader));
    }

    public Set<ParsingContext.AutoCompleteResult> autoComplete(InputStream inputStream, int autoCompleteIndex) throws DslException {
        return autoComplete(new InputStreamReader(inputStream), autoCompleteIndex);
    }

    public Set<ParsingContext.AutoCompleteResult> autoComplete(Reader reader, int autoCompleteIndex) throws DslException {
        AdvancedReader source = new AdvancedReader(reader);
        // Capping the read length at autoCompleteIndex makes the grammar see only the text up to
        // that point, so suggestions fit that position.
        source.setMaxReadLen(autoCompleteIndex);
        return grammar.autoComplete(source);
    }

    @Override
    public IMRuleExecutionSet read(Object ruleExecutionSetAst) throws MConfigurationException {
        // AST input is not accepted; this factory reads only text.
        throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_UNSUPPORTED_METHOD));
    }

    @Override
    public IMRuleExecutionSet read(Serializable ruleExecutionSetAst) throws MConfigurationException {
        throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_UNSUPPORTED_METHOD));
    }

    @Override
    public void write(Writer writer, IMRuleExecutionSet rule) throws MConfigurationException, IOException {
        // Both OutputStream overloads delegate here, so every write fails with
        // MRE_BUILDER_UNSUPPORTED_METHOD.
        throw new MConfigurationException(new MessageInfo(MRulesMessages.MRE_BUILDER_UNSUPPORTED_METHOD));
    }

    @Override
    public void write(OutputStream outputStream, IMRuleExecutionSet rule) throws MConfigurationException, IOException {
        write(new OutputStreamWriter(outputStream), rule);
    }

    @Override
    public void write(OutputStream outputStream, IMRuleExecutionSet rule, String charset) throws MConfigurationException, IOException {
        // An unknown charset name makes OutputStreamWriter throw UnsupportedEncodingException, an
        // IOException, before the unsupported-method error is reached.
        write(new OutputStreamWriter(outputStream, charset), rule);
    }

    public Locale getLocale() {
        return locale;
    }
}
