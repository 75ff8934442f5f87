/*
 * Single-method callback through which an implementer receives an int state value.
 */
package com.rendavio;

public interface OnBleStateChangeListener {
    void onBleStateChange(int state);
}
