/*
 * Holds the app's custom permission names as string constants, grouped in a nested permission
 * class so code refers to them as Manifest.permission.NAME.
 */
package com.zalnovio.app;

/**
 * 
 * Permission names declared by the app
 * 
 *
 */
public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.zalnovio.app_d884f069f2eb4750acb90c0c7c77aa07.app.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.zalnovio.app_d884f069f2eb4750acb90c0c7c77aa07.app.permission.MAPS_RECEIVE";
		public static final String RECEIVE_ADM_MESSAGE = "com.zalnovio.app_d884f069f2eb4750acb90c0c7c77aa07.app.permission.RECEIVE_ADM_MESSAGE";
	}
}
