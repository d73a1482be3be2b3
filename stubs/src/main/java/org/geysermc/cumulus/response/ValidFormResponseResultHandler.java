// Stand-in for Floodgate and Cumulus (see README).
package org.geysermc.cumulus.response;

public interface ValidFormResponseResultHandler {
    void handle(ModalFormResponse response);
}
