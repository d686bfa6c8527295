/*
 * Java side of a managed ReadExceptionListener. tagReadException passes the reader and its
 * READER_ERR value to the native n_tagReadException. The static block binds that native method to
 * the managed listener through the registered table. The constructor creates the managed peer, and
 * refList retains Java references for the garbage-collector bridge.
 */
package mono.com.uhf.api.cls;


public class ReadExceptionListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.uhf.api.cls.ReadExceptionListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Reader$READER_ERR is the JNI form of the nested type Reader.READER_ERR, using '$'
		// between the outer and inner class names.
		__md_methods = 
			"n_tagReadException:(Lcom/uhf/api/cls/Reader;Lcom/uhf/api/cls/Reader$READER_ERR;)V:GetTagReadException_Lcom_uhf_api_cls_Reader_Lcom_uhf_api_cls_Reader_READER_ERR_Handler:Com.Uhf.Api.Cls.IReadExceptionListenerInvoker, SerialDeviceManager.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Uhf.Api.Cls.IReadExceptionListenerImplementor, SerialDeviceManager.Android", ReadExceptionListenerImplementor.class, __md_methods);
	}


	public ReadExceptionListenerImplementor ()
	{
		super ();
		if (getClass () == ReadExceptionListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Uhf.Api.Cls.IReadExceptionListenerImplementor, SerialDeviceManager.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Hands the reader and the error value straight to managed code.
	 */
	public void tagReadException (com.uhf.api.cls.Reader p0, com.uhf.api.cls.Reader.READER_ERR p1)
	{
		n_tagReadException (p0, p1);
	}

	private native void n_tagReadException (com.uhf.api.cls.Reader p0, com.uhf.api.cls.Reader.READER_ERR p1);

	private java.util.ArrayList refList;
	/**
	 * Appends to refList, creating it if null.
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
