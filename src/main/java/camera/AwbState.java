/*
 * Names the auto-white-balance states, with UNKNOWN as ordinal 0.
 */
package camera;

public enum AwbState {
    UNKNOWN, INACTIVE, METERING, CONVERGED, LOCKED
}
