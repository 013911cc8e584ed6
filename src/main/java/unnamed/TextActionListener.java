/*
 * Callback told when a piece of text is copied or shared.
 */
package unnamed;

public interface TextActionListener
{
	public abstract void onTextCopied(String text);
	public abstract void onTextShared(String text);

}
