/*
 * Names the flash states, with UNKNOWN as ordinal 0.
 */
package camera;

public enum FlashState {
    UNKNOWN, NONE, READY, FIRED
}
