// Stand-in for the Xamarin.Android runtime (mono.android), a host program that can't be had here:
// it records which Java objects asked for their managed peer and does no more.
package mono.android;

import java.util.IdentityHashMap;
import java.util.Map;

public class TypeManager {
    /** Java object -> the managed type activated for it. */
    public static final Map<Object, String> activated = new IdentityHashMap<>();

    public static void Activate(String typeName, String signature, Object instance, Object[] args) {
        activated.put(instance, typeName);
    }
}
