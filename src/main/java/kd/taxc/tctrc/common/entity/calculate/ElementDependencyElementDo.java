/*
 * Records one element code found in a formula, with its element id and the half-open character
 * range it occupies, so the code can be located by position. All fields are fixed at construction.
 */
package kd.taxc.tctrc.common.entity.calculate;

/**
 * 公式中依赖的要素：要素及其标记在公式中的位置 [startIndex, endIndex)
 */
public class ElementDependencyElementDo {

    /**
     * 公式中的编码没有对应的要素时为 0
     */
    private Long elementId;
    private String elementCode;
    /**
     * Example: in "A01+B02" the code B02 has startIndex 4 and endIndex 7, so formula.substring(4,
     * 7) returns it.
     */
    private int startIndex;
    private int endIndex;

    public ElementDependencyElementDo(Long elementId, String elementCode, int startIndex, int endIndex) {
        this.elementId = elementId;
        this.elementCode = elementCode;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public Long getElementId() {
        return elementId;
    }

    public String getElementCode() {
        return elementCode;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
