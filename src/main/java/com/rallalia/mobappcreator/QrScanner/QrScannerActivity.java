/*
 * Hosts a ZBar camera scanner inside the layout's content frame and returns the first code it
 * decodes to the calling activity. The camera runs only while the activity is in the foreground:
 * onResume registers the result handler and starts it, and onPause stops it. The activity also
 * shares the app-wide MainConfig state: resuming stops its transition timer and refetches the
 * config if the app was in the background, and pausing starts that timer again.
 */
package com.rallalia.mobappcreator.QrScanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.Utils;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class QrScannerActivity extends Activity implements ZBarScannerView.ResultHandler {

    /**
     * Shared app state from Utils.getAppConfig, set in onCreate and read on every resume and
     * pause.
     */
    private MainConfig appState;
    private ZBarScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appState = Utils.getAppConfig(this);

        setContentView(R.layout.qr_scanner_view);
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        mScannerView = new ZBarScannerView(this);    // Programmatically initialize the scanner view
        contentFrame.addView(mScannerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume

        // Refresh the config when coming back from the background
        if (appState.wasInBackground) {
            new AsyncConfRetrieve(this).execute();
        }
        // Paired with startActivityTransitionTimer in onPause; the wasInBackground check above
        // runs before this call.
        appState.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
        appState.startActivityTransitionTimer();
    }

    @Override
    public void handleResult(Result rawResult) {
        Log.d("MobAppCreator", "QrScannerActivity - handleResult - contents: [" + rawResult.getContents() + "] barcode format: " + rawResult.getBarcodeFormat().getName());

        // The caller reads the decoded text under "data" and the format name under "codeType";
        // finish() ends the scan after the first result.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("data", rawResult.getContents());
        returnIntent.putExtra("codeType", rawResult.getBarcodeFormat().getName());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
