/*
 * Names the torch states, with UNKNOWN as ordinal 0.
 */
package camera;

public enum TorchState {
    UNKNOWN, OFF, ON
}
