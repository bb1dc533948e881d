/*
 * Names the auto-exposure states, with UNKNOWN as ordinal 0.
 */
package camera;

public enum AeState {
    UNKNOWN, INACTIVE, SEARCHING, FLASH_REQUIRED, CONVERGED, LOCKED
}
