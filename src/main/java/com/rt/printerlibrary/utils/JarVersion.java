/*
 * Holds a fixed version string for the printer library.
 */
package com.rt.printerlibrary.utils;

public class JarVersion {
    public static final String VERSION = "2.0.04_AP02";
}
