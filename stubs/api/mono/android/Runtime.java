// Stand-in for the Xamarin.Android runtime (mono.android), a host program that can't be had here:
// it records what the Java callable wrappers register and does no more.
package mono.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class Runtime {
    /** Managed type name -> the Java class registered for it. */
    public static final Map<String, Class<?>> registered = new LinkedHashMap<>();

    public static void register(String managedType, Class<?> javaClass, String methods) {
        registered.put(managedType, javaClass);
    }
}
