/*
 * Java side of a managed IPacketListener. A call to sendDataToClients goes straight to the native
 * n_sendDataToClients, which the static block binds to a managed handler through the method table.
 * The constructor creates the managed peer, and refList holds Java references for the
 * garbage-collector bridge.
 */
package mono.com.restock.serialdevicemanager.bluetoothspp;


public class ParseThread_IPacketListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.garrobex.serialdevicemanager.bluetoothspp.ParseThread.IPacketListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry gives, colon-separated, the Java method name, its JNI signature, the managed
		// handler getter, and the invoker type with its assembly; the entry ends in a newline and
		// the table ends with an empty string.
		__md_methods = 
			"n_sendDataToClients:(Lcom/garrobex/scanners/ByteArrayBuffer;Ljava/lang/String;)V:GetSendDataToClients_Lcom_garrobex_scanners_ByteArrayBuffer_Ljava_lang_String_Handler:Com.Restock.Serialdevicemanager.Bluetoothspp.ParseThread/IPacketListenerInvoker, SerialDeviceManager.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Restock.Serialdevicemanager.Bluetoothspp.ParseThread+IPacketListenerImplementor, SerialDeviceManager.Android", ParseThread_IPacketListenerImplementor.class, __md_methods);
	}


	public ParseThread_IPacketListenerImplementor ()
	{
		super ();
		// The empty signature string and empty argument array match this parameterless
		// constructor; a subclass skips activation here.
		if (getClass () == ParseThread_IPacketListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Restock.Serialdevicemanager.Bluetoothspp.ParseThread+IPacketListenerImplementor, SerialDeviceManager.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Forwards the buffer and the string unchanged, with no Java-side checks, so null arguments
	 * are passed on as they are.
	 */
	public void sendDataToClients (com.garrobex.scanners.ByteArrayBuffer p0, java.lang.String p1)
	{
		n_sendDataToClients (p0, p1);
	}

	private native void n_sendDataToClients (com.garrobex.scanners.ByteArrayBuffer p0, java.lang.String p1);

	private java.util.ArrayList refList;
	/**
	 * Lazily creates refList before the first add.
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
