/*
 * Shows the loyalty screen for a TritonClient, which must be set through setTritonClient before
 * the view is created. The buttons forward to the client. The two state methods swap the status
 * text and decide which of the login/signup and logout buttons shows, and onCreateView calls one
 * of them for the current state. When the view is created the client starts its session in this
 * screen's login container. When the view is destroyed the client is told the screen has closed.
 */
package com.quavaren.registration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.R;

/**
 * The Registration feature's screen: the loyalty site's name, who is logged in, and the ways to
 * the loyalty site, to log in or sign up, and to log out. The login screens open over it.
 */
public class TritonLoyaltyFragment extends Fragment {

    /**
     * Read without a null check in onCreateView, onViewCreated and onDestroyView, so it must be
     * set before the view is created.
     */
    private TritonClient _tritonClient;
    private TextView _memberStatus;
    private View _loginSignup;
    private View _logout;

    void setTritonClient(TritonClient tritonClient) {
        _tritonClient = tritonClient;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_triton_loyalty, container, false);
        ((TextView) root.findViewById(R.id.tritonSiteName)).setText(_tritonClient.getSiteName());
        // These three stay null until onCreateView runs, and the state methods return early while
        // _memberStatus is null.
        _memberStatus = root.findViewById(R.id.tritonMemberStatus);
        _loginSignup = root.findViewById(R.id.tritonLoginSignup);
        _logout = root.findViewById(R.id.tritonLogout);

        root.findViewById(R.id.tritonLoyaltySite).setOnClickListener(v -> _tritonClient.showLoyaltySite());
        _loginSignup.setOnClickListener(v -> _tritonClient.showEmailLogin());
        _logout.setOnClickListener(v -> _tritonClient.logout());

        // Sets the first state shown. For example, a logged-in client gives the status with its
        // display email and only the logout button.
        if (_tritonClient.isLoggedIn()) onUserLoggedIn(_tritonClient.getDisplayEmail());
        else onUserLoggedOut();
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The login screens of this screen open in its own container.
        _tritonClient.startSession(R.id.tritonLoyaltyLoginContainer);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passes this fragment so the client knows which screen's view is gone.
        _tritonClient.onLoyaltyFragmentClosed(this);
    }

    void onUserLoggedIn(String displayName) {
        // Guards against calls before onCreateView has found the views. All three are set in the
        // same step, so checking one of them is enough.
        if (_memberStatus == null) return;
        // displayName fills the format string; onCreateView passes the client's display email.
        _memberStatus.setText(getString(R.string.triton_logged_in_format, displayName));
        _loginSignup.setVisibility(View.GONE);
        _logout.setVisibility(View.VISIBLE);
    }

    void onUserLoggedOut() {
        if (_memberStatus == null) return;
        _memberStatus.setText(R.string.triton_logged_out);
        _loginSignup.setVisibility(View.VISIBLE);
        _logout.setVisibility(View.GONE);
    }
}
