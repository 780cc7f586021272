package cn.telvotec.service.pojo;

/** The "eid_state" value of an eID service reply. */
public class JSON_eIDState {
    private final String eid_state;

    JSON_eIDState(String eid_state) {
        this.eid_state = eid_state;
    }

    public String getEid_state() {
        return eid_state;
    }
}
