/*
 * An empty final class with no declared fields, methods or constructors.
 */
package com.elroro.video;

public final class ApkChannel$$ExternalSyntheticBackport0 {}
