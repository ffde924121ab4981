/*
 * Checks how DalmenixBackendErrorHandler maps each kind of RetrofitError to the app's own
 * exception types. Network and conversion failures, HTTP statuses and JSON error descriptions each
 * get their own type, and an unexpected error comes back as the same object.
 */
package com.dalmenix.app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmenix.app.net.DalmenixBackendErrorHandler.*;
import com.google.gson.Gson;

import org.junit.Test;

import java.io.IOException;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;

public class DalmenixBackendErrorHandlerTest {
    private static final String URL = "http://127.0.0.1/api/x";
    private final GsonConverter mConverter = new GsonConverter(new Gson());
    private final DalmenixBackendErrorHandler mHandler = new DalmenixBackendErrorHandler();

    /**
     * Builds an HTTP error with the given status and an optional JSON body, where null means no
     * body, and returns what the handler turns it into.
     */
    private Throwable http(int status, String body) {
        Response response = new Response(URL, status, "", Collections.<Header>emptyList(),
                body == null ? null : new TypedByteArray("application/json", body.getBytes()));
        return mHandler.handleError(RetrofitError.httpError(URL, response, mConverter, Object.class));
    }

    @Test
    public void mapsEachFailureKind() {
        assertTrue(mHandler.handleError(RetrofitError.networkError(URL, new IOException())) instanceof ConnectionException);
        Response ok = new Response(URL, 200, "", Collections.<Header>emptyList(), null);
        assertTrue(mHandler.handleError(RetrofitError.conversionError(URL, ok, mConverter, Object.class,
                new ConversionException("bad"))) instanceof SerializingException);
        // For status 400 the description decides: "Invalid authCode." gives
        // InvalidAuthCodeException, another or a missing description gives InternalServerError,
        // and a body that is not JSON gives SerializingException.
        assertTrue(http(400, "{\"description\":\"Invalid authCode.\"}") instanceof InvalidAuthCodeException);
        assertTrue(http(400, "{\"description\":\"Other.\"}") instanceof InternalServerError);
        assertTrue(http(400, "{}") instanceof InternalServerError);
        assertTrue(http(400, "<html>") instanceof SerializingException);
        // A 404 maps to NoSuchFileException and a 418 to InvalidAuthorizationException, with or
        // without a body.
        assertTrue(http(404, null) instanceof NoSuchFileException);
        assertTrue(http(418, null) instanceof InvalidAuthorizationException);
        // For a 500 the exception message is the body's description, and with no body it is
        // "Internal Server Error".
        Throwable server = http(500, "{\"description\":\"boom\"}");
        assertTrue(server instanceof InternalServerError);
        assertEquals("boom", server.getMessage());
        assertEquals("Internal Server Error", http(500, null).getMessage());
        // An unexpected error is returned as the same instance, not wrapped.
        RetrofitError teapot = RetrofitError.unexpectedError(URL, new RuntimeException());
        assertEquals(teapot, mHandler.handleError(teapot));
    }
}
