package com.welmevex.interfaces;

/**
 * Told which child the user picked in the child chooser (its index in the parent's children).
 */
public interface OnBabySel {

    void babySel(int sel);
}
