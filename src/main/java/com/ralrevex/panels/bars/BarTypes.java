/*
 * Declares three bar kinds as plain enum constants: opacity, color and hair color.
 */
package com.ralrevex.panels.bars;

public enum BarTypes {
    OPACITY,
    COLOR,
    HAIRCOLOR
}
