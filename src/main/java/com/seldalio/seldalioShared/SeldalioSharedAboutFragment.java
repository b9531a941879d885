/*
 * About screen that fills its buttons from string resources and application settings and hides any
 * button whose value is empty. One onClick opens email, phone, browser or social links according
 * to the view id. The phone call is gated by the CALL_PHONE runtime permission through
 * EasyPermissions: callSeldalio requests the permission when it is missing. The
 * AfterPermissionGranted annotation runs callSeldalio again once onRequestPermissionsResult
 * forwards a grant.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.seldalio.utils.LOG;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedAboutFragment extends Fragment implements View.OnClickListener,
        EasyPermissions.PermissionCallbacks {
    TextView tvVersion;
    Button buttonEmail;
    Button buttonPhone;
    Button buttonWebsite;
    Button buttonSeldalio;

    Button    buttonTandC;
    Button    buttonPrivacyPolicy;

    /**
     * Set in onCreateView before any click can arrive; onClick and callSeldalio read them.
     */
    String emailId;
    String phoneNum;
    String websiteId;
    String seldalioSiteId;
    /**
     * Request code that ties the permission result back to callSeldalio through the annotation.
     */
    private static final int RC_CALL_PHONE_FOR_ABOUT = 1001;

    @Override
    public void onClick(View view) {
        // Dispatches on view id; the Facebook and Twitter buttons delegate to the application
        // object.
        int id = view.getId();

        if (id == R.id.buttonAboutSeldalio) {
            startWebsite(seldalioSiteId);
        } else if (id == R.id.buttonAboutEmail) {
            // ACTION_SEND with text/plain and the address in EXTRA_EMAIL, so the chooser lists the
            // apps that handle it, with the company name as the subject.
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId});
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.company_name));
            startActivity(Intent.createChooser(email, ""));
        } else if (id == R.id.buttonAboutPhone) {
            callSeldalio();
        } else if (id == R.id.buttonAboutWebsite) {
            startWebsite(websiteId);
        } else if (id == R.id.buttonAboutTandC) {
            // The terms and privacy links are read again at click time rather than cached from
            // onCreateView.
            startWebsite(SeldalioSharedApplication.getInstance().termsAndConditionsLink());
        } else if (id == R.id.buttonAboutPrivacyPolicy) {
            startWebsite(SeldalioSharedApplication.getInstance().privacyPolicyLink());
        } else if (id == R.id.imageButtonAboutFB) {
            SeldalioSharedApplication.getInstance().openFaceBook();
        } else if (id == R.id.imageButtonAboutTW) {
            SeldalioSharedApplication.getInstance().openTwitter();
        }
    }

    /**
     * EasyPermissions calls this method again after RC_CALL_PHONE_FOR_ABOUT is granted, so the
     * call goes ahead without a second tap.
     */
    @AfterPermissionGranted(RC_CALL_PHONE_FOR_ABOUT)
    private void callSeldalio() {

        String[] perms = {Manifest.permission.CALL_PHONE};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {

            // The call intent is fired only when the device reports SIP/VoIP or telephony;
            // otherwise the tap does nothing.
            if (getActivity().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_SIP_VOIP) ||
                    getActivity().getPackageManager()
                            .hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                try {
                    // Spaces and dashes are stripped before the tel: URI is built, for example "+1
                    // 555-0100" becomes "+15550100". phoneNum itself is overwritten.
                    phoneNum = phoneNum.replaceAll(" ", "").replaceAll("-", "").trim();
                    Intent intent1 = new Intent(Intent.ACTION_CALL);
                    intent1.setData(Uri.parse("tel:" + phoneNum));
                    startActivity(intent1);
                } catch (Exception e) {
                    LOG.i("BOOKER", "Call phone failed" + e.getMessage());
                }

            }

        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_call),
                    RC_CALL_PHONE_FOR_ABOUT, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the result so EasyPermissions can dispatch to onPermissionsGranted or
        // onPermissionsDenied and to the annotated callSeldalio.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        LOG.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // Only a permanent denial sends the user to the app settings dialog; an ordinary
            // denial is just logged.
            new AppSettingsDialog.Builder(this).build().show();
        }
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Nothing more is needed here, because the annotated method handles the grant.
        LOG.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.about, container, false);
        // The label is a leading space, the localized version word and the application's version
        // name.
        String version = " " + getString(R.string.version) + SeldalioSharedApplication.getInstance().versionName();
        tvVersion = view.findViewById(R.id.textViewVersion);
        tvVersion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    // A long press shows a fixed build string; returning false leaves the long
                    // click unconsumed.
                    Toast.makeText(getActivity(), "24.0 17-10-2017 (Release Build 3.2)", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
                return false;
            }
        });

        tvVersion.setText(version);

        emailId = getString(R.string.email_id);

        websiteId = getString(R.string.website_id);
        seldalioSiteId = getString(R.string.seldalio_website);

        buttonPhone = view.findViewById(R.id.buttonAboutPhone);
        // A null transformation shows the text exactly as set, without the button style's text
        // transformation.
        buttonPhone.setTransformationMethod(null);
        buttonPhone.setOnClickListener(this);
        // Must run after buttonPhone is assigned, since it sets that button's text or hides it.
        setCustomerPhone();

        buttonEmail = view.findViewById(R.id.buttonAboutEmail);
        buttonEmail.setTransformationMethod(null);
        buttonEmail.setOnClickListener(this);
        if (emailId != null && emailId.length() > 0) {
            String email = getString(R.string.email) + ": " + emailId;
            buttonEmail.setText(email);
        } else
            buttonEmail.setVisibility(View.GONE);


        buttonWebsite = view.findViewById(R.id.buttonAboutWebsite);
        buttonWebsite.setTransformationMethod(null);
        buttonWebsite.setOnClickListener(this);
        if (websiteId != null && websiteId.length() > 0) {
            String website = websiteId;
            if (websiteId.startsWith("http://"))
                website = websiteId.replace("http://", "");
            else if (websiteId.startsWith("https://"))
                website = websiteId.replace("https://", "");
            buttonWebsite.setText(website);
        } else
            buttonWebsite.setVisibility(View.GONE);

        buttonSeldalio = view.findViewById(R.id.buttonAboutSeldalio);
        buttonSeldalio.setTransformationMethod(null);
        buttonSeldalio.setOnClickListener(this);
        if (seldalioSiteId != null && seldalioSiteId.length() > 0) {
            String site = seldalioSiteId;

            if (seldalioSiteId.startsWith("http://"))
                site = seldalioSiteId.replace("http://", "");
            else if (seldalioSiteId.startsWith("https://"))
                site = seldalioSiteId.replace("https://", "");

            // The button shows two lines: the powered-by label, then the site without its scheme.
            String poweredBy = getString(R.string.powered_by);
            poweredBy += "\n";
            poweredBy += site;

            buttonSeldalio.setText(poweredBy);
        } else {
            buttonSeldalio.setVisibility(View.GONE);
        }
        String  url = SeldalioSharedApplication.getInstance().termsAndConditionsLink();
        buttonTandC = view.findViewById(R.id.buttonAboutTandC);
        buttonTandC.setTransformationMethod(null);
        // Whitespace-only links count as empty, and the click listener is attached only when the
        // button is shown.
        if (url != null && url.trim().length() > 0) {
            buttonTandC.setVisibility(View.VISIBLE);
            buttonTandC.setOnClickListener(this);
        }
        else {
            buttonTandC.setVisibility(View.GONE);
        }
        url = SeldalioSharedApplication.getInstance().privacyPolicyLink();
        buttonPrivacyPolicy =  (Button) view.findViewById(R.id.buttonAboutPrivacyPolicy);
        buttonPrivacyPolicy.setTransformationMethod(null);
        if (url != null && url.trim().length() > 0) {
            buttonPrivacyPolicy.setVisibility(View.VISIBLE);
            buttonPrivacyPolicy.setOnClickListener(this);
        }
        else {
           buttonPrivacyPolicy.setVisibility(View.GONE);
        }

        linAboutSocialNet = view.findViewById(R.id.linAboutSocialNet);
        // One animation instance is shared by both social buttons and started only on those that
        // are visible.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.growfrommiddle);

        ibFaceBook = view.findViewById(R.id.imageButtonAboutFB);
        ibFaceBook.setOnClickListener(this);
        ibTwitter = view.findViewById(R.id.imageButtonAboutTW);
        ibTwitter.setOnClickListener(this);
        // Visibility must be set before the checks below, which animate only visible buttons.
        showHideFBTW();

        if (ibFaceBook.getVisibility() == View.VISIBLE) {
            ibFaceBook.startAnimation(animation);
        }

        if (ibTwitter.getVisibility() == View.VISIBLE) {
            ibTwitter.startAnimation(animation);
        }

        return view;
    }

    /**
     * Prefers the application's customer number and falls back to the phone_num resource. It hides
     * the button when both are empty, and swallows any exception.
     */
    public void setCustomerPhone() {
        try {
            phoneNum = SeldalioSharedApplication.getInstance().customerPhoneNumber();
            if (phoneNum != null && phoneNum.length() > 0) {
                String text = getString(R.string.phone) + ": " + phoneNum;
                buttonPhone.setText(text);
            } else
            {
                phoneNum = getString(R.string.phone_num);
                if (phoneNum != null && phoneNum.length() > 0) {
                    String text = getString(R.string.phone) + ": " + phoneNum;
                    buttonPhone.setText(text);
                } else {
                    buttonPhone.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e) {}
    }
    private void startWebsite(String url) {
        try {
            // make sure the url begins with a scheme
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            startActivity(intent);

        } catch (Exception e) {

        }
    }

    ImageButton ibFaceBook;
    ImageButton ibTwitter;

    LinearLayout linAboutSocialNet;

    /**
     * Each social button is shown only when the application returns a non-empty link for it.
     */
    private void showHideFBTW(){
        String link = SeldalioSharedApplication.getInstance().getFaceBookLink();
        ibFaceBook.setVisibility( (link != null && link.length() > 0) ? View.VISIBLE: View.GONE);
        link = SeldalioSharedApplication.getInstance().getTwitterLink();
        ibTwitter.setVisibility( (link != null && link.length() > 0) ? View.VISIBLE: View.GONE);
    }
}
