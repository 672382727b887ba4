/*
 * Holds the C2D_MESSAGE permission name as a string constant for code to reference.
 */
package jp.torvinia.wancro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.torvinia.wancro.permission.C2D_MESSAGE";
    }
}
