/*
 * Ordering, equality, hashing and text for m_2 values built on d() and k(). compareTo looks only
 * at d(), while equals also requires g_2.a to accept both k() results.
 */
package b9;

import a9.f_2;
import a9.m_2;

import d9.g_2;

import e9.j_2;

import org.joda.convert.ToString;

public abstract class  b_2 implements m_2 {
    protected b_2(){
        super();
    }
    @Override
    public int compareTo(m_2 instant){
        if(this == instant){
            return 0;
        }else{
            long otherMillis = instant.d();
            long thisMillis = this.d();
            if(thisMillis == otherMillis){
                return 0;
            }else{
                return thisMillis < otherMillis?-1:1;
            }
        }
    }

    public f_2 b(){
        return this.k().k();
    }
    @Override
    public boolean equals(Object instant){
        if(this == instant){
            return true;
        }else if(!(instant instanceof  m_2)){
            return false;
        }else{
            m_2 other = (m_2)instant;
            return this.d() == other.d() && g_2.a(this.k(), other.k());
        }
    }

    @Override
    public int hashCode(){
        // XORs the high 32 bits of d() into its low bits, then adds k().hashCode(); for example,
        // d() = 1L<<32 folds to 1.
        return (int)(this.d() ^ this.d() >>> 32) + this.k().hashCode();
    }

    @Override
    @ToString
    public String toString() {
        return j_2.b().g(this);
    }
}
