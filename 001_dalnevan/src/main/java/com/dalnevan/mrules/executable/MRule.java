package com.dalnevan.mrules.executable;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.addon.IAddon;
import com.dalnevan.mrules.addon.MAddonsUtils;
import com.dalnevan.mrules.addon.PersistantProperties;
import com.dalnevan.mrules.addon.PersistantProperty;
import com.dalnevan.mrules.condition.ICondition;
import com.dalnevan.mrules.context.compile.ICompilationContext;
import com.dalnevan.mrules.context.execute.IExecutionContext;
import com.dalnevan.mrules.exception.MExecutionException;
import com.dalnevan.mrules.exception.MRuleInternalRuntimeException;
import com.dalnevan.mrules.exception.MRuleValidationException;
import com.dalnevan.mrules.util.out.Outable;
import com.dalnevan.mrules.util.out.OuterWithLevel;
import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MBeanUtils;
import com.dalnevan.util.MessageCode;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Contains execution flow of MRules statements.
 * 
 */
@PersistantProperties(properties = {
        @PersistantProperty(property = "condition"),
        @PersistantProperty(property = "thens", alias = "then"),
        @PersistantProperty(property = "elseifs", alias = "elseif"),
        @PersistantProperty(property = "elses", alias = "else"),
        @PersistantProperty(property = "stopAtFirstValidatedCondition", defaultValue = "false") })
public class MRule extends AbstractExecutable {

    ///// STATIC ATTRIBUTES

    /** Implementation ID. */
    public static final String RULE_ID = "RULE";

    private static final long serialVersionUID = 7516063698494059509L;

    ///// ATTRIBUTES

    /** Rule condition. */
    private ICondition condition;

    /** Actions to run if {@link #condition} is valid. */
    private List<? extends IExecutable> thens;

    /** Optional conditions/actions after "{@code if}" block. */
    private List<ElseIf> elseifs;

    /** Optional actions to perform if condition is not validated. */
    private List<? extends IExecutable> elses;

    /** Stop at first validated condition if {@code true} (default: {@code false}). */
    private boolean stopAtFirstValidatedCondition = false;

    ///// CONSTRUCTORS

    /**
     * Constructor with no parameters. Mainly used for default empty constructors.
     */
    public MRule() {

        // No condition and no actions: this is a default rule whose branches are filled in through
        // the setters.
        this(null, null, null);
    } // constructor

    /**
     * Constructor for default MRule.
     * 
     * @param thens actions to perform
     */
    public MRule(final List<IExecutable> thens) {

        this(null, thens, null);
    } // constructor

    /**
     * Constructor for mandatory condition.
     * 
     * @param condition condition to check
     * @param thens actions to perform if condition is validated
     */
    public MRule(final ICondition condition, final List<IExecutable> thens) {

        this(condition, thens, null);
    } // constructor

    /**
     * Constructor for optional {@code else} condition.
     * 
     * @param condition condition to check
     * @param thens actions to perform if condition is validated
     * @param elses actions to perform if condition is not validated
     */
    public MRule(final ICondition condition, final List<IExecutable> thens, final List<IExecutable> elses) {

        // The lists are stored as given, not copied, so later changes by the caller show through.
        // ELSEIFs can only be set through setElseifs.
        this.condition = condition;
        this.thens = thens;
        this.elses = elses;
    } // constructor

