/*
 * Base of one service request run as a Callable. A subclass builds an HttpUriRequest and hands it,
 * with a fresh response object, to executeHttpRequest. That method sends it through the shared
 * HttpClientHolder with the stored credentials. The response object decides success itself while
 * taking the answer, and the action then calls one of two hooks, so subclasses can react without
 * repeating the send and the error handling.
 */
package de.sydevia.mobile.android.smslib.services;

import android.net.Uri;

import de.sydevia.mobile.android.smslib.util.Data;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.URLBuilder;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * One request of a service: {@link #call()} builds the request, runs it through
 * {@link #executeHttpRequest(HttpUriRequest, AbstractServiceResponse)} and returns the response.
 * @param <A> the action type.
 * @param <R> the response type.
 */
public abstract class AbstractServiceAction<A extends IServiceAction, R extends AbstractServiceResponse<A>> implements Callable<R> {

	private static final String TAG = "AbstractServiceAction";

	/**
	 * The service that created this action; subclasses reach it through getServiceOwner.
	 */
	private final AbstractService<?, ?> serviceOwner;

	public AbstractServiceAction(AbstractService<?, ?> serviceOwner) {
		this.serviceOwner = serviceOwner;
	}

	public abstract A getActionType();

	/**
	 * @return the base URI of the service, ending with "/".
	 */
	protected Uri getBaseUri(ServiceName service) {
		// Comes from the URL builder held by the Data singleton, so every action of a service
		// shares one configured base.
		return Data.getInstance().getUrlBuilder().getBaseUri(service);
	}

	/**
	 * Sends the request with the signed-in user's credentials and sets the answer, or the
	 * exception, on the response; then calls {@link #onSuccessfullRequest} or
	 * {@link #onExceptionalRequest}. A 401 answer sets an {@link AuthenticationException}.
	 */
	protected void executeHttpRequest(HttpUriRequest request, R response) {
		Log.d(TAG, request.getMethod() + " " + request.getURI());
		try {
			// The response reads the body, sets success and parses the error here. An IOException
			// skips setResponse, so the response then keeps no HTTP answer, only the exception.
			response.setResponse(HttpClientHolder.getInstance().execute(request, URLBuilder.getEncodedCredentialsFromData()));
		} catch (IOException e) {
			Log.w(TAG, e);
			response.setException(e);
		}
		// False both for a thrown IOException and for a non-2xx or 401 answer, so
		// onExceptionalRequest covers every failure.
		if (response.isSuccess()) {
			onSuccessfullRequest(response);
		} else {
			onExceptionalRequest(response);
		}
	}

	protected AbstractService<?, ?> getServiceOwner() {
		return serviceOwner;
	}

	/**
	 * Called after a successful request.
	 */
	protected void onSuccessfullRequest(R response) {
	}

	/**
	 * Called after a request that failed (error answer or exception).
	 */
	protected void onExceptionalRequest(R response) {
		Log.w(TAG, "request failed: " + response);
	}
}
