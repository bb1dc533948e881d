/*
 * Holds five named XML identifiers, 2131886080 to 2131886084, consecutive and higher than any
 * value in the other holder classes.
 */
package app.resources;

public abstract class XmlIds
{
	public static int dma_authenticator = 2131886080;
	public static int dma_config = 2131886081;
	public static int dma_contacts = 2131886082;
	public static int dma_paths = 2131886083;
	public static int dma_syncadapter = 2131886084;
}
