/*
 * Three numbered source codes; DeviceInfo reports SOURCE_ONE.
 */
package com.quarolia.msheur.utils;

public class SourceKind {
    public static int SOURCE_ZERO = 0;

    public static int SOURCE_ONE = 1;

    public static int SOURCE_TWO = 2;
}
