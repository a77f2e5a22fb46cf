// Replacement of the tax base module's service result (kd.taxc.bdtaxr), working over the stand-in store.
package kd.taxc.bdtaxr.common.dto;

import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;

/**
 * Result of a tax base service call: a code and the data. Success is the success code.
 */
public class TaxResult<T> {
    private final String code;
    private final T data;

    public TaxResult(String code, T data) {
        this.code = code;
        this.data = data;
    }

    public static <T> TaxResult<T> success(T data) {
        return new TaxResult<>(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), data);
    }

    public static <T> TaxResult<T> fail() {
        return new TaxResult<>(TaxcErrorCode.TAXC_FAIL_CODE.getCode(), null);
    }

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return TaxcErrorCode.TAXC_SUCCESS_CODE.getCode().equals(code);
    }
}
