/**
 * Language codes the game knows, each with the index of the string that names the language.
 */
public final class LocaleTable
{
	public static final String[] codes = {"en"};
	public static final int[] ids = {99};
}
