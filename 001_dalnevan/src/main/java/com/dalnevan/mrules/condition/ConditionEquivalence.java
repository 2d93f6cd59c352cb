/*
 * Classifies how two conditions relate (same result, opposite result, or unrelated), with each
 * constant answering both boolean queries itself.
 */
package com.dalnevan.mrules.condition;

public enum ConditionEquivalence {
    EQUIVALENT {
        public final boolean isEquivalent() { return true; }
        public final boolean isNegated() { return false; }
    }, NEGATED {
        public final boolean isEquivalent() { return false; }
        public final boolean isNegated() { return true; }
    }, NONE {
        public final boolean isEquivalent() { return false; }
        public final boolean isNegated() { return false; }
    };

    public abstract boolean isEquivalent();
    public abstract boolean isNegated();
}
