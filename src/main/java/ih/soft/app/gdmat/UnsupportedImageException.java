/*
 * Thrown at runtime with a fixed message when an image type is rejected.
 */
package ih.soft.app.gdmat;

final class UnsupportedImageException extends RuntimeException
{
    public UnsupportedImageException()
    {
        super("Image type not supported.");
    }
}
