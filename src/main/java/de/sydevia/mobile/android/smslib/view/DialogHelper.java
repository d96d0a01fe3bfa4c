package de.sydevia.mobile.android.smslib.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.app.SmsLibApplication;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.services.AuthenticationException;
import de.sydevia.mobile.android.smslib.services.AuthentificationResponse;
import de.sydevia.mobile.android.smslib.services.BaseServiceError;
import de.sydevia.mobile.android.smslib.services.IServiceAction;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.services.freemessage.FreemessageServiceResponse;
import de.sydevia.mobile.android.smslib.util.ImmutableEntry;

import java.util.List;

/**
 * Builds dialog data as a Bundle with the keys "title" and "message", which createErrorDialog and
 * prepareErrorDialog read back. Overloads are chosen by the argument's static type, so a specific
 * response passed as AbstractServiceResponse gets the generic handling.
 */
public class DialogHelper {

  public static final int DIALOG_NO_NETWORK_CONNECTION = 1000;

  public static final int DIALOG_SERVER_NOT_REACHABLE = 1001;

  // ============================================================================
  // Dialog erstellen
  // ============================================================================
/**
   * Creates a Data-bundle for an error dialog from the given {@link ServiceError}.
   * @param context The context to get resource-strings from.
   * @param error
   * @return Bundle containing initializing information.
   */
  public static Bundle getErrorFrom(Context context, ServiceError error) {
    Bundle bundle = new Bundle();
        
    bundle.putString("title", context.getString(R.string.service_error_title));    
    // The message is stored as plain text; it is later parsed with Html.fromHtml, so it may carry
    // HTML markup.
    bundle.putString("message", getErrorMessage(context, error).toString());
    
    return bundle;
  }
  
  /**
   * Creates a Data-bundle for an error dialog from the given
   * {@link AbstractServiceResponse}.
   * 
   * @param context
   *        The context to get resource-strings from.
   * @param response
   * @return Bundle containing initializing information.
   */
  public static Bundle getErrorFrom(Context context,
      AbstractServiceResponse<? extends IServiceAction> response) {
    // this error wasn't handled
    // send an error report
    SmsLibApplication.getInstance().sendSilentReport(response);
    
    Bundle bundle = new Bundle();
    
    bundle.putString("title", context.getString(R.string.service_error_title));    
    bundle.putString("message", createErrorMessageForDialog(context, response).toString());
    
    return bundle;
  }
  
  /**
   * Creates a Data-bundle for an authentification error dialog from the given
   * {@link AuthentificationResponse}.
   * 
   * @param context
   *        The context to get resource-strings from.
   * @param response
   * @return Bundle containing initializing information.
   */
  public static Bundle getErrorFrom(Context context,
      AuthentificationResponse response) {
    // an error occured, send report
    SmsLibApplication.getInstance().sendSilentReport(response);
    
    Throwable throwable = response.getException();

    Bundle bundle = new Bundle();
    
    CharSequence errorMessage;
    
    // An AuthenticationException yields a message with the number of tries and a second report
    // with the throwable; any other failure uses the response's error type.
    if (throwable instanceof AuthenticationException) {
      int tries = ((AuthenticationException) throwable).getNumberOfTries();

      errorMessage = context.getResources().getString(
          R.string.service_error_could_not_authenticate, tries);

      // an error occured, send report
      SmsLibApplication.getInstance().sendSilentReport(throwable,
          "Couldn't authenticate.");
    } else {
      errorMessage = createErrorMessageForDialog(context, response);
    }
    
    bundle.putString("title", context.getString(R.string.service_error_title));    
    bundle.putString("message", errorMessage.toString());
    
    return bundle;
  }
  
