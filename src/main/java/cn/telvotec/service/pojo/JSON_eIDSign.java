package cn.telvotec.service.pojo;

/** The "signed_data" value of an eID service reply. */
public class JSON_eIDSign {
    private final String signed_data;

    JSON_eIDSign(String signed_data) {
        this.signed_data = signed_data;
    }

    public String getSigned_data() {
        return signed_data;
    }
}
