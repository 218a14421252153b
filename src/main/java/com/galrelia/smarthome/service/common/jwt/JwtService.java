/*
 * Lazily creates one shared JwtService with a UserJwtImpl delegate, and each getInstance call
 * replaces the stored token that getUserId and getUserRole read.
 */
package com.galrelia.smarthome.service.common.jwt;

import androidx.annotation.NonNull;

public class JwtService {

    private static String accessToken;
    private static JwtService ourInstance;
    private static IUserJwtService userJwtService;

    public static JwtService getInstance(@NonNull String token) {
        if (ourInstance == null) {
            ourInstance = new JwtService();
            userJwtService = new UserJwtImpl();
        }
        // Drops the first seven characters, so a shorter token throws
        // StringIndexOutOfBoundsException.
        accessToken = token.substring(7, token.length());
        return ourInstance;
    }

    private JwtService() {
    }

    public String getUserId() {
        return userJwtService.getUerId(accessToken);
    }


    public Role getUserRole(String personToken) {
        return userJwtService.getUserRole(accessToken, personToken);
    }
}
