/*
 * Produces HTML documentation for a grammar by plugging Jtwig templates into the DslDocGen base.
 * Three static registries map block, lexer and matcher classes to template paths, and each
 * buildRenderingData overload turns an object's runtime class into a RenderingData holding that
 * path. getRenderingDataBuilder hands this same instance to the base class as that builder.
 * DefaultRenderable pre-renders any value into a main text and a scheme text, either through a
 * per-class template found on the classpath or from toString(). render() fills docgen/main.html
 * with the model it is given and writes the page as UTF-8.
 */
package com.dalnevan.mrules.extensions.dsl.doc.html;

import com.dalnevan.dsl.block.AndLexerBlock;
import com.dalnevan.dsl.block.LexerBlock;
import com.dalnevan.dsl.block.LexerClassBlock;
import com.dalnevan.dsl.block.LexerIdBlock;
import com.dalnevan.dsl.block.LexerIdsBlock;
import com.dalnevan.dsl.block.LexerTypeBlock;
import com.dalnevan.dsl.block.OrLexerBlock;
import com.dalnevan.dsl.doc.DslDocGen;
import com.dalnevan.dsl.doc.Renderable;
import com.dalnevan.dsl.doc.RenderingDataBuilder;
import com.dalnevan.dsl.doc.SyntaxicScheme;
import com.dalnevan.dsl.doc.matcherhandler.LexerMatcherHandler;
import com.dalnevan.dsl.grammar.Grammar;
import com.dalnevan.dsl.lexer.ActionLexer;
import com.dalnevan.dsl.lexer.BooleanLexer;
import com.dalnevan.dsl.lexer.CharacterLexer;
import com.dalnevan.dsl.lexer.DecimalLexer;
import com.dalnevan.dsl.lexer.EnumLexer;
import com.dalnevan.dsl.lexer.HardCodedLexer;
import com.dalnevan.dsl.lexer.IntegerLexer;
import com.dalnevan.dsl.lexer.Lexer;
import com.dalnevan.dsl.lexer.LexerParser;
import com.dalnevan.dsl.lexer.MatcherLexer;
import com.dalnevan.dsl.lexer.NextCharLexer;
import com.dalnevan.dsl.lexer.NextSpaceLexer;
import com.dalnevan.dsl.lexer.NullLexer;
import com.dalnevan.dsl.lexer.ObjectLexer;
import com.dalnevan.dsl.lexer.RegexLexer;
import com.dalnevan.dsl.lexer.StringLexer;
import com.dalnevan.dsl.lexer.SubParseLexer;
import com.dalnevan.dsl.lexer.TextLexer;
import com.dalnevan.dsl.lexer.TransformLexer;
import com.dalnevan.dsl.lexer.ValueLexer;
import com.dalnevan.dsl.lexer.ValuesLexer;
import com.dalnevan.dsl.matcher.AbstractLexerMatcherWrapper;
import com.dalnevan.dsl.matcher.AndLexerMatcher;
import com.dalnevan.dsl.matcher.DynamicLexerMatcher;
import com.dalnevan.dsl.matcher.EofMatcher;
import com.dalnevan.dsl.matcher.FixedLexerMatcher;
import com.dalnevan.dsl.matcher.LexerBlockMatcher;
import com.dalnevan.dsl.matcher.LexerMatcher;
import com.dalnevan.dsl.matcher.MultipleFixedLexerMatcher;
import com.dalnevan.dsl.matcher.NoopLexerMatcher;
import com.dalnevan.dsl.matcher.OrLexerMatcher;
import com.dalnevan.dsl.matcher.RegexLexerMatcher;
import com.dalnevan.util.StringUtils;
import com.dalnevan.util.UtilsException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.jtwig.JtwigModel;
import org.jtwig.JtwigTemplate;
import org.jtwig.environment.EnvironmentConfiguration;
import org.jtwig.environment.EnvironmentConfigurationBuilder;

/**
 * The template registries are static and shared by every instance; the only per-instance state is
 * the compiled main template.
 */
public class DslHtmlDocGen extends DslDocGen implements RenderingDataBuilder {

