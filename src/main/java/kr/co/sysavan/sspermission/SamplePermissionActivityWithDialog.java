/*
 * Starts the permission flow with the explanatory dialog first, and gives one empty branch per
 * Result after the base class has handled it.
 */
package kr.co.sysavan.sspermission;

import android.os.Bundle;

public class SamplePermissionActivityWithDialog extends PermissionActivity {
    @Override
    public void finishWithResult(Result result) {
        super.finishWithResult(result);

        if (Result.SUCCESS_ALL == result) {
        } else if (Result.SUCCESS_REQUIRED == result) {
        } else if (Result.FAIL == result) {
        } else if (Result.FAIL_FINISH == result) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sspermission_activity_permission);

        // super.onCreate has already loaded the lists that the dialog and its confirm button read.
        startRequests();
    }
}
