package com.wellarel.commons.license;

/**
 * A licensing failure. The message is technical (for logs); the localized message is the text
 * shown to the user, taken from LicenseStrings or from the licence server.
 */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * May be null, in which case the technical message is shown instead.
     */
    private final String userMessage;

    public LicenseException(String message, String userMessage) {
        super(message);
        this.userMessage = userMessage;
    }

    public LicenseException(String message, String userMessage, Throwable cause) {
        super(message, cause);
        this.userMessage = userMessage;
    }

    @Override
    public String getLocalizedMessage() {
        // Throwable.toString uses this method, so logging the exception with toString shows the
        // user text.
        return userMessage != null ? userMessage : getMessage();
    }

}
