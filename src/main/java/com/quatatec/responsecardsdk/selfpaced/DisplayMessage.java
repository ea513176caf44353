package com.quatatec.responsecardsdk.selfpaced;

/**
 * A message shown on a keypad display: a top line and a bottom line. Text longer than the keypad
 * line is cut.
 *
 */
public class DisplayMessage {

    /**
     * Both lines start as null.
     */
    private String topMessage;
    private String bottomMessage;

    /**
     * Get the top line
     * @return The top line, or null if none
     */
    public String getTopMessage() {
        return topMessage;
    }

    /**
     * Set the top line
     * @param topMessage The top line
     */
    public void setTopMessage(String topMessage) {
        // Stored exactly as given, with no length check or trimming.
        this.topMessage = topMessage;
    }

    /**
     * Get the bottom line
     * @return The bottom line, or null if none
     */
    public String getBottomMessage() {
        return bottomMessage;
    }

    /**
     * Set the bottom line
     * @param bottomMessage The bottom line
     */
    public void setBottomMessage(String bottomMessage) {
        // Stored exactly as given, with no length check or trimming.
        this.bottomMessage = bottomMessage;
    }
}
