/*
 * Exposes one custom permission name as a compile-time string constant for code lookups.
 */
package com.synerio.recargasnauta;

public final class Manifest
{
    public final static class permission
    {
        public static final String C2D_MESSAGE = "com.synerio.recargasnauta.permission.C2D_MESSAGE";
    }
}
