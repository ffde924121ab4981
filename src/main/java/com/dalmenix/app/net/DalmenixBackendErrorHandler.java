/*
 * Translates each Retrofit failure into one of the nested RuntimeException classes, so callers can
 * branch by exception class instead of reading status codes. handleError tests the failure kind
 * first (network, then conversion) and only then the HTTP status. For 400 and 500 it reads the
 * body as ApiError, and any status it does not match comes back as the original RetrofitError.
 * NetworkManager checks these classes with instanceof, either on a caught exception or on the
 * cause of the RetrofitError passed to a callback.
 */
package com.dalmenix.app.net;

import com.dalmenix.app.data.entity.retrofit.ApiError;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

public class DalmenixBackendErrorHandler implements ErrorHandler {
    private static final String TAG = DalmenixBackendErrorHandler.class.getSimpleName();

    /**
     * A 400 body's description must equal this text exactly, trailing period included, to count as
     * a wrong login code.
     */
    private static final String INVALID_AUTH_CODE = "Invalid authCode.";

    @Override
    public Throwable handleError(RetrofitError cause) {
        // Starts as the original error, so a failure without a response, or with an unmatched
        // status, is returned unchanged.
        Throwable exception = cause;
        // Kind is tested before status, so network and conversion failures never reach the status
        // branches below.
        if(cause.getKind() == RetrofitError.Kind.NETWORK){
            exception = new ConnectionException("Can't connect to backend.", cause);
        }
        else if (cause.getKind() == RetrofitError.Kind.CONVERSION) {
            exception = new SerializingException("Can't parse response.", cause);
        }
        else if (cause.getResponse() != null) {
            // For 400, only a matching description gives InvalidAuthCodeException; a null body or
            // any other description becomes InternalServerError with a fixed message.
            if(cause.getResponse().getStatus() == 400){
                // If converting the body throws, the catch below returns SerializingException,
                // still keeping the RetrofitError as cause.
                try{
                    ApiError error = (ApiError) cause.getBodyAs(ApiError.class);
                    if(error != null && INVALID_AUTH_CODE.equals(error.getDescription())) {
                        exception = new InvalidAuthCodeException(INVALID_AUTH_CODE, cause);
                    } else {
                        exception = new InternalServerError("Internal Server Error", cause);
                    }

                }catch(Exception e){
                    exception = new SerializingException("Server returned something wrong... Can not convert Body to specific Error entity", cause);
                }
            }
            else if (cause.getResponse().getStatus() == 418) {
                // 418 marks a rejected token; NetworkManager reacts to this class by clearing
                // credentials and opening SendCodeActivity.
                exception = new InvalidAuthorizationException("Invalid token.", cause);
            }
            else if (cause.getResponse().getStatus() == 404) {
                exception = new NoSuchFileException("Not found.", cause);
            }
            else if (cause.getResponse().getStatus() == 204) {
                // A 204 that reaches this branch yields the same class as 404 and differs only in
                // its message.
                exception = new NoSuchFileException("Was removed.", cause);
            }
            else if (cause.getResponse().getStatus() == 500){
                try{
                    ApiError error = (ApiError) cause.getBodyAs(ApiError.class);
                    if(error != null) {
                        // For 500 the server's own description becomes the exception message; a
                        // null body falls back to the fixed text.
                        exception = new InternalServerError(error.getDescription(), cause);
                    } else {
                        exception = new InternalServerError("Internal Server Error", cause);
                    }

                }catch(Exception e){
                    exception = new SerializingException("Server returned something wrong... Can not convert Body to specific Error entity", cause);
                }
            }
        }
        return exception;
    }

    /**
     * Every class below carries the RetrofitError as its cause, so the response and status stay
     * reachable from the thrown exception.
     */
    public static class DalmenixBackendException extends RuntimeException {
        public DalmenixBackendException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    public static class ConnectionException extends RuntimeException {
        public ConnectionException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    public static class SerializingException extends RuntimeException{

        public SerializingException(String message, Throwable cause) {
            super(message, cause);
        }
        
    }

    public static class InvalidAuthCodeException extends RuntimeException {
        public InvalidAuthCodeException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    public static class InvalidAuthorizationException extends RuntimeException {
        public InvalidAuthorizationException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    public static class InternalServerError extends RuntimeException {
        public InternalServerError(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    public static class NoSuchFileException extends RuntimeException {

        public NoSuchFileException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }
}
