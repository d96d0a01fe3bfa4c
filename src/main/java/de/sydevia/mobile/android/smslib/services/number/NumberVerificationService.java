/*
 * Runs number-verification REST requests on the IntentService worker thread. onHandleIntent
 * compares the intent action with the static ACTION_* strings and calls one request method. Each
 * request method builds an https URI with buildNSURL from the subclass's host and path prefix plus
 * fixed segments. It then sends a POST, GET or DELETE with a Basic Authorization header through a
 * new DefaultHttpClient, and GMXResponseHandler turns the reply into a Response. On success or
 * exception, the request method passes a Response to broadcastResponse, which sends it as intent
 * extras under BROADCAST_SERVICE_RESPONSE. The static action and broadcast strings are set by
 * initConstants, which the constructor calls, so they stay null until an instance exists or
 * initConstants has run.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.app.IntentService;
import android.content.Intent;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.GMXHttpRequestRetryHandler;
import de.sydevia.mobile.android.smslib.services.GMXResponseHandler;
import de.sydevia.mobile.android.smslib.services.IServiceResponseListener;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.URLBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParamBean;

/**
 * This service handles the number verification (NS) requests. Each request is
 * executed on the worker thread of the IntentService and its result is broadcast.
 * It also provides a helper function to build NS request URIs.
 */
@Deprecated
public abstract class NumberVerificationService extends IntentService {

    private static final boolean DEBUG = false;
    

    
    // The http rest API error code for no authorization to access a rest URL
    private static final int AUTHERRORCODE = 403;


    
    // ***************
    // *** CONSTANT VALUES
    // ***************   

    public static String BROADCAST_SERVICE_RESPONSE;

    public static String TAG = "NumberVerificationService";
    private ArrayList<IServiceResponseListener> listener;
    
    // ***************
    // *** INTENT EXTRAS
    // ***************    
    
    public static String ACTION_ADD_NUMBER_DATA;
    
    /**
     * Extra key that verifyNumber reads for the phone number; ACTION_VERIFY_NUMBER_DATA_CODE holds
     * the code in the same intent.
     */
    public static String ACTION_VERIFY_NUMBER_DATA_NUMBER;
    
    public static String ACTION_VERIFY_NUMBER_DATA_CODE;
    
    /**
     * Extra key that deleteNumber reads for the number to delete; ACTION_CHECK_NUMBER_DATA plays
     * the same role for checkNumber.
     */
    public static String ACTION_DELETE_NUMBER_DATA;
    
    public static String ACTION_CHECK_NUMBER_DATA;

    // ***************
    // *** Public Broadcast Result Structure
    // ***************  

    public static final String PARAM_OUT_RESPONSE_TYPE = "responseType";
    
    /**
     * Extra keys filled by broadcastResponse: the body comes from getResponseBody and the string
     * from the Response's toString.
     */
    public static final String PARAM_OUT_RESPONSE_BODY = "responseBody";

    public static final String PARAM_OUT_RESPONSE_STRING = "responseString";
    
    /**
     * Carries Response.getCode(); compare it with the PARAM_OUT_VAL_ERROR_* values below.
     */
    public static final String PARAM_OUT_ERROR_CODE = "errorCode";
    
    /**
     * Carries the request type stamped on the Response, so one receiver can tell the five request
     * kinds apart; on the error path this is the ACTION_* string of the failed request.
     */
    public static final String PARAM_OUT_REQUEST_TYPE = "requestType";

    /**
     * The values follow HTTP status codes: 200 OK, 400 Bad Request.
     */
    public static final int PARAM_OUT_VAL_ERROR_OK = 200;
    
    public static final int PARAM_OUT_VAL_ERROR_ERROR = 400;

    /**
     * The same 403 that every request sets on its response handler as the authorization error
     * code.
     */
    public static final int PARAM_OUT_VAL_ERROR_AUTH = AUTHERRORCODE;

    // ***************
    // *** ACTION DEFINITIONS
    // ***************  
    
    public static String ACTION_ADD_NUMBER;
    
    public static String ACTION_VERIFY_NUMBER;
    
