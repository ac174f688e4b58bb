/*
 * Api client builder that never produces a client: buildClient passes the options to
 * CastHelper.check and then throws, because throw null raises a NullPointerException.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import app.util.CastHelper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

final class UnsupportedClientBuilder extends Api.AbstractClientBuilder {

	@Override
	public final Api.Client buildClient(Context context, Looper looper,
		ClientSettings clientSettings, Object options,
		GoogleApiClient.ConnectionCallbacks connectedListener,
		GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
		// Runs before the throw, so an exception from CastHelper.check surfaces instead of the
		// NullPointerException.
		CastHelper.check(options);
		int i = SignInClientImpl.e;
		throw null;
	}
}
