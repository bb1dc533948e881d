/*
 * Names where a lens faces, with UNKNOWN as ordinal 0.
 */
package camera;

public enum LensFacing {
    UNKNOWN, FRONT, BACK, EXTERNAL
}
