/*
 * Base of every service answer: it keeps the action, the HTTP answer and its body as a string, and
 * derives success and a ServiceError from them in setResponse. A response is either built in the
 * service from a fresh HTTP answer or rebuilt on the receiver side from a parcel wrapper. In the
 * parcel case the subclass's extra state is restored before setResponse runs. Subclasses hook in
 * at three points: onSetResponse after success is known, onProcess once in the service, and the
 * save/restore pair for parcel data.
 */
package de.sydevia.mobile.android.smslib.services;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of one service action: the HTTP response, its body, success and error. It travels to
 * receivers as a {@link ServiceResponseParcelWrapper}; each subclass has a constructor taking that
 * parcel, e.g. <code>new FreemessageServiceResponse(parcel)</code>.
 * @param <A> the action type of the service.
 */
public abstract class AbstractServiceResponse<A extends IServiceAction> {

	private static final String TAG = "AbstractServiceResponse";

	/** Name of the JSON body field carrying an error name. */
	private static final String JSON_ERROR = "error";

	protected final A action;
	protected HttpResponse httpResponse;
	/** The response body, "" when there is none. */
	protected String responseBody = "";
	/** True for a 2xx answer without exception; subclasses may judge otherwise in onSetResponse. */
	protected boolean isSuccess;
	/**
	 * Stays UNDEFINED_ERROR on success and on failures that parseError cannot name, for example an
	 * IOException with no HTTP answer.
	 */
	private ServiceError errorType = BaseServiceError.UNDEFINED_ERROR;
	private Throwable exception;

	public AbstractServiceResponse(A action) {
		this.action = action;
	}

	public AbstractServiceResponse(A action, HttpResponse response) {
		this(action);
		setResponse(response);
	}

	/**
	 * Restores a response from the {@link ServiceResponseParcelWrapper} a service sent.
	 */
	public AbstractServiceResponse(Parcelable source) {
		ServiceResponseParcelWrapper wrapper = (ServiceResponseParcelWrapper) source;
		this.action = getAction(wrapper.getActionName());
		// The exception is restored before setResponse, which computes success from it, so a
		// response that failed with an exception stays failed after travelling.
		this.exception = wrapper.getException();
		restoreAddtionalParcelData(wrapper.getAdditonalResponseData());
		setResponse(wrapper.getHttpResponse());
	}

	/**
	 * @return the action of this response's type named by the intent action string.
	 */
	protected abstract A getAction(String value);

	/**
	 * Takes the HTTP answer: reads the body, sets success and, on failure, the error. A 401 answer
	 * sets an {@link AuthenticationException}.
	 */
	public final void setResponse(HttpResponse response) {
		this.httpResponse = response;
		try {
			if (response.getEntity() != null) {
				// buffered, so that the parcel wrapper can read the body again
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
				responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (IOException e) {
			Log.w(TAG, e);
			exception = e;
		}
		// A 401 replaces any IOException from reading the body, so callers can test for
		// AuthenticationException to detect rejected credentials.
		int status = response.getStatusLine().getStatusCode();
		if (status == HttpStatus.SC_UNAUTHORIZED) {
			exception = new AuthenticationException(1);
		}
		// Example: a 204 with no entity and no exception is a success with an empty body; a 404 or
		// 500 fails and goes to parseError.
		isSuccess = exception == null && status >= 200 && status < 300;
		if (!isSuccess) {
			parseError();
		}
		// Runs on every answer, after parseError, so a subclass sees both the body and any parsed
		// error.
		onSetResponse();
	}

	/**
	 * Called after a response was set; subclasses judge success from the body here.
	 */
	protected void onSetResponse() {
	}

	/**
	 * Sets the error from the status line, or else from the body's "error" field.
	 */
	protected void parseError() {
		if (httpResponse == null) {
			return;
		}
		String actionName = action == null ? null : action.toString();
		// The status line is tried first; the body is read only when the status gives no known
		// error.
		errorType = ServiceErrorFactory.fromStatus(httpResponse.getStatusLine(), actionName);
		if (errorType == BaseServiceError.UNDEFINED_ERROR && !TextUtils.isEmpty(responseBody)) {
			try {
				// A body without an error field yields null here, leaving the error undefined.
				String name = new JSONObject(responseBody).optString(JSON_ERROR, null);
				if (name != null) {
					errorType = ServiceErrorFactory.fromString(name, actionName);
				}
			} catch (JSONException e) {
				// no JSON body: the error stays undefined
			}
		}
	}

	/**
	 * Marks the request as failed by the given exception.
	 */
	public void setException(Throwable exception) {
		this.exception = exception;
		// The error type is left as it was, so after an exception alone it stays UNDEFINED_ERROR.
		this.isSuccess = false;
	}

	/**
	 * Called by the service once for the response its action returned, before it is sent to
	 * the receivers: subclasses store what they got here.
	 */
	protected void onProcess(AbstractService<?, ?> service) {
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public ServiceError getErrorType() {
		return errorType;
	}

	public HttpResponse getResponse() {
		return httpResponse;
	}

	public Throwable getException() {
		return exception;
	}

	public A getAction() {
		return action;
	}

	/**
	 * Puts subclass state that must travel with the response into the bundle.
	 */
	public void saveAdditionalParcelData(Bundle bundle) {
	}

	/**
	 * Reads what {@link #saveAdditionalParcelData(Bundle)} stored. Runs inside the super
	 * constructor: fields set here must not have initializers.
	 */
	public void restoreAddtionalParcelData(Bundle bundle) {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + action + " success=" + isSuccess + " error=" + errorType
				+ (exception != null ? " " + exception : "");
	}
}
