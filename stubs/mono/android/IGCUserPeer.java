/*
 * Stand-in for the .NET for Android runtime's mono.android.IGCUserPeer: the interface of every Java
 * peer whose references the managed garbage collector keeps alive.
 */
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
