package net.norvonor.norvonor;

/**
 * An error answer: its code, status message and the error text that NorvonorActivity toasts.
 */
public class ErrorEvent {
    public int code;
    public String message;
    public String error;

    public ErrorEvent(int code, String message, String error) {
        this.code = code;
        this.message = message;
        this.error = error;
    }
}
