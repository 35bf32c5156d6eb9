/*
 * Holds this package's two custom permission names as string constants in a nested class.
 */
package com.talvetix.template;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talvetix.template.permission.C2D_MESSAGE";
        public static final String UA_DATA="com.talvetix.template.permission.UA_DATA";
    }
}
