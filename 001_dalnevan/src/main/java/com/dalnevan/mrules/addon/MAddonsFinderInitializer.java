/*
 * Runs MAddonsFinder's load step when called through the ExtraInitializer contract.
 */
package com.dalnevan.mrules.addon;

import com.dalnevan.util.ExtraInitializer;

public class MAddonsFinderInitializer implements ExtraInitializer {

    public void load() {
        MAddonsFinder.load();
    }
}
