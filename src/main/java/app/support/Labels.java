/*
 * Reads localized strings from the given context and stores them in static fields, so the values
 * are shared process-wide and each new Labels instance overwrites them. The fields stay null until
 * a Labels has been constructed at least once, so code reading them must run after that.
 */
package app.support;

import android.content.Context;

import app.res.StringIdResources;

public class Labels
{
    /**
     * Static on purpose: callers read these without holding the Labels instance, and any later
     * constructor call with another context replaces every value at once.
     */
    public static String stationLabel;
    public static String tariffAreaLabel;
    public static String addressLabel;
    public static String poiLabel;
    public static String noConnectionError;
    public static String interruptedError;
    public static String internalError;
    public static String networkError;
    public static String noInternetError;

    public Labels(Context context)
    {
        stationLabel = context.getString(StringIdResources.var_string_station);
        tariffAreaLabel = context.getString(StringIdResources.var_string_tariffarea);
        addressLabel = context.getString(StringIdResources.var_string_address);
        poiLabel = context.getString(StringIdResources.var_string_poi);

        noConnectionError = context.getString(StringIdResources.err_no_connection);
        context.getString(StringIdResources.err_no_connection_selling);
        interruptedError = context.getString(StringIdResources.err_interrupted);
        context.getString(StringIdResources.reg_please_register);
        internalError = context.getString(StringIdResources.err_internal);
        networkError = context.getString(StringIdResources.err_network_error);
        noInternetError = context.getString(StringIdResources.err_no_internet_error);
    }
}
