/*
 * Wraps a token string as a value object whose equality, hash code and string form all come from
 * that string alone.
 */
package auth;

import com.google.android.gms.common.internal.Objects;

public class AuthToken {
  private String token;
  public AuthToken(String token) {
    this.token = token;
  }

  @Override
  public boolean equals(Object other) {
    // A null or non-AuthToken argument fails the instanceof test and returns false.
    if(!(other instanceof AuthToken)) return false;
    return Objects.equal(token, ((AuthToken)other).token);
  }
  
  @Override
  public int hashCode() {
    return Objects.hashCode(token);
  }
  
  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("token", token)
        .toString();
  }
}
