/*
 * Holds one fixed integer resource identifier constant, appStoreNotFoundId.
 */
package app.res;

public abstract class ResourceIds {

    public static final int appStoreNotFoundId = 2131296682;

}
