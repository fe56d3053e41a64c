// Stand-in for the host platform's data engine: expression parser, evaluator and value comparison.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;

// A parsed expression; evaluates against the values of a row of the RowMeta it was parsed for.
final class Expr {
    // A select item: its expression and column name.
    record Item(Expr expr, String name) {
    }

    // kind: 'n' number, 's' string, 'i' identifier, 'o' operator, 'e' end
    private record Tok(char kind, String text, Object value) {
    }

    private static final Pattern TOKEN = Pattern.compile("\\s*(?:(\\d+\\.\\d*|\\d+[Ll]?)|'((?:[^']|'')*)'"
            + "|([A-Za-z_][A-Za-z0-9_.]*)|(<=|>=|<>|!=|[-=<>+*/(),]))");

    final DataType type;
    final String column;          // set when the expression is a bare column name
    private final Function<Object[], Object> fn;
    private final boolean nullLiteral;

    private Expr(DataType type, Function<Object[], Object> fn, String column, boolean nullLiteral) {
        this.type = type;
        this.fn = fn;
        this.column = column;
        this.nullLiteral = nullLiteral;
    }

    private Expr(DataType type, Function<Object[], Object> fn) {
        this(type, fn, null, false);
    }

    private static Expr bool(Function<Object[], Object> fn) {
        return new Expr(DataType.BooleanType, fn);
    }

    Object eval(Object[] row) {
        return fn.apply(row);
    }

    boolean test(Object[] row) {
        return Boolean.TRUE.equals(fn.apply(row));
    }

    // A reference to column i.
    static Expr column(RowMeta meta, int i) {
        return new Expr(meta.type(i), r -> r[i], meta.getFieldNames()[i], false);
    }

    static Expr parse(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.or();
        p.end();
        return e;
    }

    // "expr", "expr as name" or "expr name"; unnamed: a bare column keeps its name, else the trimmed text.
    static Item parseItem(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.or();
        String name = null;
        if (p.kw("as") || p.peek().kind == 'i') {
            p.pos += p.kw("as") ? 1 : 0;
            name = p.ident();
        }
        p.end();
        return new Item(e, name != null ? name : e.column != null ? e.column : text.trim());
    }

    // ---- values ----

    static BigDecimal dec(Object v) {
        return (BigDecimal) DataType.BigDecimalType.convert(v);
    }

