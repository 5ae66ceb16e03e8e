/*
 * Application peer whose constructor hands itself to mono.MonoPackageManager.setContext right
 * after the superclass constructor; its method table is empty, and it is never passed to
 * Runtime.register.
 */
package pelrador;


public class MainApplication
	extends crc6488302ad6e9e4df1a.MauiApplication
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
	}


	public MainApplication ()
	{
		super ();
		mono.MonoPackageManager.setContext (this);
	}


	private java.util.ArrayList refList;
	/**
	 * Objects added here are kept until monodroidClearReferences.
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
