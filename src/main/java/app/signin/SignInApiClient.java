/*
 * Api.Client that can also receive a SignInResult through handleResult and be cleared with reset.
 */
package app.signin;

import app.signinresult.SignInResult;

import com.google.android.gms.common.api.Api;

public interface SignInApiClient extends Api.Client {

	void handleResult(SignInResult resolveResult);

	void reset();
}
