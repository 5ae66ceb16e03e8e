/*
 * Stand-in for the .NET for Android runtime's mono.android.Runtime. It keeps, for each managed type
 * name, the Java class and the native methods of its method table, the managed peer bound to each
 * Java instance, and a log of every call that reached it. Native n_* calls come here from
 * JniShadows and go to the managed peer's method of the same name without "n_" and with a capital
 * first letter (n_onCreate goes to OnCreate), as the runtime's JNI registration would do.
 */
package mono.android;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class Runtime {
    /** Every call that reached the stand-in runtime, in order. */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    static final Map<Class<?>, String> typeNames = Collections.synchronizedMap(new HashMap<>());
    static final Map<Class<?>, Set<String>> nativeMethods = Collections.synchronizedMap(new HashMap<>());
    static final Map<Object, Java.Lang.Object> peers = Collections.synchronizedMap(new WeakHashMap<>());

    private Runtime() {
    }

    /** Keeps the type and each "n_name:signature" of its "n_name:signature:handler" lines. */
    public static void register(String typeName, Class<?> type, String methods) {
        Set<String> natives = new HashSet<>();
        for (String line : methods.split("\n")) {
            int handler = line.lastIndexOf(':');
            if (handler > 0) {
                natives.add(line.substring(0, handler));
            }
        }
        typeNames.put(type, typeName);
        nativeMethods.put(type, natives);
        log.add("register " + typeName + " " + natives);
    }

    /** Calls the managed peer of self for the native method name of declaringClass. */
    public static Object invokeNative(Class<?> declaringClass, Object self, String name, String signature, Object... args) {
        String typeName = typeNames.get(declaringClass);
        Set<String> natives = nativeMethods.get(declaringClass);
        if (natives == null || !natives.contains(name + ":" + signature)) {
            throw new UnsatisfiedLinkError("No implementation found for " + declaringClass.getName() + "." + name + signature);
        }
        Java.Lang.Object peer = peers.get(self);
        if (peer == null) {
            throw new IllegalStateException("Unable to activate instance of type " + typeName + " from native handle");
        }
        log.add(name + " " + typeName);
        String managedName = Character.toUpperCase(name.charAt(2)) + name.substring(3);
        for (Method method : peer.getClass().getMethods()) {
            if (method.getName().equals(managedName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(peer, args);
                }
                catch (InvocationTargetException ex) {
                    throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : new RuntimeException(ex.getCause());
                }
                catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        throw new UnsatisfiedLinkError("No managed method " + managedName + " on " + typeName);
    }
}
