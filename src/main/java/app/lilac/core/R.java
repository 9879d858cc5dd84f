package app.lilac.core;

/**
 * Resource ids for the core module; it defines none.
 */
public final class R {
    private R() {}
}