    // Compares two non-null values: numbers by value, dates by time, a date and a string as yyyy-MM-dd,
    // a Boolean equals '1'/'true' or '0'/'false', anything else as strings.
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return dec(a).compareTo(dec(b));
        }
        if (a instanceof Date || b instanceof Date) {
            if (a instanceof Date && b instanceof Date) {
                return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
            }
            if (a instanceof String || b instanceof String) {
                return text(a).compareTo(text(b));
            }
        }
        if (a instanceof Boolean && b instanceof String && boolMatch((Boolean) a, (String) b)
                || b instanceof Boolean && a instanceof String && boolMatch((Boolean) b, (String) a)) {
            return 0;
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    // Like compare, with nulls first.
    static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    // A normalized value for grouping and joining by value (Long 1 equals Integer 1).
    static Object key(Object v) {
        if (v instanceof Number) {
            return dec(v).stripTrailingZeros();
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    private static boolean boolMatch(Boolean b, String s) {
        return b ? s.equals("1") || s.equalsIgnoreCase("true") : s.equals("0") || s.equalsIgnoreCase("false");
    }

    private static String text(Object v) {
        return v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) v) : String.valueOf(v);
    }

    private static boolean isWhole(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    // + - * / : BigDecimal unless both are whole numbers, then Long if either is Long, else Integer.
    private static Object calc(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (!isWhole(a) || !isWhole(b)) {
            BigDecimal x = dec(a);
            BigDecimal y = dec(b);
            return switch (op) {
                case '+' -> x.add(y);
                case '-' -> x.subtract(y);
                case '*' -> x.multiply(y);
                default -> x.divide(y, 10, RoundingMode.HALF_UP);
            };
        }
        long x = ((Number) a).longValue();
        long y = ((Number) b).longValue();
        long r = switch (op) {
            case '+' -> x + y;
            case '-' -> x - y;
            case '*' -> x * y;
            default -> x / y;
        };
        return a instanceof Long || b instanceof Long ? (Object) r : (Object) (int) r;
    }

    private static DataType arithType(DataType a, DataType b) {
        boolean whole = (a instanceof IntegerType || a instanceof LongType)
                && (b instanceof IntegerType || b instanceof LongType);
        if (!whole) {
            return DataType.BigDecimalType;
        }
        return a instanceof LongType || b instanceof LongType ? DataType.LongType : DataType.IntegerType;
    }

    private static boolean cmp(String op, Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        int c = compare(a, b);
        return switch (op) {
            case "=" -> c == 0;
            case "<" -> c < 0;
            case "<=" -> c <= 0;
            case ">" -> c > 0;
            case ">=" -> c >= 0;
            default -> c != 0;
        };
    }

    private static List<Tok> lex(String s) {
        List<Tok> out = new ArrayList<>();
        Matcher m = TOKEN.matcher(s);
        for (int at = 0; !s.substring(at).isBlank(); at = m.end()) {
            if (!m.region(at, s.length()).lookingAt()) {
                throw new IllegalArgumentException("Unexpected '" + s.substring(at).trim() + "' in expression: " + s);
            }
            String num = m.group(1);
            if (num != null) {
                Object v;
                if (num.contains(".")) {
                    v = new BigDecimal(num);
                } else if (num.endsWith("L") || num.endsWith("l")) {
                    v = Long.parseLong(num.substring(0, num.length() - 1));
                } else {
                    long l = Long.parseLong(num);
                    v = l == (int) l ? (Object) (int) l : (Object) l;
                }
                out.add(new Tok('n', num, v));
            } else if (m.group(2) != null) {
                out.add(new Tok('s', m.group().trim(), m.group(2).replace("''", "'")));
            } else {
                out.add(m.group(3) != null ? new Tok('i', m.group(3), null) : new Tok('o', m.group(4), null));
            }
        }
        out.add(new Tok('e', "end of expression", null));
        return out;
    }

    // Recursive descent: or > and > not > comparison > + - > * / > unary minus > primary.
    private static final class Parser {
        private final String src;
        private final RowMeta meta;
        private final List<Tok> toks;
        private int pos;

        Parser(String src, RowMeta meta) {
            this.src = src;
            this.meta = meta;
            this.toks = lex(src);
        }

        Tok peek() {
            return toks.get(pos);
        }

        Tok next() {
            Tok t = toks.get(pos);
            pos += t.kind == 'e' ? 0 : 1;
            return t;
        }

        boolean kw(String word) {
            return kwAt(pos, word);
        }

        boolean kwAt(int at, String word) {
            Tok t = toks.get(Math.min(at, toks.size() - 1));
            return t.kind == 'i' && t.text.equalsIgnoreCase(word);
        }

        boolean op(String o) {
            return peek().kind == 'o' && peek().text.equals(o);
        }

        // Consumes an operator or keyword.
        void expect(String s) {
            if (!op(s) && !kw(s)) {
                throw error("Expected '" + s + "' but found '" + peek().text + "'");
            }
            pos++;
        }

        String ident() {
            if (peek().kind != 'i') {
                throw error("Expected a name but found '" + peek().text + "'");
            }
            return next().text;
        }

        void end() {
            if (peek().kind != 'e') {
                throw error("Unexpected '" + peek().text + "'");
            }
        }

        IllegalArgumentException error(String msg) {
            return new IllegalArgumentException(msg + " in expression: " + src);
        }

        Expr or() {
            Expr left = and();
            while (kw("or")) {
                pos++;
                Expr a = left;
                Expr b = and();
                left = bool(r -> a.test(r) || b.test(r));
            }
            return left;
        }

        Expr and() {
            Expr left = not();
            while (kw("and")) {
                pos++;
                Expr a = left;
                Expr b = not();
                left = bool(r -> a.test(r) && b.test(r));
            }
            return left;
        }

        Expr not() {
            if (kw("not")) {
                pos++;
                Expr a = not();
                return bool(r -> !a.test(r));
            }
            return comparison();
        }

        Expr comparison() {
            Expr left = add();
            String o = peek().text;
            if (peek().kind == 'o' && List.of("=", "!=", "<>", "<", "<=", ">", ">=").contains(o)) {
                pos++;
                Expr right = add();
                boolean eq = o.equals("=");
                if ((left.nullLiteral || right.nullLiteral) && (eq || o.equals("!=") || o.equals("<>"))) {
                    // "x = null" means "x is null", "x != null" / "x <> null" mean "x is not null"
                    Expr x = left.nullLiteral ? right : left;
                    return bool(r -> (x.eval(r) == null) == eq);
                }
                return bool(r -> cmp(o, left.eval(r), right.eval(r)));
            }
            if (kw("is")) {
                pos++;
                boolean neg = kw("not");
                pos += neg ? 1 : 0;
                expect("null");
                return bool(r -> (left.eval(r) == null) != neg);
            }
            boolean neg = kw("not") && kwAt(pos + 1, "in");
            if (!neg && !kw("in")) {
                return left;
            }
            pos += neg ? 2 : 1;
            expect("(");
            List<Expr> list = args();
            return bool(r -> {
                Object v = left.eval(r);
                if (v == null) {
                    return false;
                }
                for (Expr e : list) {
                    Object w = e.eval(r);
                    if (w != null && compare(v, w) == 0) {
                        return !neg;
                    }
                }
                return neg;
            });
        }

        // Comma-separated expressions up to and including ")".
        List<Expr> args() {
            List<Expr> list = new ArrayList<>();
            while (!op(")")) {
                if (!list.isEmpty()) {
                    expect(",");
                }
                list.add(or());
            }
            pos++;
            return list;
        }

        Expr add() {
            Expr left = mul();
            while (op("+") || op("-")) {
                left = arith(next().text.charAt(0), left, mul());
            }
            return left;
        }

        Expr mul() {
            Expr left = unary();
            while (op("*") || op("/")) {
                left = arith(next().text.charAt(0), left, unary());
            }
            return left;
        }

        Expr arith(char o, Expr a, Expr b) {
            return new Expr(arithType(a.type, b.type), r -> calc(o, a.eval(r), b.eval(r)));
        }

        Expr unary() {
            if (op("-")) {
                pos++;
                return arith('-', new Expr(DataType.IntegerType, r -> 0), unary());
            }
            return primary();
        }

        Expr primary() {
            Tok t = next();
            if (t.kind == 'n' || t.kind == 's') {
                return new Expr(DataType.of(t.value), r -> t.value);
            }
            if (t.kind == 'o' && t.text.equals("(")) {
                Expr e = or();
                expect(")");
                return e;
            }
            if (t.kind != 'i') {
                throw error("Unexpected '" + t.text + "'");
            }
            if (t.text.equalsIgnoreCase("null")) {
                return new Expr(DataType.StringType, r -> null, null, true);
            }
            if (t.text.equalsIgnoreCase("case")) {
                return caseWhen();
            }
            if (op("(")) {
                pos++;
                return function(t.text, args());
            }
            int i = meta.getFieldIndex(t.text);
            if (i < 0) {
                throw error("Unknown field: " + t.text);
            }
            return new Expr(meta.type(i), r -> r[i], t.text, false);
        }

        // case when c then v [when c then v ...] [else v] end; typed by its first non-null branch
        Expr caseWhen() {
            List<Expr> conds = new ArrayList<>();
            List<Expr> values = new ArrayList<>();
            do {
                expect("when");
                conds.add(or());
                expect("then");
                values.add(or());
            } while (kw("when"));
            if (kw("else")) {
                pos++;
                values.add(or());
            }
            expect("end");
            DataType type = values.stream().filter(v -> !v.nullLiteral).map(v -> v.type)
                    .findFirst().orElse(DataType.StringType);
            return new Expr(type, r -> {
                for (int k = 0; k < conds.size(); k++) {
                    if (conds.get(k).test(r)) {
                        return values.get(k).eval(r);
                    }
                }
                return values.size() > conds.size() ? values.get(conds.size()).eval(r) : null;
            });
        }

        Expr function(String name, List<Expr> args) {
            if (name.equalsIgnoreCase("concat")) {
                return new Expr(DataType.StringType, r -> {
                    StringBuilder b = new StringBuilder();
                    for (Expr a : args) {
                        Object v = a.eval(r);
                        b.append(v == null ? "" : v);
                    }
                    return b.toString();
                });
            }
            if (name.equalsIgnoreCase("to_char") && args.size() == 2) {
                return new Expr(DataType.StringType, r -> {
                    Object d = args.get(0).eval(r);
                    String pattern = String.valueOf(args.get(1).eval(r));
                    return d == null ? null : new SimpleDateFormat(pattern).format(DataType.TimestampType.convert(d));
                });
            }
            throw error("Unknown function " + name + " with " + args.size() + " arguments");
        }
    }
}
