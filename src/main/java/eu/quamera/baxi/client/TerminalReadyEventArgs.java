package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * This event has no fields of its own. The source is its only content.
 */
public class TerminalReadyEventArgs extends EventObject {
    private static final long serialVersionUID = 3498939987118303940L;

    /**
     * Constructs a prototypical Event.
     *
     * @param source The object on which the Event initially occurred.
     * @throws IllegalArgumentException if source is null.
     */
    public TerminalReadyEventArgs(Object source) {
        super(source);
    }
}
