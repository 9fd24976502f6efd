/*
 * Exposes a single permission name as a constant for callers.
 */
package com.google.android.gms.identity;

public final class Manifest
{

    public static final class permission
    {

        /**
         * Compile-time constant, so callers inline its value.
         */
        public static final String C2D_MESSAGE = "com.calvotor.sennokaizoku.permission.C2D_MESSAGE";

        public permission()
        {
        }
    }


    public Manifest()
    {
    }
}
