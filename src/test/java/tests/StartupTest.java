package tests;

import android.app.Dialog;
import android.widget.CheckBox;

import com.LandeRex.sakuraDemo.MainActivity;
import com.belsano.main.AgreementDialog;
import com.belsano.manifest.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartupTest extends SdkTestBase {

    @Test
    public void firstRunAgreementLeadsToSdkInit() throws Exception {
        MainActivity activity = launch();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement instanceof AgreementDialog && agreement.isShowing());
        assertFalse(activity.IsSDKInit());

        ((CheckBox) agreement.findViewById(R.id.checkbox_agree_service)).setChecked(true);
        agreement.findViewById(R.id.btn_determine).performClick();

        await(activity::IsSDKInit);
        assertTrue(server.received().stream().anyMatch(r -> r.startsWith("/game/check")));
    }
}
