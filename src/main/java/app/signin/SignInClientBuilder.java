/*
 * Builder the Api framework calls to create the sign-in client. buildClient casts the options to
 * SignInOptions and constructs a SignInClientImpl from the context, looper and client settings,
 * plus a bundle derived from those settings and both connection listeners.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

final class SignInClientBuilder extends Api.AbstractClientBuilder {

	@Override
	public final Api.Client buildClient(Context context, Looper looper,
		ClientSettings clientSettings, Object options,
		GoogleApiClient.ConnectionCallbacks connectedListener,
		GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
		// Options of any other non-null type throw ClassCastException here.
		SignInOptions signInOptions = (SignInOptions) options;
		return new SignInClientImpl(context, looper, true, clientSettings, SignInClientImpl.createBundleFromClientSettings(
			clientSettings), connectedListener, connectionFailedListener);
	}
}
