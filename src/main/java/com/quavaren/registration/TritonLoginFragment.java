/*
 * Shows one of three page views inside a single inflated layout and keeps a stack of page numbers
 * for back navigation. The Facebook sign-up page has no view of its own: it reuses the sign-up
 * view with a different title and no password field. setTritonClient must be called before the
 * view is created, because onCreateView reads the client's feature right away and wires every
 * button to the client. When the Facebook sign-up page opens without a Facebook id, it starts a
 * Facebook login first; showFacebookSignup later fills in the data.
 */
package com.quavaren.registration;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.EventTrackerInterface.EventType;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;

import java.util.ArrayDeque;

/**
 * The login screens TritonClient puts over the app: the welcome offered on launch (Facebook,
 * e-mail, remind me later, skip), the e-mail login, the sign-up, and the Facebook sign-up that
 * asks for what Facebook did not give. Back goes to the page shown before.
 */
public class TritonLoginFragment extends Fragment {

    private static final String ARG_FIRST_PAGE = "com.quavaren.registration.FIRST_PAGE";
    /**
     * The first three page numbers double as indexes into _pageViews.
     */
    private static final int PAGE_WELCOME = 0;
    private static final int PAGE_LOGIN = 1;
    private static final int PAGE_SIGNUP = 2;
    private static final int PAGE_FACEBOOK_SIGNUP = 3;

    private TritonClient _tritonClient;
    /**
     * Stack of the pages shown, with the current page on top; it is cleared whenever the view is
     * created again.
     */
    private final ArrayDeque<Integer> _pages = new ArrayDeque<>();
    private View[] _pageViews;
    /**
     * Set by showFacebookSignup and sent with createFacebookMember; it stays null until Facebook
     * data has arrived.
     */
    private String _facebookId;

    private EditText _loginEmail;
    private EditText _loginPassword;
    private TextView _signupTitle;
    private EditText _signupEmail;
    private EditText _signupPassword;
    private RadioButton _signupFemale;
    private RadioButton _signupMale;
    private EditText _signupZipcode;
    private EditText _signupDob;
    private CheckBox _signupSubscribe;

    public static TritonLoginFragment newWelcomeInstance() {
        return newInstance(PAGE_WELCOME);
    }

    public static TritonLoginFragment newLoginInstance() {
        return newInstance(PAGE_LOGIN);
    }

    /**
     * Opens on the Facebook sign-up page, which fetches the Facebook data it fills in.
     */
    public static TritonLoginFragment newFacebookRegistrationInstance() {
        return newInstance(PAGE_FACEBOOK_SIGNUP);
    }

    private static TritonLoginFragment newInstance(int firstPage) {
        Bundle args = new Bundle(1);
        args.putInt(ARG_FIRST_PAGE, firstPage);
        TritonLoginFragment fragment = new TritonLoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The client is not stored in the arguments, so after the system recreates the fragment this
     * stays null until it is set again.
     */
    void setTritonClient(TritonClient tritonClient) {
        _tritonClient = tritonClient;
    }

    /**
     * Tells the welcome instance apart by the page it opened on, not by the page showing now.
     */
    boolean isWelcomeInstance() {
        return requireArguments().getInt(ARG_FIRST_PAGE) == PAGE_WELCOME;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_triton_login, container, false);
        // The order matters: each view's index must equal its PAGE_ constant.
        _pageViews = new View[] { root.findViewById(R.id.tritonWelcomePage), root.findViewById(R.id.tritonLoginPage), root.findViewById(R.id.tritonSignupPage) };
        _loginEmail = root.findViewById(R.id.tritonLoginEmail);
        _loginPassword = root.findViewById(R.id.tritonLoginPassword);
        _signupTitle = root.findViewById(R.id.tritonSignupTitle);
        _signupEmail = root.findViewById(R.id.tritonSignupEmail);
        _signupPassword = root.findViewById(R.id.tritonSignupPassword);
        _signupFemale = root.findViewById(R.id.tritonSignupFemale);
        _signupMale = root.findViewById(R.id.tritonSignupMale);
        _signupZipcode = root.findViewById(R.id.tritonSignupZipcode);
        _signupDob = root.findViewById(R.id.tritonSignupDob);
        _signupSubscribe = root.findViewById(R.id.tritonSignupSubscribe);

        Registration feature = _tritonClient.getFeature();
        ((TextView) root.findViewById(R.id.tritonReasonText)).setText(feature.getReasonText());
        Button legalButton = root.findViewById(R.id.tritonLegalButton);
        // The legal button is shown only when both its text and its link are non-empty.
        if (TextUtils.isEmpty(feature.getLegalButtonText()) || TextUtils.isEmpty(feature.getLegalButtonLink())) {
            legalButton.setVisibility(View.GONE);
        } else {
            legalButton.setText(feature.getLegalButtonText());
            legalButton.setOnClickListener(v -> _tritonClient.showWebsite(feature.getLegalButtonLink()));
        }

        // One listener serves the Facebook button on both the welcome page and the login page.
        View.OnClickListener facebookLogin = v -> {
            logEvent(EventType.REGISTRATION_LOG_IN_FACEBOOK);
            _tritonClient.facebookStartLogin();
        };
        root.findViewById(R.id.tritonWelcomeFacebook).setOnClickListener(facebookLogin);
        root.findViewById(R.id.tritonLoginFacebook).setOnClickListener(facebookLogin);
        root.findViewById(R.id.tritonWelcomeEmail).setOnClickListener(v -> showPage(PAGE_LOGIN));
        root.findViewById(R.id.tritonRemindLater).setOnClickListener(v -> {
            logEvent(EventType.REGISTRATION_REMIND);
            _tritonClient.remindLater();
        });
        root.findViewById(R.id.tritonSkip).setOnClickListener(v -> {
            logEvent(EventType.REGISTRATION_SKIP);
            _tritonClient.skipLogin();
        });
        root.findViewById(R.id.tritonLoginButton).setOnClickListener(v -> logIn());
        root.findViewById(R.id.tritonForgotPassword).setOnClickListener(v -> _tritonClient.showRecoverPassword(_loginEmail));
        root.findViewById(R.id.tritonShowSignup).setOnClickListener(v -> showPage(PAGE_SIGNUP));
        root.findViewById(R.id.tritonLoginCancel).setOnClickListener(v -> _tritonClient.closeLogin());
        root.findViewById(R.id.tritonSignupButton).setOnClickListener(v -> signUp());

        // Clearing first keeps pages from an earlier view out of the stack, so back starts again
        // from the first page; _facebookId is kept.
        _pages.clear();
        showPage(requireArguments().getInt(ARG_FIRST_PAGE));
        // Only the Facebook sign-up opened without Facebook data starts the login. Once
        // showFacebookSignup has set the id, recreating the view does not start the login again.
        if (_facebookId == null && _pages.peek() == PAGE_FACEBOOK_SIGNUP) {
            _tritonClient.facebookStartLogin();
        }
        return root;
    }

