/*
 * Unchecked exception with no message; LoginDataHelper.isBiometricAvailable catches it.
 */
package app.api;

public class  BiometricCheckException  extends RuntimeException{
    public  BiometricCheckException(){
        super();
    }
}
