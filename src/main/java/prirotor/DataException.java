/*
 * Checked exception for data errors, with or without a message.
 */
package prirotor;

public class DataException extends Exception {
    public DataException() {
    }

    public DataException(String message) {
        super(message);
    }
}