    public static String ACTION_DELETE_NUMBER;
    
    public static String ACTION_GET_NUMBERS;
    
    public static String ACTION_CHECK_NUMBER;


    
    // ***************
    // *** IMPLEMENTATION METHODS
    // ***************  
    
    
    /**
     * Abstract method provided for specific implementation of the base host.
     * @return the host name of the number service endpoint
     */
    public abstract String getBaseHost();
    
    /**
     * 
     * @return the abbreviation for the provider
     */
    public abstract String getProvider();
    
    /**
     * 
     * @return the path prefix put in front of every request path
     */
    public abstract String getBaseNsSuffix();

    
    // ***************
    // *** SERVICE BOILERPLATE
    // ***************  
    
    public static void initConstants() {
    	// Each string is the enum's toString, the app's intent action base plus a per-constant
    	// suffix, so intents built from NumberVerificationServiceAction match the comparisons in
    	// onHandleIntent.
    	ACTION_ADD_NUMBER = NumberVerificationServiceAction.SUBMIT_NUMBER.toString();
    	ACTION_VERIFY_NUMBER = NumberVerificationServiceAction.VERIFY_NUMBER.toString();
    	ACTION_DELETE_NUMBER = NumberVerificationServiceAction.DELETE_NUMBER.toString();
    	ACTION_GET_NUMBERS = NumberVerificationServiceAction.GET_NUMBERS.toString();
    	ACTION_CHECK_NUMBER = NumberVerificationServiceAction.CHECK_NUMBER.toString();
    	// Built from the same name that NumberVerificationService2 passes to getIntentAction for
    	// its broadcast action.
    	BROADCAST_SERVICE_RESPONSE = ApplicationConstants.getInstance()
    			.getIntentAction("NumberVerificationService.BROADCAST_SERVICE_RESPONSE");
    }
    
    public NumberVerificationService() {
		// IntentService uses this name for its worker thread.
		super("NumberVerificationService");		
		// Static fields are reassigned on each construction; onHandleIntent and the request
		// methods read them, so they must be set before the first intent is handled.
		initConstants();
	}
    
    @Override
	public void onCreate(){
		super.onCreate();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    // *****************
    // *** SERICE METHOD CALL
    // *****************
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	// Intents are handled one at a time on the worker thread, so the blocking HTTP calls below
    	// stay off the main thread.
    	String action = intent.getAction();
        Log.d(TAG, "onHandleIntent " + action+" impl="+this.getClass().getCanonicalName());
    	// Matching is by string equality; an action equal to none of the five strings is dropped
    	// with no broadcast.
    	if (action.equals(ACTION_ADD_NUMBER)) {
    		addNumber(intent);
    	} else if (action.equals(ACTION_VERIFY_NUMBER)) {
    		verifyNumber(intent);
    	} else if (action.equals(ACTION_DELETE_NUMBER)) {
    		deleteNumber(intent);
    	} else if (action.equals(ACTION_GET_NUMBERS)) {
    		allNumbers(intent);
    	} else if (action.equals(ACTION_CHECK_NUMBER)) {
    		checkNumber(intent);
    	}
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
	}
    
    // *****************
    // *** HELPER
    // *****************

