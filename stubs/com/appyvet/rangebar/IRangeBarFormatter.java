package com.appyvet.rangebar;

/**
 * Stand-in for the material range bar library (not served here): turns a tick's value into the
 * label drawn over its pin.
 */
public interface IRangeBarFormatter {
    String format(String value);
}
