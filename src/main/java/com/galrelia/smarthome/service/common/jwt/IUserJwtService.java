/*
 * Reads a user's id and role out of an access token.
 */
package com.galrelia.smarthome.service.common.jwt;

public interface IUserJwtService {
    String getUerId(String accessToken);

    Role getUserRole(String accessToken, String personToken);
}
