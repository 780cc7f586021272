package cn.telvotec.service.pojo;

/** The "eid_app_req_code" value of an eID service reply. */
public class JSON_eIDAppReqCode {
    private final String eid_app_req_code;

    JSON_eIDAppReqCode(String eid_app_req_code) {
        this.eid_app_req_code = eid_app_req_code;
    }

    public String getEid_app_req_code() {
        return eid_app_req_code;
    }
}
