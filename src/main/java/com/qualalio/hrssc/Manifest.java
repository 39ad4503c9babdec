/*
 * Declares the app's custom permission name as a string constant.
 */
package com.qualalio.hrssc;

public final class Manifest {

    public static final class permission {

        public static final String JPUSH_MESSAGE = "com.qualalio.hrssc.permission.JPUSH_MESSAGE";
    }
}
