package verification;

/**
 * Handed to InjectingRef.defineApplication by an embedding app that verifies tokens; the library
 * only keeps it.
 */
public interface TokenVerification {
}
