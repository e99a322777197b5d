/*
 * Abstract base adding two int getters, f and h, each computed from d() through objects obtained
 * from k().
 */
package b9;

import org.joda.convert.ToString;

public abstract class  a_2 extends b_2{
    protected  a_2(){
        super();
    }
    public  int f(){
        return this.k().D().b(this.d());
    }
    public  int h(){
        return this.k().I().b(this.d());
    }
    @Override
    @ToString
    public  String toString(){
        return super.toString();
    }
}
