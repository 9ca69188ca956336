package com.calsabex.android.views.fragments;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.calsabex.android.R;
import com.calsabex.android.controllers.FeedbackFragmentController;
import com.calsabex.android.utils.ConstantProvider;
import com.calsabex.android.views.fragments.generics.TapaDrawerFragment;

/**
 * This class implements the main part of the feedback feature.
 * If an user have encountered issue when he using the app, he can send
 * a feedback to the server.
 */
public class FeedbackFragment extends TapaDrawerFragment {

    private ActionProcessButton mSendButton;
    private EditText mFeedbackContentView;
    private FeedbackFragmentController mController;
    private String mFeedbackContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the controller created below keeps calling
        // back into this same instance after rotation.
        setRetainInstance(true);

        // get a reference to the controller
        mController = new FeedbackFragmentController(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setUpActionBar(getResources().getColor(ConstantProvider.ScreensColors.FEEDBACK.color),
                getResources().getString(R.string.drawer_feedback));

        // inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);

        // get references to the view items.
        mSendButton = (ActionProcessButton) rootView.findViewById(R.id.feedback_button);
        mFeedbackContentView = (EditText) rootView.findViewById(R.id.feedback_content);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSendFeedback();
            }
        });
        return rootView;
    }

    /**
     * This method is called when something went wrong on the server side.
     */
    public void loadUnexpectedError() {
        // Called from the controller; the button is reset first so the user can try again.
        initSendButtonProgress();
        Toast toast = Toast.makeText(getActivity(), getString(R.string.error_network),
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * This method is called when the feedback was successfully send to the server.
     */
    public void loadSuccess() {
        // Text is cleared only on success, so after an error the user keeps what was typed.
        mFeedbackContentView.setText("");
        initSendButtonProgress();
        Toast toast = Toast.makeText(getActivity(), getString(R.string.success_feedback_send),
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * Method called when the user click on the submit button.
     * This method try to submit feedback to the server.
     * Before trying to send the feedback, it ensure that the user actually typed
     * something in the edit text. If he didn't type anything, an error will be displayed.
     */
    private void attemptSendFeedback() {
        // ENDLESS mode with progress 1 shows an indeterminate spinner; every outcome, including
        // the empty-field check, resets it to 0.
        mSendButton.setMode(ActionProcessButton.Mode.ENDLESS);
        mSendButton.setProgress(1);

        // Reset errors.
        mFeedbackContentView.setError(null);

        // Store values at the time of the submit attempt.
        mFeedbackContent = mFeedbackContentView.getText().toString();

        // Whitespace-only input counts as empty, but the untrimmed text is what gets sent.
        if (TextUtils.isEmpty(mFeedbackContent.trim())) {
            // There was an error; don't send feedback.
            mFeedbackContentView.setError(getString(R.string.error_field_required));
            mFeedbackContentView.requestFocus();
            initSendButtonProgress();
        } else {
            // Feedback content is present.
            mController.performSendFeedback(mFeedbackContent);
        }
    }

    /**
     * Method used to reset Submit button with the proper data.
     */
    private void initSendButtonProgress() {
        mSendButton.setProgress(0);
    }

    /**
     * Feedback uses no location; the empty override only satisfies the base class.
     */
    @Override
    public void setUserLocation(Location userLocation) {
    }

}
