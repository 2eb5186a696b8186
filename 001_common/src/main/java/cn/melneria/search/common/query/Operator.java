/*
 * Boolean clause operators, each with two text forms. toString gives the prefix put before a lone
 * clause ("+", empty or "-"). toConnectString gives the word placed between clauses ("AND", "OR",
 * "AND NOT"). Tree reads both when it builds query strings.
 */
package cn.melneria.search.common.query;

/**
 * 本枚举用于布尔组合查询运算符定义
 */
public enum Operator {

    MUST {
        public String toString() {
            return "+";
        }

        @Override
        public String toConnectString() {
            return "AND";
        }
    },
    SHOULD {
        public String toString() {
            return "";
        }

        @Override
        public String toConnectString() {
            return "OR";
        }
    },
    MUST_NOT {
        public String toString() {
            return "-";
        }

        @Override
        public String toConnectString() {
            return "AND NOT";
        }
    };

    public abstract String toConnectString();
}
