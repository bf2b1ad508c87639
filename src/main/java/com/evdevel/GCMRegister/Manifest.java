package com.evdevel.GCMRegister;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * GCM expects this permission named as the package plus ".permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE="com.evdevel.GCMRegister.permission.C2D_MESSAGE";
    }
}
