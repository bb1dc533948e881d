/*
 * getCellId asks the TelephonyManager for all cell info and returns the identity from the first
 * registered cell of the GSM, WCDMA, LTE or CDMA type. Cells that are not registered, and
 * registered cells of any other type, are skipped. A null list, a missing permission, or no match
 * gives -1.
 */
package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import java.util.List;

import org.fenberex.dialmyapp.app.BaseApplication;

public class MobileNetworkUtils {

    /**
     * The id of the cell the device is registered on (GSM/WCDMA cid, LTE ci, CDMA base station
     * id); -1 when it is not known or the location permission is missing.
     */
    public static int getCellId(Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Without the location permission this throws SecurityException, caught below; a null
            // list gives -1.
            final List<CellInfo> cells = telephonyManager.getAllCellInfo();
            if (cells == null) {
                return -1;
            }
            for (CellInfo cell : cells) {
                // Neighbouring cells are listed too; only a registered one is the cell the device
                // is on.
                if (!cell.isRegistered()) {
                    continue;
                }
                if (cell instanceof CellInfoGsm) {
                    // The identity's own value is returned as is; an unknown id is not mapped to
                    // -1.
                    return ((CellInfoGsm) cell).getCellIdentity().getCid();
                } else if (cell instanceof CellInfoWcdma) {
                    return ((CellInfoWcdma) cell).getCellIdentity().getCid();
                } else if (cell instanceof CellInfoLte) {
                    return ((CellInfoLte) cell).getCellIdentity().getCi();
                } else if (cell instanceof CellInfoCdma) {
                    return ((CellInfoCdma) cell).getCellIdentity().getBasestationId();
                }
            }
        } catch (SecurityException e) {
            BaseApplication.logInfo("getCellId not possible to call, as the location permission is not granted");
        }
        // Reached when no registered cell of these four types exists, or after the
        // SecurityException.
        return -1;
    }
}