    private void addNumber(Intent intent) {

    	StringBuilder sb = new StringBuilder();
    	String phonenumber = intent.getStringExtra(ACTION_ADD_NUMBER_DATA);
        // buildNSURL joins these with "/" after the prefix: prefix "/api" and number "4915" give
        // the path /api/VerifiedNumber/ums/4915.
        String data[] = new String[]{"VerifiedNumber", "ums", phonenumber};
        
        try {
        	// A null number makes concat in buildNSURL throw NullPointerException; like a
        	// URISyntaxException, it skips the request and ends in the error broadcast.
        	URI uri = buildNSURL(data);
        	Log.d(TAG, uri.toString());
        	
    		// Form body notificationType=SMS&clientType=<brand client type>, with the values
    		// appended as they are.
    		sb.append("notificationType").append("=").append("SMS").append('&');
    		sb.append("clientType").append("=").append(ApplicationConstants.getInstance().getServiceClientTypeBrandNS());
    		
        	// The form string is sent as UTF-8 bytes.
        	StringEntity body = new StringEntity(sb.toString(), "UTF-8");

        	HttpPost post = new HttpPost(uri);		        	

        	post.addHeader("POST", uri.getPath());
        	post.addHeader("Host", uri.getHost());
        	post.addHeader("Content-Type", "application/x-www-form-urlencoded");
        	post.addHeader("Authorization", "Basic "+URLBuilder.getEncodedCredentialsFromData()+"==");
        	post.setEntity(body);
        	
        	HttpParams params = new BasicHttpParams();
        	// Turning off Expect: 100-continue makes the client send the body with the headers
        	// instead of waiting for an interim 100 reply.
        	new HttpProtocolParamBean(params).setUseExpectContinue(false);
        	// Each request builds its own client and shuts its connection manager down after
        	// execute returns.
        	DefaultHttpClient client = new DefaultHttpClient(params);
        	// Decisions on retrying a failed attempt are left to GMXHttpRequestRetryHandler.
        	HttpRequestRetryHandler myRetryHandler = new GMXHttpRequestRetryHandler();
        	client.setHttpRequestRetryHandler(myRetryHandler);
        	
        	// use the GMX default response handler. It is based on the HTTP status codes,
        	// the authentication error code is set on the handler.
        	GMXResponseHandler handler = new GMXResponseHandler();
        	handler.setAuthErrorCode(AUTHERRORCODE);
        	handler.setAction(ACTION_ADD_NUMBER);
        	// execute hands the HTTP reply to the handler and returns its Response; I/O errors and
        	// exceptions from the handler reach the catch block below.
        	GMXResponseHandler.Response r = client.execute(post, handler);
        	client.getConnectionManager().shutdown();
        	
			// Reached only when execute returned a Response; any exception before this point goes
			// to the catch block instead.
			broadcastResponse(r);
		} catch(Exception e) {
			Log.w(TAG, "ACTION_ADD_NUMBER", e);
        	// The static Response.ERROR is stamped with this action before broadcasting, so
        	// receivers still learn which request failed.
        	GMXResponseHandler.Response r = GMXResponseHandler.Response.ERROR;
			r.setRequestType(ACTION_ADD_NUMBER);
			broadcastResponse(r);
		}
    }
    
	private void verifyNumber(Intent intent) {

		String verificationCode = intent.getStringExtra(ACTION_VERIFY_NUMBER_DATA_CODE);
    	String number = intent.getStringExtra(ACTION_VERIFY_NUMBER_DATA_NUMBER);
        // This path uses the VerificationNumber segment, while add, delete, list and check use
        // VerifiedNumber.
        String data[] = new String[]{"VerificationNumber", "ums", number};

        try {
        	
        	URI uri = buildNSURL(data);
        	
        	// The body is verifyCode=<code>; a null code makes String.concat throw
        	// NullPointerException, which the catch turns into an error broadcast.
        	StringEntity body = new StringEntity("verifyCode".concat("=").concat(verificationCode), "UTF-8");
        	
        	HttpPost post = new HttpPost(uri);

        	post.addHeader("POST", uri.getPath());
        	post.addHeader("Host", uri.getHost());
        	post.addHeader("Content-Type", "application/x-www-form-urlencoded");
        	post.addHeader("Accept", "application/x-www-form-urlencoded");
        	post.addHeader("Authorization", "Basic "+URLBuilder.getEncodedCredentialsFromData()+"==");
        	post.setEntity(body);
        	
        	HttpParams params = new BasicHttpParams();
        	new HttpProtocolParamBean(params).setUseExpectContinue(false);
        	DefaultHttpClient client = new DefaultHttpClient(params);
        	HttpRequestRetryHandler myRetryHandler = new GMXHttpRequestRetryHandler();
        	client.setHttpRequestRetryHandler(myRetryHandler);
        	
        	// use the GMX default response handler. It is based on the HTTP status codes,
        	// the authentication error code is set on the handler.
        	GMXResponseHandler handler = new GMXResponseHandler();
        	handler.setAuthErrorCode(AUTHERRORCODE);
        	handler.setAction(ACTION_VERIFY_NUMBER);
        	GMXResponseHandler.Response r = client.execute(post, handler);
        	client.getConnectionManager().shutdown();
			broadcastResponse(r);

		} catch(Exception e) {
			Log.w(TAG, "ACTION_VERIFY_NUMBER", e);
        	GMXResponseHandler.Response r = GMXResponseHandler.Response.ERROR;
			r.setRequestType(ACTION_VERIFY_NUMBER);
			broadcastResponse(r);
		}
	}
    
