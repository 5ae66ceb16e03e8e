/*
 * Stand-in for the .NET for Android runtime's mono.android.TypeManager: Activate creates the
 * managed peer of an assembly-qualified type name ("Ns.Outer+Inner, Assembly" is the class
 * Ns.Outer$Inner) with the constructor of the given signature, and binds it to the Java instance.
 */
package mono.android;

import java.util.Map;

public final class TypeManager {
    /** The managed parameter types that the Java peers pass, with their Java types. */
    private static final Map<String, Class<?>> PARAMETER_TYPES = Map.of(
            "System.Boolean, System.Private.CoreLib", boolean.class,
            "System.Int32, System.Private.CoreLib", int.class);

    private TypeManager() {
    }

    public static void Activate(String typeName, String signature, Object instance, Object[] args) {
        String[] parameters = signature.isEmpty() ? new String[0] : signature.split(":");
        Class<?>[] types = new Class<?>[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            types[i] = PARAMETER_TYPES.get(parameters[i]);
            if (types[i] == null) {
                throw new IllegalArgumentException("Unknown managed type " + parameters[i]);
            }
        }
        String className = typeName.substring(0, typeName.indexOf(',')).replace('+', '$');
        try {
            Java.Lang.Object peer = (Java.Lang.Object) Class.forName(className, true, instance.getClass().getClassLoader())
                    .getConstructor(types).newInstance(args);
            peer.Handle = instance;
            Runtime.peers.put(instance, peer);
        }
        catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Could not activate " + typeName, ex);
        }
        Runtime.log.add("activate " + typeName + " (" + signature + ")");
    }
}
