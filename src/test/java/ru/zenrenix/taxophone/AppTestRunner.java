/*
 * Works exactly as RobolectricTestRunner, except that loading this class first makes the JDK's
 * default TLS context build an SSL engine, before any test runs.
 */
package ru.zenrenix.taxophone;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import javax.net.ssl.SSLContext;

/**
 * Robolectric's runner, after the JDK's own TLS classes are set up: the stand-in taxi server
 * serves HTTPS with the JDK, whose curve table must be built before Robolectric puts Conscrypt
 * first among the security providers.
 */
public class AppTestRunner extends RobolectricTestRunner {

    static {
        try {
            // The static block runs once per JVM; if it fails, ExceptionInInitializerError stops
            // the runner from loading at all.
            SSLContext.getDefault().createSSLEngine();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
