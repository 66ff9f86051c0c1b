/*
 * Declares an empty final class with no members and no behaviour.
 */
package com.jaltavex.launcher;

public final class ContentRoot$$ExternalSyntheticBackport0 {}
