package com.syneza.modeller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startShowsLoginOverDisabledWindowAndTheRightPasswordEnablesIt() throws Exception {
        AppHarness.run(app -> {
            app.waitUntil(() -> app.dialog("Log in") != null);
            assertFalse(app.ui(() -> app.shell().getMenuBar().getEnabled()));
            app.login("demo", "demo123", false);
            app.waitUntil(() -> app.shell().getMenuBar().getEnabled());
        }, app -> {
            assertTrue(app.ui(() -> app.view.getMainCanvas().getParent().isEnabled() && app.view.getBuildingTree() != null));
            assertNotNull(app.ui(() -> app.view.getMainCanvas().getModel().getFaces().isEmpty() ? null : "faces"));
        });
    }
}