	private void deleteNumber(Intent intent) {

    	String number = intent.getStringExtra(ACTION_DELETE_NUMBER_DATA);
        // The same resource path as addNumber, addressed with DELETE and no body.
        String data[] = new String[]{"VerifiedNumber", "ums", number};
        
        try {
        	URI uri = buildNSURL(data);
        	
        	HttpDelete delete = new HttpDelete(uri);		        	

        	delete.addHeader("DELETE", uri.getPath());
        	delete.addHeader("Host", uri.getHost());
        	delete.addHeader("Accept", "application/x-www-form-urlencoded");
        	delete.addHeader("Authorization", "Basic "+URLBuilder.getEncodedCredentialsFromData()+"==");
        	
        	HttpParams params = new BasicHttpParams();
        	new HttpProtocolParamBean(params).setUseExpectContinue(false);
        	DefaultHttpClient client = new DefaultHttpClient(params);
        	HttpRequestRetryHandler myRetryHandler = new GMXHttpRequestRetryHandler();
        	client.setHttpRequestRetryHandler(myRetryHandler);
        	
        	// use the GMX default response handler. It is based on the HTTP status codes,
        	// the authentication error code is set on the handler.
        	GMXResponseHandler handler = new GMXResponseHandler();
        	handler.setAuthErrorCode(AUTHERRORCODE);
        	handler.setAction(ACTION_DELETE_NUMBER);
        	GMXResponseHandler.Response r = client.execute(delete, handler);
        	client.getConnectionManager().shutdown();
			broadcastResponse(r);
		} catch(Exception e) {
			Log.w(TAG, "ACTION_DELETE_NUMBER", e);
        	GMXResponseHandler.Response r = GMXResponseHandler.Response.ERROR;
			r.setRequestType(ACTION_DELETE_NUMBER);
			broadcastResponse(r);
		}
	}
	
    private void allNumbers(Intent intent) {

		String filterPattern = "number";
        // The last segment is the fixed word "number" rather than a phone number, giving
        // /prefix/VerifiedNumber/ums/number; the intent's extras are not read.
        String data[] = new String[]{"VerifiedNumber", "ums", filterPattern};
        try {        	
        	URI uri = buildNSURL(data);
        	
        	HttpGet get = new HttpGet(uri);		        	
        	get.addHeader("GET", uri.getPath());
        	get.addHeader("Host", uri.getHost());
        	get.addHeader("Accept", "application/x-www-form-urlencoded");
        	get.addHeader("Authorization", "Basic "+URLBuilder.getEncodedCredentialsFromData()+"==");
        	
        	HttpParams params = new BasicHttpParams();
        	new HttpProtocolParamBean(params).setUseExpectContinue(false);
        	DefaultHttpClient client = new DefaultHttpClient(params);
        	HttpRequestRetryHandler myRetryHandler = new GMXHttpRequestRetryHandler();
        	client.setHttpRequestRetryHandler(myRetryHandler);
        	
        	// use the GMX default response handler. It is based on the HTTP status codes,
        	// the authentication error code is set on the handler.
        	GMXResponseHandler handler = new GMXResponseHandler();
        	handler.setAuthErrorCode(AUTHERRORCODE);
        	handler.setAction(ACTION_GET_NUMBERS);
        	GMXResponseHandler.Response r = client.execute(get, handler);
        	client.getConnectionManager().shutdown();
			broadcastResponse(r);

		} catch(Exception e) {
        	GMXResponseHandler.Response r = GMXResponseHandler.Response.ERROR;
			r.setRequestType(ACTION_GET_NUMBERS);
			broadcastResponse(r);
		}
	}
    
