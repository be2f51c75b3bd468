/*
 * Immutable, builder-made parameters for initialize. The activity supplies both the context and
 * the launch intent.
 */
package net.nortavan.logpush;

import android.app.Activity;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class LogPushParams {
    Activity activity;
    String applicationId;
    String secretKey;
    String senderId;
    LPEnvironment environment;
    CustomFieldHandler customFieldHandler;
}
