/*
 * Enumerates Android lifecycle stages, from Created through Destroyed.
 */
package com.peltavan.mhome;

public enum EnumAppLifecycle {
    Created,
    Started,
    Resumed,
    Paused,
    Stopped,
    SaveInstanceState,
    Destroyed
}
