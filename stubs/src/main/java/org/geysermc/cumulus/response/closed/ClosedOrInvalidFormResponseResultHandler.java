// Stand-in for Floodgate and Cumulus (see README).
package org.geysermc.cumulus.response.closed;

public interface ClosedOrInvalidFormResponseResultHandler {
    void handle();
}
