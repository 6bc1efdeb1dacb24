/*
 * Holder's class initialisation, which the JVM runs once, builds the single instance.
 */
package com.jaldevio.airport;

/**
 * The app's component singleton, created when the application starts.
 */
final class AppComponent {
    static final class Holder {
        static final AppComponent INSTANCE = new AppComponent();
    }
}
