package auth;

/**
 * Mirroring licence check of a target. Its answer comes as a VerifyEvent, so the callback that a
 * caller hands to StatusRefresher.verify declares nothing.
 */
public final class MirrorVerifier {
    private MirrorVerifier() {
    }

    public interface Callback {
    }
}
