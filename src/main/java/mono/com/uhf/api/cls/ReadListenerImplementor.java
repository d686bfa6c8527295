/*
 * Java side of a managed ReadListener. tagRead passes the reader and an array of Reader.TAGINFO to
 * the native n_tagRead. The static block binds that native method to the managed handler. The
 * constructor activates the managed peer, and refList keeps Java objects reachable for the
 * garbage-collector bridge.
 */
package mono.com.uhf.api.cls;


public class ReadListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.uhf.api.cls.ReadListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// In the signature, the '[' prefix marks the second parameter as an array of
		// Reader$TAGINFO.
		__md_methods = 
			"n_tagRead:(Lcom/uhf/api/cls/Reader;[Lcom/uhf/api/cls/Reader$TAGINFO;)V:GetTagRead_Lcom_uhf_api_cls_Reader_arrayLcom_uhf_api_cls_Reader_TAGINFO_Handler:Com.Uhf.Api.Cls.IReadListenerInvoker, SerialDeviceManager.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Uhf.Api.Cls.IReadListenerImplementor, SerialDeviceManager.Android", ReadListenerImplementor.class, __md_methods);
	}


	public ReadListenerImplementor ()
	{
		super ();
		if (getClass () == ReadListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Uhf.Api.Cls.IReadListenerImplementor, SerialDeviceManager.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Passes the array reference on as is, whether it is empty, null or full.
	 */
	public void tagRead (com.uhf.api.cls.Reader p0, com.uhf.api.cls.Reader.TAGINFO[] p1)
	{
		n_tagRead (p0, p1);
	}

	private native void n_tagRead (com.uhf.api.cls.Reader p0, com.uhf.api.cls.Reader.TAGINFO[] p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties refList if it exists; nothing happens otherwise.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
