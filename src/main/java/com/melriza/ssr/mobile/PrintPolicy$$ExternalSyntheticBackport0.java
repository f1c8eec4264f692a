/*
 * Declares an empty public final class with no members.
 */
package com.melriza.ssr.mobile;

public final class PrintPolicy$$ExternalSyntheticBackport0 {
}
