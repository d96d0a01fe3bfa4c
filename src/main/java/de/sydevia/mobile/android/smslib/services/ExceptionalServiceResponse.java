/*
 * Response for an action that threw: it carries the action and the throwable, never an HTTP
 * answer.
 */
package de.sydevia.mobile.android.smslib.services;

/**
 * The response of an action that threw instead of answering.
 */
public class ExceptionalServiceResponse extends AbstractServiceResponse<IServiceAction> {

	public ExceptionalServiceResponse(IServiceAction action, Throwable exception) {
		super(action);
		// Marks the response failed; the error type stays UNDEFINED_ERROR.
		setException(exception);
	}

	@Override
	protected IServiceAction getAction(String value) {
		// never restored from a parcel: receivers read it as their own response type
		return null;
	}
}
