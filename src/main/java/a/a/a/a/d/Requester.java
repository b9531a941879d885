package a.a.a.a.d;

import com.stripe.android.stripe3ds2.exceptions.SDKRuntimeException;

import java.io.IOException;

/**
 * Defines an object used for making requests.
 */
public interface Requester {

    /**
     * Defines method for making requests.
     *
     * @param uri         URL to send the request to
     * @param encodedData data to send in the request
     * @return {@link p} object representing the response.
     */
    p send(
            String uri,
            String encodedData
    ) throws IOException, SDKRuntimeException;
}
