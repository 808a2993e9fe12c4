/*
 * Tells the GmsClient base how to reach the telemetry service: the binder descriptor, the start
 * action, the minimum APK version, the required features and the extra request arguments built
 * from the stored options. When the service binds, createServiceInterface turns the binder into a
 * ClientTelemetryServiceProxy, which is the type ServiceCallback casts getService() to before
 * logging.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import apiinternal.ConnectionCallbacks;
import apiinternal.ConnectionFailedListener;

import clientinternal.ClientSettings;
import clientinternal.GmsClient;
import clientinternal.TelemetryLoggingOptions;

import gmscommon.Feature;

import telemetryinternal.TelemetryFeatures;

public final class ClientTelemetryServiceClient extends GmsClient {
    /**
     * Kept for the service request; a null value makes getServiceRequestExtraArgs throw
     * NullPointerException.
     */
    private final TelemetryLoggingOptions clientOptions;
    
    public ClientTelemetryServiceClient(Context context, Looper looper, ClientSettings settings, TelemetryLoggingOptions options, ConnectionCallbacks callbacks, ConnectionFailedListener failedListener) {
        super(context, looper, 270, settings, callbacks, failedListener);
        this.clientOptions = options;
    }
    
    @Override
    protected final Bundle getServiceRequestExtraArgs() {
        return this.clientOptions.toBundle();
    }
    
    @Override
    protected final String getServiceDescriptor() {
        // Same descriptor string that createServiceInterface passes to queryLocalInterface.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }
    
    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }
    
    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }
    
    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }
    
    // Reuses a local service instance when the binder has one, otherwise wraps the binder in a proxy.
    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        if(binder == null) {
            return null;
        }
        
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        // A local interface of any other type is ignored, and the binder is wrapped in a new proxy
        // instead.
        if(localInterface instanceof ClientTelemetryServiceProxy) {
            return (ClientTelemetryServiceProxy) localInterface;
        }
        
        return new ClientTelemetryServiceProxy(binder);
    }
    
    @Override
    public final Feature[] getApiFeatures() {
        return TelemetryFeatures.API_FEATURES;
    }
}
