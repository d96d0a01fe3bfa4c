/*
 * Turns notifications of incoming SMS and MMS messages into user notifications and lets the app
 * switch this receiver's manifest registration on and off. The static enable and disable calls
 * return at once when the notify-SMS feature is off; otherwise they change the registration on a
 * new background thread, and a shared lock keeps those changes from overlapping. onReceive holds a
 * partial wake lock while it checks the "notifyNewSms" preference (true when unset) and then picks
 * the SMS or MMS notification by the intent's action. Both notifications get their target activity
 * classes from the application's activity router.
 */
package de.sydevia.mobile.android.smslib.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import de.sydevia.mobile.android.smslib.app.ActivityImplRouter;
import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.SmsLibApplication;
import de.sydevia.mobile.android.smslib.util.ManageWakeLock;
import de.sydevia.mobile.android.smslib.util.NotificationHelper;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;
import de.sydevia.mobile.android.smslib.util.Utils;

public class SMSNotificationReceiver extends BroadcastReceiver {

    private static final String TAG="IncomingSmsReceiver";

    /**
     * Shared by enable and disable so that two threads never toggle the manifest receiver at the
     * same time; the later call's state wins.
     */
    private static final Object lockManifestAccess = new Object();


    public static void enable(final Context context)
    {
        if (!ApplicationConstants.getInstance().isFeatureNotifySmsEnabled())
        {
            return;
        }
        
        SharedPreferences prefs = PreferencesHelper.getDefault(context);
        // Enabling also needs the user preference to be on, but disable below skips this check, so
        // turning the preference off can still unregister the receiver.
        if ( prefs.getBoolean( "notifyNewSms", true ) )
        {
            new Thread(new Runnable() {
                public void run() {
                    synchronized (lockManifestAccess) {
                        Log.d( TAG, "enableManifestReceiver IncomingSmsNotificationReceiver");
                        Utils.enableManifestReceiver(context, SMSNotificationReceiver.class);
                    }
                }
            }).start();
        }
    }
    
    public static void disable(final Context context)
    {
        if (!ApplicationConstants.getInstance().isFeatureNotifySmsEnabled())
        {
            return;
        }
        
        new Thread(new Runnable() {
            public void run() {
                synchronized (lockManifestAccess) {
                    Log.d( TAG, "disableManifestReceiver IncomingSmsNotificationReceiver" );
                    Utils.disableManifestReceiver(context, SMSNotificationReceiver.class);
                }
            }
        }).start();
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        Log.d( TAG, "received SMS notification" );
        
        // Acquired before the try so that the finally always releases it, including after the
        // early return in the SMS branch.
        ManageWakeLock.acquirePartial( context );
        
        try
        {
            SharedPreferences prefs = PreferencesHelper.getDefault( context );
            
            if ( prefs.getBoolean( "notifyNewSms", true ) )
            {
                Bundle bundle = intent.getExtras();
                
                // An intent with no extras is ignored without a notification, even when its action
                // would match.
                if ( bundle != null )
                {
                    ActivityImplRouter activityRouter = SmsLibApplication.getInstance().getActivityImplRouter();
                    if ( intent.getAction().equals( ApplicationConstants.getInstance().getSpecialSMSReceiverBroadcast() ) )
                    {
                        NotificationHelper.notifyNewMessages(context,
                                activityRouter.getMessageThreadClass(),
                                activityRouter.getHomeOverviewClass());
                        // Returning here still runs the finally block, so the wake lock is
                        // released as on every other path.
                        return;
                    }
                    else if ( intent.getAction().equals( ApplicationConstants.getInstance().getSpecialMMSReceiverBroadcast() ) )
                    {
                        Log.d( TAG, "MMS NOTIFICATION!!!!!!!!!!!!!!! " );
                        // A missing "thread_id" extra gives 0, which is then passed on to the MMS
                        // notification unchanged.
                        long threadId = bundle.getLong( "thread_id", 0 );
                        
                        NotificationHelper.notifyNewMms(context,
                                threadId,
                                activityRouter.getMessageThreadClass(),
                                activityRouter.getHomeOverviewClass());
                    }
                    else
                    {
                        Log.e( TAG, "unknown action: " + intent.getAction() );
                    }
                }
            }
        }
        finally
        {
            ManageWakeLock.releasePartial();
        }
    }
}
