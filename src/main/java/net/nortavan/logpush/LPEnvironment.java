/*
 * Environment reported at registration, and part of the owner under which a token is saved.
 */
package net.nortavan.logpush;

public enum LPEnvironment {
    Development, Production
}
