/*
 * Settings screen on top of the library settings activity: each checkbox is loaded from the
 * default shared preferences and writes its key back with commit() as soon as it changes. The
 * popup checkbox also turns the manifest-declared BackgroundSMSReceiver on or off and controls the
 * wake-up checkbox. The default-SMS and MMS sections are built by initDefaultSmsAppCheckBox, once
 * in onCreate and again when the system's change-default screen returns. onResume and onPause call
 * disable and enable on SMSInstantMessagePopupActivity, so the two calls bracket the time this
 * screen is in front.
 */
package de.melvovel.mobile.android.sms.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.sydevia.mobile.android.smslib.app.SettingsLibActivity;
import de.sydevia.mobile.android.smslib.fragments.SimpleCustomViewDialogFragment;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;
import de.sydevia.mobile.android.smslib.util.Utils;
import de.melvovel.mobile.android.sms.R;
import de.melvovel.mobile.android.sms.activities.wizards.LoginWizardVerification;
import de.melvovel.mobile.android.sms.activities.wizards.StartWizards;
import de.melvovel.mobile.android.sms.services.BackgroundSMSReceiver;

public class Settings extends SettingsLibActivity {

    /**
     * Request code for the change-default intent; onActivityResult matches on it to rebuild the
     * default-SMS section, and passes any other code to the superclass.
     */
    protected static final int CHANGE_DEFAULT_RESULT = 1;

    private static final String TAG = Settings.class.getSimpleName();

    private RelativeLayout mmsSettingsContent;
    private TextView mmsSettingsHeader;

    private RelativeLayout defaultSmsAppContent;
    private TextView defaultSmsAppHeader;

