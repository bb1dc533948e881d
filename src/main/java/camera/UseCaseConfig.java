package camera;

/**
 * Options of one use case, handed on to the capture request unchanged.
 */
public final class UseCaseConfig {
}
