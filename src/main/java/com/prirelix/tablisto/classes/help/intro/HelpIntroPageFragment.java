/*
 * Draws one page of the help intro from the HelpIntroPage passed in its arguments. Type 1 pages
 * get the login layout with three buttons. All other types get a title with an icon, the content
 * text, and a go button that appears only when the content holds the "[add_button_and_enjoy]"
 * marker. The login buttons open a login dialog or the register form, depending on whether the two
 * configured login methods differ, and dismissParent closes the enclosing intro dialog after
 * recording the app version.
 */
package com.prirelix.tablisto.classes.help.intro;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prirelix.tablisto.classes.dialogs.LoginDialogFragment;
import com.prirelix.tablisto.classes.dialogs.YMDialogFragment;
import com.prirelix.tablisto.classes.main.TablistoActivity;

import java.util.Locale;

import unnamed.AccountManager;
import unnamed.AppConfig;
import android.support.v4.content.ContextCompat;
import unnamed.R;
import unnamed.ManualLauncher;

/**
 *  
 * One page of help intro view pager.
 */
public class HelpIntroPageFragment extends YMDialogFragment implements View.OnClickListener {
	
	private HelpIntroPage page;
	private TextView titleView;
	
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
	}
	
	public static HelpIntroPageFragment newInstance(HelpIntroPage page) {
		
		HelpIntroPageFragment fragment = new HelpIntroPageFragment();

		Bundle bundle = new Bundle();
		bundle.putParcelable("help_intro_page", page);
		fragment.setArguments(bundle);

		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The page is read back from the arguments set in newInstance, so it is available again
		// when the fragment is recreated.
		page = getArguments().getParcelable("help_intro_page");
		
		// type 1 is the login page
		ViewGroup view = page.pageType == 1
				? createLoginView(inflater, container)
				: createDefaultView(inflater, container);
		
		return view;
	}
		
	private ViewGroup createDefaultView(LayoutInflater inflater, ViewGroup container){
		
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.dialog_help_intro_page, container, false);
		
		titleView = (TextView) layout.findViewById(R.id.title);
		titleView.setText(page.title);
		
		TextView goButton = (TextView) layout.findViewById(R.id.go_button);
		
		// applyIcon needs titleView, so it must run after the title view has been looked up.
		applyIcon();
		
		TextView contentView = (TextView) layout.findViewById(R.id.content);
		
		// The marker is removed from the text shown. Registered normal users get the enjoy line
		// appended after it; everyone else gets an empty string.
		if (page.content.contains("[add_button_and_enjoy]")) {
			
			String enjoy = AccountManager.getUser(getActivity()).isRegistedNormalUser() ?
					getString(R.string.help_intro_enjoy) : "";
			contentView.setText(page.content.replace("[add_button_and_enjoy]", "") + enjoy);
			goButton.setClickable(true);
			// The cast requires the hosting activity to be a TablistoActivity.
			goButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((TablistoActivity)getActivity()).notifyLoginDialog();
				}
			});
			goButton.setVisibility(View.VISIBLE);
			// The label resource is parsed as HTML before it is set.
			goButton.setText(Html.fromHtml(getString(R.string.sub_welcome_confirm_button_label)));

		}
		else{
			contentView.setText(page.content);
			goButton.setVisibility(View.GONE);
		}
		
		return layout;
	}

	private ViewGroup createLoginView(LayoutInflater inflater, ViewGroup container){
	
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.dialog_help_intro_page_login, container, false);

		titleView = (TextView) layout.findViewById(R.id.title);
		// The title text comes from the layout and is only upper-cased here, using German rules.
		titleView.setText(("" + titleView.getText()).toUpperCase(Locale.GERMAN));

		Button button1 		= (Button) layout.findViewById(R.id.button1);
		Button button2 		= (Button) layout.findViewById(R.id.button2);
		Button button3 		= (Button) layout.findViewById(R.id.button3);

		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		
		return layout;
	}

	/**
	 * Applies the icon.
	 */
	private void applyIcon(){
		// An id of 0 or less means the page has no icon.
		if(page.drawableRes > 0){
			Drawable drawable = ContextCompat.getDrawable(getActivity(), page.drawableRes);
			// setCompoundDrawables uses the drawable's bounds as they are, so the intrinsic size
			// is set first; without it the icon would not show.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			titleView.setCompoundDrawables(drawable, null, null, null);
		}
	}

	@Override
	public void onClick(View view) {

		// The three checks are separate ifs, but the ids differ, so only one branch runs per
		// click.
		if (view.getId() == R.id.button1) {

			LoginDialogFragment.newInstance(getResources().getInteger(R.integer.dialog_piece_of_paper_login_method_1)).
			show(getActivity().getSupportFragmentManager(), LoginDialogFragment.TAG);

			dismissParent();
		}

		if (view.getId() == R.id.button2) {

			// If both configured login methods are equal, a second login dialog would open the
			// same method again, so button 2 opens the register form instead. The parent is
			// dismissed either way.
			if(getResources().getInteger(R.integer.dialog_piece_of_paper_login_method_1) !=
					getResources().getInteger(R.integer.dialog_piece_of_paper_login_method_2)){

				LoginDialogFragment.newInstance(getResources().getInteger(R.integer.dialog_piece_of_paper_login_method_2)).
				show(getActivity().getSupportFragmentManager(), LoginDialogFragment.TAG);
			}
			else{
				ManualLauncher.openRegisterForm(getActivity());
			}
			
			dismissParent();
		}

		if (view.getId() == R.id.button3) {

			// When the methods differ, button 3 opens the register form and leaves the intro open;
			// when they are equal, it only closes the intro.
			if(getResources().getInteger(R.integer.dialog_piece_of_paper_login_method_1) !=
				getResources().getInteger(R.integer.dialog_piece_of_paper_login_method_2)){
				ManualLauncher.openRegisterForm(getActivity());
			}
			else{
				dismissParent();
			}
		}
	}

	private void dismissParent(){
		// getParentFragment returns null when this page is not nested in another fragment; then
		// the version is not recorded and nothing is dismissed.
		DialogFragment fragment = (DialogFragment)getParentFragment();
		if(fragment != null){
			settings.setIntroShownVersion(AppConfig.getVersionCode());
			fragment.dismiss();
		}
	}
}
