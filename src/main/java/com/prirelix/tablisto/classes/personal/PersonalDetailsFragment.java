/*
 * A profile page where the user picks a gender by tinting one of two image buttons and a birthday
 * from a date picker capped at today. Values come first from saved instance state, then from the
 * stored user. Each change checks again whether next is enabled, which needs a gender and a date
 * other than today. Next commits both to the local user record, sends them with the interest
 * string to the exchange API without waiting for the reply, and at once tells the listener to move
 * on.
 */
package com.prirelix.tablisto.classes.personal;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;

import com.prirelix.tablisto.classes.connect.ApiClientYmExchange;
import com.prirelix.tablisto.classes.connect.response.YMResponse;
import com.prirelix.tablisto.classes.model.user.User;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import unnamed.R;
import android.support.v4.content.ContextCompat;
import unnamed.PageActionListener;
import unnamed.AccountManager;

public class PersonalDetailsFragment extends PersonalPageFragment implements View.OnClickListener, DatePicker.OnDateChangedListener {

    public static final String TAG = PersonalDetailsFragment.class.getCanonicalName();

    private int selectedColor;
    private int defaultColor;
    private Button nextButton;
    /**
     * Gender code, "m" or "v", or null until chosen; kept across recreation through the saved
     * bundle.
     */
    private String gender;
    private DatePicker birthdayPicker;
    private ImageButton maleButton;
    private ImageButton femaleButton;

    public static PersonalDetailsFragment newInstance() {
        PersonalDetailsFragment myFragment = new PersonalDetailsFragment();
        return myFragment;
    }

    @Override
    public final int getTitleRes() {
        return R.string.dialog_personal_details_my_profile_title;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_personal_details, container, false);
        birthdayPicker = (DatePicker) view.findViewById(R.id.dialog_personal_details_birthday_datepicker);
        // Capping at the current time keeps future birthdays out of the picker.
        birthdayPicker.setMaxDate(new Date().getTime());

        nextButton = (Button) view.findViewById(R.id.dialog_personal_details_button_next);
        maleButton = (ImageButton) view.findViewById(R.id.dialog_personal_details_gender_male);
        femaleButton = (ImageButton) view.findViewById(R.id.dialog_personal_details_gender_female);
        selectedColor = ContextCompat.getColor(getContext(), R.color.mainThemeColor1);
        defaultColor = ContextCompat.getColor(getContext(), R.color.defaultGreySelector);
        // Both buttons start untinted; loadUserData then highlights the stored or restored choice.
        tintGenderButton(maleButton, false);
        tintGenderButton(femaleButton, false);
        femaleButton.setOnClickListener(this);
        maleButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        if (savedInstanceState != null) {
            String listenerTag = savedInstanceState.getString("BUNDLE_LISTENER_TAG", null);
            // Read before loadUserData runs, so a choice made before recreation overrides the one
            // stored on the user.
            gender = savedInstanceState.getString("BUNDLE_GENDER", null);
            if ((listenerTag != null) && (getActivity() != null)) {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(listenerTag);
                if ((fragment != null) && (fragment instanceof PageActionListener)) {
                    setListener((PageActionListener) fragment);
                }
            }
        }

        loadUserData();
        updateSaveButton();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        String listenerTag = listener == null ? null : listener.getTitle();
        outState.putString("BUNDLE_GENDER", gender);
        outState.putString("BUNDLE_LISTENER_TAG", listenerTag);
        super.onSaveInstanceState(outState);
    }

    private void loadUserData() {
        User user = AccountManager.getUser(getContext());
        // Order of precedence: restored gender, then the user's stored "m" or "v"; any other
        // stored value leaves both buttons unselected and gender null.
        if (gender != null) {
            setGender(TextUtils.equals(gender, "m"));
        } else if (TextUtils.equals(user.getGender(), "m")) {
            setGender(true);
        } else if (TextUtils.equals(user.getGender(), "v")) {
            setGender(false);
        }
        Date birthday = user.getBirthday();
        if (birthday != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(birthday);

            birthdayPicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        // The change listener is attached only after the stored date is applied, so that update
        // fires no callback; init keeps the picker's current date.
        birthdayPicker.init(birthdayPicker.getYear(), birthdayPicker.getMonth(), birthdayPicker.getDayOfMonth(), this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == maleButton.getId() || id == femaleButton.getId()){
            setGender(id == maleButton.getId());
        } else if(id == nextButton.getId()) {
            saveUserDetails();

            // saveUserDetails returns before its server request finishes, so the page advances
            // without knowing the server's answer.
            notifyNext();
        }
    }

    private void setGender(boolean male) {
        gender = male ? "m" : "v";
        tintGenderButton(maleButton, male);
        tintGenderButton(femaleButton, !male);
        updateSaveButton();
    }

    private void tintGenderButton(ImageButton button, boolean selected) {
        int color = selected ? selectedColor : defaultColor;
        // SRC_IN replaces each drawable's colors with the given one while keeping its shape, so
        // icon and background take the same tint.
        button.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        button.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void saveUserDetails() {
        User user = AccountManager.getUser(getContext());
        user.setGender(gender);
        // Next is enabled only with a date other than today, so getSelectedBirthday is non-null
        // here when reached through the button.
        user.setBirthday(getSelectedBirthday());
        try {
            user.commit();
        } catch (SQLException e) {
        }
        ApiClientYmExchange.getApiClient(getContext()).updateUserDetails(user.getLoginHash(), user.getUid(), user.getGender(), user.getBirthday("yyyy-MM-dd"), user.getInterestCategories(), new Callback<YMResponse>() {
            @Override
            public void success(YMResponse ymResponse, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    private Date getSelectedBirthday() {
        int day = birthdayPicker.getDayOfMonth();
        int month = birthdayPicker.getMonth();
        int year = birthdayPicker.getYear();
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, 0, 0, 0);
        // A date equal to today, which a new picker shows by default, counts as no birthday and
        // yields null; any other date yields that day with hour, minute and second set to zero.
        return DateUtils.isToday(c.getTimeInMillis()) ? null : c.getTime();
    }

    private void updateSaveButton() {
        Date birthday = getSelectedBirthday();
        // Example: gender "v" with today's date gives false; picking any earlier date then gives
        // true.
        boolean enabled = (gender != null) && (birthday != null) && !DateUtils.isToday(birthday.getTime());
        nextButton.setEnabled(enabled);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        updateSaveButton();
    }
}
