/*
 * Carries a user message, optional technical detail and a display mode. Every constructor funnels
 * into one of two that set both final fields, and those taking only a message default to
 * SHOW_PRODUCTION with no detail.
 */
package app.util;

/**
 * An error the app shows or logs. The message is the text for the user, detail the technical
 * cause (logged with it), and displayMode tells the viewer whether the message itself is shown.
 * Unchecked: image/Series rethrows it from @SneakyThrows methods whose callers catch it.
 */
public class AppException extends RuntimeException {

    public enum DisplayMode { SHOW_PRODUCTION, HIDE }

    public final String detail;
    public final DisplayMode displayMode;

    public AppException(String message) {
        // The cast to String picks the String-detail constructor over the Throwable one, since a
        // bare null would match both.
        this(message, (String) null, DisplayMode.SHOW_PRODUCTION);
    }

    public AppException(String message, DisplayMode displayMode) {
        this(message, (String) null, displayMode);
    }

    public AppException(String message, String detail, DisplayMode displayMode) {
        super(message);
        this.detail = detail;
        this.displayMode = displayMode;
    }

    public AppException(String message, Throwable cause) {
        this(message, cause, DisplayMode.SHOW_PRODUCTION);
    }

    public AppException(String message, Throwable cause, DisplayMode displayMode) {
        super(message, cause);
        // The detail is the cause's own message, so a null cause, or a cause with no message,
        // gives a null detail.
        this.detail = cause == null ? null : cause.getMessage();
        this.displayMode = displayMode;
    }
}
