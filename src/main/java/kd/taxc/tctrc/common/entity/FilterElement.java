/*
 * Holds one condition of a check formula as a bean with getters and setters for JSON
 * deserialisation. A condition has optional brackets, a left element, a comparison, and a right
 * side that is either another element or a literal; operator chains it to the next condition. A
 * list of these, read in order, forms the whole boolean formula, with bracketLeft and bracketRight
 * carrying the grouping.
 */
package kd.taxc.tctrc.common.entity;

/**
 * 校验公式条件，由风险定义分录的 json_tag 反序列化而来，例如
 * {"bracketLeft":"(","element":{"id":"1"},"condition":">","contrasType":"1",
 * "contrastValue":{"element":{"id":"2"},"input":"100"},"bracketRight":")","operator":"&"}
 */
public class FilterElement {

    /**
     * Opening bracket text placed before this condition, such as ( in the example above.
     */
    private String bracketLeft;
    /**
     * 左侧要素
     */
    private Element element;
    /**
     * 比较符：> >= < <= == !=
     */
    private String condition;
    /**
     * 对比类型，见 ContrastTypeEnum
     */
    private String contrasType;
    /**
     * Right side of the comparison; which of its fields applies depends on contrasType.
     */
    private ContrastValue contrastValue;
    /**
     * Closing bracket text placed after this condition.
     */
    private String bracketRight;
    /**
     * 与下一条件的连接符：& 或 |
     */
    private String operator;

    public String getBracketLeft() {
        return bracketLeft;
    }

    public void setBracketLeft(String bracketLeft) {
        this.bracketLeft = bracketLeft;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getContrasType() {
        return contrasType;
    }

    public void setContrasType(String contrasType) {
        this.contrasType = contrasType;
    }

    public ContrastValue getContrastValue() {
        return contrastValue;
    }

    public void setContrastValue(ContrastValue contrastValue) {
        this.contrastValue = contrastValue;
    }

    public String getBracketRight() {
        return bracketRight;
    }

    public void setBracketRight(String bracketRight) {
        this.bracketRight = bracketRight;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    /**
     * 条件中引用的要素
     */
    public static class Element {

        /**
         * Element id kept as text, as it appears in the JSON.
         */
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * 对比值：对比类型为要素时取 element，否则取 input 字面值
     */
    public static class ContrastValue {

        /**
         * Set when the right side is another element.
         */
        private Element element;
        /**
         * Literal right-hand value as text, such as 100.
         */
        private String input;

        public Element getElement() {
            return element;
        }

        public void setElement(Element element) {
            this.element = element;
        }

        public String getInput() {
            return input;
        }

        public void setInput(String input) {
            this.input = input;
        }
    }
}
