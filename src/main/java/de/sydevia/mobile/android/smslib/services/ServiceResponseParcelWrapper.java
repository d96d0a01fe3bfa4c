/*
 * Flattens the outcome of a service call (HTTP status line, headers, body bytes, content metadata,
 * an optional exception and an extra Bundle) into plain fields so it can cross process boundaries
 * as a Parcelable, and rebuilds an HttpResponse on the receiving side. The sending side builds it
 * from an AbstractServiceResponse, and init copies the status line and drains the entity.
 * writeToParcel then writes the fields in a fixed order, and readFromParcel, reached through
 * CREATOR, must read them back in exactly that order. Getters give empty values in place of a
 * missing body, headers, content type or bundle.
 */
package de.sydevia.mobile.android.smslib.services;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.SerializableHttpHostConnectException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * This wrapper class is used to transfer the response of a {@link AbstractServiceResponse} in an aggregatable and
 * serializable way to the caller. This is required because e.g. an android.content.Intent cannot transport a
 * {@link HttpResponse} object.
 * @see android.content.Intent
 * @see AbstractServiceResponse
 * @see HttpResponse
 */
public final class ServiceResponseParcelWrapper implements Parcelable {

    /**
     * @see AbstractServiceResponse#CREATOR
     */
    public static final Parcelable.Creator<ServiceResponseParcelWrapper> CREATOR
            = new Parcelable.Creator<ServiceResponseParcelWrapper>() {
        // Called by the platform when unmarshalling; all field reading is done by readFromParcel.
        public ServiceResponseParcelWrapper createFromParcel(Parcel in) {
            return new ServiceResponseParcelWrapper(in);
        }

        public ServiceResponseParcelWrapper[] newArray(int size) {
            return new ServiceResponseParcelWrapper[size];
        }
    };

    /**
     * The class tag.
     */
    private static final String TAG = "ServiceResponseParcelWrapper";

    /**
     * Raw entity bytes; null means there was no entity or reading it failed, and is written to the
     * parcel as length -1.
     */
    private byte[] httpResponseBody;
    private Header[] httpResponseHeaders;
    private String actionName;
    private String httpProtocol;
    /**
     * The -1 defaults are always overwritten, either by init or by readFromParcel.
     */
    private int httpProtocolMajor = -1;
    private int httpProtocolMinor = -1;
    private int httpStatusCode = -1;
    private String httpReasonPhrase;
    /**
     * Holds the exception given by the response or, when draining the entity failed with an
     * IOException and none was given, that IOException.
     */
    private Throwable exception;
    /**
     * Charset name read from the entity's Content-Type; null makes getHttpResponseBodyAsString
     * decode with the platform default charset.
     */
    private String contentCharset;
    private String contentType;
    private String contentEncoding;
    /**
     * Filled by the response's saveAdditionalParcelData on the sending side and carried through
     * the parcel unchanged.
     */
    private Bundle additionalResponseData;

    /**
     * @see #ServiceResponseParcelWrapper(AbstractServiceResponse)
     */
    public ServiceResponseParcelWrapper(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Constructs a wrapper object for the given response object. This is intended to be used by a {@link AbstractService}
     * when the AbstractServiceResponse should be send to the client.
     * @param response The response which result should be transferred.
     * @see AbstractService
     */
    public ServiceResponseParcelWrapper(AbstractServiceResponse<?> response) {
        // The bundle must exist before saveAdditionalParcelData so the response has something to
        // write into; init does not touch it.
        additionalResponseData = new Bundle();
        response.saveAdditionalParcelData(additionalResponseData);
        init(response.getResponse(), response.action.toString(), response.getException());
    }

    private void init(HttpResponse response, String actionName, Throwable exception) {
        this.actionName = actionName;
        this.exception = exception;
        if (response == null) {
            // With no HTTP response, a synthetic HTTP/1.0 500 is used, with the action name as
            // reason phrase and an empty UTF-8 body, so the status fields are always filled.
            response = new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 0), HttpStatus.SC_INTERNAL_SERVER_ERROR, actionName);
            try {
                response.setEntity(new StringEntity("", "UTF-8"));
            } catch (IllegalArgumentException e) {
                // cannot happen since "UTF-8" is fix
            }
        }