    /**
     * Filled once in the static block below; buildRenderingData asks this holder for the path that
     * matches a block's class.
     */
    public static final TemplatesHolder<LexerBlock> BLOCK_TEMPLATES = new TemplatesHolder<>();
    static {
        BLOCK_TEMPLATES.setDefaultHandler("classpath:/docgen/block/defaultblock.html");
        BLOCK_TEMPLATES.addHandler(AndLexerBlock.class, "classpath:/docgen/block/andlexerblock.html");
        BLOCK_TEMPLATES.addHandler(LexerClassBlock.class, "classpath:/docgen/block/lexerclassblock.html");
        BLOCK_TEMPLATES.addHandler(LexerIdBlock.class, "classpath:/docgen/block/lexeridblock.html");
        BLOCK_TEMPLATES.addHandler(LexerIdsBlock.class, "classpath:/docgen/block/lexeridsblock.html");
        BLOCK_TEMPLATES.addHandler(LexerTypeBlock.class, "classpath:/docgen/block/lexertypeblock.html");
        BLOCK_TEMPLATES.addHandler(OrLexerBlock.class, "classpath:/docgen/block/orlexerblock.html");
    }

    /**
     * Several lexer classes share one template: ValueLexer and ValuesLexer both use
     * valuelexer.html, and the five classes from IntegerLexer to StringLexer all use
     * startendlexer.html. Editing one of those files changes the docs of every class mapped to it.
     */
    public static final TemplatesHolder<Lexer> LEXER_TEMPLATES = new TemplatesHolder<>();
    static {
        LEXER_TEMPLATES.setDefaultHandler("classpath:/docgen/block/defaultlexer.html");
        LEXER_TEMPLATES.addHandler(ActionLexer.class, "classpath:/docgen/lexer/actionlexer.html");
        LEXER_TEMPLATES.addHandler(BooleanLexer.class, "classpath:/docgen/lexer/booleanlexer.html");
        LEXER_TEMPLATES.addHandler(EnumLexer.class, "classpath:/docgen/lexer/enumlexer.html");
        LEXER_TEMPLATES.addHandler(HardCodedLexer.class, "classpath:/docgen/lexer/hardcodedlexer.html");
        LEXER_TEMPLATES.addHandler(NextCharLexer.class, "classpath:/docgen/lexer/nextcharlexer.html");
        LEXER_TEMPLATES.addHandler(NextSpaceLexer.class, "classpath:/docgen/lexer/nextspacelexer.html");
        LEXER_TEMPLATES.addHandler(NullLexer.class, "classpath:/docgen/lexer/nulllexer.html");
        LEXER_TEMPLATES.addHandler(ObjectLexer.class, "classpath:/docgen/lexer/objectlexer.html");
        LEXER_TEMPLATES.addHandler(RegexLexer.class, "classpath:/docgen/lexer/regexlexer.html");
        LEXER_TEMPLATES.addHandler(SubParseLexer.class, "classpath:/docgen/lexer/subparselexer.html");
        LEXER_TEMPLATES.addHandler(TextLexer.class, "classpath:/docgen/lexer/textlexer.html");
        LEXER_TEMPLATES.addHandler(TransformLexer.class, "classpath:/docgen/lexer/transformlexer.html");
        LEXER_TEMPLATES.addHandler(ValueLexer.class, "classpath:/docgen/lexer/valuelexer.html");
        LEXER_TEMPLATES.addHandler(ValuesLexer.class, "classpath:/docgen/lexer/valuelexer.html");
        LEXER_TEMPLATES.addHandler(IntegerLexer.class, "classpath:/docgen/lexer/startendlexer.html");
        LEXER_TEMPLATES.addHandler(DecimalLexer.class, "classpath:/docgen/lexer/startendlexer.html");
        LEXER_TEMPLATES.addHandler(CharacterLexer.class, "classpath:/docgen/lexer/startendlexer.html");
        LEXER_TEMPLATES.addHandler(MatcherLexer.class, "classpath:/docgen/lexer/startendlexer.html");
        LEXER_TEMPLATES.addHandler(StringLexer.class, "classpath:/docgen/lexer/startendlexer.html");
    }

