/*
 * Adds no members to the barcode scanner's CaptureActivity, so it behaves exactly like it under
 * its own class name.
 */
package com.apps.oneplansoftware.oneplan;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityAnyOrientation extends CaptureActivity {}
