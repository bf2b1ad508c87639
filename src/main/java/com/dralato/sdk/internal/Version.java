/*
 * Holds the build label as a public static string.
 */
package com.dralato.sdk.internal;

public class Version {
    public static String VERSION = "2.0.2-1-g22bfcc1-Android";
}
