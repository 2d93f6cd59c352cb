/*
 * Implements a switch-like executable: it reads one value from a source accessor, finds the
 * matching entry in a key-to-actions map, runs those actions (or the default ones when nothing
 * matches), then follows an optional redirect key by looking it up again. Compilation must come
 * first, because it converts every key and redirect to the source's type and may set the flag that
 * makes each runtime value be turned into a string too. Execution handles a RESTART directive
 * aimed at this index and passes other directives upward. A static initializer verifies an
 * RSA-signed licence when the class loads, so a bad licence stops the class from loading at all.
 */
package com.dalnevan.mrules.executable;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.accessor.IReadAccessor;
import com.dalnevan.mrules.addon.AbstractAnonymousAddon;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.context.compile.AddonInfo;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MAccessorException;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;
import com.dalnevan.util.UtilsException;
import com.dalnevan.util.convert.ConvertUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Lists the properties kept when the rule is persisted; defaultActions can also be read under the
 * alias defaultAction, and the two stop flags default to the same values as their field
 * initializers.
 */
@PersistantProperties(properties = {
        @PersistantProperty(property = "source"),
        @PersistantProperty(property = "index"),
        @PersistantProperty(property = "defaultRedirect"),
        @PersistantProperty(property = "defaultActions", alias = "defaultAction"),
        @PersistantProperty(property = "stopAtFirstValidatedCondition", defaultValue = "true"),
        @PersistantProperty(property = "stopAtFirstValidatedDefaultCondition", defaultValue = "false")})
public class MIndex extends AbstractExecutable {

    public static final String INDEX_ID = "INDEX";
    private static final long serialVersionUID = 7516063698494059509L;

    private IReadAccessor source;
    // Maps each case key to its actions and optional redirect; after compilation it is a
    // LinkedHashMap whose keys have been converted to the source's type, so iteration follows the
    // original order.
    private Map<Object, IndexAction> index;

    // Key looked up when the source value matches no entry, after the default actions have run;
    // null means no redirect.
    private Object defaultRedirect;
    private List<? extends IExecutable> defaultActions;

    // Passed to execute as the stop flag when the key was found; the flag below is used instead
    // when the default actions run.
    private boolean stopAtFirstValidatedCondition = true;
    private boolean stopAtFirstValidatedDefaultCondition = false;

    // Set by convertKey when neither the source type nor its element type is known; being
    // transient, it is false again after Java deserialization until the index is compiled again.
    private transient boolean liveCast = false;

    // Licence variables
    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    // End of validity in epoch milliseconds, compared with System.currentTimeMillis; 0 means the
    // licence never expires.
    private static long __LICENCE_ENDS = 0;

