// Stand-in for Floodgate and Cumulus (see README).
package org.geysermc.cumulus.form;

import org.geysermc.cumulus.response.ModalFormResponse;
import org.geysermc.cumulus.response.ValidFormResponseResultHandler;
import org.geysermc.cumulus.response.closed.ClosedOrInvalidFormResponseResultHandler;

public final class ModalForm implements Form {
    private String title;
    private String content;
    private String button1;
    private String button2;
    private ValidFormResponseResultHandler validHandler;
    private ClosedOrInvalidFormResponseResultHandler closedHandler;

    /**
     * Cumulus returns a separate Builder here, while this stub's form is its own builder.
     */
    public static ModalForm builder() {
        return new ModalForm();
    }

    public ModalForm title(String title) {
        this.title = title;
        return this;
    }

    public ModalForm content(String content) {
        this.content = content;
        return this;
    }

    public ModalForm button1(String button1) {
        this.button1 = button1;
        return this;
    }

    public ModalForm button2(String button2) {
        this.button2 = button2;
        return this;
    }

    public ModalForm validResultHandler(ValidFormResponseResultHandler validHandler) {
        this.validHandler = validHandler;
        return this;
    }

    public ModalForm closedOrInvalidResultHandler(ClosedOrInvalidFormResponseResultHandler closedHandler) {
        this.closedHandler = closedHandler;
        return this;
    }

    public ModalForm build() {
        return this;
    }

    @Override
    public void answer(String button) {
        if (button.equals("1") || button.equals("2")) {
            // Button 1 gives clickedFirst true and button 2 gives false; Cumulus responses also
            // carry a button id.
            validHandler.handle(new ModalFormResponse(button.equals("1")));
        } else {
            closedHandler.handle();
        }
    }

    @Override
    public String toString() {
        return "\"" + title + "\": " + content + " [" + button1 + "] [" + button2 + "]";
    }
}
