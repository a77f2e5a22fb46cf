// Replacement of the tax base module's yes/no codes (kd.taxc.bdtaxr), working over the stand-in store.
package kd.taxc.bdtaxr.common.constant;

/**
 * Yes/no as stored in the data: "1" / "0".
 */
public enum BooleanEnum {
    YES("1"),
    NO("0");

    private final String code;

    BooleanEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
