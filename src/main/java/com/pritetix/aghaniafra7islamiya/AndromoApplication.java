package com.pritetix.aghaniafra7islamiya;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication
{
	private Bus busInstance;

	private static Resources resources;
	private static Context appContext;

	@Override
	protected void attachBaseContext(Context base)
	{
		// Must run here, after super, so classes in the secondary dex files can load before
		// onCreate.
		super.attachBaseContext(base);

		// Install the secondary dex files
		android.support.multidex.MultiDex.install(this);
	}

	/**
	 * C'est une fonction de cycle de vie, qui après le chargement de l'application met en place toutes les Datas nécessaires pour notre code.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		busInstance = new Bus();

		// Static copies let code without a Context reach resources for the life of the process.
		resources = getResources();

		appContext = getApplicationContext();

		// Touch the singletons so they are created at startup
		AppConfiguration configuration = AppConfiguration.Holder.INSTANCE;
		configuration = AppConfiguration.Holder.INSTANCE;
		configuration = AppConfiguration.Holder.INSTANCE;
		configuration = AppConfiguration.Holder.INSTANCE;

		// Set up advertising
		AdManager.initialize();

		AppSingleton appSingleton = AppSingleton.Holder.INSTANCE;
		appSingleton = AppSingleton.Holder.INSTANCE;
	}

}
