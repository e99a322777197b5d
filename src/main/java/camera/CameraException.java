package camera;

/**
 * A camera that could not be started (CameraSourcePreview). Unchecked, as its callers catch it
 * without a throws clause.
 */
public class CameraException extends RuntimeException {
    public CameraException(String message, Throwable cause) {
        super(message, cause);
    }
}
