/*
 * Extends the library background service with one extra action. For a newly announced free
 * message, it fetches that message from the message service, opens the instant-message popup with
 * its text, and posts a notification or at least plays a sound. Any other intent is passed to the
 * base class. The fetch is made blocking: the request carries a Messenger bound to a temporary
 * HandlerThread, and the service thread waits on a CountDownLatch until the reply arrives or 30
 * seconds pass. A partial wake lock is held for the whole handling and released in a finally
 * block.
 */
package de.melvovel.mobile.android.sms.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.model.FreeMessage;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.freemessage.FreeMessageServiceHelper;
import de.sydevia.mobile.android.smslib.services.freemessage.FreemessageServiceResponse;
import de.sydevia.mobile.android.smslib.util.ContactsHelper;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.ManageWakeLock;
import de.sydevia.mobile.android.smslib.util.NotificationHelper;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;
import de.melvovel.mobile.android.sms.activities.HomeOverview;
import de.melvovel.mobile.android.sms.activities.MessageThread;
import de.melvovel.mobile.android.sms.activities.SMSInstantMessagePopupActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class BackgroundActivityService extends de.sydevia.mobile.android.smslib.services.BackgroundActivityService {

    /**
     * The debug tag.
     */
    private static final String TAG = "BackgroundActivityService";

    /**
     * The maximum time to wait for FM service reply when fetching a new FM message.<br/>
     * In seconds.
     */
    private static final int FETCH_FM_TIMEOUT_SEC = 30;

    /**
     * On this action open the popup for new FM.
     */
    public static final String ACTION_OPEN_POPUP_FOR_FM =
            ApplicationConstants.getInstance().getIntentAction("BackgroundActivityService.OPEN_POPUP_FOR_FM");

    /**
     * Extra: Uri of the corresponding thread (FM).
     */
    public static final String EXTRA_THREAD_URI =
            ApplicationConstants.getInstance().getIntentExtra("BackgroundActivityService.THREAD_URI");

    /**
     * Extra: Sender number.
     */
    public static final String EXTRA_SENDER_NUMBER =
            ApplicationConstants.getInstance().getIntentExtra("BackgroundActivityService.SENDER_NUMBER");

    /**
     * Extra: Count of unfetched messages.
     */
    public static final String EXTRA_UNFETCHED_MESSAGES =
            ApplicationConstants.getInstance().getIntentExtra("BackgroundActivityService.UNFETCHED_MESSAGES");

    @Override
    protected void onHandleIntent(Intent intent) {
        // Comparing constant-first lets an intent without an action fall through to the base class
        // instead of throwing.
        if (ACTION_OPEN_POPUP_FOR_FM.equals(intent.getAction())) {
            doProcessFmAndOpenPopup(intent);
        } else {
            super.onHandleIntent(intent);
        }
    }

    private void doProcessFmAndOpenPopup(Intent intent) {
        // Acquired before any work and released in the finally block, so the device stays awake
        // through the blocking fetch even if an exception occurs.
        ManageWakeLock.acquirePartial(this);
        try {
            Uri conversationUri = intent.getExtras().getParcelable(EXTRA_THREAD_URI);
            String senderNumber = intent.getExtras().getString(EXTRA_SENDER_NUMBER);
            // Bundle.getInt returns 0 when this extra is absent.
            int newMessageCount = intent.getExtras().getInt(EXTRA_UNFETCHED_MESSAGES);

            Log.d(TAG, "About to open popup for new FM from " + senderNumber + " / unfetched Messages: " + newMessageCount);

            SharedPreferences prefs = PreferencesHelper.getDefault(this);

            String newFreemessageText = null;
            boolean errorFetchingMessage = false;

            // While the popup is already showing, nothing is fetched: the text stays null and the
            // count is not lowered. For example, 3 unfetched messages are passed on as 3.
            if(!SMSInstantMessagePopupActivity.isShowing()) {
                FreeMessage newFreemessage = fetchNewFreemessage(this, prefs, newMessageCount);

                if(newFreemessage != null) {
                    // A fetched message can still have a null body; the popup then receives null
                    // text, and the log below prints "null".
                    newFreemessageText = newFreemessage.getBody();

                    // Decrease new messages count by one, only if the new message was
                    // successfully fetched.
                    newMessageCount = Math.max(0, newMessageCount-1);

                    // Example: with 3 unfetched, a successful fetch reports 2 to the popup and
                    // notification; Math.max above keeps a count of 0 from turning into -1.
                    Log.d(TAG, "new FM not null; message is "+(newFreemessageText == null ? "null": newFreemessageText.length()));
                } else {
                    // A failed or timed-out fetch skips the popup, but the notification below
                    // still runs with the unchanged count.
                    errorFetchingMessage = true;
                }
            }

            Log.d(TAG, "new FM; unfetched: "+newMessageCount);

            if(!errorFetchingMessage) {
                // Resolves a display name for the sender number so the popup receives it alongside
                // the number.
                String contactName = ContactsHelper.getDisplayNameByNumber(this, senderNumber);

                Intent popupIntent = new Intent(this, SMSInstantMessagePopupActivity.class);
                // NEW_TASK is required to start an activity from a service context. SINGLE_TOP
                // reuses a popup already on top instead of stacking a new one.
                popupIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                popupIntent.putExtra("SMSInstantMessagePopupActivity.TEXT", newFreemessageText);
                popupIntent.putExtra("SMSInstantMessagePopupActivity.FROM", senderNumber);
                popupIntent.putExtra("SMSInstantMessagePopupActivity.FROM_CONTACT_NAME", contactName);
                popupIntent.putExtra("SMSInstantMessagePopupActivity.UNFETCHED_FM", newMessageCount);
                // setDataAndType sets both values at once; separate setData and setType calls
                // would each clear the other.
                popupIntent.setDataAndType(conversationUri, FreeMessageProvider.CONTENT_TYPE_THREAD);

                startActivity(popupIntent);
            } else {
                Log.d(TAG, "Couldn't open popup.");
            }

            // Try to notify about new FM.
            boolean notified = NotificationHelper.notifyNewMessages(this, newMessageCount, senderNumber, conversationUri, MessageThread.class, HomeOverview.class);

            // If no notification was shown, at least play a sound.
            if (!notified) {
                NotificationHelper.playSoundDefaultNotification(this);
            }
        } finally {
            // Runs on every exit from the try block, including exceptions from the extras lookups.
            ManageWakeLock.releasePartial();
        }
    }

    /**
     * Requests one unfetched FM from the FM-Service and waits for the reply.
     *
     * @param context
     * @param preferences
     *            The default shared preferences.
     * @param newMessageCount
     *            The count of unfetched/new messages.
     * @return The FM (new message) or null on failure.
     */
    private FreeMessage fetchNewFreemessage(Context context, SharedPreferences preferences, int newMessageCount) {
        // Only the reply handler counts this latch down; if no reply comes, await returns after
        // the timeout and the reference stays null.
        final CountDownLatch serviceResponse = new CountDownLatch(1);
        final AtomicReference<FreeMessage> newMessage = new AtomicReference<FreeMessage>();

        // A separate thread provides the Looper for the reply handler, because the calling thread
        // is blocked in await below and could not process the reply itself.
        HandlerThread handlerThread = new HandlerThread("GCMNotifierFetchNewFreemessage");
        handlerThread.start();

        Handler handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean result = false;
                switch (msg.what) {
                    // Response of the FM service to the fetch request
                    case AbstractService.MSG_SERVICE_RESPONSE:
                        Log.d(TAG, "Freemessage service response retrieved");
                        // A reply without a data bundle leaves the reference null but still
                        // releases the waiting thread below.
                        if (msg.peekData() != null) {
                            Parcelable parcel = msg.getData().getParcelable(AbstractService.EXTRA_SERVICE_RESPONSE);
                            FreemessageServiceResponse response = new FreemessageServiceResponse(parcel);
                            if (response.isSuccess()) {
                                // Only the first message of a successful response is kept; a
                                // negative response leaves the reference null.
                                newMessage.set(response.getFirstMessage());
                            } else {
                                Log.d(TAG, "Freemessage service response is negative!");
                            }
                        }

                        // Counted down for every service response, successful or not, so the
                        // caller stops waiting at once instead of running into the full timeout.
                        serviceResponse.countDown();
                        result = true;
                        break;
                    default:
                        break;
                }
                return result;
            }
        });

        Messenger messenger = new Messenger(handler);

        // Fetch a single message, skipping all but one of the unfetched messages.
        int offset = Math.max(0, newMessageCount-1);
        // Asks for one message at offset count-1. With 3 unfetched, the offset is 2 and the last
        // one is requested; with 0 or 1, the offset is 0.
        FreeMessageServiceHelper.fetchNewMessages(context, preferences, messenger,
                1, offset, false);

        try {
            // Waiting for service reply will take a while,
            // so poke the partial wake lock.
            ManageWakeLock.pokePartialWakeLock(this);

            // The boolean returned by await is not used; a timeout shows only as a null reference
            // below.
            serviceResponse.await(FETCH_FM_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early; whatever the handler has stored so far is
            // returned.
            Log.d(TAG, "Couldn't wait for service response", e);
        }

        // Stops the temporary looper thread once waiting is over, whatever the outcome, so it does
        // not outlive this fetch.
        handlerThread.quit();

        if(newMessage.get() == null) {
            Log.d(TAG, "Freemessage is null");
        }

        return newMessage.get();
    }

}
