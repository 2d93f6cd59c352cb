package com.dalnevan.mrules.addon;

import java.util.HashSet;
import java.util.Set;

/**
 * Return cache activation result
 * <p/>
 * First call global cache resolver to enable global override.
 * If global did not return false, inspect added features for feature-specific override.
 * If feature is found in hashset, false is used. Otherwise, global result is used.
 */
public class SpecificCacheActivationResolver extends GlobalCacheActivationResolver {

    /**
     * Names of features whose cache is disabled. The constructor stores the caller's set itself,
     * so later changes to that set affect results.
     */
    Set<String> disabledFeatures = new HashSet<String>();

    /**
     * @param globalEnabled
     * @param disabledFeatures
     */
    public SpecificCacheActivationResolver(boolean globalEnabled, Set<String> disabledFeatures) {
        super(globalEnabled);

        this.disabledFeatures = disabledFeatures;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCacheEnabled(String featureName) {
        // cache may have been globally diasbled
        if (!isCacheGlobalyEnabled()) {
            return false;
        }

        // A feature is enabled unless it is listed here. This check is reached only when caching
        // is globally enabled.
        if (!disabledFeatures.contains(featureName)) {
            return true;
        }

        return false;
    }
}
