/*
 * The single instance is built once, when Holder is first initialised.
 */
package com.jaldevio.airport;

/**
 * The app's module singleton, created when the application starts.
 */
final class AppModule {
    static final class Holder {
        static final AppModule INSTANCE = new AppModule();
    }
}
