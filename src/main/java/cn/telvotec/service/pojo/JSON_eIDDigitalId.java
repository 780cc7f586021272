package cn.telvotec.service.pojo;

/** The "eid_digital_id" value of an eID service reply. */
public class JSON_eIDDigitalId {
    private final String eid_digital_id;

    JSON_eIDDigitalId(String eid_digital_id) {
        this.eid_digital_id = eid_digital_id;
    }

    public String getEid_digital_id() {
        return eid_digital_id;
    }
}
