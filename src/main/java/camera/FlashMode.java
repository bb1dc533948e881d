/*
 * Names the flash modes, with UNKNOWN as ordinal 0.
 */
package camera;

public enum FlashMode {
    UNKNOWN, AUTO, ON, OFF
}
