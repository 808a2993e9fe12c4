/*
 * Carries one TelemetryData into a remote call: accept casts the connected client and the task
 * source, logs the data through the client's service proxy, and only then completes the task with
 * a null result.
 */
package app.telemetry;

import apiinternal.RemoteCall;

import clientinternal.BaseGmsClient;
import clientinternal.TelemetryData;

import tasks.TaskCompletionSource;

public final class ServiceCallback implements RemoteCall {
    public final TelemetryData data;
    
    public ServiceCallback(TelemetryData data) {
        this.data = data;
    }
    
    @Override
    public final void accept(Object client, Object taskSource) {
        BaseGmsClient gmsClient = (ClientTelemetryServiceClient) client;
        TaskCompletionSource completionSource = (TaskCompletionSource) taskSource;
        ((ClientTelemetryServiceProxy) gmsClient.getService()).logTelemetryData(this.data);
        completionSource.setResult(null);
    }
}
