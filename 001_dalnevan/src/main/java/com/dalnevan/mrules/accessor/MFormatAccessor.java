package com.dalnevan.mrules.accessor;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.base.AbstractArgument;
import com.dalnevan.mrules.context.IContext;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.CostInfo;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.StringUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Cet accesseur permet de remplacer des arguments declarés dans son message. Cet accesseur peut être utilisé pour localiser des données en remplacant
 * les arguments déclarés dans son message par leur valeur respective.<br>
 * <br>
 * Par exemple si la valeur de l'accesseur répondant au nom "TYPE" contient la valeur "budget" et que le message de formattage est le suivant = "Ceci
 * est un {{TYPE}}". <br>
 * Le résultat produit par cet accesseur sera = "Ceci est un budget"
 */
@PersistantProperties(properties = { @PersistantProperty(property = "message"), @PersistantProperty(property = "arguments", alias = "argument") })
public class MFormatAccessor extends AbstractReadAccessor {

    /**
     * L'identifiant de l'accesseur
     * 
     * @see IReadAccessor#getImplementationId()
     */
    public static final String FORMAT_ID = "FORMAT"; //$NON-NLS-1$

    private static final long serialVersionUID = 6848123709603881204L;

    // The accessor whose value is the text to format; compilation fails while it is null.
    private IReadAccessor message;
    // May be null or empty, in which case the message is returned without replacement.
    private List<? extends Argument> arguments;

    // Transient and set only by compilation, so a deserialized instance reports null types until
    // compiled again.
    private transient Class<?> internalExpectedType;
    private transient Class<?> internalExpectedGenericType;

    public MFormatAccessor() {
        this(null, null);
    }

    public MFormatAccessor(IReadAccessor message) {
        this(message, null);
    }

