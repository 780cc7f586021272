package cn.telvotec.service.pojo;

/** The "data" value of an eID service reply. */
public class JSON_eIDRespData {
    private final String data;

    JSON_eIDRespData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
