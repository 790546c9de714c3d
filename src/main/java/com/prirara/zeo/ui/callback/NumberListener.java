package com.prirara.zeo.ui.callback;

/**
 * This interface contains the callback for when a number is entered
 */
public interface NumberListener {
    void onNumberEntered(String enteredNumber);
}