    public MFormatAccessor(IReadAccessor message, List<? extends Argument> arguments) {
        this.message = message;
        this.arguments = arguments;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void compileValue(ICompilationContext ctxt, Class<?> expectedType) throws MRuleValidationException {
        // A scalar read defaults to String.
        internalExpectedType = expectedType == null ? String.class : expectedType;
        internalExpectedGenericType = null;
        commonCompile(ctxt);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    @Override
    public <G, C extends Collection<G>> void compileCollection(ICompilationContext ctxt, Class<C> expectedType, Class<G> expectedGenericType)
            throws MRuleValidationException {
        // A collection read defaults to a Collection of String.
        internalExpectedType = expectedType == null ? Collection.class : expectedType;
        internalExpectedGenericType = expectedGenericType == null ? String.class : expectedGenericType;
        commonCompile(ctxt);
    }

    /**
     * Fonction en commun à la compilation <br>
     * 
     * @param ctxt le contexte de compilation
     * @throws MRuleValidationException une RuleValidationException est levée si une erreur de validation a été détectée.
     */
    private void commonCompile(ICompilationContext ctxt) throws MRuleValidationException {
        if (message == null) {
            throw new MRuleValidationException(new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "sources"), this); //$NON-NLS-1$
        }

        // The message and every argument are compiled to read as String, which the String cast in
        // internalGet relies on.
        message.compileRead(ctxt, String.class);

        if (arguments != null && !arguments.isEmpty()) {
            for (Argument arg : arguments) {
                arg.getValue().compileRead(ctxt, String.class);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CostInfo getEstimatedReadCost(ICompilationContext ctxt) {
        // One unit for the message plus one per argument; three arguments give CostInfo(0, 4).
        int cost = 1;
        if (arguments != null) {
            cost += arguments.size();
        }

        return new CostInfo(0, cost);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConstantValue() {
        // Constant only when the message and every argument are constant.
        if (!message.isConstantValue()) {
            return false;
        }
        if (arguments != null) {
            for (Argument arg : arguments) {
                if (!arg.getValue().isConstantValue()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object internalGet(IExecutionContext ctxt) throws MAccessorException {
        String result = (String) message.get(ctxt);
        if (ctxt.getLog().isTraceEnabled()) {
            ctxt.getLog().trace(ctxt.getLogSpaces() + "Result of accessor (" + this + ") before formatting : " + result); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // If result is null, skip the args replacement
        if (result != null && arguments != null && !arguments.isEmpty()) {

            // Without "{{" no placeholder can match, so argument values are not read at all.
            if (result.contains("{{")) { //$NON-NLS-1$
                // For each argument, replace the corresponding message argument by the accessor's value
                for (Argument arg : arguments) {
                    // quoteReplacement keeps '$' and '\' in the value from being read as group
                    // references by replaceAll.
                    String val = StringUtils.emptyIfNull(arg.getValue().get(ctxt));
                    // Every occurrence is replaced, one argument at a time in list order, so text
                    // inserted for an earlier argument is still matched by later ones: if A's
                    // value is "{{B}}", the final result holds B's value.
                    result = result.replaceAll(arg.getArgName(), Matcher.quoteReplacement(val));
                }
            }
        }

        // Converts the formatted text to the type fixed at compilation.
        return castToExpected(result, internalExpectedType, internalExpectedGenericType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getType(IContext ctxt) throws MAccessorException {
        return internalExpectedType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getGenericCollectionType(IContext ctxt) throws MAccessorException {
        return internalExpectedGenericType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isShouldIterate() {
        // Iteration behaviour follows the message accessor only.
        return message.isShouldIterate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getImplementationId() {
        return FORMAT_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCacheUsed() {
        // The cache is reported as used only when the message and all arguments use it.
        if (!message.isCacheUsed()) {
            return false;
        }
        if (arguments != null) {
            for (Argument arg : arguments) {
                if (!arg.getValue().isCacheUsed()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MFormatAccessor clone() {
        MFormatAccessor clone = (MFormatAccessor) super.clone();
        // The message and each argument are cloned so the copy shares no parts with this instance.
        clone.message = MAddonsUtils.cloneAddon(message);

        if (arguments != null) {
            List<Argument> clonedArguments = new ArrayList<Argument>(arguments.size());
            clone.arguments = clonedArguments;
            for (Argument arg : arguments) {
                clonedArguments.add((Argument) arg.clone());
            }
        }
        return clone;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        MFormatAccessor other = (MFormatAccessor) obj;

        // Arguments are compared without regard to order, and hashCode uses an order-free hash so
        // it stays consistent with equals.
        return (MBeanUtils.eq(message, other.message) && MBeanUtils.isCollectionsEquivalent(arguments, other.arguments));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return MBeanUtils.computeHashCode(message) + MBeanUtils.computeHashCodeNoOrder(arguments);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toString(OuterWithLevel out) throws IOException {
        out.write(getImplementationId()).write('(');

        if (arguments != null) {
            out.writeln("").incLevel().write(message).writeln(Character.valueOf(',')); //$NON-NLS-1$
            // A sorted copy gives output independent of list order and leaves the field untouched;
            // the sort needs Argument to be Comparable.
            List<Argument> msgs = new ArrayList<Argument>(arguments);
            Collections.sort(msgs);
            for (Argument msg : msgs) {
                out.write(msg).writeln(Character.valueOf(','));
            }
            out.decLevel().write(')');
        } else {
            out.write(message).write(')');
        }

    }

    /**
     * Autre lecteur retournant le message à formatter
     */
    public IReadAccessor getMessage() {
        return message;
    }

    /**
     * @see {@link #getMessage()}
     */
    public void setMessage(IReadAccessor message) {
        this.message = message;
    }

    /**
     * List d'arguments à remplacer par leur valeurs respectives
     */
    public List<? extends Argument> getArguments() {
        return arguments;
    }

    /**
     * @see {@link #getArguments()}
     */
    public void setArguments(List<? extends Argument> arguments) {
        this.arguments = arguments;
    }

    /**
     * Ensemble des paramètres à remplacer par leur valeur respective. <br>
     * Le paramètre sera trouvé dans le message s'il est déclaré comme:
     * 
     * <pre>
     * {{name}}
     * </pre>
     */
    public static class Argument extends AbstractArgument {
        /**
         * Serial UID
         */
        private static final long serialVersionUID = 4398951080975434884L;

        /**
         * Le nom de l'argument tel qu'il apparaitra dans la valeur de l'accesseur.<br>
         * Par exemple, si la propriété {@link #name} est égal à "TYPE", l'argument sera écrit de la manière suivante: {{TYPE}}
         */
        private String argName;

        /**
         * Par défaut
         */
        public Argument() {
            super();
        }

        /**
         * Construit un argument avec le nom et la propriété value passées en parametres
         * 
         * @param name le nom à définir
         * @param value liaison entre cet argument et un IReadAccessor
         */
        public Argument(String name, IReadAccessor value) {
            super(name, value);
        }

        /**
         * {@inheritDoc}
         * <p>
         * La méthode met à jour le nom réel de cet argument dans le message {@link #argName} lorsque le nom de cet argument est défini.
         * </p>
         */
        @Override
        public final void setName(String name) {
            // Keeps argName in step with the name. "TYPE" gives a regex that matches the literal
            // text {{TYPE}}; a null name gives a null argName.
            super.setName(name);
            // Le nom de l'argument dans le message doit être entouré de '{{' et '}}'
            argName = name == null ? null : new StringBuilder("\\{\\{").append(Pattern.quote(name)).append("\\}\\}").toString(); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /**
         * Le nom de l'argument dans le message, sous forme d'expression régulière.
         */
        public String getArgName() {
            // A regular expression, not literal text; it is passed straight to replaceAll.
            return argName;
        }

    }

    private static final String __LICENCE_VERSION = "2";
    private static final String __MODULE_NAME = "BRE";
    private static long __LICENCE_ENDS = 0;

    private static void checkLicence() {
        // Zero or below means no expiry.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
        }
    }

    static {
        try {
            // Same class-load licence check: the decrypted LC2 must match the SHA-256 of LC1, then
            // the version, module and end time in LC1's '|'-separated fields are checked. Any
            // other error is reported as an invalid licence.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))); //$NON-NLS-1$
            cipher.init(Cipher.DECRYPT_MODE, pk);
            byte[] dc = cipher.doFinal(LicenceHelper.LC2);
            byte[] c = MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))); //$NON-NLS-1$
            if (!Arrays.equals(dc, c)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            String[] s = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
            if (!s[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(s[4]);
            }
            if (!__LICENCE_VERSION.equals(s[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, s[1]));
            }
            // Check module
            if (s[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) { //$NON-NLS-1$ //$NON-NLS-2$
                checkLicence();
                LicenceHelper.printLicence(s);
            } else {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }
        } catch (LicenceException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }
}
