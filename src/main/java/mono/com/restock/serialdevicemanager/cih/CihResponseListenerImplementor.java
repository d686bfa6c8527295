/*
 * Java side of a managed CihResponseListener. onResponse and onErrorResponse each hand their
 * arguments to a native method. The static block binds those native methods to the managed
 * listener through the registered method table. The constructor creates the managed peer, and
 * refList keeps added Java objects reachable for the garbage-collector bridge.
 */
package mono.com.restock.serialdevicemanager.cih;


public class CihResponseListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.garrobex.serialdevicemanager.cih.CihResponseListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// There is one entry per interface method; in JNI notation, (IZLjava/lang/String;)V reads
		// as int, boolean, String, returning void.
		__md_methods = 
			"n_onErrorResponse:(ILjava/lang/String;)V:GetOnErrorResponse_ILjava_lang_String_Handler:Com.Restock.Serialdevicemanager.Cih.ICihResponseListenerInvoker, SerialDeviceManager.Android\n" +
			"n_onResponse:(IZLjava/lang/String;)V:GetOnResponse_IZLjava_lang_String_Handler:Com.Restock.Serialdevicemanager.Cih.ICihResponseListenerInvoker, SerialDeviceManager.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Restock.Serialdevicemanager.Cih.ICihResponseListenerImplementor, SerialDeviceManager.Android", CihResponseListenerImplementor.class, __md_methods);
	}


	public CihResponseListenerImplementor ()
	{
		super ();
		// Activation happens only for this exact class, with no constructor arguments.
		if (getClass () == CihResponseListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Restock.Serialdevicemanager.Cih.ICihResponseListenerImplementor, SerialDeviceManager.Android", "", this, new java.lang.Object[] {  });
	}


	public void onErrorResponse (int p0, java.lang.String p1)
	{
		// Passes the int code and the message straight to the managed side.
		n_onErrorResponse (p0, p1);
	}

	private native void n_onErrorResponse (int p0, java.lang.String p1);


	/**
	 * Forwards all three arguments in the order the JNI signature in the table declares.
	 */
	public void onResponse (int p0, boolean p1, java.lang.String p2)
	{
		n_onResponse (p0, p1, p2);
	}

	private native void n_onResponse (int p0, boolean p1, java.lang.String p2);

	private java.util.ArrayList refList;
	/**
	 * Creates the list on first use so that objects without references cost nothing.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
