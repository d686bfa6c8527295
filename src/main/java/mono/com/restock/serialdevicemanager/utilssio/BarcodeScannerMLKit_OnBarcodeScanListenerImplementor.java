/*
 * Java side of a managed OnBarcodeScanListener. When a scan result arrives as a string,
 * onBarcodeScan passes it to the native n_onBarcodeScan. The static block's registration binds
 * that native method to the managed listener. The constructor builds the managed peer, and refList
 * keeps Java references alive for the garbage-collector bridge.
 */
package mono.com.restock.serialdevicemanager.utilssio;


public class BarcodeScannerMLKit_OnBarcodeScanListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.garrobex.serialdevicemanager.utilssio.BarcodeScannerMLKit.OnBarcodeScanListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The invoker type uses '/' where the registered type name uses '+'; both strings are kept
		// exactly as written, because they must match the managed names.
		__md_methods = 
			"n_onBarcodeScan:(Ljava/lang/String;)V:GetOnBarcodeScan_Ljava_lang_String_Handler:Com.Restock.Serialdevicemanager.Utilssio.BarcodeScannerMLKit/IOnBarcodeScanListenerInvoker, SerialDeviceManager.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Restock.Serialdevicemanager.Utilssio.BarcodeScannerMLKit+IOnBarcodeScanListenerImplementor, SerialDeviceManager.Android", BarcodeScannerMLKit_OnBarcodeScanListenerImplementor.class, __md_methods);
	}


	public BarcodeScannerMLKit_OnBarcodeScanListenerImplementor ()
	{
		super ();
		// Activates the managed peer with no arguments, and only for this exact class.
		if (getClass () == BarcodeScannerMLKit_OnBarcodeScanListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Restock.Serialdevicemanager.Utilssio.BarcodeScannerMLKit+IOnBarcodeScanListenerImplementor, SerialDeviceManager.Android", "", this, new java.lang.Object[] {  });
	}


	public void onBarcodeScan (java.lang.String p0)
	{
		// Forwards the scanned text unchanged.
		n_onBarcodeScan (p0);
	}

	private native void n_onBarcodeScan (java.lang.String p0);

	private java.util.ArrayList refList;
	/**
	 * refList starts null and is created by the first add.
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
