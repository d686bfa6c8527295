/*
 * Java side of a managed GpiTriggerListener. GpiTrigger forwards the reader, the GPI info and an
 * int to the native n_GpiTrigger. The static block registers that native method to reach the
 * managed handler. The constructor activates the managed peer, and refList keeps Java objects
 * reachable for the garbage-collector bridge.
 */
package mono.com.uhf.api.cls;


public class GpiTriggerListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.uhf.api.cls.GpiTriggerListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_GpiTrigger:(Lcom/uhf/api/cls/Reader;Lcom/uhf/api/cls/GpiInfo_ST;I)V:GetGpiTrigger_Lcom_uhf_api_cls_Reader_Lcom_uhf_api_cls_GpiInfo_ST_IHandler:Com.Uhf.Api.Cls.IGpiTriggerListenerInvoker, SerialDeviceManager.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Uhf.Api.Cls.IGpiTriggerListenerImplementor, SerialDeviceManager.Android", GpiTriggerListenerImplementor.class, __md_methods);
	}


	public GpiTriggerListenerImplementor ()
	{
		super ();
		if (getClass () == GpiTriggerListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Uhf.Api.Cls.IGpiTriggerListenerImplementor, SerialDeviceManager.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Forwards the three arguments unchanged; the native method's parameter order must match the
	 * table.
	 */
	public void GpiTrigger (com.uhf.api.cls.Reader p0, com.uhf.api.cls.GpiInfo_ST p1, int p2)
	{
		n_GpiTrigger (p0, p1, p2);
	}

	private native void n_GpiTrigger (com.uhf.api.cls.Reader p0, com.uhf.api.cls.GpiInfo_ST p1, int p2);

	private java.util.ArrayList refList;
	/**
	 * Creates refList lazily, then appends.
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
