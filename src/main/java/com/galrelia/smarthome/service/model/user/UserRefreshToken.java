/*
 * Request body for a token refresh: the client id, client secret and the fixed grant type
 * "refresh_token" are preset, and only the refresh token comes from the caller, through the
 * constructor or the setter.
 */
package com.galrelia.smarthome.service.model.user;

public class UserRefreshToken {
  private String client_id = "YOUR_CLIENT_ID";
  private String client_secret = "YOUR_CLIENT_SECRET";
  private String grant_type = "refresh_token";
  private String refresh_token;

  public UserRefreshToken(String refresh_token) {
    this.refresh_token = refresh_token;
  }

  public String getClientId() {
    return client_id;
  }

  public String getClientSecret() {
    return client_secret;
  }

  public String getGrantType() {
    return grant_type;
  }

  public String getRefreshToken() {
    return refresh_token;
  }

  public void setRefresh_token(String refresh_token) {
    this.refresh_token = refresh_token;
  }
}
