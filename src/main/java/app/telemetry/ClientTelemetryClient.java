/*
 * Sends telemetry records to a remote service through the GoogleApi call framework. The static
 * block registers one Api named ClientTelemetry.API with a fresh client key and a
 * ClientTelemetryClientBuilder, so each connection it opens is a ClientTelemetryServiceClient. log
 * wraps the data in a ServiceCallback and declares the telemetry feature as required. It then
 * hands the built call to the inherited method c and returns the Task that c yields.
 */
package app.telemetry;

import android.content.Context;

import apiinternal.TaskApiCall;

import clientinternal.TelemetryData;
import clientinternal.TelemetryLoggingClient;
import clientinternal.TelemetryLoggingOptions;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

import tasks.Task;

import telemetryinternal.TelemetryFeatures;

public final class ClientTelemetryClient extends GoogleApi implements TelemetryLoggingClient {
    public static final int DEFAULT_FLAGS;
    
    private static final Api.ClientKey CLIENT_KEY;
    
    private static final Api.AbstractClientBuilder CLIENT_BUILDER;
    
    private static final Api API;
    
    static {
        DEFAULT_FLAGS = 0;
        CLIENT_KEY = new Api.ClientKey();
        CLIENT_BUILDER = new ClientTelemetryClientBuilder();
        API = new Api("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);
    }
    
    public ClientTelemetryClient(Context context, TelemetryLoggingOptions options) {
        super(context, API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }
    
    @Override
    public final Task log(TelemetryData data) {
        TaskApiCall.Builder callBuilder = TaskApiCall.builder();
        callBuilder.setFeatures(TelemetryFeatures.TELEMETRY_FEATURE);
        callBuilder.setAutoResolveMissingFeatures(false);
        callBuilder.run(new ServiceCallback(data));
        return this.c(callBuilder.build());
    }
}
