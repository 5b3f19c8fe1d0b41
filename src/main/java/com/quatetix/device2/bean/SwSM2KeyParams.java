/*
 * Getters only; implementations decide where the three values come from.
 */
package com.quatetix.device2.bean;

/**
 * An SM2 key held by the server: its index, type and size.
 */
public interface SwSM2KeyParams {
    int getKeyIndex();

    int getKeyType();

    int getBits();
}
