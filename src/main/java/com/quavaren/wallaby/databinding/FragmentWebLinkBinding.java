/*
 * Declares an empty final class with no declared fields or methods.
 */
package com.quavaren.wallaby.databinding;

public final class FragmentWebLinkBinding {}
