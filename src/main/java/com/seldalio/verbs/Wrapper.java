/*
 * Exposes a verb's name and request JSON; request and requestData both return the same
 * verb.request() string.
 */
package com.seldalio.verbs;

public class Wrapper {

    private final Verb verb;

    public Wrapper(Verb verb) {
        this.verb = verb;
    }

    public String verbName() {
        return verb.getVerbName();
    }

    public String request() {
        return verb.request();
    }

    public String requestData() {
        return verb.request();
    }
}
