/*
 * Maps intent action strings to the Service classes that handle them, so implicit service intents
 * can be made explicit. Subclasses fill the registry through registerServiceClass; the static
 * helpers reach the application's router through SmsLibApplication. shouldBeExplicitServiceStart
 * decides whether an intent needs this, and makeServiceStartExplicit sets the class for its
 * action.
 */
package de.sydevia.mobile.android.smslib.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.SmsLibApplication;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ServiceImplRouter {
	private static final String TAG = ServiceImplRouter.class.getSimpleName();
	/**
	 * Each service class is stored once; actionRegistry holds indices into this list.
	 */
	private ArrayList<Class<? extends Service>> serviceRegistry = new ArrayList<Class<? extends Service>>();
	private HashMap<String, Integer> actionRegistry = new HashMap<String, Integer>();

    public static boolean shouldBeExplicitServiceStart(Intent service) {
        boolean result = false;
        if (service != null && service.getAction()!=null) {
            // Only intents without a target component and with an action outside the "android"
            // prefix qualify; they also need the app's intent base prefix or a registered action.
            if (!(service.getComponent()!= null) && !(service.getAction().startsWith("android"))) {
                if (service.getAction().startsWith(ApplicationConstants.getInstance().getIntentBase())) {
                    result=true;
                } else if (SmsLibApplication.getInstance().getServiceImplRouter().isActionRegistered(service.getAction())) {
                    result=true;
                }
            }
        }
        return result;
    }

    /**
     * Expects a non-null intent; returns false and leaves it unchanged when the action is null or
     * not registered.
     */
    public static boolean makeServiceStartExplicit(Context context, Intent service) {
        if (service.getAction()!=null) {
            Class<? extends Service> serviceClass = SmsLibApplication.getInstance().getServiceImplRouter().getServiceClass(service.getAction());
            if (serviceClass!=null) {
                service.setClass(context, serviceClass);
                return true;
            }
        }
        return false;
    }

	protected ServiceImplRouter() {
		// only subclasses create routers
	}

	protected void registerServiceClass(Class<? extends Service> service,
			String... actions) {
		// Example: registering A with "x" and "y", then B with "z", then A with "w" gives the list
		// [A, B] and the actions x, y and w mapped to 0 and z to 1. Registering an action again
		// points it at the newer class.
		int idx = this.serviceRegistry.indexOf(service);
		if (idx < 0) {
			idx = this.serviceRegistry.size();
			this.serviceRegistry.add(idx, service);
		}
		for (String action : actions) {
			this.actionRegistry.put(action, idx);
		}
	}

	public final Class<? extends Service> getServiceClass(
			String action) {
		Integer idx = this.actionRegistry.get(action);
		Class<? extends Service> result = null;
		if (idx != null) {
			result = this.serviceRegistry.get(idx);
		} else {
			// Unregistered actions are only logged; callers get null and must check it.
			Log.w(TAG, "action is not registered: "+action);
		}
		return result;
	}

	public final boolean isActionRegistered(String action) {
	    return this.actionRegistry.keySet().contains(action);
	}
}
