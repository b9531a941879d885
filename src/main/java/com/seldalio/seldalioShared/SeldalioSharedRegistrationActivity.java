/*
 * Runs the end-user registration and login flow. Four fragments (welcome, login, register, verify)
 * are created once and swapped into one frame by index, and the intent extras plus the stored
 * registration decide which one opens first. Requests are sent through JsonReqRespHandler with
 * this activity as the AsyncTaskCompleteListener, and onTaskComplete parses each reply with
 * Register. It then either highlights errors on the screen for the failing phase or stores the
 * user's session. A successful login starts a server sync, and ServerSynched opens the main
 * activity. selectedFrag, currentPass and forgotPwdRequested carry state from sending a request to
 * handling its reply.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Register;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.ArrayList;

public class SeldalioSharedRegistrationActivity extends AppCompatActivity implements AsyncTaskCompleteListener,
        SeldalioSharedApplication.SyncServerListener {

    /**
     * Splash overlay that stays up during an automatic re-login and the server sync after it;
     * hidden whenever a reply does not start a sync.
     */
    RelativeLayout splashView;
    FrameLayout fragHolder;
    /**
     * Indexed 0 welcome, 1 login, 2 register, 3 verify; every setFrag index and cast in this class
     * relies on the order set in setFragments.
     */
    ArrayList<Fragment> fragments;
    JsonReqRespHandler jsonRegistrationReqHandler;

    /**
     * Index of the fragment last shown; onBackPressed uses it to decide between returning to
     * welcome and leaving.
     */
    int selectedFrag = 0;
    /**
     * Last non-empty password sent, copied into the stored user after a successful reply.
     */
    String currentPass = "";
    /**
     * True only while a forgotten-password request is outstanding, so an error reply to it does
     * not switch to the login screen.
     */
    boolean forgotPwdRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.end_user_reg_base);

        LOG.i("BOOKER", "OnCreate Registration activity *****");
        splashView = (RelativeLayout) findViewById(R.id.splashHolder);
        fragHolder = (FrameLayout) findViewById(R.id.endUserFrame);

        fragments = new ArrayList<Fragment>();
        // Must run before any setFrag or fragments.get call below, or the list would be empty.
        setFragments();

        // Its req email and user ID are checked below to decide whether an automatic login is
        // attempted.
        Register register = new Register();

        boolean showVerify = getIntent().getBooleanExtra("SHOW_VERIFY", false);
        boolean showLogin = getIntent().getBooleanExtra("SHOW_LOGIN", false);
        if (showLogin) {

            splashView.setVisibility(View.GONE);
            // Adding only on a fresh start avoids stacking a second copy over the fragment the
            // FragmentManager restores after recreation.
            setFrag(1, savedInstanceState == null);

        } else if (showVerify) {
            splashView.setVisibility(View.GONE);
            SeldalioSharedEndUserVerifyFragment frag = (SeldalioSharedEndUserVerifyFragment) fragments
                    .get(3);
            // The verify fragment is given the Register before it is shown.
            frag.register = register;
            setFrag(3, savedInstanceState == null);

        } else {

            // The welcome screen sits under the splash while the stored registration is checked.
            setFrag(0);

            LOG.i("BOOKER", "OnCreate Registration activity checking email");
            if (register.req.email != null) {
                LOG.i("BOOKER", "OnCreate Registration activity checking email not null");
                // Both a non-empty email and a positive user ID are needed; for example an email
                // with userID 0 counts as unregistered and just hides the splash.
                if (register.req.email.length() > 0 && register.req.userID > 0) {
                    LOG.i("BOOKER", "OnCreate Registration activity user registred earlier");
                    // User registered earlier, log in again
                    setFrag(1);
                    // The splash stays visible here; onTaskComplete hides it unless the reply
                    // starts a server sync.
                    register.req.phase = SeldalioDefs.REG_PHASE_LOGIN;
                    LOG.i("BOOKER", "USER: " + UserInfo.getInstance().getUser().userID);
                    sendRegistrationRequest(register);

                } else {
                    LOG.i("BOOKER", "OnCreate Registration activity user not registred");
                    splashView.setVisibility(View.GONE);
                }
            } else {
                splashView.setVisibility(View.GONE);
                LOG.i("BOOKER", "OnCreate Registration activity user not registred");
            }
        }

    }

    /**
     * Defaults to replace, which swaps out whatever fragment currently fills the frame.
     */
    public void setFrag(int selectedFrag) {
        setFrag(selectedFrag, false);
    }

    public void setFrag(int selectedFrag, boolean add) {
        LOG.i("BOOKER", "SETTING FRAG: " + selectedFrag);
        this.selectedFrag = selectedFrag;
        FragmentManager fm = getSupportFragmentManager();
        if (add) {
            // add places the fragment over any existing content; it is requested only for the
            // first fragment of a fresh activity.
            fm.beginTransaction().add(R.id.endUserFrame, fragments.get(selectedFrag)).commit();
        } else {
            fm.beginTransaction().replace(R.id.endUserFrame, fragments.get(selectedFrag)).commit();
        }
    }

    /**
     * The order of these adds fixes the indices used throughout the activity.
     */
    public void setFragments() {
        fragments.add(Fragment.instantiate(this, SeldalioSharedEndUserWelcomeFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, SeldalioSharedEndUserLoginFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, SeldalioSharedEndUserRegisterFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, SeldalioSharedEndUserVerifyFragment.class.getName()));
    }

    /**
     * Moves the Register to the modify-details phase and hands it to the register fragment before
     * showing that screen.
     */
    public void editDetails(Register register) {
        register.req.phase = SeldalioDefs.REG_PHASE_MODIFY_DETAILS;
        register.UpdateRegisterID();
        SeldalioSharedEndUserRegisterFragment regFrag = (SeldalioSharedEndUserRegisterFragment) fragments
                .get(2);
        regFrag.register = register;
        LOG.i("BOOKER", "EDIT DETAILS1: " + register.req.userID);
        LOG.i("BOOKER", "EDIT DETAILS2: " + regFrag.register.req.userID);
        setFrag(2);
    }

    /**
     * Drops the Register held by the register fragment, such as one set by editDetails.
     */
    public void resetRegister() {
        SeldalioSharedEndUserRegisterFragment regFrag = (SeldalioSharedEndUserRegisterFragment) fragments
                .get(2);
        regFrag.register = null;
    }

    @Override
    public void onBackPressed() {
        // Any screen other than welcome goes back to welcome; only from welcome does back leave
        // the activity.
        if (selectedFrag != 0)
            setFrag(0);
        else
            super.onBackPressed();
    }

    /**
     * Adjusts the request for its phase, remembers the password and sends it through a new handler
     * with a please-wait message; the reply arrives in onTaskComplete.
     */
    public void sendRegistrationRequest(Register reg) {
        LOG.i("BOOKER", "*** sendRegistrationRequest phase =" + reg.req.phase);
        // Reset on every send so a flag left by an earlier forgotten-password request cannot
        // affect this one.
        forgotPwdRequested = false;
        // Login starts without a session, and a forgotten-password request is sent with an empty
        // password.
        if (reg.req.phase == SeldalioDefs.REG_PHASE_LOGIN)
            reg.req.session = "";
        else if (reg.req.phase == SeldalioDefs.REG_PHASE_FORGOTTEN_PWD) {
            reg.req.password = "";
            forgotPwdRequested = true;
        }

        // Password must be non-null here; an empty one, as in the forgotten-password case, leaves
        // the remembered password unchanged.
        if (reg.req.password.length() > 0)
            currentPass = reg.req.password;

        jsonRegistrationReqHandler = new JsonReqRespHandler(this);
        jsonRegistrationReqHandler.sendJSON(this, reg, getString(R.string.please_wait_message));
        reg.req.updatewithCurrent();
    }

    /**
     * Branches on the parsed reply: null means a connection error, then offline, then an error
     * object, and anything else is a RegisterResponse whose registerError and phase choose the
     * screen.
     */
    @Override
    public void onTaskComplete(String response) {
        // Set only when a server sync starts; the splash then stays up until ServerSynched moves
        // on to the main activity.
        boolean serverSynching = false;
        LOG.i("BOOKER", "REGISTRATION RESPONSE RECIEVED");

        Register register = new Register();
        Object obj = register.response(response);

        if (obj == null) {
            Log.i("BOOKER", "REGISTER RESPONSE NULL");
            LOG.i("BOOKER", "SYSTEM OFFLINE");

            SeldalioSharedAlertDialogFragment.instance(0,
                    getString(R.string.error_in_connection), null,
                    SeldalioSharedAlertDialogFragment.BUTTON_OK, 0).show(getSupportFragmentManager(), null);
        } else if (register.isOfflineObj(obj)) {
            LOG.i("BOOKER", "SYSTEM OFFLINE");
            SeldalioSharedAlertDialogFragment.instance(0,
                    getString(R.string.system_offline), null,
                    SeldalioSharedAlertDialogFragment.BUTTON_OK, 0).show(getSupportFragmentManager(), null);
        } else if (register.isErrorObj(obj)) {
            // On a forgotten-password request the current screen stays and no toast appears; the
            // flag is cleared in both cases.
            if (!forgotPwdRequested) {
                setFrag(1);
                Toast.makeText(this, R.string.error_in_connection, Toast.LENGTH_LONG).show();
            }

            forgotPwdRequested = false;

        } else {
            if (register.isErrorObj(obj) == false) {
                // The cast assumes every other parsed object is a RegisterResponse.
                register.resp = (Register.RegisterResponse) obj;

                // Any code above REG_ERROR_REGISTRATION_OK is a failure, so this test relies on
                // the success code being the lowest.
                if (register.resp.registerError > SeldalioDefs.REG_ERROR_REGISTRATION_OK) {
                    LOG.i("BOOKER", "SESSION ERROR");
                    // An error whose phase matches none of the cases below leaves the current
                    // screen as it is, as does the default.
                    switch (register.resp.registerError) {
                        case SeldalioDefs.REG_ERROR_FAILED_CODE_INCORRECT:
                        case SeldalioDefs.REG_ERROR_FAILED_REG_COUNT_EXCEEDED:
                        case SeldalioDefs.REG_ERROR_FAILED_TOO_MANY_VERIFICATION:
                            // Errors shown on the verification screen
                            if (register.resp.phase == SeldalioDefs.REG_PHASE_RE_REGISTRATION
                                    || register.resp.phase == SeldalioDefs.REG_PHASE_VER_CODE_RECEIVED) {
                                SeldalioSharedEndUserVerifyFragment verifyFrag = (SeldalioSharedEndUserVerifyFragment) fragments
                                        .get(3);
                                // Here the errors are highlighted before the verify screen is
                                // switched in.
                                verifyFrag.highlightErrors(register.resp.registerError, register.resp.lockedMins);
                                setFrag(3);
                            }
                            break;

                        case SeldalioDefs.REG_ERROR_FAILED_PHONE_EXISTS:
                        case SeldalioDefs.REG_ERROR_FAILED_EMAIL_EXISTS:
                        case SeldalioDefs.REG_ERROR_FAILED_PHONE_NUM_NOT_VALID:
                        case SeldalioDefs.REG_ERROR_FAILED_EMAIL_ADD_NOT_VALID:
                            if (register.resp.phase == SeldalioDefs.REG_PHASE_NEW_REGISTRATION
                                    || register.resp.phase == SeldalioDefs.REG_PHASE_MODIFY_DETAILS) {
                                // show the registration screen, highlight the
                                // errors
                                setFrag(2);
                                SeldalioSharedEndUserRegisterFragment regFrag = (SeldalioSharedEndUserRegisterFragment) fragments
                                        .get(2);
                                regFrag.highlightErrors(register.resp.registerError, register.resp.lockedMins);
                            }
                            break;

                        // Blacklisting appears on the register screen when editing details and on
                        // the login screen when logging in; other phases show nothing.
                        case SeldalioDefs.REG_ERROR_FAILED_USER_HAS_BEEN_BLACKLISTED:
                            if (register.resp.phase == SeldalioDefs.REG_PHASE_MODIFY_DETAILS) {
                                setFrag(2);
                                SeldalioSharedEndUserRegisterFragment regFrag = (SeldalioSharedEndUserRegisterFragment) fragments
                                        .get(2);
                                regFrag.highlightErrors(register.resp.registerError, register.resp.lockedMins);
                            } else if (register.resp.phase == SeldalioDefs.REG_PHASE_LOGIN) {
                                setFrag(1);
                                SeldalioSharedEndUserLoginFragment loginFrag = (SeldalioSharedEndUserLoginFragment) fragments
                                        .get(1);
                                loginFrag.highlightErrors(register.resp.registerError, register.resp.lockedMins);
                            }
                            break;

                        // These account errors go to the screen of the phase that failed: login,
                        // register for detail edits, login for a forgotten password, or verify for
                        // re-registration and code entry.
                        case SeldalioDefs.REG_ERROR_FAILED_USER_IS_UNKNOWN:
                        case SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED_PWD_TRIES_EXCEEDED:
                        case SeldalioDefs.REG_ERROR_FAILED_USER_LOGIN_SESSION_FAILED:
                        case SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED:
                            if (register.resp.phase == SeldalioDefs.REG_PHASE_LOGIN) {
                                setFrag(1);
                                SeldalioSharedEndUserLoginFragment loginFrag = (SeldalioSharedEndUserLoginFragment) fragments
                                        .get(1);
                                loginFrag.highlightErrors(register.resp.registerError, register.resp.lockedMins);

                            } else if (register.resp.phase == SeldalioDefs.REG_PHASE_MODIFY_DETAILS) {
                                setFrag(2);
                                SeldalioSharedEndUserRegisterFragment regFrag = (SeldalioSharedEndUserRegisterFragment) fragments
                                        .get(2);
                                regFrag.highlightErrors(register.resp.registerError, register.resp.lockedMins);

                            } else if (register.resp.phase == SeldalioDefs.REG_PHASE_FORGOTTEN_PWD) {
                                // show the login screen, highlight the
                                // errors
                                setFrag(1);
                                // An unknown user on a forgotten-password request also gets a
                                // toast at the top of the screen.
                                if (register.resp.registerError == SeldalioDefs.REG_ERROR_FAILED_USER_IS_UNKNOWN) {
                                    Toast tst = Toast.makeText(this, R.string.unknown_user, Toast.LENGTH_LONG);
                                    tst.setGravity(Gravity.TOP, 0, 0);
                                    tst.show();
                                }

                                SeldalioSharedEndUserLoginFragment loginFrag = (SeldalioSharedEndUserLoginFragment) fragments
                                        .get(1);
                                loginFrag.highlightErrors(register.resp.registerError, register.resp.lockedMins);

                            } else if (register.resp.phase == SeldalioDefs.REG_PHASE_RE_REGISTRATION
                                    || register.resp.phase == SeldalioDefs.REG_PHASE_VER_CODE_RECEIVED) {
                                setFrag(3);
                                SeldalioSharedEndUserVerifyFragment verifyFrag = (SeldalioSharedEndUserVerifyFragment) fragments
                                        .get(3);
                                verifyFrag.highlightErrors(register.resp.registerError, register.resp.lockedMins);
                            }

                            break;

                        default:
                            break;
                    }
                } else {
                    // Registration complete
                    if (register.resp.userStatus == SeldalioDefs.REG_USER_STATUS_REGISTERED) {
                        // Saved jobs are cleared first if the reply is for a different user than
                        // the one stored.
                        compareUsers(register);
                        register.resp.updatewithCurrent();
                        // The remembered password is stored with the user and saved by update.
                        UserInfo.getInstance().getUser().password = currentPass;
                        UserInfo.getInstance().update();
                        SeldalioSharedEndUserVerifyFragment verifyFrag = (SeldalioSharedEndUserVerifyFragment) fragments
                                .get(3);
                        verifyFrag.register = register;
                        // A newly registered user still has to enter the verification code on the
                        // verify screen.
                        setFrag(3);

                    } else if ((register.resp.phase == SeldalioDefs.REG_PHASE_LOGIN
                            || register.resp.phase == SeldalioDefs.REG_PHASE_VER_CODE_RECEIVED
                            || register.resp.phase == SeldalioDefs.REG_PHASE_AUTHENTICATE
                            || register.resp.phase == SeldalioDefs.REG_PHASE_NEW_REGISTRATION)
                            && register.resp.registerError == SeldalioDefs.REG_ERROR_REGISTRATION_OK
                            && register.resp.userStatus == SeldalioDefs.REG_USER_STATUS_ACTIVE) {
                        // We've successfully logged in, or have
                        // completed the 2nd verification and logged in
                        compareUsers(register);

                        UserInfo.getInstance().getUser().password = currentPass;
                        register.resp.updatewithCurrent();
                        LOG.i("BOOKER", "SESSION received");

                        // Only login and verification-code completion are tracked; authenticate
                        // and new-registration successes send no event.
                        if (register.resp.phase == SeldalioDefs.REG_PHASE_LOGIN) {
                            Analytics.trackEvent(getString(R.string.aca_user_login));
                        }

                        if (register.resp.phase == SeldalioDefs.REG_PHASE_VER_CODE_RECEIVED) {
                            Analytics.trackEvent(getString(R.string.aca_reg_wf_complete));
                        }

                        // SyncServer reports back through ServerSynched, which opens the main
                        // activity while the splash is still up.
                        serverSynching = true;
                        SeldalioSharedApplication.getInstance().SyncServer(this, true);
                    } else if (register.resp.phase == SeldalioDefs.REG_PHASE_FORGOTTEN_PWD
                            && register.resp.registerError == SeldalioDefs.REG_ERROR_REGISTRATION_OK) {
                        // A successful forgotten-password request clears and saves the stored
                        // session and password, then shows the email address from the reply.
                        User user = UserInfo.getInstance().getUser();
                        user.session = "";
                        user.password = "";
                        UserInfo.getInstance().update();

                        SeldalioSharedAlertDialogFragment.instance(0,
                                getString(R.string.email_has_been_sent_to, register.resp.email), null,
                                SeldalioSharedAlertDialogFragment.BUTTON_OK, 0).show(getSupportFragmentManager(), null);
                    }
                }
            }
        }

        // Every path that does not start a sync hides the splash, including error and offline
        // replies.
        if (!serverSynching) {
            splashView.setVisibility(View.GONE);
        }

    }

    /**
     * Compares the reply's user ID with the stored one; on a mismatch all saved job bookings are
     * deleted.
     */
    public void compareUsers(Register register) {
        if (register.resp.userID != UserInfo.getInstance().getUser().userID) {
            // Different user..clear all jobs
            JobBookings.getInstance().deleteAll();
        }
    }

    public void goToMain() {
        LOG.i("BOOKER", "*** gotoMain from RegistratonActivity");
        Intent i = new Intent(this, SeldalioSharedActivity.class);
        // NEW_TASK with CLEAR_TASK removes this activity from the task, so back from the main
        // screen cannot return here.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("FROM_SPLASH_SCREEN", true);
        startActivity(i);
    }

    @Override
    public void ServerSynched(boolean serverSynched) {
        goToMain();
    }

}
