/*
 * Creates the connected client for the telemetry Api that ClientTelemetryClient registers with it;
 * buildClient passes everything through to a new ClientTelemetryServiceClient.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import apiinternal.ConnectionCallbacks;
import apiinternal.ConnectionFailedListener;

import clientinternal.ClientSettings;
import clientinternal.TelemetryLoggingOptions;

import com.google.android.gms.common.api.Api;

final class ClientTelemetryClientBuilder extends Api.AbstractClientBuilder {
    ClientTelemetryClientBuilder() {
        super();
    }
    
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options, ConnectionCallbacks callbacks, ConnectionFailedListener failedListener) {
        // The options object must be a TelemetryLoggingOptions, otherwise this cast throws
        // ClassCastException.
        TelemetryLoggingOptions loggingOptions = (TelemetryLoggingOptions) options;
        return new ClientTelemetryServiceClient(context, looper, settings, loggingOptions, callbacks, failedListener);
    }
}
