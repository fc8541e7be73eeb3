package com.talnora.android.followme.asceports13;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * The permission string must match the package name declared in the manifest.
     */
    public static final class permission {
        /**
         * Permission used to receive push notifications
         */
        public static final String C2D_MESSAGE="com.talnora.android.followme.asceports13.permission.C2D_MESSAGE";
    }
}
