package a.a.a.a.d;

import a.a.a.a.e.c;

import java.io.Serializable;

/**
 * Defines an object used for handling {@link a.a.a.a.e.c} objects.
 */
public interface Handler {

    /**
     * Defines method for handling {@link a.a.a.a.e.c} objects.
     *
     * @param challengeRequest {@link a.a.a.a.e.c} object representing the challenge request.
     */
    void handle(c challengeRequest);

    /**
     * Defines methods required for creating a {@link Handler}.
     **/
    interface Factory extends Serializable {

        /**
         * Implementations must stay serializable, since Factory extends Serializable; each call
         * builds a handler for one SDK reference number.
         */
        Handler create(String sdkReferenceNumber);
    }
}
