/*
 * Configures the base PIN-reading receiver with the expected sender and message pattern.
 * onReceivedPin stays abstract for the activity that creates and registers the receiver. FILTER
 * listens on a broadcast action taken from the application constants.
 */
package de.melvovel.mobile.android.sms.activities.wizards;

import android.content.IntentFilter;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.BaseReadPinCodeFromSmsReceiver;

import java.util.regex.Pattern;

/**
 * Implementation of {@link BaseReadPinCodeFromSmsReceiver} for the message filter values of Freemessage.
 *
 */
public abstract class ReadPinCodeFromSmsReceiver extends BaseReadPinCodeFromSmsReceiver {

    static final String MESSAGE_SENDER = "WEBDE";
    public static final IntentFilter FILTER = new IntentFilter(ApplicationConstants
            .getInstance().getSpecialSMSReceiverBroadcast());
    /**
     * Group 1 captures the code as 4 to 10 digits. Each .+ requires at least one character before,
     * between and after the fixed phrases.
     */
    static final Pattern MESSAGE_TEXT = Pattern.compile(".+Freischalt-Code.+lautet ([0-9]{4,10}).+WEB\\.DE-Team.+");

    @Override
    protected String getExpectedMessageSender() {
        return MESSAGE_SENDER;
    }

    @Override
    protected Pattern getExpectedMessageContent() {
        return MESSAGE_TEXT;
    }

}
