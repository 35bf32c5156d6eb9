/*
 * Declares an empty final class with no fields or methods.
 */
package com.quavaren.wallaby.databinding;

public final class TwitterStatusListItemBinding {

}
