package dev.nikolas.systems;

/** Stato del servizio di protezione vita. */
public final class SpiderLifeGuardServiceHolder {
    /**
     * Set true in the service's onCreate and false in onDestroy; volatile so other threads see the
     * change.
     */
    public static volatile boolean running;

    private SpiderLifeGuardServiceHolder() {
    }
}
