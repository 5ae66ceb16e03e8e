/*
 * Java peer for the type named "TalbeTra.MainActivity, TalbeTra". The static block registers
 * this class and its single native method with mono.android.Runtime, the constructors call
 * TypeManager.Activate, and onCreate forwards to the native n_onCreate.
 */
package pelrador;


public class MainActivity
	extends crc6488302ad6e9e4df1a.MauiAppCompatActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
		mono.android.Runtime.register ("TalbeTra.MainActivity, TalbeTra", MainActivity.class, __md_methods);
	}


	public MainActivity ()
	{
		super ();
		// Only an instance of exactly this class is activated here; a subclass instance skips the
		// call.
		if (getClass () == MainActivity.class) {
			mono.android.TypeManager.Activate ("TalbeTra.MainActivity, TalbeTra", "", this, new java.lang.Object[] {  });
		}
	}

	public MainActivity (int p0)
	{
		super (p0);
		if (getClass () == MainActivity.class) {
			mono.android.TypeManager.Activate ("TalbeTra.MainActivity, TalbeTra", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { p0 });
		}
	}


	public void onCreate (android.os.Bundle p0)
	{
		n_onCreate (p0);
	}

	private native void n_onCreate (android.os.Bundle p0);

	private java.util.ArrayList refList;
	/**
	 * Objects added here stay strongly reachable from this instance until
	 * monodroidClearReferences; the list is created on the first add and cleared, never dropped.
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
