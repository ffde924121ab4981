/*
 * Lets a Facebook user post a photo or video message, with editable text, to their own account.
 * Until a session is open the screen shows a login button; after that it shows the preview and a
 * send item, and updateUI switches between the two views. handlePost needs publish_actions. When
 * that permission is missing, handlePost sets a pending flag and requests it, and the session
 * callback calls handlePost again once the token is updated. A response containing an id finishes
 * the activity; anything else goes to handleError, which maps the error to a dialog. The pending
 * flag survives recreation through the saved state.
 */
package com.dalmenix.app.social.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.widget.LoginButton;
import com.dalmenix.app.R;
import com.dalmenix.app.data.entity.MessageInfo;
import com.dalmenix.app.data.entity.PhotoMessageInfo;
import com.dalmenix.app.data.entity.VideoMessageInfo;
import com.dalmenix.app.social.ShareUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class FacebookShareActivity extends Activity {
    private static final String TAG = FacebookShareActivity.class.getSimpleName();
    /**
     * Key for the MessageInfo extra; showActivity writes it and onCreate reads it back, so the
     * screen has to be started through showActivity.
     */
    private static final String EXTRA_KEY_MESSAGE = FacebookShareActivity.class.getName() + ".extra.message";
    private static final String SAVE_STATE_KEY_HAS_PENDING_POST_ACTION = "hasPendingPostAction";

    private static final String REQUIRED_PERMISSION = "publish_actions";
    /**
     * Request code sent with the permission request; the result arrives in onActivityResult and is
     * forwarded to the helper.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 401;

    @InjectView(R.id.login_button)
    LoginButton mLoginButton;

    @InjectView(R.id.post)
    LinearLayout mPostView;

    @InjectView(R.id.image)
    ImageView mImage;

    @InjectView(R.id.text)
    EditText mTextEdit;

    private UiLifecycleHelper mFacebookUiHelper;
    private MessageInfo mMessageInfo;

    /**
     * True while a post waits for a permission grant. It is set by handlePost or by the permission
     * error button, and consumed by the session callback.
     */
    private boolean mHasPendingPostAction;
    private ProgressDialog mPostProgressDialog;

    public static void showActivity(@NonNull final Activity activity, @NonNull final MessageInfo messageInfo) {
        final Intent intent = new Intent(activity, FacebookShareActivity.class);
        intent.putExtra(EXTRA_KEY_MESSAGE, messageInfo);
        activity.startActivity(intent);
    }

    /**
     * Called by the lifecycle helper on each session change. OPENED_TOKEN_UPDATED follows a
     * permission request: a pending post is retried when the permission is now present, and
     * dropped when the user refused it. A failed login shows a dialog, and a cancelled login is
     * reported as a connection problem. updateUI runs in every case, even with a null session.
     */
    private Session.StatusCallback mSessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (session != null) {
                if (state == SessionState.OPENED_TOKEN_UPDATED) {
                    if (mHasPendingPostAction) {
                        if (hasRequiredPermissions(session)) {
                            handlePost();
                        } else {
                            mHasPendingPostAction = false;
                        }
                    }
                } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
                    Log.e(TAG, "facebook login error", exception);
                    final String dialogBody;
                    if (exception instanceof FacebookOperationCanceledException) {
                        dialogBody = getString(R.string.NO_INTERNET_CONNECTION_ERROR);
                    } else if (exception.getMessage() != null) {
                        dialogBody = exception.getMessage();
                    } else {
                        dialogBody = getString(R.string.facebook_error_dialog_default_text);
                    }
                    showErrorMessage(dialogBody, null);
                }
            }
            updateUI();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_facebook_share);
        ButterKnife.inject(this);

        // The message comes only from the extra set by showActivity. Its thumbnail file feeds the
        // preview, and its main file is what gets posted.
        mMessageInfo = (MessageInfo) getIntent().getSerializableExtra(EXTRA_KEY_MESSAGE);
        // The box starts with the same randomized share text used for the other apps. Whatever it
        // holds at send time becomes the post's message or description.
        mTextEdit.setText(ShareUtils.getShareText(this, "http://app.example/app"));
        Picasso.with(this).load(Uri.fromFile(new File(mMessageInfo.getThumbFilePath()))).into(mImage);

        // Restored before the helper and its callback are created below, so no callback can run
        // before the flag is set.
        if (savedInstanceState != null) {
            mHasPendingPostAction = savedInstanceState.getBoolean(SAVE_STATE_KEY_HAS_PENDING_POST_ACTION, false);
        }

        // Login asks for publish_actions directly, so a user who grants it at login can post
        // without the later permission request.
        mLoginButton.setPublishPermissions(REQUIRED_PERMISSION);
        mFacebookUiHelper = new UiLifecycleHelper(this, mSessionCallback);
        // The helper tracks the Facebook session for this activity, and each lifecycle method
        // below forwards to it so that session state follows the activity.
        mFacebookUiHelper.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFacebookUiHelper.onResume();
        updateUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Delivers login and permission results, including request code 401, to the helper, which
        // then fires the session callback.
        mFacebookUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);

        mFacebookUiHelper.onSaveInstanceState(outState);
        // Saved so that a post still waiting for a permission grant is retried if the activity is
        // recreated in the meantime.
        outState.putBoolean(SAVE_STATE_KEY_HAS_PENDING_POST_ACTION, mHasPendingPostAction);
    }

    @Override
    public void onPause() {
        super.onPause();
        mFacebookUiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mFacebookUiHelper.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            case R.id.send:
                handlePost();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // The send item exists only while a session is open; updateUI calls invalidateOptionsMenu
        // so this method runs again after each change.
        if (isUserAuthorized()) {
            inflater.inflate(R.menu.facebook_share_activity_menu, menu);
        }
        return true;
    }

    private void updateUI() {
        boolean isUserLoggedIn = isUserAuthorized();
        mLoginButton.setVisibility(isUserLoggedIn ? View.GONE : View.VISIBLE);
        mPostView.setVisibility(isUserLoggedIn ? View.VISIBLE : View.GONE);
        invalidateOptionsMenu();
    }

    private boolean isUserAuthorized() {
        final Session session = Session.getActiveSession();
        return session != null && session.isOpened();
    }

    /**
     * A null permission list counts as a missing permission.
     */
    private boolean hasRequiredPermissions(Session session) {
        final List<String> permissions = session.getPermissions();
        return permissions != null && permissions.contains(REQUIRED_PERMISSION);
    }

    private void requestPermissions(Session session) {
        if (session != null) {
            // Asks only for publish_actions with request code 401; the result reaches the session
            // callback as a token update.
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, REQUIRED_PERMISSION).setRequestCode(REQUEST_CODE_ASK_PERMISSIONS);
            session.requestNewPublishPermissions(newPermissionsRequest);
        }
    }

    private void handlePost() {
        // Cleared first so that only the missing-permission branch sets it again; with no open
        // session, the method then does nothing.
        mHasPendingPostAction = false;

        final Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            if (!hasRequiredPermissions(session)) {
                mHasPendingPostAction = true;
                requestPermissions(session);
            } else {
                final String connection;
                final Bundle params;

                // Photos go to me/photos with a "message" field and the file under "picture".
                // Videos go to me/videos with a "description" field and the file under its own
                // name, e.g. "clip.mp4". Any other message type throws.
                if (mMessageInfo instanceof PhotoMessageInfo) {
                    connection = "me/photos";
                    params = new Bundle();
                    params.putString("message", mTextEdit.getText().toString());

                    try {
                        ParcelFileDescriptor photoFd = ParcelFileDescriptor.open(new File(mMessageInfo.getMainFilePath()), ParcelFileDescriptor.MODE_READ_ONLY);
                        params.putParcelable("picture", photoFd);
                    } catch (FileNotFoundException e) {
                        // A missing main file stops the post with a dialog before the progress
                        // dialog or request is created.
                        showErrorMessage(getString(R.string.facebook_error_cant_create_file_descriptor), null);
                        return;
                    }
                } else if (mMessageInfo instanceof VideoMessageInfo) {
                    connection = "me/videos";
                    params = new Bundle();
                    params.putString("description", mTextEdit.getText().toString());

                    try {
                        final File file = new File(mMessageInfo.getMainFilePath());
                        final ParcelFileDescriptor videoFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                        params.putParcelable(file.getName(), videoFd);
                    } catch (final FileNotFoundException ex) {
                        showErrorMessage(getString(R.string.facebook_error_cant_create_file_descriptor), null);
                        return;
                    }
                } else {
                    throw new RuntimeException("Unsupported message type " + mMessageInfo.getClass());
                }

                // Indeterminate and not cancelable, so the user waits until onPostActionResponse
                // dismisses it.
                mPostProgressDialog = ProgressDialog.show(
                        this,
                        "",
                        getResources().getString(R.string.PLEASE_WAIT),
                        true,
                        false);

                Request request = new Request(
                        session,
                        connection,
                        params,
                        HttpMethod.POST,
                        new Request.Callback() {
                            @Override
                            public void onCompleted(Response response) {
                                onPostActionResponse(response);
                            }
                        });
                // Runs asynchronously; the callback hands the response to onPostActionResponse.
                request.executeAsync();
            }
        }
    }

    private static final boolean DEBUG = false;

    /**
     * Turns a failed post into a dialog whose OK button may carry a follow-up action. A null error
     * gets the default text. Retry errors send the user to the mobile Facebook site. Reopen errors
     * close the session and clear its token, and the session callback then brings back the login
     * button. Permission errors set the pending flag again and request the permission, so the post
     * is retried after a grant. Server and throttling errors share one message.
     */
    private void handleError(FacebookRequestError error) {
        final String dialogBody;
        DialogInterface.OnClickListener listener = null;

        if (error == null) {
            dialogBody = getString(R.string.facebook_error_dialog_default_text);
        } else {
            switch (error.getCategory()) {
                case AUTHENTICATION_RETRY:
                    // The extra text is the error's user-action message only when shouldNotifyUser
                    // is false; otherwise it is empty.
                    dialogBody = getString(R.string.facebook_error_authentication_retry,
                            error.shouldNotifyUser() ? "" : getString(error.getUserActionMessageId()));

                    listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://m.facebook.com"));
                            startActivity(intent);
                        }
                    };
                    break;

                case AUTHENTICATION_REOPEN_SESSION:
                    dialogBody = getString(R.string.facebook_error_authentication_reopen);

                    listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Session session = Session.getActiveSession();
                            if (session != null && !session.isClosed()) {
                                session.closeAndClearTokenInformation();
                            }
                        }
                    };
                    break;

                case PERMISSION:
                    dialogBody = getString(R.string.facebook_error_permission);

                    listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mHasPendingPostAction = true;
                            requestPermissions(Session.getActiveSession());
                        }
                    };
                    break;

                case SERVER:
                case THROTTLING:
                    dialogBody = getString(R.string.facebook_error_server);
                    break;

                case CLIENT:
                    // Two known client messages are read as a lost connection; any other client
                    // error falls through to the default branch.
                    if (error.getErrorMessage().contains("could not construct request body") || error.getErrorMessage().contains("Connection timed out")) {
                        dialogBody = getString(R.string.NO_INTERNET_CONNECTION_ERROR);
                        break;
                    }

                default:
                    final String errorMessage = error.getErrorMessage();
                    final  FacebookException exception = error.getException();

                    // Unknown errors are reported to Crashlytics, with the SDK exception as the
                    // cause, before the message is shown.
                    Crashlytics.logException(new Throwable(errorMessage, exception));

                    dialogBody = getString(R.string.facebook_error_unknown, error.getErrorMessage());
                    break;
            }

        }
        showErrorMessage(dialogBody, listener);
    }

    private void showErrorMessage(final String dialogBody, final DialogInterface.OnClickListener listener) {
        // A null listener gives an OK button that only closes the dialog.
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.OK, listener)
                .setMessage(dialogBody)
                .show();
    }

    private void onPostActionResponse(Response response) {
        // A response that arrives after the activity has started finishing is ignored.
        if (isFinishing()) {
            return;
        }
        if (mPostProgressDialog != null) {
            mPostProgressDialog.dismiss();
            mPostProgressDialog = null;
        }

        // Success means the response maps to a PostResponse with an id. Anything else, including a
        // body with no id, goes to handleError with the response's error, which may be null.
        PostResponse postResponse = response.getGraphObjectAs(PostResponse.class);
        if (postResponse != null && postResponse.getId() != null) {
            Toast.makeText(this, getString(R.string.MESSAGE_SENT, getString(R.string.SHARE_NAME_FACEBOOK)), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            handleError(response.getError());
        }
    }

    /**
     * Typed view of the Graph response used by getGraphObjectAs; getId reads the id of the created
     * post.
     */
    private interface PostResponse extends GraphObject {
        String getId();
    }
}
