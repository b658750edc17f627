/*
 * Sends the requests that ApiConnection builds through one Apache HTTP client per instance, using
 * static connection settings. Each request gets gzip, device-model and network-operator headers,
 * and is retried once after an I/O failure.
 */
package com.meldelia.android.api;

import android.content.Context;
import android.util.Log;

import com.meldelia.android.app.MeldeliaApplication;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * A default implementation of the ApiConnection.
 */
public final class DefaultApiConnection extends ApiConnection {

	/**
	 * Hardcode the desired HTTP connection characteristics.
	 */
	private static final int CONNECTION_TIMEOUT_MILLISECONDS = 30000; 
	/**
	 * Read timeout once connected, 60 seconds, against the 30-second connect timeout above.
	 */
	private static final int SOCKET_TIMEOUT_MILLISECONDS = 60000; 
	
	/**
	 * Static and shared by all instances; each constructor writes its user agent into this same
	 * object before building its client.
	 */
	private static final HttpParams HTTP_PARAMS;

	private static final String TAG = DefaultApiConnection.class.getName();
	
	static {
		HTTP_PARAMS = new BasicHttpParams();
		// With stale checking off, pooled connections are not probed before they are reused.
		HttpConnectionParams.setStaleCheckingEnabled(HTTP_PARAMS, false);
		HttpConnectionParams.setConnectionTimeout(HTTP_PARAMS, CONNECTION_TIMEOUT_MILLISECONDS);
		HttpConnectionParams.setSoTimeout(HTTP_PARAMS, SOCKET_TIMEOUT_MILLISECONDS);
	}

	private final String mHeaderNetworkOperatorValue;
	private final DefaultHttpClient mClient;

	/**
	 * Constructs a new {@link DefaultApiConnection}.
	 * 
	 * @param context The application {@link Context}.
	 */
	public DefaultApiConnection(final Context context) {
	    super(context);

		HttpProtocolParams.setUserAgent(HTTP_PARAMS, ((MeldeliaApplication) context
				.getApplicationContext()).getUserAgent());

		mHeaderNetworkOperatorValue = ((MeldeliaApplication) context
				.getApplicationContext()).getNetworkOperatorHeaderValue();

		mClient = new DefaultHttpClient(HTTP_PARAMS);
	}
	
	@Override
	protected HttpResponse doRequest(final HttpRequestBase httpRequest)
			throws ClientProtocolException, IOException {

		HttpResponse response;

		/*
		 * If a socket error occurs, then re-try the request once.
		 */
		try {
		    httpRequest.setHeader("Accept-Encoding", "gzip");
		    
			httpRequest.addHeader("x-device-model",
			                      MeldeliaApplication.HEADER_DEVICE_MODEL_VALUE);
			httpRequest.addHeader("x-network-operator",
			                      mHeaderNetworkOperatorValue);
			response = mClient.execute(httpRequest);
		} catch (final ClientProtocolException e) {
			// ClientProtocolException extends IOException, so this clause must come before the
			// next one; otherwise protocol errors would also be retried.
			throw e;
		} catch (final IOException e) {
			Log.w(TAG, "Retrying failed network HTTP request.");
			// Sends the same request object again, with its headers already set. A second failure
			// propagates, and ApiConnection's request methods wrap it in ApiException.
			response = mClient.execute(httpRequest);
		}

		return response;
	}
}
