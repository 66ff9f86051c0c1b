/*
 * Keeps one shared estimate of how long the battery will take to fall to 11% and formats it as
 * text. sample reads the latest battery broadcast and system counters and stores charging state,
 * charge percentage and seconds remaining. remainingText only formats what the last sample stored,
 * so it must be called after sample.
 */
package com.jaltavex.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public final class BatteryRemainingMonitor {
    private static final BatteryRemainingMonitor INSTANCE = new BatteryRemainingMonitor();

    public static BatteryRemainingMonitor get() {
        return INSTANCE;
    }

    private Double secondsTo11;
    private double socPercent;
    private boolean charging;

    private BatteryRemainingMonitor() {
    }

    public void sample(Context context) {
        // Registering a null receiver only returns the last sticky battery broadcast, so nothing
        // stays registered.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            secondsTo11 = null;
            return;
        }

        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level < 0 || scale <= 0) {
            secondsTo11 = null;
            return;
        }

        socPercent = 100.0 * level / scale;

        // No estimate is kept while charging or full; remainingText reads the charging flag
        // instead.
        if (charging) {
            secondsTo11 = null;
            return;
        }
        if (socPercent <= 11.01) {
            secondsTo11 = 0.0;
            return;
        }

        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        double dischargeMa = 220.0;
        if (bm != null) {
            int currentNowUa = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            if (currentNowUa != Integer.MIN_VALUE && currentNowUa != 0) {
                // The sign of the current is ignored, and the value is floored at 30 mA. For
                // example, -500000 µA gives 500 mA.
                dischargeMa = Math.max(30.0, Math.abs(currentNowUa) / 1000.0);
            }
        }

        double cpuLoad = SystemLoadMonitor.get().getCpuLoad();
        double loadDischargeMa = 180.0 + cpuLoad * 4.0;
        // Blends the measured drain with a load-based figure. For example, 500 mA and a CPU load
        // of 20 give 0.7×500 + 0.3×260 = 428 mA.
        double hourDischargeMa = 0.7 * dischargeMa + 0.3 * loadDischargeMa;

        double batteryCapacityMah = 4000.0;
        if (bm != null) {
            int chargeUah = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            if (chargeUah > 0) {
                double currentMah = chargeUah / 1000.0;
                // The capacity is worked out from the charge counter and the percentage; the 0.05
                // floor stops a tiny percentage from blowing it up. It is used only when it falls
                // between 1000 and 12000 mAh, otherwise 4000 is kept.
                double capacityMah = currentMah / Math.max(0.05, socPercent / 100.0);
                if (capacityMah > 1000.0 && capacityMah < 12000.0) {
                    batteryCapacityMah = capacityMah;
                }
            }
        }

        double mahTo11 = Math.max(0.0, batteryCapacityMah * (socPercent / 100.0) - batteryCapacityMah * 0.11);
        // For example, 4000 mAh at 50% gives 2000 - 440 = 1560 mAh; at 428 mA that is 13121
        // seconds, which shows as "Rem 3h 38m".
        secondsTo11 = mahTo11 / Math.max(1.0, hourDischargeMa) * 3600.0;
    }

    public String remainingText(Context context) {
        if (!ContentRoot.showRemainingBattery(context)) {
            return "";
        }
        if (charging) {
            return "Rem —\n(charging)";
        }
        if (socPercent <= 11.01 && socPercent > 0.0) {
            return "Rem 0m\nto 11%";
        }
        if (secondsTo11 == null || !Double.isFinite(secondsTo11) || secondsTo11 < 0) {
            return "Rem —\n(n/a)";
        }

        int seconds = (int) Math.round(secondsTo11);
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        // Past 99 hours the minutes are dropped, and under an hour at least 1m is shown.
        if (hours > 99) {
            return String.format("Rem %dh\nto 11%%", hours);
        }
        if (hours > 0) {
            return String.format("Rem %dh %02dm\nto 11%%", hours, minutes);
        }
        return String.format("Rem %dm\nto 11%%", Math.max(1, minutes));
    }
}
