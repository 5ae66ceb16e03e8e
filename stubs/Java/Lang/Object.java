/*
 * Stand-in for the managed base class Java.Lang.Object of .NET for Android: every managed peer
 * holds its Java instance here.
 */
package Java.Lang;

public class Object {
    /** The Java instance this managed peer is bound to. */
    public java.lang.Object Handle;
}