    /**
     * Both are set once in onCreate; the two popup listeners share this editor, while the MMS
     * listeners open a fresh editor for each change.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    private CheckBox checkBoxSmsPopup;
    private CheckBox checkBoxSmsWakeup;

    private TextView isStandardText;
    private CheckBox defaultSmsCheckBox;

    @Override
    protected void onResume() {
        super.onResume();

        SMSInstantMessagePopupActivity.disable(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SMSInstantMessagePopupActivity.enable(this);
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.settings;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.settings = PreferencesHelper.getDefault(this);
        this.editor = settings.edit();

        this.checkBoxSmsPopup = (CheckBox) this.findViewById(R.id.smsPopupCheckbox);
        this.checkBoxSmsPopup.setChecked(settings.getBoolean("smsPopupEnabled", true));
        // Registered after setChecked, so loading the stored value does not fire a write back to
        // preferences.
        this.checkBoxSmsPopup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("smsPopupEnabled", isChecked);
                editor.commit();

                if (isChecked) {
                    Log.d(TAG, "enabling BackgroundSMSReceiver(APP)");
                    // The receiver is toggled through the application context.
                    Utils.enableManifestReceiver(getApplicationContext(), BackgroundSMSReceiver.class);
                } else {
                    Log.d(TAG, "disabling BackgroundSMSReceiver(APP)");
                    Utils.disableManifestReceiver(getApplicationContext(), BackgroundSMSReceiver.class);
                    // checkBoxSmsWakeup is only assigned further down in onCreate, but this
                    // listener runs only on later user changes, so the field is set by then.
                    // Unchecking it here fires its own listener, which commits
                    // smsPopupWakeAndUnlock = false.
                    checkBoxSmsWakeup.setChecked(false);
                }

                // The wake-up option can only be changed while popups are on.
                checkBoxSmsWakeup.setEnabled(isChecked);
            }
        });

        this.checkBoxSmsWakeup = (CheckBox) this.findViewById(R.id.smsPopupWakeupCheckbox);
        // The popup box already holds its stored value, so the wake-up box starts disabled
        // whenever smsPopupEnabled is false.
        this.checkBoxSmsWakeup.setEnabled(this.checkBoxSmsPopup.isChecked());
        // Defaults to false when the key has never been written.
        this.checkBoxSmsWakeup.setChecked(settings.getBoolean("smsPopupWakeAndUnlock", false));
        this.checkBoxSmsWakeup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("smsPopupWakeAndUnlock", isChecked);
                editor.commit();
            }
        });

        Button licenseBtn = (Button) this.findViewById(R.id.license_btn);
        licenseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the license layout in a dialog titled with the license-conditions string,
                // tagged with the fragment's simple class name.
                SimpleCustomViewDialogFragment.newInstance(R.layout.dialog_license, R.string.license_conditions).show(getSupportFragmentManager(), SimpleCustomViewDialogFragment.class.getSimpleName());
            }
        });

        this.defaultSmsAppHeader = (TextView) this.findViewById(R.id.defaultSmsAppHeader);
        this.defaultSmsAppContent = (RelativeLayout) this.findViewById(R.id.defaultSmsAppContent);

        this.mmsSettingsHeader = (TextView) this.findViewById(R.id.mmsHeader);
        this.mmsSettingsContent = (RelativeLayout) this.findViewById(R.id.mmsSettings);

        // Needs the four header and content fields above, because initDefaultSmsAppCheckBox
        // changes their visibility.
        this.initDefaultSmsAppCheckBox();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == CHANGE_DEFAULT_RESULT) {
            this.initDefaultSmsAppCheckBox();
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Below KitKat both sections are hidden. From KitKat on, the default SMS package is compared
     * with this app's package. When this app is the default, the prompt is hidden and the MMS
     * download options are shown. Otherwise the prompt is shown and the MMS options are hidden. It
     * can run more than once; each call sets the listeners again and replaces the earlier ones.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initDefaultSmsAppCheckBox() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.defaultSmsCheckBox = (CheckBox) this.findViewById(R.id.defaultSmsCheckBox);

            final CheckBox mmsAutoDownload = (CheckBox) this.findViewById(R.id.mmsAutoCheckBox);
            final CheckBox mmsRoamingAutoDownload = (CheckBox) this.findViewById(R.id.mmsAutoRCheckBox);

            String myPackageName = this.getPackageName();
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
            // A null default package counts as this app being the default, so the MMS section is
            // shown in that case.
            boolean isDefault = true;
            if (defaultSmsPackage != null) {
                isDefault = defaultSmsPackage.equals(myPackageName);
            }
            if (isDefault) {
                this.defaultSmsAppHeader.setVisibility(View.GONE);
                this.defaultSmsAppContent.setVisibility(View.GONE);
                this.defaultSmsCheckBox.setChecked(isDefault);

                this.mmsSettingsHeader.setVisibility(View.VISIBLE);
                this.mmsSettingsContent.setVisibility(View.VISIBLE);

                // Auto-retrieval defaults to on and roaming retrieval to off; both are set before
                // the listeners so loading writes nothing.
                mmsAutoDownload.setChecked(settings.getBoolean("mmsAutoRetrieval", true));
                mmsRoamingAutoDownload.setChecked(settings.getBoolean("mmsRetrievalDuringRoaming", false));

                mmsAutoDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @SuppressLint("InlinedApi")
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Settings.this.settings.edit().putBoolean("mmsAutoRetrieval", isChecked).commit();
                    }
                });

                mmsRoamingAutoDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @SuppressLint("InlinedApi")
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Settings.this.settings.edit().putBoolean("mmsRetrievalDuringRoaming", isChecked).commit();
                    }
                });
            } else {
                this.defaultSmsAppHeader.setVisibility(View.VISIBLE);
                this.defaultSmsAppContent.setVisibility(View.VISIBLE);

                this.mmsSettingsHeader.setVisibility(View.GONE);
                this.mmsSettingsContent.setVisibility(View.GONE);

                // isDefault is always false here, so the box starts unchecked.
                this.defaultSmsCheckBox.setChecked(isDefault);
                this.defaultSmsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only checking it opens the system dialog; unchecking does nothing. When
                        // the dialog returns, this method runs again. If this app is still not the
                        // default, the box goes back to unchecked; since unchecking is ignored, no
                        // new dialog opens.
                        if (isChecked) {
                            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, Settings.this.getPackageName());
                            Settings.this.startActivityForResult(intent, CHANGE_DEFAULT_RESULT);
                        }
                    }
                });
            }
        } else {
            // Without the KitKat default-SMS API, neither the default prompt nor the MMS options
            // are offered.
            this.defaultSmsAppHeader.setVisibility(View.GONE);
            this.defaultSmsAppContent.setVisibility(View.GONE);
            this.mmsSettingsHeader.setVisibility(View.GONE);
            this.mmsSettingsContent.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onVerifyNewSenderNumber(String number) {
        // Save new sender number in preferences for later usage
        PreferencesHelper.getDefault(this).edit().putString("senderNumberNew", number).commit();

        // Launches StartWizards to run only LoginWizardVerification, with EXTRA_DONT_REG_FM set
        // and the wizard finishing at its end. The number is committed synchronously just above,
        // before this launch.
        Intent wizard = new Intent(Settings.this, StartWizards.class);
        wizard.setAction(StartWizards.ACTION_START_SINGLE_WIZARD);
        wizard.putExtra(StartWizards.EXTRA_WIZARD, LoginWizardVerification.class.getName());
        Bundle extras = new Bundle();
        extras.putBoolean(LoginWizardVerification.EXTRA_DONT_REG_FM, true);
        wizard.putExtra(StartWizards.EXTRA_WIZARD_EXTRAS, extras);
        wizard.putExtra(StartWizards.EXTRA_FINISH_WIZARD_AT_END, true);
        startActivity(wizard);

    }

}
