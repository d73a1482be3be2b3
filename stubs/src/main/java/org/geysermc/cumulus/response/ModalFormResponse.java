// Stand-in for Floodgate and Cumulus (see README).
package org.geysermc.cumulus.response;

public record ModalFormResponse(boolean clickedFirst) {
}