    public static final TemplatesHolder<LexerMatcher> MATCHER_TEMPLATES = new TemplatesHolder<>();
    static {
        MATCHER_TEMPLATES.setDefaultHandler("classpath:/docgen/block/defaultmatcher.html");
        MATCHER_TEMPLATES.addHandler(AndLexerMatcher.class, "classpath:/docgen/matcher/andmatcher.html");
        MATCHER_TEMPLATES.addHandler(DynamicLexerMatcher.class, "classpath:/docgen/matcher/dynamicmatcher.html");
        MATCHER_TEMPLATES.addHandler(EofMatcher.class, "classpath:/docgen/matcher/eofmatcher.html");
        MATCHER_TEMPLATES.addHandler(FixedLexerMatcher.class, "classpath:/docgen/matcher/fixedmatcher.html");
        MATCHER_TEMPLATES.addHandler(LexerBlockMatcher.class, "classpath:/docgen/matcher/blockmatcher.html");
        MATCHER_TEMPLATES.addHandler(AbstractLexerMatcherWrapper.class, "classpath:/docgen/matcher/matcherwrapper.html");
        MATCHER_TEMPLATES.addHandler(MultipleFixedLexerMatcher.class, "classpath:/docgen/matcher/multifixedmatcher.html");
        MATCHER_TEMPLATES.addHandler(NoopLexerMatcher.class, "classpath:/docgen/matcher/noopmatcher.html");
        MATCHER_TEMPLATES.addHandler(OrLexerMatcher.class, "classpath:/docgen/matcher/ormatcher.html");
        MATCHER_TEMPLATES.addHandler(RegexLexerMatcher.class, "classpath:/docgen/matcher/regexmatcher.html");
    }

    /**
     * Compiled once in the constructor and reused by every render() call.
     */
    private final JtwigTemplate template;

    /**
     * The main template is loaded with the same UTF-8 configuration that DefaultRenderable uses
     * for its own templates.
     */
    public DslHtmlDocGen(Grammar g) throws UtilsException { // NOSONAR
        super(g);

        final EnvironmentConfiguration cfg = createJtwigConfiguration();
        template = JtwigTemplate.classpathTemplate("docgen/main.html", cfg);
    }

    /**
     * Builds a fresh configuration on each call, with UTF-8 as both the template input charset and
     * the rendered output charset. calljtwig relies on the output setting when it decodes its
     * buffer.
     */
    public EnvironmentConfiguration createJtwigConfiguration() {
        return EnvironmentConfigurationBuilder.configuration()
                .resources()
                .withDefaultInputCharset(Charset.forName("UTF-8")) //$NON-NLS-1$
                .and()
                .render()
                .withOutputCharset(Charset.forName("UTF-8")) //$NON-NLS-1$
                .and()
                .build();
    }

    @Override
    protected SyntaxicScheme newSyntaxicScheme() {
        return new HtmlSyntaxicScheme();
    }

    @Override
    protected void render(HashMap<String, Object> model, OutputStream os) {
        // Each key of the map becomes a variable visible to docgen/main.html, and the page is
        // streamed straight to os.
        final JtwigModel jmodel = JtwigModel.newModel(model);
        template.render(jmodel, os);
    }

    @Override
    protected RenderingDataBuilder getRenderingDataBuilder() {
        // Returns itself, so the buildRenderingData overloads and buildRenderable below act as the
        // builder.
        return this;
    }

    /**
     * @see com.dalnevan.dsl.doc.RenderingDataBuilder#buildRenderingData(com.dalnevan.dsl.grammar.Grammar,
     *      com.dalnevan.dsl.lexer.Lexer,
     *      com.dalnevan.dsl.lexer.LexerParser, boolean)
     */
    @Override
    public Object buildRenderingData(Grammar grammar, Lexer lexer,
            LexerParser lexerParser, boolean anonymous) {
        // Only the lexer's runtime class decides the result; grammar, lexerParser and anonymous
        // are not read. A ValuesLexer, for example, yields RenderingData holding the
        // valuelexer.html path.
        return new RenderingData(LEXER_TEMPLATES.getHandlerInstance(lexer.getClass()));
    }

    /**
     * @see com.dalnevan.dsl.doc.RenderingDataBuilder#buildRenderingData(com.dalnevan.dsl.grammar.Grammar,
     *      com.dalnevan.dsl.block.LexerBlock,
     *      com.dalnevan.dsl.lexer.LexerParser)
     */
    @Override
    public Object buildRenderingData(Grammar grammar, LexerBlock block,
            LexerParser lexerParser) {
        // Same lookup for blocks: an OrLexerBlock gives the orlexerblock.html path, and the other
        // arguments are not read.
        return new RenderingData(BLOCK_TEMPLATES.getHandlerInstance(block.getClass()));
    }

