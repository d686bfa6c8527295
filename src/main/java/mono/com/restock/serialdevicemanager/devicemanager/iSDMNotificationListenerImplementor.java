/*
 * Java side of a managed iSDMNotificationListener. The static block registers native methods for
 * showAlertDialog and showToast. Each public method forwards its single string to the matching
 * native method, so the managed listener decides what is shown. The constructor creates the
 * managed peer, and refList retains Java references for the garbage-collector bridge.
 */
package mono.com.restock.serialdevicemanager.devicemanager;


public class iSDMNotificationListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.garrobex.serialdevicemanager.devicemanager.iSDMNotificationListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Both entries share the signature (Ljava/lang/String;)V, one String in and void out, and
		// name the same invoker type.
		__md_methods = 
			"n_showAlertDialog:(Ljava/lang/String;)V:GetShowAlertDialog_Ljava_lang_String_Handler:Com.Restock.Serialdevicemanager.Devicemanager.ISDMNotificationListenerInvoker, SerialDeviceManager.Android\n" +
			"n_showToast:(Ljava/lang/String;)V:GetShowToast_Ljava_lang_String_Handler:Com.Restock.Serialdevicemanager.Devicemanager.ISDMNotificationListenerInvoker, SerialDeviceManager.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Restock.Serialdevicemanager.Devicemanager.ISDMNotificationListenerImplementor, SerialDeviceManager.Android", iSDMNotificationListenerImplementor.class, __md_methods);
	}


	public iSDMNotificationListenerImplementor ()
	{
		super ();
		// A subclass fails this exact-class test and skips activation in this constructor.
		if (getClass () == iSDMNotificationListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Restock.Serialdevicemanager.Devicemanager.ISDMNotificationListenerImplementor, SerialDeviceManager.Android", "", this, new java.lang.Object[] {  });
	}


	public void showAlertDialog (java.lang.String p0)
	{
		// No Java-side work: the text goes to the managed handler unchanged, null included.
		n_showAlertDialog (p0);
	}

	private native void n_showAlertDialog (java.lang.String p0);


	public void showToast (java.lang.String p0)
	{
		// Same pattern as showAlertDialog, bound to its own handler through the table.
		n_showToast (p0);
	}

	private native void n_showToast (java.lang.String p0);

	private java.util.ArrayList refList;
	/**
	 * Adds to refList, creating it first if absent; order of addition is preserved.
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
