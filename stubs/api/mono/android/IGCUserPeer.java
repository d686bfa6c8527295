// Stand-in for the Xamarin.Android runtime (mono.android), a host program that can't be had here:
// only what the Java callable wrappers call.
package mono.android;

/** A Java object with a managed peer. */
public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
