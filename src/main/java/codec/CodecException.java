package codec;

/**
 * Text that cannot be decoded.
 */
public class CodecException extends Exception {

    public CodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
