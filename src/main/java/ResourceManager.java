/**
 * Asks the virtual machine for a garbage collection through System.gc.
 */
final class ResourceManager
{
	static void collectGarbage()
	{
		System.gc();
	}
}
