package com.quatatec.responsecardsdk;

/**
 * The commands a presenter's card can send, one per key.
 *
 */
public enum PresenterCardCommand {

    NEXT_SLIDE('1'),
    PREVIOUS_SLIDE('2'),
    START_POLL('3'),
    STOP_POLL('4'),
    SHOW_RESULTS('5'),
    BLANK_SCREEN('6');

    /**
     * The ASCII key the device sends for the command.
     */
    private final byte key;

    private PresenterCardCommand(char key) {
        // The cast keeps the low byte. Every key here is an ASCII digit, so no key value is lost.
        this.key = (byte) key;
    }

    /**
     * Get the command for a key sent by a presenter's card.
     * @param key The ASCII key, for example '1' for NEXT_SLIDE
     * @return The command, or null for a key with no command
     */
    public static PresenterCardCommand fromKey(byte key) {
        // This is a linear scan over the six constants. A key matching none, such as '7' or '0',
        // returns null, so callers must check.
        for (PresenterCardCommand command : values()) {
            if (command.key == key) {
                return command;
            }
        }
        return null;
    }
}