    /**
     * @see com.dalnevan.dsl.doc.RenderingDataBuilder#buildRenderingData(com.dalnevan.dsl.grammar.Grammar,
     *      com.dalnevan.dsl.matcher.LexerMatcher,
     *      com.dalnevan.dsl.lexer.LexerParser,
     *      com.dalnevan.dsl.doc.matcherhandler.LexerMatcherHandler.Mode)
     */
    @Override
    public Object buildRenderingData(Grammar grammar, LexerMatcher matcher, LexerParser lexerParser,
            LexerMatcherHandler.Mode mode) {
        // The mode argument does not change the chosen template; only the matcher's class does.
        return new RenderingData(MATCHER_TEMPLATES.getHandlerInstance(matcher.getClass()));
    }

    @Override
    public Renderable buildRenderable(Grammar grammar, Object toRender) {
        // All template lookups and Jtwig rendering happen now, in the DefaultRenderable
        // constructor, not when render() is called later.
        return new DefaultRenderable(toRender);
    }

    /**
     * Carries only the template path chosen by buildRenderingData, with no reference to the lexer,
     * block or matcher it was made for.
     */
    public static class RenderingData {
        private final String templateName;

        public RenderingData(String templateName) {
            this.templateName = templateName;
        }

        public String getTemplateName() {
            return templateName;
        }
    }

    /**
     * Not static, because calljtwig needs the enclosing generator's createJtwigConfiguration().
     * Both texts are fixed in the constructor and never change afterwards.
     */
    public final class DefaultRenderable implements Renderable {
        private String preRendered;
        private String preRenderedScheme;

        public DefaultRenderable(Object toRender) {
            if (toRender != null) {
                // Names come from the simple class name: a value of a class named Foo is looked up
                // as docgen/renderable/Foo.html and docgen/renderable/Foo.scheme.html. Two classes
                // with the same simple name in different packages therefore share templates.
                final String templateName = "docgen/renderable/" + toRender.getClass().getSimpleName() + ".html";
                final String templateSchemeName = "docgen/renderable/" + toRender.getClass().getSimpleName() + ".scheme.html";

                // The lookup goes through the system class loader, so a template is used only if
                // that loader can see it. The result is kept in templated because the escaping
                // step below depends on it as well.
                final boolean templated = ClassLoader.getSystemResource(templateName) != null;
                if (templated) {
                    preRendered = calljtwig(toRender, templateName);
                } else {
                    preRendered = toRender.toString();
                }

                if (ClassLoader.getSystemResource(templateSchemeName) != null) {
                    preRenderedScheme = calljtwig(toRender, templateSchemeName);
                } else {
                    // This copy is taken before the escaping below. As a result the scheme text
                    // stays unescaped while render() returns the toString() text escaped, and
                    // moving the escape above this line would change the scheme output.
                    preRenderedScheme = preRendered;
                }

                // Only the toString() text is escaped; markup produced by the .html template is
                // kept as it is.
                if (!templated) {
                    preRendered = StringUtils.escapeXml(preRendered);
                }
            } else {
                // For null input the main text is empty and preRenderedScheme is never assigned.
                // renderForScheme() then returns null while render() returns an empty string.
                preRendered = ""; //$NON-NLS-1$
            }
        }

        private String calljtwig(Object toRender, final String templateName) {
            final JtwigTemplate template = JtwigTemplate.classpathTemplate(templateName, createJtwigConfiguration());
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final JtwigModel model = JtwigModel.newModel();
            // The value is exposed to the template under the single variable name element.
            model.with("element", toRender); //$NON-NLS-1$
            template.render(model, baos);
            try {
                // Decodes with UTF-8 to match the output charset set in createJtwigConfiguration;
                // any other charset here would garble non-ASCII output.
                return baos.toString("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Can't happen
            }
            return null;
        }

        /**
         * @see com.dalnevan.dsl.doc.Renderable#render()
         */
        @Override
        public String render() {
            // Either the template output as it is, or the escaped toString() text.
            return preRendered;
        }

        /**
         * @see com.dalnevan.dsl.doc.Renderable#renderForScheme()
         */
        @Override
        public String renderForScheme() {
            return preRenderedScheme;
        }

        @Override
        public String toString() {
            // Same text as render(), so concatenating a renderable into a string gives its
            // HTML-ready form.
            return render();
        }
    }
}