        httpProtocol = response.getStatusLine().getProtocolVersion().getProtocol();
        this.httpProtocolMajor = response.getStatusLine().getProtocolVersion().getMajor();
        this.httpProtocolMinor = response.getStatusLine().getProtocolVersion().getMinor();
        this.httpReasonPhrase = response.getStatusLine().getReasonPhrase();
        this.httpStatusCode = response.getStatusLine().getStatusCode();
        // Reading the body consumes the entity's content, so a non-repeatable entity of the
        // wrapped response cannot be read again afterwards.
        final HttpEntity entity = response.getEntity();
        if (entity != null) {
            try {
                contentCharset = EntityUtils.getContentCharSet(entity);
                this.httpResponseBody = EntityUtils.toByteArray(entity);
            } catch (IllegalStateException e) {
                Log.w(TAG, e);
            } catch (IOException e) {
                Log.w(TAG, e);
                // An exception already supplied by the response takes precedence; the read error
                // is kept only when there was none.
                this.exception = exception != null ? exception : e;
            }
        }
        this.httpResponseHeaders = response.getAllHeaders();
        // Content type and encoding come from the entity, not from the response headers, and stay
        // null when the entity or that header is missing.
        final Header contentType = entity != null ? entity.getContentType() : null;
        if (contentType != null) {
            this.contentType = contentType.getValue();
        }
        final Header contentEncoding = entity != null ? entity.getContentEncoding() : null;
        if (contentEncoding != null) {
            this.contentEncoding = contentEncoding.getValue();
        }
    }

    /**
     * Gets an {@link HttpResponse} containing the data from the transferred {@link AbstractServiceResponse}.
     * @return The HttpResponse.
     * @see AbstractServiceResponse#getResponse()
     */
    public HttpResponse getHttpResponse() {
        // Builds a new response on every call from the stored fields, adding the headers in their
        // stored order.
        final ProtocolVersion protVers = new ProtocolVersion(httpProtocol, httpProtocolMajor, httpProtocolMinor);
        final BasicHttpResponse response = new BasicHttpResponse(protVers, httpStatusCode, httpReasonPhrase);
        if (httpResponseHeaders!=null) {
            for (Header header : httpResponseHeaders) {
                response.addHeader(header);
            }
        }

        // The body is wrapped in a new stream on each call, so every returned response can be read
        // once, independently of the others.
        if (httpResponseBody != null) {
            ByteArrayInputStream is = new ByteArrayInputStream(httpResponseBody);
            BasicHttpEntity entity = new BasicHttpEntity();
            entity.setContent(is);
            entity.setContentEncoding(contentEncoding);
            entity.setContentType(contentType);
            response.setEntity(entity);
        } else {
            // Without stored bytes the entity is an empty UTF-8 string, so callers always get a
            // non-null entity.
            try {
                response.setEntity(new StringEntity("", "UTF-8"));
            } catch (IllegalArgumentException e) {
                // cannot happen since "UTF-8" is fix
            }
        }
        return response;
    }

    /**
     * @see StatusLine#getStatusCode()
     */
    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * Returns the HTTP response body of the transferred {@link AbstractServiceResponse} as byte array.
     * @return The HTTP response body as byte array.
     * @see #getHttpResponseBodyAsString()
     */
    public byte[] getHttpResponseBody() {
        // Returns the stored array itself, not a copy, so changes made by the caller show up in
        // later calls.
        return httpResponseBody == null ? new byte[0] : httpResponseBody;
    }

    /**
     * Returns the HTTP response body of the transferred {@link AbstractServiceResponse} as String.
     * @return The HTTP response body as String.
     * @see #getHttpResponseBody()
     */
    public String getHttpResponseBodyAsString() {
        String result = "";
        if (httpResponseBody == null) {
            result = "";
        } else if (contentCharset == null) {
            result = new String(httpResponseBody);
        } else {
            try {
                result = new String(httpResponseBody, contentCharset);
            } catch (UnsupportedEncodingException e) {
                result = new String(httpResponseBody);
            }
        }
        return result;
    }
    
    /**
     * Returns the additional response data of the service response. See {@link AbstractServiceResponse#saveAdditionalParcelData(Bundle)}.
     * @return The additional response data
     * @see #ServiceResponseParcelWrapper(AbstractServiceResponse)
     */
    public Bundle getAdditonalResponseData() {
    	// A missing bundle yields a new empty Bundle on each call; it is not stored.
    	return additionalResponseData == null ? new Bundle() : additionalResponseData;
    }

    /**
     * @see HttpResponse#getAllHeaders()
     */
    public Header[] httpResponseHeaders() {
        return httpResponseHeaders==null ? new Header[0] : httpResponseHeaders;
    }

    /**
     * @see AbstractServiceResponse#getContentType()
     */
    public String getContentType() {
        // Returns an empty string in place of null; writeToParcel uses this getter, so after a
        // round trip contentType is never null.
        return contentType == null ? "" : contentType;
    }

    /**
     * @see org.apache.http.HttpEntity#getContentEncoding()
     */
    public String getContentEncoding() {
        // Unlike getContentType, this may return null.
        return contentEncoding;
    }

    /**
     * @see AbstractServiceResponse#getException()
     */
    public Throwable getException() {
        return exception;
    }

    /**
     * @see AbstractServiceResponse#getAction()
     */
    public String getActionName() {
        return actionName;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the wire format: readFromParcel reads the same fields in the same
        // order, so a field added or moved must be changed in both methods. Minor is written
        // before major here, and the reader follows the same order.
        dest.writeString(actionName);
        dest.writeString(httpProtocol);
        dest.writeInt(httpProtocolMinor);
        dest.writeInt(httpProtocolMajor);
        dest.writeInt(httpStatusCode);
        dest.writeString(httpReasonPhrase);
        // The length prefix, or -1 for no body, lets the reader tell a null body from an empty
        // one; for example a 3-byte body is written as 3 followed by the array.
        if (httpResponseBody != null) {
            dest.writeInt(httpResponseBody.length);
            dest.writeByteArray(httpResponseBody);
        } else {
            dest.writeInt(-1);
        }
        // Headers travel as name/value string pairs and come back as BasicHeader, so any other
        // header class is lost. -1 marks null, and the reader also treats a count of 0 as null.
        if (httpResponseHeaders != null) {
            int count = httpResponseHeaders.length;
            dest.writeInt(count);
            for (Header header : httpResponseHeaders) {
                dest.writeString(header.getName());
                dest.writeString(header.getValue());
            }
        } else {
            dest.writeInt(-1);
        }
        dest.writeString(getContentType());
        dest.writeString(getContentEncoding());
        dest.writeString(contentCharset);
        if (exception != null) {
            // The flag 1 tells the reader that a serialized Throwable follows; -1 means none.
            dest.writeInt(1);
            try {
                // tried on a spare parcel first: a failure there leaves nothing half written in dest
                Throwable serializable = ensureSerializableException(exception);
                Parcel probe = Parcel.obtain();
                probe.writeSerializable(serializable);
                probe.recycle();
                dest.writeSerializable(serializable);
            } catch (Exception e) {
                // if it is not possible to write the exception via serialization, at least send message and stacktrace
                Exception fallback = new Exception(exception.getMessage());
                fallback.setStackTrace(exception.getStackTrace());
                dest.writeSerializable(fallback);
            }
        } else {
            dest.writeInt(-1);
        }
        // The bundle goes last, after the exception block, in the same position the reader expects
        // it.
        dest.writeBundle(additionalResponseData);
    }
    
    /**
     * Replaces a {@link HttpHostConnectException} whose host is not serializable
     * by a serializable equivalent.
     */
    private Throwable ensureSerializableException(Throwable exception) {
    	// Only an HttpHostConnectException whose host is not Serializable is replaced; every other
    	// throwable is returned unchanged.
    	if (exception instanceof HttpHostConnectException) {
    		HttpHost host = ((HttpHostConnectException) exception).getHost();
    		if (!(host instanceof Serializable)) {
    			exception = new SerializableHttpHostConnectException((HttpHostConnectException) exception);
    		}
    	}
    	return exception;
    }

    /**
     * @see #ServiceResponseParcelWrapper(AbstractServiceResponse)
     */
    public void readFromParcel(Parcel in) {
        actionName = in.readString();
        httpProtocol = in.readString();
        httpProtocolMinor = in.readInt();
        httpProtocolMajor = in.readInt();
        httpStatusCode = in.readInt();
        httpReasonPhrase = in.readString();
        // A negative length restores a null body, while 0 gives an empty array.
        int bytesLength = in.readInt();
        if (bytesLength >= 0) {
            httpResponseBody = new byte[bytesLength];
            in.readByteArray(httpResponseBody);
        } else {
            httpResponseBody = null;
        }
        int headerCount = in.readInt();
        // A count of 0 or -1 both restore null headers, which httpResponseHeaders() then reports
        // as an empty array.
        if (headerCount > 0) {
            httpResponseHeaders = new Header[headerCount];
            for (int i = 0; i < headerCount; i++) {
                String key = in.readString();
                String value = in.readString();
                httpResponseHeaders[i] = new BasicHeader(key, value);
            }
        } else {
            httpResponseHeaders = null;
        }
        contentType = in.readString();
        contentEncoding = in.readString();
        contentCharset = in.readString();
        // Any flag other than 1 leaves exception untouched, which is null for a wrapper created
        // from a parcel.
        if (in.readInt() == 1) {
            exception = (Throwable) in.readSerializable();
        }
        additionalResponseData = in.readBundle();
    }

}
