/*
 * Shows a list of DocumentInfo items in a dialog and reports the user's choice through an
 * in-process broadcast. newInstance packs the title, message, back label, list and an optional
 * request Parcelable into the arguments, and onCreate reads them back. setupViews then builds the
 * list, its adapter and the header texts. A tap on an item goes to onDocumentPicked, which
 * broadcasts that document and dismisses. The back key or back button goes to close(), which
 * broadcasts a result with no document unless one was already picked.
 */
package com.prirelix.tablisto.classes.main.collections.select;

import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;
import com.prirelix.tablisto.classes.main.collections.ProgressableRecyclerView;
import com.prirelix.tablisto.classes.model.collection.DocumentInfo;
import com.prirelix.tablisto.classes.model.user.User;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountManager;
import unnamed.R;
import unnamed.DocumentAdapter;
import unnamed.DocumentSelectAdapter;
import unnamed.DocumentAdapterBase;

public class DocumentInfoSelectDialogFragment extends YMDialogFragment {
	
	public static final String	TAG							= DocumentInfoSelectDialogFragment.class.getSimpleName();
	
	private ViewGroup			rootView;
	
	/**
	 * Read from the "documentInfoUids" argument; the adapter receives this same list in
	 * populateAdapter.
	 */
	private List<DocumentInfo>	documentInfos;
	private DocumentAdapter		adapter;
	private String				title;
	private String				message;
	private String				backButtonLabel;
	/**
	 * Echoed unchanged in every result broadcast, both for a pick and for a close without one.
	 */
	private Parcelable			optionalRequestParcelable;
	
	/**
	 * Set only by onDocumentPicked; close() checks it so that a result without a document is sent
	 * only when no document was picked.
	 */
	private boolean				documentPicked;
	
	
	/**
	 * Each value is stored under a string key that onCreate reads back verbatim, so a renamed key
	 * here must also be renamed there.
	 */
	public static DocumentInfoSelectDialogFragment newInstance( String title, String backButtonLabel,
	                                                            String message, ArrayList<DocumentInfo> documentInfos,
	                                                            Parcelable optionalRequestParcelable ) {
		DocumentInfoSelectDialogFragment frag = new DocumentInfoSelectDialogFragment();
		
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList( "documentInfoUids", documentInfos );
		bundle.putString( "title", title );
		bundle.putString( "backButtonLabel", backButtonLabel );
		bundle.putString( "message", message );
		bundle.putParcelable( "optionalRequestParcelable", optionalRequestParcelable );
		frag.setArguments( bundle );
		
		return frag;
	}
	
	
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
	}
	
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		// getArguments() is null unless arguments were set, so the fragment must be created
		// through newInstance or with an equivalent Bundle.
		documentInfos = getArguments().getParcelableArrayList( "documentInfoUids" );
		title = getArguments().getString( "title" );
		backButtonLabel = getArguments().getString( "backButtonLabel" );
		message = getArguments().getString( "message" );
		optionalRequestParcelable = getArguments().getParcelable( "optionalRequestParcelable" );
		
		int theme = R.style.Theme_Semi_Transparent_Slide_Right;
		setStyle( STYLE_NORMAL, theme );
	}
	
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// attachToRoot is false because the dialog framework attaches the returned view itself.
		rootView = (ViewGroup) inflater.inflate( R.layout.collections_select_document_info, container,
		        false );
		setupViews();
		
		// handle navigation keys and others
		rootView.setFocusableInTouchMode( true );
		// Both the down and the up event of BACK are consumed, so the default back handling never
		// runs, but close() runs only on ACTION_UP, so one press closes the dialog once.
		rootView.setOnKeyListener( new View.OnKeyListener() {
			
			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event ) {
				boolean returnValue = false;
				if ( keyCode == KeyEvent.KEYCODE_BACK ) {
					if ( event.getAction() == KeyEvent.ACTION_UP ) {
						DocumentInfoSelectDialogFragment.this.close();
					}
					returnValue = true;
				}
				return returnValue;
			}
		} );
		
		return rootView;
	}
	
	
	public final void close() {
		
		if ( !documentPicked ) {
			sendResultBroadcast( null );
		}
		
		dismiss();
	}
	
	
	private void setupViews() {
		ProgressableRecyclerView proList = (ProgressableRecyclerView) rootView
		        .findViewById( R.id.main_docs_list );
		proList.setLayoutManager( new LinearLayoutManager( getActivity() ) );
		
		DocumentAdapterBase.ItemClickListener listener = new DocumentAdapterBase.ItemClickListener() {
			
			@Override
			public void onItemClick( View view, int position ) {
				
				// The position index is used directly on the adapter, so the list shown and
				// adapter.getDocument must use the same order.
				onDocumentPicked( adapter.getDocument( position ) );
			}
		};
		
		User user = AccountManager.getUser( getActivity() );
		
		// The current user's two flags are passed to the adapter, so getUser must return a user
		// before this dialog is shown.
		adapter = new DocumentSelectAdapter( getActivity(), proList, listener, user.getAycrPrimary(),
		        user.hasAYCRContract() );
		proList.setAdapter( adapter );
		
		// Runs after setAdapter so the documents go into the adapter the list already displays.
		populateAdapter();
		
		TextView collectionTitle = (TextView) rootView.findViewById( R.id.col_title );
		collectionTitle.setText( title );
		collectionTitle.setVisibility( View.VISIBLE );
		
		TextView messageTextView = (TextView) rootView.findViewById( R.id.message );
		messageTextView.setText( message );
		
		TextView backButton = (TextView) rootView.findViewById( R.id.button_back );
		backButton.setText( backButtonLabel );
		backButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				DocumentInfoSelectDialogFragment.this.close();
			}
		} );
		backButton.setVisibility( View.VISIBLE );
	}
	
	
	private void populateAdapter() {
		
		adapter.setDocuments( documentInfos );
	}
	
	
	/**
	 * The flag is set before dismiss(), and dismiss() is called directly rather than close(), so
	 * exactly one broadcast carrying the document is sent.
	 */
	public final void onDocumentPicked( final DocumentInfo documentInfo ) {
		
		documentPicked = true;
		
		sendResultBroadcast( documentInfo );
		dismiss();
	}
	
	
	/**
	 * A null documentInfo means the user left without choosing: the intent then has no "docInfo"
	 * extra, and receivers tell a cancel from a pick by that absence. LocalBroadcastManager
	 * delivers only inside this app's process.
	 */
	private void sendResultBroadcast( DocumentInfo documentInfo ) {
		// send broadcast so caller can see the result of the user picking a
		// document from the dialog.
		Intent intent = new Intent( "BROADCAST_DOC_INFO_PICKED" );
		if ( documentInfo != null ) {
			intent.putExtra( "docInfo", documentInfo );
		}
		intent.putExtra( "optionalRequestParcelable", optionalRequestParcelable );
		LocalBroadcastManager.getInstance( getActivity() ).sendBroadcast( intent );
	}
	
}
