/*
 * Instant holding millis in d and the k() object in e, both volatile. Constructors normalise e
 * through m and pass millis through the n hook, which returns them unchanged here. i swaps e for
 * e.G() at Long.MIN_VALUE or Long.MAX_VALUE, and o resets d through n without calling i.
 */
package b9;

import a9.e_2;
import a9.f_2;

import c9.q_2;

import java.io.Serializable;

public abstract class c_2 extends a_2 implements Serializable{
    private volatile long d;
    private volatile a9.a_2 e;


    public c_2(){
        this(e_2.b(), q_2.Q());
    }
    private void i(){
        if(this.d == Long.MIN_VALUE || this.d == Long.MAX_VALUE){
            this.e = this.e.G();
        }

    }
    @Override
    public long d() {
        return this.d;
    }

    @Override
    public a9.a_2 k() {
        return this.e;
    }

    protected a9.a_2 m(a9.a_2 chronology) {
        return e_2.c(chronology);
    }

    protected void o(long instant) {
        this.d = this.n(instant, this.e);
    }

    public c_2(long millis, f_2 zone){
        this(millis, q_2.R(zone));
    }

    public c_2(long millis, a9.a_2 chronology) {
        this.e = this.m(chronology);
        this.d = this.n(millis, this.e);
        this.i();

    }

    protected long n(long millis, a9.a_2 chronology){
        return millis;
    }
}
