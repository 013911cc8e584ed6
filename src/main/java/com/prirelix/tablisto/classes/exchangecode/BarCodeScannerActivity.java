/*
 * Shows a camera preview that decodes QR codes only, returns the first decoded text to the
 * starting activity, and then closes. Two fields, the flash state and the camera index, survive
 * recreation through the saved bundle. onCreate reads them, and onResume applies them to the
 * scanner view through applyCameraSettings, which switchCamera also reuses after moving the index.
 * The menu's flash and camera-switch items appear only when the device supports them, and the
 * flash item's title and icon follow the flash state.
 */
package com.prirelix.tablisto.classes.exchangecode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.util.Collections;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import unnamed.R;
import unnamed.DimensionUtils;
import unnamed.BarcodeFormats;
import unnamed.ScanResult;

public class BarCodeScannerActivity extends AppCompatActivity implements ZBarScannerView.ResultHandler {

    private Toolbar toolbar;
    private Button backButton;

    private ZBarScannerView scannerView;
    private boolean flashOn;
    private int cameraIndex = 0;


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.barcode_scanner);

        scannerView = (ZBarScannerView)findViewById(R.id.scanner_view);
        scannerView.setFormats(Collections.singletonList(BarcodeFormats.QR));

        if(bundle != null) {
            flashOn = bundle.getBoolean("PARAM_FLASH");
            cameraIndex = bundle.getInt("PARAM_CAMERA_CURRENT_INDEX");
        }

        setSupportActionBar(getToolbar());
        getSupportActionBar().setTitle(null);

        backButton = (Button) findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering the handler on each resume lets scan results reach handleResult while the
        // activity is in front.
        scannerView.setResultHandler(this);
        applyCameraSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.a();
    }


    private void applyCameraSettings() {
        scannerView.a(cameraIndex);
        scannerView.setFlash(flashOn);
    }


    @Override
    public final void handleResult(ScanResult result) {

        Intent intent = new Intent();

        intent.putExtra("YM_EXTRA_BAR_CODE", result.contents);
        // The caller receives the decoded text under "YM_EXTRA_BAR_CODE" with result code 8.
        setResult(8, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.barcode_scanner, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Unsupported items are both disabled and hidden: flash needs the camera-flash system
        // feature, and switching needs more than one camera.
        setMenuItemState(menu, R.id.menu_flashlight, getPackageManager().hasSystemFeature("android.hardware.camera.flash"));
        setMenuItemState(menu, R.id.menu_camera_switch, DimensionUtils.getCameraCount(this) > 1);

        MenuItem flashlightItem = menu.findItem(R.id.menu_flashlight);
        flashlightItem.setTitle(flashOn ? R.string.flash_turn_off : R.string.flash_turn_on);
        flashlightItem.setIcon(flashOn ? R.drawable.ic_action_flashlight_off : R.drawable.ic_action_flashlight_on);

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;

        // The flash toggle returns true without calling super, and invalidateOptionsMenu reruns
        // onPrepareOptionsMenu so the title and icon match. Other items, the camera switch
        // included, still go to super and return its result.
        if(item.getItemId() == R.id.menu_flashlight) {
            flashOn = !flashOn;
            scannerView.setFlash(flashOn);
            invalidateOptionsMenu();
        } else {
            if (item.getItemId() == R.id.menu_camera_switch) {
                switchCamera();
            }

            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    private void switchCamera() {
        scannerView.a();

        // Wraps around: with two cameras the index goes 0, 1, 0, and with one camera or none it
        // stays 0.
        if(cameraIndex < DimensionUtils.getCameraCount(this) - 1) {
            cameraIndex++;
        } else {
            cameraIndex = 0;
        }

        applyCameraSettings();
    }


    private static void setMenuItemState(Menu menu, int itemId, boolean state) {
        if(menu != null) {
            MenuItem item = menu.findItem(itemId);

            if(item != null) {
                item.setEnabled((state));
                item.setVisible((state));
            }
        }
    }

    private Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        }
        return toolbar;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These are the same keys onCreate reads, so a recreated activity reopens the same camera
        // with the same flash state.
        outState.putBoolean("PARAM_FLASH", flashOn);
        outState.putInt("PARAM_CAMERA_CURRENT_INDEX", cameraIndex);
    }
}
