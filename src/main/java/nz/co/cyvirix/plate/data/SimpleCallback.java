/*
 * Callback shape that reports either an int code with a message, or a result.
 */
package nz.co.cyvirix.plate.data;

public interface SimpleCallback<T> {

    void failure(int code, String message);

    void success(T t);
}
