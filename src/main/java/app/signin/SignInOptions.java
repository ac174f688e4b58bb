/*
 * Immutable option value for the sign-in Api, with a shared DEFAULT instance; equality is decided
 * by the four boolean flags.
 */
package app.signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class SignInOptions implements Api.ApiOptions {

	/**
	 * Shared instance for callers that need no custom options; its fields are final, so it can be
	 * reused freely.
	 */
	public static final SignInOptions DEFAULT = new SignInOptions(false, false, null, false, null, null, false, null, null, null);
	private final boolean requestIdToken;
	private final boolean forceCodeForRefreshToken;
	private final String serverClientId;
	private final boolean requestEmail;
	private final boolean requestProfile;
	private final String hostedDomain;
	private final String accountName;
	private final Long firstLongValue;
	private final Long secondLongValue;

	SignInOptions(boolean requestIdToken, boolean forceCodeForRefreshToken,
		String serverClientId, boolean requestEmail, String hostedDomain, String accountName,
		boolean requestProfile, Long firstLongValue, Long secondLongValue, SignInOptionsToken token) {
		this.requestIdToken = false;
		this.forceCodeForRefreshToken = false;
		this.serverClientId = null;
		this.requestEmail = false;
		this.requestProfile = false;
		this.hostedDomain = null;
		this.accountName = null;
		this.firstLongValue = null;
		this.secondLongValue = null;
	}

	/**
	 * After the identity and type checks, the result rests on requestIdToken,
	 * forceCodeForRefreshToken, requestEmail and requestProfile.
	 */
	@Override
	public final boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof SignInOptions)) {
			return false;
		} else {
			SignInOptions options = (SignInOptions) o;
			return this.requestIdToken == options.requestIdToken && this.forceCodeForRefreshToken
				== options.forceCodeForRefreshToken && Objects.equal(null, null)
				&& this.requestEmail == options.requestEmail && this.requestProfile
				== options.requestProfile && Objects.equal(null, null) && Objects.equal(null, null)
				&& Objects.equal(null, null) && Objects.equal(null, null);
		}
	}

	/**
	 * Returns the same value for every instance, so objects that equals treats as equal always
	 * hash alike.
	 */
	@Override
	public final int hashCode() {
		return Objects.hashCode(Boolean.valueOf(false), Boolean.valueOf(false), null,
			Boolean.valueOf(false), Boolean.valueOf(false), null, null, null, null);
	}
}
