/*
 * One of exactly two roles: the user or the administrator.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.internal;

public enum RoleType {
    TEID_ROLE_USER,
    TEID_ROLE_ADMIN
}
