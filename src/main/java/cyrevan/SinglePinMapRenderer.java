/*
 * Java peer that lets Android create and hold a managed SinglePinMapRenderer. The static block
 * registers the class with the Mono runtime. Each of the three constructors calls the matching
 * MapRenderer constructor, then asks the runtime to build the managed object with the same
 * arguments. refList keeps Java objects reachable for the garbage-collector bridge.
 */
package cyrevan;


public class SinglePinMapRenderer
	extends crc648aad9efe354a1d8f.MapRenderer
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// An empty method table means no Java method of this class is routed to managed code, so
		// calls fall through to the inherited MapRenderer methods.
		__md_methods = 
			"";
		mono.android.Runtime.register ("Arbre.Nursery.Droid.Renderers.SinglePinMapRenderer, Arbre.Nursery.Droid", SinglePinMapRenderer.class, __md_methods);
	}


	public SinglePinMapRenderer (android.content.Context p0)
	{
		super (p0);
		// Activation runs only when this exact class is instantiated; for a subclass the check is
		// false and this constructor activates nothing.
		if (getClass () == SinglePinMapRenderer.class)
			mono.android.TypeManager.Activate ("Arbre.Nursery.Droid.Renderers.SinglePinMapRenderer, Arbre.Nursery.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { p0 });
	}


	public SinglePinMapRenderer (android.content.Context p0, android.util.AttributeSet p1)
	{
		super (p0, p1);
		// The signature string lists the managed parameter types, separated by colons, in the same
		// order as the Object array that follows.
		if (getClass () == SinglePinMapRenderer.class)
			mono.android.TypeManager.Activate ("Arbre.Nursery.Droid.Renderers.SinglePinMapRenderer, Arbre.Nursery.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { p0, p1 });
	}


	public SinglePinMapRenderer (android.content.Context p0, android.util.AttributeSet p1, int p2)
	{
		super (p0, p1, p2);
		if (getClass () == SinglePinMapRenderer.class)
			mono.android.TypeManager.Activate ("Arbre.Nursery.Droid.Renderers.SinglePinMapRenderer, Arbre.Nursery.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1, p2 });
	}

	private java.util.ArrayList refList;
	/**
	 * Creates refList on first use, then appends obj; duplicates are kept because ArrayList allows
	 * them.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties refList but keeps the list object; this is a no-op when nothing was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
