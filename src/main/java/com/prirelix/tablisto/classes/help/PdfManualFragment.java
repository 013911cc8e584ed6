/*
 * Shows a PDF manual in a full dialog, taking the bytes either from a URL or from the app's
 * assets. onCreateDialog picks the source from the path given to newInstance. Each loader gets the
 * whole file as one byte array and passes it to showDocument, which hands it to the document and
 * the reader view, or shows the no-internet text when no bytes came back. The document field is
 * shared with the background download, and onDestroy sets it to null so that a download result
 * arriving later is dropped.
 */
package com.prirelix.tablisto.classes.help;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.R;

/**
 * 
 * Creates dialog to show manual
 * 
 */
public class PdfManualFragment extends YMDialogFragment {
	
	public static final String simpleName = PdfManualFragment.class.getSimpleName();
	
	private String pathToOpen;
	private YMPdfManualReaderController readerController = null;
	/**
	 * Set to null in onDestroy; the download callback reads that null as the sign that the
	 * fragment is gone.
	 */
	private Document document = new Document();
	private View progressBar;
	private TextView noInternetText;
	
	/**
	 * The path is carried in the arguments bundle, and onCreate reads it back under the same key.
	 */
	public static PdfManualFragment newInstance(String pathToOpen){
		
		Bundle bundle = new Bundle();

		PdfManualFragment fragment = new PdfManualFragment();
		fragment.setArguments(bundle);

		bundle.putString("path_to_open", pathToOpen);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pathToOpen = getArguments().getString("path_to_open");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
				
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_Manual);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.manual);
		
		noInternetText = (TextView)dialog.findViewById(R.id.no_internet_tv);
		progressBar = dialog.findViewById(R.id.progress_bar);
		
		Global.a(getActivity());
		readerController = (YMPdfManualReaderController) dialog.findViewById(R.id.PDFView);
		document.b();

		if(pathToOpen.toLowerCase().startsWith("http"))
		{
			loadFromUrl(dialog, pathToOpen);
		}
		else
		{
			loadFromAssets(dialog, pathToOpen);
		}
		
		return dialog;
	}
	
	@Override
	public void onDestroy() {

		// Both fields are set to null after release, so the null check in the download callback
		// treats the fragment as destroyed.
		if(readerController != null)
		{
			readerController.b();
			readerController = null;
		}
		if(document != null)
		{
			document.b();
			document = null;
		}
		
		Global.a();

		super.onDestroy();
	}
	
	/**
	 * Open from asset folder
	 */
	private boolean loadFromAssets(Dialog dialog, String pathToOpen)
	{
		boolean result = false;
		
		if(pathToOpen != null)
		{
			byte[] buffer = null;
			try {
				// The whole asset is read until the end of the stream. If opening fails,
				// buffer stays null and showDocument shows the no-internet text.
				InputStream stream = getActivity().getAssets().open(pathToOpen);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int n;
				while((n = stream.read(chunk)) != -1)
				{
					out.write(chunk, 0, n);
				}
				stream.close();
				buffer = out.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			showDocument(dialog, buffer);
		}
		return result;
	}
	
	/**
	 * Open from URL
	 */
	private boolean loadFromUrl(final Dialog dialog, String pathToOpen)
	{
		boolean result = false;
			
		final String url = pathToOpen;

		if(url != null)
		{	
			// Shown here and hidden again only in finish, so it stays visible for the whole
			// download.
			progressBar.setVisibility(View.VISIBLE);
			
			AsyncTask<Void, Void, byte[]> asyncTask = new AsyncTask<Void, Void, byte[]>() {
				
				@Override
				protected final byte[] doInBackground(Void[] params) {
					return download();
				}

				@Override
				protected final void onPostExecute(byte[] result) {
					finish(result);
				}

				private byte[] download() {
					
					OkHttpClient client = new OkHttpClient();
					Request request = new Request.Builder()
					.url(url)
					.build();

					
					byte[] buffer = null;
					
					try {
						Response response = client.newCall(request).execute();
						// The whole response body is read into memory. An IOException leaves the
						// buffer null, and showDocument turns that into the no-internet text.
						buffer = response.body().bytes();
					} catch (IOException e) {
						e.printStackTrace();
					}

					return buffer;
				}
				
				private void finish(byte[] buffer) {
					// The task can finish after the fragment was destroyed; returning here keeps
					// the views and the released document from being touched.
					if(document == null)
					{
						return;
					}
					progressBar.setVisibility(View.GONE);
					showDocument(dialog, buffer);
				}
			};
			
			asyncTask.execute();
		}
		return result;
	}
	
	/**
	 * Shows PDF document
	 */
	public final void showDocument(Dialog dialog, byte[] buffer)
	{
		// Either loader passes null when reading failed, so a failed asset read also ends in the
		// no-internet text.
		if(buffer == null)
		{
			noInternetText.setVisibility(View.VISIBLE);
		}
		else
		{
			noInternetText.setVisibility(View.GONE);
			
			// Only a result of 0 keeps the dialog open; every other code, listed or not, dismisses
			// it. In both cases the document is then passed to the reader view below.
			switch(document.a(buffer))
			{
			case 0: 		
				
				break;
				
			case -3: 		
				
				dialog.dismiss();		        
				
				break;
				
			case -2:

				dialog.dismiss();
				
				break;
				
			case -1:
				
				dialog.dismiss();
				
				break;
				
			case -10: 		
				
				dialog.dismiss();		        
				
				break;
				
			default:
				
				dialog.dismiss();
				
				break;
			}
			
			readerController.a(document);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item counts as handled because true is returned whatever the id; only the home
		// item closes the dialog.
		switch(item.getItemId())
		{
		case android.R.id.home:
			getDialog().dismiss();
			break;
		}
		return true;
	}
}
