package com.quaridor.ccmd.data.tools;

import app.data.JsonData;
import app.util.InputSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates the body of a |~ … ~| template, a condition (SWITCH cases, DataList.filter, FILTER,
 * visibility) or a value.
 *
 * Syntax, lowest precedence first:
 *   c ? a : b                      choice
 *   a || b, a or b                 logical or
 *   a && b, a and b                logical and
 *   a == b (or =), !=, <, <=, >, >=  numbers when both sides are numeric, booleans when both are
 *                                  true/false literals (true yes on + / false no off -), else text
 *   a + b, a - b                   + joins the texts when a side is not a number
 *   a * b, a / b, a % b
 *   !a                             not
 *   (a)                            grouping
 * Operands: 'text' or "text" (quotes dropped), numbers, true/false literals, references
 * (Source.path or .path, resolved by ExpressionUtils.resolveReference), other bare words as text.
 * Word, arithmetic and choice operators need a space on each side ("a - b"), so paths and negative
 * numbers keep their '-'; word operators ignore case. Truth values follow
 * ExpressionUtils.parseBooleanOrDefault (default false); comparisons and logic give "true"/"false".
 * A trailing FORMAT_<type> word formats the result with that InputSpec ("Local.amount
 * FORMAT_CURRENCY"). An expression that still holds |~ … ~| is resolved as a template.
 */
public class ConditionEvaluator {
    // Longer operators first: indexOfAny keeps the first listed of those found at one position
    private static final String[] OPERATORS = {"==", "!=", ">=", "<=", "&&", "||", "=", ">", "<", "!", "(", ")",
            " ? ", " : ", " + ", " - ", " * ", " / ", " % ", " and ", " or "};
    private static final String[] QUOTES = {"'", "\""};
    private static List<String> formatTypes;

    private final String expression;
    private final JsonData data;
    private List<String> tokens;
    private int pos;
    private JsonData scope;

    public ConditionEvaluator(String expression) {
        this(expression, null);
    }

    public ConditionEvaluator(String expression, JsonData data) {
        this.expression = expression == null ? "" : expression;
        this.data = data;
    }

    /** Reloads the FORMAT_ types after the app formats are loaded */
    public static void refresh() {
        List<String> types = new ArrayList<>();
        for (InputSpec spec : InputSpec.getAll()) {
            types.add(spec.getType());
        }
        formatTypes = types;
    }

    /** The condition against the data given at construction */
    public boolean evaluate() {
        return transformToBool();
    }

    public boolean transformToBool() {
        return truth(evaluate(data));
    }

    /** "true"/"false" for a condition, else the value */
    public String evaluate(JsonData aData) {
        if (expression.contains("|~")) {
            return ExpressionUtils.resolveTemplate(expression, aData);
        }
        String body = expression.trim();
        String format = null;
        int space = body.lastIndexOf(' ');
        if (space > 0 && body.startsWith("FORMAT_", space + 1)) {
            format = body.substring(space + 8);
            body = body.substring(0, space);
        }
        tokens = new ArrayList<>();
        for (String token : ExpressionUtils.splitByDelimiters(body, null, OPERATORS, QUOTES, true)) {
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        pos = 0;
        scope = aData;
        String value = choice();
        if (format != null) {
            if (formatTypes == null) {
                refresh();
            }
            if (formatTypes.contains(format)) {
                value = new InputSpec(format).formatValue(value);
            }
        }
        return value;
    }

    private String choice() {
        String condition = or();
        if (!next("?")) {
            return condition;
        }
        String first = choice();
        String second = next(":") ? choice() : "";
        return truth(condition) ? first : second;
    }

    private String or() {
        String value = and();
        while (next("||") || next("or")) {
            boolean left = truth(value);
            value = ExpressionUtils.booleanToString(truth(and()) || left);
        }
        return value;
    }

    private String and() {
        String value = comparison();
        while (next("&&") || next("and")) {
            boolean left = truth(value);
            value = ExpressionUtils.booleanToString(truth(comparison()) && left);
        }
        return value;
    }

    private String comparison() {
        String value = sum();
        String op;
        while ((op = nextOf("==", "=", "!=", ">=", "<=", ">", "<")) != null) {
            int c = compare(value, sum());
            boolean result;
            switch (op) {
                case "!=": result = c != 0; break;
                case ">=": result = c >= 0; break;
                case "<=": result = c <= 0; break;
                case ">": result = c > 0; break;
                case "<": result = c < 0; break;
                default: result = c == 0; break;
            }
            value = ExpressionUtils.booleanToString(result);
        }
        return value;
    }

    private String sum() {
        String value = product();
        String op;
        while ((op = nextOf("+", "-")) != null) {
            value = arithmetic(op, value, product());
        }
        return value;
    }

    private String product() {
        String value = unary();
        String op;
        while ((op = nextOf("*", "/", "%")) != null) {
            value = arithmetic(op, value, unary());
        }
        return value;
    }

    private String unary() {
        if (next("!")) {
            return ExpressionUtils.booleanToString(!truth(unary()));
        }
        if (next("(")) {
            String value = choice();
            next(")");
            return value;
        }
        if (pos >= tokens.size() || ExpressionUtils.containsString(OPERATORS, tokens.get(pos))) {
            return "";
        }
        return operand(tokens.get(pos++));
    }

    private String operand(String token) {
        if (ExpressionUtils.isLiteral(token)) {
            return ExpressionUtils.normalizeValue(token);
        }
        if (token.contains(".")) {
            String value = ExpressionUtils.resolveReference(token, scope);
            return value == null ? "" : value;
        }
        return token;
    }

    private static String arithmetic(String op, String a, String b) {
        if (!ExpressionUtils.isNumeric(a) || !ExpressionUtils.isNumeric(b)) {
            return op.equals("+") ? a + b : "";
        }
        double x = ExpressionUtils.parseDoubleOrDefault(a, 0);
        double y = ExpressionUtils.parseDoubleOrDefault(b, 0);
        switch (op) {
            case "+": return ExpressionUtils.formatDouble(x + y);
            case "-": return ExpressionUtils.formatDouble(x - y);
            case "*": return ExpressionUtils.formatDouble(x * y);
            case "/": return ExpressionUtils.formatDouble(x / y);
            default: return ExpressionUtils.formatDouble(x % y);
        }
    }

    private static int compare(String a, String b) {
        if (ExpressionUtils.isNumeric(a) && ExpressionUtils.isNumeric(b)) {
            return Double.compare(ExpressionUtils.parseDoubleOrDefault(a, 0), ExpressionUtils.parseDoubleOrDefault(b, 0));
        }
        if (isBoolean(a) && isBoolean(b)) {
            return Boolean.compare(truth(a), truth(b));
        }
        return a.compareTo(b);
    }

    private static boolean isBoolean(String value) {
        return ExpressionUtils.isTrueLiteral(value) || ExpressionUtils.isFalseLiteral(value);
    }

    private static boolean truth(String value) {
        return value != null && ExpressionUtils.parseBooleanOrDefault(value.trim(), false);
    }

    private boolean next(String op) {
        return nextOf(op) != null;
    }

    // Consumes the next token when it is one of the operators (given trimmed)
    private String nextOf(String... ops) {
        if (pos < tokens.size() && ExpressionUtils.containsString(OPERATORS, tokens.get(pos))) {
            String op = tokens.get(pos).trim();
            if (ExpressionUtils.containsString(ops, op)) {
                pos++;
                return op;
            }
        }
        return null;
    }
}
