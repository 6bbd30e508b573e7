package com.welmevex.parents;

public final class Manifest {

    public static final class permission {

        public static final String JPUSH_MESSAGE = "com.welmevex.parents.permission.JPUSH_MESSAGE";

    }
}
