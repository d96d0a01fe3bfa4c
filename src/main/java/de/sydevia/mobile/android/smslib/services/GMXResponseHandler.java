/*
 * Apache ResponseHandler that reads the status and the whole body and wraps them, with a
 * classification, in a Response. The Response is tagged with whatever action string was set on the
 * handler beforehand, or null when none was.
 */
package de.sydevia.mobile.android.smslib.services;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Turns an HTTP answer into a {@link Response} by its status code: 2xx is OK, the code set by
 * {@link #setAuthErrorCode(int)} (401 unless set) is AUTH_ERROR, anything else ERROR.
 */
public class GMXResponseHandler implements ResponseHandler<GMXResponseHandler.Response> {

	private int authErrorCode = 401;
	private String action;

	public void setAuthErrorCode(int authErrorCode) {
		this.authErrorCode = authErrorCode;
	}

	/**
	 * @param action the request type the responses are tagged with.
	 */
	public void setAction(String action) {
		this.action = action;
	}

	@Override
	public Response handleResponse(HttpResponse response) throws IOException {
		int code = response.getStatusLine().getStatusCode();
		// The body is read in full as UTF-8, consuming the entity; an answer without an entity
		// gives an empty body.
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		Response.ResponseType type;
		// 2xx is tested first, so an auth code set inside 200–299 never yields AUTH_ERROR.
		if (code >= 200 && code < 300) {
			type = Response.ResponseType.OK;
		} else if (code == authErrorCode) {
			type = Response.ResponseType.AUTH_ERROR;
		} else {
			type = Response.ResponseType.ERROR;
		}
		Response result = new Response(type, code, body);
		// Carries the action set on the handler at the moment this answer was handled.
		result.setRequestType(action);
		return result;
	}

	/**
	 * A handled answer: type, status code, body and the request type it answers.
	 */
	public static class Response {

		public enum ResponseType {
			OK, ERROR, AUTH_ERROR
		}

		/** The shared answer for a request that could not be made. */
		public static final Response ERROR = new Response(ResponseType.ERROR, 400, "");

		private final ResponseType responseType;
		private final int code;
		private final String responseBody;
		private String requestType;

		/**
		 * Package-private: responses come only from this handler or from the shared ERROR
		 * constant.
		 */
		Response(ResponseType responseType, int code, String responseBody) {
			this.responseType = responseType;
			this.code = code;
			this.responseBody = responseBody;
		}

		public ResponseType getResponseType() {
			return responseType;
		}

		public int getCode() {
			return code;
		}

		public String getResponseBody() {
			return responseBody;
		}

		public String getRequestType() {
			return requestType;
		}

		public void setRequestType(String requestType) {
			this.requestType = requestType;
		}

		@Override
		public String toString() {
			// The request type is null unless set, and then prints as "null".
			return requestType + " " + responseType + " " + code;
		}
	}
}
