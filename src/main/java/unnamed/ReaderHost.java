package unnamed;

import com.prirelix.tablisto.classes.model.License;

public interface ReaderHost {

	public License getLicense();
	
	public void goToPage(int pageNum, boolean smilSync);
	
	public void goToHref(String href, boolean smilSync);

	public void refresh();

	public int getCurrentPage();

	public String getCurrentHref();
}
