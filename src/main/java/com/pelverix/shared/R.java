package com.pelverix.shared;

/**
 * Resource references of the shared module; it declares no resources of its own.
 */
public final class R {
    private R() {}
}
