package mono.android;

/**
 * Stand-in for the managed runtime (not here): what every Java peer of a managed type implements,
 * so that the runtime can keep objects reachable for its managed twin.
 */
public interface IGCUserPeer
{
	void monodroidAddReference (Object obj);

	void monodroidClearReferences ();
}
