/*
 * Lists the operating system kinds a NodeInfo can record through setOsInfo.
 */
package com.amazon.sct.nosqlextractor.structures;

public enum OSInfo {
    UNIX,
    WINDOWS,
    NO_DETECT
}
