/*
 * Stand-in for the Bmob backend SDK's error.
 */
package cn.bmob.v3.exception;

public class BmobException extends Exception {

    public BmobException(Throwable cause) {
        super(cause);
    }
}
