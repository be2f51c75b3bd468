/*
 * Immutable configuration for the tasks: context, credentials, sender id, environment and server
 * endpoint.
 */
package net.nortavan.logpush;

import android.content.Context;

import lombok.Value;

@Value
class Settings {
    Context context;
    String applicationId;
    String secretKey;
    String senderId;
    LPEnvironment environment;
    String endpoint;
}
