/*
 * Two unit-system constants, IP and SI.
 */
package com.syneza.modeller.model.building;

public enum Units {
    IP, SI
}
