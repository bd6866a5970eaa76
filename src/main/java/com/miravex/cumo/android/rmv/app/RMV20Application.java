/*
 * Sets app-wide default fonts and installs a ServiceUrlConfig as the session provider at startup,
 * and hands out a lazily created configuration through getProvider.
 */
package com.miravex.cumo.android.rmv.app;

import app.database.AppSession;
import app.config.AppConfiguration;
import rmv.eticket.ticketing.ServiceUrlConfig;
import app.util.Crypto;

import com.miravex.cumo.basislib.app.CumoApplication;

public class RMV20Application extends CumoApplication {

	
	public AppConfiguration provider;
	
	@Override
	public void onCreate() {
		super.onCreate();
        Crypto.setDefaultFont(this, "DEFAULT", "arial.ttf");
        Crypto.setDefaultFont(this, "SANS_SERIF", "arial.ttf");

        // This ServiceUrlConfig is a separate object from the one getProvider stores in the
        // provider field.
        AppSession.instance.provider = new ServiceUrlConfig(getApplicationContext());
        
	}

	@Override
	public AppConfiguration getProvider() {
        // Created on the first call and reused after that; later calls return the same instance.
        if(provider == null) {
        	provider = new ServiceUrlConfig(getApplicationContext());
        }
        return provider;
    }

}
