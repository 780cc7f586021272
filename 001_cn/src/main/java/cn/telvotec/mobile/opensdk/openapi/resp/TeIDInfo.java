package cn.telvotec.mobile.opensdk.openapi.resp;

/** The eID's information; the same record as authapi.TeIDInfo. */
public class TeIDInfo extends cn.telvotec.mobile.opensdk.authapi.TeIDInfo {
}