    ///// METHODS

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.executable.AbstractExecutable#compileExecutable(com.dalnevan.mrules.context.compile.ICompilationContext)
     */
    @Override
    protected void compileExecutable(final ICompilationContext ctxt) throws MRuleValidationException {

        // Everything is compiled up front, including branches that may never run, so errors in any
        // branch surface at compile time.
        if (condition != null) {
            condition.compile(ctxt);
        } // if
        AbstractExecutable.compileExecutables(ctxt, thens);
        AbstractExecutable.compileExecutables(ctxt, elses);
        if (elseifs != null && !elseifs.isEmpty()) {
            for (ElseIf ei : elseifs) {
                ei.compile(ctxt);
            } // for
        } // if
    } // compileExecutable

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.executable.AbstractExecutable#internalExecute(com.dalnevan.mrules.context.execute.IExecutionContext)
     */
    @Override
    protected IExecutionResult internalExecute(final IExecutionContext ctxt) throws MExecutionException {

        debugEntering(ctxt, this);

        ctxt.debug("Evaluating IF condition.");

        // A missing condition counts as validated, so a default rule always runs its THEN actions
        // and never reaches its ELSEIF or ELSE branches.
        boolean conditionResult = condition == null || condition.evaluate(ctxt);
        if (condition != null && ctxt.isDebugEnabled()) {

            // Built only when debugging is on, so the string concatenation costs nothing
            // otherwise.
            ctxt.debug(new StringBuilder("IF condition execution result : ").append(conditionResult).append('.').toString());
        } // if

        IExecutionResult result;

        // Branches are exclusive: THEN runs when the condition holds, otherwise the first matching
        // ELSEIF. ELSE runs only when handleElseIfs returns null, meaning no ELSEIF exists or none
        // matched.
        if (conditionResult) {

            result = execute(ctxt, thens, stopAtFirstValidatedCondition);
        }
        else if ((result = handleElseIfs(ctxt)) == null) {

            ctxt.debug("Executing elses");
            result = execute(ctxt, elses, stopAtFirstValidatedCondition);
        } // else

        ExecutionResultState actionValidated = result.getActionValidated();

        if (result.isContainingDirective()) {

            // Only directives aimed at this rule are handled here; any other type throws. A
            // directive aimed at something else is returned upward, combined with this rule's
            // condition state, so an enclosing executable can act on it. In that case debugExiting
            // is not reached.
            if (result.getDirective().isApplyingTo(this)) {

                if ("RESTART".equalsIgnoreCase(result.getDirective().getType())) {

                    // A RESTART aimed at this rule runs the whole rule again from its own
                    // condition. The rerun's action state is merged into the state of the pass
                    // that asked for it, so actions from both passes count.
                    final IExecutionResult rerun = execute(ctxt);
                    actionValidated = actionValidated.combineActionState(rerun.getActionValidated());
                    if (rerun.isContainingDirective()) {
                        return ExecutionResultWrapper.combine(condition == null ? actionValidated.COND_NA
                                : conditionResult ? actionValidated.COND_OK : actionValidated.COND_KO, rerun);
                    }
                } // if

                else
                    throw new MExecutionException(new MessageInfo(MRulesMessages.MRE_FLOW_CONTROL_UNKNOWN, result.getDirective().getType(),
                            getImplementationId() + " (" + getName() + ')', result.getDirective().getDebugInfo()), this);
            } // if
            else { return ExecutionResultWrapper.combine(condition == null ? actionValidated.COND_NA
                    : conditionResult ? actionValidated.COND_OK : actionValidated.COND_KO, result); }
        } // if

        MAddonsUtils.debugExiting(ctxt, this, conditionResult);

        // The state reflects only the main condition. A rule whose condition failed but whose
        // ELSEIF matched still reports COND_KO.
        if (condition == null) {
            return actionValidated.COND_NA;
        } // if
        else if (conditionResult) {
            return actionValidated.COND_OK;
        } // else if
        else
            return actionValidated.COND_KO;
    } // internalExecute

    private IExecutionResult handleElseIfs(final IExecutionContext ctxt) throws MExecutionException {

        if (elseifs != null && !elseifs.isEmpty()) {

            ctxt.debug("Evaluating ELSEIF conditions.");

            for (ElseIf ei : elseifs) {

                // ELSEIFs are tried in list order and the first match wins. An ELSEIF without a
                // condition always matches, so any later ELSEIF and the ELSE never run.
                boolean elseIfResult = ei.condition == null || ei.condition.evaluate(ctxt);
                if (ei.condition != null && ctxt.isDebugEnabled()) {

                    ctxt.debug(new StringBuilder("ELSEIF condition execution result : ").append(elseIfResult).append('.').toString());
                } // if

                if (elseIfResult) {

                    ctxt.debug("Executing elseifs");
                    return execute(ctxt, ei.thens, stopAtFirstValidatedCondition);
                } // if
            } // for
        } // if

        // Null tells internalExecute that no ELSEIF matched and ELSE must run.
        return null;
    } // handleElseIfs

