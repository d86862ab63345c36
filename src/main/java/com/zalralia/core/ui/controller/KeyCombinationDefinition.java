/*
 * Shared keyboard shortcuts as static constants, so handlers can compare events against one
 * instance of each combination.
 */
package com.zalralia.core.ui.controller;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

public final class KeyCombinationDefinition {

    public static final KeyCombination ENTER =
            new KeyCodeCombination(KeyCode.ENTER);

    /**
     * Enter with Control held; a KeyCodeCombination treats modifiers it does not list as required
     * up, so plain Enter does not match this.
     */
    public static final KeyCombination CTRL_ENTER =
            new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN);

    public static final KeyCombination CTRL_F =
            new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);

    public static final KeyCombination CTRL_I = new KeyCodeCombination(KeyCode.I, KeyCombination.CONTROL_DOWN);

    public static final KeyCombination CTRL_L = new KeyCodeCombination(KeyCode.L, KeyCombination.CONTROL_DOWN);

    public static final KeyCombination CTRL_S =
            new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN);

    /**
     * Control and Alt must both be down with D, and Shift must be up.
     */
    public static final KeyCombination CTRL_ALT_D = new KeyCodeCombination(KeyCode.D, KeyCombination.CONTROL_DOWN, KeyCombination.ALT_DOWN);

    /**
     * All three of Control, Alt and Shift must be held with C.
     */
    public static final KeyCombination CTRL_CEP = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN, KeyCombination.ALT_DOWN,
            KeyCombination.SHIFT_DOWN);

}
