// Replacement of the tax base module's org functions (kd.taxc.bdtaxr), working over the stand-in store.
package kd.taxc.bdtaxr.common.enums;

/**
 * Org functions (org view numbers).
 */
public enum OrgFuncEnum {
    TAX("40");

    private final String number;

    OrgFuncEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
