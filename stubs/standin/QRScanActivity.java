package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the QR camera (a device, not rebuilt here): it returns the text that it is handed
 * in {@link #cameraSees} as the scan's result, or cancels the scan when it has none.
 */
public class QRScanActivity extends Activity {
    public static final String EXTRA_RESULT = "qr_result";

    /** What the camera sees at the next scan; null when it sees no code. */
    public static String cameraSees;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (cameraSees != null) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, cameraSees));
        } else {
            setResult(RESULT_CANCELED);
        }
        cameraSees = null;
        finish();
    }
}
