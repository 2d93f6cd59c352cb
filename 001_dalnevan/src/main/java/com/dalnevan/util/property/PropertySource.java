/*
 * Holds the object and type a property is evaluated against, plus a nested PropertySource for the
 * current argument. reset sets both the base and the current source, while setCurSource and
 * setCurSourceType change only the current one. pushState and popState save and restore the
 * current source and type on a linked stack of State nodes and recycle popped nodes through a free
 * list. The argument source has its own stack, reached through pushArgState and popArgState, and
 * the static initializer repeats the licence check of PropertyCompiler.
 */
package com.dalnevan.util.property;

import com.dalnevan.util.Base64;
import com.dalnevan.util.LicenceException;
import com.dalnevan.util.LicenceHelper;
import com.dalnevan.util.MessageInfo;
import com.dalnevan.util.Messages;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class PropertySource extends CacheArrayProvider implements IPropertySource {
    // ---

    private Object curSource;

    private Class<?> curSourceType;

    /**
     * Source given to reset; the setters leave it unchanged, and popState on an empty stack clears
     * it.
     */
    private Object baseSource;

    private Class<?> baseSourceType;

    /**
     * Created on the first argument, argument type or pushArgState and kept afterwards; null means
     * there is no argument.
     */
    private IPropertySource curArgSource;

    /**
     * Top of the stack of saved current sources and types, linked through State.next.
     */
    private State savedState;

    /**
     * Popped nodes kept for reuse by pushState.
     */
    private State freeState;

    // ---

    private static long expiry;

    static {
        try {
            Cipher cipher;

            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ==".toCharArray()))));

            String licence;

            if (!(licence = new String(cipher.doFinal(LicenceHelper.LC2))).startsWith(LicenceHelper.LC1)) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID));
            }

            int pos;

            if ((pos = licence.lastIndexOf("###")) >= 0) {
                expiry = Long.parseLong(licence.substring(pos + 3));
            }

            if (!"1.x".equals(LicenceHelper.LC1.substring(LicenceHelper.LC1.indexOf('|') + 1, LicenceHelper.LC1.lastIndexOf('|')))) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_VERSION));
            }

            if (expiry > 0 && System.currentTimeMillis() > expiry) {
                throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_EXPIRED));
            }

            LicenceHelper.printLicence(licence);
        } catch (LicenceException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenceException(new MessageInfo(Messages.MRE_LICENCE_INVALID), e);
        }
    }

    // ---

    public PropertySource() {
        this(null, null, null, null);
    }

    public PropertySource(Object source) {
        this(source, null, null, null);
    }

    /**
     * The second argument is the type of the current argument, not of the source; the source type
     * comes from source itself.
     */
    public PropertySource(Object source, Class<?> type) {
        this(source, null, null, type);
    }

    public PropertySource(Object source, Object curArg) {
        this(source, null, curArg, null);
    }

    public PropertySource(Class<?> type) {
        this(null, type, null, null);
    }

    public PropertySource(Class<?> type, Class<?> curArgType) {
        this(null, type, null, curArgType);
    }

    public PropertySource(Class<?> type, Object curArg) {
        this(null, type, curArg, null);
    }

    public PropertySource(Object source, Class<?> type, Object curArg, Class<?> curArgType) {
        reset(source, type);

        // With no argument value, an argument source is created only for a real type; null or
        // Void.class leaves none.
        if (curArg == null) {
            if (curArgType == null || curArgType == Void.class) {
                return;
            }

            setCurArgType(curArgType);
        } else {
            setCurArg(curArg);
        }
    }

    @Override
    public final void reset(Object source, Class<?> type) {
        if (source == null) {
            baseSource = curSource = null;
            // Without a source the given type is used, with Void.class counting as no type.
            baseSourceType = curSourceType = type == Void.class ? null : type;
        } else if (source instanceof Class) {
            // A Class passed as the source is taken as the type, with no source object.
            baseSource = curSource = null;
            baseSourceType = curSourceType = (Class<?>)source;
        } else {
            baseSource = curSource = source;
            baseSourceType = curSourceType = source.getClass();
        }

        // Only the top saved node returns to the free list, and the saved stack is emptied.
        if (savedState != null) {
            savedState.next = freeState;
            freeState = savedState;
            savedState = null;
        }

        // The argument source is cleared but kept for reuse.
        if (curArgSource != null) {
            curArgSource.reset(null, null);
        }
    }

    @Override
    public Object getCurSource() {
        return curSource;
    }

    @Override
    public void setCurSource(Object source) {
        curSource = source;
        curSourceType = source == null ? null : source.getClass();
    }

    @Override
    public Object getBaseSource() {
        return baseSource;
    }

    @Override
    public Class<?> getCurSourceType() {
        return curSourceType;
    }

    @Override
    public void setCurSourceType(Class<?> type) {
        curSource = null;
        // Setting a type drops the current object, so the two cannot disagree.
        curSourceType = type == Void.class ? null : type;
    }

    @Override
    public Class<?> getBaseSourceType() {
        return baseSourceType;
    }

    @Override
    public void setCurArg(Object arg) {
        if (curArgSource == null) {
            // The first argument goes through the PropertySource(Object) constructor, so a Class
            // there is taken as a type; later calls use setCurSource instead.
            curArgSource = new PropertySource(arg);
        } else {
            curArgSource.setCurSource(arg);
        }
    }

    @Override
    public Object getCurArg() {
        return curArgSource == null ? null : curArgSource.getCurSource();
    }

    @Override
    public void setCurArgType(Class<?> type) {
        if (curArgSource == null) {
            curArgSource = new PropertySource(type);
        } else {
            curArgSource.setCurSourceType(type);
        }
    }

    @Override
    public Class<?> getCurArgType() {
        // Never returns null: Void.class stands both for no argument source and for no argument
        // type.
        return curArgSource == null ? Void.class : curArgSource.getCurSourceType() == null ? Void.class : curArgSource.getCurSourceType();
    }

    @Override
    public void pushArgState() {
        // A new empty argument source saves nothing; popArgState on it then finds no saved state
        // and clears it through reset, leaving the same empty state.
        if (curArgSource == null) {
            curArgSource = new PropertySource();
        } else {
            curArgSource.pushState();
        }
    }

    @Override
    public void popArgState() {
        // Expects pushArgState to have run first, since curArgSource can still be null before
        // that.
        curArgSource.popState();
    }

    @Override
    public void pushState() {
        State state;

        // Reuses a freed node when one is available instead of allocating a new one.
        if (freeState == null) {
            state = getStateInstance();
        } else {
            state = freeState;
            freeState = state.next;
        }

        // Only the current source and type are saved; the base values and the argument source are
        // not.
        populateState(state);

        state.next = savedState;
        savedState = state;
    }

    @Override
    public void popState() {
        // On an empty stack, popState clears everything through reset(null, null), base source
        // included.
        if (savedState != null) {
            restoreState(savedState);

            State state;

            state = savedState;
            savedState = savedState.next;

            state.next = freeState;
            freeState = state;
        } else {
            reset(null, null);
        }
    }

    @Override
    public boolean hasSavedState() {
        return savedState != null;
    }

    /**
     * A subclass that saves more state returns a State subclass here and extends populateState and
     * restoreState to match.
     */
    protected State getStateInstance() {
        return new State();
    }

    protected void populateState(State state) {
        state.source = curSource;
        state.sourceType = curSourceType;
    }

    protected void restoreState(State state) {
        curSource = state.source;
        curSourceType = state.sourceType;
    }

    // ---

    public static class State {
        private Object source;

        private Class<?> sourceType;

        /**
         * Link shared by the saved stack and the free list.
         */
        private State next;

        protected State() {
            super();
        }
    }
}
