/*
 * Sends one usage-statistics hit per intent as an HTTP GET. A subclass supplies the host, the path
 * suffix and the provider brand. onStart hands each ACTION_STATISTICS intent to a new thread,
 * where call reads the extras, builds the query and sends it, and then the service stops itself. A
 * service host stored in the preferences replaces the subclass host and switches the scheme from
 * https to http. Failures are logged or dropped and never reported back to the sender.
 */
package de.sydevia.mobile.android.smslib.services.statistic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.services.GMXHttpRequestRetryHandler;
import de.sydevia.mobile.android.smslib.services.GMXResponseHandler;
import de.sydevia.mobile.android.smslib.services.HttpClientHolder;
import de.sydevia.mobile.android.smslib.util.Data;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;
import de.sydevia.mobile.android.smslib.util.RequestUtils;
import de.sydevia.mobile.android.smslib.util.URLBuilder;

import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParamBean;

public abstract class StatisticService extends Service {

	// Log stuff
	private static final boolean DEBUG = false;
	public static String TAG = "StatisticService";

	// Actions
	public static String ACTION_STATISTICS;
	
	// Parameter for page: startup, sent, error, slogan
	public static final String Page = "page";
	public static final String Page_startup = "startup";
	public static final String Page_sent = "sent";
	public static final String Page_error = "error";
	public static final String Page_slogan = "slogan";
	
	// Stored Data
	public static final String UserName = "email";
	public static final String UserLevel = "smsapp_ul";
	public static final String UserLevel_Free = "0";
	public static final String UserLevel_Plus = "1";
	public static final String UserLevel_Pro = "2";
	public static final String UserLevel_Comfort = "3";
	public static final String UserLevel_Top = "4";
	
	// Parameter send sms
	public static final String Label_SendSMS = "smsapp_sms";
	public static final String send = "1";
	public static final String notsend = "0";
	
	// Parameter send twitter
	public static final String Label_SendTweet = "smsapp_twitter";
	
	// error ID
	public static final String Label_Error = "smsapp_errid";
	
	private Data data;
	
	/**
	 * ACTION_STATISTICS stays null until initConstants runs, so code that builds intents before
	 * any instance exists must call initConstants itself.
	 */
	public StatisticService() {
		super();
		initConstants();
	}
	
	public static void initConstants() {
		ACTION_STATISTICS = ApplicationConstants.getInstance().getIntentActionBase() + "STATISTICS";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		data = Data.getInstance();
	}
	
