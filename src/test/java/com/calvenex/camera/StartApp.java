/*
 * Launches the app under Robolectric with Host's shadows for encoder, session, device, texture and
 * GPU and a loopback receiver. It waits until the format view leaves its dash placeholder, then
 * prints the status and format text.
 */
package com.calvenex.camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app as the tests do, with the receiver stand-in on loopback, and prints what the
 * screen then shows. Not part of the suite: run it with {@code mvn -B -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Encoder.class, Host.Session.class, Host.Device.class, Host.Texture.class, Host.Gpu.class})
public final class StartApp {
    @Test public void start() throws Exception {
        // Try-with-resources closes the Host after printing, or when the wait throws.
        try (Host host = new Host().receiver()) {
            host.launch();
            Host.until("the running profile", () -> !host.format.getText().toString().equals("—"));
            System.out.println("status: " + host.status());
            System.out.println("format: " + host.format.getText());
        }
    }
}
