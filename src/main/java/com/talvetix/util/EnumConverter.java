package com.talvetix.util;

/**
 * An enum constant that stands for a stored value (e.g. a number in the app config), so lookups
 * never depend on ordinals.
 */
public interface EnumConverter<E extends Enum<E>, V> {

    V convert();
}
