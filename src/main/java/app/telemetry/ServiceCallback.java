package app.telemetry;

import apiinternal.RemoteCall;

import clientinternal.BaseGmsClient;
import clientinternal.TelemetryData;

import tasks.TaskCompletionSource;

/**
 * Sends one TelemetryData to the connected service and completes the task afterwards.
 */
public final class ServiceCallback implements RemoteCall {
    public final TelemetryData options;
    
    public ServiceCallback(TelemetryData options) {
        this.options = options;
    }
    
    @Override
    public final void accept(Object client, Object taskSource) {
        BaseGmsClient gmsClient = (ClientTelemetryServiceClient) client;
        TaskCompletionSource completionSource = (TaskCompletionSource) taskSource;
        int flags = ClientTelemetryClient.DEFAULT_FLAGS;
        ((ClientTelemetryServiceProxy) gmsClient.getService()).logTelemetryData(this.options);
        // The task carries no value and completes with null once logTelemetryData returns.
        completionSource.setResult(null);
    }
}