    static {
        try {
            // Decrypts the signature LC2 with the embedded public key and checks it against the
            // SHA-256 digest of the UTF-8 bytes of LC1; any mismatch rejects the licence.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); //$NON-NLS-1$
            PublicKey publicKey = KeyFactory.getInstance("RSA") //$NON-NLS-1$
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(
                            "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()) //$NON-NLS-1$
                    ));
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            // licence signature must match the licence content digest
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                    MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8")))) //$NON-NLS-1$
                    ) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }
            // LC1 is pipe-separated: field 1 holds the licence version, field 2 the module list
            // and field 4 the optional end date.
            String[] fields = LicenceHelper.LC1.split("\\|"); //$NON-NLS-1$
            // if end date defined
            if (!fields[4].trim().isEmpty()) {
                __LICENCE_ENDS = Long.parseLong(fields[4]);
            }
            // if licence version is incompatible
            if (!__LICENCE_VERSION.equals(fields[1])) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, fields[1]));
            }
            // if module not in the list
            if (!fields[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) { //$NON-NLS-1$ //$NON-NLS-2$
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
            }

            // Runs after field 4 has been parsed, because it reads __LICENCE_ENDS.
            checkLicence();

            LicenceHelper.printLicence(fields);
        } catch (LicenceException e) {
            // do not wrap in LicenceException
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an unparsable end date, fewer than five fields or a
            // missing algorithm, is reported as an invalid licence with the cause kept; thrown
            // from a static initializer, it stops MIndex from loading.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    // Leaves source and index null, so compilation fails until both are set, for example by the
    // persistence layer.
    public MIndex() {
        this(null, null);
    }

    public MIndex(IReadAccessor source, Map<Object, IndexAction> index) {
        this(source, index, null);
    }

    // Stores the given references without copying them.
    public MIndex(IReadAccessor source, Map<Object, IndexAction> index, List<? extends IExecutable> defaultActions) {
        super();
        this.source = source;
        this.index = index;
        this.defaultActions = defaultActions;
    }

    @Override
    protected void compileExecutable(ICompilationContext ctxt) throws MRuleValidationException {
        // Source and index are required; an empty index is accepted and sends every value to the
        // default branch.
        if (source == null) {
            throw new MRuleValidationException(
                    new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "source"), this); //$NON-NLS-1$
        }
        if (index == null) {
            throw new MRuleValidationException(
                    new MessageInfo(MRulesMessages.MRE_NULL_PARAMETER, "index"), this); //$NON-NLS-1$
        }
        // The source is compiled before its type and element type are read from it.
        source.compileRead(ctxt);

        try {
            Class sourceType = source.getType(ctxt);
            // compile all actions
            if (!index.isEmpty()) {
                Map<Object, IndexAction> oldIndex = index;
                // A new map is built because the converted keys can hash differently from the
                // original ones; if two keys convert to equal values, the later entry replaces the
                // earlier. The IndexAction objects themselves are reused.
                index = new LinkedHashMap<Object, IndexAction>();

                Class genericCollectionType = source.getGenericCollectionType(ctxt);

                for (Map.Entry<Object, IndexAction> entry : oldIndex.entrySet()) {
                    Object key = convertKey(sourceType, genericCollectionType, entry.getKey());
                    compileExecutables(ctxt, entry.getValue().actions);
                    // Redirects are converted with the same rules as keys, so that lookupIndex can
                    // find them directly in the converted map.
                    entry.getValue().setRedirect(
                            convertKey(sourceType, genericCollectionType, entry.getValue().getRedirect()));
                    index.put(key, entry.getValue());
                }
            }
            if (defaultRedirect != null) {
                // The default redirect is converted even when the index is empty, since it can
                // still be followed at run time.
                defaultRedirect = convertKey(sourceType, source.getGenericCollectionType(ctxt), defaultRedirect);
            }

        } catch (MAccessorException e) {
            throw new MRuleValidationException(e, this);
        } catch (UtilsException e) {
            throw new MRuleValidationException(e, this);
        }
        // Default actions are compiled last and outside the try, so their validation errors are
        // not rewrapped here.
        compileExecutables(ctxt, defaultActions);

    }

    // Converts an index key, or a value looked up as one: a null stays null.
    private Object convertKey(Class sourceType, Class genericCollectionType, Object key)
            throws MAccessorException, UtilsException {
        if (key == null) {
            return null;
        }
        // The collection element type takes precedence over the plain source type; only when both
        // are null does the key become a string.
        if (genericCollectionType != null) {
            return MBeanUtils.convertToCollection(sourceType, genericCollectionType, key);
        } else if (sourceType != null) {
            return ConvertUtils.getDefaultInstance().cast(sourceType, key);
        }
        // Makes internalExecute convert each runtime value to a string too, so it compares equal
        // to these string keys.
        liveCast = true;
        return ConvertUtils.getDefaultInstance().toString(key);
    }

    @Override
    public boolean wasRegistered(ICompilationContext ctxt, IAddon parent, AddonInfo info)
            throws MRuleValidationException {
        super.wasRegistered(ctxt, parent, info);
        // Registers every IndexAction under this index; this needs a non-null index.
        for (IndexAction action : index.values()) {
            ctxt.registerAddonRecursively(this, action);
        }
        return false;
    }

    @Override
    protected IExecutionResult internalExecute(IExecutionContext ctxt) throws MExecutionException {
        try {
            debugEntering(ctxt, this);
            // The value is read on every run and is not cached between calls.
            Object key = source.get(ctxt);
            if (liveCast) {
                // ensure string cast
                key = ConvertUtils.getDefaultInstance().toString(key);
            }

            // Accessor errors are wrapped with this index attached; when one occurs, debugExiting
            // is not called.
            IExecutionResult r = lookupIndex(ctxt, key);

            MAddonsUtils.debugExiting(ctxt, this);

            return r;
        } catch (MAccessorException e) {
            throw new MExecutionException(e, this);
        }
    }

    private IExecutionResult lookupIndex(IExecutionContext ctxt, Object key) throws MExecutionException {
        // A key that is absent selects defaultRedirect and defaultActions; for example, source
        // value "X" with no "X" entry runs the default actions and then looks up defaultRedirect.
        boolean indexFound = index.containsKey(key);

        Object redirect = indexFound ? index.get(key).getRedirect() : defaultRedirect;
        List<? extends IExecutable> actions = indexFound ? index.get(key).getActions() : defaultActions;

        // Display result of condition
        debugAfterIndex(ctxt, indexFound);

        ExecutionResultState actionValidatedState = ExecutionResultState.NA;
        if (actions != null) {
            IExecutionResult res = execute(ctxt, actions,
                    indexFound ? stopAtFirstValidatedCondition : stopAtFirstValidatedDefaultCondition);
            actionValidatedState = res.getActionValidated();

            if (res.isContainingDirective()) {
                if (res.getDirective().isApplyingTo(this)) {
                    if ("RESTART".equalsIgnoreCase(res.getDirective().getType())) { //$NON-NLS-1$
                        // A RESTART aimed at this index reruns the whole execute, which reads the
                        // source value again; the action states of both runs are combined.
                        res = execute(ctxt);
                        actionValidatedState = actionValidatedState.combineActionState(res.getActionValidated());
                        if (res.isContainingDirective()) {
                            // A directive coming out of the restarted run is passed upward at
                            // once, so the redirect below is not followed.
                            return ExecutionResultWrapper.combine(indexFound ? actionValidatedState.COND_OK : actionValidatedState.COND_KO, res);
                        }
                    } else {
                        // throw unhandled directive
                        throw new MExecutionException(
                                new MessageInfo(MRulesMessages.MRE_FLOW_CONTROL_UNKNOWN,
                                        res.getDirective().getType(),
                                        getImplementationId() + " (" + getName() + ')', //$NON-NLS-1$
                                        res.getDirective().getDebugInfo()),
                                this);
                    }
                } else {
                    // return directive to upper addon
                    return ExecutionResultWrapper.combine(indexFound ? actionValidatedState.COND_OK : actionValidatedState.COND_KO, res);
                }
            }
        }

        // recursion
        if (redirect != null) {
            // The redirect is used as a key without the liveCast string conversion, because
            // compileExecutable already converted it; only the action state of the redirected
            // lookup is kept, not any directive it returns.
            IExecutionResult res = lookupIndex(ctxt, redirect);
            actionValidatedState = actionValidatedState.combineActionState(res.getActionValidated());
        }

        // The condition part reflects only whether this level's key was found; for example, a
        // missed key whose redirect matches still yields COND_KO.
        return indexFound ? actionValidatedState.COND_OK : actionValidatedState.COND_KO;
    }

    // logs

    public void debugEntering(IExecutionContext ctxt, IAddon addon) {
        if (ctxt.isDebugEnabled()) {
            // enter in addon
            MAddonsUtils.debugEntering(ctxt, addon);

            ctxt.debug("Evaluating index."); //$NON-NLS-1$
        }
    }

    // Logs whether the key was found and which action list is about to run.
    protected void debugAfterIndex(IExecutionContext ctxt, boolean indexFound) {
        if (ctxt.isDebugEnabled()) {
            ctxt.debug(new StringBuilder("Index Evaluation result : ").append(indexFound).append('.').toString()); //$NON-NLS-1$
            ctxt.debug(new StringBuilder("Executing ").append(indexFound ? " actions." : " default actions.").append('.')
                    .toString()); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
        }
    }

    // toString

    @Override
    public String getImplementationId() {
        return INDEX_ID;
    }

    @Override
    public void toString(OuterWithLevel out) throws IOException {
        // Renders the index as switch-like pseudo code; every key is written in quotes whatever
        // its type.
        out.write("switch (").write(getSource()).writeln(") {");
        out.incLevel();
        if (index != null && !index.isEmpty()) {
            for (Map.Entry<Object, IndexAction> entry : index.entrySet()) {
                out.write("case \"").write(entry.getKey()).writeln("\":");
                out.incLevel();
                out.writeln(entry.getValue().getActions());
                if (entry.getValue().getRedirect() != null) {
                    out.write("redirect to: ").writeln(entry.getValue().getRedirect());
                }
                out.decLevel();
            }
        }
        // The default block is shown when there are non-empty default actions or a default
        // redirect.
        if ((defaultActions != null && !defaultActions.isEmpty()) || (defaultRedirect != null)) {
            out.write("default ").writeln(':');
            out.incLevel();
            out.writeln(defaultActions);
            if (defaultRedirect != null) {
                out.write("redirect to: ").writeln(defaultRedirect);
            }
            out.decLevel();
        }
        out.decLevel();
        out.writeln('}');
    }

    // ... clone

    @Override
    public MIndex clone() {
        // Deep-copies the source, each IndexAction and the default actions; map keys are reused
        // rather than copied.
        MIndex copy = (MIndex) super.clone();
        copy.source = MAddonsUtils.cloneAddon(source);
        if (index != null) {
            copy.index = new LinkedHashMap<Object, IndexAction>();
            for (Map.Entry<Object, IndexAction> entry : index.entrySet()) {
                copy.index.put(entry.getKey(), entry.getValue().clone());
            }
        }
        copy.defaultActions = MAddonsUtils.cloneAddons(defaultActions);
        return copy;
    }

    // ... equal, hashcode

    @Override
    public boolean equals(Object o) {
        // Compares both flags, the source, the index map, defaultRedirect and defaultActions;
        // liveCast is not part of equality.
        if (o == this)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        MIndex other = (MIndex) o;
        if (!(MBeanUtils.eq(stopAtFirstValidatedDefaultCondition, other.stopAtFirstValidatedDefaultCondition)
                && MBeanUtils.eq(stopAtFirstValidatedCondition, other.stopAtFirstValidatedCondition)
                && MBeanUtils.eq(source, other.source)
                && MBeanUtils.eq(this.index, other.index)
                && MBeanUtils.eq(defaultRedirect, other.defaultRedirect)
                && MBeanUtils.eq(defaultActions, other.defaultActions))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Multiplies the summed member hashes by 7 when stopAtFirstValidatedCondition is set and
        // by 3 when stopAtFirstValidatedDefaultCondition is set; with both set and a sum of 10,
        // the result is 210.
        return (stopAtFirstValidatedCondition ? 7 : 1)
                * (stopAtFirstValidatedDefaultCondition ? 3 : 1)
                * (MBeanUtils.computeHashCode(source) + MBeanUtils.computeHashCode(index)
                        + MBeanUtils.computeHashCode(defaultRedirect)
                        + MBeanUtils.computeHashCode(defaultActions));
    }

    // ... getters/setters

    public IReadAccessor getSource() {
        return source;
    }

    public void setSource(IReadAccessor source) {
        this.source = source;
    }

    public Map<Object, IndexAction> getIndex() {
        return index;
    }

    public void setIndex(Map<Object, IndexAction> index) {
        this.index = index;
    }

    public Object getDefaultRedirect() {
        return defaultRedirect;
    }

    public void setDefaultRedirect(Object defaultRedirect) {
        this.defaultRedirect = defaultRedirect;
    }

    public List<? extends IExecutable> getDefaultActions() {
        return defaultActions;
    }

    public void setDefaultActions(List<? extends IExecutable> defaultActions) {
        this.defaultActions = defaultActions;
    }

    public boolean isStopAtFirstValidatedCondition() {
        return stopAtFirstValidatedCondition;
    }

    public void setStopAtFirstValidatedCondition(boolean stopAtFirstValidatedCondition) {
        this.stopAtFirstValidatedCondition = stopAtFirstValidatedCondition;
    }

    public boolean isStopAtFirstValidatedDefaultCondition() {
        return stopAtFirstValidatedDefaultCondition;
    }

    public void setStopAtFirstValidatedDefaultCondition(boolean stopAtFirstValidatedDefaultCondition) {
        this.stopAtFirstValidatedDefaultCondition = stopAtFirstValidatedDefaultCondition;
    }

    @PersistantProperties(properties = @PersistantProperty(property = "actions"))
    public static class IndexAction extends AbstractAnonymousAddon {
        private static final long serialVersionUID = 1L;

        private List<? extends IExecutable> actions;
        private Object redirect;

        public List<? extends IExecutable> getActions() {
            return actions;
        }

        public void setActions(List<? extends IExecutable> actions) {
            this.actions = actions;
        }

        public Object getRedirect() {
            return redirect;
        }

        public void setRedirect(Object redirect) {
            this.redirect = redirect;
        }

        // ... equals/hashcode

        @Override
        public boolean equals(Object o) {
            if (o == this)
                return true;

            if (o == null || getClass() != o.getClass())
                return false;

            IndexAction ia = (IndexAction) o;
            if (!(MBeanUtils.eq(redirect, ia.redirect)
                    && MBeanUtils.eq(actions, ia.actions))) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Adds the hashes of the redirect and the actions, using the same members that equals
            // compares.
            return (MBeanUtils.computeHashCode(redirect) + MBeanUtils.computeHashCode(actions));
        }

        @Override
        public IndexAction clone() {
            // The action list is deep-copied; the redirect value is left to super.clone.
            IndexAction copy = (IndexAction) super.clone();
            copy.actions = MAddonsUtils.cloneAddons(actions);

            return copy;
        }

        @Override
        public String getImplementationId() {
            return "INDEX$IndexAction";
        }

        @Override
        public void toString(OuterWithLevel out) throws IOException {
            // Writes only a fixed label; the actions and redirect are rendered by MIndex.toString.
            out.write("IndexAction");
        }

    }

    // Throws once the current time has passed a positive end date; an end date of 0 disables the
    // check.
    private static void checkLicence() {
        if (__LICENCE_ENDS > 0) {
            if (System.currentTimeMillis() > __LICENCE_ENDS) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
            }
        }
    }

}
