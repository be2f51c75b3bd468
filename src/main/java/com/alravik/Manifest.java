/*
 * Holds the push-message permission name as a compile-time string constant for code references.
 */
package com.alravik;

/** 自动生成的 Manifest 引用类。
 */
@SuppressWarnings("all")
public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE
                ="com.alravik.permission.C2D_MESSAGE";
    }
}
