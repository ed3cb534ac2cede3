package nz.co.cyvirix.plate.data;

import retrofit.Callback;
import retrofit.RetrofitError;

/**
 * A Retrofit Callback whose failures arrive as a CustomError.
 */
public abstract class CustomCallback<T> implements Callback<T> {

    @Override
    public void failure(RetrofitError error) {
        failure(new CustomError(error));
    }

    public abstract void failure(CustomError customError);
}
