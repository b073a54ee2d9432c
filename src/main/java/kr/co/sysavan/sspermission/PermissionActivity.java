/*
 * Drives Android runtime permission requests for the app's manifest permissions, split by
 * PermissionManager into required and optional lists. onCreate loads the lists and keeps only
 * ungranted entries; a subclass then calls startRequests (explanatory PermissionDialog first) or
 * startFlow (request directly). runPermissionFlow builds a pending list and asks for one
 * permission at a time, using the list index as request code; onRequestPermissionsResult moves to
 * the next index or starts a new round, for at most three rounds. finishFlow turns whatever is
 * still ungranted into a Result for finishWithResult, which subclasses override.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity {
    /**
     * SUCCESS_ALL means nothing is ungranted, SUCCESS_REQUIRED means only optional permissions are
     * missing, FAIL means a required one is missing, and FAIL_FINISH comes from the denied
     * dialog's give-up button when finishOnFail is set.
     */
    public enum Result {
        SUCCESS_ALL,
        SUCCESS_REQUIRED,
        FAIL,
        FAIL_FINISH
    }

    private List<String> requiredPermissions;
    private List<String> optionalPermissions;
    /**
     * Rebuilt on every round; an index into this list is sent as the request code and comes back
     * in onRequestPermissionsResult.
     */
    private List<String> pendingPermissions;

    /**
     * Counts finished request rounds; at 3, runPermissionFlow stops asking and reports the current
     * state. It is reset in finishFlow and when the explanatory dialog is dismissed.
     */
    private int retryCount = 0;

    private PermissionDialog popupDialog;

    /**
     * Filters the given list in place, keeping order, so the caller's list itself is changed.
     */
    private void filterUngranted(List<String> list) {
        List<String> ungranted = new ArrayList<String>();

        for (String permission : list) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ungranted.add(permission);
            }
        }

        list.clear();
        list.addAll(ungranted);
    }

    /**
     * A stored per-permission flag marks that the permission was asked while no rationale was due.
     * If no rationale is due and the flag is already set, the denied dialog is shown and this
     * round stops without a system prompt; on the first ask the flag is set and the request goes
     * ahead.
     */
    private void requestPermission(List<String> permissions, int index) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions.get(index))) {
            if (PermissionManager.getInstance().getFlag(permissions.get(index), false)) {
                showDeniedDialog();
                return;
            }

            PermissionManager.getInstance().setFlag(permissions.get(index), true);
        }

        // Sending the index as the request code lets the result callback know which pending entry
        // was answered.
        ActivityCompat.requestPermissions(this, new String[]{permissions.get(index)}, index);
    }

    private void runPermissionFlow(boolean fromDialog) {
        if (PermissionManager.getInstance().isMarshmallowOrLater()) {
            if (retryCount < 3) {
                pendingPermissions = new ArrayList<String>();

                filterUngranted(requiredPermissions);
                filterUngranted(optionalPermissions);

                // True only when the flow comes from the dialog's confirm button and the
                // request-optional-once flag is stored; optional permissions are then asked
                // together with required ones.
                boolean needAllRequestedForUpgradeUsers =
                        fromDialog && PermissionManager.getInstance().isRequestOptionalOnce() ? true : false;

                // Example: required [CAMERA] ungranted, optional [LOCATION], started by startFlow:
                // pending is just [CAMERA]. Optional permissions otherwise wait until every
                // required one is granted.
                if (requiredPermissions.size() > 0) {
                    pendingPermissions.addAll(requiredPermissions);

                    if (needAllRequestedForUpgradeUsers) {
                        pendingPermissions.addAll(optionalPermissions);
                    }
                } else {
                    // Once all required permissions are granted, the explanatory dialog is closed
                    // and the retry count reset, so optional requests get a fresh three rounds.
                    if (popupDialog != null && popupDialog.isShowing()) {
                        popupDialog.dismiss();

                        retryCount = 0;
                    }

                    // Optional permissions are asked when the skip flag is off
                    // (setShowDialog(false) clears it after a success) or in the
                    // request-optional-once case; the skip flag defaults to true.
                    if (!PermissionManager.getInstance().isSkipOptionalRequest() || needAllRequestedForUpgradeUsers) {
                        pendingPermissions.addAll(optionalPermissions);
                    }
                }

                // An empty pending list falls through to finishFlow below.
                if (pendingPermissions.size() > 0) {
                    requestPermission(pendingPermissions, 0);
                    return;
                }
            } else {
                // After three rounds the lists are refreshed only, so finishFlow reports the state
                // the user actually left.
                filterUngranted(requiredPermissions);
                filterUngranted(optionalPermissions);
            }
        }

        // Reached before Android M (empty lists give SUCCESS_ALL), when nothing is pending, or
        // when the retry limit is hit.
        finishFlow();
    }

    private void initPermissions() {
        // The activity must be set before loadPermissions and any flag access, because
        // PermissionManager reaches resources and preferences through it.
        PermissionManager.getInstance().setActivity(this);
        PermissionManager.getInstance().loadPermissions();

        requiredPermissions = new ArrayList<String>();
        optionalPermissions = new ArrayList<String>();

        // Before Android M both lists stay empty, so every later check treats everything as
        // granted.
        if (!PermissionManager.getInstance().isMarshmallowOrLater()) {
            return;
        }

        // Copies are filtered, so the manager's lists stay whole; PermissionDialog reads those
        // directly.
        requiredPermissions.addAll(PermissionManager.getInstance().getRequiredPermissions());
        optionalPermissions.addAll(PermissionManager.getInstance().getOptionalPermissions());

        filterUngranted(requiredPermissions);
        filterUngranted(optionalPermissions);
    }

    /**
     * Shows a dialog telling the user that a permission was denied, offering to
     * open the app settings and, if required permissions are missing, to give up.
     */

    private void showDeniedDialog() {
        String messageContent = getString(R.string.sspermission_denied_message);

        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setMessage(messageContent)
                        .setPositiveButton(R.string.sspermission_denied_go_setting, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // Opens this app's details screen in system settings; if no
                                    // activity handles that intent, the general application list
                                    // is opened instead.
                                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                            .setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(i);

                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                    startActivity(i);
                                }
                            }
                        });

        // The give-up button is offered only while a required permission is missing; with only
        // optional ones missing, the settings button is the sole choice.
        if (requiredPermissions.size() > 0) {
            dialogBuilder.setNegativeButton(R.string.sspermission_denied_finish, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finishWithResult(PermissionManager.getInstance().isFinishOnFail() ? Result.FAIL_FINISH : Result.FAIL);
                }
            });
        }

        AlertDialog ad = dialogBuilder.create();
        ad.show();
    }

    private void finishFlow() {
        retryCount = 0;
        // Example: required empty and optional [LOCATION] still ungranted gives SUCCESS_REQUIRED.
        finishWithResult(requiredPermissions.size() == 0 && optionalPermissions.size() == 0 ? Result.SUCCESS_ALL
                : requiredPermissions.size() == 0 ? Result.SUCCESS_REQUIRED : Result.FAIL);
    }

    /**
     * The dialog appears only if the language is supported and the stored show-dialog flag
     * (default true) is set. With an unsupported language, requests start directly; with a
     * supported one whose dialog was already shown, the flow finishes at once with the current
     * state.
     */
    public void startRequests() {
        if (PermissionManager.getInstance().isSupportedLanguage() &&
                PermissionManager.getInstance().isShowDialog()) {
            popupDialog = new PermissionDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the manager's unfiltered lists: requests start if any required
                    // permission is declared, or optional ones exist and the request-optional-once
                    // flag is set; otherwise the flow finishes.
                    if (PermissionManager.getInstance().isMarshmallowOrLater() &&
                            (PermissionManager.getInstance().getRequiredPermissions().size() > 0 ||
                                    (PermissionManager.getInstance().isRequestOptionalOnce() &&
                                            PermissionManager.getInstance().getOptionalPermissions().size() > 0))) {
                        runPermissionFlow(true);
                    } else {
                        finishFlow();
                    }
                }
            });
            // Not cancelable, so back and outside taps cannot close it; only the confirm button
            // moves on.
            popupDialog.setCancelable(false);

            popupDialog.show();
        } else {
            if (!PermissionManager.getInstance().isSupportedLanguage()) {
                startFlow();
            } else {
                finishFlow();
            }
        }
    }

    /**
     * Both success results store the dialog as shown (which also clears the skip-optional flag)
     * and close the dialog; FAIL changes nothing here; FAIL_FINISH closes the dialog and finishes
     * the activity.
     */
    public void finishWithResult(Result result) {
        if (Result.SUCCESS_ALL == result) {
            PermissionManager.getInstance().setShowDialog(false);

            if (popupDialog != null && popupDialog.isShowing()) {
                popupDialog.dismiss();
            }
        } else if (Result.SUCCESS_REQUIRED == result) {
            PermissionManager.getInstance().setShowDialog(false);

            if (popupDialog != null && popupDialog.isShowing()) {
                popupDialog.dismiss();
            }
        } else if (Result.FAIL == result) {
        } else if (Result.FAIL_FINISH == result) {
            if (popupDialog != null && popupDialog.isShowing()) {
                popupDialog.dismiss();
            }

            finish();
        }
    }

    public void startFlow() {
        runPermissionFlow(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sspermission_activity_permission);
        initPermissions();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the task to the background, finishes the activity and kills the whole process
        // rather than returning to an earlier screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.sspermission_activity_fade_in, R.anim.sspermission_activity_fade_out);
        super.onPause();
        // The keep-screen-on flag added in onResume is removed here, so it holds only while this
        // activity is in the foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // requestCode is the index of the permission just answered. When it was the last one, or
        // this activity was recreated since the request and has no list, a new round starts and
        // counts toward the retry limit.
        if (pendingPermissions != null && requestCode + 1 < pendingPermissions.size()) {
            requestPermission(pendingPermissions, requestCode + 1);
        } else {
            retryCount++;
            startFlow();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
