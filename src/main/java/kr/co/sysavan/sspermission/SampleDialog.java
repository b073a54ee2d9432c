/*
 * Shows PermissionDialog alone after loading the permission lists, and only closes it on confirm
 * without requesting any permission.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class SampleDialog extends Activity {
    private PermissionDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sspermission_activity_permission);

        // Both calls must precede show, because the dialog's onCreate reads the loaded lists.
        PermissionManager.getInstance().setActivity(this);
        PermissionManager.getInstance().loadPermissions();

        this.dialog = new PermissionDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