	@Override
	public void onStart(final Intent intent, int startId) {
		super.onStart(intent, startId);
		// A null intent carries no extras to report, so the service just stops.
		if (intent == null) {
			stopSelf();
		} else {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					String action = intent.getAction();
					// Only the statistics action sends a request, but every action still reaches
					// stopSelf afterwards.
					if (action.equals(ACTION_STATISTICS)) {
						call(intent);
					}
					stopSelf();
				}
			};
			Thread thread =  new Thread(run);
			thread.start(); 
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void call(Intent intent) {
		
		
		Log.d(TAG, "stats called with " + intent);
		
		// The page extra is appended to the fixed section prefix and later joined to the encoded
		// parameters with '&' to form the whole query string. A missing page extra yields the text
		// "null".
		String sectionAndPage = "mobile.smsappa.pi."+intent.getStringExtra(Page);

		String serviceHost = PreferencesHelper.getDefault(this).getString(URLBuilder.PREF_SERVICE_HOST, null);
		String host = TextUtils.isEmpty(serviceHost) ? getBaseHost() : serviceHost;
		String suffix = getBaseSuffix();
		String odBrand = getProvider();
		
		List<NameValuePair> parameter = new ArrayList<NameValuePair>();

		// The name is lowercased before hashing, so spellings that differ only in case give the
		// same id. The hash is sent twice, prefixed as user_id and bare as m_hs. If MD5 is
		// unavailable both parameters are left out, unlike the "undef" values sent when no name is
		// given.
		String userid = intent.getStringExtra(UserName);
		if(userid != null){
			try {
				String md5 = getMD5(userid.toLowerCase());
				parameter.add(new BasicNameValuePair("user_id", "msa.def."
						+ md5));
				parameter.add(new BasicNameValuePair("m_hs", md5));

			} catch (NoSuchAlgorithmException e) {
			}
		}else{
			parameter.add(new BasicNameValuePair("user_id", "msa.undef"));
			parameter.add(new BasicNameValuePair("m_hs", "undef"));
		}
		
		// Milliseconds since the epoch at the moment the hit is built.
		parameter.add(new BasicNameValuePair("gmx_utc", String
						.valueOf(System.currentTimeMillis())));
		parameter.add(new BasicNameValuePair("od_brand", odBrand));
		
		String userlevel = intent.getStringExtra(UserLevel);
		if(userlevel != null){
			parameter.add(new BasicNameValuePair(UserLevel, userlevel));
		}
		
		String sendsms = intent.getStringExtra(Label_SendSMS);
		if(sendsms != null){
			parameter.add(new BasicNameValuePair(Label_SendSMS, sendsms));
		}
		
		String sendtweet = intent.getStringExtra(Label_SendTweet);
		if(sendtweet != null){
			parameter.add(new BasicNameValuePair(Label_SendTweet, sendtweet));
		}
		
		// -1 marks an absent extra, so an error id of -1 itself is never sent.
		int error = intent.getIntExtra(Label_Error,-1);
		if(error != -1){
			parameter.add(new BasicNameValuePair(Label_Error, String.valueOf(error)));
		}
		
		URI uri;
		try {
			// Port -1 leaves the port out of the URI. The scheme is https only when no preference
			// host overrides the base host. A syntax error drops the hit silently.
			uri = URIUtils.createURI(
					TextUtils.isEmpty(serviceHost) ? "https" : "http", 
					host,
					-1, 
					suffix,
					sectionAndPage + "&" + URLEncodedUtils.format(parameter, "UTF-8"),
					null);
		} catch (URISyntaxException e) {
			return;
		}
			
		Log.d(TAG, "stats URI is " + uri);
		
		try {
			HttpGet get = new HttpGet(uri);
			
			get.addHeader("User-Agent", HttpClientHolder.getInstance().getUserAgent());
			get.addHeader("GET", uri.getPath());
			get.addHeader("Host", uri.getHost());
			get.addHeader("Accept", "application/x-www-form-urlencoded");
			get.addHeader("Authorization", "Basic "+URLBuilder.getEncodedCredentialsFromData() + "==");
			get.addHeader("X-UI-CALLER-IP", RequestUtils.getLocalIpAddress());
			
			HttpParams params = new BasicHttpParams();
			HttpProtocolParamBean paramsBean = new HttpProtocolParamBean(params);
	        paramsBean.setUseExpectContinue(false);
	
	        // A fresh client is built for every hit, with Expect: 100-continue turned off. Its
	        // connection manager is shut down once the response handler has returned.
	        DefaultHttpClient client = new DefaultHttpClient(params);
	        HttpRequestRetryHandler myRetryHandler = new GMXHttpRequestRetryHandler();
	        client.setHttpRequestRetryHandler(myRetryHandler);
			
	        GMXResponseHandler handler = new GMXResponseHandler();
			client.execute(get, handler);
			client.getConnectionManager().shutdown();
			
			Log.d(TAG, "stats sent ok");
		} catch (Exception e) {
			Log.w(TAG, "exception on accessing " + uri, e);
		}
	}

	/**
	 * Hashes the default-charset bytes of the string with MD5 and prints the digest as an unsigned
	 * number in lowercase hex, zero-padded to 32 digits. For example, a digest whose first byte is
	 * 0x00 becomes a BigInteger with fewer hex digits, and the padding restores the leading zeros.
	 */
	private static String getMD5(String userid) throws NoSuchAlgorithmException {
		MessageDigest m = MessageDigest.getInstance("MD5");
		byte s[] = userid.getBytes();
		m.update(s, 0, s.length);
		BigInteger i = new BigInteger(1, m.digest());
		return String.format("%1$032x", i);

	}
	
	/**
	 * Host used when the preferences hold no service host.
	 */
	public abstract String getBaseHost();
	/**
	 * Path part of the URI, placed before the query.
	 */
	public abstract String getBaseSuffix();
	
	/**
	 * Sent as the od_brand parameter.
	 */
	public abstract String getProvider();
}
