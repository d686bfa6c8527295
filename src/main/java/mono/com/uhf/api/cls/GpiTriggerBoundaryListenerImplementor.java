/*
 * Java side of a managed GpiTriggerBoundaryListener. The static block registers
 * n_GpiTriggerBoundary with the Mono runtime. GpiTriggerBoundary hands the reader, the boundary
 * type and the reason type to that native method, so the managed listener handles the event. The
 * constructor creates the managed peer, and refList holds Java references for the
 * garbage-collector bridge.
 */
package mono.com.uhf.api.cls;


public class GpiTriggerBoundaryListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.uhf.api.cls.GpiTriggerBoundaryListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The JNI signature takes three object parameters, Reader, GpiTriggerBoundaryType and
		// GpiTriggerBoundaryReasonType, and returns void; it must match the native declaration
		// below exactly.
		__md_methods = 
			"n_GpiTriggerBoundary:(Lcom/uhf/api/cls/Reader;Lcom/uhf/api/cls/GpiTriggerBoundaryType;Lcom/uhf/api/cls/GpiTriggerBoundaryReasonType;)V:GetGpiTriggerBoundary_Lcom_uhf_api_cls_Reader_Lcom_uhf_api_cls_GpiTriggerBoundaryType_Lcom_uhf_api_cls_GpiTriggerBoundaryReasonType_Handler:Com.Uhf.Api.Cls.IGpiTriggerBoundaryListenerInvoker, SerialDeviceManager.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Uhf.Api.Cls.IGpiTriggerBoundaryListenerImplementor, SerialDeviceManager.Android", GpiTriggerBoundaryListenerImplementor.class, __md_methods);
	}


	public GpiTriggerBoundaryListenerImplementor ()
	{
		super ();
		// No-argument activation of the managed peer, skipped for subclasses.
		if (getClass () == GpiTriggerBoundaryListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Uhf.Api.Cls.IGpiTriggerBoundaryListenerImplementor, SerialDeviceManager.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Passes all three arguments through in order, without checks.
	 */
	public void GpiTriggerBoundary (com.uhf.api.cls.Reader p0, com.uhf.api.cls.GpiTriggerBoundaryType p1, com.uhf.api.cls.GpiTriggerBoundaryReasonType p2)
	{
		n_GpiTriggerBoundary (p0, p1, p2);
	}

	private native void n_GpiTriggerBoundary (com.uhf.api.cls.Reader p0, com.uhf.api.cls.GpiTriggerBoundaryType p1, com.uhf.api.cls.GpiTriggerBoundaryReasonType p2);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clears held references without discarding the list.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
