/*
 * Names the one contrast-type code, "1", that ElementUtil treats as comparing against another
 * element's value.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 校验条件的对比类型，其他取值表示对比字面值
 */
public enum ContrastTypeEnum {
    /**
     * 对比另一个要素的值
     */
    CONTRAST_TYPE_ENUM_ELEMENT("1");

    private String key;

    ContrastTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
