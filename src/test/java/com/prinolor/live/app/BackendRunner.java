package com.prinolor.live.app;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stub.backend.BackendServer;

/**
 * Robolectric with the backend stand-in: starts it once per JVM before any application is created,
 * points the app at it, and shares it with the tests (its package is loaded outside the sandbox).
 */
public class BackendRunner extends RobolectricTestRunner {

    public static BackendServer backend;

    public BackendRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // One server per JVM. The lock keeps runners built at once from starting two.
        synchronized (BackendRunner.class) {
            if (backend == null) {
                try {
                    backend = BackendServer.start();
                } catch (Exception e) {
                    // Start failure fails the whole test class at construction.
                    throw new InitializationError(e);
                }
                // Done before any application is created, which is when the app reads where to
                // connect.
                backend.pointJvmAtMe();
            }
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Keeping these out of the sandbox lets every test class share the same server instance.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stub.backend")
                // the tests read the static field set here, not a sandbox copy of it
                .doNotAcquireClass(BackendRunner.class)
                .build();
    }
}
