// Stand-in for the ZBar barcode scanner library's ZBarScannerActivity: there is no camera here, so it
// returns no scan (cancelled) at once. Not the real library.
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.os.Bundle;

public class ZBarScannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setResult without an Intent means the caller's onActivityResult gets null data.
        setResult(RESULT_CANCELED);
        finish();
    }
}
