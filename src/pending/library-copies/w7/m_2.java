/*
 * Static pass-through layer over the classes v_2, w_2, y_2, n_2, o_2, t_2 and u_2. Every method
 * calls the method of the same name on one of them with its own arguments in the same order, and
 * returns that result unchanged. There are no checks, conversions, fields or shared state here, so
 * nulls, bad indexes and thrown exceptions behave exactly as in the target. The class extends y_2,
 * which matters for the calls into y_2 below.
 */
package w7;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import kotlin.jvm.internal.StringCompanionObject;

public final class m_2 extends y_2 {
    /**
     * A and C take identical parameters and both go to v_2, so only the method name decides which
     * target runs.
     */
    static public String A(final String str, final String oldValue, final String newValue, final boolean ignoreCase, final int parts, final Object thisRef) {
        return v_2.A(str, oldValue, newValue, ignoreCase, parts, thisRef);
    }
    static public String C(final String str, final String oldValue, final String newValue, final boolean ignoreCase, final int parts, final Object thisRef) {
        return v_2.C(str, oldValue, newValue, ignoreCase, parts, thisRef);
    }
    /**
     * C0 pairs a char oldValue with a String newValue and goes to w_2, while z takes two chars and
     * goes to v_2.
     */
    static public String C0(final String obj, final char oldValue, final String newValue) {
        return w_2.C0(obj, oldValue, newValue);
    }
    /**
     * D and F share their first four arguments; F adds parts and thisRef, passed through
     * untouched.
     */
    static public boolean D(final String string, final String prefix, final int toffset, final boolean ignoreCase) {
        return v_2.D(string, prefix, toffset, ignoreCase);
    }
    /**
     * E and G also differ by the trailing parts and thisRef, though G names its first parameter
     * obj.
     */
    static public boolean E(final String string, final String suffix, final boolean ignoreCase) {
        return v_2.E(string, suffix, ignoreCase);
    }
    /**
     * E0, I0 and M0 share this exact signature and target class, so a call site chooses among them
     * by name only.
     */
    static public String E0(final String obj, final char oldValue, final String newValue, final int parts, final Object thisRef) {
        return w_2.E0(obj, oldValue, newValue, parts, thisRef);
    }
    static public boolean F(final String string, final String prefix, final int toffset, final boolean ignoreCase, final int parts, final Object thisRef) {
        return v_2.F(string, prefix, toffset, ignoreCase, parts, thisRef);
    }
    /**
     * F0, J0, N0 and P0 are the String oldValue counterparts, again sharing one signature and one
     * target class.
     */
    static public String F0(final String obj, final String oldValue, final String newValue, final int parts, final Object thisRef) {
        return w_2.F0(obj, oldValue, newValue, parts, thisRef);
    }
    static public boolean G(final String obj, final String suffix, final boolean ignoreCase, final int parts, final Object thisRef) {
        return v_2.G(obj, suffix, ignoreCase, parts, thisRef);
    }
    static public String I0(final String obj, final char oldValue, final String newValue, final int parts, final Object thisRef) {
        return w_2.I0(obj, oldValue, newValue, parts, thisRef);
    }
    /**
     * J and L take the same first three arguments; L appends parts and thisRef.
     */
    static public boolean J(final CharSequence $this$contains, final CharSequence other, final boolean ignoreCase) {
        return w_2.J($this$contains, other, ignoreCase);
    }
    static public String J0(final String obj, final String oldValue, final String newValue, final int parts, final Object thisRef) {
        return w_2.J0(obj, oldValue, newValue, parts, thisRef);
    }
    /**
     * K and O have identical signatures and both go to w_2.
     */
    static public boolean K(final CharSequence $this$contains, final char ch, final boolean ignoreCase, final int parts, final Object thisRef) {
        return w_2.K($this$contains, ch, ignoreCase, parts, thisRef);
    }
    static public boolean L(final CharSequence $this$contains, final CharSequence other, final boolean ignoreCase, final int parts, final Object thisRef) {
        return w_2.L($this$contains, other, ignoreCase, parts, thisRef);
    }
    static public String M0(final String obj, final char oldValue, final String newValue, final int parts, final Object thisRef) {
        return w_2.M0(obj, oldValue, newValue, parts, thisRef);
    }
    static public String N0(final String obj, final String oldValue, final String newValue, final int parts, final Object thisRef) {
        return w_2.N0(obj, oldValue, newValue, parts, thisRef);
    }
    static public boolean O(final CharSequence $this$contains, final char ch, final boolean ignoreCase, final int parts, final Object thisRef) {
        return w_2.O($this$contains, ch, ignoreCase, parts, thisRef);
    }
    static public String P0(final String obj, final String oldValue, final String newValue, final int parts, final Object thisRef) {
        return w_2.P0(obj, oldValue, newValue, parts, thisRef);
    }
    /**
     * Q0 returns the CharSequence from w_2 as is, without turning it into a String.
     */
    static public CharSequence Q0(final CharSequence $this$trimEnd) {
        return w_2.Q0($this$trimEnd);
    }
    /**
     * The explicit y_2 qualifier is required. This S0 hides y_2.S0, so an unqualified S0 call here
     * would resolve to itself and recurse until the stack overflows.
     */
    static public String S0(final String $this$takeLast, final int n) {
        return y_2.S0($this$takeLast, n);
    }
    /**
     * T0, U0, V0 and W0 follow the same rule, and each must stay qualified with y_2.
     */
    static public char T0(final CharSequence $this$last) {
        return y_2.T0($this$last);
    }
    /**
     * Y has U's parameters plus parts and thisRef. X is Y's counterpart taking a char instead of a
     * String.
     */
    static public int U(final CharSequence $this$indexOf, final String string, final int startIndex, final boolean ignoreCase) {
        return w_2.U($this$indexOf, string, startIndex, ignoreCase);
    }
    static public char U0(final CharSequence $this$first) {
        return y_2.U0($this$first);
    }
    static public char V0(final CharSequence $this$single) {
        return y_2.V0($this$single);
    }
    static public String W0(final String $this$take, final int n) {
        return y_2.W0($this$take, n);
    }
    static public int X(final CharSequence $this$indexOf, final char ch, final int startIndex, final boolean ignoreCase, final int parts, final Object thisRef) {
        return w_2.X($this$indexOf, ch, startIndex, ignoreCase, parts, thisRef);
    }
    static public int Y(final CharSequence $this$indexOf, final String string, final int startIndex, final boolean ignoreCase, final int parts, final Object thisRef) {
        return w_2.Y($this$indexOf, string, startIndex, ignoreCase, parts, thisRef);
    }
    /**
     * The only method that returns nothing and the only one declaring a checked exception, so
     * callers must handle or rethrow IOException. transform is passed as a raw Function1.
     */
    static public void a(final Appendable $this$appendTo, final Object element, final kotlin.jvm.functions.Function1 transform) throws IOException {
        n_2.a($this$appendTo, element, transform);
    }
    /**
     * b0, c0 and d0 repeat the parameter lists of U, X and Y, with w_2 targets of their own.
     */
    static public int b0(final CharSequence $this$lastIndexOf, final String string, final int startIndex, final boolean ignoreCase) {
        return w_2.b0($this$lastIndexOf, string, startIndex, ignoreCase);
    }
    static public int c0(final CharSequence $this$lastIndexOf, final char ch, final int startIndex, final boolean ignoreCase, final int parts, final Object thisRef) {
        return w_2.c0($this$lastIndexOf, ch, startIndex, ignoreCase, parts, thisRef);
    }
    static public int d0(final CharSequence $this$lastIndexOf, final String string, final int startIndex, final boolean ignoreCase, final int parts, final Object thisRef) {
        return w_2.d0($this$lastIndexOf, string, startIndex, ignoreCase, parts, thisRef);
    }
    /**
     * f and h are the two methods routed to o_2.
     */
    static public String f(final String text) {
        return o_2.f(text);
    }
    static public String h(final String string, final String missingDelimiterValue, final int parts, final Object thisRef) {
        return o_2.h(string, missingDelimiterValue, parts, thisRef);
    }
    /**
     * i, k and m return boxed Double, Integer and Long. A null from the target reaches callers
     * unchanged and throws NullPointerException if unboxed into a primitive.
     */
    static public Double i(final String $this$toDoubleOrNull) {
        return t_2.i($this$toDoubleOrNull);
    }
    static public Integer k(final String $this$toIntOrNull) {
        return u_2.k($this$toIntOrNull);
    }
    static public Long m(final String $this$toLongOrNull) {
        return u_2.m($this$toLongOrNull);
    }
    /**
     * m0 and n0 take the same two arguments and both go to w_2.
     */
    static public String m0(final String string, final CharSequence delimiter) {
        return w_2.m0(string, delimiter);
    }
    static public String n0(final String string, final CharSequence delimiter) {
        return w_2.n0(string, delimiter);
    }
    /**
     * p and r share one signature, while q has the shorter form without parts and thisRef.
     */
    static public boolean p(final String string, final String prefix, final boolean ignoreCase, final int parts, final Object thisRef) {
        return v_2.p(string, prefix, ignoreCase, parts, thisRef);
    }
    static public boolean q(final String string, final String suffix, final boolean ignoreCase) {
        return v_2.q(string, suffix, ignoreCase);
    }
    static public boolean r(final String string, final String prefix, final boolean ignoreCase, final int parts, final Object thisRef) {
        return v_2.r(string, prefix, ignoreCase, parts, thisRef);
    }
    /**
     * Returns a raw Comparator and takes the Kotlin StringCompanionObject instance as its only
     * argument.
     */
    static public Comparator s(final StringCompanionObject $this$String_Comparator) {
        return v_2.s($this$String_Comparator);
    }
    static public boolean t(final CharSequence $this$isBlank) {
        return v_2.t($this$isBlank);
    }
    /**
     * t0 and u0 differ only in taking char[] versus String[] delimiters; both return a raw List.
     */
    static public List t0(final CharSequence $this$split, final char[] delimiters, final boolean ignoreCase, final int limit, final int parts, final Object thisRef) {
        return w_2.t0($this$split, delimiters, ignoreCase, limit, parts, thisRef);
    }
    static public List u0(final CharSequence $this$split, final String[] delimiters, final boolean ignoreCase, final int limit, final int parts, final Object thisRef) {
        return w_2.u0($this$split, delimiters, ignoreCase, limit, parts, thisRef);
    }
    /**
     * The longest parameter list here, eight arguments, all forwarded in order to v_2.v.
     */
    static public boolean v(final String $this$regionMatches, final int thisOffset, final String other, final int otherOffset, final int length, final boolean ignoreCase, final int parts, final Object thisRef) {
        return v_2.v($this$regionMatches, thisOffset, other, otherOffset, length, ignoreCase, parts, thisRef);
    }
    static public String w(final CharSequence $this$codePointAt, final int index) {
        return v_2.w($this$codePointAt, index);
    }
    /**
     * Same parameters as t0, but the result is a raw kotlin Sequence rather than a List.
     */
    static public kotlin.sequences.Sequence x0(final CharSequence $this$splitToSequence, final char[] delimiters, final boolean ignoreCase, final int limit, final int parts, final Object thisRef) {
        return w_2.x0($this$splitToSequence, delimiters, ignoreCase, limit, parts, thisRef);
    }
    /**
     * Forwards four arguments, the last one a boolean, to v_2.y.
     */
    static public String y(final String string, final String delimiter, final String replacement, final boolean missingDelimiterValue) {
        return v_2.y(string, delimiter, replacement, missingDelimiterValue);
    }
    /**
     * Same shape as C0 but with a char newValue, plus ignoreCase, parts and thisRef.
     */
    static public String z(final String obj, final char oldValue, final char newValue, final boolean ignoreCase, final int parts, final Object thisRef) {
        return v_2.z(obj, oldValue, newValue, ignoreCase, parts, thisRef);
    }
}
