package nz.co.cyvirix.plate.data;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A failed request as the app shows it: the HTTP status (0 when no response arrived) and a
 * message, the server's own or the one CustomErrorHandler gave a network failure.
 */
public class CustomError {

    private int code;
    private String message;

    public CustomError(RetrofitError error) {
        Response response = error.getResponse();
        message = error.getMessage();
        if (response != null) {
            code = response.getStatus();
            // The server's error body carries its message; a body that can't be read keeps
            // Retrofit's.
            try {
                CustomError body = (CustomError) error.getBodyAs(CustomError.class);
                if (body != null && body.message != null) {
                    message = body.message;
                }
            } catch (RuntimeException e) {
                // Keep Retrofit's message.
            }
        }
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
