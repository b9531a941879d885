/*
 * Base of the messages exchanged with the server. Each subclass names its verb, builds its request
 * JSON and parses response text through GetObject. GetObject checks a reply in a fixed order,
 * errorCode, then error, then offline access, before mapping it onto the expected class. Callers
 * then tell the results apart with the is...Obj methods.
 */
package com.seldalio.verbs;

import com.seldalio.conf.SeldalioDefs;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

public abstract class Verb {

    public static class Error {
        public String error;
        public String guruLink;
        public String guruText;
    }

    public static class ErrorCode {
        public int errorCode;
    }

    public static class Offline {
        public int access;
        public String offlineMessage;

        public String getOfflineMessage(String dflt) {
            // Example: null or "  " returns dflt; any non-blank text is returned untrimmed.
            return offlineMessage != null && offlineMessage.trim().length() > 0 ? offlineMessage : dflt;
        }
    }

    private final String verbName;

    public Verb(String verbName) {
        this.verbName = verbName;
    }

    public String getVerbName() {
        return verbName;
    }

    public abstract String request();

    public abstract Object response(String in);

    protected String JSONString(Object o) {
        return new Gson().toJson(o);
    }

    // returns null, Error, ErrorCode, Offline or an instance of cls
    protected Object GetObject(String in, Class<?> cls) {
        // Null or blank input gives null. Text that is not a JSON object, or that fails to map,
        // also gives null through the catch below.
        if (in == null || in.trim().length() == 0) return null;
        try {
            JsonObject obj = JsonParser.parseString(in).getAsJsonObject();
            Gson gson = gson();
            // errorCode is checked first, so a non-zero code wins even when error or access is
            // also set; errorCode 0 counts as no error.
            if (obj.has("errorCode") && obj.get("errorCode").getAsInt() != 0)
                return gson.fromJson(obj, ErrorCode.class);
            // error counts only as a non-empty JSON string; an empty string, a JSON null or an
            // object falls through.
            if (obj.has("error") && obj.get("error").isJsonPrimitive() && obj.get("error").getAsString().length() > 0)
                return gson.fromJson(obj, Error.class);
            // Only the ACCESS_OFFLINE value of access gives Offline; other values go on to cls.
            if (obj.has("access") && obj.get("access").getAsInt() == SeldalioDefs.ACCESS_OFFLINE)
                return gson.fromJson(obj, Offline.class);
            return gson.fromJson(obj, cls);
        } catch (Exception e) {
            return null;
        }
    }

    // inner classes are built through their constructor so that field initialisers run
    private Gson gson() {
        GsonBuilder builder = new GsonBuilder();
        // getClass() is the concrete subclass, so its own inner classes are found. Static nested
        // classes need no enclosing instance and are skipped.
        for (Class<?> c : getClass().getDeclaredClasses()) {
            if (Modifier.isStatic(c.getModifiers())) continue;
            try {
                // An inner class's implicit constructor takes the enclosing instance as its
                // parameter. A class without such a constructor is passed over by the empty catch
                // and falls back to Gson's default instance creation.
                final Constructor<?> ctor = c.getDeclaredConstructor(getClass());
                ctor.setAccessible(true);
                builder.registerTypeAdapter(c, new InstanceCreator<Object>() {
                    @Override
                    public Object createInstance(Type type) {
                        try {
                            // Verb.this is the verb GetObject was called on, so each new response
                            // object belongs to that verb.
                            return ctor.newInstance(Verb.this);
                        } catch (Exception e) {
                            // A construction failure surfaces as JsonParseException, which
                            // GetObject's catch turns into null.
                            throw new JsonParseException(e);
                        }
                    }
                });
            } catch (NoSuchMethodException e) {
            }
        }
        return builder.create();
    }

    public boolean isErrorObj(Object o) {
        return o instanceof Error;
    }

    public boolean isErrorCodeObj(Object o) {
        return o instanceof ErrorCode;
    }

    public boolean isOfflineObj(Object o) {
        return o instanceof Offline;
    }
}
