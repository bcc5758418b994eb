package com.cyritix.wakeupringtones;

/**
 * Holds the step that makes a view blink; each run of it flips the view once.
 */
public class BlinkHelper {
    /**
     * Kept as given and never run here.
     */
    private final Runnable blinkStep;

    public BlinkHelper(Runnable blinkStep) {
        this.blinkStep = blinkStep;
    }
}