  /**
   * Creates a Data-bundle for an error dialog from the given
   * {@link FreemessageServiceResponse}.
   * 
   * @param context
   *          The context to get resource-strings from.
   * @param response
   * @return Bundle containing initializing information.
   */
  public static Bundle getErrorFrom(Context context,
      FreemessageServiceResponse response) {
    // an error occured, send report
    SmsLibApplication.getInstance().sendSilentReport(response);

    Bundle bundle = new Bundle();

    bundle.putString("title", context.getString(R.string.service_error_title));

    // if all of the submission errors are
    // phone_number_not_found errors then display the error in another way
    List<ImmutableEntry<String, ServiceError>> errors = response.getSubmissionErrors();
    
    // check if all errors are the same
    // if yes the error can be handled as single error
    boolean isAllPhonenumberNotFound = !errors.isEmpty();
    // The &= keeps checking every entry; an empty list is no recipient error and gets the
    // response's own error. Each entry's value must be non-null, since equals is called on it.
    for (ImmutableEntry<String, ServiceError> err : errors) {
      ServiceError serr = err.getValue();
      // Both PHONE_NUMBER_NOT_FOUND and PHONENUMBER_NOT_FOUND count as "not found".
      isAllPhonenumberNotFound &= (serr.equals(BaseServiceError.PHONE_NUMBER_NOT_FOUND) || serr
          .equals(BaseServiceError.PHONENUMBER_NOT_FOUND));
    }

    CharSequence errorMessage;

    // all errors are phonenumber_not_found errors >> special handling
    if (isAllPhonenumberNotFound) {
      // message depends on the number of affected recipients
      int count = errors.size();
      // The count selects the quantity form, for example one recipient versus three.
      errorMessage = context.getResources().getQuantityString(
          R.plurals.service_error_recipients_not_found, count);
    } else {
      errorMessage = createErrorMessageForDialog(context, response);
    }

    bundle.putString("message", errorMessage.toString());
    
    return bundle;
  }

  private static CharSequence createErrorMessageForDialog(Context context,
      AbstractServiceResponse<? extends IServiceAction> response) {
    return getErrorMessage(context, response.getErrorType());
  }
  
  /**
   * Returns the error message that should be displayed to the user based
   * on the specified {@link ServiceError}.
   *
   * @param context
   * @param error - The error which occured
   */
  private static CharSequence getErrorMessage(Context context, ServiceError error) {
    return ServiceErrorFactory.getErrorTranslation(context, error);      
  }

  // ============================================================================
  // Prepare functions -> initialization logic for different types of dialogs
  // ============================================================================
  public static void createErrorDialog(AlertDialog.Builder builder, Bundle bundle) {
    
    builder.setCancelable(true);
    builder.setTitle(bundle.getString("title"));    
    // The message is parsed as HTML, so plain text containing "<" or "&" is rendered as markup.
    builder.setMessage(Html.fromHtml(bundle.getString("message")));
    // The positive button has no listener, so it only dismisses the dialog.
    builder.setPositiveButton(R.string.ok, null);
  }
    
  public static void prepareErrorDialog(AlertDialog dialog, Bundle args) {
    // Only keys present in args are applied; a missing one leaves the dialog's previous title or
    // message in place.
    if (args.containsKey("title")) {
      dialog.setTitle(args.getString("title"));
    }
    if (args.containsKey("message")) {
      dialog.setMessage(Html.fromHtml(args.getString("message")));
    }
  }

  /**
   * Fixed texts; these dialogs need no Bundle.
   */
  public static void createNoNetworkConnectionDialog(AlertDialog.Builder builder) {
        
    builder.setCancelable(true);
    builder.setTitle(R.string.dialog_no_network_connection_title);
    builder.setMessage(R.string.dialog_no_network_connection);
    builder.setPositiveButton(R.string.ok, null);
  }

  public static void createServerUnreachableDialog(AlertDialog.Builder builder) {
    
    builder.setCancelable(true);
    builder.setTitle(R.string.dialog_server_not_reachable_title);
    builder.setMessage(R.string.dialog_server_not_reachable);
    builder.setPositiveButton(R.string.ok, null);
  }
}