    public void debugEntering(final IExecutionContext ctxt, final IAddon addon) {

        // Returns early so no debug text is built when debugging is off.
        if (!ctxt.isDebugEnabled()) { return; }

        MAddonsUtils.debugEntering(ctxt, addon);

        if (condition == null) {

            ctxt.debug("No condition defined : reaching default MRule.");
            return;
        } // if

        ctxt.debug("Evaluating condition.");
    } // debugEntering

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.executable.IExecutable#getImplementationId()
     */
    @Override
    public String getImplementationId() {

        return RULE_ID;
    } // getImplementationId

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.executable.AbstractExecutable#clone()
     */
    @Override
    public MRule clone() {

        // Condition and every branch are cloned so that changing the copy never changes this rule.
        // The ELSEIF list is rebuilt element by element rather than shared.
        MRule rule = (MRule) super.clone();

        if (condition != null) {
            rule.condition = condition.clone();
        } // if
        rule.thens = MAddonsUtils.cloneAddons(thens);
        if (elseifs != null) {

            rule.elseifs = new ArrayList<ElseIf>(elseifs.size());
            for (ElseIf ei : elseifs) {
                rule.elseifs.add(ei.clone());
            } // for
        } // if
        rule.elses = MAddonsUtils.cloneAddons(elses);

        return rule;
    } // clone

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object o) {

        if (o == this) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        MRule rule = (MRule) o;

        // The flag takes part in equality, so two rules that differ only in
        // stopAtFirstValidatedCondition are not equal.
        return MBeanUtils.eq(stopAtFirstValidatedCondition, rule.stopAtFirstValidatedCondition) && MBeanUtils.eq(condition, rule.condition) && MBeanUtils.eq(thens, rule.thens)
                && MBeanUtils.eq(elseifs, rule.elseifs) && MBeanUtils.eq(elses, rule.elses);
    } // equals

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {

        // The flag scales the sum of the part hashes. For example, parts summing to 10 give 70
        // with the flag set and 10 without. Overflow simply wraps, which is harmless for a hash.
        return (stopAtFirstValidatedCondition ? 7 : 1)
                * (MBeanUtils.computeHashCode(condition) + MBeanUtils.computeHashCode(thens) + MBeanUtils.computeHashCode(elseifs)
                        + MBeanUtils.computeHashCode(elses));
    } // hashCode

    /*
     * (non-Javadoc)
     * 
     * @see com.dalnevan.mrules.util.out.Outable#toString(com.dalnevan.mrules.util.out.OuterWithLevel)
     */
    @Override
    public void toString(final OuterWithLevel outer) throws IOException {

        if (condition != null) {

            outer.write("if ");
            outer.incLevel().write(condition).decLevel();
            outer.writeln(" {");
        } // if
        else {
            outer.writeln("default {");
        } // else

        if (thens != null && !thens.isEmpty()) {
            outer.incLevel().writeln(thens).decLevel();
        } // if
        outer.writeln("}");

        if (elseifs != null && !elseifs.isEmpty()) {

            for (ElseIf branch : elseifs) {

                branch.toString(outer);
            } // for
        } // if

        if (elses != null && !elses.isEmpty()) {

            outer.writeln("else {");
            outer.incLevel().writeln(elses).decLevel();
            outer.writeln("}");
        } // if
    } // toString

    /**
     * @return the condition
     */
    public ICondition getCondition() {

        return condition;
    } // getCondition

    /**
     * @param condition the condition to set
     */
    public void setCondition(final ICondition condition) {

        this.condition = condition;
    } // setCondition

    /**
     * @return the action
     */
    public List<? extends IExecutable> getThens() {

        return thens;
    } // getThens

    /**
     * @param thens the action to set
     */
    public void setThens(final List<? extends IExecutable> thens) {

        this.thens = thens;
    } // setThens

    /**
     * @return the elseifs
     */
    public List<ElseIf> getElseifs() {

        return elseifs;
    } // getElseIfs

    /**
     * @param elseifs the elseifs to set
     */
    public void setElseifs(final List<ElseIf> elseifs) {

        this.elseifs = elseifs;
    } // setElseIfs

    /**
     * @return the elses
     */
    public List<? extends IExecutable> getElses() {

        return elses;
    } // getElses

    /**
     * @param elses the elses to set
     */
    public void setElses(final List<? extends IExecutable> elses) {

        this.elses = elses;
    } // setElses

    /**
     * @return <tt>true</tt> if differents rules conditions are mutually exclusive, <tt>false</tt> otherwise
     */
    public boolean isStopAtFirstValidatedCondition() {

        return stopAtFirstValidatedCondition;
    } // isStopAtFirstValidatedCondition

    /**
     * @param stopAtFirstValidatedCondition the stopAtFirstValidatedCondition to set
     */
    public void setStopAtFirstValidatedCondition(final boolean stopAtFirstValidatedCondition) {

        this.stopAtFirstValidatedCondition = stopAtFirstValidatedCondition;
    } // setStopAtFirstValidatedCondition

    ///// INNER CLASSES

    /**
     * Inner class containing conditions and actions for a {@code <elseif>} tag.
     */
    @PersistantProperties(properties = { @PersistantProperty(property = "condition"), @PersistantProperty(property = "thens", alias = "then") })
    public static class ElseIf implements Outable, Serializable, Cloneable {

        ///// STATIC ATTRIBUTES

        private static final long serialVersionUID = 1L;

        ///// ATTRIBUTES

        /** Condition to evaluate. */
        private ICondition condition;

        /** Actions to perform if condition is validated. */
        private List<? extends IExecutable> thens;

        ///// METHODS

        /**
         * Pre-compile {@link ElseIf}, condition and all actions.
         * 
         * @param ctxt compilation context
         * @throws MRuleValidationException if any action or condition can not be compiled
         */
        public void compile(final ICompilationContext ctxt) throws MRuleValidationException {

            if (condition != null) {
                condition.compile(ctxt);
            } // if
            AbstractExecutable.compileExecutables(ctxt, thens);
        } // compile

        /**
         * @return the condition
         */
        public ICondition getCondition() {

            return condition;
        } // getCondition

        /**
         * @param condition the condition to set
         */
        public void setCondition(final ICondition condition) {

            this.condition = condition;
        } // setCondition

        /**
         * @return the actions
         */
        public List<? extends IExecutable> getThens() {

            return thens;
        } // getThens

        /**
         * @param actions the actions to set
         */
        public void setThens(final List<? extends IExecutable> actions) {

            thens = actions;
        } // setThens

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(final Object o) {

            if (o == this) { return true; }
            if (o == null || getClass() != o.getClass()) { return false; }

            ElseIf ei = (ElseIf) o;

            return MBeanUtils.eq(condition, ei.condition) && MBeanUtils.eq(thens, ei.thens);
        } // equals

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {

            return MBeanUtils.computeHashCode(condition) + MBeanUtils.computeHashCode(thens);
        } // hashCode

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#clone()
         */
        @Override
        public ElseIf clone() {

            try {
                ElseIf ei = (ElseIf) super.clone();
                ei.condition = MAddonsUtils.cloneAddon(condition);
                ei.thens = MAddonsUtils.cloneAddons(thens);

                return ei;
            } catch (CloneNotSupportedException e) {

                // clone() declares no checked exception, so the failure is rethrown as a runtime
                // exception with the cause attached.
                throw new MRuleInternalRuntimeException(new MessageInfo(new MessageCode.DynamicMessageCode("CLONE_FAILURE", "Cloning " + getClass()
                        + " failed.")), e);
            } // catch
        } // clone

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {

            return OuterWithLevel.toString(this);
        } // toString

        /*
         * (non-Javadoc)
         * 
         * @see com.dalnevan.mrules.util.out.Outable#toString(com.dalnevan.mrules.util.out.OuterWithLevel)
         */
        @Override
        public void toString(final OuterWithLevel outer) throws IOException {

            outer.writeln("elseif ");
            outer.incLevel().write(condition).decLevel();
            outer.writeln(" {");
            outer.incLevel().writeln(thens).decLevel();
            outer.writeln(Character.valueOf('}'));
        } // toString
    } // inner class ElseIf

    ///// LICENCE VERIFICATION

    private static final String __MODULE_NAME = "BRE";
    private static final String __LICENCE_VERSION = "2";
    // Zero means no end date. The field is set only by the static block.
    private static long __LICENCE_ENDS = 0;

    static {

        try {

            // vérification de l'intégrité de la licence
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Integrity check: LC2 is decrypted with the embedded RSA public key, and the result
            // must equal the SHA-256 digest of LC1's UTF-8 bytes. Any change to LC1 without a
            // matching LC2 fails here.
            cipher.init(Cipher.DECRYPT_MODE,
                    KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
                            "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
                                    .toCharArray()))));
            if (!Arrays.equals(cipher.doFinal(LicenceHelper.LC2),
                    MessageDigest.getInstance("SHA-256").digest(LicenceHelper.LC1.getBytes(Charset.forName("UTF-8"))))) { throw new LicenceException(
                    new MessageInfo(Messages.MRE_LICENCE_INVALID)); }

            // vérification de la version de la licence
            String[] licence = LicenceHelper.LC1.split("\\|");

            // A blank end field leaves __LICENCE_ENDS at 0, which checkLicence treats as never
            // expiring.
            if (!licence[4].trim().isEmpty()) {
                // The value is read as epoch milliseconds, because checkLicence compares it with
                // System.currentTimeMillis().
                __LICENCE_ENDS = Long.parseLong(licence[4]);
            } // if

            // The version must equal "2" exactly; any other value is rejected. The next check
            // requires "BRE" to appear in the module list.
            if (!__LICENCE_VERSION.equals(licence[1])) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION, licence[1])); } // if

            // vérification que le module fait bien partie de la licence
            if (!licence[2].matches(".*\\;?" + __MODULE_NAME + "\\;?.*")) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_MODULE, __MODULE_NAME)); } // if

            // Expiry is checked only once, when the class is loaded. A licence that expires while
            // the class is in use does not stop it.
            checkLicence();

            LicenceHelper.printLicence(licence);
        } // try

        catch (LicenceException e) {
            // Licence exceptions are rethrown unchanged so the specific message is kept, such as
            // version, module or expiry.
            throw e;
        } // catch

        catch (Exception e) {
            // Any other failure is reported as an invalid licence, including a bad key, a
            // non-numeric end time or a missing field. Either way the class fails to initialise,
            // and later uses of MRule in the same class loader fail as well.
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        } // catch
    } // static

    private static void checkLicence() {

        // An end time of 0 or below disables the expiry check.
        if (__LICENCE_ENDS > 0 && System.currentTimeMillis() > __LICENCE_ENDS) { throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED)); }
    } // checkLicence
} // class
