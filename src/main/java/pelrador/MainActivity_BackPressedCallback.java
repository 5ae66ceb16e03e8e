/*
 * Back-press callback peer registered with mono.android.Runtime under the type name
 * "TalbeTra.MainActivity+BackPressedCallback, TalbeTra". Its boolean constructor argument is
 * the enabled flag of androidx OnBackPressedCallback, and handleOnBackPressed forwards to the
 * native n_handleOnBackPressed.
 */
package pelrador;


public class MainActivity_BackPressedCallback
	extends androidx.activity.OnBackPressedCallback
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_handleOnBackPressed:()V:GetHandleOnBackPressedHandler\n" +
			"";
		mono.android.Runtime.register ("TalbeTra.MainActivity+BackPressedCallback, TalbeTra", MainActivity_BackPressedCallback.class, __md_methods);
	}


	public MainActivity_BackPressedCallback (boolean p0)
	{
		super (p0);
		// Activation runs only for this exact class and passes the enabled flag along.
		if (getClass () == MainActivity_BackPressedCallback.class) {
			mono.android.TypeManager.Activate ("TalbeTra.MainActivity+BackPressedCallback, TalbeTra", "System.Boolean, System.Private.CoreLib", this, new java.lang.Object[] { p0 });
		}
	}


	public void handleOnBackPressed ()
	{
		n_handleOnBackPressed ();
	}

	private native void n_handleOnBackPressed ();

	private java.util.ArrayList refList;
	/**
	 * Holds objects reachable from this callback until monodroidClearReferences empties the list.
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
