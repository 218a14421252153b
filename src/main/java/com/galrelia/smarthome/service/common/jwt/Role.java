/*
 * Roles a user can hold, as returned by the JWT role lookup.
 */
package com.galrelia.smarthome.service.common.jwt;

public enum Role {
    USER,
    OWNER,
    ADMIN,
    MEMBER,
    DEPLOY,
    OPERATOR,
    SALE
}
