/*
 * Part of the stand-in for the app's web service (see StubServer.java): the surefire RunListener
 * (pom.xml's listener property) that starts it once per test JVM from the stubserver.* properties.
 */
package stubserver;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in web service (see StubServer) once per test JVM, outside any Robolectric
 * sandbox, from the system properties stubserver.keystore, stubserver.password and stubserver.seed.
 * Without stubserver.keystore it starts nothing.
 */
public class ServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        if (System.getProperty("stubserver.keystore") == null) return;
        StubServer.start(System.getProperty("stubserver.keystore"), System.getProperty("stubserver.password"),
                System.getProperty("stubserver.seed"));
    }
}
