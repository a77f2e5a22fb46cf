// Replacement of the tax base module's result codes (kd.taxc.bdtaxr), working over the stand-in store.
package kd.taxc.bdtaxr.common.errorcode;

/**
 * Codes of TaxResult.
 */
public enum TaxcErrorCode {
    TAXC_SUCCESS_CODE("0"),
    TAXC_FAIL_CODE("1");

    private final String code;

    TaxcErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