    private void checkNumber(Intent intent) {

    	String phonenumber = intent.getStringExtra(ACTION_CHECK_NUMBER_DATA);
        // A fourth segment gives /prefix/VerifiedNumber/ums/<number>/isVerified, which is queried
        // with GET.
        String data[] = new String[]{"VerifiedNumber", "ums", phonenumber, "isVerified"};

        try {
        	
        	URI uri = buildNSURL(data);
        	
        	HttpGet get = new HttpGet(uri);		        	

        	get.addHeader("GET", uri.getPath());
        	get.addHeader("Host", uri.getHost());
        	get.addHeader("Accept", "application/x-www-form-urlencoded");
        	get.addHeader("Authorization", "Basic "+URLBuilder.getEncodedCredentialsFromData()+"==");
        	
        	HttpParams params = new BasicHttpParams();
        	new HttpProtocolParamBean(params).setUseExpectContinue(false);
        	DefaultHttpClient client = new DefaultHttpClient(params);
        	HttpRequestRetryHandler myRetryHandler = new GMXHttpRequestRetryHandler();
        	client.setHttpRequestRetryHandler(myRetryHandler);
        	
        	// use the GMX default response handler. It is based on the HTTP status codes,
        	// the authentication error code is set on the handler.
        	GMXResponseHandler handler = new GMXResponseHandler();
        	handler.setAuthErrorCode(AUTHERRORCODE);
        	handler.setAction(ACTION_CHECK_NUMBER);
        	GMXResponseHandler.Response r = client.execute(get, handler);
        	client.getConnectionManager().shutdown();
			broadcastResponse(r);

		} catch(Exception e) {
        	GMXResponseHandler.Response r = GMXResponseHandler.Response.ERROR;
			r.setRequestType(ACTION_CHECK_NUMBER);
			broadcastResponse(r);
		}
	}
	
	
	/**
	 * Broadcasts the Response with the BROADCAST_SERVICE_RESPONSE action.
	 */
	private void broadcastResponse(GMXResponseHandler.Response r) {
		// getResponseType() yields an enum, so the type travels as its constant name, which
		// receivers compare as a string.
		String statusText = r.getResponseType().name();
		Log.d(TAG, "broadcastResponse "+statusText+" "+r.getCode());
		Intent broadcastIntent = new Intent();
		// Receivers must register for BROADCAST_SERVICE_RESPONSE; sendBroadcast delivers the
		// intent to receivers registered for that action.
		broadcastIntent.setAction(BROADCAST_SERVICE_RESPONSE);
		broadcastIntent.putExtra(PARAM_OUT_RESPONSE_TYPE, statusText);
		broadcastIntent.putExtra(PARAM_OUT_RESPONSE_BODY, r.getResponseBody());
		broadcastIntent.putExtra(PARAM_OUT_ERROR_CODE, r.getCode());
		broadcastIntent.putExtra(PARAM_OUT_REQUEST_TYPE, r.getRequestType());
		broadcastIntent.putExtra(PARAM_OUT_RESPONSE_STRING, r.toString());
	
		
		// use the Built-in broadcasting capability of Android
		this.sendBroadcast(broadcastIntent);
    }
   

    /**
     * Build the https URI from the base host, the base suffix and the given path segments.
     * 
     * @return the request URI
     */
    public final URI buildNSURL(String[] sufixs) throws URISyntaxException {
    	// Starts from the subclass prefix and appends "/" plus each element, so prefix "/ns" with
    	// {"a","b"} yields "/ns/a/b"; an empty array yields the prefix alone.
    	String sufix = this.getBaseNsSuffix();
    	for (String s : sufixs) {
    		sufix = sufix.concat("/").concat(s);
    	}
 		// Port -1 keeps the scheme's default port, 443 for https, and query and fragment stay
 		// null; createURI throws URISyntaxException if the assembled string is not a valid URI.
 		return URIUtils.createURI("https",  // protocol 
				this.getBaseHost(), -1, sufix, null, null);
	}
    
}
