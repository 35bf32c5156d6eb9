package com.quavaren.wallaby.feature;

/**
 * A feature fragment with its own navigation (back stack); a container makes it the primary
 * navigation fragment so Back reaches it first.
 */
public interface FeatureWithNav {
}
