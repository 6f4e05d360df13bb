package ih.soft.app.gdmat;

/**
 * Thrown when a story file holds a value that cannot be read.
 */
final class LoadException extends Exception
{
    LoadException(String message)
    {
        // Only a message is kept, with no cause.
        super(message);
    }
}
