package app.rawaudio;

/**
 * Implementations here cannot be restarted: stop unregisters them for good.
 */
public abstract interface Startable {

    //Start all necessary resources
    void start();

    //release all resources which not needed
    void stop();
}