    /**
     * Goes back to the page shown before; false on the first page.
     */
    boolean onBackPressed() {
        // Example: welcome, then login, then sign-up makes a stack of three. Back pops to login,
        // then to welcome, and a third back returns false so the caller handles it.
        if (_pages.size() < 2) return false;
        _pages.pop();
        showPageView(_pages.peek());
        return true;
    }

    /**
     * Asks for what the Facebook data lacks; the member is created with the Facebook id.
     */
    void showFacebookSignup(String facebookId, String email, String gender, String zipcode, String dob) {
        _facebookId = facebookId;
        _signupEmail.setText(email);
        // "F" checks female and "M" checks male; any other value, null included, leaves both
        // unchecked.
        _signupFemale.setChecked("F".equals(gender));
        _signupMale.setChecked("M".equals(gender));
        _signupZipcode.setText(zipcode);
        _signupDob.setText(dob);
        showPage(PAGE_FACEBOOK_SIGNUP);
    }

    private void showPage(int page) {
        _pages.push(page);
        showPageView(page);
    }

    private void showPageView(int page) {
        // Page 3 (Facebook sign-up) maps to view 2 (sign-up); every other page shows the view at
        // its own index and hides the rest.
        int view = page == PAGE_FACEBOOK_SIGNUP ? PAGE_SIGNUP : page;
        for (int i = 0; i < _pageViews.length; i++) {
            _pageViews[i].setVisibility(i == view ? View.VISIBLE : View.GONE);
        }
        // Title and password visibility are reset on every page change, because the two sign-up
        // variants share these widgets.
        _signupTitle.setText(page == PAGE_FACEBOOK_SIGNUP ? R.string.triton_facebook_signup_title : R.string.triton_signup_title);
        _signupPassword.setVisibility(page == PAGE_FACEBOOK_SIGNUP ? View.GONE : View.VISIBLE);
    }

    private void logIn() {
        // Only the e-mail is trimmed; the password is sent exactly as typed.
        String email = _loginEmail.getText().toString().trim();
        if (isValidEmail(email)) {
            logEvent(EventType.REGISTRATION_LOG_IN_EMAIL);
            _tritonClient.verifyMemberCredentials(email, _loginPassword.getText().toString());
        }
    }

    private void signUp() {
        String email = _signupEmail.getText().toString().trim();
        if (!isValidEmail(email)) return;
        // Zip code and date of birth are trimmed but not checked; gender goes out as one boolean,
        // true when female is checked.
        String zipcode = _signupZipcode.getText().toString().trim();
        String dob = _signupDob.getText().toString().trim();
        // Both variants share one view, so the page on top of the stack decides which create call
        // runs.
        if (_pages.peek() == PAGE_FACEBOOK_SIGNUP) {
            _tritonClient.createFacebookMember(_facebookId, email, _signupFemale.isChecked(), zipcode, _signupSubscribe.isChecked(), dob);
        } else {
            _tritonClient.createMember(email, _signupPassword.getText().toString(), _signupFemale.isChecked(), zipcode, _signupSubscribe.isChecked(), dob);
        }
    }

    private boolean isValidEmail(String email) {
        // On a failed match an alert is shown through the child fragment manager, and the caller
        // stops.
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) return true;
        AlertDialogFragment.newInstance(R.string.triton_login_invalid_email, false).show(getChildFragmentManager(), "alert");
        return false;
    }

    private void logEvent(EventType type) {
        // Events are logged only when the host activity implements EventTrackerInterface;
        // otherwise they are dropped.
        if (getActivity() instanceof EventTrackerInterface) {
            ((EventTrackerInterface) getActivity()).logEvent(type);
        }
    }
}
